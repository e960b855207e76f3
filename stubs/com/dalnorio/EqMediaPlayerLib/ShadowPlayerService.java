/*
 * Stand-in for the native Player library: the playback engine behind PlayerService's natives, and
 * the seek callback that Lyrics registers with it (Lyrics.setup/release, ShadowLyrics below).
 * A plain engine: it opens a local file and takes the duration from the file (jaudiotagger; an
 * MP4 video's duration and frame size through ShadowMediaScanner.video), keeps the position by
 * SystemClock.uptimeMillis while playing, keeps the video surface it is handed and fills it with
 * one plain colour (it renders no frames), opens http streams for real (ICY headers
 * and StreamTitle metadata), writes silence through Audio.createAudioTrack, computes the FFT of
 * what it wrote, and holds the effect settings it is given without applying them.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.Surface;

import org.jaudiotagger.audio.AudioFileIO;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(className = "com.dalnorio.EqMediaPlayerLib.PlayerService")
public class ShadowPlayerService extends ShadowService {
	private static final int RATE = 44100;
	private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");
	private static final Object sLock = new Object();
	private static String sPath; // open file or stream URL, null = nothing open
	private static boolean sStream, sPlaying;
	private static long sDuration, sPos, sStart; // ms; sStart = uptime when sPos was taken
	private static int sWidth, sHeight; // frame size of an open video, 0 for audio
	private static Surface sSurface;
	private static int sGen; // counts releases, so a connect in flight learns it was dropped
	private static HttpURLConnection sConn;
	private static final String[] sIcy = new String[4]; // PlayerService.ICY_NAME, _URL, _GENRE, _TITLE
	private static AudioTrack sTrack;
	private static short[] sOut; // the buffer written on play: stereo silence
	private static final Map<Integer, float[]> sEffects = new HashMap<Integer, float[]>();
	private static final Map<Integer, Boolean> sEffectOn = new HashMap<Integer, Boolean>();
	private static Lyrics sLyrics;
	// jaudiotagger logs every chunk it reads
	private static final Logger sTagLog = Logger.getLogger("org.jaudiotagger");

	static {
		sTagLog.setLevel(Level.WARNING);
	}

	/** Settings last handed over for an effect id (PlayerService.FX_*), null if none. */
	public static float[] getEffect(int type) {
		synchronized (sLock) {
			return sEffects.get(type);
		}
	}

	public static boolean isEffectOn(int type) {
		synchronized (sLock) {
			return Boolean.TRUE.equals(sEffectOn.get(type));
		}
	}

	@Implementation
	protected static boolean nativeOpen(String path) {
		nativeRelease();
		final File file = new File(path);
		if (!file.canRead()) return false;
		long[] video = null;
		long duration;
		try {
			duration = Math.round(AudioFileIO.read(file).getAudioHeader().getPreciseTrackLength() * 1000);
		} catch (Exception e) {
			video = ShadowMediaScanner.video(path);
			if (video == null) return false;
			duration = video[0];
		}
		synchronized (sLock) {
			sPath = path;
			sDuration = duration;
			sWidth = video == null ? 0 : (int) video[1];
			sHeight = video == null ? 0 : (int) video[2];
		}
		return true;
	}

	@Implementation
	protected static int nativeOpenUrl(String url) {
		nativeRelease();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestProperty("Icy-MetaData", "1");
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			final int gen;
			synchronized (sLock) {
				gen = sGen;
				sConn = conn;
			}
			final int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return code;
			}
			final DataInputStream in = new DataInputStream(conn.getInputStream());
			final int metaInt = conn.getHeaderFieldInt("icy-metaint", 0);
			synchronized (sLock) {
				if (gen != sGen) {
					conn.disconnect();
					return -1;
				}
				sPath = url;
				sStream = true;
				sIcy[PlayerService.ICY_NAME] = conn.getHeaderField("icy-name");
				sIcy[PlayerService.ICY_URL] = conn.getHeaderField("icy-url");
				sIcy[PlayerService.ICY_GENRE] = conn.getHeaderField("icy-genre");
			}
			final HttpURLConnection c = conn;
			new Thread(new Runnable() {
				@Override
				public void run() {
					readStream(c, in, metaInt, gen);
				}
			}).start();
			return 0;
		} catch (IOException | ClassCastException e) {
			if (conn != null) conn.disconnect();
			return -1;
		}
	}

	/** Reads the stream until release: audio is dropped, metadata blocks give the title. */
	private static void readStream(HttpURLConnection conn, DataInputStream in, int metaInt, int gen) {
		final byte[] audio = new byte[metaInt > 0 ? metaInt : 4096];
		try {
			while (true) {
				synchronized (sLock) {
					if (gen != sGen) return;
				}
				in.readFully(audio);
				if (metaInt > 0) {
					final byte[] meta = new byte[in.readUnsignedByte() * 16];
					in.readFully(meta);
					final Matcher m = STREAM_TITLE.matcher(new String(meta, "UTF-8"));
					if (m.find()) {
						synchronized (sLock) {
							if (gen == sGen) sIcy[PlayerService.ICY_TITLE] = m.group(1);
						}
					}
				}
			}
		} catch (IOException e) {
		} finally {
			conn.disconnect();
		}
	}

	@Implementation
	protected static void nativePlay() {
		synchronized (sLock) {
			if (sPath == null || sPlaying) return;
			sPlaying = true;
			sStart = SystemClock.uptimeMillis();
			if (sTrack == null) {
				final int size = Math.max(Audio.getMinBufferSize(RATE, 2), 4096);
				sTrack = Audio.createAudioTrack(size, RATE, 2);
				sOut = new short[size / 2];
			}
			sTrack.play();
			sTrack.write(sOut, 0, sOut.length);
		}
	}

	@Implementation
	protected static void nativePause() {
		synchronized (sLock) {
			if (!sPlaying) return;
			sPos = position();
			sPlaying = false;
			sTrack.pause();
		}
	}

	@Implementation
	protected static void nativeSeek(long ms) {
		final Lyrics lyrics;
		synchronized (sLock) {
			if (sPath == null || sStream) return;
			sPos = Math.max(0, Math.min(ms, sDuration));
			sStart = SystemClock.uptimeMillis();
			lyrics = sLyrics;
		}
		if (lyrics != null) lyrics.seekFinished();
	}

	private static long position() {
		if (!sPlaying) return sPos;
		final long pos = sPos + SystemClock.uptimeMillis() - sStart;
		return sStream ? pos : Math.min(pos, sDuration);
	}

	@Implementation
	protected static long nativeGetPosition() {
		synchronized (sLock) {
			return position();
		}
	}

	@Implementation
	protected static long nativeGetDuration() {
		synchronized (sLock) {
			return sDuration;
		}
	}

	@Implementation
	protected static void nativeRelease() {
		final HttpURLConnection conn;
		synchronized (sLock) {
			sGen++;
			sPath = null;
			sStream = sPlaying = false;
			sDuration = sPos = 0;
			sWidth = sHeight = 0;
			Arrays.fill(sIcy, null);
			conn = sConn;
			sConn = null;
			if (sTrack != null) {
				sTrack.release();
				sTrack = null;
			}
		}
		// aborts a connect in flight too
		if (conn != null) conn.disconnect();
	}

	@Implementation
	protected static String nativeGetStreamInfo(int key) {
		synchronized (sLock) {
			return sStream ? sIcy[key] : null;
		}
	}

	@Implementation
	protected static void nativeSetEffect(int type, boolean on, float[] params) {
		synchronized (sLock) {
			sEffects.put(type, params.clone());
			sEffectOn.put(type, on);
		}
	}

	@Implementation
	protected static boolean isSeekable() {
		synchronized (sLock) {
			return sPath != null && !sStream;
		}
	}

	/** The surface the app handed over, null if none. */
	public static Surface getSurface() {
		synchronized (sLock) {
			return sSurface;
		}
	}

	@Implementation
	protected static void setSurface(Surface surface) {
		synchronized (sLock) {
			sSurface = surface;
			if (surface == null) return;
			final Canvas canvas = surface.lockCanvas(null);
			canvas.drawColor(Color.DKGRAY);
			surface.unlockCanvasAndPost(canvas);
		}
	}

	@Implementation
	protected static boolean getVideoSize(int[] wh) {
		synchronized (sLock) {
			wh[0] = sWidth;
			wh[1] = sHeight;
			return sWidth > 0;
		}
	}

	/** A plain opaque grey ARGB_8888 frame of the asked size for a readable video file. */
	@Implementation
	protected static byte[] getThumbnail(String path, int[] wh) {
		final File file = new File(path);
		final String name = file.getName().toLowerCase(Locale.US);
		if (!file.canRead() || wh[0] <= 0 || wh[1] <= 0
				|| !name.matches(".*\\.(mp4|m4v|3gp|3g2|mkv|webm|avi|mov|wmv|flv|mpg|mpeg|ts)")) {
			return null;
		}
		final byte[] pixels = new byte[wh[0] * wh[1] * 4];
		Arrays.fill(pixels, (byte) 0x80);
		for (int i = 3; i < pixels.length; i += 4) pixels[i] = (byte) 0xff;
		return pixels;
	}

	/**
	 * DFT of the mono mix of the buffer written, in the Visualizer.getFft() layout: fft[0] the DC
	 * bin, fft[1] the Nyquist bin, then real/imaginary pairs of bins 1..n/2-1.
	 */
	@Implementation
	protected static int getFft(byte[] fft) {
		synchronized (sLock) {
			if (!sPlaying || sOut == null) return 0;
			final int n = Math.min(fft.length, sOut.length / 2) & ~1;
			Arrays.fill(fft, (byte) 0);
			for (int k = 0; k <= n / 2; k++) {
				double re = 0, im = 0;
				for (int t = 0; t < n; t++) {
					final double s = (sOut[2 * t] + sOut[2 * t + 1]) / 65536.0;
					re += s * Math.cos(2 * Math.PI * k * t / n);
					im -= s * Math.sin(2 * Math.PI * k * t / n);
				}
				final int i = k == 0 ? 0 : k == n / 2 ? 1 : 2 * k;
				fft[i] = toByte(re * 256 / n);
				if (k != 0 && k != n / 2) fft[i + 1] = toByte(im * 256 / n);
			}
			return n;
		}
	}

	private static byte toByte(double v) {
		return (byte) Math.max(-128, Math.min(127, Math.round(v)));
	}

	/** Lyrics' natives: the engine calls back seekFinished() on the registered screen after a seek. */
	@Implements(className = "com.dalnorio.EqMediaPlayerLib.Lyrics")
	public static class ShadowLyrics {
		@Implementation
		protected static void setup(Lyrics lyrics) {
			synchronized (sLock) {
				sLyrics = lyrics;
			}
		}

		@Implementation
		protected static void release() {
			synchronized (sLock) {
				sLyrics = null;
			}
		}
	}
}
