/*
 * Path-entry dialog for a stream URL that either adds a new one or edits a stored one, then starts
 * playback. The (id, url) factory stores both in the arguments, and their presence switches on
 * edit mode, which pre-fills the text and on OK rewrites that media row before notifying the
 * target fragment.
 */
package com.dalnorio.EqMediaPlayerLib.dialog;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.dalnorio.EqMediaPlayerLib.MainActivity;
import com.dalnorio.EqMediaPlayerLib.MediaStore;
import com.dalnorio.EqMediaPlayerLib.R;

public class StreamingDlg extends CustomPathDlg {

	public interface ChangedUrlListener {
		public void onChangedUrl();
	}
	
	/**
	 * Latest instance; each factory dismisses any earlier one first.
	 */
	private static StreamingDlg sDlg = null;

	private ChangedUrlListener mChangedUrlListener;
	private boolean mbEdit = false;
	private long mEditID;

	public static StreamingDlg newInstance() {
		if (sDlg != null) {
			try {
				sDlg.dismissAllowingStateLoss();
			} catch (Exception e) {
			}
		}
		sDlg = new StreamingDlg();
		return sDlg;
	}
	
	public static StreamingDlg newInstance(long id, String url) {
		if (sDlg != null) {
			try {
				sDlg.dismissAllowingStateLoss();
			} catch (Exception e) {
			}
		}
		sDlg = new StreamingDlg();
		Bundle args = new Bundle();
		args.putLong("id", id);
		args.putString("url", url);
		sDlg.setArguments(args);
		return sDlg;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared only if still the latest, so a replaced dialog's destroy leaves the newer one in
		// place.
		if (sDlg == this)
			sDlg = null;
	}
	
	@Override
	protected void clearText() {
		// Keep the original text.
	}

	@Override
	protected void setBuilder(AlertDialog.Builder builder) {
		super.setBuilder(builder);
		Bundle bundle = getArguments();
		if (bundle != null) {
			mbEdit = true;
			mEditText.setText(bundle.getString("url"));
			mEditID = bundle.getLong("id");
		} else {
			mbEdit = false;
		}
		builder.setTitle(mbEdit ? R.string.edit_url : R.string.enter_stream_title)
				.setMessage(R.string.enter_stream_desc);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The target fragment must implement ChangedUrlListener; with no target the listener stays
		// null and no callback is made.
		mChangedUrlListener = (ChangedUrlListener) getTargetFragment();
	}

	@Override
	protected boolean onOk(String path) {
		if (mbEdit) {
			ContentValues values = new ContentValues();
			// Stores the new URL and blanks title, genre, stream URL and modified date for the row
			// with mEditID.
			values.put("_data", path);
			values.put("title", "");
			values.put("s_genre", "");
			values.put("s_url", "");
			values.put("date_modified", 0);
	    	Context con = getActivity().getApplicationContext();
	    	con.getContentResolver().update(ContentUris.withAppendedId(MediaStore.Media.EXTERNAL_CONTENT_URI, mEditID), values, null, null);

			if (mChangedUrlListener != null) {
				mChangedUrlListener.onChangedUrl();
			}
		}
		// Runs in both modes, so a new or edited URL is played at once.
		MainActivity activity = (MainActivity) getActivity();
		activity.dispPlayer(path);
		return true;
	}
}
