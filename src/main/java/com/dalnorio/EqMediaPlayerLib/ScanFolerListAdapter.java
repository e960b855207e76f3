/*
 * Builds and drives an expandable list for choosing which storage folders a media scan covers.
 * createAdapter finds storage roots and makes one group for each readable root, with that root's
 * immediate subfolders as its children. It then adds groups for custom paths read from preferences
 * and a final "add" row. Three lists share the same indexes and change together: group maps, child
 * lists, and a per-group flag set when anything in the group is checked. Clicks and the group
 * check boxes change check state and report hasChecked() to the listener; save() writes state
 * back, and addCustomPath/removeCustomPath edit both preferences and these lists.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class ScanFolerListAdapter extends BaseExpandableListAdapter{
	/**
	 * Each group or child map holds its single Item under this key, and getItem reads it back from
	 * there.
	 */
	private static final String KEY = "GROUP";
	/**
	 * Row kinds: TYPE_ITEM for storage roots and their subfolders, TYPE_CUSTOM_PATH for user-added
	 * paths, TYPE_ADD for the trailing add row.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_CUSTOM_PATH = 1;
	private static final int TYPE_ADD = 2;
	/**
	 * onCheckedChangeListener receives hasChecked() after every state change; onDispAddCustomPath
	 * fires when the add row is tapped; onCustomPath receives the path of a tapped custom row.
	 */
	public interface OnCheckedChangeListener {
		void onCheckedChangeListener(boolean isChecked);
		void onDispAddCustomPath();
		void onCustomPath(String dirName);
	}
	public static class Item {
		public Item(final String dirName, final boolean bChecked) {
			this.dirName = dirName;
			this.bChecked = bChecked;
			this.type = TYPE_ITEM;
		}
		/**
		 * Checked only when the name appears in the stored scan list, so a null list leaves every
		 * child unchecked.
		 */
		public Item(final String dirName, final ArrayList<String> list) {
			this.type = TYPE_ITEM;
			this.dirName = dirName;
			if(list == null) {
				this.bChecked = false;
			} else {
				this.bChecked = list.contains(dirName);
			}
		}
		/**
		 * Set to TYPE_ITEM by both constructors; callers overwrite it for custom and add rows.
		 */
		public int type;
		public String dirName;
		public boolean bChecked;
	}
	
	private ArrayList<Map<String, Item>> mGroupData;
	/**
	 * One child list per group, kept at the same index as mGroupData; custom and add groups get
	 * empty lists.
	 */
	private ArrayList<List<Map<String,Item>>> mChildData;
	private ArrayList<String> mList;
	private OnCheckedChangeListener mListener;
	private SharedPreferences mPref;
	private LayoutInflater mInflater;
	private Resources mRes;
	/**
	 * Per-group flag, true when the root or any of its children is checked; hasChecked and clicked
	 * rely on it staying index-aligned with mGroupData.
	 */
	private ArrayList<Boolean> mbCheckedList;

	/**
	 * Splits the colon-joined custom path preference and keeps only entries that exist and are
	 * readable. For example, "/a:/b" with /b gone yields ["/a"]. The stored string is not changed.
	 */
	public static ArrayList<String> getCustomStorageDirectories(SharedPreferences pref) {
		ArrayList<String> list = new ArrayList<String>();
		String str = PrefUtils.getCustomScanDir(pref);
		if(!TextUtils.isEmpty(str)) {
			String[] value = str.split(":");
			if(value != null) {
				for(int i=0; i<value.length; i++) {
					File file = new File(value[i]);
					if(file != null && file.exists() && file.canRead()) {
						list.add(value[i]);
					}
				}
			}
		}
		return list;
	}
	/**
	 * On KitKat and later, each external cache dir is turned into its storage root by cutting the
	 * package's cache suffix. For example, "/storage/sdcard1/Android/data/<package>/cache" becomes
	 * "/storage/sdcard1". If that gives any path, the result is returned at once and /proc/mounts
	 * is not read.
	 */
	@SuppressLint("NewApi")
	public static ArrayList<String> getStorageDirectories(Context context) {
		ArrayList<String> list = new ArrayList<String>();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			File[] dirs = context.getExternalCacheDirs();
			if(dirs != null) {
				for(int i=0; i<dirs.length; i++) {
					if(dirs[i] != null) {
						String path = dirs[i].getAbsolutePath();
						if(!TextUtils.isEmpty(path)) {
							list.add(path.replace("/Android/data/" + context.getPackageName() + "/cache", ""));
						}
					}
				}
			}
			if(list.size() > 0) {
				return list;
			}
		}

		// default
		String defPath = Environment.getExternalStorageDirectory().getPath();
		String defPathState = Environment.getExternalStorageState();
		// A read-only mount still counts, since folders there can be listed for scanning.
		boolean defavSDCard = (defPathState.equals(Environment.MEDIA_MOUNTED) || defPathState.equals(Environment.MEDIA_MOUNTED_READ_ONLY));
		if(defavSDCard){
			list.add(defPath);
		}

		// look for further mounted storage in /proc/mounts
		BufferedReader bufReader = null;
		try {
			bufReader = new BufferedReader(new FileReader("/proc/mounts"));
			String line="";
			while((line = bufReader.readLine()) != null) {
				// A /proc/mounts line reads "device mountpoint fstype options ...", so the first
				// token is skipped and the second is the mount point.
				if (line.contains("vfat") || line.contains("/mnt")) {
					StringTokenizer tokens = new StringTokenizer(line, " ");
					tokens.nextToken();
					String mount_point = tokens.nextToken();
					// Skips a mount point already collected, such as the default external storage
					// path added above.
					if (list.contains(mount_point)) {
						continue;
					}
					// Keeps only vold-managed block devices and leaves out secure, asec, obb,
					// device-mapper and tmpfs mounts; the directory must also exist and be
					// readable.
					if(line.contains("/dev/block/vold") && 
							!line.contains("/mnt/secure") &&
							!line.contains("/mnt/asec") &&
							!line.contains("/mnt/obb") &&
							!line.contains("/dev/mapper") &&
							!line.contains("tmpfs")){
						File file = new File(mount_point);
						if(file != null && file.exists() && file.canRead()) {
							list.add(mount_point);
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(bufReader != null) {
				try {
					bufReader.close();
				}
				catch (IOException e) {
				}
			}
		}
		return list;
	}
	/**
	 * Roots that are missing or unreadable get no group. A root's group is shown checked when
	 * scanning is enabled and no scan list is stored. Children are checked by membership in the
	 * stored list. For example, enabled with list [Music] gives an unchecked root with only the
	 * Music child checked.
	 */
	static public ScanFolerListAdapter createAdapter(Activity activity, SharedPreferences pref, OnCheckedChangeListener listener) {
		Context context = activity.getApplication();
		ArrayList<String> list = getStorageDirectories(context);
		ArrayList<Map<String, Item>> groupData = new ArrayList<Map<String, Item>>();
		ArrayList<List<Map<String, Item>>> childData = new ArrayList<List<Map<String, Item>>>();
		ArrayList<Boolean> bCheckedList = new ArrayList<Boolean>();
		ArrayList<String> scanDirList = null;
		int size = list.size();
		for(int i=0; i<size; i++) {
			boolean bChecked = false;
			String path = list.get(i);
			boolean bEnableScanDir;
			// The first root uses the preference keys without a path; every later root is keyed by
			// its own path.
			if(i == 0) {
				bEnableScanDir = PrefUtils.isEnableScanDir(pref);
				scanDirList = PrefUtils.getScanList(pref);
			} else {
				bEnableScanDir = PrefUtils.isEnableScanDir(pref, path);
				scanDirList = PrefUtils.getScanList(pref, path);
			}
			File file = new File(path);
			if(file != null && file.exists() && file.canRead()) {
				Map<String, Item> map = new HashMap<String, Item>();
				groupData.add(map);
				Item groupItem = new Item(path, bEnableScanDir && scanDirList == null);
				if(groupItem.bChecked) {
					bChecked = true;
				}
				map.put(KEY, groupItem);
				// listFiles returns null for an unreadable directory, which leaves the group
				// without children; plain files are skipped.
				File[] dirs = file.listFiles();
				List<Map<String, Item>> childList = new ArrayList<Map<String, Item>>();
				if(dirs != null) {
					for(File childFile : dirs) {
						if(childFile.isDirectory()) {
							Map<String, Item> curChildMap = new HashMap<String, Item>();
							childList.add(curChildMap);
							Item curItem = new Item(childFile.getName(), scanDirList);
							if(curItem.bChecked) {
								bChecked = true;
							}
							curChildMap.put(KEY, curItem);
						}
					}
				}
				childData.add(childList);
				bCheckedList.add(bChecked);
			}
		}
		// custom path
		list = getCustomStorageDirectories(pref);
		if(list != null) {
			size = list.size();
			for(int i=0; i<size; i++) {
				Map<String, Item> map = new HashMap<String, Item>();
				groupData.add(map);
				Item item = new Item(list.get(i), false);
				item.type = TYPE_CUSTOM_PATH;
				map.put(KEY, item);
				List<Map<String, Item>> childList = new ArrayList<Map<String, Item>>();
				childData.add(childList);
				bCheckedList.add(false);
			}
		}
		// add button
		Map<String, Item> map = new HashMap<String, Item>();
		groupData.add(map);
		Item item = new Item(context.getString(R.string.add_custom_path), false);
		item.type = TYPE_ADD;
		map.put(KEY, item);
		List<Map<String, Item>> childList = new ArrayList<Map<String, Item>>();
		childData.add(childList);
		bCheckedList.add(false);

		// scanDirList holds the list read for the last storage root in the loop. save() compares
		// each root's unchecked children against that root's own list, read again from pref.
		return new ScanFolerListAdapter(activity, pref, scanDirList, groupData, childData, bCheckedList, listener);
	}

	/**
	 * Stores the given lists without copying, so later toggles and insertions change the caller's
	 * objects too.
	 */
	public ScanFolerListAdapter(Activity activity, SharedPreferences pref,
			ArrayList<String> list,
			ArrayList<Map<String, Item>> groupData,
			ArrayList<List<Map<String, Item>>> childData,
			ArrayList<Boolean> bCheckedList,
			OnCheckedChangeListener listener) {
		mGroupData = groupData;
		mChildData = childData;

		mRes = activity.getResources();
		mInflater = LayoutInflater.from(activity);
		mPref = pref;
		mList = list;
		mbCheckedList = bCheckedList;
		mListener = listener;
	}
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mChildData.get(groupPosition).get(childPosition);
	}
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	@Override
	public boolean hasStableIds() {
		return true;
	}
	@Override
	public Object getGroup(int groupPosition) {
		return mGroupData.get(groupPosition);
	}
	@Override
	public int getChildrenCount(int groupPosition) {
		return mChildData.get(groupPosition).size();
	}
	/**
	 * Inflates the one row layout that both group and child rows use.
	 */
	public View newView(boolean bExpanded, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.scan_dir_list_item, parent, false);
		return view;
	}

	@Override
	public int getGroupCount() {
		return mGroupData.size();
	}
	
	public static class Holder {
		TextView customPathLabel;
		TextView textView;
		ImageView indicator;
		AppCompatCheckBox checked;
		View padding;
	}
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View view;
		Holder holder;
		// A new row caches its subviews in a Holder kept in the view's tag, so a recycled row
		// skips the findViewById calls.
		if(convertView == null) {
			view = newView(isExpanded, parent);
			holder = new Holder();
			holder.textView = (TextView) view.findViewById(R.id.name);
			holder.customPathLabel = (TextView) view.findViewById(R.id.custom_path);
			holder.indicator = (ImageView) view.findViewById(R.id.indicator);
			holder.checked = (AppCompatCheckBox) view.findViewById(R.id.checked);
			holder.checked.setVisibility(View.VISIBLE);
			holder.padding = (View) view.findViewById(R.id.paddingView);
			Theme.setTextColor(holder.textView, Theme.TYPE_NORMAL);
			Theme.setTextColor(holder.customPathLabel, Theme.TYPE_NORMAL);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (Holder)(view.getTag());
		}
		// Set on every bind because a recycled row may now show a different group, and
		// mCheckBoxListener reads this tag.
		holder.checked.setTag(groupPosition);
		holder.padding.setVisibility(View.GONE);
		holder.indicator.setVisibility(View.VISIBLE);
		Item item = getItem(getGroup(groupPosition));
		switch(item.type) {
		case TYPE_ITEM:
			// A root with no subfolders hides the arrow but keeps its space, so text stays
			// aligned.
			if(getChildrenCount(groupPosition) == 0) {
				holder.indicator.setVisibility(View.INVISIBLE);
			} else {
				holder.indicator.setVisibility(View.VISIBLE);
				holder.indicator.setImageResource(isExpanded?R.drawable.down:R.drawable.right);
			}
			Theme.setImageViewColor(holder.indicator);
			break;
		case TYPE_CUSTOM_PATH :
		case TYPE_ADD:
			holder.indicator.setVisibility(View.INVISIBLE);
			break;
		}
		setView(holder, item, true);
		return view;
	}
	/**
	 * Attached only to group check boxes, in setView; child boxes never get a listener.
	 */
	private CompoundButton.OnCheckedChangeListener mCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			int pos =(Integer)buttonView.getTag();
			toggleParent(pos);
		}
	};
	private void toggleParent(int groupPosition) {
		Item item = getItem(getGroup(groupPosition));
		toggleParent(groupPosition, item);
	}
	/**
	 * Flips the root and copies its state into the group flag. Checking a root clears all of its
	 * children, because a checked root stands for the whole root; unchecking leaves the children
	 * unchecked.
	 */
	private void toggleParent(int groupPosition, Item item) {
		if(item != null) {
			item.bChecked = !item.bChecked;
			mbCheckedList.set(groupPosition, item.bChecked);
			if(item.bChecked) {
				int childSize = getChildrenCount(groupPosition);
				for(int i=0; i<childSize; i++) {
					Item curChildItem = getItem(getChild(groupPosition, i));
					if(curChildItem != null) {
						curChildItem.bChecked = false;
					}
				}
			}
			mListener.onCheckedChangeListener(hasChecked());
			notifyDataSetChanged();
		}
	}
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View view;
		Holder holder;
		// The child check box is neither clickable nor focusable, so taps reach the row and go
		// through clicked() rather than the box.
		if(convertView == null) {
			view = newView(isLastChild, parent);
			holder = new Holder();
			holder.textView = (TextView) view.findViewById(R.id.name);
			holder.customPathLabel = (TextView) view.findViewById(R.id.custom_path);
			holder.indicator = (ImageView) view.findViewById(R.id.indicator);
			holder.checked = (AppCompatCheckBox) view.findViewById(R.id.checked);
			holder.checked.setVisibility(View.VISIBLE);
			holder.checked.setFocusable(false);
			holder.checked.setClickable(false);
			holder.padding = (View) view.findViewById(R.id.paddingView);
			Theme.setTextColor(holder.textView, Theme.TYPE_NORMAL);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (Holder)(view.getTag());
		}
		holder.padding.setVisibility(View.VISIBLE);
		holder.indicator.setVisibility(View.INVISIBLE);
		setView(holder, getItem(getChild(groupPosition, childPosition)), false);
		return view;
	}
	private Item getItem(Object obj) {
		return obj == null ? null : ((Map<String, Item>)obj).get(KEY);
	}
	/**
	 * Add rows show only text, custom rows show the custom label without a box, and storage rows
	 * show a check box.
	 */
	private void setView(Holder holder, Item item, boolean bGroup) {
		if(item != null) {
			holder.textView.setText(item.dirName);
			if(item.type == TYPE_ADD) {
				holder.customPathLabel.setVisibility(View.GONE);
				holder.checked.setVisibility(View.GONE);
			} else if(item.type == TYPE_CUSTOM_PATH) {
				holder.customPathLabel.setVisibility(View.VISIBLE);
				holder.checked.setVisibility(View.GONE);
			} else {
				holder.customPathLabel.setVisibility(View.GONE);
				holder.checked.setVisibility(View.VISIBLE);
				if(bGroup) {
					// The listener is removed before setChecked so that binding a recycled row
					// does not fire toggleParent; it is then put back.
					holder.checked.setOnCheckedChangeListener(null);
				}
				holder.checked.setChecked(item.bChecked);
				if(bGroup) {
					holder.checked.setOnCheckedChangeListener(mCheckBoxListener);
				}
			}
		}
	}
	/**
	 * Returns true when the tap was handled here. For a root with subfolders it returns false and
	 * changes nothing.
	 */
	public boolean groupClicked(int groupPosition) {
		boolean ret = false;
		Item item = getItem(getGroup(groupPosition));
		if(item != null) {
			if(item.type == TYPE_ADD) {
				mListener.onDispAddCustomPath();
				ret = true;
			} else if(item.type == TYPE_CUSTOM_PATH) {
				mListener.onCustomPath(item.dirName);
				ret = true;
			} else if(getChildrenCount(groupPosition) <= 0) {
				toggleParent(groupPosition, item);
				ret = true;
			}
		}
		return ret;
	}
	/**
	 * Flips one child and keeps the group flag in step. If that child was the last one checked,
	 * the flag is cleared; for example, children A and B with only A checked lose the flag when A
	 * is unticked. Any exception is caught and ignored.
	 */
	public void clicked(int groupPosition, int childPosition) {
		try {
			Item item = getItem(getChild(groupPosition, childPosition));
			if(item != null) {
				item.bChecked = !item.bChecked;
				boolean bParentChecked = mbCheckedList.get(groupPosition);
				if(item.bChecked && !bParentChecked) {
					mbCheckedList.set(groupPosition, true);
				} else if(!item.bChecked && bParentChecked) {
					boolean bOtherChecked = false;
					int childSize = getChildrenCount(groupPosition);
					for(int i=0; i<childSize; i++) {
						Item curItem = getItem(getChild(groupPosition, i));
						if(curItem.bChecked) {
							bOtherChecked = true;
							break;
						}
					}
					if(!bOtherChecked) {
						mbCheckedList.set(groupPosition, false);
					}
				}
				// Any child change unchecks the root, since a checked root and checked children
				// are never both shown.
				item = getItem(getGroup(groupPosition));
				if(item != null) {
					item.bChecked = false;
				}
				mListener.onCheckedChangeListener(hasChecked());
				notifyDataSetChanged();
			}
		} catch(Exception e) {
		}
	}
	/**
	 * Any custom path group makes the result true, whatever its check state; otherwise it is true
	 * if any group flag is set.
	 */
	public boolean hasChecked() {
		for(int i=0, len= getGroupCount(); i<len; i++) {
			Item item = getItem(getGroup(i));
			if(item != null && item.type == TYPE_CUSTOM_PATH) {
				return true;
			}
		}
		for(int i=0, len=mbCheckedList.size(); i<len; i++) {
			if(mbCheckedList.get(i)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * For a checked root, scanning is enabled and both the scan list and the delete list are
	 * cleared. Otherwise, checked children are joined with ',' into the scan list. An unchecked
	 * child goes into the delete list only if it was in its root's stored scan list, or if there is
	 * none. For example, with children A, B, C, A checked and the list [B], the scan list is "A"
	 * and the delete list is "B".
	 */
	public void save() {
		int groupSize = getGroupCount();
		StringBuilder buf = new StringBuilder();
		StringBuilder delBuf = new StringBuilder();
		for(int i=0; i<groupSize; i++) {
			String path;
			Item item = getItem(getGroup(i));
			// Group 0 is saved under the primary external storage directory rather than its
			// displayed name; later groups use dirName as the preference key.
			if(i == 0) {
				path = Environment.getExternalStorageDirectory().getAbsolutePath();
			} else {
				path = item.dirName;
			}
			if(item != null && item.bChecked) {
				if(i == 0) {
					PrefUtils.setEnableScanDir(mPref, true);
					PrefUtils.setScanDir(mPref, null);
					PrefUtils.setDelScanDir(mPref, null);
				} else {
					PrefUtils.setEnableScanDir(mPref, true,  path);
					// ルートは設定を全破棄
					PrefUtils.setScanDir(mPref, null, path);
					PrefUtils.setDelScanDir(mPref, null, path);
				}
			} else {
				boolean bScan = false;
				boolean bDel = false;
				buf.setLength(0);
				delBuf.setLength(0);
				// Each root's stored scan list is read again here, so the delete rule compares
				// against that root's own list.
				ArrayList<String> list = (i == 0) ? PrefUtils.getScanList(mPref) : PrefUtils.getScanList(mPref, path);
				int size = getChildrenCount(i);
				for(int j=0; j<size; j++) {
					item = getItem(getChild(i, j));
					if(item != null) {
						if(item.bChecked) {
							if(bScan) {
								buf.append(",");
							}
							buf.append(item.dirName);
							bScan = true;
						} else {
							boolean bAdd = false;
							if(list != null && list.contains(item.dirName)) {
								bAdd = true;
							} else if(list == null) {
								bAdd = true;
							}
							if(bAdd) {
								if(bDel) {
									delBuf.append(",");
								}
								delBuf.append(item.dirName);
								bDel = true;
							}
						}
					}
				}
				if(i == 0) {
					PrefUtils.setEnableScanDir(mPref, bScan);
					// The delete list is cleared when nothing qualifies, while the scan list is
					// written even when it is an empty string.
					PrefUtils.setDelScanDir(mPref, bDel ? delBuf.toString() : null);
					PrefUtils.setScanDir(mPref, buf.toString());
				} else {
					PrefUtils.setEnableScanDir(mPref, bScan,  path);
					PrefUtils.setDelScanDir(mPref, bDel ? delBuf.toString() : null, path);
					PrefUtils.setScanDir(mPref, buf.toString(), path);
				}
			}
		}
	}
	/**
	 * Appends the path to the colon-joined custom preference, for example "/a" plus "/b" gives
	 * "/a:/b". It then removes the path from the deleted-custom list and adds a checked custom
	 * group just before the add row. If no group exists at all, nothing is done.
	 */
	public void addCustomPath(String path) {
		Map<String, Item> map;
		Item item;
		int index = mGroupData.size()-1;
		if(index >= 0) {
			String str = PrefUtils.getCustomScanDir(mPref);
			if(!TextUtils.isEmpty(str)) {
				str = str + ":" + path;
			} else {
				str = path;
			}
			PrefUtils.setCustomScanDir(mPref, str);
			// 削除保存したのをdelCustomScanDirから取り除く
			str = PrefUtils.getDelCustomScanDir(mPref);
			if(!TextUtils.isEmpty(str)) {
				StringBuilder buf = new StringBuilder();
				String[] pathArray = str.split(":");
				boolean bExist = false;
				boolean bAppend = false;
				if(pathArray != null) {
					for(int i=0; i<pathArray.length; i++) {
						if(path.equals(pathArray[i])) {
							bExist = true;
						} else {
							if(bAppend) {
								buf.append(":");
							}
							bAppend = true;
							buf.append(pathArray[i]);
						}
					}
					// The deleted list is rewritten only when the path was in it, for example
					// "/x:/b" becomes "/x" when /b is added.
					if(bExist) {
						PrefUtils.setDelCustomScanDir(mPref, buf.toString());
					}
				}
			}
			
			map = new HashMap<String, Item>();
			item = new Item(path, true);
			item.type = TYPE_CUSTOM_PATH;
			map.put(KEY, item);
			mGroupData.add(index, map);
			List<Map<String, Item>> childList = new ArrayList<Map<String, Item>>();
			mChildData.add(index, childList);
			// The new group's flag is false; hasChecked still reports true because a custom path
			// now exists.
			mbCheckedList.add(false);
			mListener.onCheckedChangeListener(hasChecked());
			notifyDataSetChanged();
		}
	}
	/**
	 * Drops every copy of the path from the custom preference and every matching custom group,
	 * then records the path once in the deleted-custom list.
	 */
	public void removeCustomPath(String path) {
		Item item;
		if(TextUtils.isEmpty(path)) {
			return;
		}
		String str = PrefUtils.getCustomScanDir(mPref);
		if(TextUtils.isEmpty(str)) {
			return;
		}
		String[] pathArray = str.split(":");
		boolean bAppend = false;
		StringBuilder buf;
		if(pathArray == null) {
			return;
		}
		buf = new StringBuilder();
		for(int i=0; i<pathArray.length; i++) {
			if(!path.equals(pathArray[i])) {
				if(bAppend) {
					buf.append(":");
				}
				bAppend = true;
				buf.append(pathArray[i]);
			}
		}
		PrefUtils.setCustomScanDir(mPref, buf.toString());
		// mGroupDataから削除
		for(int i=mGroupData.size()-1; i>=0; i--) {
			item = getItem(getGroup(i));
			if(item != null && item.type == TYPE_CUSTOM_PATH && item.dirName.equals(path)) {
				mGroupData.remove(i);
				mChildData.remove(i);
				mbCheckedList.remove(i);
			}
		}
		buf.setLength(0);
		str = PrefUtils.getDelCustomScanDir(mPref);
		// Adds the path only when absent, for example "/x" becomes "/x:/b", while "/x:/b" stays
		// the same.
		if(TextUtils.isEmpty(str)) {
			buf.append(path);
		} else {
			pathArray = str.split(":");
			boolean bExisted = false;
			boolean bAppend2 = false;
			for(int i=0; i<pathArray.length; i++) {
				if(path.equals(pathArray[i])) {
					bExisted = true;
				}
				if(bAppend2) {
					buf.append(":");
				}
				buf.append(pathArray[i]);
				bAppend2 = true;
			}
			if(!bExisted) {
				if(bAppend2) {
					buf.append(":");
				}
				buf.append(path);
			}
		}
		PrefUtils.setDelCustomScanDir(mPref, buf.toString());
		
		mListener.onCheckedChangeListener(hasChecked());
		notifyDataSetChanged();
	}
}
