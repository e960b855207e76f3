/*
 * Shows an album's tags as read-only and lets the user choose whether tags are read with a chosen
 * text encoding, then rewrites them with the values as read. _getTag passes mEncoding only while
 * the switch is on. The switch state is saved in preferences, and toggling it reloads the list, so
 * the header and rows are read again. The header fields can't be edited, the genre spinner is
 * hidden and the rows can't be clicked.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

public class TagAlbumEncoder extends TagAlbumEditor {
	@Override
	protected String _getTag(final int type) {
		// Every read in the parent's doInBackground goes through here, so the switch decides how
		// all shown text is decoded.
		return TagEditor.getTag(type, mbEnabledEncoding ? mEncoding : null);
	}
	
	@Override
	protected void setEditText(final EditText edit) {
		Theme.setBackgroundDrawable(edit, null);
		edit.setEnabled(false);
		edit.setFocusable(false);
	}
	
	@Override
	protected void addHeader(final View layout) {
		layout.findViewById(R.id.encodeLayout).setVisibility(View.VISIBLE);
		layout.findViewById(R.id.genreBtn).setVisibility(View.GONE);
		
		//encode
		mEncodeSpinner = (AppCompatSpinner) layout.findViewById(R.id.encodeBtn);
		mEncodeOnOff = (SwitchCompat) layout.findViewById(R.id.encodeChk);
		mbEnabledEncoding = PrefUtils.isEnabledTagEncoding(mPref);
		mEncodeOnOff.setChecked(mbEnabledEncoding);
		mEncodeOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Ignored once the fragment is detached, so a late callback changes neither the
				// preference nor the data.
				if (isAdded()) {
					mbEnabledEncoding = isChecked;
					PrefUtils.setEnabledTagEncoding(mPref, mbEnabledEncoding);
					reloadData();
				}
			}
		});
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
	protected void reloadData() {
		reloadAsync();
	}

	@Override
	protected boolean hasDivider() {
		return false;
	}
	
	@Override
	protected boolean listItemClickable() {
		return false;
	}
	
	@Override protected int setTags() {
		// Each tag is re-read through _getTag, under the current encoding, and written back. The
		// first failed write leaves ret at 0, and only when all four writes succeed does it become
		// 2.
		int ret = 0;
		do {
			boolean bTmp;
			
			bTmp = TagEditor.setTag(1, _getTag(1));
			if (! bTmp)
				break;
			
			bTmp = TagEditor.setTag(2, _getTag(2));
			if (! bTmp)
				break;
			
			bTmp = TagEditor.setTag(0, _getTag(0));
			if (! bTmp)
				break;
			
			bTmp = TagEditor.setTag(6, _getTag(6));
			if (! bTmp)
				break;
			
			ret = 2;
		} while(false);
		return ret;
	}
}
