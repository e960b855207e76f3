package com.dalnorio.EqMediaPlayerLib.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.dalnorio.EqMediaPlayerLib.R;
import com.dalnorio.EqMediaPlayerLib.Theme;

/**
 * Show confirmation message or close button with a message. The listener is
 * the target fragment or, failing that, the activity.
 */
public class MsgDlg extends DialogBase {
	/**
	 * TYPE_CONFIRM shows OK and Cancel. Every other type shows only Close, and TYPE_MSG_ERROR also
	 * adds an error title.
	 */
	private String mMsg;
	private int mType;
	public static final int TYPE_MSG = 0;
	public static final int TYPE_CONFIRM = 1;
	public static final int TYPE_MSG_FINISH = 2;
	public static final int TYPE_MSG_ERROR = 3;

	public interface OnMsgListener {
		/**
		 * @param ok
		 *            true if ok button is clicked.
		 */
		void onClosedMsgDlg(boolean ok);
	}

	private OnMsgListener mListener;
	private static MsgDlg sDlg = null;

	public static MsgDlg newInstance(int type, String msg) {
		if (sDlg != null) {
			try {
				sDlg.dismissAllowingStateLoss();
			} catch (Exception e) {
			}
		}
		sDlg = new MsgDlg();
		Bundle b = new Bundle();
		b.putInt("type", type);
		b.putString("msg", msg);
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
		Bundle b = getArguments();
		mType = b.getInt("type");
		mMsg = b.getString("msg");
	}

	@Override
	protected void setBuilder(AlertDialog.Builder builder) {
		View frame = getActivity().getLayoutInflater().inflate(R.layout.confirm_dlg, null);
		TextView tv = (TextView) frame.findViewById(R.id.msg);
		tv.setText(mMsg);
		Theme.setTextColor(tv, Theme.TYPE_NORMAL);
		if (mType == TYPE_MSG_ERROR)
			builder.setTitle(R.string.error_dlg_title);
		builder.setView(frame);
		if (mType == TYPE_CONFIRM) {
			setPositiveButton(builder, android.R.string.ok);
			setNegativeButton(builder, android.R.string.cancel);
		} else {
			// Close reports false to onClicked, which tells the listener false, as a cancel by back
			// or an outside tap does in onCancel (TYPE_MSG_FINISH finishes the activity).
			setNeutralButton(builder, R.string.close);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The target fragment is preferred. The activity is used only when the fragment is absent
		// or does not implement OnMsgListener. If neither fits, mListener stays null.
		Fragment f = getTargetFragment();
		if (f != null && f instanceof OnMsgListener)
			mListener = (OnMsgListener) f;
		else {
			FragmentActivity a = getActivity();
			if (a != null && a instanceof OnMsgListener)
				mListener = (OnMsgListener) a;
		}
	}

	/**
	 * @return true=dismiss dialog, false=not dismiss.
	 */
	@Override
	protected boolean onClicked(boolean bOkBtn) {
		// When detached, the dialog stays open and no callback runs.
		if (!isAdded())
			return false;
		// TYPE_MSG_FINISH has Close alone, which reports false, and that finishes the activity.
		if (mType == TYPE_MSG_FINISH && getActivity() != null)
			getActivity().finish();
		else if (mListener != null) {
			mListener.onClosedMsgDlg(bOkBtn);
		}
		return true;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// For TYPE_MSG_FINISH, a cancel finishes the activity instead of notifying the listener.
		if (mType == TYPE_MSG_FINISH && getActivity() != null)
			getActivity().finish();
		else if (mListener != null) {
			mListener.onClosedMsgDlg(false);
		}
	}

}
