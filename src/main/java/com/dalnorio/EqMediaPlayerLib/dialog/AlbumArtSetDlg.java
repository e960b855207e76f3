/*
 * Shows a dialog that previews an image file and, on OK, records it as the art for one album.
 * onActivityCreated either reports a missing path at once or starts ImgLoaderAsyncTask, which
 * decodes the file off the UI thread while a progress view shows. onPostExecute then reveals
 * either the preview or an error text. onClicked reads whether the art view ended up visible: only
 * then does OK insert the album art row, clear the art cache, tell the target fragment and send
 * PlayerService the "load_art" command.
 */
package com.dalnorio.EqMediaPlayerLib.dialog;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnorio.EqMediaPlayerLib.MediaStore;
import com.dalnorio.EqMediaPlayerLib.PlayerService;
import com.dalnorio.EqMediaPlayerLib.R;
import com.dalnorio.EqMediaPlayerLib.Theme;
import com.dalnorio.EqMediaPlayerLib.Utils;

public class AlbumArtSetDlg extends DialogBase
{
    /**
     * Implemented by the target fragment and called from onClicked after the new art row is
     * inserted and the art cache cleared.
     */
    public interface OnSavedAlbumArtListener
    {
        void onSavedAlbumArt();
    }

    /**
     * Holds the latest instance: newInstance dismisses it before creating another, so at most one
     * of these dialogs is tracked at a time.
     */
    private static AlbumArtSetDlg sDlg = null;

    private Context mContext;
    private OnSavedAlbumArtListener mListener;
    private ImageView mArtImg;
    private TextView mMsgText;
    private View mDlgView;
    private View mProgress;
    private String mPath;
    private long mAlbumID;

    public static AlbumArtSetDlg newInstance(long albumID, String path)
    {
        if(sDlg != null) {try {sDlg.dismissAllowingStateLoss();} catch (Exception e) {}}
        sDlg = new AlbumArtSetDlg();
        Bundle args = new Bundle();
        args.putLong("albumID", albumID);
        args.putString("path", path);
        sDlg.setArguments(args);
        return sDlg;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The identity check stops an older instance, destroyed after a newer one was created,
        // from clearing the newer reference.
        if (sDlg == this)
            sDlg = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The application context is kept, so the task, the content resolver and the service start
        // do not hold the activity.
        mContext = getActivity().getApplication();
    }

    @Override
    protected void setBuilder(AlertDialog.Builder builder)
    {
        View view = getActivity().getLayoutInflater().inflate(R.layout.confirm_dlg, null);

        mDlgView = view.findViewById(R.id.dlg);
        // The content row stays hidden until loading ends or the missing-path text is set, so at
        // first only the progress view shows.
        mDlgView.setVisibility(View.GONE);

        mProgress = view.findViewById(R.id.progressbar);
        Theme.setProgressBgColor(mProgress);
        mArtImg = (ImageView)view.findViewById(R.id.art);
        mMsgText = (TextView)view.findViewById(R.id.msg);
        Theme.setTextColor(mMsgText, Theme.TYPE_NORMAL);

        builder.setView(view);
        setPositiveButton(builder, android.R.string.ok);
        // Without a path only OK is offered (see onActivityCreated).
        if(!TextUtils.isEmpty(getArguments().getString("path")))
            setNegativeButton(builder, android.R.string.cancel);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Fragment fmt = getTargetFragment();
        // The target fragment must implement OnSavedAlbumArtListener, because onClicked calls it
        // whenever art is saved.
        mListener = (OnSavedAlbumArtListener)fmt;

        String path = getArguments().getString("path");
        // No path means nothing to load. setBuilder offered no Cancel, so OK is the only way out,
        // and OK writes nothing because the art view is gone.
        if(TextUtils.isEmpty(path))
        {
            mProgress.setVisibility(View.GONE);
            mArtImg.setVisibility(View.GONE);
            mMsgText.setText(R.string.not_find_path);
            mDlgView.setVisibility(View.VISIBLE);
        }
        else
        {
            mPath = path;
            mAlbumID = getArguments().getLong("albumID");
            mProgress.setVisibility(View.VISIBLE);
            ImgLoaderAsyncTask task = new ImgLoaderAsyncTask();
            task.execute();
        }
    }

    @Override
    protected boolean onClicked(boolean bOkBtn)
    {
        boolean bRet = true;

        if(bOkBtn)
        {
            // A detached fragment makes OK return false; Cancel and every other OK case return
            // true.
            if(!isAdded())
                {bRet = false;}
            else
            {
                // The art view is visible only after ImgLoaderAsyncTask decoded the file, so a
                // missing path or a failed decode writes nothing.
                if(mArtImg.getVisibility() == View.VISIBLE)
                {
                    ContentValues values = new ContentValues(2);
                    values.put("album_id", mAlbumID);
                    values.put("_data", mPath);
                    mContext.getContentResolver().insert(MediaStore.ALBUMART_URI, values);
                    Utils.clearArtCache();
                    mListener.onSavedAlbumArt();
                    // PlayerService gets the "load_art" command only after the row is inserted and
                    // the cache cleared.
                    Intent pIntent = new Intent( mContext, PlayerService.class );
                    pIntent.putExtra("command", "load_art");
                    mContext.startService(pIntent);
                }
            }
        }
        return bRet;
    }

    /**
     * Decodes mPath in the background, bounded to mSize pixels on each side, where mSize comes
     * from the maximum_album_art_size dimension.
     */
    private class ImgLoaderAsyncTask extends AsyncTask<Void, Void, Bitmap>
    {
        private BitmapFactory.Options mOpt;
        private int mSize;

        public ImgLoaderAsyncTask()
        {
            mOpt = new BitmapFactory.Options();
            // RGB_565 stores two bytes per pixel instead of the four of ARGB_8888, so a 500 by 500
            // image takes 500,000 bytes rather than 1,000,000; dithering softens the reduced color
            // depth.
            mOpt.inPreferredConfig = Bitmap.Config.RGB_565;
            mOpt.inDither = true;
            mSize = mContext.getResources().getDimensionPixelSize(R.dimen.maximum_album_art_size);
        }

        @Override
        protected final Bitmap doInBackground(Void... params)
        {
            Bitmap bitmap = null;
            try
            {
                bitmap = getScaleBitmap();
            }
            catch (OutOfMemoryError e)
            {
                // After an OutOfMemoryError the task requests garbage collection and tries once
                // more; a second failure leaves the result null, which onPostExecute shows as an
                // image that could not be opened.
                System.gc();
                try
                {
                    bitmap = getScaleBitmap();
                }
                catch (OutOfMemoryError e1)
                {
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // View updates are skipped if the fragment was detached while decoding, since the
            // views and getString need an attached fragment.
            if(isAdded())
            {
                mProgress.setVisibility(View.GONE);
                if(bitmap != null)
                {
                    mArtImg.setImageDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
                    mArtImg.setVisibility(View.VISIBLE);
                    mMsgText.setText(R.string.set_album_art_title);
                    mMsgText.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Hiding the art view makes OK write nothing, and hiding Cancel leaves OK as
                    // the only button; the message names the path that failed.
                    mArtImg.setVisibility(View.GONE);
                    mMsgText.setText(String.format(getString(R.string.not_open_image), mPath));
                    mCancelBtn.setVisibility(View.GONE);
                }

                mDlgView.setVisibility(View.VISIBLE);
            }
        }

        private Bitmap getScaleBitmap()
        {
            return Utils.getBitmapFromFile(mPath, mOpt, mSize, mSize);
        }
    }
}
