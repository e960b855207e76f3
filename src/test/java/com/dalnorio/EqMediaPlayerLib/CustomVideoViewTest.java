/*
 * Robolectric tests that play one generated song, open the player screen and check its
 * CustomVideoView. They verify that the visualizer receives data, that vertical drags on the right
 * change the music volume, and that drags on the left change the window brightness. setUp
 * registers the media provider and sets preferences. play inserts the song row, starts
 * MainActivity, opens the song through its service and waits until it plays. drag feeds the view a
 * synthetic gesture.
 */
package com.dalnorio.EqMediaPlayerLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dalnorio.EqMediaPlayerLib.visualizer.BackgroundSurfaceView;
import com.dalnorio.EqMediaPlayerLib.visualizer.VisualizerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** The player screen's view while a song plays: visualizer fed by the engine, volume and brightness gestures. */
@RunWith(RobolectricTestRunner.class)
public class CustomVideoViewTest {
	private Application app;
	private SharedPreferences pref;
	private Host host;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, Authority.CONTENT_AUTHORITY);
		host = new Host();
		app = host.app;
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		PrefUtils.clearFirstScan(pref);
		PrefUtils.setMainFmtIndex(pref, MainActivity.TYPE_STREAMS);
		PrefUtils.setEnabledGestureBrightness(pref, true);
		// Both gestures are switched on because the drag tests depend on them.
		PrefUtils.setEnabledGestureVolume(pref, true);
	}

	/** A row for a 10 s 8 kHz mono WAV file. */
	private long song() throws Exception {
		File file = TestMedia.silence(new File(app.getFilesDir(), "song.wav"), 10);
		ContentValues values = new ContentValues();
		values.put("_data", file.getPath());
		values.put("title", "Song");
		values.put("duration", 10000);
		values.put("_is_audio", 1);
		// The insert returns the new row's uri; its last segment is the id that play opens.
		return ContentUris.parseId(app.getContentResolver().insert(MediaStore.Media.EXTERNAL_CONTENT_URI, values));
	}

	/** Plays the song on the player screen and returns the screen's view. */
	private CustomVideoView play() throws Exception {
		long id = song();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// host.run is given the condition that the service is connected, before open is called on
		// it.
		host.run(() -> activity.getService() != null);
		activity.getService().open(new long[] { id }, 0);
		activity.dispPlayer(true);
		host.run(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment1) instanceof MultiPlayerFmt
				&& activity.getService().isPlaying());
		MultiPlayerFmt player = (MultiPlayerFmt) activity.getSupportFragmentManager().findFragmentById(R.id.fragment1);
		CustomVideoView view = (CustomVideoView) player.getView().findViewById(R.id.videoView);
		// A fixed 480 x 800 layout gives the drags known proportions: x 400 lies on the right half
		// and x 50 on the left.
		view.layout(0, 0, 480, 800);
		return view;
	}

	private static <T extends View> T child(ViewGroup group, Class<T> cls) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (cls.isInstance(group.getChildAt(i))) {
				return cls.cast(group.getChildAt(i));
			}
		}
		return null;
	}

	private static void drag(View view, float x, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves spaced evenly. For a drag from 700 to 300 each step is 40 px, ending on
			// toY before UP arrives at 120 ms.
			float y = fromY + (toY - fromY) * i / 10;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, toY, 0));
	}

	@Test
	public void visualizerOverTheChosenBackgroundGetsTheEnginesFft() throws Exception {
		PrefUtils.setDispVisualizer(pref, true);
		PrefUtils.setVisualizerBg(pref, 2);
		CustomVideoView view = play();

		VisualizerView visualizer = child(view, VisualizerView.class);
		assertNotNull(visualizer);
		assertNotNull(child(view, BackgroundSurfaceView.class));
		host.run(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Each pass idles the main looper for 50 ms so queued visualizer work runs. A non-null
			// mBytes field means data has arrived.
			return ReflectionHelpers.getField(visualizer, "mBytes") != null;
		});
	}

	@Test
	public void draggingUpOnTheRightRaisesTheMusicVolume() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		CustomVideoView view = play();

		drag(view, 400, 700, 300); // half the height: half the range
		// 400 of 800 px is half the height, so starting from 0 the volume should reach round(max /
		// 2); with max 15 that is 8.
		assertEquals(Math.round(max / 2f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void draggingUpOnTheLeftRaisesTheBrightness() throws Exception {
		CustomVideoView view = play();
		activity.setBrightness(-1f); // the system's level (-1), then 1.5 up from it: 0.5
		activity.setBrightness(1.5f);
		float before = activity.getWindow().getAttributes().screenBrightness;
		assertEquals(0.5f, before, 0.001f);

		drag(view, 50, 700, 500); // a quarter of the height
		// 200 of 800 px is a quarter of the range, added to 0.5 to give 0.75, with 0.02 of slack.
		assertEquals(0.75f, activity.getWindow().getAttributes().screenBrightness, 0.02f);
	}
}
