/*
 * Builds themed AlertDialog fragments whose buttons can keep the dialog open. onCreateDialog makes
 * a builder with a colour style and passes it to the subclass's setBuilder. That method adds
 * buttons through setPositiveButton, setNegativeButton and setNeutralButton, which record a flag
 * and pass a null listener. onStart runs after the dialog exists; it fetches each recorded button,
 * colours it, and routes its clicks to onClicked, dismissing only when that returns true.
 */
package com.dalnorio.EqMediaPlayerLib.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.dalnorio.EqMediaPlayerLib.R;
import com.dalnorio.EqMediaPlayerLib.Theme;

public abstract class DialogBase extends DialogFragment {
	protected Button mOkBtn;
	protected Button mCancelBtn;
	protected Button mNeutralBtn;

	/**
	 * Set during setBuilder and read in onStart, so a button added to the builder by other means
	 * gets no colouring or onClicked handling.
	 */
	private boolean mbHasOkBtn = false;
	private boolean mbHasCancelBtn = false;
	private boolean mbHasNeutralBtn = false;

	protected abstract void setBuilder(AlertDialog.Builder builder);

	/**
	 * @return true=dismiss dialog, false=not dismiss.
	 */
	protected boolean onClicked(boolean bOkBtn) {
		return true;
	}

	protected void setPositiveButton(AlertDialog.Builder builder, int strID) {
		mbHasOkBtn = true;
		builder.setPositiveButton(strID, null);
	}

	protected void setNegativeButton(AlertDialog.Builder builder, int strID) {
		mbHasCancelBtn = true;
		builder.setNegativeButton(strID, null);
	}

	protected void setNeutralButton(AlertDialog.Builder builder, int strID) {
		mbHasNeutralBtn = true;
		builder.setNeutralButton(strID, null);
	}

	@Override
	public void onStart() {
		super.onStart();
		// getListView is non-null only for dialogs built with list items, so plain message dialogs
		// skip the list selector.
		ListView lv = ((AlertDialog) getDialog()).getListView();
		if (lv != null)
			Theme.setListSelector(getResources(), lv);
		AlertDialog d = (AlertDialog) getDialog();
		if (mbHasOkBtn) {
			mOkBtn = d.getButton(Dialog.BUTTON_POSITIVE);
			if (mOkBtn != null) {
				Theme.setDialogBtnColor(mOkBtn);
				// Setting the listener on the button itself replaces the dialog's built-in dismiss
				// on click, which is what lets onClicked return false and keep the dialog showing.
				mOkBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (onClicked(true))
							dismissAllowingStateLoss();
					}
				});
			}
		}
		if (mbHasCancelBtn) {
			mCancelBtn = d.getButton(Dialog.BUTTON_NEGATIVE);
			if (mCancelBtn != null) {
				Theme.setDialogBtnColor(mCancelBtn);
				mCancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onClicked(false))
							dismissAllowingStateLoss();
					}
				});
			}
		}
		if (mbHasNeutralBtn) {
			mNeutralBtn = d.getButton(Dialog.BUTTON_NEUTRAL);
			if (mNeutralBtn != null) {
				Theme.setDialogBtnColor(mNeutralBtn);
				mNeutralBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The neutral button also reports false, so onClicked cannot tell it apart
						// from the negative button.
						if (onClicked(false))
							dismissAllowingStateLoss();
					}
				});
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getThemeID());
		setBuilder(builder);
		return builder.create();
	}

	protected int getThemeID() {
		// Theme.sbDarkTheme is read each time a dialog is created, so the style follows the theme
		// setting current at that moment.
		return getThemeID(Theme.sbDarkTheme);
	}

	/**
	 * Theme.sColor values GREEN to ORANGE pick a colour style. Any other value falls back to the plain
	 * CustomDialog pair.
	 */
	protected int getThemeID(boolean bDark) {
		int id;
		// For example, Theme.sColor equal to Theme.PINK with bDark false yields
		// R.style.CustomDialogLightPink.
		switch (Theme.sColor) {
		case Theme.GREEN:
			id = bDark ? R.style.CustomDialogGreen : R.style.CustomDialogLightGreen;
			break;
		case Theme.PINK:
			id = bDark ? R.style.CustomDialogPink : R.style.CustomDialogLightPink;
			break;
		case Theme.YELLOW:
			id = bDark ? R.style.CustomDialogYellow : R.style.CustomDialogLightYellow;
			break;
		case Theme.RED:
			id = bDark ? R.style.CustomDialogRed : R.style.CustomDialogLightRed;
			break;
		case Theme.PURPLE:
			id = bDark ? R.style.CustomDialogPurple : R.style.CustomDialogLightPurple;
			break;
		case Theme.ORANGE:
			id = bDark ? R.style.CustomDialogOrange : R.style.CustomDialogLightOrange;
			break;
		default:
			id = bDark ? R.style.CustomDialog : R.style.CustomDialogLight;
		}
		return id;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A tap outside cancels the dialog, which reaches onCancel and not onClicked.
		getDialog().setCanceledOnTouchOutside(true);
	}

	protected void setTitle(String title) {
		// Needs the dialog from onCreateDialog, so call it only after that has run.
		getDialog().setTitle(title);
	}

	protected void setTitle(int strID) {
		getDialog().setTitle(strID);
	}
}
