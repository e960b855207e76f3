/*
 * Shows a dialog that edits the title, track and comment tags of one media item, found by its row
 * id. Once the activity exists, a loader looks up the item's file path. onLoadFinished then opens
 * the file with TagEditor, fills the three fields and releases it, or dismisses the dialog when
 * the lookup or open fails. Text watchers mark each edited field in a bit mask. OK writes back
 * only those fields, saves, notifies the target fragment and asks MainActivity to rescan the item.
 */
package com.dalnorio.EqMediaPlayerLib.dialog;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnorio.EqMediaPlayerLib.MainActivity;
import com.dalnorio.EqMediaPlayerLib.MediaStore;
import com.dalnorio.EqMediaPlayerLib.R;
import com.dalnorio.EqMediaPlayerLib.TagEditor;
import com.dalnorio.EqMediaPlayerLib.Theme;

public class TagSongEditDlg extends DialogBase implements LoaderManager.LoaderCallbacks<Cursor> {
	private long mID;
	private String mPath;
	private TextView mPathTextView;
	private OnTagChangedListener mListener;
	private Resources mRes;
	/**
	 * Field indexes into mEditText are 0 for title, TRACK (1) and COMMENT (2); they must match the
	 * order of editTextId in setBuilder and the mapping in convertTagEditorType.
	 */
	private final int TRACK = 1;
	private final int COMMENT = 2;
	private final int EDIT_NUM = 3;
	private EditText[] mEditText = new EditText[EDIT_NUM];
	/**
	 * Holds one bit per field index, set by that field's watcher: editing track and comment gives
	 * (1<<1)|(1<<2) = 6.
	 */
	private int mChangeFlag = 0;

	public static interface OnTagChangedListener {
		void onTagChanged();
	}

	private static TagSongEditDlg sDlg = null;

	/**
	 * Dismisses any dialog still held in sDlg before replacing it, so at most one is kept; a
	 * failing dismissal is ignored.
	 */
	public static TagSongEditDlg newInstance(long id) {
		if (sDlg != null) {
			try {
				sDlg.dismissAllowingStateLoss();
			} catch (Exception e) {
			}
		}
		sDlg = new TagSongEditDlg();
		Bundle args = new Bundle();
		args.putLong("id", id);
		sDlg.setArguments(args);
		return sDlg;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears sDlg only if it still points here, so an older instance destroyed after
		// newInstance made a new one leaves the newer reference alone.
		if (sDlg == this)
			sDlg = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRes = getActivity().getApplication().getResources();
		if (savedInstanceState != null) {
			// A restored path lets OK write to the file even before the loader delivers again.
			mPath = savedInstanceState.getString("path");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("path", mPath);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void setBuilder(AlertDialog.Builder builder) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.tag_editor_contents, null);

		// The shared tag editor layout also holds album, artist, year and genre rows; this dialog
		// hides them and edits only three fields.
		view.findViewById(R.id.albumLayout).setVisibility(View.GONE);
		view.findViewById(R.id.artistLayout).setVisibility(View.GONE);
		view.findViewById(R.id.yearLayout).setVisibility(View.GONE);
		view.findViewById(R.id.genreLayout).setVisibility(View.GONE);

		setPositiveButton(builder, android.R.string.ok);
		setNegativeButton(builder, android.R.string.cancel);

		int[] labelId = { R.id.path, R.id.titleLabel, R.id.trackLabel, R.id.commentLabel };

		for (int i = 0; i < labelId.length; i++) {
			Theme.setTextColor((TextView) view.findViewById(labelId[i]), Theme.TYPE_NORMAL);
		}

		mPathTextView = (TextView) view.findViewById(R.id.path);
		int[] editTextId = { R.id.title, R.id.track, R.id.comment };

		for (int i = 0; i < editTextId.length; i++) {
			mEditText[i] = (EditText) view.findViewById(editTextId[i]);
			setEditText(i, mEditText[i]);
		}
		builder.setView(view);
	}

	private void setEditText(final int type, EditText editText) {
		Theme.setTextColor(editText, Theme.TYPE_NORMAL);
		editText.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Nothing to implement
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Nothing to implement
			}

			public void afterTextChanged(Editable s) {
				// Any text change sets this field's bit, including one made by setText;
				// onLoadFinished clears the mask after filling the fields for that reason.
				mChangeFlag = mChangeFlag | (1 << type);
			}
		});
	}

	// //////////////////////////////////////////////////////////
	// Event handler
	// //////////////////////////////////////////////////////////
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mID = getArguments().getLong("id");
		mListener = (OnTagChangedListener) getTargetFragment();

		getLoaderManager().initLoader(0, null, TagSongEditDlg.this);
	}

	/**
	 * Column order matters: onLoadFinished reads the path as column 1.
	 */
	private final String[] mCols = new String[] { "_id", "_data" };

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity().getApplication(), MediaStore.Media.EXTERNAL_CONTENT_URI, mCols, "_id=?",
				new String[] { String.valueOf(mID) }, null);
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		// Nothing to implement
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Stays true when the cursor is null or empty or TagEditor cannot open the file, and the
		// dialog then dismisses itself.
		boolean bError = true;
		if (data != null) {
			if (data.moveToFirst()) {
				mPath = data.getString(1);
				if (TagEditor.open(mPath)) {
					bError = false;
					mPathTextView.setText(mPath);
					for (int i = 0; i < EDIT_NUM; i++) {
						mEditText[i].setText(TagEditor.getTag(convertTagEditorType(i), null));
					}
					TagEditor.release();
					// Filling the fields set every bit through the watchers; clearing the mask
					// here means only the user's own edits get written.
					mChangeFlag = 0;
				}
			}
		}
		if (bError) {
			dismissAllowingStateLoss();
		}
	}

	// Maps an edit field index to the TagEditor tag type
	private int convertTagEditorType(int type) {
		if (type == TRACK) {
			return TagEditor.TRACK;
		} else if (type == COMMENT) {
			return TagEditor.COMMENT;
		} else {
			return TagEditor.TITLE;
		}
	}

	@Override
	protected boolean onClicked(boolean bOkBtn) {
		// Cancel just closes. OK returns false without touching the file when the fragment is no
		// longer attached to its activity.
		if (!bOkBtn) {
			return true;
		}
		if (!isAdded()) {
			return false;
		}

		if (mPath != null) {
			if (TagEditor.open(mPath)) {
				boolean bChanged = false;
				for (int i = 0; i < EDIT_NUM; i++) {
					// Only fields whose bit is set are written, and bChanged turns true once any
					// setTag reports success.
					if ((mChangeFlag & (1 << i)) != 0) {
						if (TagEditor.setTag(convertTagEditorType(i), mEditText[i].getText().toString())) {
							bChanged = true;
						}
					}
				}
				// The file is released before the listener reloads through the same editor, and a
				// failed write is told, as the editors do.
				if (bChanged) {
					// The listener and the rescan of this id still run after a failed save.
					if (TagEditor.save() != TagEditor.SAVE_SUCCESS) {
						Toast.makeText(getActivity(), getResources().getQuantityString(R.plurals.NNNtracksFailed, 1, 1),
								Toast.LENGTH_SHORT).show();
					}
					TagEditor.release();
					mListener.onTagChanged();
					((MainActivity) getActivity())
							.scan(new long[] { mID });
				} else {
					TagEditor.release();
				}
			}
		}
		return true;
	}
}
