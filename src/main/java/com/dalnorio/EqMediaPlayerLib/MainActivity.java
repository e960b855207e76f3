/*
 * Main screen of the player: it hosts the navigation menu (a drawer, or a fixed left list in
 * two-pane mode), swaps content fragments into the fragment1 container, and shows a bottom
 * now-playing bar and a scan overlay. In onStart it registers broadcast receivers, binds the
 * MediaScanner service and starts PlayerService with the "init" command. It binds the player only
 * after the INITIALIZED_PLAYER broadcast arrives. Each player connection rebuilds the menu,
 * notifies registered GetServiceListeners and, once per new intent, handles VIEW or SEND intents.
 * onStop undoes the bindings and registrations made in onStart.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnorio.EqMediaPlayerLib.MenuAdapter.Item;
import com.dalnorio.EqMediaPlayerLib.dialog.CustomPathDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.MsgDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.SleepDlg;
import com.dalnorio.EqMediaPlayerLib.visualizer.VisualizerSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The activity itself is the menu item listener, back-stack listener, click listener for the
 * now-playing bar, and receiver of CustomPathDlg and MsgDlg results, so all of these callbacks
 * arrive in methods of this class.
 */
@SuppressLint({ "InlinedApi", "Registered" })
public class MainActivity extends ActionBarActivity implements AdapterView.OnItemClickListener, FragmentManager.OnBackStackChangedListener, View.OnClickListener, CustomPathDlg.GetPathListener, MsgDlg.OnMsgListener
{
	// Results of getIntentType. CALLED_INVALID makes the service connection skip the media
	// database lookup; the other three choose which "not in database" toast is shown when that
	// lookup fails.
	private final static int CALLED_AUDIO = 0;
	private final static int CALLED_VIDEO = 1;
	private final static int CALLED_FILE  = 2;
	private final static int CALLED_INVALID = 3;

	// Menu item codes. dispFmt switches on them, and the code of the last list screen shown is
	// stored with PrefUtils.setMainFmtIndex and reopened on a fresh launch.
	public static final int TYPE_HEADER    = 0;
	public static final int TYPE_ARTISTS   = 1;
	public static final int TYPE_ALBUMS    = 2;
	public static final int TYPE_SONGS     = 3;
	public static final int TYPE_GENRES    = 5;
	public static final int TYPE_VIDEO     = 10;
	public static final int TYPE_FOLDER    = 11;
	public static final int TYPE_PLAYLIST  = 12;
	public static final int TYPE_STREAMS   = 13;
	public static final int TYPE_SLEEP     = 20;
	public static final int TYPE_SETTINGS  = 21;
	public static final int TYPE_QUIT      = 22;

	// Broadcast action sent by updateAds.
	public static final String ADS_CHANGED = Authority.CONTENT_AUTHORITY + ".adschanged";
	// Resolved once, when the class is loaded, by initActivityClass; it falls back to MainActivity
	// itself.
	public static Class<?> ActivityClass = initActivityClass();

	// Result of the native validDevice check made in onCreate. When false, onCreate skips the menu
	// setup and onStart and onStop skip all service and receiver work.
	private boolean mbValidDevice = false;
	public boolean mb2Pane = false;

	// Bound player interface. It is null until onServiceConnected and again after a disconnect or
	// onStop, so every use checks it first.
	PlayerService.PlayerIF mService;

	private DrawerLayout mDrawerLayout;
	private ListView mList;
	protected MenuAdapter mMenuAdapter;
	private ImageView mAlbumArt;
	private TextView mTitleText;
	private TextView mArtistText;
	private ImageButton mEq;
	private ImageButton mPrev;
	private ImageButton mNext;
	private ImageButton mPause;
	private View mStreamLoading;
	protected SharedPreferences mPref;
	private View mPlaytitleInfo;
	// True only on a fresh launch with no saved state. The first player connection shows the
	// stored screen and clears the flag, so later reconnects leave the current screen alone.
	private boolean mbDispFmt = false;

	// True while a scan overlay is shown. setSlidingEnabled then keeps the drawer locked closed,
	// and toggle ignores the menu key.
	private boolean mbScanning = false;
	private View mScanRootView;
	private View mScanView;
	private ExpandableListView mScanList;
	private ProgressBar mScanProgress;
	private ScanFolerListAdapter mScanAdapter;
	// MediaScanner pushes progress through this listener; setTotalNum resets the bar to 0 under
	// its new maximum.
	private MediaScanner.ScanChangeListener mScanListener = new MediaScanner.ScanChangeListener()
	{
		@Override
		public void setTotalNum(int max)
		{
			mScanProgress.setMax(max);
			mScanProgress.setProgress(0);
		}

		@Override
		public void changePos(int currentPos)
		{
			mScanProgress.setProgress(currentPos);
		}
	};

	private MediaScanner.MediaScannerIF mScanIF = null;
	// On connect the listener is registered and one of three states is chosen: a running scan
	// shows the progress view, a pending first scan shows the folder picker, and otherwise the
	// overlay is hidden.
	private ServiceConnection mScanServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName comp, IBinder binder)
		{
			mScanIF = (MediaScanner.MediaScannerIF)binder;
			mScanIF.setListener(mScanListener);
			if(mScanIF.isScan())
				dispScanView();
			else if(PrefUtils.isFirstScan(mPref))
				dispInitScanView();
			else
				dismissScanView();
		}
		public void onServiceDisconnected(ComponentName comp)
		{
			mScanIF = null;
		}
	};

	// Becomes true only once INITIALIZED_PLAYER has caused a bindService call, so onStop unbinds
	// the player connection only after it was requested.
	private boolean mbConnected = false;
	// Binding waits for the player service to announce it is initialized rather than happening
	// directly in onStart.
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent == null)
				return;
			if(isFinishing())
				return;

			String action = intent.getAction();
			if(PlayerService.INITIALIZED_PLAYER.equals(action))
			{
				mbConnected = true;
				Intent bindIntent = new Intent(MainActivity.this.getApplicationContext(), PlayerService.class);
				bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	};

	// END_SCAN hides the overlay; FAILED_SCAN first shows an error dialog and then hides it.
	private BroadcastReceiver mScanReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent == null)
				return;

			if(isFinishing())
				return;

		    String action = intent.getAction();
		    if(MediaScanner.END_SCAN.equals(action))
		    	dismissScanView();
		    else if(MediaScanner.FAILED_SCAN.equals(action))
		    {
	            MsgDlg dlg = MsgDlg.newInstance(MsgDlg.TYPE_MSG_ERROR, getString(R.string.disk_full_error));
	            showDialog(getSupportFragmentManager(), dlg, "msg");
		    	dismissScanView();
		    }
		}
	};

	// Fragments waiting for the player interface. Each is told the interface on every connect and
	// told null on disconnect.
	private ArrayList<GetServiceListener> mListeners = new ArrayList<GetServiceListener>();
	// Set in onDestroy so that a connection arriving afterwards is ignored.
	private boolean mbDestroyed = false;
	private ServiceConnection mServiceConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName comp, IBinder binder)
		{
			if(isFinishing())
				return;
			if(mbDestroyed)
				return;

			mService = (PlayerService.PlayerIF)binder;
			// The menu is rebuilt on each connect because createMenu adds a now-playing item only
			// when the bound service has a queue.
			mMenuAdapter = new MenuAdapter(MainActivity.this, createMenu(), mb2Pane);
			mMenuAdapter.setPlayerIF(mService);
			mList.setAdapter(mMenuAdapter);
			// On a fresh launch the stored screen is shown, and a "disp_player" extra also opens
			// the player without starting playback.
			if(mbDispFmt)
			{
				mbDispFmt = false;
				dispFmt(PrefUtils.getMainFmtIndex(mPref), false);

				Intent intent = getIntent();
				if(intent != null)
				{
					if(intent.getBooleanExtra("disp_player", false))
						dispPlayer(false);
				}
			}

			dispPlaytitleInfo();

			// Asks receivers of PLAYSTATE_CHANGED to refresh against the newly bound service.
			sendBroadcast(new Intent(PlayerService.PLAYSTATE_CHANGED));

			int n = mListeners.size();
			for(int i = 0; i < n; ++i)
				mListeners.get(i).getService(mService);

			// viewAction is tried first. setIntent(null) ensures the same intent is not processed
			// again on a later reconnect.
			if(mbCheckIntent)
			{
				Intent intent = getIntent();
				boolean bRet = viewAction(intent);
				setIntent(null);

				// Fallback for intents viewAction did not handle: the URI path is matched against
				// the _data column. For example, a file URI with path /music/a.mp3 whose row has
				// _id 7 opens queue [7] at position 0 and shows the player with play set to true.
				if(intent != null && mService != null && !bRet)
				{
					int type = getIntentType(intent);
					if(type ==MainActivity.CALLED_INVALID)
						return;

					Uri uri = intent.getData();
				    if (uri != null)
				    {
				        String path = uri.getPath();
				        if(!TextUtils.isEmpty(path))
				        {
				        	Cursor c = null;
				        	boolean bFind = false;
							try
							{
					        	c = Utils.query(getContentResolver(),
					        			MediaStore.Media.EXTERNAL_CONTENT_URI,
					            		new String[] {"_id"},
					            		"_data=?",
					            		new String[]{path},
					            		null);

					        	if(c != null && c.moveToFirst())
					        	{
					        		bFind = true;
								    mService.open(new long[]{c.getLong(0)}, 0);
					        		dispPlayer(true);
					        	}
							}
							finally
							{
								if(c != null)
									c.close();
							}

				        	// The toast text depends on the intent category: video gets
				        	// no_db_video, file gets no_db_file, and audio gets the default
				        	// no_db_audio.
				        	if(!bFind)
				        	{
				        		int strID = R.string.no_db_audio;
				        		if(type == CALLED_VIDEO)
				        			strID = R.string.no_db_video;
				        		else if(type == CALLED_FILE)
				        			strID = R.string.no_db_file;

				        		dispToast(strID);
				        	}
				        }
				    }
				}
			}
		}

		// Clears the interface from the menu adapter and from every listener so none of them keeps
		// calling a service that is gone.
		public void onServiceDisconnected(ComponentName comp)
		{
			mService = null;
			mMenuAdapter.setPlayerIF(null);

			int n = mListeners.size();
			for(int i = 0; i < n; ++i)
				mListeners.get(i).getService(null);
		}
	};

	private Toast mToast = null;

	// The theme and the preferred title position are read before super.onCreate, because setTheme
	// must run before the window content is created for the theme to apply.
	public void onCreate(Bundle savedInstanceState)
	{
		// ARGB colors. The background alphas 0xEE and 0xCC (238 and 204 of 255) leave the backing
		// views slightly translucent.
		final int BACK_COLOR_LIGHT = 0xEEF8F8F8;
		final int BACK_COLOR_DARK  = 0xCC252525;
		final int INFO_COLOR_LIGHT = 0xFFF2F2F2;
		final int INFO_COLOR_DARK  = 0xFF141414;

		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		Resources res = getResources();
		// Builds the default album-art icon from resources, passing the per-app memory class in
		// megabytes that ActivityManager reports.
		Utils.createDefaultArtIcon(res, am.getMemoryClass());
		mPref = PreferenceManager.getDefaultSharedPreferences(getApplication());
		Theme.init(mPref, res);
        int themeID = Theme.getThemeID();
        if(themeID != 0)
        	setTheme(themeID);

    	Theme.setColorAccent(getTheme(), res);

        mPlaytitleDispPos = PrefUtils.getPlaytitlePos(mPref);
        super.onCreate(savedInstanceState);

		// Chooses between the two-pane layout and the single-pane drawer layout; later code
		// branches on this flag.
		mb2Pane = Utils.is2Pane(res, mPref);

		if(mb2Pane)
			setContentView(R.layout.main_2pane);
		else
		{
			setContentView(R.layout.main);
		}

		findViewById(R.id.main_back).setBackgroundColor(Theme.sbDarkTheme ? BACK_COLOR_DARK : BACK_COLOR_LIGHT);

		mPlaytitleInfo = findViewById(R.id.play_info);
		mPlaytitleInfo.setBackgroundColor(Theme.sbDarkTheme ? INFO_COLOR_DARK : INFO_COLOR_LIGHT);
		// The now-playing bar starts hidden; dispPlaytitleInfo shows it once the service reports a
		// queue.
		mPlaytitleInfo.setVisibility(View.GONE);

		mAlbumArt = (ImageView)mPlaytitleInfo.findViewById(R.id.albumArt);
		mTitleText = (TextView)mPlaytitleInfo.findViewById(R.id.title);
		mArtistText = (TextView)mPlaytitleInfo.findViewById(R.id.artist);
		mEq = (ImageButton)mPlaytitleInfo.findViewById(R.id.eq);
		mPrev = (ImageButton)mPlaytitleInfo.findViewById(R.id.prev);
		mPause = (ImageButton)mPlaytitleInfo.findViewById(R.id.pause);
		mNext = (ImageButton)mPlaytitleInfo.findViewById(R.id.next);
		mStreamLoading = mPlaytitleInfo.findViewById(R.id.streamProgress);

		mPlaytitleInfo.findViewById(R.id.border).setBackgroundColor(Theme.sbDarkTheme ? 0xFF333333 : 0x55707070);
		Theme.setTextColor(mTitleText, Theme.TYPE_NORMAL);
		Theme.setTextColor(mArtistText, Theme.TYPE_NORMAL);
		Theme.setImageViewColor(mEq);
		Theme.setImageViewColor(mPrev);
		Theme.setImageViewColor(mNext);

		mPlaytitleInfo.setOnClickListener(this);
		mEq.setOnClickListener(this);
		mPrev.setOnClickListener(this);
		mPause.setOnClickListener(this);
		mNext.setOnClickListener(this);

		mScanRootView = findViewById(R.id.scanningRoot);
		mScanRootView.setBackgroundColor(Theme.sbDarkTheme ? BACK_COLOR_DARK : BACK_COLOR_LIGHT);
		mScanView = findViewById(R.id.scanning);

		// The scan overlay reuses a layout that has its own app bar and shadow; both are hidden
		// here.
		mScanRootView.findViewById(R.id.app_bar_layout).setVisibility(View.GONE);
		mScanRootView.findViewById(R.id.drop_shadow).setVisibility(View.GONE);
		mScanProgress = (ProgressBar)findViewById(R.id.scann_progress);
		Theme.setProgressColor(res, mScanProgress);
		if(!Theme.sbDarkTheme)
		{
			mScanView.setBackgroundColor(0xFFE5E5E5);
			Theme.setTextColor((TextView)findViewById(R.id.scan_text), Theme.TYPE_NORMAL);
		}

		// Native device check. On failure a finishing message dialog is shown and none of the
		// menu, rotation or intent setup below runs.
		mbValidDevice = validDevice();
		if(!mbValidDevice)
		{
            MsgDlg dlg = MsgDlg.newInstance(MsgDlg.TYPE_MSG_FINISH, getString(R.string.no_neon));
            showDialog(getSupportFragmentManager(), dlg, "msg");
		}
        else
		{
	        setRotate(PrefUtils.getRotate(mPref));

	        // ボリュームコントロールのストリームタイプを端末キーと連動する
	        setVolumeControlStream(AudioManager.STREAM_MUSIC);

			if(mb2Pane)
			{
				mList = (ListView)findViewById(R.id.left_pane_list);
		        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					View v = findViewById(R.id.side_shadow);
					if(v != null)
						v.setVisibility(View.GONE);
				}
			}
			else
			{
		        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		        mList = (ListView)findViewById(R.id.left_pane_list);

		        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		        // The drawer starts closed; a selection made while it is open is applied after it
		        // closes (see dispFmt).
		        mDrawerLayout.closeDrawer(mList);
		        if(Theme.sbDarkTheme)
		        	mDrawerLayout.setScrimColor(0x99575757);
		    }

			Theme.setMenuListSelector(getResources(), mList);
			mList.setFastScrollEnabled(false);
	        mList.setScrollingCacheEnabled(false);
	        mList.setOnItemClickListener(this);

	        // A fresh start shows the stored screen and examines the launch intent. A restore does
	        // neither, but recovers the custom path awaiting removal so its confirmation dialog
	        // still works after rotation.
	        if(savedInstanceState == null)
	        {
				mbDispFmt = true;
				mbCheckIntent = true;
	        }
	        else
	        {
				mbDispFmt = false;
				mbCheckIntent = false;
		        mDelCustomPath = savedInstanceState.getString("path");
	        }

	        // A status bar color preference value of 1 colors the status bar on Lollipop and
	        // later.
	        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && PrefUtils.getStatusBarColor(mPref) == 1)
	        	setStatusBarColor();
		}
    }

	// FLAG_TRANSLUCENT_STATUS is cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set because the
	// window only paints the color passed to setStatusBarColor under those flags.
	public void setStatusBarColor()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Theme.getStatusBarColor());
		}
	}

	// Drops the system-bar drawing flag so the window no longer paints its own status bar color;
	// the color value itself is left in place.
	public void clearStatusBarColor()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}
	}

	// Resolves the theme's actionBarSize into pixels. Before Honeycomb the TypedValue is never
	// filled, so its zero data converts to 0.
	private int getActionBarHeight()
	{
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			{
				actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			}
		}
		else
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		return actionBarHeight;
	}

	private String mDelCustomPath;
	// Keeps the custom path awaiting removal across recreation; onCreate reads it back under the
	// same "path" key.
	public void onSaveInstanceState(Bundle outState)
	{
        outState.putString("path", mDelCustomPath);
		super.onSaveInstanceState(outState);
	}

	private View mInitScanView;
	// Shows the first-scan folder picker and locks the drawer. The start button is enabled only
	// while at least one folder is checked; pressing it saves the selection, tears down the picker
	// and starts a full scan.
	private void dispInitScanView()
	{
        mbScanning = true;
        setSlidingEnabled();

		mInitScanView = findViewById(R.id.init_scan_layout);
		Theme.setRootViewBgColor(mInitScanView);
		Theme.setTextColor((TextView)findViewById(R.id.init_scan_text), Theme.TYPE_NORMAL);

		final Button btn = (Button)findViewById(R.id.startScan);
		mInitScanView.setVisibility(View.VISIBLE);
		mScanView.setVisibility(View.GONE);

		mScanRootView.setVisibility(View.VISIBLE);
		mScanProgress.setProgress(0);
		mScanList = (ExpandableListView)findViewById(R.id.folder_list);
		mScanAdapter = ScanFolerListAdapter.createAdapter(this, mPref, new ScanFolerListAdapter.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChangeListener(boolean bChecked)
			{
				Theme.setButtonEnabled(bChecked, btn);
			}

			@Override
			public void onDispAddCustomPath() {
				showDialog(getSupportFragmentManager(), CustomPathDlg.newInstance(), "path");
			}

			// The path is remembered before the confirmation dialog opens; onClosedMsgDlg removes
			// it only if the user confirms.
			@Override
			public void onCustomPath(String path) {
				mDelCustomPath = path;
                MsgDlg dlg = MsgDlg.newInstance(MsgDlg.TYPE_CONFIRM, getString(R.string.remove_custom_path));
                showDialog(getSupportFragmentManager(), dlg, "msg");
			}
		});

		mScanList.setAdapter(mScanAdapter);
		mScanList.setFastScrollEnabled(false);
		mScanList.setScrollingCacheEnabled(false);
		Theme.setListSelector(getResources(), mScanList);
		mScanList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
			{
				// Group clicks are passed to the adapter, whose result decides whether the list
				// also performs its default expand or collapse.
				return mScanAdapter != null ? mScanAdapter.groupClicked(groupPosition) : false;
			}
		});
		mScanList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				if(mScanAdapter != null)
				{
					mScanAdapter.clicked(groupPosition, childPosition);
					Theme.setButtonEnabled(mScanAdapter.hasChecked(), btn);
				}
				// Returning true marks the child click as consumed, and the button state is
				// refreshed from the adapter after every toggle.
				return true;
			}
		});

		Theme.setButtonEnabled(mScanAdapter.hasChecked(), btn);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mScanAdapter != null)
				{
					// The selection is saved before scan(), which starts MediaScanner with the
					// "pref" extra set to true.
					mScanAdapter.save();
					mInitScanView.setVisibility(View.GONE);
					mScanList.setAdapter((ExpandableListAdapter)null);
					mScanAdapter = null;
					mScanList = null;

					scan();
				}
			}
		});
	}

	// Acts only while the folder picker adapter exists, removing the path stored by onCustomPath.
	@Override
	public void onClosedMsgDlg(boolean bOk)
	{
		if(bOk && mScanAdapter != null)
			mScanAdapter.removeCustomPath(mDelCustomPath);
	}

	// Path returned by CustomPathDlg, added to the picker list only while the picker is shown.
	@Override
	public void onGetPath(String path)
	{
		if(mScanAdapter != null)
			mScanAdapter.addCustomPath(path);
	}

	// If the scanner is bound and already scanning, the bar is synced to its totals at once;
	// otherwise the bar keeps its value until the listener pushes progress.
	private void dispScanView()
	{
        mbScanning = true;
        setSlidingEnabled();
		mScanView.setVisibility(View.VISIBLE);

		mScanRootView.setVisibility(View.VISIBLE);
		if(mScanIF != null && mScanIF.isScan())
		{
			mScanProgress.setMax(mScanIF.getTotalNum());
			mScanProgress.setProgress(mScanIF.getCurrentNum());
		}
	}

	private void dismissScanView()
	{
        mbScanning = false;
        setSlidingEnabled();
		mScanView.setVisibility(View.GONE);
		mScanRootView.setVisibility(View.GONE);
	}

	// The INITIALIZED_PLAYER receiver is registered before the player service is started, so the
	// service's ready broadcast can reach it. Both receivers use the application context, and
	// onStop unregisters them on the same context.
	public void onStart()
	{
		super.onStart();
		if(mbValidDevice)
		{
	        IntentFilter scanFilter = new IntentFilter();
	        scanFilter.addAction(MediaScanner.END_SCAN);
	        scanFilter.addAction(MediaScanner.FAILED_SCAN);
			getApplication().registerReceiver(mScanReceiver, scanFilter);
			Intent bindIntent = new Intent(getApplicationContext(), MediaScanner.class);
			bindService(bindIntent, mScanServiceConnection, Context.BIND_AUTO_CREATE);

			// プレイヤー作成完了
	        IntentFilter filter = new IntentFilter();
	        filter.addAction(PlayerService.INITIALIZED_PLAYER);
			getApplication().registerReceiver(mReceiver, filter);

			Intent intent = new Intent(getApplicationContext(), PlayerService.class);
			intent.putExtra("command", "init");
			startService(intent);
		}
	}

	// Returns the fragment tagged "player" only when it is a MultiPlayerFmt; otherwise it returns
	// null.
	private MultiPlayerFmt findPlayer()
	{
		Fragment fmt = getSupportFragmentManager().findFragmentByTag("player");
		if(fmt == null || !(fmt instanceof MultiPlayerFmt))
			fmt = null;
		return (MultiPlayerFmt)fmt;
	}

	// Unbinding and unregistering happen inside one try block whose exceptions are dropped, so the
	// listener and reference cleanup below always runs. The player connection is unbound only if
	// mbConnected shows it was bound.
	public void onStop()
	{
		super.onStop();
		if(mbValidDevice)
		{
			try
			{
				unbindService(mScanServiceConnection);
				getApplication().unregisterReceiver(mScanReceiver);

		        getApplication().unregisterReceiver(mReceiver);
				if(mbConnected)
					unbindService(mServiceConnection);
			}
			catch(Exception e)
			{}

			if(mMenuAdapter != null)
				mMenuAdapter.setPlayerIF(null);
			if(mScanIF != null)
				mScanIF.removeListener(mScanListener);
			mScanIF = null;
			mService = null;
		}
	}

	// Besides dropping view references, this clears the shared tasks, album-art cache and default
	// icon held in Utils.
	public void onDestroy()
	{
		super.onDestroy();
        mbDestroyed = true;

        mList = null;
        mMenuAdapter = null;
        
        Utils.clearTasks();
        Utils.clearArtCache();
        Utils.clearDefaultArtIcon();
	}

	// If the service is already bound the listener is called immediately, so it receives the
	// interface whether it registers before or after the connection. Registering the same listener
	// twice makes it receive each call twice.
	public void registGetServiceListener(GetServiceListener listener)
	{
		mListeners.add(listener);
		if(mService != null)
			listener.getService(mService);
	}

	// Removes every entry identical to the listener. The loop runs backwards so removals do not
	// shift indices that have not been visited yet.
	public void unregistGetServiceListener(GetServiceListener listener)
	{
		for(int i = mListeners.size() - 1; i >= 0; --i)
		{
			if(mListeners.get(i) == listener)
				mListeners.remove(i);
		}
	}

	// A URI beginning with "file" is always CALLED_FILE. Otherwise the MIME type decides:
	// "audio/mpeg" with data gives CALLED_AUDIO, "video/mp4" gives CALLED_VIDEO, and a null type,
	// missing data or a type such as "text/plain" gives CALLED_INVALID.
	private int getIntentType(Intent intent)
	{
  	    String type = intent.getType();
	    int calledType = CALLED_FILE;//それ以外はすべてファイル

		Uri uri = intent.getData();
		if(uri != null && uri.toString().startsWith("file"))
			calledType = CALLED_FILE;
		else
		{
			if(type == null)
				calledType = CALLED_INVALID;
		    else if(intent.getData() == null)
		    	calledType = CALLED_INVALID;
		    else if(type.startsWith("audio"))
		    	calledType = CALLED_AUDIO;
		    else if(type.startsWith("video"))
		    	calledType = CALLED_VIDEO;
		    else if(!type.startsWith("file"))
		    	calledType = CALLED_INVALID;
		}

		return calledType;
	}

	public PlayerService.PlayerIF getService()
	{
		return mService;
	}

	// Hands the adapter the current service before it refreshes its title row, then updates the
	// bottom bar.
	public void changePlayTitle()
	{
		if(mMenuAdapter != null)
		{
			mMenuAdapter.setPlayerIF(mService);
			mMenuAdapter.changePlayTitle();
		}

		dispPlaytitleInfo();
	}

	// Hook for added items, which are placed after the now-playing item and before the first
	// header.
	protected void addExtraMenu(ArrayList<Item> menu)
	{
	}

	private ArrayList<Item> createMenu()
	{
		ArrayList<Item> list = new ArrayList<Item>();
		// The now-playing item appears only when the title position is 0 and the queue is
		// non-empty. For any other position dispPlaytitleInfo shows the bottom bar instead.
		if(mService != null && mPlaytitleDispPos == 0)
			if(mService.getQueueSize() > 0)
				list.add(new Item(mService));

		addExtraMenu(list);

		list.add(new Item(TYPE_HEADER   , R.string.music));
		list.add(new Item(TYPE_ARTISTS  , R.string.artists  , R.drawable.artist));
		list.add(new Item(TYPE_ALBUMS   , R.string.albums   , R.drawable.album));
		list.add(new Item(TYPE_SONGS    , R.string.songs    , R.drawable.song));
		list.add(new Item(TYPE_GENRES   , R.string.genres   , R.drawable.guitar));
		list.add(new Item(TYPE_HEADER   , R.string.video_music, true));
		list.add(new Item(TYPE_VIDEO    , R.string.videos   , R.drawable.video));
		list.add(new Item(TYPE_FOLDER   , R.string.folder   , R.drawable.folder));
		list.add(new Item(TYPE_PLAYLIST , R.string.playlist , R.drawable.playlist));
		list.add(new Item(TYPE_STREAMS  , R.string.streams  , R.drawable.streaming_menu));
		list.add(new Item(TYPE_HEADER   , R.string.other, true));
		list.add(new Item(TYPE_SLEEP    , R.string.sleep    , R.drawable.sleep));
		list.add(new Item(TYPE_SETTINGS , R.string.settings , R.drawable.settings));
		list.add(new Item(TYPE_QUIT     , R.string.quit     , R.drawable.app_quit));

		return list;
	}

	// Sleep and quit act at once and return. Quit stops PlayerService and finishes the activity.
	// List screens clear the back stack, store their code, highlight the menu row, optionally
	// refresh ads and replace the content without adding a back stack entry.
	private void dispFmt(int arg, boolean bRefreshAds)
	{
		FragmentManager fm = getSupportFragmentManager();
		Fragment fmt;
		switch(arg)
		{
		case TYPE_HEADER:
			return;
		case TYPE_PLAYLIST:
			fmt = new PlaylistList();
			break;
		case TYPE_ARTISTS:
			fmt = new Artists();
			break;
		case TYPE_ALBUMS:
			fmt = new Albums();
			break;
		case TYPE_SONGS:
			fmt = new Songs();
			break;
		case TYPE_VIDEO:
			fmt = new Videos();
			break;
		case TYPE_GENRES:
			fmt = new Genres();
			break;
		case TYPE_SLEEP:
			SleepDlg dlg = new SleepDlg();
			showDialog(getSupportFragmentManager(), dlg, "sleep");
			return;
		case TYPE_FOLDER:
			fmt = new FileBrowser();
			break;
		case TYPE_STREAMS:
			fmt = new Streams();
			break;
		case TYPE_SETTINGS:
			fmt = new Settings();
			break;
		case TYPE_QUIT:
			Intent intent = new Intent(getApplicationContext(), PlayerService.class);
    		stopService(intent);
			finish();
			return;
		default:
			return;
		}

		// popBackStack only queues each pop. The IllegalStateException it throws once state has
		// been saved is ignored so the new screen is still shown.
		try
		{
			int count = fm.getBackStackEntryCount();
			for (int i = 0; i < count; ++i)
				fm.popBackStack();
		}
		catch(IllegalStateException e)
		{
		}

		PrefUtils.setMainFmtIndex(mPref, arg);
		if(mMenuAdapter != null)
			mMenuAdapter.setSelectIndex(arg);

		if(bRefreshAds)
			refreshAds();
		dispFmt(fmt, fm, null, false, null);
	}

	// While the drawer is open the replacement waits for onDrawerClosed, and the one-shot listener
	// removes itself before committing. commitAllowingStateLoss permits commits after state is
	// saved, at the cost of losing that change on restore.
	private void dispFmt(final Fragment fmt, final FragmentManager fm, final String tag, final boolean bAddStack, final String stackTag)
	{
		if(!mb2Pane && mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mList))
		{
			mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener()
			{
				@Override
				public void onDrawerClosed(View drawerView)
				{
					if(!mbDestroyed)
					{
						if(mDrawerLayout != null)
							mDrawerLayout.setDrawerListener(null);
						FragmentTransaction tr = fm.beginTransaction();
						tr.setCustomAnimations(0, 0);
						tr.replace(R.id.fragment1, fmt, tag);
						if(bAddStack)
							tr.addToBackStack(stackTag);
						tr.commitAllowingStateLoss();
					}
				}
			});

			mDrawerLayout.closeDrawer(mList);
		}
		else
		{
			FragmentTransaction tr = fm.beginTransaction();
			tr.setCustomAnimations(0, 0);
			tr.replace(R.id.fragment1, fmt, tag);
			if(bAddStack)
				tr.addToBackStack(stackTag);
            tr.commitAllowingStateLoss();
		}
	}
	
	// Wraps the single id as a one-element array with playlist 0 and position 0.
	public void dispVideoPlayer(long videoID)
	{
		dispVideoPlayer(0, 0, new long[] { videoID });
	}

	public void dispVideoPlayer(final long playlistID, final int pos, final long[] ids)
	{
		dispPlayer(true);
	}

	// Adds the new screen to the back stack untagged, so Back returns to the screen it replaced.
	private void dispFmt(final Fragment fmt)
	{
		dispFmt(fmt, getSupportFragmentManager(), null, true, null);
	}

	// An id of -1 is ignored; otherwise the Albums list opens filtered by artist id, with the
	// title as its heading.
	public void dispAlbums(long id, String title)
	{
		if(id != -1)
		{
			Fragment fmt = new Albums();
			Bundle bundle = new Bundle();
			bundle.putBoolean("genre", false);
			bundle.putLong("artistID", id);
			bundle.putString("title", title);
			fmt.setArguments(bundle);
			
			dispFmt(fmt);
		}
	}

	public void dispAlbumsFromGenre(long id, String title)
	{
		if(id != -1)
		{
			Fragment fmt = new Albums();
			Bundle bundle = new Bundle();
			bundle.putBoolean("genre", true);
			bundle.putLong("genreID", id);
			bundle.putString("title", title);
			fmt.setArguments(bundle);
			
			dispFmt(fmt);
		}
	}
	
	public void dispScanDir()
	{
		dispFmt(new ScanDir());
	}

	// Opens the song list for one album; the genre variant below also passes the genre id and sets
	// bGenre.
	public void dispSongs(long albumID, String title)
	{
		Fragment fmt = new Songs();
		Bundle bundle = new Bundle();
		bundle.putBoolean("bAlbum", true);
		bundle.putBoolean("bGenre", false);
		bundle.putLong("albumID", albumID);
		bundle.putString("album", title);
		fmt.setArguments(bundle);
		
		dispFmt(fmt);
	}

	public void dispSongsFromGenre(long albumID, String title, long genreID)
	{
		Fragment fmt = new Songs();
		Bundle bundle = new Bundle();
		bundle.putBoolean("bAlbum", true);
		bundle.putBoolean("bGenre", true);
		bundle.putLong("albumID", albumID);
		bundle.putLong("genreID", genreID);
		bundle.putString("album", title);
		fmt.setArguments(bundle);
		
		dispFmt(fmt);
	}
	
	public void dispPlaylist(boolean bRecently, long playlistID, String playlist)
	{
		Fragment fmt = new Playlist();
		Bundle bundle = new Bundle();
		bundle.putBoolean("recently", bRecently);
		bundle.putLong("id", playlistID);
		bundle.putString("name", playlist);

		fmt.setArguments(bundle);

		dispFmt(fmt);
	}

	// Opens a path or URL directly in the service; without a bound service nothing happens.
	public void dispPlayer(String path)
	{
		if(mService != null)
		{
			mService.open(path);
			dispPlayer(false);
		}
	}

	// The back-stack listener is detached while any earlier "player_stack" entry is popped
	// inclusively, so that pop does not reset fullscreen mode. Each call therefore leaves at most
	// one player entry, tagged "player", with the "play" argument saying whether to start
	// playback.
	public void dispPlayer(boolean bPlay)
	{
		FragmentManager fm = getSupportFragmentManager();
		fm.removeOnBackStackChangedListener(this);
		fm.popBackStackImmediate("player_stack", FragmentManager.POP_BACK_STACK_INCLUSIVE);

		MultiPlayerFmt fmt = getPlayer();
		Bundle arg = new Bundle();
		arg.putBoolean("play", bPlay);
		fmt.setArguments(arg);

		dispFmt(fmt, fm, "player", true, "player_stack");
		getSupportFragmentManager().addOnBackStackChangedListener(this);
	}

	// Hook returning the player fragment that dispPlayer shows.
	protected MultiPlayerFmt getPlayer()
	{
		return new MultiPlayerFmt();
	}

	public void onBackStackChanged()
	{
		// The player's back stack entry, not the fragment: the change is reported before the
		// fragment is added.
		FragmentManager fm = getSupportFragmentManager();
		boolean bPlayer = false;
		for(int i = 0; i < fm.getBackStackEntryCount(); ++i)
			bPlayer |= "player_stack".equals(fm.getBackStackEntryAt(i).getName());
		// Once no entry named player_stack remains, the listener detaches itself and the window
		// leaves fullscreen.
		if(!bPlayer)
		{
			getSupportFragmentManager().removeOnBackStackChangedListener(this);
			setPlayerScreenMode(false);
		}
	}

	// Sets or clears only the FLAG_FULLSCREEN bit, leaving the other window flags unchanged.
	public void setPlayerScreenMode(boolean bFullScreen)
	{
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		if(bFullScreen)
			attrs.flags |=WindowManager.LayoutParams.FLAG_FULLSCREEN;
		else
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(attrs);		
	}

	public void dispSettings()
	{
		Settings fmt = new Settings();
		Bundle bundle = new Bundle();
		bundle.putBoolean("lock", true);
		fmt.setArguments(bundle);

		dispFmt(fmt);
	}

	// bEncoder chooses the encoder fragment over the song editor; both receive the same lock, _id
	// and _data arguments.
	public void dispTagEditor(long id, String data, boolean bLock, boolean bEncoder)
	{
		Fragment fmt;
		if(bEncoder)
			fmt = new TagEncoder();
		else
			fmt = new TagSongEditor();
		Bundle bundle = new Bundle();
		bundle.putBoolean("lock", bLock);
		bundle.putLong("_id", id);
		bundle.putString("_data", data);
		fmt.setArguments(bundle);
		dispFmt(fmt);
	}

	public void dispTagEditor(long ids[], String artist, String album, boolean bEncoder)
	{
		Fragment fmt;
		if(bEncoder)
			fmt = new TagAlbumEncoder();
		else
			fmt = new TagAlbumEditor();
		Bundle bundle = new Bundle();
		bundle.putBoolean("lock", false);
		bundle.putLongArray("ids", ids);
		bundle.putString("artist", artist);
		bundle.putString("album", album);
		fmt.setArguments(bundle);
		dispFmt(fmt);
	}

	public void dispLyrics(String title, String artist, String path, boolean bLock, boolean update)
	{
		Fragment fmt = new Lyrics();
		Bundle bundle = new Bundle();
		bundle.putBoolean("lock", bLock);
		bundle.putBoolean("update", update);
		bundle.putString("title", title);
		bundle.putString("artist", artist);
		bundle.putString("_data", path);
		fmt.setArguments(bundle);
		dispFmt(fmt);
	}

	// In drawer mode, clicks are ignored unless the drawer is open; in two-pane mode there is no
	// drawer, so every click counts. The now-playing item opens the player, headers do nothing,
	// and other items open their screen with an ads refresh.
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if(mMenuAdapter == null)
			return;
		if(mDrawerLayout != null && !mDrawerLayout.isDrawerOpen(mList))
			return;

		MenuAdapter.Item item = mMenuAdapter.getItem(position);
		if(item == null)
			return;

		if(item.mbPlayTitle)
			dispPlayer(false);
		else if(item.arg != TYPE_HEADER)
			dispFmt(item.arg, true);
	}

	protected void onExtraClicked()
	{
	}

	// A single Toast is reused, so rapid calls replace the text instead of queuing several toasts.
	protected void dispToast(int strID)
	{
		if(mToast == null)
			mToast = Toast.makeText(getApplication(), strID, Toast.LENGTH_SHORT);
		else
			mToast.setText(strID);
		mToast.show();
	}

	protected void updateAds()
	{
		sendBroadcast(new Intent(ADS_CHANGED));
	}

	// Ad hooks with empty defaults: no ads and a count of 0.
	public boolean hasAds()
	{
		return false;
	}

	public void setAds(ViewGroup adsLayout, int position, boolean bFirst)
	{
	}

	public void setAds(ViewGroup adsLayout)
	{
	}

	public void destroyAds(ViewGroup adsLayout)
	{
	}

	public void pauseAds(ViewGroup adsLayout)
	{
	}

	public void resumeAds(ViewGroup adsLayout)
	{
	}

	public void refreshAds()
	{
	}

	public int getAdsCount()
	{
		return 0;
	}

	// Lock requested by a caller through setSlidingEnabled(boolean), kept separate from mbScanning
	// so ending a scan does not unlock a caller's lock.
	private boolean mbLocked = false;
	public void setSlidingEnabled(boolean bEnabled)
	{
		mbLocked = !bEnabled;
		setSlidingEnabled();
	}

	// In two-pane mode a lock hides the left list. In drawer mode a lock or a running scan closes
	// the drawer and locks it closed; otherwise it is unlocked.
	private void setSlidingEnabled()
	{
		if(mb2Pane)
			mList.setVisibility(mbLocked ? View.GONE : View.VISIBLE);
		else
		{
			if(mbLocked || mbScanning)
			{
				mDrawerLayout.closeDrawer(mList);
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, mList);
			}
			else
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, mList);
		}
	}

	// A null or empty id array does nothing. The other overloads always show the overlay and start
	// MediaScanner, passing "pref" true only for the full scan.
	public void scan(long ids[])
	{
		if(ids != null && ids.length != 0)
		{
			dispScanView();
			Intent intent = new Intent(MainActivity.this.getApplicationContext(), MediaScanner.class);
			intent.putExtra("ids", ids);
	        intent.putExtra("pref", false);
			startService(intent);
		}
	}

	public void scan()
	{
		dispScanView();
		Intent intent = new Intent(MainActivity.this.getApplicationContext(), MediaScanner.class);
        intent.putExtra("pref", true);
		startService(intent);
	}

	public void scan(String path)
	{
		dispScanView();
		Intent intent = new Intent(MainActivity.this.getApplicationContext(), MediaScanner.class);
		intent.putExtra("path", path);
        intent.putExtra("pref", false);
		startService(intent);
	}

	// Does nothing in two-pane mode, while scanning, or before the drawer and list exist.
	public void toggle()
	{
		if(mb2Pane || mbScanning)
			return;
		if(mDrawerLayout == null || mList == null)
			return;

		if(mDrawerLayout.isDrawerOpen(mList))
			mDrawerLayout.closeDrawer(mList);
		else
			mDrawerLayout.openDrawer(mList);
	}

	// An EQ type of 2 opens the parametric equalizer; any other value opens the standard one.
	public void dispEQ()
	{
		int type = PrefUtils.getEqType(mPref);
		dispFmt(type == 2 ? new ParametricEqFmt(): new EqualizerFmt());
	}

	public void dispVisualizerSettings()
	{
		dispFmt(new VisualizerSettings());
	}

	public void dispNowPlay()
	{
		onList(null);
	}

	public void dispFileBrowser()
	{
		dispFmt(new FileBrowser());
	}

	public void dispStreams()
	{
		Streams fmt = new Streams();
		Bundle bundle = new Bundle();
		bundle.putBoolean("lock", true);
		fmt.setArguments(bundle);

		dispFmt(fmt);
	}

	// A non-null fragment becomes the now-playing list's target so the list can report back to it.
	public void onList(Fragment fmt)
	{
		NowPlayingList list = new NowPlayingList();
		if(fmt != null)
			list.setTargetFragment(fmt, 0);

		dispFmt(list);
	}

	// Only key-up events are intercepted; key-down events go straight to the default handling.
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		int key = event.getKeyCode();
		if(event.getAction() == KeyEvent.ACTION_UP)
		{
			// 音量キー
			if(key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN)
			{
				// Default handling changes the volume first, and then CHANGE_VOLUME is broadcast
				// so the equalizer can show the new level.
				boolean b = super.dispatchKeyEvent(event);
				sendBroadcast(new Intent(EqualizerFmt.CHANGE_VOLUME));
				return b;
			}
			else if(key == KeyEvent.KEYCODE_MENU)
			{
				// The menu key goes to a registered listener if there is one, otherwise it toggles
				// the drawer while no player is shown. It is always consumed.
				if(mMenuKeyListener != null)
					mMenuKeyListener.onMenuKey();
				else
				{
					MultiPlayerFmt fmt = findPlayer();
					if(fmt == null)
						toggle();
				}

				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	public interface OnBackKeyListener
	{
		public void onBackKey();
	}

	public interface OnMenuKeyListener
	{
		public void onMenuKey();
	}

	// Callback for receiving the bound player interface, or null when it is lost.
	public interface GetServiceListener 
	{
		public void getService(PlayerService.PlayerIF service);
	}

	private OnBackKeyListener mBackListener;
	private OnBackKeyListener mPlayerBackListener;
	private OnMenuKeyListener mMenuKeyListener;

	public void setBackKeyListener(OnBackKeyListener listener)
	{
		mBackListener = listener;
	}

	public void setPlayerBackKeyListener(OnBackKeyListener listener)
	{
		mPlayerBackListener = listener;
	}

	public void setMenuKeyListener(OnMenuKeyListener listener)
	{
		mMenuKeyListener = listener;
	}

	// Order of precedence: the player's listener first, then closing an open drawer, then the
	// screen listener while no player is shown, and finally the default back action.
	public void onBackPressed()
	{
		if(mPlayerBackListener != null)
			mPlayerBackListener.onBackKey();
		else if(!mb2Pane && mDrawerLayout != null && mList != null && mDrawerLayout.isDrawerOpen(mList))
			mDrawerLayout.closeDrawer(mList);
		else if(mBackListener != null && findPlayer() == null)
			mBackListener.onBackKey();
		else
			super.onBackPressed();
	}

	// 0 leaves orientation to the system, 1 forces landscape, 2 forces portrait; any other value
	// leaves the current request unchanged.
	public void setRotate(int rotate)
	{
		switch(rotate)
		{
		case 0:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			break;
		case 1:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case 2:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		default:
			break;
		}
	}
	// Native check called once from onCreate; its result gates setup and the service lifecycle.
	private static native boolean validDevice();
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

    // Loads a class by a fixed name and reads its static ACTIVITY field (hence get(null)), then
    // loads the class named by that value. Any failure is logged and MainActivity itself is
    // returned.
    private static Class<?> initActivityClass()
	{
    	try
		{
    		ClassLoader loader = MainActivity.class.getClassLoader();
    		Class<?> c = loader.loadClass("com.dalnorio.EqMediaPlayer.Authority");
    		Field field = c.getDeclaredField("ACTIVITY");
    		String name = field.get(null).toString();
    		Class<?> ret = loader.loadClass(name);
    		return ret;
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    	return MainActivity.class;
	}

    // The dialog is added by transaction under the given tag, allowing state loss so receivers can
    // call this even after state has been saved.
    public static void showDialog(FragmentManager manager, DialogFragment dlg, String title)
    {
		manager.beginTransaction().add(dlg, title).commitAllowingStateLoss();
    }

    private boolean mbCheckIntent = false;
    // mbCheckIntent makes the next service connection examine this intent when viewAction could not
    // handle it here. setIntent keeps getIntent in step with it.
    @Override
    protected void onNewIntent(Intent intent)
    {
		super.onNewIntent(intent);

		mbCheckIntent = true;
		if(intent != null)
		{
			// A "disp_player" extra opens the player only if none is shown already.
			if(intent.getBooleanExtra("disp_player", false))
			{
				MultiPlayerFmt fmt = findPlayer();
				if(fmt == null)
					dispPlayer(false);
			}

			// A handled intent is not looked at again when the service reconnects.
			mbCheckIntent = !viewAction(intent);
		}

		setIntent(intent);
    }

    // Returns true only when the intent was acted on. SEND text starting with http, mms or rtsp is
    // played as a stream. Other SEND intents, like VIEW, fall through to the data URI. A stream
    // URI is played; an audio media URI opens that item; album or artist URIs open their song or
    // album list.
    private boolean viewAction(Intent intent)
    {
    	boolean bRet = false;

	    if(intent == null)
	    	return false;

		String action = intent.getAction();
		if(Intent.ACTION_SEND.equals(action))
		{
			Bundle bundle = intent.getExtras();
			if(bundle == null)
				return false;

			CharSequence tmp = bundle.getCharSequence(Intent.EXTRA_TEXT);
			if(tmp == null)
				return false;
			String url = tmp.toString();
			if(TextUtils.isEmpty(url))
				return false;

			if(url.startsWith("http") || url.startsWith("mms") || url.startsWith("rtsp"))
			{
				dispPlayer(url);
				return true;
			}
		}
		else if(!Intent.ACTION_VIEW.equals(action))
			return false;

		Uri uri = intent.getData();
	    if (uri == null)
	    	return bRet;

    	String path = uri.toString();
		if (path.startsWith("http") || path.startsWith("mms") || path.startsWith("rtsp"))
		{
	    	dispPlayer(path);
			bRet = true;
		}
		else
		{
			Cursor c = null;
	  	    try
	  	    {
	  	    	if (path.startsWith(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) 
		        {
		    		long id = -1;
		    		boolean bFind = false;
		    		try
		    		{
		    			// The last segment is the row id, for example 42 from the audio media URI
		    			// ending in /42; a non-numeric segment leaves the item unopened.
		    			id = Long.parseLong(uri.getLastPathSegment());
		    			bFind = true;
		    		}
		    		catch(NumberFormatException e)
		    		{}

		    		// Without a bound service this returns false, so mbCheckIntent keeps the
		    		// intent for the service-connected path.
		    		if(bFind && mService != null)
		    		{
		    			mService.open(new long[]{id}, 0);
		        		dispPlayer(true);
		        		bRet = true;
		    		}
		        } 
		        else if (path.startsWith(android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.toString())) 
		        {
		        	c = Utils.query(getContentResolver(),
		        			MediaStore.Albums.EXTERNAL_CONTENT_URI,
		            		new String[] {"_id", "album"},
		            		"_id=?",
		            		new String[]{uri.getLastPathSegment()},
		            		null);
		        	if(c != null && c.moveToFirst()) 
		        	{
		    	  	    long albumID = c.getLong(0);
			  	    	String album = c.getString(1);
			  	    	dispSongs(albumID, album);
			        	bRet = true;
		        	}
		        }
		        else if (path.startsWith(android.provider.MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI.toString())) 
		        {
		        	c = Utils.query(getContentResolver(),
		        			MediaStore.Artists.EXTERNAL_CONTENT_URI,
		            		new String[] {"_id", "artist"},
		            		"_id=?",
		            		new String[]{uri.getLastPathSegment()},
		            		null);
		        	if(c != null && c.moveToFirst()) 
		        	{
  		    	  		long artistID = c.getLong(0);
  		    	  		String artist = c.getString(1);
  		    	  		dispAlbums(artistID, artist);
  		    	  		bRet = true;
		        	}
		        }
	        }
	        finally
	        {
				if(c != null)
					c.close();
	        }
		}
			
		return bRet;
    }

    // 0 shows the now-playing title as a menu item; any other value shows it in the bottom bar.
    // Changing it rebuilds both through changePlayTitle.
    public int mPlaytitleDispPos = 0;
    public void setPlaytitlePos(int pos)
    {
    	if(mPlaytitleDispPos != pos)
    	{
    		mPlaytitleDispPos = pos;
			changePlayTitle();
    	}
    }

    public int getPlaytitlePos()
    {
    	return mPlaytitleDispPos;
    }

    // Caller's request to show the bar; it applies only when dispPlaytitleInfo's own conditions
    // also hold.
    private boolean mbShowPlayTitleInfo = true;
    public void dispPlaytitleInfo(boolean bDisp)
    {
    	mbShowPlayTitleInfo = bDisp;
		if(bDisp)
			dispPlaytitleInfo();
		else if(mPlaytitleInfo != null)
			mPlaytitleInfo.setVisibility(View.GONE);
    }

    // The bar is shown only when the position is not 0 and the service has a queue. Service type 0
    // takes a thumbnail from the media id, path and video thumb; type 1 shows the artist and
    // cached album art; type 2 shows the path and stream icon and hides prev and next.
    private void dispPlaytitleInfo()
    {
    	if(isFinishing())
    		return;

		if(mPlaytitleDispPos != 0 && mService != null && mService.getQueueSize() != 0)
		{
    		mPlaytitleInfo.setVisibility(mbShowPlayTitleInfo ? View.VISIBLE : View.GONE);
    		if(mService != null)
    		{
    			mTitleText.setText(mService.getTrackName());

				// While a stream is loading the pause icon and spinner are shown, matching
				// onClick, where the button then cancels the load.
				boolean bLoading = mService.getStreamLoadingStatus() != 0;
				if(bLoading || mService.isPlaying())
					mPause.setImageResource(R.drawable.pause);
				else
					mPause.setImageResource(R.drawable.play);
				Theme.setImageViewColor(mPause);

				switch(mService.getType())
				{
				case 0:
					{
		    			mArtistText.setText(null);
						Utils.setThumbnail(getApplication(), mAlbumArt, mService.getMediaId(), mService.getPath(), mService.getVideoThumb());
						mPrev.setVisibility(View.VISIBLE);
						mNext.setVisibility(View.VISIBLE);
					}
					break;
				case 1:
					mArtistText.setText(mService.getArtistName());
					Utils.setCacheAlbumArt(getApplication(), mAlbumArt, mService.getAlbumId(), true);
					mPrev.setVisibility(View.VISIBLE);
					mNext.setVisibility(View.VISIBLE);
					break;
				case 2:
					mArtistText.setText(mService.getPath());
					mAlbumArt.setImageResource(R.drawable.stream);
					mPrev.setVisibility(View.GONE);
					mNext.setVisibility(View.GONE);
					break;
				default:
					break;
				}

				mStreamLoading.setVisibility(bLoading ? View.VISIBLE : View.GONE);
    		}
		}
		else
			mPlaytitleInfo.setVisibility(View.GONE);
    }

	public void onClick(View v)
	{
		int id = v.getId();
		if(id == R.id.play_info)
			dispPlayer(false);
		else if(id == R.id.eq)
			dispEQ();
		else if(id == R.id.nowPlay)
			dispNowPlay();
		else if(mService != null)
		{
			if(id == R.id.prev)
				mService.prev();
			else if(id == R.id.pause)
			{
				// The pause button cancels a loading stream, otherwise it toggles between pause
				// and play.
				if(mService.getStreamLoadingStatus() != 0)
					mService.cancel();
				else if(mService.isPlaying())
					mService.pause();
				else
					mService.play();
			}
			else if(id == R.id.next)
				mService.next();
		}
	}

	// -1 means the value has not been read yet. initBrightnessValue reads the system brightness (0
	// to 255) once and scales it to 0 to 1, so 128 becomes about 0.50, and applies it to the
	// window.
	float mBrightness = -1F;
	public void initBrightnessValue()
	{
		try
		{
			if(mBrightness == -1F)
		    	mBrightness = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS) / 255f;
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = mBrightness;
			getWindow().setAttributes(lp);
		}
		catch (android.provider.Settings.SettingNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	// -1 returns control to the system setting. Any other value is added to the window brightness
	// and clamped to 0.01 to 1: 0.95 plus 0.1 gives 1.0, and while the window still holds -1,
	// adding 0.1 gives -0.9, which is clamped to 0.01.
	public float setBrightness(float brightness)
	{
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		if(brightness == -1F)
			lp.screenBrightness = brightness;
		else
		{
			lp.screenBrightness += brightness;
			lp.screenBrightness = Math.max(lp.screenBrightness, 0.01F);
			lp.screenBrightness = Math.min(lp.screenBrightness, 1.0F);
		}
		mBrightness = lp.screenBrightness;
		getWindow().setAttributes(lp);
		return lp.screenBrightness;
	}

	// Returns control to the system but keeps mBrightness, so a later initBrightnessValue
	// reapplies the last adjusted value.
	public void clearBrightness()
	{
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = -1f;
		getWindow().setAttributes(lp);
	}

    @Override
    public void onTrimMemory(int level)
    {
    	// TRIM_MEMORY_MODERATE or higher clears the album-art cache. Levels from
    	// TRIM_MEMORY_BACKGROUND up to MODERATE only trim it, and lower running-state levels do
    	// nothing.
    	if(level >= TRIM_MEMORY_MODERATE)
    		Utils.clearArtCache();
    	else if(level >= TRIM_MEMORY_BACKGROUND)
    		Utils.trim();
    }
}
