/*
 * Runs the whole app once under Robolectric and reports what its main screen shows. If a media
 * folder is given, it is first copied into the first storage directory. MainActivity is then
 * launched, and on a first run Start is pressed on the folder picker. The run waits for the list's
 * progress bar to go away, then prints the screen's texts and draws the decor view into a PNG.
 * Host calls sit between the steps; the ones with a condition wait until that condition holds
 * before the next step goes on.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The start: runs the program with Robolectric as its Android host (see README).
 * mvn -q test -Dtest=StartApp [-Dmedia=FOLDER]
 * FOLDER is copied under the first scan root, where a first run's folder picker finds it. The run
 * prints what the main screen shows and saves a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		String media = System.getProperty("media");
		if (media != null && !media.isEmpty()) {
			Path from = Paths.get(media).toAbsolutePath();
			// The copy goes into a subfolder named after the source folder, inside the first
			// directory getStorageDirectories returns; for example, -Dmedia=/tmp/songs lands in
			// <root>/songs.
			Path to = Paths.get(ScanFolerListAdapter.getStorageDirectories(host.app).get(0), from.getFileName().toString());
			try (Stream<Path> files = Files.walk(from)) {
				// Files.walk yields the start folder first, and it relativizes to an empty path,
				// so the target itself is created before anything is copied into it. Each
				// directory comes before its contents, so every target folder exists before its
				// files are copied. The cast lets the stream be used in a for-each loop, and
				// try-with-resources closes the walk.
				for (Path p : (Iterable<Path>) files::iterator) {
					Path target = to.resolve(from.relativize(p).toString());
					if (Files.isDirectory(p)) Files.createDirectories(target);
					else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// setup() takes the activity through create, start and resume, so its views exist before
		// the lookups below.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.run();
		View picker = activity.findViewById(R.id.init_scan_layout);
		// The picker is pressed only when a folder was copied; without media, the run just reports
		// whatever the first screen shows.
		if (picker.getVisibility() == View.VISIBLE && media != null) {
			System.out.println("First run: the folder picker shows\n" + Host.texts(picker) + "-- Start pressed");
			activity.findViewById(R.id.startScan).performClick();
			// The scan counts as finished once the scanning overlay is no longer visible.
			host.run(() -> activity.findViewById(R.id.scanningRoot).getVisibility() != View.VISIBLE);
		}
		View progress = activity.findViewById(R.id.fragment1).findViewById(R.id.progressbar);
		// fragment1 may hold no progress bar, so a null lookup counts as done rather than waiting
		// forever.
		host.run(() -> progress == null || progress.getVisibility() != View.VISIBLE);
		View screen = activity.getWindow().getDecorView();
		System.out.println("The main screen shows:\n" + Host.texts(screen));

		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// The quality argument has no effect for lossless PNG.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}
}
