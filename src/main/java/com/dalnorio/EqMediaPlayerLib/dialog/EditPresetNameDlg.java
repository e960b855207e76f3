/*
 * Asks for a new name for the preset at a given position and saves it to the default shared
 * preferences. onActivityCreated reads the preset's current name into the text field, picking the
 * parametric or standard name store by the stored EQ type. A watcher enables OK only while the
 * text is not blank. On OK, onClicked writes the name to the same store and tells the target
 * fragment, which must implement ChangePresetNameListener. Creating a new instance dismisses the
 * one before it.
 */
package com.dalnorio.EqMediaPlayerLib.dialog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dalnorio.EqMediaPlayerLib.PrefUtils;
import com.dalnorio.EqMediaPlayerLib.R;

public class EditPresetNameDlg extends DialogBase {
	/**
	 * Holds the most recently created instance; onDestroy clears it only if it still points at
	 * this one, so a destroyed older dialog cannot wipe out a newer one's reference.
	 */
	private static EditPresetNameDlg sDlg = null;
	private EditText mEditText;
	private int mPosition;
	private ChangePresetNameListener mListener;
	private SharedPreferences mPref;

	public interface ChangePresetNameListener {
		void onChangePresetName(int position, String newName);
	}

	public static EditPresetNameDlg newInstance(int position) {
		if (sDlg != null) {
			try {
				// Any exception from dismissing the old dialog is ignored, so the new one is still
				// created.
				sDlg.dismissAllowingStateLoss();
			} catch (Exception e) {
			}
		}
		sDlg = new EditPresetNameDlg();
		Bundle b = new Bundle();
		b.putInt("position", position);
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
		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication());
	}

	@Override
	protected void setBuilder(AlertDialog.Builder builder) {
		View frame = getActivity().getLayoutInflater().inflate(R.layout.edit_dlg, null);
		mEditText = (EditText) frame.findViewById(R.id.edit);
		builder.setTitle(R.string.edit_preset_name).setView(frame);
		setPositiveButton(builder, R.string.create_playlist_create_text);
		setNegativeButton(builder, android.R.string.cancel);
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart follows onActivityCreated, so the prefilled name is already in the field. OK
		// stays disabled until the user edits the text, because the watcher is added after
		// setText.
		mOkBtn.setEnabled(false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle arg = getArguments();
		mPosition = arg.getInt("position");
		mListener = (ChangePresetNameListener) getTargetFragment();
		String name;
		int type = PrefUtils.getEqType(mPref);
		// Type 2 uses the parametric name store; any other type uses the standard one with a flag
		// that is true only for type 0.
		if (type == 2) {
			name = PrefUtils.getParametricPresetName(mPref, getActivity()
					.getApplication(), mPosition);
			mEditText.setText(name);
		} else {
			name = PrefUtils.getPresetName(mPref, type == 0, getActivity()
					.getApplication(), mPosition);
			mEditText.setText(name);
		}
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (mOkBtn == null)
					return;
				String t = mEditText.getText().toString();
				// The trimmed length treats whitespace-only text as blank; for example, three
				// spaces disable OK.
				if (t.trim().length() == 0) {
					mOkBtn.setEnabled(false);
				} else {
					mOkBtn.setEnabled(true);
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
	 * @return true=dismiss dialog, false=not dismiss.
	 */
	@Override
	protected boolean onClicked(boolean bOkBtn) {
		if (bOkBtn) {
			String name = mEditText.getText().toString();
			if (!TextUtils.isEmpty(name) && getActivity() != null) {
				int type = PrefUtils.getEqType(mPref);
				if (type == 2) {
					PrefUtils.setParametricPresetName(mPref, mPosition, name);
				} else {
					PrefUtils.setPresetName(mPref, type == 0, mPosition, name);
				}
				mListener.onChangePresetName(mPosition, name);
				Toast.makeText(getActivity().getApplication(), R.string.preset_renamed_message,
						Toast.LENGTH_SHORT).show();
			}
		}
		// Both OK and cancel dismiss; cancel saves nothing.
		return true;
	}

}
