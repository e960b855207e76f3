/*
 * Asks for a playlist name in one of two modes chosen by the rename argument. In save mode, each
 * non-blank edit looks up a playlist with exactly that name. A match switches the OK label to
 * overwrite and keeps the playlist's id. OK then passes the overwrite flag, that id and the name
 * to the target fragment's EditTextDlgListener, whose return value decides whether the dialog
 * closes. In rename mode, OK writes the new name straight into the playlist row with id mID
 * through the content resolver. Creating either kind of instance dismisses the previous one.
 */
package com.dalnorio.EqMediaPlayerLib.dialog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dalnorio.EqMediaPlayerLib.MediaStore;
import com.dalnorio.EqMediaPlayerLib.R;
import com.dalnorio.EqMediaPlayerLib.Theme;
import com.dalnorio.EqMediaPlayerLib.Utils;

public class EditTextDlg extends DialogBase {
	private static EditTextDlg sDlg = null;
	private EditText mEditText;
	private boolean mbOverwrite = false;
	/**
	 * Id of the playlist matching the typed name, or -1 when there is none. It stays 0, with
	 * mbOverwrite false, until the first non-blank edit in save mode.
	 */
	private long mOverwriteID;
	private boolean mbRename;
	/**
	 * Set only by newRenameInstance; in save mode Bundle.getLong finds no id and gives 0.
	 */
	private long mID;
	private EditTextDlgListener mListener;
	private ContentResolver mResolver;

	public interface EditTextDlgListener {
		/**
		 * @param overwrite
		 *            If true overwrite, else create new.
		 * @param overwriteID
		 *            The playlist ID to overwrite.
		 * @param name
		 *            The name of the playlist.
		 * @return Return false to keep the dialog open.
		 */
		boolean onEditText(boolean overwrite, long overwriteID, String name);
	}

	/**
	 * Creates a dialog to save playlist contents.
	 * 
	 * @param text
	 *            Default text.
	 * @return Dialog instance
	 */
	public static EditTextDlg newInstance(String text) {
		if (sDlg != null) {
			try {
				sDlg.dismissAllowingStateLoss();
			} catch (Exception e) {
			}
		}
		sDlg = new EditTextDlg();
		Bundle b = new Bundle();
		b.putBoolean("rename", false);
		b.putString("text", text);
		sDlg.setArguments(b);
		return sDlg;
	}

	/**
	 * Creates a dialog to rename playlist.
	 * 
	 * @param text
	 *            Original text.
	 * @return Dialog instance
	 */
	public static EditTextDlg newRenameInstance(long id, String text) {
		if (sDlg != null) {
			try {
				sDlg.dismissAllowingStateLoss();
			} catch (Exception e) {
			}
		}
		sDlg = new EditTextDlg();
		Bundle b = new Bundle();
		b.putBoolean("rename", true);
		b.putLong("id", id);
		b.putString("text", text);
		sDlg.setArguments(b);
		return sDlg;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (sDlg == this)
			sDlg = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mResolver = getActivity().getContentResolver();
	}

	@Override
	protected void setBuilder(AlertDialog.Builder builder) {
		builder.setTitle(R.string.playlist_name);
		View frame = getActivity().getLayoutInflater().inflate(R.layout.edit_dlg, null);
		mEditText = (EditText) frame.findViewById(R.id.edit);
		Theme.setTextColor(mEditText, Theme.TYPE_NORMAL);
		builder.setView(frame);
		setPositiveButton(builder, R.string.create_playlist_create_text);
		setNegativeButton(builder, android.R.string.cancel);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle arg = getArguments();
		mbRename = arg.getBoolean("rename");
		mID = arg.getLong("id");
		// The listener is fetched only in save mode, since rename mode updates the playlist itself
		// and never calls it.
		if (!mbRename)
			mListener = (EditTextDlgListener) getTargetFragment();
		// The text is set before the watcher is added, so the overwrite lookup first runs on the
		// user's first edit.
		mEditText.setText(arg.getString("text"));
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String t = mEditText.getText().toString();
				if (t.trim().length() == 0) {
					Theme.setButtonEnabled(false, mOkBtn);
				} else {
					Theme.setButtonEnabled(true, mOkBtn);
					if (!mbRename) {
						// Runs one query per text change. For example, typing a name equal to an
						// existing playlist's name returns that playlist's id, so OK reads
						// overwrite.
						mOverwriteID = idForplaylist(t);
						if (mOverwriteID >= 0) {
							mbOverwrite = true;
							mOkBtn.setText(R.string.create_playlist_overwrite_text);
						} else {
							mbOverwrite = false;
							mOkBtn.setText(R.string.create_playlist_create_text);
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Looks up a playlist by name.
	 * 
	 * @param string
	 *            The playlist name.
	 * @return ID of the existing playlist, or -1 if none exists.
	 */
	private int idForplaylist(String string) {
		Cursor cursor = null;
		try {
			// Matches the name column exactly; if several rows share the name, the first in name
			// order is used.
			cursor = Utils.query(mResolver, MediaStore.Playlists.EXTERNAL_CONTENT_URI,
					new String[] { "_id" }, "name=?",
					new String[] { string }, "name");
			if (cursor != null) {
				// On an empty cursor isAfterLast is true, so the method falls through to -1.
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					int id = cursor.getInt(0);
					return id;
				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return -1;
	}

	/**
	 * @return true=dismiss dialog, false=not dismiss.
	 */
	@Override
	protected boolean onClicked(boolean bOkBtn) {
		if (bOkBtn) {
			String name = mEditText.getText().toString();
			if (mbRename) {
				// An empty name in rename mode returns false and the dialog stays open.
				if (!TextUtils.isEmpty(name) && getActivity() != null) {
					ContentValues values = new ContentValues(1);
					values.put("name", name);
					getActivity()
							.getContentResolver()
							.update(MediaStore.Playlists.EXTERNAL_CONTENT_URI, values,
									"_id=?",
									new String[] { String.valueOf(mID) });
					Toast.makeText(getActivity().getApplication(), R.string.playlist_renamed_message,
							Toast.LENGTH_SHORT).show();
				} else
					return false;
			} else {
				// In save mode the listener's answer decides dismissal, so the listener can keep
				// the dialog open.
				return mListener.onEditText(mbOverwrite, mOverwriteID, name);
			}
		}
		// Cancel and a successful rename both dismiss.
		return true;
	}
}
