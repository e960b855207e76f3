package com.dalnorio.EqMediaPlayerLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstLaunchScansTheChosenFoldersAndTheNextLaunchReopensTheLastScreen() throws Exception {
		Host host = new Host();
		File root = new File(ScanFolerListAdapter.getStorageDirectories(host.app).get(0));
		TestMedia.wav(new File(root, "Music"), "a.wav", "First Song", "The Band", "The Album", "Jazz", 1);

		ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = launch.get();
		host.run();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scanningRoot).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.init_scan_layout).getVisibility());

		activity.findViewById(R.id.startScan).performClick();
		host.run(() -> activity.findViewById(R.id.scanningRoot).getVisibility() == View.GONE);
		View screen = activity.findViewById(R.id.fragment1);
		host.run(() -> Host.texts(screen).contains("The Band"));

		Host.menu(activity, MainActivity.TYPE_GENRES);
		host.run(() -> Host.texts(screen).contains("Jazz"));

		launch.pause().stop().destroy();
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.run(() -> Host.texts(next.findViewById(R.id.fragment1)).contains("Jazz"));
		assertTrue(next.findViewById(R.id.scanningRoot).getVisibility() != View.VISIBLE);
	}
}
