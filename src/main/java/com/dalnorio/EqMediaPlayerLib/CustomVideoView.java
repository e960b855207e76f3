/*
 * Shows whichever picture the current item needs in one FrameLayout: a SurfaceView handed to
 * PlayerService for video, an ImageView for a song's album art, or the visualizer layers.
 * refresh() chooses among these from the controller's item type and mbVisualizer. A Handler loop
 * pulls FFT data every FFT_INTERVAL while the visualizer exists and playback runs, and
 * updateFftTask restarts or stops that loop on every state change. onTouchEvent turns each touch
 * into either a tap or one gesture per drag; startGesture decides the gesture once and it applies
 * until release. Nothing shows or reacts until a controller is set, and hide() drops the
 * controller until the next setMediaController.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalnorio.EqMediaPlayerLib.visualizer.BackgroundSurfaceView;
import com.dalnorio.EqMediaPlayerLib.visualizer.VisualizerView;

/**
 * The player screen's picture (R.layout.video_player, id videoView): the surface for the video
 * the engine renders, the album art of a song, or the visualizer (VisualizerView fed with
 * PlayerService.getFft() while playing, over an optional BackgroundSurfaceView). Touches toggle
 * the controller and a stream's info; drags are the gestures the settings enable: horizontal =
 * seek, vertical on the left half = brightness, on the right half = music volume. While locked a
 * tap only shows the locking button.
 */
@SuppressLint("ClickableViewAccessibility")
public class CustomVideoView extends FrameLayout {
	private static final int FFT_INTERVAL = 50; // ms, 20 updates per second
	/**
	 * Seeking is relative to the width, not the duration: a drag across half the width moves 45 s
	 * either way in any track.
	 */
	private static final long SEEK_RANGE_MS = 90 * 1000; // a drag across the whole width
	private static final int GESTURE_NONE = 0;
	private static final int GESTURE_SEEK = 1;
	private static final int GESTURE_BRIGHTNESS = 2;
	private static final int GESTURE_VOLUME = 3;
	/**
	 * Keeps a drag from being decided again or read as a tap on release.
	 */
	private static final int GESTURE_IGNORED = 4; // a drag whose gesture is off

	private final SurfaceView mSurface;
	private final ImageView mArt;
	private VisualizerView mVisualizer;
	private BackgroundSurfaceView mBackground;
	private int mBgType;
	private CustomMediaController mCtrl;
	private final AudioManager mAudioMgr;
	private final int mTouchSlop;
	private final Handler mHandler = new Handler();
	/**
	 * One buffer is reused for every FFT read.
	 */
	private final byte[] mFft = new byte[1024];

	private boolean mbLock, mbBrightness, mbSeek, mbVolume;
	private boolean mbPlaying;
	private boolean mbVisualizer;
	private boolean mbZoom;
	private final int[] mVideoSize = new int[2];
	/**
	 * Album id whose art mArt holds; Long.MIN_VALUE matches no album and forces the next refresh
	 * to load art again.
	 */
	private long mArtAlbumId = Long.MIN_VALUE;

	private int mGesture = GESTURE_NONE;
	private float mDownX, mDownY, mLastY;
	/**
	 * Milliseconds, captured when a seek drag starts; the target is applied only on release.
	 */
	private long mSeekStartMs, mSeekDurationMs, mSeekTargetMs;
	/**
	 * Music stream volume when a volume drag starts, the base the whole drag is measured from.
	 */
	private int mStartVolume;

	private final Runnable mFftTask = new Runnable() {
		@Override
		public void run() {
			// The loop ends itself once the visualizer is gone or playback stops; updateFftTask
			// restarts it.
			if (mVisualizer != null && mbPlaying) {
				// A return of 0 or less means no new data, so the previous picture stays.
				if (PlayerService.getFft(mFft) > 0) {
					mVisualizer.updateVisualizer(mFft);
				}
				mHandler.postDelayed(this, FFT_INTERVAL);
			}
		}
	};

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
		mAudioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mSurface = new SurfaceView(context);
		mSurface.setVisibility(GONE);
		// The engine draws on the surface while it exists.
		mSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// The engine gets the surface only between its creation and its destruction.
				PlayerService.setSurface(holder.getSurface());
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				PlayerService.setSurface(null);
			}
		});
		addView(mSurface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		mArt = new ImageView(context);
		mArt.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mArt.setVisibility(GONE);
		addView(mArt, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMediaController(CustomMediaController ctrl) {
		mCtrl = ctrl;
		// Refreshes at once, since the visible layer depends on the controller's item type.
		refresh();
	}

	public void setLockAndGesture(boolean bLock, boolean bBrightness, boolean bSeek, boolean bVolume) {
		mbLock = bLock;
		mbBrightness = bBrightness;
		mbSeek = bSeek;
		mbVolume = bVolume;
	}

	public void setLock(boolean bLock) {
		mbLock = bLock;
		// Dropping the current gesture ends any drag in progress when the lock changes.
		mGesture = GESTURE_NONE;
	}

	/** true: start playback now that the screen is up (the "play" argument of the player). */
	public void setPlay(boolean bPlay) {
		if (bPlay && mCtrl != null) {
			// Does nothing until a controller is set.
			mCtrl.play();
		}
	}

	/** Called on every play state change: the item may have changed too. */
	public void setPlaying(boolean bPlaying) {
		mbPlaying = bPlaying;
		refresh();
		updateFftTask();
	}

	/** bZoom: see setZoom. */
	public void disp(boolean bZoom) {
		mbZoom = bZoom;
		setVisibility(VISIBLE);
		refresh();
	}

	/**
	 * false: the whole frame fits the view, its aspect kept; true: the frame fills the view, its
	 * aspect kept and the overflow cropped.
	 */
	public void setZoom(boolean bZoom) {
		mbZoom = bZoom;
		requestLayout();
	}

	// The surface takes the frame size the engine reports, scaled to fit or to fill, centred.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent measure first sizes all children to the view; only the surface is then
		// measured again.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mSurface.getVisibility() == VISIBLE && PlayerService.getVideoSize(mVideoSize)
				&& mVideoSize[0] > 0 && mVideoSize[1] > 0) {
			float scaleX = (float) getMeasuredWidth() / mVideoSize[0];
			float scaleY = (float) getMeasuredHeight() / mVideoSize[1];
			// Fit takes the smaller scale and fill the larger. A 1920x1080 video in a 1080x1920
			// view scales by 0.5625 to 1080x608, or by about 1.78 to 3413x1920 when zoomed,
			// centred by its gravity.
			float scale = mbZoom ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
			mSurface.measure(MeasureSpec.makeMeasureSpec(Math.round(mVideoSize[0] * scale), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.round(mVideoSize[1] * scale), MeasureSpec.EXACTLY));
		}
	}

	/** bgType: the visualizer background preference (0 none, 1 bubbles, 2 stars, 3 gradient bubbles). */
	public void dispVisualizer(int bgType) {
		mbVisualizer = true;
		Context context = getContext();
		if (mVisualizer == null) {
			mVisualizer = new VisualizerView(context);
			addView(mVisualizer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		// Background type 0 removes any background; the visualizer itself stays.
		if (bgType == 0) {
			removeBackground();
		} else if (mBackground == null) {
			mBackground = new BackgroundSurfaceView(context, bgType);
			// Inserted at the visualizer's index so it is drawn beneath the visualizer.
			addView(mBackground, indexOfChild(mVisualizer), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		} else if (bgType != mBgType) {
			// An existing background is reused and only switched when the type changes.
			mBackground.changeType(bgType);
		}
		mBgType = bgType;
		refresh();
		updateFftTask();
	}

	public void dispNormal() {
		mbVisualizer = false;
		removeVisualizer();
		refresh();
		updateFftTask();
	}

	/** After a rescan the album ids may differ: the art is read again. */
	public void endScan() {
		mArtAlbumId = Long.MIN_VALUE;
		refresh();
	}

	/** The player screen pauses: drop the visualizer, the art and the controller (a new one comes). */
	public void hide() {
		mbVisualizer = false;
		removeVisualizer();
		updateFftTask();
		mGesture = GESTURE_NONE;
		mArt.setVisibility(GONE);
		Utils.release(mArt);
		mArtAlbumId = Long.MIN_VALUE;
		// Touches are ignored and refresh shows nothing until setMediaController brings the next
		// controller.
		mCtrl = null;
	}

	public void onConfigurationChanged() {
		mGesture = GESTURE_NONE;
		requestLayout();
	}

	private void removeBackground() {
		if (mBackground != null) {
			removeView(mBackground);
			mBackground = null;
		}
	}

	private void removeVisualizer() {
		// The background sits under the visualizer and goes with it.
		removeBackground();
		if (mVisualizer != null) {
			removeView(mVisualizer);
			mVisualizer = null;
		}
	}

	// Video: the surface; song: its album art; stream or visualizer: neither.
	private void refresh() {
		// The type is -1 without a controller, so neither the surface nor the art shows.
		int type = mCtrl != null ? mCtrl.getType() : -1;
		mSurface.setVisibility(!mbVisualizer && type == 0 ? VISIBLE : GONE);
		boolean bArt = !mbVisualizer && type == 1;
		if (bArt) {
			long albumId = mCtrl.getAlbumId();
			// The art is loaded only when the album changes, so repeated refreshes for one song do
			// not reload it.
			if (albumId != mArtAlbumId) {
				mArtAlbumId = albumId;
				Utils.setAlbumArt(getContext().getApplicationContext(), mArt, albumId);
			}
		}
		mArt.setVisibility(bArt ? VISIBLE : GONE);
		// a new item may have another frame size
		requestLayout();
	}

	private void updateFftTask() {
		// Removing first keeps a single chain of posts, however often this runs.
		mHandler.removeCallbacks(mFftTask);
		if (mVisualizer != null && mbPlaying) {
			mHandler.post(mFftTask);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the FFT loop when the view leaves the window.
		mHandler.removeCallbacks(mFftTask);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mCtrl == null) {
			// Without a controller the touch is not consumed.
			return false;
		}
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = mLastY = y;
			mGesture = GESTURE_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			// While locked no gesture starts, so every release counts as a tap.
			if (mGesture == GESTURE_NONE && !mbLock) {
				startGesture(x - mDownX, y - mDownY);
			}
			switch (mGesture) {
			case GESTURE_SEEK:
				moveSeek(x - mDownX);
				break;
			case GESTURE_BRIGHTNESS:
				// Brightness takes each step since the last event, upward positive, as a fraction
				// of the height.
				moveBrightness((mLastY - y) / getHeight());
				break;
			case GESTURE_VOLUME:
				// Volume takes the whole distance since touch-down, so moving back restores the
				// starting volume.
				moveVolume((mDownY - y) / getHeight());
				break;
			}
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
			if (mGesture == GESTURE_SEEK) {
				// Only the release seeks; during the drag the target is only shown.
				mCtrl.seekToMs(mSeekTargetMs);
				mCtrl.seekFinished();
			} else if (mGesture == GESTURE_NONE) {
				// A drag that was ignored or changed brightness or volume does not count as a tap.
				onTap();
			}
			mGesture = GESTURE_NONE;
			break;
		case MotionEvent.ACTION_CANCEL:
			mGesture = GESTURE_NONE;
			break;
		}
		return true;
	}

	private void onTap() {
		if (mbLock) {
			// When locked, only the locking button shows and the controller is left as it is.
			mCtrl.showLocking(true);
		} else if (mCtrl.isShowing()) {
			mCtrl.hide();
		} else {
			mCtrl.show();
		}
		// For a stream (type 2), a tap also flips the stream info.
		if (!mbLock && mCtrl.getType() == 2) {
			mCtrl.showStreamingInfo(!mCtrl.isShowStreamingInfo());
		}
	}

	// Decides the gesture once the finger has moved past the touch slop.
	private void startGesture(float dx, float dy) {
		// Horizontal wins only when it is past the slop and larger than the vertical part; a move
		// inside the slop leaves the gesture undecided until the next event.
		if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
			CustomMediaController.TimeInfo info = mCtrl.getTimeInfo();
			// Seeking needs the setting, a known positive duration and a seekable item; otherwise
			// the drag is ignored.
			if (mbSeek && info != null && info.duration > 0 && PlayerService.isSeekable()) {
				// The controller's times are milliseconds.
				mSeekStartMs = info.position;
				mSeekDurationMs = info.duration;
				mSeekTargetMs = mSeekStartMs;
				mGesture = GESTURE_SEEK;
			} else {
				mGesture = GESTURE_IGNORED;
			}
		} else if (Math.abs(dy) > mTouchSlop) {
			// The side is chosen by where the finger went down, not where it is now.
			if (mDownX < getWidth() / 2) {
				mGesture = mbBrightness ? GESTURE_BRIGHTNESS : GESTURE_IGNORED;
			} else if (mbVolume) {
				mStartVolume = mAudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
				mGesture = GESTURE_VOLUME;
			} else {
				mGesture = GESTURE_IGNORED;
			}
		}
	}

	private void moveSeek(float dx) {
		long target = mSeekStartMs + (long) (dx / getWidth() * SEEK_RANGE_MS);
		// Clamped to the track: starting at 30 s in a 1000 px wide view, a drag of -500 px asks
		// for -15 s and seeks to 0.
		mSeekTargetMs = Math.max(0, Math.min(mSeekDurationMs, target));
		mCtrl.showInfo(Utils.getSecTimeStr(mSeekTargetMs / 1000) + " / " + Utils.getSecTimeStr(mSeekDurationMs / 1000));
	}

	// delta: the fraction of the height moved up since the last event.
	private void moveBrightness(float delta) {
		float value = mCtrl.setBrightness(delta);
		// No info is shown when the controller reports that the brightness could not be set.
		if (value != CustomMediaController.FAILED_BRIGHTNESS) {
			mCtrl.showInfo(getContext().getString(R.string.gesture_brightness_info, Math.round(value * 100)));
		}
	}

	// fraction: the part of the height moved up since the touch began; the whole height is the whole range.
	private void moveVolume(float fraction) {
		int max = mAudioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// For example, with max 15 and start 5, a move up by 40% of the height gives 5 + 6 = 11,
		// shown as 73%.
		int volume = Math.max(0, Math.min(max, mStartVolume + Math.round(fraction * max)));
		// The volume is written only when the step changes it.
		if (volume != mAudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC)) {
			mAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		}
		// A max of 0 shows 0% instead of dividing by zero.
		mCtrl.showInfo(getContext().getString(R.string.gesture_volume_info, max > 0 ? volume * 100 / max : 0));
	}
}
