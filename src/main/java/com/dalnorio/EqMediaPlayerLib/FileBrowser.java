/*
 * Shows a folder browser over device storage. With no current folder it lists the enabled storage
 * roots and custom scan paths. Inside a folder it combines a file-system listing with a
 * media-store query for that folder's direct children. Navigation updates mCurrentPath and
 * mHierarchy, then moveDir and refreshDir either rebuild the root list or restart loader 0, whose
 * onLoadFinished refills the adapter. Media files on disk are matched by name to query rows, and
 * unmatched ones lead to a scan prompt; endScan then reloads the folder. When ads are on, ad rows
 * take positions 0, 11, 22 and so on, and getCorrectIndex maps the other rows back to data
 * indices.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnorio.EqMediaPlayerLib.dialog.DeleteDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.ListDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.MsgDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.PlaylistDlg;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FileBrowser extends BaseFragment 
	implements  LoaderManager.LoaderCallbacks<Cursor>, MsgDlg.OnMsgListener, MainActivity.OnBackKeyListener, ListDlg.SelectListener {
    /**
     * Columns are read by index in onLoadFinished: 0 media id, 1 title, 2 artist, 4 album id, 5
     * full file path, 7 audio flag, 8 thumbnail path. Inserting or reordering entries here shifts
     * every one of those reads.
     */
    private String[] 	mCols = {
			"_id",
			"title",
			"artist",
			"duration",
			"album_id",
			"_data",
			"mime_type",
			"_is_audio",
			"v_thumb"		//サムネール取得用
	};
    /**
     * Folder just left by moveParent; the next onLoadFinished scrolls near its row and then clears
     * this.
     */
    private String 		mPrevChildPath;
    /**
     * Storage roots shown on the top screen, in display order. A tapped storage row indexes into
     * this list through getCorrectIndex.
     */
    private ArrayList<RootPath> mRootPaths;
    private FileBrowserAdapter	mAdapter;
    /**
     * Folder names allowed at hierarchy 1, taken from the chosen root's scan list; null means no
     * filtering. While it is non-null at hierarchy 1, loose files in the root are not listed.
     */
    private ArrayList<String> 	mScanDirs;
    /**
     * Absolute path of the shown folder, without a trailing slash; null means the storage root
     * list. The toolbar title, back navigation and the loader query all follow it.
     */
    private String		mCurrentPath;
	protected RecyclerViewFastScroller 	mFastScroller;	
	private SharedPreferences	mPref;
	private RecyclerView 		mRecyclerView;
 	private TextView 			mTextView;
 	private AppBarLayout 		mAppBarLayout;
  	private View 				mProgress;
  	/**
  	 * Runs the scan prompt as a later message on the main thread, after onLoadFinished has
  	 * returned.
  	 */
  	private Handler				mHandler = new Handler();
  	/**
  	 * Depth below the root list: 0 on the root list, 1 inside a storage root, plus one per
  	 * sub-folder. Only level 1 applies the mScanDirs filter.
  	 */
  	private int					mHierarchy = 0;
 	/**
 	 * When true, list building, getCorrectIndex and getItemCount reserve ad rows.
 	 */
 	private boolean        		mbHasAds = false;

  	/**
  	 * Row kinds stored in Item.type. TYPE_NO_SCAN_FILE marks a media file on disk with no matching
  	 * media-store row, and TYPE_ADS rows carry no data.
  	 */
  	public final static int 	TYPE_DIR = 0;
  	public final static int 	TYPE_AUDIO = 1;
	public final static int 	TYPE_VIDEO = 2;
  	public final static int 	TYPE_PARENT = 3;
 	public final static int 	TYPE_NO_SCAN_FILE = 4;
 	public final static int		TYPE_STORAGE = 5;
 	public final static int		TYPE_ADS = 6;
 	
	@Override
	 public void onSaveInstanceState(Bundle outState) {
		 // These are read back at the end of onCreate, after the preference path is applied, so
		 // they win when the fragment is recreated.
		 outState.putInt("hierarchy", mHierarchy);
		 outState.putInt("top", mListTopPos);
		 outState.putString("prevPath", mPrevChildPath);	
		 outState.putStringArrayList("scan", mScanDirs);		 
	     super.onSaveInstanceState(outState);
	 }
  	

	@Override
	public void onDestroy() {
		super.onDestroy();
		mRecyclerView = null;
		mAdapter = null;
		mTextView = null;
		mProgress = null;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Context context = getActivity().getApplication();
		// Built after onCreateView has set mRecyclerView and reused for every folder; each load
		// clears and refills it.
		mAdapter = new FileBrowserAdapter(context, R.layout.dir_item);
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.addItemDecoration(new ListBase.DividerItemDecoration(getResources()));		
	    // The fast scroller exists only on supported SDK versions, so it may be null; it starts
	    // hidden.
	    if (mFastScroller != null) {	 	   
	      mFastScroller.setRecyclerView(mRecyclerView);
	      mFastScroller.setVisibility(View.GONE);	 
	    }
	    mbFirst = true;

		// Restores a top position from saved state or from before a folder change.
		if (mListTopPos >= 0) {
			ListBase.setSelection(mRecyclerView, mListTopPos);  
		}
		
	}
  	
    @Override
	public void onStartLoader(){
    	// Loading starts from whatever mCurrentPath holds now: the root list when null, otherwise
    	// loader 0 for that folder.
    	refreshDir();
	}
     
	@Override
	 public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
		Context context = getActivity().getApplication();
		mPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Read once here; ad layout follows this flag for the fragment's lifetime.
		mbHasAds = (((MainActivity)getActivity()).hasAds()); 

		
		// 前回のパス取得
		mCurrentPath = PrefUtils.getFileBrowserCurrentPath(mPref);
		// A stored path is kept only if it still exists on disk; otherwise the browser opens on
		// the root list.
		if (TextUtils.isEmpty(mCurrentPath)) {
			mCurrentPath = null;
		} else {
			File file = new File(mCurrentPath);
			if (file == null || !file.exists()) {
				mCurrentPath = null;
			}
			
		}
		
		// ストレージディレクトリ取得！
		ArrayList<String> paths = ScanFolerListAdapter.getStorageDirectories(context);
		boolean bAdd;
		int size = paths.size();
		mRootPaths = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			String path = paths.get(i);
			// The first storage directory uses the enable flag and scan list keys without a path,
			// and it is the only entry marked bRoot.
			if (i == 0) {
				bAdd = PrefUtils.isEnableScanDir(mPref);
			} else {
				bAdd = PrefUtils.isEnableScanDir(mPref, path);
			}
			if (bAdd) {
				mRootPaths.add(new RootPath(path, i == 0));	
			}
		}
		
		// ユーザがカスタムしたパスを追加
		ArrayList<String> customPaths = ScanFolerListAdapter.getCustomStorageDirectories(mPref);
		// Custom paths are listed after the storage directories when the stored list is non-null,
		// and are never marked bRoot.
		if (customPaths != null) {
			size = customPaths.size();
			for (int i = 0; i < size; i++) {
				mRootPaths.add(new RootPath(customPaths.get(i), false));
			}
		}
		
		// The restored folder must start with one of the roots just built. The first such root
		// decides the hierarchy and the scan filter.
		if (mCurrentPath != null) {
			boolean bIncludeCurrentPath =  false;
			size = mRootPaths.size();
			for (int i = 0; i < size; i++) {
				if (mCurrentPath.startsWith(mRootPaths.get(i).path)) {
					bIncludeCurrentPath = true;
					// As when the folder is reached from its root: the root itself is hierarchy 1,
					// and the root's scan list filters its top folders.
					RootPath root = mRootPaths.get(i);
					// For root /sdcard and path /sdcard/Music, the remainder "/Music" splits into
					// two parts, giving 2. When the path equals the root, the empty remainder
					// splits into one part, giving 1.
					mHierarchy = mCurrentPath.substring(root.path.length()).split("/").length;
					mScanDirs = root.bRoot ? PrefUtils.getScanList(mPref) : PrefUtils.getScanList(mPref, root.path);
					break;
				}
			}
			if (!bIncludeCurrentPath) {
				// ストレージ、カスタムパスが削除されたらディレクトリも有効にしない
				mCurrentPath = null;	
			}

		}
		
		// Saved state is applied last, overriding the hierarchy and scan list worked out above.
		if (savedInstanceState !=null) {
			mHierarchy = savedInstanceState.getInt("hierarchy");
			mListTopPos = savedInstanceState.getInt("top");		 
			mScanDirs = savedInstanceState.getStringArrayList("scan");	
			mPrevChildPath = savedInstanceState.getString("prevPath");		
		}
		
	 }
	 
	
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	     View v = inflater.inflate(R.layout.recyclerview, container, false);
	     Theme.setRootViewBgColor(v);
	     
	   	 setToolbar(v);
		 mAppBarLayout = (AppBarLayout)v.findViewById(R.id.app_bar_layout);
	     // The navigation icon goes to the parent while a folder is shown; on the root list it
	     // calls the activity's toggle.
	     setClickedNavigationListener(new OnClickedNavigationListener() {
			@Override
			public void onClickedNavigation() {
				if (getActivity() != null) {
					if (isBackNavigation()) {
						moveParent();
					} else {
						((MainActivity)getActivity()).toggle();
					}
				}
			} 
		});  
	     mRecyclerView = (RecyclerView)v.findViewById(R.id.recycler_view);
	 	// On other SDK versions mFastScroller stays null, so later uses check it first.
	 	if (RecyclerViewFastScroller.isSupportSDKVersion()) {
			mFastScroller = (RecyclerViewFastScroller)v.findViewById(R.id.fastscroller);
			mFastScroller.setViewsToUse(Theme.getRecyclerFastScrollerTheme(), R.id.fastscroller_bubble, R.id.fastscroller_handle);
	 	} 	
        mProgress = v.findViewById(R.id.progressbar);
        Theme.setProgressBgColor(mProgress);
        mTextView = (TextView)v.findViewById(R.id.text);
	    return v;
	 }
	 
	 /**
	  * バックするかどうか
	  */
	 @Override
	 protected boolean isBackNavigation() {
		 // True whenever a folder is shown, which turns the navigation icon into a move to the
		 // parent.
		 return mCurrentPath != null;
	 }
	 
	 /**
	  * Toolbarのタイトル
	  */ 
	 @Override
	 protected void setTitle(Toolbar toolbar) {
		 // The root list shows a fixed label, and a folder shows its full absolute path.
		 if (mCurrentPath == null) {
			 toolbar.setTitle(R.string.folder);
		 } else {
			 toolbar.setTitle(mCurrentPath); 
		 }
	 } 
	  
	 /**
	  *	メニューで選択されたとき 
	  */
	 private void onClickedMore(int position) {
		// Only audio and video rows get a menu. The dialog returns the chosen index to
		// onSelectListDlg, so the order of these arrays must match its switch cases.
		if (getActivity() == null || mAdapter == null) {
			return;
		}
		Item item = mAdapter.getItem(position);
		if (item == null) {
			return;
		}		
		
		int type = item.type;
		if (type == TYPE_AUDIO || type == TYPE_VIDEO) {
			int list[];
			 if (type == TYPE_AUDIO) {
				 list = new int[] {
							 R.string.play_selection, 
							 R.string.add_to_playlist,
							 R.string.delete_item,
							 R.string.search_title, 
							 R.string.edit_tag,
							 R.string.tag_encoding,
							 R.string.lyrics,
				 };
			 } else {
				 // Video rows get only the first three actions, so onSelectListDlg can only
				 // receive cases 0 to 2 for them.
				 list = new int[] {
						 R.string.play_selection, 
						 R.string.add_to_playlist,
						 R.string.delete_item,
				 };
			 }
			 
			 // The row becomes the stored top position, so later restores of the list return to
			 // it.
			 mListTopPos = position;
			 ListDlg dlg = ListDlg.newInstance(item.name, position, list);
			 dlg.setTargetFragment(this, 0);
			 showDialog(dlg, "list");		
		}

	 }

	  
      @Override
	  public void onSelectListDlg(int which, int position) {
    		// which is the index into the menu array from onClickedMore. The row is looked up
    		// again with a null check, because getItem returns null for a position no longer in
    		// range.
    		if (mAdapter == null || !isAdded()) {
    			return;
    		}
    		Item item;
    		DeleteDlg delDlg;
    		switch (which) {
    			case 0:
    				play(position);
    				break;
    			case 1:
    				item = mAdapter.getItem(position);
    				if (item != null) {
        		 		PlaylistDlg dlg = PlaylistDlg.newInstance(PlaylistDlg.TYPE_SONG, item.mediaID);
        		 		showDialog(dlg, "pl");
    				}
    				break;
    			case 2:
    				item = mAdapter.getItem(position);
    				if (item != null) {
    					delDlg = DeleteDlg.newInstance((item.type == TYPE_AUDIO ? DeleteDlg.TYPE_SONG : DeleteDlg.TYPE_VIDEO), item.mediaID, item.name);
    					showDialog(delDlg, "del");
    				}
    				break;
    			case 3: //search
    				item = mAdapter.getItem(position);
    				if (item != null) {
    					doSearch(item.song, item.artist);
    				}
    				break;
    			// Indices 4 and 5 both open the tag editor, and the last argument is true only for
    			// the tag-encoding entry. The file path is rebuilt from the current folder and the
    			// item name.
    			case 4: //tag editor
    			case 5: //tag editor(force load)
    				item = mAdapter.getItem(position);
    				if (item != null) {
    					((MainActivity)getActivity()).dispTagEditor(item.mediaID, mCurrentPath + "/" + item.name, false, (which == 5 ? true : false));
    				}
    				break;	
    			case 6: //lyrics
    				item = mAdapter.getItem(position);
    				if (item != null) {
    					((MainActivity)getActivity()).dispLyrics(item.name, item.artist, item.path, false, false);
    				}
    				break;		
    			default:
    				break;
    		}
	  }
	 
	// 標準検索
	private void doSearch(String title, String artist) {
		if (getActivity() == null) {
			return;
		}
		Intent i = new Intent();
		i.setAction(android.provider.MediaStore.INTENT_ACTION_MEDIA_SEARCH);
		i.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
		String query;
		// An artist of "<unknown>" is left out, so the query is the title alone with no artist
		// extra. Otherwise the query is "artist title".
		if ("<unknown>".equals(artist)) {
			query = title;	
		} else {
			query = artist + " " + title;
			i.putExtra(android.provider.MediaStore.EXTRA_MEDIA_ARTIST, artist);
		}
		i.putExtra(android.provider.MediaStore.EXTRA_MEDIA_FOCUS, "audio/*");
		String titleString = getString(R.string.mediasearch, title);
		i.putExtra("query", query);
		startActivity(Intent.createChooser(i, titleString));					
	}
	
	
	  // 再生開始
	  private void play(int position) {
		  	if (mAdapter == null) {
		  		return;
		  	}
			// The queue holds every audio and video row in list order, and playPos is the tapped
			// row's index within it. For rows [ad, ../, dir, songA, videoB] and position 4, the
			// queue is [A, B] and playPos is 1. A non-media position leaves playPos at 0.
			int size = mAdapter.getItemCount();
			ArrayList<Long> list = new ArrayList<Long>();
			int i;
			int playPos = 0;
			int count = 0;
			Item item;
			for (i = 0; i < size; i++) {
				item = mAdapter.getItem(i);
				if (item.type == TYPE_AUDIO || item.type == TYPE_VIDEO) {
					list.add(item.mediaID);
					if (position == i) {
						playPos = count;
					}
					count++;		
				}
		    }
			
			size = list.size();
			// Nothing is played when the folder holds no scanned media.
			if (size != 0) {
				long songList[] = new long[size];
				for (i = 0; i < size; i++) {
					songList[i] = list.get(i);
				}
				playAll(songList, playPos);
			}
	  }
	
	

	// フォルダ移動
	 private void moveDir() {
		 // Called after mCurrentPath and mHierarchy change. It re-expands the app bar and
		 // refreshes the title and back arrow from the new path before reloading.
		 if (mAppBarLayout != null) {
			mAppBarLayout.setExpanded(true);
		 }
		 if (mToolbar  != null) {
			 setTitle(mToolbar);	
			 setBackNavigation(isBackNavigation());
		 }
		 refreshDir();

	 }
	 
	 // 再生状態変更
	 @Override
	 protected void onChangedPlay(PlayerService.PlayerIF service) {
		 // Rebinding every row updates the play indicators, which compare each row's media id with
		 // the playing one.
		 if (mAdapter != null) {
			 mAdapter.notifyDataSetChanged();
		 }
	 }

	  
	  private void refreshDir() {
		  // A null path builds the root list at once. Otherwise loader 0 is restarted, so
		  // onCreateLoader runs again with the new path.
		  if (mCurrentPath == null) {
			  createRootPaths();
		  } else {
			   getLoaderManager().restartLoader(0, null, this);
		   }
	  }
		
	  
	   // 最初のディレクトリ画面
	  private void createRootPaths() {
		  	// On the root list the back key listener is removed. Loader 0 is destroyed so no
		  	// folder result arrives after the root rows are added.
		  	mHierarchy = 0;
		  	if (getActivity() != null) {
		  		((MainActivity)getActivity()).setBackKeyListener(null);
		  	}
		    mAdapter.clear();
			if (isAdded()) {
				getLoaderManager().destroyLoader(0);
			}
			int size = mRootPaths.size();
			// With no enabled storage and no custom path, a message replaces the list.
			if (size == 0) {
				// 何もストレージがない
				mRecyclerView.setVisibility(View.GONE);
				mTextView.setVisibility(View.VISIBLE);
				mTextView.setText(R.string.no_storage);
			} else {
				mTextView.setVisibility(View.GONE);
				mRecyclerView.setVisibility(View.VISIBLE);
				// With ads, the row count includes ad rows, and each row is either an ad or maps
				// to a root index. Three roots give four rows: an ad at 0 and roots 0 to 2 at rows
				// 1 to 3.
				if (mbHasAds) {
					 size = getItemCount(size); 
					 for (int i = 0; i < size; i++) {
						int pos = getCorrectIndex(i);
						if (pos < 0) {
							mAdapter.add(new Item("", TYPE_ADS));
						} else {
							mAdapter.add(new Item(mRootPaths.get(pos).path, TYPE_STORAGE));
						}
					 }
				} else {
					 for (int i = 0; i < size; i++) {
						mAdapter.add(new Item(mRootPaths.get(i).path, TYPE_STORAGE));
					 }
				}
				
				
			}
			mAdapter.notifyDataSetChanged();
	  }

	  // 広告分を考慮したリストサイズ取得
	  private int getItemCount(int count) {
		  if (mbHasAds) {
			  // One ad per ten data rows, plus one. Ten roots give 10 / 10 + 1 = 2 ads and 12
			  // rows, with ads at rows 0 and 11.
			  int adCnt = count / 10 + 1;
			  count += adCnt;
		  } 
		  return count;
	  }
	  
	  // 広告分を考慮したリストポジション
	  private int getCorrectIndex(int position) {
			if (!mbHasAds) {
				return position;
			} 
			// A row whose index is a multiple of 11 is an ad, returned as -1. Any other row
			// subtracts the ads up to it: row 1 maps to 0, row 10 to 9, row 11 is an ad, and row
			// 12 maps to 12 - (1 + 1) = 10.
			return ((position % 11) == 0 ? -1 : position - (position / 11 + 1));
	  }
	  
	  
	  
	  //------------------------------------------------------ カーソル

	  @Override
	  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Reached only through refreshDir after mCurrentPath was checked as non-null; rows
			// come back sorted by full path.
			mProgress.setVisibility(View.VISIBLE);
			// '_' and '%' in folder names match themselves only.
			String like = mCurrentPath.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
			return new CursorLoader(getActivity().getApplication(), MediaStore.Media.EXTERNAL_CONTENT_URI,
		        		mCols, "_data LIKE ? ESCAPE '\\' AND _data NOT LIKE ? ESCAPE '\\'" ,
		        		new String[] { like + "/%", like + "/%/%" }, // 2番目、再帰防止
		        		"_data");
	 	}
	  
	  @Override
	  public void onLoaderReset(Loader<Cursor> loader) {
		  	// Hides the spinner when the loader is dropped, as when returning to the root list or
		  	// before a scan.
		  	mProgress.setVisibility(View.GONE);
	  } 
	  
	  @Override
	  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		  	// Inside a folder the back key moves up, so this fragment takes the back key listener
		  	// again.
		  	if (getActivity() != null) {
		  		((MainActivity)getActivity()).setBackKeyListener(this);
		  	}
		    mProgress.setVisibility(View.GONE);
	    	mTextView.setVisibility(View.GONE);
	    	mRecyclerView.setVisibility(View.VISIBLE);
	    	// The folder is read from the file system. listFiles gives null when it cannot be
	    	// read, leaving only the ad and parent rows.
	    	File path = new File(mCurrentPath);
			File[] dirs = path.listFiles();
			// count is the next row index. An ad is inserted whenever it reaches a multiple of 11,
			// which keeps rows aligned with getCorrectIndex and getItemViewType.
			int count = 0;
			mAdapter.clear();	
			
			if (mbHasAds) {
				mAdapter.add(new Item("", TYPE_ADS));
				++count;
			}
			mAdapter.add(new Item("../", TYPE_PARENT));
			++count;
			
			ArrayList<Item> files = new ArrayList<Item>();
			File entry;
			int fileNum = 0;
			int type;
			
			if (dirs != null) {
				// Sorted by path. Directories go into the adapter in this order as they are met,
				// and media files are collected and added after all of them.
				Arrays.sort(dirs);	
				for (int i = 0; i < dirs.length; i++) {
				       entry = dirs[i];
				       if (entry.isDirectory()) {
				    	   // At hierarchy 1 with a scan list, only listed folders are shown and
				    	   // plain files are skipped; at any other depth everything is shown.
				    	   if (mHierarchy != 1 || mScanDirs == null || mScanDirs.contains(entry.getName())) {
				    		   if (getCorrectIndex(count) < 0){
				    			   mAdapter.add(new Item("", TYPE_ADS));
				    			   ++count;
				    		   }
				    		   mAdapter.add(new Item(entry.getName(), TYPE_DIR));
				    		   ++count;
				    	   }
				       } else {
				       		if (mHierarchy != 1 || mScanDirs == null) {
				       			// Only files that MediaFile recognises become rows. Each starts as
				       			// unscanned and is counted in fileNum.
				       			type = MediaFile.getType(entry);
				       			if (type != MediaFile.TYPE_NONE) {
									++fileNum;
									files.add(new Item(entry.getName(), TYPE_NO_SCAN_FILE));
								}
				         	}
				       }
			    }
			}

			int size = files.size();
			String tmp;
			int idx;
			// Each query row is matched to a file row by the name after the last slash of its
			// path. A match turns the row into audio or video, fills its ids and tags, and takes
			// it out of fileNum.
			if (data != null) {
				if (data.moveToFirst()) {
					do {			
						tmp = data.getString(5);
						idx = tmp.lastIndexOf('/');
						if (idx >= 0) {
							tmp = tmp.substring(idx + 1);
						}
						for (int i = 0; i < size; i++) {
							Item item = files.get(i);
							if (tmp.equals(item.name)) {
								--fileNum;
								// An audio flag of 1 means audio; any other value is shown as
								// video.
								item.type = (data.getInt(7) == 1 ? TYPE_AUDIO : TYPE_VIDEO);
								item.mediaID = data.getLong(0);
								item.albumID = data.getLong(4);
								item.song = data.getString(1);
								item.artist = data.getString(2);
								item.thumbPath =  data.getString(8);
								item.path =  data.getString(5);
								break;
							}
						}
					} while (data.moveToNext());
				}
			}	
			
			// File rows follow the directories, again with an ad wherever the next row index is a
			// multiple of 11.
			for (int i = 0; i < size; i++) {
				if (getCorrectIndex(count) < 0){
	 				mAdapter.add(new Item("", TYPE_ADS));
	 				++count;
	 			}
				mAdapter.add(files.get(i));
	 			++count;
			}
			
			// 前回選択されていたディレクトリ
			if (!TextUtils.isEmpty(mPrevChildPath)) {
				 // The row for the folder just left is found by rebuilding its full path.
				 // mListTopPos is set one past that row and clamped to the last row, so a match at
				 // row 4 of 6 gives 5, and a match at row 5 also gives 5.
				 size = mAdapter.getItemCount();
				 Item item;
				 for (int i = 0; i < size; i++) {
					 item = mAdapter.getItem(i);
					 if (item != null) {
						if (mPrevChildPath.equals(mCurrentPath + "/" + item.name)) {
							mListTopPos = i + 1;
							if (mListTopPos >= size) {
								mListTopPos = size - 1;
							}
							break;
						}
					 }
				 }
			}
					
			// mListTopPos may come from the match above, a click, the menu or saved state.
			if (mRecyclerView != null) {
				ListBase.setSelection(mRecyclerView, mListTopPos);
			}
			mAdapter.notifyDataSetChanged();
			
			// Unscanned media gives one prompt for the whole folder, using the plural message for
			// two or more files. The posted runnable shows it only if the fragment is still added.
			if (fileNum > 0) {

				final boolean bPlural = (fileNum >= 2);
				mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (isAdded()) {
								MsgDlg dlg = MsgDlg.newInstance(MsgDlg.TYPE_CONFIRM, getString(bPlural ? R.string.confirm_scan_files_msg : R.string.confirm_scan_msg)); 
								dlg.setTargetFragment(FileBrowser.this, 0);
								showDialog(dlg, "scan");
							}
						}
					 }
				);
			}
			// Cleared so later reloads of the same folder, such as after a scan, keep their own
			// position.
			mPrevChildPath = null;
	  }
      @Override
      public void onClosedMsgDlg(boolean bOk) {
    	  	  // Both the folder prompt and the single-file prompt end here, and in either case OK
    	  	  // scans the whole current folder.
    	  	  if (isAdded()) {
    	  		  if (bOk) {
    	  			  // The loader is dropped before scanning. endScan then calls refreshDir,
    	  			  // which starts a fresh query on the same folder.
    	  			  getLoaderManager().destroyLoader(0);
    	  			  ((MainActivity)getActivity()).scan(mCurrentPath);
    	  		  }
    	  	  }
      }	  

      // スキャン終了
      @Override
      protected void endScan() {
    	  // Reloads what is shown: the root list, or the current folder with its new media rows.
    	  refreshDir();
      }
      
      @Override
      public void onResume() {
    	  super.onResume();
    	  // The listener is held only while resumed and onPause clears it, so back presses reach
    	  // this fragment only in the foreground.
    	  if (getActivity() != null) {
    	  		((MainActivity)getActivity()).setBackKeyListener(this);
    	  }
      }
      @Override
      public void onPause() {
    	  super.onPause();
       	  if (getActivity() != null) {
      		((MainActivity)getActivity()).setBackKeyListener(null);
       	  }     	  
      }

	  // 1つ上
	  private void moveParent() {
	     // On the root list there is no parent, so only the back key listener is dropped.
	     if (mCurrentPath == null || mRootPaths == null) {
			     if (getActivity() != null) {
			  	    ((MainActivity)getActivity()).setBackKeyListener(null);
			     }
			     return;
	      }
			// The folder being left is remembered so the parent listing can scroll back near it.
			mHierarchy--;
		  	mPrevChildPath = mCurrentPath;
	      int size =  mRootPaths.size();
	      for (int i = 0 ; i < size; i++) {
		    	 // Only an exact match with a root returns to the root list and clears the scan
		    	 // filter, and createRootPaths then resets the hierarchy to 0. Any deeper folder
		    	 // goes to its parent instead.
		    	 if (mCurrentPath.equals(mRootPaths.get(i).path)) {
		    		 // 指定パスの手前だったら最初のディレクトリ画面に戻る
		    		 mScanDirs = null;
					 mCurrentPath = null;
		    		 moveDir();
		    		 return;
		   	    }
	      }
	      // /sdcard/Music/Rock becomes /sdcard/Music.
	      mCurrentPath = new File(mCurrentPath).getParent();
	      moveDir();
	  };

	  // バックキーが押された
      @Override
      public void onBackKey() {
    	  moveParent();
      }
	  
	  @Override
	 public void onStop() {
		  super.onStop();
		  if (mPref != null) {
			  // Stores the shown folder, or null on the root list, so the next onCreate can reopen
			  // it.
			  PrefUtils.setFileBrowserCurrentPath(mPref, mCurrentPath);
		  }
	  }
	  
	  
	  //-------------------------------------------------------------------
	  //
	  //	adapter
	  //
	  //-------------------------------------------------------------------

	  public static class Item {
		    /**
		     * One of the TYPE_ constants. File rows change from TYPE_NO_SCAN_FILE to audio or
		     * video when matched to a query row.
		     */
		    int type;
		    /**
		     * Full file path from the query, set only on matched media rows.
		     */
		    String path;
	    	/**
	    	 * File or folder name in the current folder, the full root path for storage rows,
	    	 * "../" for the parent row and empty for ads; its first character feeds the
	    	 * fast-scroll bubble.
	    	 */
	    	String name;
	    	/**
	    	 * albumID and mediaID stay -1 until the row is matched to a query row.
	    	 */
	    	long albumID;
	    	long mediaID;
	    	String song;
	    	String artist;
	    	String thumbPath;
	    	Item(String name, int type) {
	    		this.name = name;
	    		this.type = type;
	    		this.albumID = -1L;
	    		this.mediaID =  -1L;
	    	}
      }
	  
	  private static class RootPath {
		  /**
		   * Absolute root folder; tapping its row copies this into mCurrentPath.
		   */
		  String path;
		  /**
		   * True only for the first storage directory, whose scan list is read without a path key.
		   */
		  boolean bRoot;
		  RootPath(String path, boolean bRoot) {
			  this.path = path;
			  this.bRoot = bRoot;
		  }
	  }	  

	   
	  public class FileBrowserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> 
	  	    implements RecyclerViewFastScroller.BubbleTextGetter{
		  	/**
		  	 * Rows in display order, ad rows included.
		  	 */
		  	private ArrayList<Item> mList;
		  	private int mLayoutID;
		  	private Context mContext;
		  	private Resources mRes;
		  	private final LayoutInflater mInflater;
		  	/**
		  	 * Used to inflate rows and to fill ad frames.
		  	 */
		  	private MainActivity	mMain;

			private final Object mLock = new Object();
			
			//インスタンス獲得
			public FileBrowserAdapter(Context context,
					 int layoutID) {
				
			    mLayoutID = layoutID;
			    mContext = context;
			    mRes = context.getResources();
			    // Built during onActivityCreated, while the fragment is attached, so getActivity
			    // gives the activity here.
			    mMain  = ((MainActivity)getActivity());
			    mInflater = LayoutInflater.from(mMain);
			    mList = new ArrayList<>();
		    }
		  

		    @Override
		    public int getItemViewType(int position) {
		    	// Uses the same ad rule as list building, so view type 1 gets the ad frame and
		    	// every other row gets type 2.
		    	return getCorrectIndex(position) == -1 ? 1 : 2;
		    }
		    
		    @Override    
			 public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
				RecyclerView.ViewHolder holder;
				View v;
				if (viewType == 1) {
					v = mInflater.inflate(R.layout.ads_frame, viewGroup, false);
					holder = new AdapterBase.AdsHolder(v);
				} else {
					v = mInflater.inflate(mLayoutID, viewGroup, false);
					// The holder is stored as the view's tag so the shared click listener can find
					// the row.
					v.setOnClickListener(mItemClickedListener);
					holder = new Holder(v);
					v.setTag(holder);
				}
			    return holder;
		    }
		
		   	@Override   
		    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
				Holder holder;
				Item item = mList.get(position);
   				// Ad rows have no Holder; they go to the activity and binding stops there.
   				if (item.type == TYPE_ADS) {
   					setAdsView(viewHolder, position);
   					return;
   				} else {
   					holder = (Holder)viewHolder;
   				}		        				
				// ViewHolderの中身を設定する
				switch (item.type) {
					case TYPE_AUDIO:
						holder.img.setImageResource(R.drawable.albumart_mp_unknown);
						holder.moreBtn.setVisibility(View.VISIBLE);
						setMoreListener(holder.moreBtn, position);
						Utils.setCacheAlbumArt(mContext, holder.img, item.albumID);
						holder.img.setScaleType(ImageView.ScaleType.FIT_CENTER);
						// mbPlaying and mMediaID describe current playback, and only the row with
						// the playing media id shows the indicator.
						if (mbPlaying && mMediaID == item.mediaID) {
							holder.playIndicator.setVisibility(View.VISIBLE);
						} else {
							holder.playIndicator.setVisibility(View.GONE);
						}
						break;
						
						
					case TYPE_VIDEO:
						holder.img.setImageResource(R.drawable.video_thumb_unknown);
						setMoreListener(holder.moreBtn, position);
						holder.moreBtn.setVisibility(View.VISIBLE);
						// Passes the media id, the path rebuilt from the current folder and the
						// stored thumbnail column.
						Utils.setThumbnail(mContext, holder.img, item.mediaID, mCurrentPath + "/" + item.name, item.thumbPath);
						holder.img.setScaleType(ImageView.ScaleType.FIT_CENTER);
						if (mbPlaying && mMediaID == item.mediaID) {
							holder.playIndicator.setVisibility(View.VISIBLE);
						} else {
							holder.playIndicator.setVisibility(View.GONE);
						}
						break;
				
					case TYPE_PARENT:
					case TYPE_DIR:
					case TYPE_STORAGE:
						holder.playIndicator.setVisibility(View.GONE);
						holder.moreBtn.setVisibility(View.GONE);
						holder.img.setImageResource(R.drawable.ic_menu_archive);
						holder.img.setScaleType(ImageView.ScaleType.CENTER);
						break;
					// Reached by TYPE_NO_SCAN_FILE rows, which show a warning icon and no menu.
					default:
						holder.img.setImageResource(R.drawable.warning);
						holder.img.setScaleType(ImageView.ScaleType.CENTER);
						holder.playIndicator.setVisibility(View.GONE);
						holder.moreBtn.setVisibility(View.GONE);
						Theme.setImageViewColor(holder.img);
						break;
				}
				holder.text.setText(item.name);
		    }
		   	
		   	 private void setAdsView(RecyclerView.ViewHolder holder, int position) {
		    	AdapterBase.AdsHolder adsHolder = (AdapterBase.AdsHolder)holder;
				mMain.setAds(adsHolder.adsLayout, position, false);
		    }
		   	private void setMoreListener(View v, int position) {
				// The row position is stored when the row is bound and read back on click;
				// notifyDataSetChanged after each rebuild binds it again.
				v.setTag(position);
		 		v.setOnClickListener(new View.OnClickListener() {
		 			@Override
		 			public void onClick(View v) {
		 				onClickedMore((Integer)v.getTag());
		 			}
		 		});
		   	} 
		   
		   @Override
		   public int getItemCount() {
		        return mList.size();
		   }
		
		   
		   
		   public Item getItem(int position) {
		     	// Out-of-range positions give null, which callers check.
		     	return (position >= 0 && position < mList.size() ? mList.get(position) : null);
		   }
		   
		  
		   private class Holder extends RecyclerView.ViewHolder {
			  	TextView text;
			  	ImageView img;
			  	ImageButton moreBtn;
			  	ImageView playIndicator;		
			  	 ViewGroup adsLayout;
			  	 ViewGroup itemLayout;
			  	public Holder(View v) {	         
			  			super(v);
						text = (TextView)v.findViewById(R.id.title);
						img = (ImageView)v.findViewById(R.id.albumArt);
						playIndicator = (ImageView) v.findViewById(R.id.play_indicator);
						// The play indicator opens the player screen, but only while the fragment
						// is added.
						playIndicator.setOnClickListener(new View.OnClickListener() {
							  @Override
							  public void onClick(View v) {
								  if(isAdded()) {
									  ((MainActivity)getActivity()).dispPlayer(false);
								  }
							  }
						});		
						moreBtn  = (ImageButton)v.findViewById(R.id.moreBtn);
						Theme.setTextColor(text, Theme.TYPE_NORMAL);
						// The overflow icon follows the dark theme flag.
						moreBtn .setImageResource(Theme.sbDarkTheme ? R.drawable.ic_action_overflow : R.drawable.ic_action_overflow_dark);
						Theme.setImageViewColor(moreBtn );
				}
		    }
		   
			private View.OnClickListener mItemClickedListener = new View.OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 Holder holder = (Holder)v.getTag();
		    		 // The position is read at click time, so it reflects the rows as they are
		    		 // laid out now.
		    		 final int itemPosition = holder.getLayoutPosition();
		    		 final Item item = mList.get(itemPosition);
		    		 final Holder tmp = holder;
		    		 onItemClicked(tmp, item, itemPosition);
			     }
			};		    

		    private void onItemClicked(Holder holder, Item item, int position) {	
		    	// The clicked row becomes the top position, and entering a folder resets it to 0.
		    	mListTopPos = position;
		    	switch (item.type) {
			       case TYPE_PARENT:
			    	   moveParent();
					break;
			   	   case TYPE_DIR:
			   	    	mHierarchy++;
			   	    	// mCurrentPath has no trailing slash, so a slash and the name are
			   	    	// appended.
			   	    	mCurrentPath += "/" + item.name;
			   	    	mListTopPos = 0;
						moveDir();
						break;			   
						
			   	   case TYPE_NO_SCAN_FILE:
			   					// A single unscanned file still leads to a scan of the whole
			   					// folder through onClosedMsgDlg.
			   					MsgDlg dlg = MsgDlg.newInstance(MsgDlg.TYPE_CONFIRM, getString(R.string.confirm_scan_file_msg)); 
			 					 dlg.setTargetFragment(FileBrowser.this, 0);
			 					 showDialog(dlg, "scan");
			   				break;	
			   				
			   	   case TYPE_AUDIO:
			   	   case TYPE_VIDEO:
				      	play(position);
				      	break;
				      	
			   	   case TYPE_STORAGE:
			   		    // ストレージ
			   		  	int size = mRootPaths.size();
						// The row index is mapped past the ad rows to a root index, and
						// out-of-range rows are ignored. That root's scan list becomes the filter
						// for its top-level folders.
						int i = getCorrectIndex(position);
						if (i >= 0 && i < size) {
							mHierarchy++;
				    	   	mCurrentPath = item.name;
				    	   	RootPath root = mRootPaths.get(i);
				    	   	if (root.bRoot) {
				    	   		mScanDirs = PrefUtils.getScanList(mPref);
				    	   	} else {
				    	   		mScanDirs = PrefUtils.getScanList(mPref, root.path);
				    	   	}
				    	   	mListTopPos = 0;
							moveDir();
						}
			   	}
		    }

		    /**
		     * Adding does not notify; callers call notifyDataSetChanged once the list is built.
		     */
		    public void add(Item item) {
		          synchronized (mLock) {
		        	  mList.add(item);
		          }
		    }
		    
		    public void clear() {
		          synchronized (mLock) {
		        		mList.clear();
		        	  }
		    }

			@Override
			public String getTextToShowInBubble(int pos) {
	    		// Ad and parent rows borrow the first letter of the row above. Row 0 has none, so
	    		// no bubble text is given; otherwise the first character of the name is shown.
	    		Item item = mAdapter.getItem(pos);
	    		String title = null;
				if (item != null) {
					if (item.type == TYPE_ADS || item.type == TYPE_PARENT) {
						int i = pos - 1;
						if (i < 0) {
							return null;
						}
						item = mAdapter.getItem(i);
						if (item == null) {
							return null;
						}
					}
					if (!TextUtils.isEmpty(item.name)) {
						title = Character.toString(item.name.charAt(0));
					} 
				}
				return title;
			}
	  }
	  

	  @Override
		protected void onAdsChanged() {
			// Rebinds all rows so the ad rows are bound again.
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	  
	
}
