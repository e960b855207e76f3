/*
 * Runs a full-screen player page that drives a player interface from PlayerService and shows
 * video, a visualizer, a streaming-progress overlay and an overflow menu. onCreate reads display
 * preferences and restores the play and lock flags. The views are built in onCreateView. onResume
 * registers with MainActivity, and getService later receives the player interface, creates the
 * controller, wires the video view and starts listening for play-state and scan broadcasts.
 * Controls and menu actions forward to mPlayerIF and do nothing while it is null. onPause undoes
 * the registrations and drops the interface, but keeps the controller and video view when a search
 * chooser was launched.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.TextView;

import com.dalnorio.EqMediaPlayerLib.dialog.SleepDlg;

public class MultiPlayerFmt extends BaseFragment implements CustomMediaController.ICustomBtnListener, MediaController.MediaPlayerControl, MainActivity.GetServiceListener, NowPlayingList.ChangeQueuePositionListener, MainActivity.OnMenuKeyListener, MainActivity.OnBackKeyListener, PlayerService.ErrorListener, PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener {
    protected CustomMediaController mCtrl;
    protected Context mContext;

    private PlayerService.PlayerIF mPlayerIF;
    private boolean mbRegister = false;
    private boolean mbCallSearch=false;


    /**
     * Every handled action refreshes the title and overlay through changedPlayTitle. The two scan
     * actions also end the video view's scan state. Other actions and null intents are ignored.
     */
    private BroadcastReceiver mReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent!=null){
				String action=intent.getAction();
				if (PlayerService.PLAYSTATE_CHANGED.equals(action)) {
					changedPlayTitle();
				}else if (MediaScanner.END_SCAN.equals(action)) {
					changedPlayTitle();
					mVideoView.endScan();
				}else if (MediaScanner.FAILED_SCAN.equals(action)) {
					changedPlayTitle();
					mVideoView.endScan();
				}
			}
		}
	};

	/**
	 * Set in changedPlayTitle when the player type is 1. It decides which audio-only menu items
	 * are visible and whether tag editing or lyrics may run.
	 */
	private boolean mbAudio=false;
	private CustomVideoView mVideoView;
	private boolean mbFullScreen;
	private int mRotateType;
	private TextView mInfoText;
	private View mSeekProgress;
	private boolean mbZoom;
	/**
	 * One-shot request to start playback. getService hands it to the video view and then clears
	 * it, so only the first attach after creation or a queue change acts on it.
	 */
	private boolean mbPlay;
	/**
	 * Survives recreation through the "lock" key. While true the controller stays hidden, the lock
	 * button is shown and the back key is routed to this fragment.
	 */
	private boolean mbLock=false;
	private ImageButton mLockingBtn;
	private PopupMenu mPopupMenu;
	private SharedPreferences mPref;
	private boolean mbEnabledBrightness;
	private View mStreamingProgress;
	private View mStreamingProgressBar;
	private TextView  mStreamingProgressMsg;
	private Button  mStreamingProgressBtn;
	/**
	 * Switches the overlay button from Cancel to Retry. dispProgressDlg keeps the overlay visible
	 * for as long as this is set.
	 */
	private boolean mbHasError=false;

    /**
     * The keys "play" and "lock" must match the ones read back in onCreate.
     */
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean("play", mbPlay);
		savedInstanceState.putBoolean("lock", mbLock);
		super.onSaveInstanceState(savedInstanceState);
	}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is kept rather than the activity, so that preferences and
        // resources outlive the activity instance.
        mContext=getActivity().getApplication();
		mPref= PreferenceManager.getDefaultSharedPreferences(mContext);
        mbFullScreen=PrefUtils.isFullScreen(mPref);
		mRotateType=PrefUtils.getRotate(mPref);
		mbZoom=PrefUtils.isZoom(mPref);
		mbPlay=false;

        // Saved state takes precedence over arguments. On a fresh start the lock is always cleared
        // and only the "play" argument is honoured.
        if (savedInstanceState!=null) {
			mbPlay=savedInstanceState.getBoolean("play");
			mbLock=savedInstanceState.getBoolean("lock");
		}else{
			mbLock=false;

            Bundle argument=getArguments();
			if (argument!=null) {
				mbPlay = argument.getBoolean("play");
			}
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,final ViewGroup container, final Bundle savedInstanceState) {
        final View v=inflater.inflate(R.layout.video_player, container, false);
		mStreamingProgress=v.findViewById(R.id.streamProgressView);
		mStreamingProgressBar=v.findViewById(R.id.streamProgressBar);
		mStreamingProgressMsg=(TextView)mStreamingProgress.findViewById(R.id.streamProgressMsg);
		mStreamingProgressMsg.setText(R.string.progress_dlg_title);
		mStreamingProgressBtn=(Button)mStreamingProgress.findViewById(R.id.streamProgressbarCancel);
		// The same button cancels or retries, depending on mbHasError. If the interface has not
		// arrived yet, it is fetched through getService() so the press still takes effect.
		mStreamingProgressBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (!isAdded())
					return;

				if (mPlayerIF!=null) {
					if(mbHasError){
						retryStreaming();
					}else {
						// Cancelling stops the stream and leaves this page at once.
						// popBackStackImmediate runs before any further callbacks arrive here.
						mPlayerIF.cancel();
						getFragmentManager().popBackStackImmediate();
					}
				}else{
					PlayerService.PlayerIF playerIF=getService();
					if (playerIF!=null) {
						if(mbHasError){
							// Retry plays through mPlayerIF, so it takes the fetched interface.
							mPlayerIF=playerIF;
							retryStreaming();
						}else {
							playerIF.cancel();
							getFragmentManager().popBackStackImmediate();
						}
					}
				}
			}
		});
		// The dark theme keeps the layout's own colours. The light theme gets an explicit grey
		// background and normal text colour.
		if (!Theme.sbDarkTheme){
			mStreamingProgress.setBackgroundColor(0xffe5e5e5);
			Theme.setTextColor(mStreamingProgressMsg, Theme.TYPE_NORMAL);
		}

        mVideoView=(CustomVideoView)v.findViewById(R.id.videoView);
		mInfoText=(TextView)v.findViewById(R.id.info);

		mSeekProgress=v.findViewById(R.id.progressbar);
		mSeekProgress.setBackgroundColor(0);
		// Converts 160dp to pixels, rounding to the nearest pixel. For example, density 2.0 gives
		// 160*2+0.5 = 320.5, which truncates to 320.
		final float scale = mContext.getResources().getDisplayMetrics().density;
		final int dp_160= (int) (160 * scale + 0.5f);
		mSeekProgress.setPadding(0,0,0,dp_160);

		mLockingBtn=(ImageButton)v.findViewById(R.id.locking);
		mLockingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLock();
			}
		});

		return v;
    }


	@Override
	protected boolean showPlayInfo() {
		return false;
	}

	@Override
	protected boolean isEnabledSlidingMenu() {
		return false;
	}

	@Override
	protected boolean isBackNavigation() {
		return false;
	}

	@Override
	protected void setTitle(final Toolbar toolbar) {
	}


	@Override
	protected void onChangedPlay(final PlayerService.PlayerIF service) {
	}

	@Override
	public void onVisualizerSettings() {
		if (getActivity()!=null)
			((MainActivity)getActivity()).dispVisualizerSettings();
	}

	@Override
	public void onEqualizer() {
		if (getActivity()!=null) {
			((MainActivity) getActivity()).dispEQ();
		}
	}


	@Override
	public void prev() {
		if (mPlayerIF!=null) {
			mPlayerIF.prev();
		}
	}

	@Override
	public void onList(final boolean bStream) {
		if (getActivity()!=null) {
			if (bStream){
				((MainActivity) getActivity()).dispStreams();
			}else{
				((MainActivity) getActivity()).onList(this);
			}
		}
	}

	/**
	 * Arms mbPlay so the next getService call tells the video view to start playing.
	 */
	@Override
	public void onChangedQueuePosition() {
		mbPlay=true;
	}

	@Override
	public void next() {
		if (mPlayerIF!=null) {
			mPlayerIF.next();
		}
	}

	public void mute() {
	}

	public void clearMute() {
	}


	@Override
	protected void onStartLoader() {
	}


	@Override
	public int getRepeatMode() {
		return (mPlayerIF!=null)? mPlayerIF.getRepeatMode():0;
	}

	@Override
	public void setRepeatMode(int n) {
		if (mPlayerIF!=null){
			mPlayerIF.setRepeatMode(n);
		}
	}

	@Override
	public int getShuffleMode() {
		return (mPlayerIF!=null)? mPlayerIF.getShuffleMode():0;
	}

	@Override
	public void setShuffleMode(int n) {
		if (mPlayerIF!=null){
			mPlayerIF.setShuffleMode(n);
		}
	}

	/**
	 * While locked, the menu key only pokes the controller's lock display. Otherwise it opens the
	 * overflow popup anchored on the controller's action view, if that view exists.
	 */
	@Override
	public void onMenuKey(){
		if (mbLock){
			if (mCtrl!=null) {
				mCtrl.showLocking(false);
			}
		}else{
			if (mCtrl!=null) {
				View v=mCtrl.getActionView();
				if (v!=null){
					onMenu(v);
				}
			}
		}
	}

	@Override
	public void onBackKey(){
		if (mCtrl!=null) {
			mCtrl.showLocking(false);
		}
	}

	/**
	 * The popup is suppressed while the streaming overlay is visible, so menu actions cannot run
	 * during loading or an error.
	 */
	@Override
	public void onMenu(final View view) {
		if (mStreamingProgress==null || mStreamingProgress.getVisibility()!=View.VISIBLE) {
			dispPopupMenu(view);
		}
	}

	/**
	 * Toggles the lock and applies it to the lock button, the activity's back-key routing, the
	 * controller's visibility and the video view's gesture lock. Calling it twice restores the
	 * previous state.
	 */
	@Override
	public void onLock() {
		mbLock=!mbLock;
		if (mLockingBtn!=null) {
			mLockingBtn.setVisibility((mbLock) ? View.VISIBLE : View.GONE);
		}

		FragmentActivity fg=getActivity();
		// The back-key listener is registered only while locked, so an unlocked back press falls
		// through to the activity.
		if (fg!=null && fg instanceof MainActivity){
			((MainActivity)fg).setPlayerBackKeyListener((mbLock)?this:null);
		}

		if (mCtrl!=null) {
			if (mbLock) {
				mCtrl.hide();
			} else {
				mCtrl.show();
			}
		}
		if (mVideoView!=null) {
			mVideoView.setLock(mbLock);
		}
	}

	/**
	 * bTouchEvent is not consulted. Each call flips the lock button between visible and gone.
	 */
	@Override
	public void showLocking(final boolean bTouchEvent) {
		if (mLockingBtn!=null){
			if (mLockingBtn.getVisibility()==View.VISIBLE){
				hideLocking();
			}else {
				mLockingBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void hideLocking() {
		if (mLockingBtn!=null) {
			mLockingBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * The new mode is saved to preferences before the activity and video view are told, so a
	 * recreated fragment reads the same value in onCreate.
	 */
	public void toggleFullScreen(){
		mbFullScreen=!mbFullScreen;
		PrefUtils.setIsFullScreen(mPref, mbFullScreen);
		FragmentActivity fg=getActivity();
		if (fg instanceof MainActivity){
			((MainActivity)fg).setPlayerScreenMode(mbFullScreen);
		}
		if (mVideoView!=null) {
			mVideoView.onConfigurationChanged();
		}
	}


    @Override
    public void start() {
		if (mPlayerIF!=null){
			mPlayerIF.play();
		}
	}

    @Override
    public void pause() {
		if (mPlayerIF!=null) {
			mPlayerIF.pause();
		}
	}

    /**
     * The position and duration from the player are narrowed to int for MediaPlayerControl. A null
     * interface reports 0.
     */
    @Override
    public int getDuration() {
        return (mPlayerIF!=null)?(int)mPlayerIF.duration():0;
    }

    @Override
    public int getCurrentPosition() {
        return (mPlayerIF!=null)?(int)mPlayerIF.position():0;
    }

	@Override
	public void startSeek() {
		if (mPlayerIF!=null) {
			mPlayerIF.startSeek();
		}
	}

	@Override
    public void seekTo(final int time) {
	if (mPlayerIF!=null) {
		mPlayerIF.seekTo(time);
		// The engine has seeked when seekTo returns; only Lyrics gets its seekFinished callback.
		if (mCtrl!=null) {
			mCtrl.seekFinished();
		}
	}
	}

	@Override
	public void seekToMs(final long timeMs) {
		if (mPlayerIF!=null) {
			mPlayerIF.seekToMs(timeMs);
		}
	}

	@Override
	public long getAlbumId() {
		return (mPlayerIF!=null)?mPlayerIF.getAlbumId():-1;
	}


	@Override
    public boolean isPlaying() {
        return (mPlayerIF!=null)?mPlayerIF.isPlaying():false;
    }

    /**
     * Fixed answers: no buffering report, both seek directions refused and audio session 0,
     * whatever the player state.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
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

    @Override
    public int getAudioSessionId() {
        return 0;
	}

	/**
	 * Factory hook so a subclass can supply its own controller. It is called on each getService.
	 */
	protected CustomMediaController getMediaController(final Activity activity) {
		return new CustomMediaController(activity);
	}

	@Override
	public PlayerService.PlayerIF getPlayerIF() {
		return mPlayerIF;
	}

    /**
     * Receives the player interface. A null interface closes the page. Otherwise the controller is
     * rebuilt on the "ctrl" frame and the video view gets the lock and gesture preferences. The
     * receiver is then registered and the overlay refreshed. getView() must already exist, so this
     * has to come after onCreateView.
     */
    @Override
    public void getService(final PlayerService.PlayerIF playerService) {
		mPlayerIF = playerService;
		if (getActivity()!=null) {
			if (playerService==null ) {
				getFragmentManager().popBackStackImmediate();
				return;
			}
			playerService.setErrorListener(this);

			// A controller kept across a search is stopped before its successor takes the views.
			if (mCtrl != null) {
				mCtrl.destroy();
			}
			mCtrl = getMediaController(getActivity());
            mCtrl.set(this, getActivity().getLayoutInflater(), (FrameLayout)getView().findViewById(R.id.ctrl), PrefUtils.dispVisualizer(mPref));
			final boolean bEnabledBrightness=PrefUtils.isEnabledGestureBrightness(mPref);
			if (bEnabledBrightness) {
				((MainActivity) getActivity()).initBrightnessValue();
			}
			mVideoView.setLockAndGesture(mbLock, bEnabledBrightness,PrefUtils.isEnabledGestureSeek(mPref),PrefUtils.isEnabledGestureVolume(mPref));
			mVideoView.setMediaController(mCtrl);
			// setInfo needs mCtrl, and changedPlayTitle also needs mPlayerIF. Both are set just
			// above, so this call is the first that can fill in the title.
			changedPlayTitle();
			mCtrl.setMediaPlayer(this);
			if (!mbLock) {
				mCtrl.show();
			}else{
				mCtrl.hide();
			}
			// mbPlay is consumed here. Repeated attaches without a new request do not restart
			// playback.
			mVideoView.setPlay(mbPlay);
			mbPlay=false;
			mVideoView.disp(mbZoom);
			if (mCtrl.mbDispVisualizer){
				mVideoView.dispVisualizer(PrefUtils.getVisualizerBg(mPref));
			}

			// mbRegister records the registration so that onPause unregisters exactly once.
			final IntentFilter filter = new IntentFilter();
			filter.addAction(PlayerService.PLAYSTATE_CHANGED);
			filter.addAction(MediaScanner.END_SCAN);
			filter.addAction(MediaScanner.FAILED_SCAN);
			getActivity().getApplication().registerReceiver(mReceiver, filter);
			mbRegister=true;

			dispProgressDlg();
        }
    }

	/**
	 * Shows the overlay while an error is pending or while the stream loading status is non-zero,
	 * and then switches the video view to normal display. Otherwise it hides the overlay and
	 * restores the visualizer if the controller has it on. The loading branch reads mPlayerIF
	 * directly.
	 */
	protected void dispProgressDlg(){
		if (mStreamingProgress!=null){
			if (mbHasError){
				mStreamingProgress.setVisibility(View.VISIBLE);
				if (mVideoView!=null) {
					mVideoView.dispNormal();
				}
			}else if (mPlayerIF.getStreamLoadingStatus()!=0){
				mStreamingProgress.setVisibility(View.VISIBLE);
				if (mVideoView!=null) {
					mVideoView.dispNormal();
				}
			}else{
				mStreamingProgress.setVisibility(View.GONE);
				if (mCtrl!=null && mVideoView!=null) {
					if (mCtrl.mbDispVisualizer) {
						mVideoView.dispVisualizer(PrefUtils.getVisualizerBg(mPref));
					}
				}
			}
		}
	}


	@Override
    public void onPause() {
        super.onPause();
		// mbCallSearch is set by doSearch. When it is set, the controller and video view are left
		// intact while the search chooser is in front. onResume clears the flag.
		if (!mbCallSearch) {
			mVideoView.hide();
			if (mCtrl != null) {
				mCtrl.destroy();
				mCtrl = null;
			}
		}
        FragmentActivity fg=getActivity();
		if (fg!=null){
			if (mbRegister){
				mbRegister=false;
				fg.getApplication().unregisterReceiver(mReceiver);
			}
			if (fg instanceof MainActivity){
				MainActivity activity=((MainActivity)fg);
				activity.unregistGetServiceListener(this);
				activity.setMenuKeyListener(null);
				activity.clearBrightness();
				activity.setPlayerBackKeyListener(null);
			}
		}
		// The error listener is detached and the interface dropped, so that control calls do
		// nothing until getService runs again.
		if (mPlayerIF!=null){
			mPlayerIF.setErrorListener(null);
		}
        mPlayerIF=null;
    }

    @Override
    public void onResume() {
        super.onResume();
		mbCallSearch=false;
		// Registration is posted to the view's queue and rechecked with isAdded, because the
		// fragment may be detached before the runnable runs.
		getView().post(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					FragmentActivity fg = getActivity();
					if (fg instanceof MainActivity) {
						MainActivity activity = ((MainActivity) fg);
						activity.setMenuKeyListener(MultiPlayerFmt.this);
						activity.registGetServiceListener(MultiPlayerFmt.this);
						activity.setPlayerScreenMode(mbFullScreen);
						if (mbLock) {
							activity.setPlayerBackKeyListener(MultiPlayerFmt.this);
						}
					}
				}
			}
		});
	}

	/**
	 * An open popup is dismissed and forgotten before the controller and video view re-layout for
	 * the new configuration.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig){
	    super.onConfigurationChanged(newConfig);
		if (mPopupMenu!=null){
			mPopupMenu.dismiss();
			mPopupMenu=null;
		}
		if (mCtrl!=null) {
			mCtrl.onConfigurationChanged();
		}
		if (mVideoView!=null) {
			mVideoView.onConfigurationChanged();
		}
	}

	@Override
	public void showInfo(final String text){
		mInfoText.setText(text);
		mInfoText.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideInfo(){
		mInfoText.setVisibility(View.GONE);
	}

	@Override
	public void showProgress(){
		mSeekProgress.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideProgress(){
		mSeekProgress.setVisibility(View.GONE);
	}


	/**
	 * Forwards to MainActivity and returns its result.
	 */
	@Override
	public float setBrightness(final float f){
		FragmentActivity fg=getActivity();
		if (fg != null && fg instanceof MainActivity) {
			return ((MainActivity) fg).setBrightness(f);
		}
		// FAILED_BRIGHTNESS is the result when the host is not a MainActivity.
		return CustomMediaController.FAILED_BRIGHTNESS;
	}

	@Override
	public void clearBrightness(){
		FragmentActivity fg=getActivity();
		if (fg != null && fg instanceof MainActivity) {
			((MainActivity) fg).clearBrightness();
		}
	}


	/**
	 * Opens a chooser searching for the current track and artist. The album is included only when
	 * it is non-empty.
	 */
	private void doSearch(){
		if (getActivity()!=null && mPlayerIF!=null) {
			// Set before startActivity so the onPause it triggers keeps the player views alive.
			mbCallSearch = true;
			String key = mPlayerIF.getTrackName();
			String album=mPlayerIF.getAlbumName();
			boolean albumSearch = !TextUtils.isEmpty(album);
			Intent intent = Songs.getSearchIntent(key, mPlayerIF.getArtistName(), albumSearch, album);
			final String title = getString(R.string.mediasearch, key);
			startActivity(Intent.createChooser(intent, title));
		}
    }

	/**
	 * Does nothing until both the interface and the controller exist. It refreshes the audio flag,
	 * the controller info and the playing state, then the overlay, but the overlay only while
	 * attached.
	 */
	private void changedPlayTitle() {
        if (mPlayerIF!=null && mCtrl!=null){
        	mbAudio=(mPlayerIF.getType()==1);
            mCtrl.setInfo(mPlayerIF);

            mVideoView.setPlaying(mPlayerIF.isPlaying());

			if (isAdded()) {
				dispProgressDlg();
			}
		}
    }

	/**
	 * Any previous popup is closed first, so that at most one is tracked in mPopupMenu. The
	 * controller's popup mode stays on until onDismiss.
	 */
	private void dispPopupMenu(final View view){
		if (view==null)
			return;
		if (mPopupMenu!=null){
			mPopupMenu.dismiss();
			mPopupMenu=null;
		}
		if (mCtrl!=null)
			mCtrl.setShowPopupMode(true);

		mPopupMenu = new PopupMenu(getActivity(), view);

		mPopupMenu.inflate(R.menu.player_overflow);

		preparePopupMenu(mPopupMenu.getMenu());

		mPopupMenu.setOnDismissListener(this);
		mPopupMenu.setOnMenuItemClickListener(this);

		mPopupMenu.show();
	}

	@Override
	public void onDismiss(final PopupMenu menu){
		if (mCtrl!=null)
			mCtrl.setShowPopupMode(false);
		mPopupMenu=null;
	}

	/**
	 * Titles reflect the current fullscreen, visualizer and zoom states. Tag, encoding, search and
	 * lyrics items appear only for audio. Zoom appears only for non-audio content with the
	 * visualizer off.
	 */
	private void preparePopupMenu(final Menu menu){
		if (menu==null)
			return;

		MenuItem item=menu.findItem(R.id.fullscreen);
		item.setTitle((mbFullScreen)?R.string.exit_fullscreen:R.string.fullscreen);

		final boolean bDispVisualizer=(mCtrl!=null && mCtrl.mbDispVisualizer);
		item=menu.findItem(R.id.visualizer);
		if (bDispVisualizer){
			item.setTitle(R.string.exit_visualizer);
		}else{
			item.setTitle(R.string.visualizer);
		}

		item=menu.findItem(R.id.edit_tag);
		item.setVisible(mbAudio);

		item=menu.findItem(R.id.tag_encoding);
		item.setVisible(mbAudio);

		item=menu.findItem(R.id.search_title);
		item.setVisible(mbAudio);

		item=menu.findItem(R.id.lyrics);
		item.setVisible(mbAudio);

		item=menu.findItem(R.id.zoom);
		item.setVisible(!mbAudio && !bDispVisualizer);
		item.setTitle((mbZoom)?R.string.exit_zoom:R.string.zoom);
	}

	/**
	 * Every branch returns false. The video zoom and visualizer choices are written to preferences
	 * as well as applied.
	 */
	@Override
	public boolean onMenuItemClick(final MenuItem item){
		if (!isAdded())
			return false;
		final int id=item.getItemId();

		if (id == R.id.fullscreen) {
			toggleFullScreen();
		}else if (id == R.id.sleep) {
			SleepDlg dialog=new SleepDlg();
			showDialog(dialog,"sleep");
		}else if (id == R.id.edit_tag || id == R.id.tag_encoding) {
			if (mbAudio && mPlayerIF!=null) {
				((MainActivity)getActivity()).dispTagEditor(mPlayerIF.getMediaId(), mPlayerIF.getPath(), true, (id == R.id.tag_encoding));
			}
		}else if (id == R.id.zoom){
			mbZoom=!mbZoom;
			PrefUtils.setIsZoom(mPref, mbZoom);
			mVideoView.setZoom(mbZoom);
		}else if (id == R.id.search_title){
			doSearch();
		}else if (id == R.id.lyrics) {
			if (mbAudio && mPlayerIF!=null) {
				((MainActivity)getActivity()).dispLyrics(mPlayerIF.getTrackName(),mPlayerIF.getArtistName(),mPlayerIF.getPath(),true,true);
			}
		}else if (id == R.id.visualizer) {
			// The visualizer preference is saved from the controller's state after the toggle, so
			// the preference and the display stay in step.
			if (mCtrl!=null) {
				mCtrl.toggleVisualizer();
				PrefUtils.setDispVisualizer(mPref, mCtrl.mbDispVisualizer);
				if (mCtrl.mbDispVisualizer){
					mVideoView.dispVisualizer(PrefUtils.getVisualizerBg(mPref));
				}else{
					mVideoView.dispNormal();
				}
			}
		}else if (id == R.id.settings && getActivity()!=null) {
			((MainActivity) getActivity()).dispSettings();
		}
		return false;
	}

	/**
	 * Turns the overlay into an error panel: the spinner is hidden, the message is shown and the
	 * button becomes Retry. dispProgressDlg then makes it visible.
	 */
	@Override
	public void dispError(final String errorMsg){
		mbHasError=true;
		mStreamingProgressBar.setVisibility(View.GONE);
		mStreamingProgressMsg.setText(errorMsg);
		mStreamingProgressBtn.setText(R.string.retry);
		dispProgressDlg();
	}

	/**
	 * Restores the loading panel and asks the player to play again through start(). This does
	 * nothing if mPlayerIF is null.
	 */
	private void retryStreaming(){
		mbHasError=false;
		mStreamingProgressBar.setVisibility(View.VISIBLE);
		mStreamingProgressMsg.setText(R.string.progress_dlg_title);
		mStreamingProgressBtn.setText(android.R.string.cancel);
		start();
	}

	/**
	 * Falls back to fetching the interface when none is attached, and returns 0 if neither source
	 * yields one.
	 */
	@Override
	public int getType(){
		if (mPlayerIF!=null){
			return mPlayerIF.getType();
		}else{
			PlayerService.PlayerIF iplayer=getService();
			if (iplayer!=null){
				return iplayer.getType();
			}
		}
		return 0;
	}
}
