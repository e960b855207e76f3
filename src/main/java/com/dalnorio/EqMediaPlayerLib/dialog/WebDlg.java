/*
 * Shows a closable dialog whose web view displays an HTML page bundled in the app's assets;
 * newInstance dismisses and replaces the single instance held in sDlg.
 */
package com.dalnorio.EqMediaPlayerLib.dialog;

import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.dalnorio.EqMediaPlayerLib.R;

public class WebDlg extends DialogBase {
	private static WebDlg sDlg = null;

	public static WebDlg newInstance() {
		if (sDlg != null) {
			try {
				sDlg.dismissAllowingStateLoss();
			} catch (Exception e) {
			}
		}
		sDlg = new WebDlg();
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
	protected void setBuilder(AlertDialog.Builder builder) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.web, null);

		WebView webView = (WebView) view.findViewById(R.id.webview);
		webView.loadUrl("file:///android_asset/licences.html");
		builder.setView(view);
		setNeutralButton(builder, R.string.close);
	}
}
