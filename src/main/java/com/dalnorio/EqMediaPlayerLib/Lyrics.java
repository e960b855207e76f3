/*
 * Shows, and lets the user edit, the lyrics tag of one audio file. The text is read by
 * LoadAsyncTask and written by SaveAsyncTask, both through the static TagEditor calls under mLock.
 * When the "update" argument is set, the fragment also follows the player service: onChangedPlay
 * reloads the text when the playing path changes, but while editing it only sets mbNeedUpdate.
 * setEditMode then applies that deferred change on the way out of edit mode. The fragment also
 * serves as the MediaPlayerControl and button listener for a CustomMediaController, which is built
 * when getService delivers a PlayerIF, and it forwards most player calls to that PlayerIF.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.dalnorio.EqMediaPlayerLib.CustomMediaController.ICustomBtnListener;
import com.dalnorio.EqMediaPlayerLib.MainActivity.GetServiceListener;
import com.dalnorio.EqMediaPlayerLib.NowPlayingList.ChangeQueuePositionListener;
import com.dalnorio.EqMediaPlayerLib.PlayerService.PlayerIF;
import com.dalnorio.EqMediaPlayerLib.dialog.MsgDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.SearchLyricsDlg;

import java.lang.ref.WeakReference;

/**
 * Player methods further down forward to mPlayerIF and return a neutral value (0, false or -1)
 * while no service is connected.
 */
public class Lyrics extends BaseFragment implements OnClickListener, ICustomBtnListener, ChangeQueuePositionListener,
        GetServiceListener, MediaPlayerControl {

    /**
     * Read from the "lock" argument; when true, isEnabledSlidingMenu disables the sliding menu.
     */
    private boolean mbLockMenu;
    /**
     * Read from the "update" argument. It gates following the player in onChangedPlay, finding the
     * player control area in onCreateView, and the service registration done in onPause and
     * onResume.
     */
    private boolean mbUpdateTitle;
    private FrameLayout mPlayerCtrl;

    private ImageView mSleepIcon;
    private Context mContext;
    private PlayerIF mPlayerIF;
    /**
     * Serializes the TagEditor open, use and release sequences, because a load and a save task can
     * run at the same time and TagEditor is used through static calls.
     */
    private Object mLock = new Object();
    /**
     * Message codes for EventHandler; the 5000 ms timeout is how long the zoom controls stay
     * visible after being shown.
     */
    private static final int SEEK_FINISHED = 0;
    private static final int HIDE_ZOOM_CTRL = 1;
    private static final int sDefaultTimeout = 5000;
    private EventHandler mEventHandler;
    private EditText mTextView;
    private LoadAsyncTask mLoadTask;
    private SaveAsyncTask mSaveAsyncTask = null;
    /**
     * Set on the background thread by LoadAsyncTask and read by setEditMode on the UI thread to
     * refuse editing.
     */
    private boolean mbSupportFormat;
    private boolean mbReadOnly;
    private View mProgress;
    private boolean mbEditMode = false;
    /**
     * Set when the playing track changes during editing, so the reload waits until edit mode ends.
     */
    private boolean mbNeedUpdate = false;
    /**
     * The file whose lyrics are shown. Each task copies it when created, so a later change does
     * not redirect a task that is already running.
     */
    private String mPath;
    private String mSongTitle;
    private String mArtist;
    private CustomMediaController mCtrl;

    private FrameLayout mAdsLayout;
    private SharedPreferences mPref;
    private CustomScrollView mScrollView;
    private ZoomControls mZoomCtrl;
    private OnClickListener mZoomInListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                zoom(true);
            }
        };
    private OnClickListener mZoomOutListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                zoom(false);
            }
        };
    private View mNav;

    /**
     * The handler is created in the constructor, before any view exists. It binds to the looper of
     * the constructing thread and holds the fragment only weakly.
     */
    public Lyrics() {
        mEventHandler = new EventHandler(this);
    }

    @Override
    protected void onStartLoader() {
    }

    @Override
    protected boolean hasAds() {
        return true;
    }

    @Override
    protected boolean isBackNavigation() {
        return true;
    }

    @Override
    protected void setTitle(Toolbar toolbar) {
        toolbar.setTitle(mSongTitle);
    }

    @Override
    protected boolean showPlayInfo() {
        return false;
    }

    @Override
    protected boolean isEnabledSlidingMenu() {
        return !mbLockMenu;
    }

    /**
     * Acts only for service type 1 and only when following the player. It refreshes the controller
     * info and the sleep icon, then checks the playing path. An empty path, or the path already
     * shown, causes no reload.
     */
    @Override
    protected void onChangedPlay(PlayerIF service) {
        if (mbUpdateTitle && service != null && service.getType() == 1) {
            if (mCtrl != null) {
                mCtrl.setInfo(service);
            }

            if (mSleepIcon != null) {
                if (service.getSleepTime() > 0) {
                    mSleepIcon.setVisibility(View.VISIBLE);
                } else {
                    mSleepIcon.setVisibility(View.GONE);
                }
            }

            String path = service.getPath();
            if (!TextUtils.isEmpty(path) && !path.equals(mPath)) {
                // While editing, mPath and the title are left alone, so a save still writes to the
                // file being edited; the new track is picked up later through mbNeedUpdate.
                if (mbEditMode) {
                    mbNeedUpdate = true;
                } else {
                    mPath = path;
                    mSongTitle = service.getTrackName();
                    mArtist = service.getArtistName();
                    if (mToolbar != null) {
                        mToolbar.setTitle(mSongTitle);
                    }
                    startLoading();
                }
            }
        }
    }

    /**
     * Clears the deferred-update flag and replaces any running load with a new one for mPath. The
     * cancelled task may still hold mLock inside TagEditor, in which case the new task waits for
     * it.
     */
    private void startLoading() {
        mbNeedUpdate = false;

        if (mLoadTask != null && !mLoadTask.isCancelled()) {
            mLoadTask.cancel(true);
            mLoadTask = null;
        }

        mLoadTask = new LoadAsyncTask(mPath);
        mLoadTask.execute();
    }

    @Override
    public int getType() {
        // Returns 0 while no service is connected.
        PlayerIF playerIF = getService();
        return playerIF != null ? playerIF.getType() : 0;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // These keys are read back in onCreate, except "edit", which onActivityCreated reads.
        savedInstanceState.putBoolean("edit", mbEditMode);
        savedInstanceState.putBoolean("update", mbNeedUpdate);
        savedInstanceState.putBoolean("readOnly", mbReadOnly);
        savedInstanceState.putBoolean("support", mbSupportFormat);
        savedInstanceState.putString("path", mPath);
        savedInstanceState.putString("title", mSongTitle);
        savedInstanceState.putString("artist", mArtist);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplication();
        mPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        Bundle args = getArguments();
        mbLockMenu = args.getBoolean("lock");
        mbUpdateTitle = args.getBoolean("update");

        if (savedInstanceState != null) {
            mbNeedUpdate = savedInstanceState.getBoolean("update");
            mbReadOnly = savedInstanceState.getBoolean("readOnly");
            mbSupportFormat = savedInstanceState.getBoolean("support");
            mPath = savedInstanceState.getString("path");
            mSongTitle = savedInstanceState.getString("title");
            mArtist = savedInstanceState.getString("artist");
        } else {
            mbNeedUpdate = true;
            mbReadOnly = false;
            mbSupportFormat = true;
            mPath = args.getString("_data");
            mSongTitle = args.getString("title");
            mArtist = args.getString("artist");
        }
    }

    @Override
    public void onDestroyView() {
        // Hands the ad container back to the activity when the view goes away.
        super.onDestroyView();
        if (mAdsLayout != null) {
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null) {
                activity.destroyAds(mAdsLayout);
            }
            mAdsLayout = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lyrics, container, false);
        Theme.setRootViewBgColor(view);
        MainActivity activity = (MainActivity)getActivity();
        if(activity.hasAds()) {
            mAdsLayout = (FrameLayout)view.findViewById(R.id.ads_layout);
            activity.setAds(mAdsLayout);
        }
        Resources res = getResources();
        setToolbar(view);
        setToolbarMenu(R.menu.lyrics);

        mProgress = view.findViewById(R.id.progressbar);
        Theme.setProgressBgColor(mProgress);

        mTextView = (EditText)view.findViewById(R.id.lyrics);
        Theme.setTextColor(mTextView, Theme.TYPE_NORMAL);
        // A stored size of -1 means no zoom has been saved, so the layout's default text size is
        // kept.
        float size = PrefUtils.getLyricsTextSize(mPref);
        if (size != -1) {
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }

        mScrollView = (CustomScrollView)view.findViewById(R.id.scroll);

        mZoomCtrl = (ZoomControls)view.findViewById(R.id.zoomcontrols);
        mZoomCtrl.setVisibility(View.VISIBLE);
        mZoomCtrl.setOnZoomInClickListener(mZoomInListener);
        mZoomCtrl.setOnZoomOutClickListener(mZoomOutListener);

        mNav = view.findViewById(R.id.nav);
        // The player control area is only looked up when following the player; getService later
        // fills it.
        if (mbUpdateTitle) {
            mPlayerCtrl = (FrameLayout)view.findViewById(R.id.player_ctrl);
            if (!Theme.sbDarkTheme) {
                view.setBackgroundColor(0xFFE5E5E5);
            }
            LinearLayout layout = (LinearLayout)view.findViewById(R.id.zoomcontrolsLayout);
            // Converts 130 dp to pixels with rounding: at density 2.0, 130 * 2.0 + 0.5 = 260.5,
            // which the cast truncates to 260 px of bottom padding.
            final float density = res.getDisplayMetrics().density;
            int px = (int)(130.0f * density + 0.5f);
            layout.setPadding(0, 0, 0, px);
        }

        // Outside edit mode, each finger-up toggles the controller. The zoom controls are shown
        // only when the controller was not just hidden and they are currently gone; otherwise they
        // are hidden, so a tap while the controller is showing hides both. Returning false lets
        // the scroll view still scroll.
        mScrollView.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (!mbEditMode) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            boolean bHideCtrl = false;
                            if (mCtrl != null) {
                                if (mCtrl.isShowing()) {
                                    bHideCtrl = true;
                                    mCtrl.hide();
                                } else {
                                    mCtrl.show();
                                }
                            }
                            if (mZoomCtrl != null) {
                                if (!bHideCtrl && mZoomCtrl.getVisibility() == View.GONE) {
                                    showZoomCtrl(true);
                                } else {
                                    showZoomCtrl(false);
                                }
                            }
                        }
                    }
                    return false;
                }
            });

        Button btn = (Button)view.findViewById(R.id.ok);
        btn.setOnClickListener(this);
        btn = (Button)view.findViewById(R.id.cancel);
        btn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        boolean bEditMode = false;
        if (savedInstanceState != null) {
            bEditMode = savedInstanceState.getBoolean("edit");
        }

        setEditMode(bEditMode);
        startLoading();
    }

    @Override
    protected void prepareOptionsMenu(Menu menu) {
        Resources res = getResources();
        MenuItem item = menu.findItem(R.id.edit);
        item.setIcon(Theme.getToolbarIcon(res, R.drawable.edit));
        item.setVisible(!mbEditMode);

        item = menu.findItem(R.id.search);
        item.setIcon(Theme.getToolbarIcon(res, R.drawable.search));
    }

    @Override
    protected boolean menuItemClick(MenuItem item) {
        int id = item.getItemId();
        // Both actions are handled here, and the method returns false in every case.
        if (id == R.id.edit) {
            setEditMode(true);
        } else if (id == R.id.search) {
            search();
        }
        return false;
    }

    private void search() {
        SearchLyricsDlg dlg = SearchLyricsDlg.newInstance(mSongTitle, mArtist);
        showDialog(dlg, "search");
    }

    public void onClick(View view) {
        // OK starts a save only when none is pending; mSaveAsyncTask is cleared in its
        // onPostExecute, so taps during a save are ignored. Cancel leaves edit mode and reloads
        // from the file, discarding the typed text.
        if (isAdded()) {
            int id = view.getId();
            if (id == R.id.ok) {
                if (mSaveAsyncTask == null || mSaveAsyncTask.isCancelled()) {
                    mSaveAsyncTask = new SaveAsyncTask(mPath);
                    mSaveAsyncTask.execute();
                }

            } else if (id == R.id.cancel) {
                setEditMode(false);
                startLoading();
            }
        }
    }

    /**
     * Does nothing until the view exists and the fragment is added. Entering edit mode is refused
     * with a dialog when the file is read-only or the format has no lyrics support, and the mode
     * is then left unchanged. Leaving edit mode hides the soft keyboard first.
     */
    private void setEditMode(boolean bEditMode) {
        if (mTextView != null && isAdded()) {
            if (bEditMode) {
                if (mbReadOnly) {
                    MsgDlg dlg = MsgDlg.newInstance(MsgDlg.TYPE_MSG, getString(R.string.readOnlyFile));
                    showDialog(dlg, "msg");
                    return;
                }
                if (!mbSupportFormat) {
                    MsgDlg dlg = MsgDlg.newInstance(MsgDlg.TYPE_MSG, getString(R.string.no_support_lyrics));
                    showDialog(dlg, "msg");
                    return;
                }
            } else {
                if(mTextView != null){
                  InputMethodManager inputMethodManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                  inputMethodManager.hideSoftInputFromWindow(mTextView.getWindowToken(), 0);
                }
            }

            // The mode is stored before the deferred onChangedPlay below; otherwise that call
            // would see edit mode still on and only set the flag again.
            mbEditMode = bEditMode;

            mTextView.setEnabled(bEditMode);
            mTextView.setFocusable(bEditMode);
            mTextView.setFocusableInTouchMode(bEditMode);

            if (bEditMode) {
                mNav.setVisibility(View.VISIBLE);
                mTextView.requestFocus();
                if (mZoomCtrl != null) {
                    showZoomCtrl(false);
                }
                if (mPlayerCtrl != null && mCtrl != null) {
                    mCtrl.hideNoAnimation();
                }
            } else {
                mNav.setVisibility(View.GONE);
                Theme.setBackgroundDrawable(mTextView, null);
                // The flag is cleared before the call. With a null mPlayerIF, or the same path,
                // onChangedPlay reloads nothing.
                if (mbNeedUpdate) {
                    mbNeedUpdate = false;
                    onChangedPlay(mPlayerIF);
                }
                if (mZoomCtrl != null) {
                    showZoomCtrl(true);
                }
                if (mPlayerCtrl != null && mCtrl != null) {
                    mCtrl.show();
                }
            }
            if (getActivity() != null) {
                prepareOptionsMenu(mToolbar.getMenu());
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mCtrl != null) {
            mCtrl.onConfigurationChanged();
        }
        if (mAdsLayout != null) {
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null) {
                activity.destroyAds(mAdsLayout);
                activity.setAds(mAdsLayout);
            }
        }
    }

    /**
     * Holds the fragment through a WeakReference so delayed messages do not keep it alive;
     * messages that arrive after it is collected are dropped.
     */
    private static class EventHandler extends Handler {

        private final WeakReference<Lyrics> mFragment;

        public EventHandler(Lyrics fragment) {
            mFragment = new WeakReference<Lyrics>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            Lyrics fragment = mFragment.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                case SEEK_FINISHED:
                    if (fragment.mCtrl != null) {
                        fragment.mCtrl.seekFinished();
                    }
                    break;

                case HIDE_ZOOM_CTRL:
                    fragment.showZoomCtrl(false);
                    break;
            }
        }
    };

    /**
     * The MediaPlayerControl and controller callbacks start here. Position and duration are cast
     * from long to int.
     */
    public void pause() {
        if (mPlayerIF != null) {
            mPlayerIF.pause();
        }
    }

    public int getDuration() {
        return mPlayerIF != null ? (int)mPlayerIF.duration() : 0;
    }

    public int getCurrentPosition() {
        return mPlayerIF != null ? (int)mPlayerIF.position() : 0;
    }

    @Override
    public void seekToMs(long pos) {
        if (mPlayerIF != null) {
            mPlayerIF.seekToMs(pos);
        }
    }
    
    public void seekTo(int pos) {
        if (mPlayerIF != null) {
            mPlayerIF.seekTo(pos);
        }
    }

    @Override
    public long getAlbumId() {
        return mPlayerIF != null ? mPlayerIF.getAlbumId() : -1L;
    }

    public boolean isPlaying() {
        return mPlayerIF != null ? mPlayerIF.isPlaying() : false;
    }

    /**
     * No buffering is reported, pausing is always allowed, and seeking through the
     * MediaPlayerControl buttons is reported as unsupported.
     */
    public int getBufferPercentage() {
        return 0;
    }

    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    public int getAudioSessionId() {
        return 0;
    }

    /**
     * The progress, info, lock, menu, mute, visualizer, brightness and locking callbacks have
     * empty bodies on this screen.
     */
    public void showProgress() {
    }

    public void hideProgress() {
    }

    public void showInfo(String msg) {
    }

    public void hideInfo() {
    }

    public void startSeek() {
        if (mPlayerIF != null) {
            mPlayerIF.startSeek();
        }
    }

    public void start() {
        if (mPlayerIF != null) {
            mPlayerIF.play();
        }
    }

    public void onLock() {
    }

    public void onMenu(View v) {
    }

    public void setShuffleMode(int shuffle) {
        if (mPlayerIF != null) {
            mPlayerIF.setShuffleMode(shuffle);
        }
    }

    public int getShuffleMode() {
        return mPlayerIF != null ? mPlayerIF.getShuffleMode() : 0;
    }

    public void mute() {
    }

    public void clearMute() {
    }

    /**
     * Opens the equalizer through MainActivity when attached.
     */
    public void onEqualizer() {
        if (getActivity() != null) {
            ((MainActivity)getActivity()).dispEQ();
        }
    }

    public void onVisualizerSettings() {
    }

    /**
     * Always reports failure, so the brightness is not changed from this screen.
     */
    public float setBrightness(float brightness) {
        return CustomMediaController.FAILED_BRIGHTNESS;
    }

    public void clearBrightness() {
    }

    public void hideLocking() {
    }

    public void showLocking(boolean hide) {
    }

    @Override
    public void prev() {
        if (mPlayerIF != null) {
            mPlayerIF.prev();
        }
    }

    @Override
    public void next() {
        if (mPlayerIF != null) {
            mPlayerIF.next();
        }
    }

    @Override
    public void onList(boolean stream) {
        if (getActivity() != null) {
            ((MainActivity)getActivity()).onList(this);
        }
    }

    @Override
    public int getRepeatMode() {
        return mPlayerIF != null ? mPlayerIF.getRepeatMode() : 0;
    }

    @Override
    public void setRepeatMode(int repeat) {
        if (mPlayerIF != null) {
            mPlayerIF.setRepeatMode(repeat);
        }
    }

    /**
     * Reads the lyrics for the path given at creation. doInBackground also stores the read-only
     * and format-support results in the fragment's fields.
     */
    private class LoadAsyncTask extends AsyncTask<Void, Void, String> {

        private String mPath;

        public LoadAsyncTask(String path) {
            mPath = path;
        }

        @Override
        protected void onPreExecute() {
            if (mProgress != null) {
                mProgress.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Opens, reads and releases the file under mLock so a concurrent save cannot interleave
         * with it.
         */
        @Override
        protected String doInBackground(Void... args) {
            String lyrics = null;
            synchronized (mLock) {
                TagEditor.open(mPath);
                mbReadOnly = TagEditor.readOnly();
                // tag id 7: lyrics
                lyrics = TagEditor.getTag(TagEditor.LYRICS, null);
                mbSupportFormat = TagEditor.supportLyrics();
                TagEditor.release();
            }
            if (!TextUtils.isEmpty(lyrics)) {
                // Normalizes line breaks; for example "a\r\nb\rc" becomes "a\nb\nc". Replacing
                // \r\n first matters, because replacing \r first would turn each \r\n into two
                // newlines.
                lyrics = lyrics.replaceAll("\\r\\n", "\n").replaceAll("\\r", "\n");
            }
            return lyrics;
        }

        @Override
        protected void onCancelled(String result) {
            // A newer load may already have taken mLoadTask; it keeps its progress and reference.
            if (mLoadTask == this) {
                mProgress.setVisibility(View.GONE);
                mLoadTask = null;
            }
        }

        /**
         * A null or empty result leaves the hint visible, and the hint tells apart a missing tag
         * from an unsupported format. A delayed message then hides the zoom controls after 5000
         * ms.
         */
        @Override
        protected void onPostExecute(String result) {
            mLoadTask = null;
            mProgress.setVisibility(View.GONE);
            if (!mbSupportFormat) {
                mTextView.setHint(R.string.no_support_lyrics);
            } else {
                mTextView.setHint(R.string.no_lyrics);
            }
            mTextView.setText(result);
            final Message msg = mEventHandler.obtainMessage(HIDE_ZOOM_CTRL);
            mEventHandler.sendMessageDelayed(msg, sDefaultTimeout);
        }
    }

    /**
     * Writes the edited text back to the path given at creation; the result decides whether edit
     * mode ends.
     */
    private class SaveAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private String mPath;
        private String mText;

        public SaveAsyncTask(String path) {
            mPath = path;
        }

        @Override
        protected void onPreExecute() {
            // The text is read here, on the UI thread, before the background write.
            mText = mTextView.getText().toString();
            if (mProgress != null) {
                mProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean bResult = false;
            synchronized (mLock) {
                TagEditor.open(mPath);
                // setTag and then save() are both required. Either failing gives false, and
                // onPostExecute then keeps edit mode.
                bResult = TagEditor.setTag(TagEditor.LYRICS, mText);
                // save() returns 0 on success
                if (bResult && (TagEditor.save() != TagEditor.SAVE_SUCCESS)) {
                    bResult = false;
                }
                TagEditor.release();
            }
            return bResult;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mSaveAsyncTask = null;
            if (mbNeedUpdate) {
                onChangedPlay(mPlayerIF);
            }
            mProgress.setVisibility(View.GONE);
            if (!result) {
                Toast.makeText(mContext, mContext.getResources().getQuantityString(R.plurals.NNNtracksFailed, 1, 1),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            setEditMode(false);
        }
    }

    /**
     * Native hooks: setup is called with this fragment once getService has built the controller,
     * and release is called from onPause.
     */
    private native static void setup(Lyrics lyrics);

    private native static void release();

    @Override
    public void getService(PlayerIF service) {
        mPlayerIF = service;

        if (getActivity() == null) {
            return;
        }
        if (service == null) {
            getFragmentManager().popBackStackImmediate();
        } else {
            mCtrl = new CustomMediaController(getActivity(), true);
            mCtrl.set(this, getActivity().getLayoutInflater(), mPlayerCtrl, PrefUtils.dispVisualizer(mPref));
            mCtrl.setMediaPlayer(this);
            mPlayerCtrl.setVisibility(View.VISIBLE);
            if (!mbEditMode) {
                mCtrl.show();
            } else {
                mCtrl.hide();
            }
            setup(this);
        }
    }

    /**
     * Changes the text size by one pixel per tap and saves it; for example, 42 px becomes 43 px on
     * zoom in. onCreateView restores the saved size.
     */
    private void zoom(boolean bZoomIn) {
        if (mTextView != null) {
            float size = mTextView.getTextSize();
            if (bZoomIn) {
                ++size;
            } else {
                --size;
            }
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            PrefUtils.setLyricsTextSize(mPref, size);
        }
    }

    /**
     * Showing schedules a hide after 5000 ms. Hiding removes any pending hide message before
     * changing the visibility.
     */
    private void showZoomCtrl(boolean bShow) {
        if (mZoomCtrl != null) {
            if (bShow) {
                mZoomCtrl.setVisibility(View.VISIBLE);
                Message msg = mEventHandler.obtainMessage(HIDE_ZOOM_CTRL);
                mEventHandler.sendMessageDelayed(msg, sDefaultTimeout);
            } else {
                mEventHandler.removeMessages(HIDE_ZOOM_CTRL);
                mZoomCtrl.setVisibility(View.GONE);
            }
        }
    }

    public PlayerIF getPlayerIF() {
        return mPlayerIF;
    }

    @Override
    public void onChangedQueuePosition() {
        // Starts playback whenever the queue position changes.
        start();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mbUpdateTitle) {
            if (mCtrl != null) {
                mCtrl.destroy();
                mCtrl = null;
            }
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof MainActivity) {
                MainActivity main = (MainActivity)activity;
                main.unregistGetServiceListener(this);
                release();
                if (mAdsLayout != null) {
                    main.pauseAds(mAdsLayout);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mbUpdateTitle) {
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                MainActivity main = (MainActivity)activity;
                main.registGetServiceListener(this);
                if (mAdsLayout != null) {
                    main.resumeAds(mAdsLayout);
                }
            }
        }
    }

    /**
     * Posts SEEK_FINISHED so mCtrl.seekFinished runs on the handler's looper thread instead of the
     * caller's thread.
     */
    void seekFinished() {
        if (mEventHandler != null) {
            Message m = mEventHandler.obtainMessage(SEEK_FINISHED);
            mEventHandler.sendMessage(m);
        }
    }

}
