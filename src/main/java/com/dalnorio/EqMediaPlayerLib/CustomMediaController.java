/*
 * Builds an on-screen playback overlay on top of MediaController: it inflates a control layout
 * into a caller-supplied FrameLayout and drives playback through a MediaPlayerControl and an
 * ICustomBtnListener callback. Callers construct it, call set() to inflate and bind the views, and
 * then call setMediaPlayer(); setInfo() refreshes the track or stream details. A Handler holding
 * the controller weakly runs the delayed work: auto-hide, progress ticks aligned to each second,
 * hiding the lock and info overlays, resuming after a seek, and unmuting. Show and hide slide the
 * toolbar and bottom bar with animations whose end listeners clear mbAnimation, and on hide also
 * clear mShowing. Dragging the seek bar mutes the music stream, freezes progress updates through
 * mDragging and mSeeking, and later restarts playback through a PLAY message.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

@SuppressLint({ "NewApi", "InflateParams", "ClickableViewAccessibility" })
public class CustomMediaController extends MediaController {
	// Delay in ms before the controls fade out after the last show() with the default timeout.
	private static final int sDefaultTimeout = 10000;
	// Delay in ms before HIDE_LOCKING asks the listener to hide its lock overlay.
	private static final int sLockingTimeout = 5000;
	// Message codes for mHandler; each case in MessageHandler.handleMessage handles one of them.
	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;
	private static final int HIDE_INFO = 3;
	private static final int PLAY = 4;
	private static final int CLEAR_MUTE = 5;
	private static final int HIDE_LOCKING = 6;
    protected Context mContext;
    protected Resources mRes;	
    private AudioManager mAudioMgr;
	private FrameLayout mCtrlLayout;
	private LayoutInflater mInflater;
	private View mAnchor;
	private ImageButton mSettingBtn;
	private ImageButton mMenuBtn;
	private View mBottomCtrl;
	private TextView mTitleText;
	private TextView mTitleIndexText;
	private ImageButton mEqBtn;
	private ImageButton mListBtn;
	private TextView mArtistText;
	private TextView mAlbumText;
	private ImageButton mPauseButton;
	private ImageButton mShuffleBtn;
	private ImageButton mRepeatBtn;
	private ImageButton mNextButton;
	private ImageButton mPrevButton;
	private ImageView mSleepIcon;
	// True while a show or hide animation runs; show() and hide() do nothing while it is set, so
	// two animations never overlap.
	private boolean mbAnimation = false;
	private SeekBar mProgress;
	private TextView mEndTime, mCurrentTime;
	private boolean mShowing;
	// mDragging is true while the user's finger is on the seek bar, and mSeeking is true from a
	// user seek until seekFinished(); either one makes setProgress() return early so the bar is
	// not moved under the user.
	private boolean mDragging;
	private boolean mSeeking;
	private Animation mTitleShowAnim, mTitleFadeAnim;
	private Animation mBottomShowAnim, mBottomFadeAnim;
	private boolean mbStream = false;
	private Toolbar mToolbar;
	private MediaPlayerControl mPlayer;
	private ICustomBtnListener mListener;
	// Created when the field is initialised, so messages can be posted as soon as the constructor
	// finishes.
	private Handler mHandler = new MessageHandler(this);
	StringBuilder mFormatBuilder;
	Formatter mFormatter;
	public boolean mbDispVisualizer;
	//===================================================================
	// handler
	//===================================================================		
	private static class MessageHandler extends Handler {
		/**
		 * Held weakly so that queued delayed messages do not keep a discarded controller
		 * reachable; once it has been collected, messages are dropped.
		 */
		private final WeakReference<CustomMediaController> mView; 
		MessageHandler(CustomMediaController view) {
			mView = new WeakReference<CustomMediaController>(view);
		}
		@Override
		public void handleMessage(Message msg) {
			int pos;
			CustomMediaController view = mView.get();
			// Every message is ignored until setMediaPlayer() has supplied a player.
			if (view == null || view.mPlayer == null) {
				return;
			}
			switch (msg.what) {
			case FADE_OUT:
				view.hide();
				break;
			case CLEAR_MUTE:
				view.mAudioMgr.setStreamMute(AudioManager.STREAM_MUSIC, false);
				break;
			case SHOW_PROGRESS:
				pos = view.setProgress();					
				if (!view.mDragging && view.mShowing && view.mPlayer.isPlaying()) {
					msg = obtainMessage(SHOW_PROGRESS);
					// Schedules the next tick for the next whole second of playback: at pos 12345
					// the delay is 1000 - 345 = 655 ms, so the labels change close to the second
					// boundary; ticking stops while dragging, while hidden or while paused.
					sendMessageDelayed(msg, 1000 - (pos % 1000));
				}
				break;
			case HIDE_LOCKING:
				if (view.mListener != null) {
					view.mListener.hideLocking();
				}
				break;
			case HIDE_INFO:
				view.hideInfo();
				break;
			case PLAY:
				// Both onStopTrackingTouch and seekFinished can post PLAY; clearing mbPaused under
				// the lock means only the first one restarts playback and the second just
				// refreshes the button.
				synchronized (view.mLock) {
					view.hideInfo();
					if (view.mPlayer != null && view.mbPaused) {
						view.mbPaused = false;
						view.mPlayer.start();
						if (view.mShowing) {
							view.setProgress();
							view.mHandler.sendEmptyMessage(SHOW_PROGRESS);
						}
					}
					view.updatePausePlay();
					// The stream muted at drag start is unmuted 300 ms after the restart rather
					// than at once.
					msg = obtainMessage(CLEAR_MUTE);
					sendMessageDelayed(msg, 300);
				}
				break;
			}
		}	
	}
	//===================================================================
	// interface
	//===================================================================	
	public interface ICustomBtnListener {
		void onList(boolean bStream);
		void onVisualizerSettings();
		void onEqualizer();
		void onMenu(View v);
		void onLock();
		int getShuffleMode();
		void setShuffleMode(int n);
		int getRepeatMode();
		void setRepeatMode(int n);
		void startSeek();
		void showProgress();
		void hideProgress();	
		void next();
		void prev();
		void seekToMs(long ms);		
		PlayerService.PlayerIF getPlayerIF();
		long getAlbumId();	
		void showLocking(boolean bTouchEvent);
		void hideLocking();
		void showInfo(String s); 
		void hideInfo();
		float setBrightness(float val);
		void clearBrightness();	
		int getType();
	}

	public static final float FAILED_BRIGHTNESS = -100.0f;
		
	// Uses the application context both for the superclass and for resources, so the controller
	// does not hold the Activity; bLyrics suppresses the toolbar and all title and stream fields.
	public CustomMediaController(Activity activity, boolean bLyrics) {
		super(activity.getApplication());
		mContext = activity.getApplication();
    	mRes = mContext.getResources();
		mbLyrics = bLyrics;
        mAudioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        
	}	
	
	public CustomMediaController(Activity activity) {
		this(activity, false);
	}	
	
	// Replaces any earlier content of parent with a fresh video_ctrl layout. mListener must be
	// assigned before initControllerView, because updateShuffle and updateRepeat call it without a
	// null check.
	public void set(ICustomBtnListener listener, LayoutInflater inflater, FrameLayout parent, boolean bDispVisualizer) {
		mCtrlLayout = parent;
		mCtrlLayout.removeAllViews();		
		mbDispVisualizer = bDispVisualizer;
		mListener = listener;
		mInflater = inflater;		
		View v = inflater.inflate(R.layout.video_ctrl, null);
		mCtrlLayout.addView(v);
		initControllerView(v);
		mAudioMgr.setStreamMute(AudioManager.STREAM_MUSIC, false);
	}

	@Override
	public void setMediaPlayer(MediaPlayerControl player) {
		mPlayer = player;
		updatePausePlay();
	}

	// Left empty: the anchor is the inflated layout, which initControllerView stores in mAnchor.
	@Override
	public void setAnchorView(View view) {
	}	
	
	public void setInfo(PlayerService.PlayerIF playerIF) {
		int type = playerIF.getType();
		// type 2: stream, type 1: local audio
		mbStream = playerIF.getType() == 2;
		// INVISIBLE rather than GONE keeps the space of the hidden controls, so the rest of the
		// layout does not shift for streams.
		int visibility = mbStream ? View.INVISIBLE : View.VISIBLE;
		boolean bAudio = type == 1;
		// In lyrics mode the toolbar fields were never looked up and stay null, so they must be
		// skipped here.
		if(!mbLyrics) {
			mTitleText.setText(playerIF.getTrackName());
			if (bAudio) {
				mArtistText.setText(playerIF.getArtistName());
				mAlbumText.setText(playerIF.getAlbumName());
			} else {
				mArtistText.setText(null);
				mAlbumText.setText(null);
			}
			if(playerIF.getSleepTime() > 0)
				this.mSleepIcon.setVisibility(View.VISIBLE);
			else
				this.mSleepIcon.setVisibility(View.GONE);

			// Queue position is zero-based, so the first of 12 tracks shows as "1/12".
			int pos = playerIF.getQueuePosition() + 1;
			int num = playerIF.getQueueSize();
			mTitleIndexText.setText(pos + "/" + num);		
			mTitleIndexText.setVisibility(visibility);
		}
		boolean bSeekable = PlayerService.isSeekable();
		updatePausePlay();
		setProgress();
		// A non-seekable source gets a disabled bar drawn full at 100 so it cannot be dragged.
		mProgress.setEnabled(bSeekable);
		if(!bSeekable)
			mProgress.setProgress(100);
		mShuffleBtn.setVisibility(visibility);
		mRepeatBtn.setVisibility(visibility);
		mNextButton.setVisibility(visibility);
		mPrevButton.setVisibility(visibility);
		if(mbStream) {
			mListBtn.setImageResource(R.drawable.streaming);
			setStreamInfo(playerIF);
		} else {
			mListBtn.setImageResource(R.drawable.ic_view_headline);
		}
		Theme.setImageViewColor(mListBtn);
	}		
	
	// Binds every view of a freshly inflated layout and attaches listeners. It runs again on each
	// configuration change, so it must not rely on state from the previous layout other than the
	// controller's own fields.
	private void initControllerView(View v) {
		mAnchor = v;
		mBottomShowAnim = AnimationUtils.loadAnimation(mContext, R.anim.slide_show_down);
		mBottomFadeAnim = AnimationUtils.loadAnimation(mContext, R.anim.slide_down);
		mBottomCtrl = v.findViewById(R.id.ctrl_layout);
		mBottomCtrl.setOnClickListener(mDispListener);
		// The fade-out listener hides the bottom bar and clears mShowing only when the slide ends,
		// so isShowing() stays true during the hide animation.
		setHideAnimationListener(mBottomFadeAnim, mBottomCtrl);
		if(mbLyrics) {
			v.findViewById(R.id.player_toolbar).setVisibility(View.GONE);
		} else {
			mTitleText = (TextView) v.findViewById(R.id.title_text);
			mArtistText = (TextView) v.findViewById(R.id.artist_text);
			mAlbumText = (TextView) v.findViewById(R.id.album_text);
			mTitleText.setSingleLine();
			// Marquee scrolling needs a selected single-line TextView, which is why each label is
			// also set selected.
			mTitleText.setSelected(true);
			mTitleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			mArtistText.setSingleLine();
			mArtistText.setSelected(true);
			mArtistText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			mAlbumText.setSingleLine();
			mAlbumText.setSelected(true);
			mAlbumText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			
			mToolbar = (Toolbar)v.findViewById(R.id.player_toolbar);
			mToolbar.setOnClickListener(mDispListener);
			mStreamingLayout = v.findViewById(R.id.streamLayout);
			mStreamingTitle = (TextView)v.findViewById(R.id.streamTitle);
			mStreamingUrl = (TextView)v.findViewById(R.id.streamUrl);
			mStationName = (TextView)v.findViewById(R.id.stationName);
			mStreamInfo= (TextView)v.findViewById(R.id.streamInfo);
			mStationUrl = (TextView)v.findViewById(R.id.stationUrl);
			mStationUrl.setMovementMethod(LinkMovementMethod.getInstance());
			
			ImageView streamIcon = (ImageView)v.findViewById(R.id.streamIcon);
			Theme.clearTint(streamIcon);

			mTitleShowAnim = AnimationUtils.loadAnimation(mContext, R.anim.slide_show_up);
			mTitleFadeAnim = AnimationUtils.loadAnimation(mContext, R.anim.slide_up);
			setHideAnimationListener(mTitleFadeAnim, mToolbar);
			mTitleIndexText = (TextView)mToolbar.findViewById(R.id.title_index);		
			mTitleIndexText.setVisibility(View.VISIBLE);		
			mSleepIcon = (ImageView)mToolbar.findViewById(R.id.sleep_icon);
			Theme.setImageViewColor(mSleepIcon);
			mMenuBtn = (ImageButton)mToolbar.findViewById(R.id.menu);
			Theme.setImageViewColor(mMenuBtn);
			// Lock icon tinted white on the dark theme and dark grey on the light one.
			mToolbar.setNavigationIcon(Theme.setColorFilter(mRes, R.drawable.ic_menu_locking, Theme.sbDarkTheme ? 0xFFFFFFFF : 0xFF555555 ));
			mToolbar.setNavigationOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				    mListener.onLock();
					// Removing the pending message first restarts the 5 s lock timer on every tap
					// instead of letting an earlier one fire.
					mHandler.removeMessages(HIDE_LOCKING);
					Message msg = mHandler.obtainMessage(HIDE_LOCKING);
					mHandler.sendMessageDelayed(msg, sLockingTimeout);
				}
			});
			mSettingBtn = (ImageButton)mToolbar.findViewById(R.id.visualizer_settings);
			Theme.setImageViewColor(mSettingBtn);
			mSettingBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				    mListener.onVisualizerSettings();
				}
			});
			mSettingBtn.setVisibility(mbDispVisualizer ? View.VISIBLE : View.GONE);
			if(!Theme.sbDarkTheme) {
				Theme.setBackgroundDrawable(mToolbar, new ColorDrawable(0xEEF8F8F8));
				mTitleText.setTextColor(0xFF000000);
				mTitleIndexText.setBackgroundColor(0xFF555555);
				mTitleIndexText.setTextColor(0xfff0f0f0);
				mArtistText.setTextColor(0xFF535353);
				mAlbumText.setTextColor(0xFF535353);
			} else {
				Theme.setBackgroundDrawable(mToolbar, new ColorDrawable(0x99252525));
				mMenuBtn.setImageResource(R.drawable.ic_action_overflow);
			}
			mMenuBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				    mListener.onMenu(v);
				}
			});
		}
		// Only one show animation gets the end listener that clears mbAnimation; it is the
		// toolbar's when one exists, and in lyrics mode, where mTitleShowAnim is never loaded, it
		// is the bottom bar's.
		Animation anim = mTitleShowAnim == null ? mBottomShowAnim : mTitleShowAnim;
		anim.setAnimationListener(new Animation.AnimationListener() {	
			@Override
			public void onAnimationStart(Animation animation) {			
			}				
			@Override
			public void onAnimationRepeat(Animation animation) {
			}				
			@Override
			public void onAnimationEnd(Animation animation) {
				mbAnimation = false;
			}
		});	
		
		mPauseButton = (ImageButton) v.findViewById(R.id.pause);
		if (mPauseButton != null) {
			mPauseButton.requestFocus();
			mPauseButton.setOnClickListener(mPauseListener);
			Theme.setImageViewColor(mPauseButton);
		}
		mEqBtn = (ImageButton) v.findViewById(R.id.eq);
		if(mEqBtn != null) {
			mEqBtn.setOnClickListener(mEqListener);
			Theme.setImageViewColor(mEqBtn);		
		}
		mShuffleBtn = (ImageButton) v.findViewById(R.id.shuffle);
		if (mShuffleBtn != null) {
			mShuffleBtn.setImageResource(R.drawable.shuffle);
			mShuffleBtn.setVisibility(View.VISIBLE);
			mShuffleBtn.setOnClickListener(mShuffleListener);
			updateShuffle();
		}
		mRepeatBtn = (ImageButton) v.findViewById(R.id.repeat);
		if (mRepeatBtn != null) {
			mRepeatBtn.setOnClickListener(mRepeatListener);
			updateRepeat();
		}
		mListBtn = (ImageButton) v.findViewById(R.id.list);
		if (mListBtn != null) {
			mListBtn.setVisibility(View.VISIBLE);
			mListBtn.requestFocus();
			mListBtn.setOnClickListener(mListListener);
			Theme.setImageViewColor(mListBtn);
		}
		mNextButton = (ImageButton) v.findViewById(R.id.next);
		if (mNextButton != null) {
			mNextButton.setVisibility(View.VISIBLE);
			mNextButton.setOnClickListener(mNextListener);
			Theme.setImageViewColor(mNextButton);
		}
		mPrevButton = (ImageButton) v.findViewById(R.id.prev);
		if (mPrevButton != null) {			
			mPrevButton.setVisibility(View.VISIBLE);
			mPrevButton.setOnClickListener(mPrevListener);
			Theme.setImageViewColor(mPrevButton);
		}
		mProgress = (SeekBar) v.findViewById(R.id.seekbar);
		if (mProgress != null) {	
			mProgress.setOnSeekBarChangeListener(mSeekListener);
			Theme.setSeekbarColor(mRes, mProgress);				
			// The bar works in percent: 0 to 100 of the track duration, as setProgress computes
			// it.
			mProgress.setMax(100);
		}
		mEndTime = (TextView) v.findViewById(R.id.player_duration);
		mCurrentTime = (TextView) v.findViewById(R.id.player_current_pos);
		if(!Theme.sbDarkTheme) {
			v.findViewById(R.id.back).setBackgroundColor(0xEEF8F8F8);
			v.findViewById(R.id.border1).setBackgroundColor(0xAAFFFFFF);
			v.findViewById(R.id.border2).setBackgroundColor(0x99A0A0A0);
			v.findViewById(R.id.border3).setBackgroundColor(0x99FFFFFF);
			Theme.setTextColor(mEndTime, Theme.TYPE_VIDEO_PLAYER);
			Theme.setTextColor(mCurrentTime, Theme.TYPE_VIDEO_PLAYER);
		} else {
			if(mbLyrics)
				v.findViewById(R.id.back).setBackgroundColor(0xEE000000);
		}
		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        // During the first set() the listener is already known, so current track details are
        // filled in at once if a player interface is available.
        if(mListener != null) {
	        PlayerService.PlayerIF playerIF = mListener.getPlayerIF();
	        if(playerIF != null)
	        	setInfo(playerIF);	        	
        }
        // Called last, after every view is bound and the info is filled, so subclasses can adjust
        // the finished layout.
        postInitView(v);
	}
	
	private void setHideAnimationListener(Animation anim, View view) {
		anim.setAnimationListener(new Animation.AnimationListener() {	
			@Override
			public void onAnimationStart(Animation animation) {			
			}				
			@Override
			public void onAnimationRepeat(Animation animation) {
			}				
			@Override
			public void onAnimationEnd(Animation animation) {
				if(view != null)
					view.setVisibility(View.GONE);
				mShowing = false;
				mbAnimation = false;
			}
		});
	}
	
	// Hook for subclasses; the base class does nothing here.
	protected void postInitView(View v) {		
	}

	@Override
	public void show() {
		show(sDefaultTimeout);
	}
	
	private void myDisableUnsupportedButtons() {
		try {
			if (mPauseButton != null && mPlayer != null && !mPlayer.canPause()) {
				mPauseButton.setEnabled(false);
			}
		} catch (IncompatibleClassChangeError ex) {
			// An older interface without canPause: assume the media can be
			// paused and leave the button enabled.
		}
	}
	
	@Override
	public void show(int timeout) {
		// The slide-in only starts from the hidden state and when no animation is running, but the
		// steps after this block always run, so repeated calls just refresh the pause icon,
		// restart progress ticks and push back the fade-out.
		if (!mShowing && mAnchor != null && !mbAnimation) {
			setProgress();
			if (mPauseButton != null) {
				mPauseButton.requestFocus();
			}
			myDisableUnsupportedButtons();
			mbAnimation  = true;
			if(mToolbar != null) {
				mToolbar.clearAnimation();
				mToolbar.setVisibility(View.VISIBLE);
				mToolbar.startAnimation(mTitleShowAnim);
			}
			mBottomCtrl.clearAnimation();
			mBottomCtrl.setVisibility(View.VISIBLE);
			mBottomCtrl.startAnimation(mBottomShowAnim);
			mShowing = true;
		}
		updatePausePlay();
		mHandler.sendEmptyMessage(SHOW_PROGRESS);
		mHandler.removeMessages(FADE_OUT);
		// A timeout of 0 leaves the controls up with no pending fade-out.
		if (timeout != 0) {
			Message msg = mHandler.obtainMessage(FADE_OUT);
			mHandler.sendMessageDelayed(msg, timeout);
		}
	}	
	
	@Override
	public boolean isShowing() {
		return mShowing;
	}	
	
	// Re-inflates the layout, for instance so that a new orientation's resources are used. Forcing
	// mShowing to false lets show() play the slide-in again on the new views; otherwise the new
	// layout is hidden.
	public void onConfigurationChanged() {
		if(mCtrlLayout != null) {
			if(mMenuBtn != null) {
				// Detached before the new layout is bound so that the old menu view's listener no
				// longer refers to this controller.
				mMenuBtn.setOnClickListener(null);
				mMenuBtn = null;
			}
			mCtrlLayout.removeAllViews();
			View v = mInflater.inflate(R.layout.video_ctrl, null);
			mCtrlLayout.addView(v);
			initControllerView(v);
			if(mShowing) {
				mShowing = false;
				show();
			} else {
				hide();
			}
		}
	}
	
	// Hides both bars immediately, cancelling any running animation, and clears mShowing directly,
	// since no animation end listener will do it.
	public void hideNoAnimation() {
		// In popup mode neither hide path does anything, so the controls stay up until
		// setShowPopupMode(false).
		if (mAnchor == null || mbShowPopup)
			return;

		mHandler.removeMessages(FADE_OUT);
		try {
			mbAnimation = false;
			if (mToolbar != null) {
				mToolbar.clearAnimation();
				mToolbar.setVisibility(View.GONE);					
			}
			mBottomCtrl.clearAnimation();
			mBottomCtrl.setVisibility(View.GONE);					
			mShowing = false;
			mHandler.removeMessages(SHOW_PROGRESS);
		} catch (IllegalArgumentException ex) {				
		}
	}
	
	@Override
	public void hide() {
		if (mAnchor == null || mbShowPopup)
			return;

		// The pending fade-out is removed before the animation check, so a call during a running
		// animation only cancels the scheduled hide.
		mHandler.removeMessages(FADE_OUT);
		if(mbAnimation)
			return;
		try {
			mbAnimation = true;
			if (mToolbar != null) {
				mToolbar.clearAnimation();
				mToolbar.startAnimation(mTitleFadeAnim);	
			}
			mBottomCtrl.clearAnimation();
			mBottomCtrl.startAnimation(mBottomFadeAnim);	
			// Progress ticks stop at the start of the fade; mShowing is cleared later by the fade
			// animation's listener.
			mHandler.removeMessages(SHOW_PROGRESS);
		} catch (IllegalArgumentException ex) {				
		}
	}

	// 125000 ms gives "02:05" and 3725000 ms gives "1:02:05". Hours appear only when nonzero.
	private String stringForTime(int timeMs) {
		int timeSec = timeMs / 1000;
		int seconds = timeSec % 60;
		int minutes = (timeSec / 60) % 60;
		int hours = timeSec / 3600;

		// The Formatter appends into mFormatBuilder, so the builder is emptied first or each
		// result would contain every earlier one.
		mFormatBuilder.setLength(0);
		if (hours > 0) {
			return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			return mFormatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}
	
	public void updateProgress() {
		setProgress();
	}
	
	// Returns the current position in ms so the SHOW_PROGRESS tick can align itself, or 0 when
	// there is no player or the user is dragging or seeking.
	private int setProgress() {
		synchronized (mLock) {
			if (mPlayer == null || mDragging || mSeeking) {
				return 0;
			}
		}
		int position = mPlayer.getCurrentPosition();
	    int duration = mPlayer.getDuration();
	    if(duration < 0)
	    	duration = 0;
	    
		// A zero or negative duration, as for some streams, leaves the bar where it is while the
		// time labels are still updated.
		if (mProgress != null && duration > 0) {
			// Computed in long so 100 * position cannot overflow int on long media: position 45000
			// and duration 180000 give 25.
			long pos = 100L * position / duration;
			mProgress.setProgress((int) pos);
		}

		if (mEndTime != null) {
			mEndTime.setText(stringForTime(duration));
		}
		if (mCurrentTime != null) {
			mCurrentTime.setText(stringForTime(position));
		}

		return position;
	}	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch on the controller shows it and is consumed.
		show(sDefaultTimeout);
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		show(sDefaultTimeout);
		return false;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mPlayer != null) {
			boolean uniqueDown = false;
			int keyCode = event.getKeyCode();
			// Only the first ACTION_DOWN of a key counts, so holding a key or releasing it does
			// not toggle playback again.
			if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN)
				uniqueDown = true;
			if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
					|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
					|| keyCode == KeyEvent.KEYCODE_SPACE) {
				if (uniqueDown) {
					doPauseResume();
					show(sDefaultTimeout);
					if (mPauseButton != null) {
						mPauseButton.requestFocus();
					}
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
				if (uniqueDown && !mPlayer.isPlaying()) {
					mPlayer.start();
					updatePausePlay();
					show(sDefaultTimeout);
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
					|| keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
				if (uniqueDown && mPlayer.isPlaying()) {
					mPlayer.pause();
					updatePausePlay();
					show(sDefaultTimeout);
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
					|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
					|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
				// Volume keys go to the default handling without showing the controls.
				return super.dispatchKeyEvent(event);
			} else if (keyCode == KeyEvent.KEYCODE_BACK
					|| keyCode == KeyEvent.KEYCODE_MENU) {
				// Back and Menu are consumed for both down and up, which keeps them from reaching
				// the host while the controller has focus; only the first down hides the controls.
				if (uniqueDown) {
					hide();
				}
				return true;
			} else  {
				show(sDefaultTimeout);
				return super.dispatchKeyEvent(event);
			} 
		}
		// Without a player no key is consumed.
		return false;
	}	
	
	// Reuses a single Toast, only changing its text, instead of creating one per tap.
	private void dispToast(int strID) {
		if(mToast == null) {
			mToast = Toast.makeText(mContext, strID, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(strID);
		}
		mToast.show();
	}
	
	private void updateShuffle() {
		if (mShuffleBtn != null) {
			// Mode 1 gets the highlighted icon color; any other value is drawn as off.
			if (mListener.getShuffleMode() == 1) {
				Theme.setImageViewColor(mShuffleBtn, Theme.TYPE_ON_ICON);
			} else {
				Theme.setImageViewColor(mShuffleBtn);
			}
		}
	}
	
	private void updateRepeat() {
		if (mRepeatBtn != null) {
			// Mode 0 uses the normal color, 1 the repeat-one icon highlighted, 2 the repeat icon
			// highlighted; other values leave the button as it was.
			switch (mListener.getRepeatMode()) {
			case 0:
				mRepeatBtn.setImageResource(R.drawable.repeat);
				Theme.setImageViewColor(mRepeatBtn);
				break;
			case 1:
				mRepeatBtn.setImageResource(R.drawable.repeat_one);
				Theme.setImageViewColor(mRepeatBtn, Theme.TYPE_ON_ICON);
				break;
			case 2:
				mRepeatBtn.setImageResource(R.drawable.repeat);
				Theme.setImageViewColor(mRepeatBtn, Theme.TYPE_ON_ICON);
				break;
			}
		}
	}

	public void updatePausePlay() {
		if (mPauseButton == null || mPlayer == null) 
			return;
		if (mPlayer.isPlaying())
			mPauseButton.setImageResource(R.drawable.pause);
		else
			mPauseButton.setImageResource(R.drawable.play);
		Theme.setImageViewColor(mPauseButton);
	}

	private void doPauseResume() {
		if (mPlayer == null) {
			return;
		}
		if (mPlayer.isPlaying())
			mPlayer.pause();
		else
			mPlayer.start();
		updatePausePlay();
	}	
	
	private boolean mbShowStreamingInfo = false;
	private View mStreamingLayout;
	private TextView mStreamingTitle;
	private TextView mStreamingUrl;
	private TextView mStationName;
	private TextView mStreamInfo;
	private TextView mStationUrl;
	// Position and duration in ms as the player reports them, read by getTimeInfo().
	public class TimeInfo {
		long position;
		long duration;
	}	
	
	public boolean isShowStreamingInfo() {
		return mbShowStreamingInfo;
	}
	
	public void showStreamingInfo(boolean bShow) {
		// Ignored in lyrics mode and before the streaming layout has been bound.
		if(mbLyrics || mStreamingLayout == null)
			return;
		
		mbShowStreamingInfo = bShow;
		mStreamingLayout.setVisibility(bShow ? View.VISIBLE : View.GONE );		
	}
	
	private void setStreamInfo(PlayerService.PlayerIF playerIF) {
		if(mStreamingLayout == null || playerIF == null)
			return;
		
		mStreamingTitle.setText(playerIF.getStreamtitle());
		mStreamingUrl.setText(playerIF.getPath());
		mStationName.setText(playerIF.getStationName());
		mStationUrl.setText(playerIF.getStationURL());
		mStreamInfo.setText(playerIF.getStreamInfo());		
	}
	
	private OnClickListener mPauseListener = new OnClickListener() {
		public void onClick(View v) {
			doPauseResume();
			show(sDefaultTimeout);
		}
	};
	private OnClickListener mListListener = new OnClickListener() {
		public void onClick(View v) {
		    mListener.onList(mbStream);
		}
	};
	private OnClickListener mEqListener = new OnClickListener() {
		public void onClick(View v) {
			mListener.onEqualizer();
			show(sDefaultTimeout);
		}
	};	
	private Toast mToast = null;
	private boolean mbLyrics;
	private OnClickListener mShuffleListener = new OnClickListener() {
		public void onClick(View v) {
			// shuffle modes: 0 off, 1 on
			int mode = mListener.getShuffleMode();
			if (mode == 0) {
				mode = 1;
			} else {
				mode = 0;
			}
			mListener.setShuffleMode(mode);
			updateShuffle();
			dispToast(mode == 1 ? R.string.shuffle_on_notif : R.string.shuffle_off_notif);
			show(sDefaultTimeout);
		}
	};
	
	private OnClickListener mRepeatListener = new OnClickListener() {
		public void onClick(View v) {
			// repeat modes: 0 off, 1 current track, 2 all
			int mode = mListener.getRepeatMode();
			// Cycles 0 to 1 to 2 and back to 0; a value from the listener that lands outside 0..2
			// matches no case, so no toast is shown.
			if (++mode > 2)
				mode = 0;
			mListener.setRepeatMode(mode);
			updateRepeat();
			show(sDefaultTimeout);
			int strID = -1;
			switch (mode) {
			case 0:
				strID = R.string.repeat_off_notif;
				break;
			case 1:
				strID = R.string.repeat_one;
				break;
			case 2:
				strID = R.string.repeat_all;
				break;
			}
			if (strID != -1) {
				dispToast(strID);
			}
		}
	};
	private OnClickListener mPrevListener = new OnClickListener() {
		public void onClick(View v) {
			mListener.prev();
			show(sDefaultTimeout);
		}
	};

	private OnClickListener mNextListener = new OnClickListener() {
		public void onClick(View v) {
			mListener.next();
			show(sDefaultTimeout);
		}
	};
	
	private OnClickListener mDispListener = new OnClickListener() {
		public void onClick(View v) {
			show(sDefaultTimeout);
		}
	};

	// Guards mDragging and mbPaused, which the seek bar callbacks, setProgress and the PLAY
	// message all read and write.
	private Object mLock = new Object();
	// True when playback was running at the start of a drag and must be restarted once the seek is
	// over.
	private boolean mbPaused = false;
	
	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			// One hour (60 * 60000 ms), so the controls stay up for the whole drag.
			show(60 * 60000);
			synchronized (mLock) {
				mDragging = true;
			}
			// The music stream is muted for the drag so scrubbing is silent; it is unmuted either
			// at touch release or 300 ms after playback restarts.
			mAudioMgr.setStreamMute(AudioManager.STREAM_MUSIC, true);
			mHandler.removeMessages(SHOW_PROGRESS);
			// If nothing was playing, mbPaused stays false and no restart happens when the drag
			// ends.
			if (mPlayer == null || !mPlayer.isPlaying()) {
				synchronized (mLock) {
					mbPaused = false;
				}
				return;
			}
			synchronized (mLock) {
				mbPaused = true;
				if (mListener != null) {
					mListener.startSeek();
				}
			}
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			// Changes made by code, such as setProgress, are ignored so they do not start a seek.
			if (mPlayer == null || !fromuser) {
				return;
			}
			if (mListener != null) {
				mListener.showProgress();
			}
			long duration = mPlayer.getDuration();
			// The label shows the target time from the percent: progress 30 of a 200000 ms track
			// gives 60000, shown as "01:00".
			long newposition = (long) (duration * (progress / 100f));
			if (mCurrentTime != null)
				mCurrentTime.setText(stringForTime((int) newposition));
			mSeeking = true;
			// The bar's 0 to 100 value is passed straight to seekTo, in the same way as the public
			// seekTo(int percent).
			mPlayer.seekTo(progress);
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			synchronized (mLock) {
				mDragging = false;
			}
			setProgress();
			updatePausePlay();
			show(sDefaultTimeout);
			mHandler.sendEmptyMessage(SHOW_PROGRESS);
			// Playback that was running is restarted through PLAY; otherwise the info overlay is
			// hidden and the stream is unmuted at once.
			synchronized (mLock) {
				if (mPlayer != null && mbPaused) {
					mHandler.sendEmptyMessage(PLAY);
				} else {
				    mHandler.sendEmptyMessage(HIDE_INFO);
				    mAudioMgr.setStreamMute(AudioManager.STREAM_MUSIC, false);
				}
			}
		}
	};
	
	// Called when a seek has completed: it clears mSeeking so progress updates resume, and
	// restarts playback only when the drag has ended and playback had been running before it.
	public void seekFinished() {
		mSeeking = false;
		if(mListener != null)
			mListener.hideProgress();
		setProgress();
		synchronized (mLock) {
			if (mDragging || !mbPaused) {
				return;
			}
			if (mPlayer != null && mbPaused) {
				mHandler.sendEmptyMessage(PLAY);
			}
		}		
	}	

	// Left empty, so callers cannot disable the controls through this method.
	@Override
	public void setEnabled(boolean enabled) {		
	}		

	@SuppressLint("NewApi")
	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		event.setClassName(CustomMediaController.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(
			AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(CustomMediaController.class.getName());
	}	
	
	// Stops the progress ticks and unmutes the music stream so an interrupted drag does not leave
	// it muted.
	public void destroy() {
        mHandler.removeMessages(SHOW_PROGRESS);
        mAudioMgr.setStreamMute(AudioManager.STREAM_MUSIC, false);		
	}

	public void play() {
		if(mPlayer != null) {	    
			mPlayer.start();
			updatePausePlay();
		}
	}

	public void seekTo(int percent) {
		if(mPlayer != null) {
			mPlayer.seekTo(percent);
		}
		setProgress();
		updatePausePlay();
	}		
	
	public void seekToMs(long ms) {
		if(mListener != null) {
			mListener.seekToMs(ms);
		}
		setProgress();
		updatePausePlay();	
	}

	public long getAlbumId() {
		if(mListener != null) {
			return mListener.getAlbumId();
		}
		// Returns -1 when no listener is set.
		return -1;
	}			
	
	// While true, hide() and hideNoAnimation() return early; turning it off shows the controls
	// again.
	private boolean mbShowPopup = false;
	public void setShowPopupMode(boolean bEnabled) {
		mbShowPopup = bEnabled;
		if(!mbShowPopup)
			show();
	}	
	
	// Flips the visualizer flag, shows or hides the settings button to match, and shows the
	// controls.
	public void toggleVisualizer() {
		mbDispVisualizer = !mbDispVisualizer;
		mSettingBtn.setVisibility(mbDispVisualizer ? View.VISIBLE : View.GONE);
		show();
	}
	
	public float setBrightness(float val) {
		return mListener.setBrightness(val);
	}
	
	public void showInfo(String val) {
		if(mListener != null)
			mListener.showInfo(val);
		// Each call restarts the 1 s timer, so the info disappears 1 s after the last call.
		mHandler.removeMessages(HIDE_INFO);
		Message msg = mHandler.obtainMessage(HIDE_INFO);
		mHandler.sendMessageDelayed(msg, 1000);
	}
	
	public void hideInfo() {
		if(mListener != null)
			mListener.hideInfo();
	}
	
	public TimeInfo getTimeInfo() {
		// Returns null until a player has been set.
		if(mPlayer == null)
			return null;
		TimeInfo timeInfo = new TimeInfo();
		timeInfo.position = mPlayer.getCurrentPosition();
		timeInfo.duration = mPlayer.getDuration();
		return timeInfo;
	}
	
	public void showLocking(boolean bTouchEvent) {
		if(mListener != null)
			mListener.showLocking(bTouchEvent);
		// As with the lock button, each call restarts the 5 s timer before HIDE_LOCKING fires.
		mHandler.removeMessages(HIDE_LOCKING);
		Message msg = mHandler.obtainMessage(HIDE_LOCKING);
		mHandler.sendMessageDelayed(msg, sLockingTimeout);
	}

	public int getType() {
		// Returns 0 when no listener is set.
		return  mListener == null ? 0 : mListener.getType();
	}

	// Returns the toolbar menu button, which is null in lyrics mode and before set() has been
	// called.
	public View getActionView() {
		return this.mMenuBtn;
	}	
}
