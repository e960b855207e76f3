/*
 * Runs the player as a background service that keeps a queue of media ids, opens the current entry
 * in the native engine and drives every state change from the main thread. The queue is the id
 * list mList plus a play order mOrder of indexes into it, with mPos pointing into mOrder. Opening
 * goes openCurrent → readDetails → nativeOpen for local items or openStream for streams; a stream
 * connects on a worker thread and hands its result back to onStreamOpened through mHandler, where
 * the mOpenCount generation drops stale results. While playing, mPoll runs every POLL_MS to detect
 * track ends and new stream titles. Every visible change ends in notifyChange, which broadcasts
 * PLAYSTATE_CHANGED and pushes a Bundle to each widget provider; effect settings live in fields
 * loaded in onCreate and reach the engine through sendEffect.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import wseemann.media.jplaylistparser.parser.AutoDetectParser;
import wseemann.media.jplaylistparser.playlist.PlaylistEntry;

/**
 * Plays a queue of own-MediaStore items (local audio, video and stream rows) through the native
 * Player library and holds the equalizer and effect settings. Screens bind to it (PlayerIF);
 * widgets and dialogs reach it through start commands. Everything runs on the main thread; only
 * the stream connection runs on a worker thread.
 */
public class PlayerService extends Service {
	/**
	 * Sent by notifyChange after every state change, limited to this package by setPackage.
	 */
	public static final String PLAYSTATE_CHANGED = Authority.CONTENT_AUTHORITY + ".playstatechanged";
	/**
	 * Broadcast in reply to the "init" command of onStartCommand.
	 */
	public static final String INITIALIZED_PLAYER = Authority.CONTENT_AUTHORITY + ".initialized";
	// The manifest's widget receivers filter on this literal.
	public static final String UPDATE_WIDGET = "com.dalnorio.EqMediaPlayerLib.updatewidget";
	/**
	 * Matched against the intent action in onStartCommand, but only when the "command" extra
	 * matched none of the known commands.
	 */
	public static final String PREVIOUS_ACTION = Authority.CONTENT_AUTHORITY + ".previous";
	public static final String TOGGLEPAUSE_ACTION = Authority.CONTENT_AUTHORITY + ".togglepause";
	public static final String NEXT_ACTION = Authority.CONTENT_AUTHORITY + ".next";
	public static final String SHUFFLE_ACTION = Authority.CONTENT_AUTHORITY + ".shuffle";
	public static final String REPEAT_ACTION = Authority.CONTENT_AUTHORITY + ".repeat";

	// Effect ids of nativeSetEffect and keys of nativeGetStreamInfo, shared with the engine.
	static final int FX_EQ = 0, FX_PARAMETRIC = 1, FX_REVERB = 2, FX_BOOSTER = 3, FX_TREBLE = 4,
			FX_VIRTUALIZER = 5, FX_COMPRESSOR = 6, FX_BIT = 7, FX_DITHER = 8, FX_VOLUME = 9;
	/**
	 * Keys passed to nativeGetStreamInfo by onStreamOpened, mPoll and the station getters.
	 */
	static final int ICY_NAME = 0, ICY_URL = 1, ICY_GENRE = 2, ICY_TITLE = 3;

	/**
	 * Interval of mPoll, so a track end or a title change is noticed up to half a second late.
	 */
	private static final int POLL_MS = 500;
	/**
	 * Widget art is decoded to fit this bound before it is put into the broadcast Bundle.
	 */
	private static final int ART_SIZE = 256;
	/**
	 * updateWidgets sends one explicit broadcast to each of these providers.
	 */
	private static final Class<?>[] WIDGETS = {MediaAppWidgetProvider.class, MediaAppWidgetProvider_4x2.class, MediaAppWidgetProvider_4x4.class};
	/**
	 * readDetails reads these columns by index, so their order must stay as listed.
	 */
	private static final String[] COLUMNS = {"_is_audio", "_data", "title", "artist", "artist_id", "album", "album_id", "v_thumb"};

	/**
	 * Gets stream-open failures; while none is set the message waits in mError.
	 */
	public interface ErrorListener {
		void dispError(String errorMsg);
	}

	/**
	 * Implemented by PlayerBinder and handed to bound screens from onBind.
	 */
	public interface PlayerIF {
		void open(long[] ids, int pos);
		void open(String url);
		void enqueue(long[] ids);
		long[] getQueue();
		void setQueuePosition(int pos);
		void play();
		void pause();
		void prev();
		void next();
		void cancel();
		boolean isPlaying();
		long duration();
		long position();
		void seekTo(int percent);
		void seekToMs(long ms);
		void startSeek();
		int getRepeatMode();
		void setRepeatMode(int mode);
		int getShuffleMode();
		void setShuffleMode(int mode);
		int getQueueSize();
		int getQueuePosition();
		void startRemoveTracks();
		void removeTrack(long id);
		void endRemoveTracks();
		int getType();
		int getStreamLoadingStatus();
		long getMediaId();
		long getAlbumId();
		long getArtistId();
		String getPath();
		String getTrackName();
		String getArtistName();
		String getAlbumName();
		String getVideoThumb();
		String getStreamtitle();
		String getStationName();
		String getStationURL();
		String getStreamInfo();
		long getSleepTime();
		void setSleep(long minutes);
		void setErrorListener(ErrorListener l);
		float getVolume();
		void setVolume(float v);
		float getBalance();
		void setBalance(float b);
		boolean isEnableEQ();
		void setEnableEQ(boolean b);
		float getPreamp();
		void setPreamp(float dB);
		boolean isEnableHeadRoom();
		void setHeadRoom(boolean b);
		float[] getBandLevels();
		void setBandLevel(short band, int dB);
		boolean isEnableReverb();
		void setEnableReverb(boolean b);
		short getReverb();
		void setReverb(short preset);
		boolean isEnableBooster();
		void setEnableBooster(boolean b);
		float getRoundedStrength();
		void setStrength(float s);
		boolean isEnableTreble();
		void setEnableTreble(boolean b);
		float getTrebleStrength();
		void setTrebleStrength(float s);
		boolean isEnableVirtualizer();
		void setEnableVirtualizer(boolean b);
		short getVirtualizerStrength();
		void setVirtualizerStrength(short s);
		boolean isEnableCompressor();
		void setEnableCompressor(boolean b);
		short getCompressor();
		void setCompressor(int v);
		boolean isEnableBit();
		void setEnableBit(boolean b);
		short getBit();
		void setBit(int idx);
		boolean isEnableDither();
		void setEnableDither(boolean b);
		short getDither();
		int getDitherScale();
		void setDither(int mode, int scale);
		PrefUtils.ParametricEqData[] getParametricEQ();
		void setParametricEQBand(short band, PrefUtils.ParametricEqData d);
		void set5Bands(boolean b5);
		void setParametricEQ();
		void setReverbQuality(int q);
		void setStopVideoWhenScreenOff(boolean b);
		void setEnabledStreamTitle(boolean b);
	}

	static {
		// Runs when the class is first loaded, so it precedes every native call below.
		Utils.load();
	}

	// The native Player library: one global engine.
	private static native boolean nativeOpen(String path);
	private static native int nativeOpenUrl(String url); // blocks while connecting; 0 = connected, else an error
	private static native void nativePlay();
	private static native void nativePause();
	private static native void nativeSeek(long ms);
	private static native long nativeGetPosition(); // ms
	private static native long nativeGetDuration(); // ms, 0 for a stream
	private static native void nativeRelease();
	private static native String nativeGetStreamInfo(int key);
	private static native void nativeSetEffect(int type, boolean on, float[] params);
	public static native boolean isSeekable();
	public static native byte[] getThumbnail(String path, int[] wh);
	public static native int getFft(byte[] fft);
	public static native void setSurface(Surface surface); // the engine draws video frames on it; null takes it back
	public static native boolean getVideoSize(int[] wh); // frame size of the open video; false when none

	/**
	 * Poll, sleep timer, stream results and the removal calls are all posted here, so they run on
	 * the main thread one after another.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final PlayerBinder mBinder = new PlayerBinder();
	private final Random mRandom = new Random();
	private SharedPreferences mPref;
	private ErrorListener mErrorListener;
	private String mError; // a failure no screen was listening for yet

	// Queue: mList holds the ids as given, mOrder the play order as indexes into mList.
	private final ArrayList<Long> mList = new ArrayList<Long>();
	/**
	 * Example: mList [a, b, c] with mOrder [2, 0, 1] plays c, a, b; mPos 1 means a is current.
	 */
	private final ArrayList<Integer> mOrder = new ArrayList<Integer>();
	/**
	 * -1 means no entry is selected; currentId then returns -1.
	 */
	private int mPos = -1;
	/**
	 * skip treats mRepeat 1 as repeat the same entry on a natural end and 2 as wrap around the
	 * queue; mShuffle is 0 or 1.
	 */
	private int mRepeat, mShuffle;
	/**
	 * Set during a removal batch and read by endRemoveTracks to reopen the current entry if it was
	 * removed.
	 */
	private boolean mbCurrentRemoved, mbWasPlaying;

	// Current item
	private long mId = -1, mAlbumId = -1, mArtistId = -1;
	/**
	 * Read from the _is_audio column: 2 opens through openStream, 0 gets thumbnail art and the
	 * screen-off pause, 1 gets album art.
	 */
	private int mType = 1;
	private String mPath, mTitle, mArtist, mAlbum, mThumb, mStreamTitle;
	private boolean mbPrepared, mbPlaying;
	/**
	 * 1 while a stream connection is in flight, otherwise 0.
	 */
	private int mLoading;
	/**
	 * Generation counter bumped by every release; volatile because the stream worker reads it to
	 * tell whether its open is still wanted.
	 */
	private volatile int mOpenCount;
	/**
	 * Absolute uptimeMillis deadline of the sleep timer, 0 when none is set.
	 */
	private long mSleepTime;
	private Bitmap mArt;
	/**
	 * Id the cached mArt belongs to; Long.MIN_VALUE never equals mId, even -1, so it forces a
	 * reload.
	 */
	private long mArtId = Long.MIN_VALUE;

	// Effects
	private float mVolume, mBalance, mPreamp, mBooster, mTreble;
	/**
	 * Holds 5 or 10 levels according to mb5Bands, filled by loadBands.
	 */
	private float[] mBands;
	private PrefUtils.ParametricEqData[] mParametric;
	private short mReverb, mVirtualizer, mCompressor, mBit, mDither;
	private int mDitherScale, mReverbQuality;
	private boolean mbEq, mbHeadRoom, mb5Bands, mbParametric, mbReverb, mbBooster, mbTreble, mbVirtualizer,
			mbCompressor, mbBit, mbDither, mbStopVideo, mbStreamTitle;

	private final BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a playing item of type 0 is paused, and only while the option is on.
			if (mbStopVideo && mType == 0 && mbPlaying) {
				mBinder.pause();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mVolume = PrefUtils.getPlayerVolume(mPref);
		mBalance = PrefUtils.getPlayerBalance(mPref);
		mPreamp = PrefUtils.getPreamp(mPref);
		mbEq = PrefUtils.isEnabledEQ(mPref);
		mbHeadRoom = PrefUtils.isEnableHeadRoom(mPref);
		// Eq type 2 selects the parametric equalizer; any other value selects the graphic one.
		mbParametric = PrefUtils.getEqType(mPref) == 2;
		mb5Bands = PrefUtils.is5BandsEQ(mPref);
		loadBands();
		mParametric = PrefUtils.getParametricPreset(mPref, PrefUtils.getParametricEqPreset(mPref));
		mbBooster = PrefUtils.isEnabledBooster(mPref);
		mBooster = PrefUtils.getBooster(mPref);
		mbTreble = PrefUtils.isEnabledTreble(mPref);
		mTreble = PrefUtils.getTreble(mPref);
		mbReverb = PrefUtils.isEnabledPresetReverb(mPref);
		mReverb = PrefUtils.getPresetReverb(mPref);
		mReverbQuality = PrefUtils.getReverbType(mPref);
		mbCompressor = PrefUtils.isEnableCompressor(mPref);
		mCompressor = PrefUtils.getCompressor(mPref);
		mbBit = PrefUtils.isEnableBit(mPref);
		mBit = PrefUtils.getBit(mPref);
		mbDither = PrefUtils.isEnableDither(mPref);
		mDither = PrefUtils.getDither(mPref);
		mDitherScale = PrefUtils.getDitherScale(mPref);
		mbVirtualizer = PrefUtils.isEnableVirtualizer(mPref);
		mVirtualizer = PrefUtils.getVirtualizer(mPref);
		mbStopVideo = PrefUtils.isStopVideoWhenScreenOff(mPref);
		mbStreamTitle = PrefUtils.isEnabledStreamTitle(mPref);
		// Pushes all ten effects, volume included, so the engine matches the stored settings
		// before anything is opened.
		for (int type = FX_EQ; type <= FX_VOLUME; type++) {
			sendEffect(type);
		}
		// Paired with the unregisterReceiver in onDestroy.
		registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			final String command = intent.getStringExtra("command");
			// The command extra is tested before the action, so a command wins over an action in
			// the same intent.
			if ("init".equals(command)) {
				sendBroadcast(new Intent(INITIALIZED_PLAYER).setPackage(getPackageName()));
			} else if ("load_art".equals(command)) {
				// Resetting the art id makes updateWidgets decode the art again although the
				// current id did not change.
				mArtId = Long.MIN_VALUE;
				updateWidgets();
			} else if (MediaAppWidgetProvider.CMDAPPWIDGETUPDATE.equals(command) || "chg_theme".equals(command)) {
				updateWidgets();
			} else if (PREVIOUS_ACTION.equals(action)) {
				mBinder.prev();
			} else if (NEXT_ACTION.equals(action)) {
				mBinder.next();
			} else if (TOGGLEPAUSE_ACTION.equals(action)) {
				// While a stream is connecting the toggle cancels the connection instead of
				// playing or pausing.
				if (mLoading != 0) {
					mBinder.cancel();
				} else if (mbPlaying) {
					mBinder.pause();
				} else {
					mBinder.play();
				}
			} else if (SHUFFLE_ACTION.equals(action)) {
				// Flips shuffle between 0 and 1.
				mBinder.setShuffleMode(1 - mShuffle);
			} else if (REPEAT_ACTION.equals(action)) {
				// Cycles repeat 0 → 1 → 2 → 0.
				mBinder.setRepeatMode((mRepeat + 1) % 3);
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Drops pending poll, sleep, stream results and removal runnables; bumping mOpenCount also
		// makes a worker that finishes later post a stale result.
		mHandler.removeCallbacksAndMessages(null);
		++mOpenCount;
		nativeRelease();
		mbPrepared = mbPlaying = false;
		mLoading = 0;
		mSleepTime = 0;
		unregisterReceiver(mScreenOffReceiver);
		notifyChange();
		super.onDestroy();
	}

	private void loadBands() {
		final short[] bands = PrefUtils.getPresetBands(mPref, mb5Bands, PrefUtils.getEqPreset(mPref, mb5Bands));
		// A stored preset may be null or hold a different band count: missing bands stay at 0 dB
		// and extra ones are ignored, so a 10-band preset on a 5-band array copies its first five.
		mBands = new float[mb5Bands ? 5 : 10];
		for (int i = 0; bands != null && i < bands.length && i < mBands.length; i++) {
			mBands[i] = bands[i];
		}
	}

	private void sendEffect(int type) {
		// Stays true only for the volume branch, so volume and balance are always applied.
		boolean on = true;
		float[] p;
		switch (type) {
			case FX_EQ:
				// preamp, limiter, band levels in dB
				on = mbEq && !mbParametric;
				// Example with 10 bands: 12 floats, p[0] preamp, p[1] limiter flag, p[2]..p[11]
				// band levels.
				p = new float[2 + mBands.length];
				System.arraycopy(mBands, 0, p, 2, mBands.length);
				break;
			case FX_PARAMETRIC:
				// preamp, limiter, then dB, frequency, Q, on for each band
				on = mbEq && mbParametric;
				// Four floats per band after the two shared slots; with 3 bands that is 14 floats
				// and band 1's dB sits at p[6].
				p = new float[2 + mParametric.length * 4];
				for (int i = 0; i < mParametric.length; i++) {
					p[2 + i * 4] = mParametric[i].dB;
					p[3 + i * 4] = mParametric[i].freq;
					p[4 + i * 4] = mParametric[i].Q;
					p[5 + i * 4] = mParametric[i].bOn ? 1 : 0;
				}
				break;
			case FX_REVERB: on = mbReverb; p = new float[]{mReverb, mReverbQuality}; break;
			case FX_BOOSTER: on = mbBooster; p = new float[]{mBooster}; break;
			case FX_TREBLE: on = mbTreble; p = new float[]{mTreble}; break;
			case FX_VIRTUALIZER: on = mbVirtualizer; p = new float[]{mVirtualizer}; break;
			case FX_COMPRESSOR: on = mbCompressor; p = new float[]{mCompressor}; break;
			case FX_BIT: on = mbBit; p = new float[]{mBit}; break;
			case FX_DITHER: on = mbDither; p = new float[]{mDither, mDitherScale}; break;
			default: p = new float[]{mVolume, mBalance}; break;
		}
		// Both equalizers share the preamp and limiter slots, filled after the switch so each
		// branch only lays out its bands.
		if (type == FX_EQ || type == FX_PARAMETRIC) {
			p[0] = mPreamp;
			p[1] = mbHeadRoom ? 1 : 0;
		}
		nativeSetEffect(type, on, p);
	}

	/**
	 * Both are sent because their on flags are complementary; switching type or the master switch
	 * must update both engine effects.
	 */
	private void sendEq() {
		sendEffect(FX_EQ);
		sendEffect(FX_PARAMETRIC);
	}

	private void notifyChange() {
		sendBroadcast(new Intent(PLAYSTATE_CHANGED).setPackage(getPackageName()));
		updateWidgets();
	}

	private void updateWidgets() {
		final Bundle b = new Bundle();
		b.putInt("theme", PrefUtils.getThemeColor(mPref));
		// Null when nothing is selected; otherwise getTrackName, which falls back to the URL for
		// an untitled stream.
		b.putString("track", mId < 0 ? null : mBinder.getTrackName());
		// For a stream the artist line carries the current ICY title.
		b.putString("artist", mType == 2 ? mStreamTitle : mArtist);
		b.putString("album", mAlbum);
		b.putInt("type", mType);
		b.putInt("size", mOrder.size());
		b.putInt("pos", mPos);
		b.putInt("loading", mLoading);
		b.putBoolean("playing", mbPlaying);
		b.putInt("repeat", mRepeat);
		b.putInt("shuffle", mShuffle);
		b.putLong("sleep", mSleepTime);
		// Art is decoded only when the current id changes, not on every notify.
		if (mArtId != mId) {
			mArtId = mId;
			mArt = null;
			if (mType == 1) {
				mArt = Utils.getScaleBitmap(this, mAlbumId, new BitmapFactory.Options(), ART_SIZE, ART_SIZE);
			} else if (mType == 0 && !TextUtils.isEmpty(mThumb) && !"no_thumb".equals(mThumb)) {
				mArt = Utils.getBitmapFromFile(mThumb, new BitmapFactory.Options(), ART_SIZE, ART_SIZE);
			}
		}
		if (mArt != null) {
			b.putParcelable("art", mArt);
		}
		for (Class<?> cls : WIDGETS) {
			sendBroadcast(new Intent(UPDATE_WIDGET).setClass(this, cls).putExtras(b));
		}
	}

	private long currentId() {
		// Translates the play position to an id: mPos indexes mOrder, whose value indexes mList.
		return mPos >= 0 && mPos < mOrder.size() ? mList.get(mOrder.get(mPos)) : -1;
	}

	/** Play order over mList: in list order, or shuffled with the entry first in front. */
	private void makeOrder(boolean shuffle, int first) {
		// Example with four entries and first = 2 shuffled: 0, 1, 3 are added and shuffled, say to
		// [3, 0, 1], then 2 goes in front giving [2, 3, 0, 1]; callers then set mPos to 0.
		mOrder.clear();
		for (int i = 0; i < mList.size(); i++) {
			if (!shuffle || i != first) mOrder.add(i);
		}
		if (shuffle) {
			Collections.shuffle(mOrder, mRandom);
			mOrder.add(0, first);
		}
	}

	private void readDetails() {
		// Fields are reset before the query so a missing row leaves mPath null, which openCurrent
		// treats as unopenable.
		mType = 1;
		mPath = mTitle = mArtist = mAlbum = mThumb = null;
		mAlbumId = mArtistId = -1;
		if (mId < 0) return;
		Cursor c = null;
		try {
			c = getContentResolver().query(ContentUris.withAppendedId(MediaStore.Media.EXTERNAL_CONTENT_URI, mId), COLUMNS, null, null, null);
			if (c != null && c.moveToFirst()) {
				mType = c.getInt(0);
				mPath = c.getString(1);
				mTitle = c.getString(2);
				mArtist = c.getString(3);
				mArtistId = c.isNull(4) ? -1 : c.getLong(4);
				mAlbum = c.getString(5);
				mAlbumId = c.isNull(6) ? -1 : c.getLong(6);
				mThumb = c.getString(7);
			}
		} catch (RuntimeException e) {
		} finally {
			if (c != null) c.close();
		}
	}

	/** Opens the item at mPos (a missing or unreadable one stays unprepared). */
	private void openCurrent(boolean play) {
		// Order matters: stop polling, bump the generation so an in-flight stream result is
		// dropped, then release the engine before opening another item.
		mHandler.removeCallbacks(mPoll);
		++mOpenCount;
		nativeRelease();
		mbPrepared = mbPlaying = false;
		mLoading = 0;
		// A new open discards an error no screen has picked up yet.
		mError = null;
		mStreamTitle = null;
		mId = currentId();
		readDetails();
		if (mPath != null) {
			if (mType == 2) {
				openStream(play);
			} else if (nativeOpen(mPath)) {
				mbPrepared = true;
				if (play) start();
			}
		}
		// Runs even when opening failed, so screens and widgets see the unprepared state.
		notifyChange();
	}

	private void openStream(final boolean play) {
		final String url = mPath;
		// Captured generation; the worker checks it again before connecting, so a cancel during
		// the playlist fetch skips the connect.
		final int count = mOpenCount;
		mLoading = 1;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String target = resolvePlaylist(url);
				final int ret = (target == null || count != mOpenCount) ? -1 : nativeOpenUrl(target);
				// The result is handed back to the main thread, where all player state is changed.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onStreamOpened(count, ret == 0, play);
					}
				});
			}
		}).start();
	}

	/** A .m3u/.m3u8/.pls URL is replaced by its first entry; null if it has none. */
	private static String resolvePlaylist(String url) {
		final String path = Uri.parse(url).getPath();
		final String lower = path == null ? "" : path.toLowerCase(Locale.US);
		if (!lower.endsWith(".m3u") && !lower.endsWith(".m3u8") && !lower.endsWith(".pls")) return url;
		try {
			final wseemann.media.jplaylistparser.playlist.Playlist playlist = new wseemann.media.jplaylistparser.playlist.Playlist();
			// Fetches and parses the playlist here, on the stream worker thread.
			new AutoDetectParser().parse(url, playlist);
			final List<PlaylistEntry> entries = playlist.getPlaylistEntries();
			if (!entries.isEmpty()) return entries.get(0).get("uri");
		} catch (Exception e) {
		}
		// Parse errors and empty playlists both give null, which the worker reports as a failed
		// connect.
		return null;
	}

	private void onStreamOpened(int count, boolean bOk, boolean play) {
		// A cancel or another open since then makes this result stale.
		if (count != mOpenCount) return;
		mLoading = 0;
		if (bOk) {
			mbPrepared = true;
			// The title is read at connect time only while stream titles are enabled.
			mStreamTitle = mbStreamTitle ? nativeGetStreamInfo(ICY_TITLE) : null;
			// ICY name, URL and genre that are not empty are written into the item's own row; the
			// name also becomes mTitle, and date_modified is set in seconds.
			final ContentValues values = new ContentValues();
			final String[] keys = {"title", "s_url", "s_genre"};
			final int[] info = {ICY_NAME, ICY_URL, ICY_GENRE};
			for (int i = 0; i < keys.length; i++) {
				final String value = nativeGetStreamInfo(info[i]);
				if (!TextUtils.isEmpty(value)) values.put(keys[i], value);
			}
			if (values.size() > 0) {
				if (values.containsKey("title")) mTitle = values.getAsString("title");
				values.put("date_modified", System.currentTimeMillis() / 1000);
				getContentResolver().update(ContentUris.withAppendedId(MediaStore.Media.EXTERNAL_CONTENT_URI, mId), values, null, null);
			}
			// Playback starts only after the metadata has been stored.
			if (play) start();
		} else if (mErrorListener != null) {
			mErrorListener.dispError(getString(R.string.stream_error));
		} else {
			mError = getString(R.string.stream_error);
		}
		notifyChange();
	}

	private void start() {
		nativePlay();
		mbPlaying = true;
		// Removing before posting keeps exactly one poll scheduled.
		mHandler.removeCallbacks(mPoll);
		mHandler.postDelayed(mPoll, POLL_MS);
	}

	private void stop() {
		mHandler.removeCallbacks(mPoll);
		// A stream is dropped entirely and left unprepared, so a later play reopens it; a local
		// item only pauses and keeps its position.
		if (mType == 2) {
			++mOpenCount;
			mLoading = 0;
			nativeRelease();
			mbPrepared = false;
		} else {
			nativePause();
		}
		mbPlaying = false;
	}

	/** Next or previous entry; auto = the track ended by itself. */
	private void skip(boolean next, boolean auto) {
		final int size = mOrder.size();
		if (size == 0) return;
		// Repeat one restarts the same entry on a natural end without reopening it.
		if (auto && mRepeat == 1) {
			nativeSeek(0);
			start();
			return;
		}
		// Example with 3 entries at mPos 2: next gives 3, which wraps to 0 under repeat 2 and
		// otherwise stops; prev at 0 without repeat all stays at 0 and reopens that entry.
		int pos = mPos + (next ? 1 : -1);
		if (pos < 0 || pos >= size) {
			if (mRepeat == 2) {
				pos = next ? 0 : size - 1;
			} else if (next) {
				// end of the queue: stop at the start of the last entry
				stop();
				nativeSeek(0);
				notifyChange();
				return;
			} else {
				pos = 0;
			}
		}
		mPos = pos;
		openCurrent(true);
	}

	/** Watches for the end of a track and for new stream titles while playing. */
	private final Runnable mPoll = new Runnable() {
		@Override
		public void run() {
			// The poll ends itself once playback stops, so it needs no explicit cancel in every
			// path.
			if (!mbPlaying) return;
			if (mType == 2) {
				final String title = mbStreamTitle ? nativeGetStreamInfo(ICY_TITLE) : null;
				if (!TextUtils.equals(title, mStreamTitle)) {
					mStreamTitle = title;
					notifyChange();
				}
			} else {
				final long duration = nativeGetDuration();
				// A zero duration, as for an unknown length, never counts as the end.
				if (duration > 0 && nativeGetPosition() >= duration) {
					// skip reschedules the poll through start, so this run must not post again.
					skip(true, true);
					return;
				}
			}
			mHandler.postDelayed(this, POLL_MS);
		}
	};

	private final Runnable mSleep = new Runnable() {
		@Override
		public void run() {
			// Clears the deadline first so getSleepTime and the widgets report no timer.
			mSleepTime = 0;
			stop();
			notifyChange();
		}
	};

	private void removeId(long id) {
		// Walking from the end means removing index i does not shift indexes still to be visited;
		// every duplicate of the id is removed.
		for (int i = mList.size() - 1; i >= 0; i--) {
			if (mList.get(i) != id) continue;
			mList.remove(i);
			// Example: mList [a, b, c], mOrder [2, 0, 1], mPos 1 on a; removing b (i 1, o 2)
			// leaves mOrder [2, 0], then 2 drops to 1 giving [1, 0] over [a, c], and mPos 1 still
			// means a.
			final int o = mOrder.indexOf(i);
			mOrder.remove(o);
			if (o < mPos) {
				mPos--;
			} else if (o == mPos) {
				// mPos now points at the following entry, which endRemoveTracks opens.
				mbCurrentRemoved = true;
			}
			for (int k = 0; k < mOrder.size(); k++) {
				if (mOrder.get(k) > i) mOrder.set(k, mOrder.get(k) - 1);
			}
		}
	}

	private class PlayerBinder extends Binder implements PlayerIF {
		@Override
		public void open(long[] ids, int pos) {
			mList.clear();
			for (long id : ids) mList.add(id);
			// Clamps the start index; an empty array gives 0, an empty order and no current item.
			pos = Math.max(0, Math.min(pos, ids.length - 1));
			final boolean shuffle = mShuffle == 1 && ids.length > 0;
			makeOrder(shuffle, pos);
			// A shuffled order puts the chosen entry first, so it plays from position 0.
			mPos = shuffle ? 0 : pos;
			openCurrent(true);
		}

		@Override
		public void open(String url) {
			long id = -1;
			// Reuses an existing row whose _data equals the URL.
			final Cursor c = getContentResolver().query(MediaStore.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=?", new String[]{url}, null);
			if (c != null) {
				if (c.moveToFirst()) id = c.getLong(0);
				c.close();
			}
			// Otherwise inserts a stream row (_is_audio 2) with an empty title for onStreamOpened
			// to fill in; if the insert fails nothing is opened.
			if (id < 0) {
				final long now = System.currentTimeMillis() / 1000;
				final ContentValues values = new ContentValues();
				values.put("_data", url);
				values.put("title", "");
				values.put("_is_audio", 2);
				values.put("date_added", now);
				values.put("date_modified", now);
				final Uri uri = getContentResolver().insert(MediaStore.Media.EXTERNAL_CONTENT_URI, values);
				id = uri == null ? -1 : ContentUris.parseId(uri);
				if (id < 0) return;
			}
			open(new long[]{id}, 0);
		}

		@Override
		public void enqueue(long[] ids) {
			final boolean bEmpty = mList.isEmpty();
			for (long id : ids) {
				// New ids are appended to mList and get their own indexes at the end of the play
				// order.
				mOrder.add(mList.size());
				mList.add(id);
			}
			// Only the appended tail is shuffled, so existing positions and mPos stay valid.
			if (mShuffle == 1) Collections.shuffle(mOrder.subList(mOrder.size() - ids.length, mOrder.size()), mRandom);
			// The first entry of a queue that was empty is prepared but not started.
			if (bEmpty && ids.length > 0) {
				mPos = 0;
				openCurrent(false);
			} else {
				notifyChange();
			}
		}

		@Override
		public long[] getQueue() {
			// Ids are returned in play order, not in the order they were given.
			final long[] ids = new long[mOrder.size()];
			for (int i = 0; i < ids.length; i++) ids[i] = mList.get(mOrder.get(i));
			return ids;
		}

		@Override
		public void setQueuePosition(int pos) {
			if (pos < 0 || pos >= mOrder.size()) return;
			mPos = pos;
			openCurrent(true);
		}

		@Override
		public void play() {
			// Ignored while a stream is connecting or when no item is selected.
			if (mLoading != 0 || mId < 0) return;
			if (!mbPrepared) {
				// after a stream error or a stop: open again
				openCurrent(true);
			} else if (!mbPlaying) {
				start();
				notifyChange();
			}
		}

		@Override
		public void pause() {
			// Stops polling even when not playing, so a stray scheduled poll does not linger.
			mHandler.removeCallbacks(mPoll);
			if (mbPlaying) {
				nativePause();
				mbPlaying = false;
			}
			notifyChange();
		}

		@Override
		public void prev() {
			skip(false, false);
		}

		@Override
		public void next() {
			skip(true, false);
		}

		@Override
		public void cancel() {
			if (mLoading == 0) return;
			// Bumping the generation makes the pending stream result stale; mbPrepared stays
			// false, so a later play reopens the stream.
			++mOpenCount;
			mLoading = 0;
			nativeRelease();
			notifyChange();
		}

		@Override
		public boolean isPlaying() {
			return mbPlaying;
		}

		// duration and position in milliseconds, as the engine gives them
		@Override
		public long duration() {
			return mbPrepared ? nativeGetDuration() : 0;
		}

		@Override
		public long position() {
			return mbPrepared ? nativeGetPosition() : 0;
		}

		@Override
		public void seekTo(int percent) {
			// Example: 200000 ms at 50 percent seeks to 200000 * 50 / 100 = 100000 ms, computed in
			// long arithmetic.
			if (mbPrepared) nativeSeek(nativeGetDuration() * percent / 100);
		}

		@Override
		public void seekToMs(long ms) {
			if (mbPrepared) nativeSeek(ms);
		}

		@Override
		public void startSeek() {
			// Only pauses; the caller resumes with play after seeking.
			pause();
		}

		@Override
		public int getRepeatMode() {
			return mRepeat;
		}

		@Override
		public void setRepeatMode(int mode) {
			// Stored unchecked; skip gives 1 and 2 their meaning and treats anything else as no
			// repeat.
			mRepeat = mode;
			notifyChange();
		}

		@Override
		public int getShuffleMode() {
			return mShuffle;
		}

		@Override
		public void setShuffleMode(int mode) {
			if (mode == mShuffle) return;
			mShuffle = mode;
			if (!mOrder.isEmpty()) {
				// The mList index of the current entry; with shuffle off the order is the
				// identity, so that index is also its new position, and with shuffle on it goes
				// first at position 0.
				final int current = mOrder.get(mPos);
				makeOrder(mode == 1, current);
				mPos = mode == 1 ? 0 : current;
			}
			notifyChange();
		}

		@Override
		public int getQueueSize() {
			return mOrder.size();
		}

		@Override
		public int getQueuePosition() {
			return mPos;
		}

		// The removal calls come from a worker thread: they run on the main thread in order.
		@Override
		public void startRemoveTracks() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Snapshot taken at the start of a batch so endRemoveTracks can resume in the
					// same play state.
					mbCurrentRemoved = false;
					mbWasPlaying = mbPlaying;
				}
			});
		}

		@Override
		public void removeTrack(final long id) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					removeId(id);
				}
			});
		}

		@Override
		public void endRemoveTracks() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mbCurrentRemoved) {
						mbCurrentRemoved = false;
						// If the removed current entry was last, play continues from the start; on
						// an emptied queue openCurrent finds no id.
						if (mPos >= mOrder.size()) mPos = 0;
						openCurrent(mbWasPlaying);
					} else {
						notifyChange();
					}
				}
			});
		}

		@Override
		public int getType() {
			return mType;
		}

		@Override
		public int getStreamLoadingStatus() {
			return mLoading;
		}

		@Override
		public long getMediaId() {
			return mId;
		}

		@Override
		public long getAlbumId() {
			return mAlbumId;
		}

		@Override
		public long getArtistId() {
			return mArtistId;
		}

		@Override
		public String getPath() {
			return mPath;
		}

		@Override
		public String getTrackName() {
			// A stream without a title shows its URL instead.
			return mType == 2 && TextUtils.isEmpty(mTitle) ? mPath : mTitle;
		}

		@Override
		public String getArtistName() {
			return mArtist;
		}

		@Override
		public String getAlbumName() {
			return mAlbum;
		}

		@Override
		public String getVideoThumb() {
			return mThumb;
		}

		@Override
		public String getStreamtitle() {
			return mStreamTitle;
		}

		@Override
		public String getStationName() {
			// Station details are read live from the engine each call and are null for non-stream
			// items.
			return mType == 2 ? nativeGetStreamInfo(ICY_NAME) : null;
		}

		@Override
		public String getStationURL() {
			return mType == 2 ? nativeGetStreamInfo(ICY_URL) : null;
		}

		@Override
		public String getStreamInfo() {
			return mType == 2 ? nativeGetStreamInfo(ICY_GENRE) : null;
		}

		@Override
		public long getSleepTime() {
			return mSleepTime;
		}

		@Override
		public void setSleep(long minutes) {
			mHandler.removeCallbacks(mSleep);
			// Example: 30 minutes gives uptime + 1,800,000 ms, the same clock postAtTime uses;
			// zero or negative clears the timer.
			mSleepTime = minutes > 0 ? SystemClock.uptimeMillis() + minutes * 60000 : 0;
			if (mSleepTime > 0) mHandler.postAtTime(mSleep, mSleepTime);
			notifyChange();
		}

		@Override
		public void setErrorListener(ErrorListener l) {
			mErrorListener = l;
			// A waiting error is delivered once to the first listener set after it.
			if (l != null && mError != null) {
				l.dispError(mError);
				mError = null;
			}
		}

		@Override
		public float getVolume() {
			return mVolume;
		}

		@Override
		public void setVolume(float v) {
			mVolume = v;
			sendEffect(FX_VOLUME);
		}

		@Override
		public float getBalance() {
			return mBalance;
		}

		@Override
		public void setBalance(float b) {
			mBalance = b;
			sendEffect(FX_VOLUME);
		}

		@Override
		public boolean isEnableEQ() {
			return mbEq;
		}

		@Override
		public void setEnableEQ(boolean b) {
			mbEq = b;
			// The flag is saved and both equalizers resent, since the on state of each depends on
			// it.
			PrefUtils.setEnabledEQ(mPref, b);
			sendEq();
		}

		@Override
		public float getPreamp() {
			return mPreamp;
		}

		@Override
		public void setPreamp(float dB) {
			mPreamp = dB;
			sendEq();
		}

		@Override
		public boolean isEnableHeadRoom() {
			return mbHeadRoom;
		}

		@Override
		public void setHeadRoom(boolean b) {
			mbHeadRoom = b;
			PrefUtils.setHeadRoom(mPref, b);
			sendEq();
		}

		@Override
		public float[] getBandLevels() {
			// Returns a copy, so callers cannot change the levels without setBandLevel.
			return mBands.clone();
		}

		@Override
		public void setBandLevel(short band, int dB) {
			// Out-of-range bands are ignored; in 5-band mode only 0 to 4 are accepted.
			if (band < 0 || band >= mBands.length) return;
			mBands[band] = dB;
			sendEffect(FX_EQ);
		}

		@Override
		public boolean isEnableReverb() {
			return mbReverb;
		}

		@Override
		public void setEnableReverb(boolean b) {
			mbReverb = b;
			PrefUtils.setEnabledPresetReverb(mPref, b);
			sendEffect(FX_REVERB);
		}

		@Override
		public short getReverb() {
			return mReverb;
		}

		@Override
		public void setReverb(short preset) {
			mReverb = preset;
			PrefUtils.setPresetReverb(mPref, preset);
			sendEffect(FX_REVERB);
		}

		@Override
		public boolean isEnableBooster() {
			return mbBooster;
		}

		@Override
		public void setEnableBooster(boolean b) {
			mbBooster = b;
			PrefUtils.setEnabledBooster(mPref, b);
			sendEffect(FX_BOOSTER);
		}

		@Override
		public float getRoundedStrength() {
			// Rounded to a whole value, e.g. 2.6 gives 3.0.
			return Math.round(mBooster);
		}

		@Override
		public void setStrength(float s) {
			mBooster = s;
			sendEffect(FX_BOOSTER);
		}

		@Override
		public boolean isEnableTreble() {
			return mbTreble;
		}

		@Override
		public void setEnableTreble(boolean b) {
			mbTreble = b;
			PrefUtils.setEnabledTreble(mPref, b);
			sendEffect(FX_TREBLE);
		}

		@Override
		public float getTrebleStrength() {
			return mTreble;
		}

		@Override
		public void setTrebleStrength(float s) {
			mTreble = s;
			sendEffect(FX_TREBLE);
		}

		@Override
		public boolean isEnableVirtualizer() {
			return mbVirtualizer;
		}

		@Override
		public void setEnableVirtualizer(boolean b) {
			mbVirtualizer = b;
			PrefUtils.setEnableVirtualizer(mPref, b);
			sendEffect(FX_VIRTUALIZER);
		}

		@Override
		public short getVirtualizerStrength() {
			return mVirtualizer;
		}

		@Override
		public void setVirtualizerStrength(short s) {
			mVirtualizer = s;
			sendEffect(FX_VIRTUALIZER);
		}

		@Override
		public boolean isEnableCompressor() {
			return mbCompressor;
		}

		@Override
		public void setEnableCompressor(boolean b) {
			mbCompressor = b;
			PrefUtils.setEnableCompressor(mPref, b);
			sendEffect(FX_COMPRESSOR);
		}

		@Override
		public short getCompressor() {
			return mCompressor;
		}

		@Override
		public void setCompressor(int v) {
			// Narrowed to short for storage and the engine array.
			mCompressor = (short) v;
			PrefUtils.setCompressor(mPref, v);
			sendEffect(FX_COMPRESSOR);
		}

		@Override
		public boolean isEnableBit() {
			return mbBit;
		}

		@Override
		public void setEnableBit(boolean b) {
			mbBit = b;
			PrefUtils.setEnableBit(mPref, b);
			sendEffect(FX_BIT);
		}

		@Override
		public short getBit() {
			return mBit;
		}

		@Override
		public void setBit(int idx) {
			mBit = (short) idx;
			PrefUtils.setBit(mPref, idx);
			sendEffect(FX_BIT);
		}

		@Override
		public boolean isEnableDither() {
			return mbDither;
		}

		@Override
		public void setEnableDither(boolean b) {
			mbDither = b;
			PrefUtils.setEnableDither(mPref, b);
			sendEffect(FX_DITHER);
		}

		@Override
		public short getDither() {
			return mDither;
		}

		@Override
		public int getDitherScale() {
			return mDitherScale;
		}

		@Override
		public void setDither(int mode, int scale) {
			mDither = (short) mode;
			mDitherScale = scale;
			PrefUtils.setDither(mPref, mode, scale);
			sendEffect(FX_DITHER);
		}

		@Override
		public PrefUtils.ParametricEqData[] getParametricEQ() {
			// Copies are returned so edits by the caller do not reach the engine without a set
			// call.
			final PrefUtils.ParametricEqData[] data = new PrefUtils.ParametricEqData[mParametric.length];
			for (int i = 0; i < data.length; i++) {
				final PrefUtils.ParametricEqData d = mParametric[i];
				data[i] = new PrefUtils.ParametricEqData(d.dB, d.freq, d.Q, d.bOn);
			}
			return data;
		}

		@Override
		public void setParametricEQBand(short band, PrefUtils.ParametricEqData d) {
			if (band < 0 || band >= mParametric.length) return;
			// A copy is stored, so the caller's object can change afterwards without effect.
			mParametric[band] = new PrefUtils.ParametricEqData(d.dB, d.freq, d.Q, d.bOn);
			sendEffect(FX_PARAMETRIC);
		}

		@Override
		public void set5Bands(boolean b5) {
			// Choosing the graphic equalizer turns the parametric one off and reloads the bands
			// for the new band count.
			mbParametric = false;
			mb5Bands = b5;
			loadBands();
			sendEq();
		}

		@Override
		public void setParametricEQ() {
			mbParametric = true;
			// Reloads the saved parametric preset before resending both equalizers.
			mParametric = PrefUtils.getParametricPreset(mPref, PrefUtils.getParametricEqPreset(mPref));
			sendEq();
		}

		@Override
		public void setReverbQuality(int q) {
			mReverbQuality = q;
			sendEffect(FX_REVERB);
		}

		@Override
		public void setStopVideoWhenScreenOff(boolean b) {
			// Read only by the screen-off receiver.
			mbStopVideo = b;
		}

		@Override
		public void setEnabledStreamTitle(boolean b) {
			mbStreamTitle = b;
			// Clearing the title stops widgets from showing it, and the poll stops reading new
			// ones.
			if (!b) mStreamTitle = null;
			notifyChange();
		}
	}
}
