/*
 * A fragment that lets the user pick which folders to scan for media, shown as an expandable list
 * backed by a ScanFolerListAdapter built from the default shared preferences. The adapter reports
 * check changes, which enable or disable the start button. It also reports requests to add a
 * custom path, which open a path dialog, and to remove one, which open a confirmation dialog. The
 * path pending removal is kept in a field and in the saved instance state, so a confirmation
 * arriving after recreation still applies to it. Pressing start clears playback, saves the
 * selection, asks MainActivity to rescan and leaves this screen.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dalnorio.EqMediaPlayerLib.dialog.CustomPathDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.MsgDlg;

public class ScanDir extends BaseFragment
implements CustomPathDlg.GetPathListener, MsgDlg.OnMsgListener{

	/**
	 * Bundle key for the custom path awaiting removal confirmation.
	 */
	private static final String PATH = "path";
	
	private SharedPreferences mPref;
	private ScanFolerListAdapter mScanAdapter;
	private ExpandableListView mScanList;
	private Button mStartBtn;
	/**
	 * Set just before the confirmation dialog opens and read when it closes, so it must outlive
	 * the dialog.
	 */
	private String mDelCustomPath;
	
	/* (non-Javadoc)
	 * @see com.dalnorio.EqMediaPlayerLib.BaseFragment#isBackNavigation()
	 */
	@Override
	protected boolean isBackNavigation() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.dalnorio.EqMediaPlayerLib.BaseFragment#setTitle(android.support.v7.widget.Toolbar)
	 */
	@Override
	protected void setTitle(Toolbar toolbar) {
		toolbar.setTitle(R.string.folders);
	}

	/* (non-Javadoc)
	 * @see com.dalnorio.EqMediaPlayerLib.BaseFragment#showPlayInfo()
	 */
	@Override
	protected boolean showPlayInfo() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.dalnorio.EqMediaPlayerLib.BaseFragment#onStartLoader()
	 */
	@Override
	protected void onStartLoader() {
	}

	/* (non-Javadoc)
	 * @see com.dalnorio.EqMediaPlayerLib.BaseFragment#onChangedPlay(com.dalnorio.EqMediaPlayerLib.PlayerService.PlayerIF)
	 */
	@Override
	protected void onChangedPlay(PlayerService.PlayerIF service) {
	}

	/* (non-Javadoc)
	 * @see com.dalnorio.EqMediaPlayerLib.dialog.CustomPathDlg.GetPathListener#onGetPath(java.lang.String)
	 */
	@Override
	public void onGetPath(String path) {
		// The adapter exists only once onCreateView has run, so a path delivered before that is
		// dropped.
		if (mScanAdapter != null) {
			mScanAdapter.addCustomPath(path);
		}
	}

	/* (non-Javadoc)
	 * @see com.dalnorio.EqMediaPlayerLib.dialog.MsgDlg.OnMsgListener#onClosedMsgDlg(boolean)
	 */
	@Override
	public void onClosedMsgDlg(boolean bOk) {
		// Only a confirmed dialog removes the path, namely the one recorded when the confirmation
		// was opened.
		if (bOk && mScanAdapter != null) {
			mScanAdapter.removeCustomPath(mDelCustomPath);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(PATH, mDelCustomPath);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Preferences come from the application context and are handed to the adapter, which reads
		// and saves the folder selection through them.
		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.scanning, container, false);
		Theme.setRootViewBgColor(view);
		setToolbar(view);
		// Hide the scanning indicator and intro text of the inflated layout and show only the
		// folder-selection part.
		view.findViewById(R.id.scanning).setVisibility(View.GONE);
		view.findViewById(R.id.init_scan_text).setVisibility(View.GONE);
		View v = view.findViewById(R.id.init_scan_layout);
		Theme.setRootViewBgColor(v);
		Theme.setTextColor((TextView)view.findViewById(R.id.init_scan_text), Theme.TYPE_NORMAL);
		mStartBtn = (Button)view.findViewById(R.id.startScan);
		v.setVisibility(View.VISIBLE);
		mScanList = (ExpandableListView)view.findViewById(R.id.folder_list);
		mScanList.setFastScrollEnabled(false);
		mScanList.setScrollingCacheEnabled(false);
		mScanAdapter = ScanFolerListAdapter.createAdapter(getActivity(), mPref,
				new ScanFolerListAdapter.OnCheckedChangeListener() {
					@Override
					public void onCheckedChangeListener(boolean bChecked) {
						if (mStartBtn != null) {
							// The start button is enabled only while at least one folder is
							// checked.
							Theme.setButtonEnabled(bChecked, mStartBtn);
						}
					}

					@Override
					public void onDispAddCustomPath() {
						if (isAdded()) {
				    		CustomPathDlg dlg = CustomPathDlg.newInstance();
				    		// Targeting this fragment routes the chosen path back to onGetPath.
				    		dlg.setTargetFragment(ScanDir.this, 0);
				    		showDialog(getFragmentManager(), dlg, "path");
						}
					}

					@Override
					public void onCustomPath(String path) {
						if (isAdded()) {
							// Record the path first, because the confirmation callback carries
							// only a yes/no flag.
							mDelCustomPath = path;
							MsgDlg msg = MsgDlg.newInstance(
					        			MsgDlg.TYPE_CONFIRM,
					    	        getString(R.string.remove_custom_path));
							msg.setTargetFragment(ScanDir.this, 0);
							showDialog(getFragmentManager(), msg, "msg");
						}
					}
				}
			);
		Theme.setListSelector(getResources(), mScanList);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			// Restore the pending path so a confirmation closed after recreation removes the right
			// entry.
			mDelCustomPath = savedInstanceState.getString(PATH);
		}
		mScanList.setAdapter(mScanAdapter);
		mScanList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// The adapter decides whether the group click is consumed; false lets the list
				// expand or collapse the group normally.
				return mScanAdapter != null ? mScanAdapter.groupClicked(groupPosition) : false;
			}
		});
		mScanList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				if (mScanAdapter != null) {
					mScanAdapter.clicked(groupPosition, childPosition);
					Theme.setButtonEnabled(mScanAdapter.hasChecked(), mStartBtn);
				}
				// Returning true marks every child click as handled by the adapter.
				return true;
			}
		});
		// Initial button state reflects the selection already loaded from preferences.
		Theme.setButtonEnabled(mScanAdapter.hasChecked(), mStartBtn);
		mStartBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAdded() && mScanAdapter != null) {
					PlayerService.PlayerIF playerIf = getService();
					if (playerIf  != null) {
						playerIf.pause();
						// Opening an empty id list at position 0 leaves the player with nothing
						// queued before the scan starts.
						playerIf.open(new long[0], 0);
					}
					// The selection is persisted before MainActivity.scan() is called.
					mScanAdapter.save();
					((MainActivity)getActivity()).changePlayTitle();
					((MainActivity)getActivity()).scan();
					// Pop immediately so the user returns to the previous screen while the scan
					// runs.
					getFragmentManager().popBackStackImmediate();
				}
			}
		});
	}

}
