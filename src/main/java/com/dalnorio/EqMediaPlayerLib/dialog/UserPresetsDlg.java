/*
 * Shows a list of user preset names for the equalizer type stored in preferences, titled either
 * for renaming or for saving. It reports the tapped slot to the target fragment. Slot 0 is left
 * out of the list, so row positions are shifted by one both when building the items and when
 * reporting. As with the other dialogs, only one instance is kept in sDlg.
 */
package com.dalnorio.EqMediaPlayerLib.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.dalnorio.EqMediaPlayerLib.PrefUtils;
import com.dalnorio.EqMediaPlayerLib.R;

public class UserPresetsDlg extends DialogBase {
	private SharedPreferences mPref;
	private boolean mbEdit;

	public static interface OnSelectUserPresetListener {
		void onSelectUserPreset(boolean bEdit, int num);
	}

	private OnSelectUserPresetListener mListener;
	private static UserPresetsDlg sDlg = null;

	public static UserPresetsDlg newInstance(boolean bEdit) {
		if (sDlg != null) {
			try {
				sDlg.dismissAllowingStateLoss();
			} catch (Exception e) {
			}
		}
		sDlg = new UserPresetsDlg();
		Bundle args = new Bundle();
		args.putBoolean("edit", bEdit);
		sDlg.setArguments(args);
		return sDlg;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears sDlg only when it still refers to this instance.
		if (sDlg == this)
			sDlg = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mbEdit = getArguments().getBoolean("edit");
		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication());
	}

	@Override
	protected void setBuilder(AlertDialog.Builder builder) {
		builder.setTitle(mbEdit ? R.string.edit_preset_name : R.string.save_preset);
		Context context = getActivity().getApplication();
		CharSequence[] items = null;
		int type = PrefUtils.getEqType(mPref);
		// Type 2 lists parametric preset names; any other type lists the other preset set, with
		// type 0 asking for graphic names. Both lists run from slot 1 to the count minus one.
		if (type == 2) {
			items = new CharSequence[PrefUtils.PARAMETRIC_PRESETS_NUM - 1];
			for (short i = 1; i < PrefUtils.PARAMETRIC_PRESETS_NUM; i++) {
				items[i - 1] = PrefUtils.getParametricPresetName(mPref, context, i);
			}
		} else {
			boolean bGraphic = (type == 0);
			items = new CharSequence[PrefUtils.PRESETS_NUM - 1];
			for (short i = 1; i < PrefUtils.PRESETS_NUM; i++) {
				items[i - 1] = PrefUtils.getPresetName(mPref, bGraphic, context, i);
			}
		}
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mListener != null) {
					// Rows start at slot 1, so the first row reports num 1; the dialog dismisses
					// itself even when no listener is set.
					mListener.onSelectUserPreset(mbEdit, which + 1);
				}
				dismissAllowingStateLoss();
			}
		});
		setNeutralButton(builder, R.string.close);
	}

	// //////////////////////////////////////////////////////////
	// Event handler
	// //////////////////////////////////////////////////////////
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListener = (OnSelectUserPresetListener) getTargetFragment();
	}
}
