/*
 * Builds ScanFolerListAdapter over real Music and Movies folders on the first storage and checks
 * what save() writes through PrefUtils: the scan list, the folders marked as deleted, and whether
 * scanning is enabled. Each test first sets up the preferences, then clicks children of group 0 by
 * folder name and saves. A shadow of Environment adds a second storage to show that each storage
 * is compared only with its own scan list.
 */
package com.dalnorio.EqMediaPlayerLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScanFolerListAdapterTest {
	/**
	 * Field initialisers run for each test, so every test gets a fresh activity and its default
	 * preferences.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
	/**
	 * The callbacks do nothing; the tests read only the adapter and the saved preferences.
	 */
	private final ScanFolerListAdapter.OnCheckedChangeListener listener = new ScanFolerListAdapter.OnCheckedChangeListener() {
		public void onCheckedChangeListener(boolean isChecked) {}
		public void onDispAddCustomPath() {}
		public void onCustomPath(String dirName) {}
	};

	private static String name(Object row) {
		// Each child row is a Map whose first value is the Item holding the folder name; the cast
		// is unchecked.
		return ((Map<?, ScanFolerListAdapter.Item>) row).values().iterator().next().dirName;
	}

	private int child(ScanFolerListAdapter adapter, String dir) {
		// Searches group 0, the first storage, and fails with the folder name if it is not listed.
		for (int i = 0; i < adapter.getChildrenCount(0); i++) {
			if (name(adapter.getChild(0, i)).equals(dir)) return i;
		}
		throw new AssertionError(dir);
	}

	private ScanFolerListAdapter adapterWithFolders() {
		// The folders are made before createAdapter is called, so they exist for it to list.
		File root = new File(ScanFolerListAdapter.getStorageDirectories(activity.getApplication()).get(0));
		new File(root, "Music").mkdirs();
		new File(root, "Movies").mkdirs();
		return ScanFolerListAdapter.createAdapter(activity, pref, listener);
	}

	@Test
	public void checkedFolderIsSavedAsTheScanListAndTheOthersAsDeleted() {
		ScanFolerListAdapter adapter = adapterWithFolders();
		assertTrue(adapter.hasChecked());

		// A single click on Music before save leaves Music as the scan list and Movies as the
		// deleted one.
		adapter.clicked(0, child(adapter, "Music"));
		adapter.save();

		assertEquals("Music", PrefUtils.getScanDir(pref));
		assertEquals("Movies", PrefUtils.getDelScanDir(pref));
		assertTrue(PrefUtils.isEnableScanDir(pref));
	}

	/** A device with a second storage, a card. */
	@Implements(Environment.class)
	public static class ShadowTwoStorages extends ShadowEnvironment {
		@Implementation
		protected static File[] buildExternalStorageAppCacheDirs(String packageName) {
			return new File[] { ShadowEnvironment.buildExternalStorageAppCacheDirs(packageName)[0],
					addExternalDir("card/Android/data/" + packageName + "/cache") };
		}
	}

	@Test
	@Config(shadows = ShadowTwoStorages.class)
	public void eachStorageComparesItsFoldersWithItsOwnScanList() {
		// Music is already the scan list before the adapter is built, and nothing is clicked.
		PrefUtils.setScanDir(pref, "Music");
		ScanFolerListAdapter adapter = adapterWithFolders();
		assertEquals(2, ScanFolerListAdapter.getStorageDirectories(activity.getApplication()).size());
		adapter.save();

		assertEquals("Music", PrefUtils.getScanDir(pref));
		// Movies was not scanned on this storage, so nothing is marked for deletion
		assertNull(PrefUtils.getDelScanDir(pref));
	}

	@Test
	public void uncheckingTheLastFolderLeavesNothingToScan() {
		PrefUtils.setScanDir(pref, "Music");
		ScanFolerListAdapter adapter = adapterWithFolders();

		// Clicking the only scanned folder unchecks it.
		adapter.clicked(0, child(adapter, "Music"));
		assertFalse(adapter.hasChecked());
		adapter.save();

		assertFalse(PrefUtils.isEnableScanDir(pref));
		assertEquals("", PrefUtils.getScanDir(pref));
		// only a folder that was scanned before is marked for deletion
		assertEquals("Music", PrefUtils.getDelScanDir(pref));
	}
}
