/*
 * Read-only variant of the song tag form that shows the file's tags decoded with a charset the
 * user picks. It hides the genre spinner, shows the encoding spinner and on/off switch, and
 * disables every edit field. Changing either control stores the preference and calls reloadData,
 * which reopens the "_data" path and re-reads all eight fields.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

public class TagEncoder extends TagSongEditor {
	@Override
	protected String _getTag(int key) {
		// The chosen charset applies only while the switch is on; otherwise null is passed.
		return TagEditor.getTag(key, mbEnabledEncoding ? mEncoding : null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mGenreSpinner.setVisibility(View.GONE);
		View child = view.findViewById(R.id.encodeLayout);
		child.setVisibility(View.VISIBLE);
		mEncodeSpinner = (AppCompatSpinner)view.findViewById(R.id.encodeBtn);
		mEncodeOnOff = (SwitchCompat)view.findViewById(R.id.encodeChk);
		mEncodeOnOff.setChecked(mbEnabledEncoding);
		mEncodeOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Toggles arriving after the fragment detaches are ignored.
				if (!isAdded()) {
					return;
				}
				mbEnabledEncoding = isChecked;
				PrefUtils.setEnabledTagEncoding(mPref, mbEnabledEncoding);
				reloadData();
			}
		});
		return view;
	}
	
	@Override
	protected boolean hasGenreSpinner() {
		return false;
	}
	
	@Override
	protected boolean hasEncodeSpinner() {
		return true;
	}
	
	@Override
	protected void setEditText(EditText editText) {
		Theme.setBackgroundDrawable(editText, null);
		editText.setEnabled(false);
		editText.setFocusable(false);
	}
	
	@Override 
	protected void reloadData() {
		Bundle args = getArguments();
		String ret = args.getString("_data");
		// Keys 0 to 7 are TITLE through LYRICS, so mEdit[i] shows key i. Nothing changes if the
		// file cannot be opened.
		if (open(ret)) {
	        for (int i = 0; i < 8; i++) {
	        	mEdit[i].setText(_getTag(i));
	        }
			release();
		}
	} 
}
