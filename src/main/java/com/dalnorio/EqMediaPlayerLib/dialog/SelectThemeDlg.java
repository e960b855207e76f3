/*
 * Lets the user pick a theme: a dark on/off switch and one of seven accent colors listed by index.
 * The pending choice lives in mbDark and mColor, seeded from Theme's static values or restored
 * after recreation. Every change re-runs setOkBtnEnabled, so OK is active only when the choice
 * differs from the live theme. Confirming a changed choice saves it with PrefUtils, updates
 * Theme's statics, tells PlayerService to switch theme, and restarts the main activity, reopening
 * the player when the dialog was opened from there. A static reference keeps the latest dialog of
 * this kind, and any earlier one is dismissed when a new one is made.
 */
package com.dalnorio.EqMediaPlayerLib.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnorio.EqMediaPlayerLib.MainActivity;
import com.dalnorio.EqMediaPlayerLib.PlayerService;
import com.dalnorio.EqMediaPlayerLib.PrefUtils;
import com.dalnorio.EqMediaPlayerLib.R;
import com.dalnorio.EqMediaPlayerLib.Theme;

import java.util.ArrayList;

public class SelectThemeDlg extends DialogBase implements AdapterView.OnItemClickListener{

	private DialogAdapter mAdapter;
	private ListView mListView;
	private LinearLayout mDarkLayout;
	private AppCompatCheckBox mDarkCheck;

	/**
	 * Index of the selected row in the color list, compared directly with Theme.sColor.
	 */
	private int mColor;
	private boolean mbDark;
	private SharedPreferences mPref;

	/**
	 * Latest instance from newInstance; an earlier one is dismissed before a new one replaces it.
	 */
	private static SelectThemeDlg sDlg = null;

	public static SelectThemeDlg newInstance(boolean bCalledPlayer) {
		if (sDlg != null) {
			try {
				sDlg.dismissAllowingStateLoss();
			} catch (Exception e) {
			}
		}
		sDlg = new SelectThemeDlg();
		Bundle args = new Bundle();
		// Read back in onClicked to decide whether the restarted activity should show the player.
		args.putBoolean("player", bCalledPlayer);
		sDlg.setArguments(args);
		return sDlg;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared only if this is still the latest instance, so a late destroy of a replaced
		// dialog does not drop the newer one.
		if (sDlg == this)
			sDlg = null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean("dark", mbDark);
		savedInstanceState.putInt("color", mColor);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication());
		
		// A fresh dialog starts from the live theme; after recreation the user's unconfirmed
		// choice is restored instead.
		if (savedInstanceState == null) {
			mbDark = Theme.sbDarkTheme;
			mColor = Theme.sColor;
		} else {
			mbDark = savedInstanceState.getBoolean("dark");
			mColor = savedInstanceState.getInt("color");
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// OK starts disabled. setOkBtnEnabled turns it on when the choice, restored or made, differs
		// from the current theme.
		if (mOkBtn != null) {
			mOkBtn.setEnabled(false);
			Theme.setTextColor(mOkBtn, Theme.TYPE_DISABLED);
		}
		setOkBtnEnabled();
	}

	@Override
	protected void setBuilder(AlertDialog.Builder builder) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.sel_theme, null);
		mListView = (ListView) view.findViewById(R.id.list);
		Theme.setDividerColor(view.findViewById(R.id.divider));
		mDarkLayout = (LinearLayout) view.findViewById(R.id.checkbox);
		mDarkCheck = (AppCompatCheckBox) view.findViewById(R.id.chkIcon);

		Theme.setTextColor((TextView)view.findViewById(R.id.checkText), Theme.TYPE_NORMAL);
		mDarkCheck.setChecked(mbDark);

		mDarkLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The flag is flipped before setOkBtnEnabled runs, since that compares it with
				// Theme.sbDarkTheme; the checkbox is toggled by hand because the click is handled
				// on the row's layout.
				mbDark = !mbDark;
				mDarkCheck.toggle();
				setOkBtnEnabled();
			}
		});

		builder.setTitle(R.string.theme)
		.setView(view);
		
		setPositiveButton(builder, android.R.string.ok);
		setNegativeButton(builder, android.R.string.cancel);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ArrayList<CharSequence> list = new ArrayList<CharSequence>(7);

		// Row position becomes mColor as is, so this order fixes which stored color value each
		// label selects; reordering the entries would change that mapping.
		list.add(getString(R.string.blue));
		list.add(getString(R.string.green));
		list.add(getString(R.string.pink));
		list.add(getString(R.string.yellow));
		list.add(getString(R.string.red));
		list.add(getString(R.string.purple));
		list.add(getString(R.string.orange));

		// mColor seeds the checked row, so a restored selection shows its radio button again.
		mAdapter = new DialogAdapter(getActivity(), list, mColor);
		
		Theme.setListSelector(getResources(), mListView);
		mListView.setBackgroundColor(0);
		mListView.setDividerHeight(0);
		mListView.setOnItemClickListener(this);
		mListView.setFastScrollEnabled(false);
		mListView.setScrollingCacheEnabled(false);
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected boolean onClicked(boolean bOkBtn) {
		if (bOkBtn) {
			if (getActivity() == null) {
				return false;
			}
			
			// Only a real change triggers the save and restart; an unchanged choice falls through
			// to return true.
			if (mbDark != Theme.sbDarkTheme || mColor != Theme.sColor) {
				Context context = getActivity().getApplication();
				
				// Update theme.
				PrefUtils.setTheme(mPref, mbDark, mColor);
				Theme.sbDarkTheme = mbDark;
				Theme.sColor = mColor;

				// Change theme of service.
				Intent intent = new Intent(context, PlayerService.class);
				intent.putExtra("command", "chg_theme");
				context.startService(intent);
				
				// Call activity.
				boolean bCalledPlayer = false;
				Bundle arg = getArguments();
				if (arg != null) {
					bCalledPlayer = arg.getBoolean("player");
				}
				
				// The dialog is dismissed before the activity finishes, then a new main activity
				// is started so its views are created again with the updated Theme values.
				dismissAllowingStateLoss();
				getActivity().finish();
				Intent intent2 = new Intent(context, MainActivity.ActivityClass);
				if (bCalledPlayer) {
					intent2.putExtra("disp_player", true);
				}
				startActivity(intent2);
				return false;
			}
		}
		return true;
	}

	/**
	 * Array adapter that draws each color name with a radio button, marking only the row at
	 * mPosition.
	 */
	public static final class DialogAdapter extends ArrayAdapter<CharSequence> {

		private LayoutInflater mInflater;
		private int mPosition;

		public DialogAdapter(Activity activity, ArrayList<CharSequence> objects, int position) {
			super(activity.getApplication(), R.id.name, objects);
			mInflater = LayoutInflater.from(activity);
			mPosition = position;
		}

		/**
		 * Moves the mark and redraws visible rows, since each row's checked state is set only in
		 * getView.
		 */
		public void changeCheckedPosition(int position) {
			mPosition = position;
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view;
			if (convertView == null) {
				// Create
				view = mInflater.inflate(R.layout.list_dlg_item, parent, false);
			} else {
				view = convertView;
			}
			
			Holder holder;
			// A fresh view gets a Holder stored in its tag; a recycled view reuses that Holder
			// instead of looking its children up again.
			if(convertView == null){
				holder = new Holder();
				holder.textView = (TextView) view.findViewById(R.id.name);
				holder.checked = (AppCompatRadioButton) view.findViewById(R.id.checked);
				Theme.setTextColor(holder.textView, Theme.TYPE_NORMAL);
				
				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			
			holder.textView.setText(getItem(position));
			holder.checked.setChecked((position == mPosition));
			
			return view;
		}

		public static class Holder {
			TextView textView;
			AppCompatRadioButton checked;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping the third row, for example, sets mColor to 2, and OK is enabled unless 2 is
		// already the live color with the same dark setting.
		mColor = position;
		setOkBtnEnabled();
		if (mAdapter != null) {
			mAdapter.changeCheckedPosition(mColor);
		}
	}
	
	private void setOkBtnEnabled() {
		if (mOkBtn != null) {
	        // OK stays disabled when both parts of the choice match the live theme, so confirming
	        // cannot trigger a needless restart.
	        if (mbDark == Theme.sbDarkTheme && mColor == Theme.sColor) {
	        	Theme.setButtonEnabled(false, mOkBtn);
	        } else {
	        	Theme.setButtonEnabled(true, mOkBtn);
	        }
		}
	}

}
