/*
 * Confirms, then deletes media: one song or video by id, or every audio track of an album, artist
 * or genre. OK registers mReceiver for PlayerService.INITIALIZED_PLAYER and starts the service
 * with the "init" command. When that broadcast arrives, the receiver unregisters itself and
 * creates a DelAsyncTask, which binds to the service and runs once connected. The task tells the
 * service to remove each matched track, clears per-item caches, deletes the content rows with one
 * IN query, deletes the files, then has MediaScanner clean up thumbnails or album art. On success
 * it toasts the count, notifies the target fragment and dismisses the dialog.
 */
package com.dalnorio.EqMediaPlayerLib.dialog;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.dalnorio.EqMediaPlayerLib.MediaScanner;
import com.dalnorio.EqMediaPlayerLib.MediaStore;
import com.dalnorio.EqMediaPlayerLib.PlayerService;
import com.dalnorio.EqMediaPlayerLib.R;
import com.dalnorio.EqMediaPlayerLib.Theme;
import com.dalnorio.EqMediaPlayerLib.Utils;

import java.io.File;

public class DeleteDlg extends DialogBase
{
    /**
     * Implemented by the target fragment and called only after a deletion that returned true.
     */
    public interface DeleteTracksListener
    {
        void onDeleteTracks();
    }

    /**
     * The type selects both the confirmation text and the query in DelAsyncTask; TYPE_VIDEO shares
     * the song text.
     */
    public static final int TYPE_SONG = 0;
    public static final int TYPE_ALBUM = 1;
    public static final int TYPE_ARTIST = 2;
    public static final int TYPE_GENRE = 3;
    public static final int TYPE_VIDEO = 4;

    private static DeleteDlg sDlg = null;

    /**
     * Filled from the arguments in onCreate; DelAsyncTask reads mID from here, not from its own
     * fields.
     */
    private long mID;
    private int mType;
    private String mItemName;
    private Context mContext;
    private DeleteTracksListener mListener;

    /**
     * Registered in onClicked each time OK is pressed.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Unregistering first means each registration handles a single broadcast; a later OK
            // registers again.
            mContext.unregisterReceiver(mReceiver);
            String action = intent.getAction();

            if( PlayerService.INITIALIZED_PLAYER.equals(action) )
            {
                // The task binds to the service and executes itself once connected
                new DelAsyncTask(mContext, mType);
            }
        }
    };

    public static DeleteDlg newInstance(int type, long id, String str)
    {
        if(sDlg != null) {try {sDlg.dismissAllowingStateLoss();} catch (Exception e) {}}
        sDlg = new DeleteDlg();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putLong("id", id);
        args.putString("str", str);
        sDlg.setArguments(args);
        return sDlg;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (sDlg == this)
            sDlg = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The receiver registration, service binding and toasts all use this application context
        // rather than the activity.
        mContext = getActivity().getApplication();
        Bundle bundle = getArguments();
        mID = bundle.getLong("id");
        mType = bundle.getInt("type");
        mItemName = bundle.getString("str");
    }

    @Override
    protected void setBuilder(AlertDialog.Builder builder)
    {
        builder.setTitle(R.string.delete_item)
               .setIcon(Theme.sbDarkTheme ? R.drawable.ic_report_problem_white_48dp : R.drawable.ic_report_problem_black_48dp)
               .setMessage(getMsgString());
        setPositiveButton(builder, android.R.string.ok);
        setNegativeButton(builder, android.R.string.cancel);
    }

    /**
     * The "_nosdcard" texts are used when primary external storage is not removable. mItemName fills
     * the format. An unknown type returns null, giving a dialog with no message.
     */
    private String getMsgString()
    {
        String strMsg = null;
        boolean bRemovable = Environment.isExternalStorageRemovable();

        switch(mType)
        {
            case TYPE_SONG:
            case TYPE_VIDEO:
                strMsg = (bRemovable ? getString(R.string.delete_song_desc)
                                     : getString(R.string.delete_song_desc_nosdcard));
                break;
            case TYPE_ALBUM:
                strMsg = (bRemovable ? getString(R.string.delete_album_desc)
                                     : getString(R.string.delete_album_desc_nosdcard));
                break;
            case TYPE_ARTIST:
                strMsg = (bRemovable ? getString(R.string.delete_artist_desc)
                                     : getString(R.string.delete_artist_desc_nosdcard));
                break;
            case TYPE_GENRE:
                strMsg = (bRemovable ? getString(R.string.delete_genre_desc)
                                     : getString(R.string.delete_genre_desc_nosdcard));
                break;
            default:
                return null;
        }
        strMsg = String.format(strMsg, mItemName);
        return strMsg;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Fragment fmt = getTargetFragment();
        // mListener stays null when the target is missing or does not implement
        // DeleteTracksListener; onPostExecute checks for this.
        if(fmt != null && fmt instanceof DeleteTracksListener)
            {mListener = (DeleteTracksListener)fmt;}
    }

    @Override
    protected boolean onClicked(boolean bOkBtn)
    {
        boolean bRet = true;

        if(bOkBtn)
        {
            if(!isAdded())
                {bRet = false;}
            else
            {
                // OK does not delete directly: it waits for INITIALIZED_PLAYER after sending
                // "init", and deletion starts only when that broadcast comes back. It returns
                // false only when the fragment is detached.
                IntentFilter filter = new IntentFilter();
                filter.addAction( PlayerService.INITIALIZED_PLAYER );
                mContext.registerReceiver(mReceiver, filter);

                Intent pIntent = new Intent( mContext, PlayerService.class );
                pIntent.putExtra("command", "init");
                mContext.startService(pIntent);
            }
        }
        return bRet;
    }

    /**
     * As an inner class it reads mID and mListener from the dialog, while mContext and mType are
     * its own copies.
     */
    private class DelAsyncTask extends AsyncTask<Void, Void, Boolean>
    {
        private Context mContext;
        private ContentResolver mResolver;
        /**
         * Set on connect and cleared in unbind, so unbindService runs at most once for each bind.
         */
        private boolean mbConnected = false;
        private int mType;
        /**
         * Number of matched rows; it sets the commas in the IN list and the count in the toast.
         */
        private int mSize;
        private PlayerService.PlayerIF mService;

        private ServiceConnection mServiceConnection = new ServiceConnection()
        {
            public void onServiceConnected(ComponentName className, IBinder b)
            {
                mbConnected = true;
                mService = (PlayerService.PlayerIF) b;
                // execute is called from the connection callback, so background work starts only
                // after the service is bound and mService is set.
                execute();
            }

            public void onServiceDisconnected(ComponentName className)
            {
                mService = null;
                // A disconnect cancels a non-video deletion; once doInBackground returns,
                // onCancelled runs instead of onPostExecute and unbinds. A video deletion keeps
                // going with the service reference held in doInBackground.
                if(mType != TYPE_VIDEO) { cancel(true); }
            }
        };

        public DelAsyncTask(Context context, int type)
        {
            mContext = context;
            mResolver = mContext.getContentResolver();
            mType = type;
            mSize = 0;
            mbConnected = false;
            // BIND_AUTO_CREATE creates the service if needed; nothing happens until
            // onServiceConnected calls execute.
            mContext.bindService(new Intent(mContext, PlayerService.class), mServiceConnection, Context.BIND_AUTO_CREATE );
        }

        private void unbind()
        {
            if(mbConnected)
            {
                mbConnected = false;
                // Any exception from unbindService is ignored.
                try { mContext.unbindService(mServiceConnection); } catch(Exception e) {}
            }
        }

        @Override
        protected void onCancelled()
        {
            unbind();
        }

        @Override
        protected final Boolean doInBackground(Void... voids)
        {
            String [] projection = null;
            Uri uri;
            StringBuilder where = new StringBuilder();
            String [] whereVal = null;

            // Video rows need only id and path; the other types also read album_id as column 2,
            // for the album art cache.
            if(mType == TYPE_VIDEO)
                {projection = new String [] { "_id", "_data" };}
            else
                {projection = new String [] { "_id", "_data", "album_id" };}

            // Song and video match one _id. Album and artist match every row with that album_id or
            // artist_id and _is_audio = 1. Genre queries the genre's member URI with an empty
            // selection.
            switch(mType)
            {
                case TYPE_SONG:
                    uri = MediaStore.Media.EXTERNAL_CONTENT_URI;
                    whereVal = new String[]{String.valueOf(mID)};
                    where.append("_id").append("=?");
                    break;
                case TYPE_ALBUM:
                    uri = MediaStore.Media.EXTERNAL_CONTENT_URI;
                    whereVal = new String[]{String.valueOf(mID)};
                    where.append("album_id").append("=? AND ").append("_is_audio").append(" = ").append(1);
                    break;
                case TYPE_ARTIST:
                    uri = MediaStore.Media.EXTERNAL_CONTENT_URI;
                    whereVal = new String[]{String.valueOf(mID)};
                    where.append("artist_id").append("=? AND ").append("_is_audio").append(" = ").append(1);
                    break;
                case TYPE_GENRE:
                    uri = MediaStore.Genres.Members.getContentUri("external", mID);
                    break;
                case TYPE_VIDEO:
                    uri = MediaStore.Media.EXTERNAL_CONTENT_URI;
                    whereVal = new String[]{String.valueOf(mID)};
                    where.append("_id").append("=?");
                    break;
                default:
                    return false;
            }

            Cursor cursor = Utils.query(mResolver, uri, projection, where.toString(), whereVal, null);
            // A null cursor or an empty result returns false, so nothing is removed and no toast
            // appears.
            if (cursor == null)
                {return false;}
            else if(!cursor.moveToFirst())
            {
                cursor.close();
                return false;
            }
            else
            {
                if(mType == TYPE_GENRE)
                {
                    // Genre member rows are deleted through the media URI, using the ids read from
                    // column 0.
                    uri = MediaStore.Media.EXTERNAL_CONTENT_URI;
                }
                where.setLength(0);
                where.append("_id IN ( ");
                mSize = cursor.getCount();
                int i = 0;
                String path;
                long id, albumID;
                // Every removeTrack call falls between startRemoveTracks and endRemoveTracks, and
                // the cancel path also calls endRemoveTracks. The service is held here, as a
                // disconnect clears mService while a video deletion goes on.
                final PlayerService.PlayerIF service = mService;
                service.startRemoveTracks();
                while(!cursor.isAfterLast())
                {
                    if(isCancelled())
                    {
                        service.endRemoveTracks();
                        cursor.close();
                        return false;
                    }
                    // Column 0 is the id sent to the service, used for the cache removal and added
                    // to the IN list.
                    id = cursor.getLong(0);
                    service.removeTrack(id);
                    if(mType == TYPE_VIDEO)
                        {Utils.removeThumbnailCache(id);}
                    else
                    {
                        albumID = cursor.getLong(2);
                        Utils.removeAlbumArtCache(albumID);
                    }
                    where.append(id);
                    // A comma follows every id but the last: with ids 5, 9 and 12, mSize is 3, so
                    // commas follow at i 0 and 1, giving "_id IN ( 5,9,12 )".
                    if(i < (mSize - 1)) {where.append(",");}
                    ++i;
                    cursor.moveToNext();
                }
                service.endRemoveTracks();
                where.append(" )");
                // All rows are deleted in one call, after the service has been told about every
                // track.
                mResolver.delete(uri, where.toString(), null);

                // The cursor is rewound for a second pass over the same rows, this time to delete
                // the files.
                cursor.moveToFirst();
                while(!cursor.isAfterLast())
                {
                    // A cancel here returns false after the rows are already deleted, so the
                    // remaining files stay and no toast is shown.
                    if(isCancelled()) {cursor.close(); return false;}

                    path = cursor.getString(1);
                    File f = new File(path);
                    try
                    {
                        // A failed delete or a SecurityException only moves on to the next file;
                        // the pass still ends with true.
                        if(!f.delete())
                        {
                        }
                        cursor.moveToNext();
                    }
                    catch(SecurityException se)
                    {
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                // MediaScanner cleans up thumbnails for video and album art for every other type.
                if(mType == TYPE_VIDEO)
                    {MediaScanner.cleanUpThumb(mContext, mResolver);}
                else
                    {MediaScanner.cleanUpAlbumArt(mContext, mResolver);}
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Unbinds for both results; a cancelled task unbinds in onCancelled instead.
            unbind();

            if(result)
            {
                // getQuantityString picks the plural form for mSize and also passes mSize as the
                // format argument; in English, 1 uses the singular form and 3 the plural.
                String strDeleted = mContext.getResources().getQuantityString(R.plurals.NNNtracksdeleted, mSize, mSize);
                Toast.makeText(mContext, strDeleted, Toast.LENGTH_SHORT).show();
                if(mListener != null) {mListener.onDeleteTracks();}
                // dismissAllowingStateLoss does not throw if the activity has already saved its
                // state.
                DeleteDlg.this.dismissAllowingStateLoss();
            }
        }
    }
}
