package com.dalnorio.EqMediaPlayerLib.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.dalnorio.EqMediaPlayerLib.R;

/**
 * Has two modes. With an array resource it shows a single-choice list with a Close button. With
 * string IDs it shows a plain list without buttons. Each click passes the index and mArg to the
 * target fragment.
 */
public class ListDlg extends DialogBase {

	private static ListDlg sDlg = null;

	private SelectListener mListener;
	private int mArg; // listener specific argument.

	public interface SelectListener {
		void onSelectListDlg(int which, int arg);

	}

	/**
	 * Show a single selection list dlg. closeBtn will be shown. The listener
	 * will be called for each item click.
	 * 
	 * @param title
	 *            Title of this Dialog
	 * @param arg
	 *            listener specific argument
	 * @return ListDialog instance.
	 */
	public static ListDlg newInstance(String title, int arg, int pos, int arrayID) {
		if (sDlg != null) {
			try {
				sDlg.dismissAllowingStateLoss();
			} catch (Exception e) {
			}
		}
		sDlg = new ListDlg();
		Bundle b = new Bundle();
		b.putBoolean("bArrayID", true);
		b.putInt("arg", arg);
		b.putInt("pos", pos);
		b.putString("title", title);
		b.putInt("arrayID", arrayID);
		sDlg.setArguments(b);
		return sDlg;
	}

	/**
	 * Show a selection list dlg without buttons. The listener will be called
	 * for each item click.
	 * 
	 * @param title
	 *            Title of this Dialog
	 * @param arg
	 *            listener specific argument
	 * @return ListDialog instance.
	 */
	public static ListDlg newInstance(String title, int arg, int[] listStrsIds) {
		if (sDlg != null) {
			try {
				sDlg.dismissAllowingStateLoss();
			} catch (Exception e) {
			}
		}
		sDlg = new ListDlg();
		Bundle b = new Bundle();
		b.putBoolean("bArrayID", false);
		b.putInt("arg", arg);
		b.putString("title", title);
		b.putIntArray("list", listStrsIds);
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
		// onCreate runs before onCreateDialog, so mArg is set before the click handlers can use
		// it.
		mArg = getArguments().getInt("arg");
	}

	@Override
	protected void setBuilder(AlertDialog.Builder builder) {
		Bundle b = getArguments();
		// The target fragment must implement SelectListener, or this cast throws.
		mListener = (SelectListener) getTargetFragment();
		builder.setTitle(b.getString("title"));

		// "pos" only exists in array mode, where it marks the checked item.
		int pos = b.getInt("pos");
		if (b.getBoolean("bArrayID")) {
			// Picking an item here leaves the dialog open. Only Close dismisses it.
			builder.setSingleChoiceItems(b.getInt("arrayID"), pos, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mListener.onSelectListDlg(which, mArg);
				}
			});
			setNeutralButton(builder, R.string.close);
		} else {
			int[] listIds = b.getIntArray("list");
			final int size = listIds.length;
			CharSequence[] text = new CharSequence[size];
			// Every ID must be a string resource. A missing "list" array throws here.
			for (int i = 0; i < size; i++)
				text[i] = getText(listIds[i]);
			// With setItems, AlertDialog closes itself after any item click.
			builder.setItems(text, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mListener.onSelectListDlg(which, mArg);
				}
			});
		}
	}

}
