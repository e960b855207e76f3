/*
 * Collects a keyword, title and artist and starts a web search for lyrics. Title and artist come
 * from the arguments; the keyword is prefilled from preferences and written back when changed. On
 * OK the query is the keyword followed by the quoted title and artist, sent first as a web-search
 * intent and, if nothing handles that, as a search page opened with a view intent. Like the
 * playlist dialog, newInstance dismisses any previous instance held in the static field.
 */
package com.dalnorio.EqMediaPlayerLib.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnorio.EqMediaPlayerLib.PrefUtils;
import com.dalnorio.EqMediaPlayerLib.R;
import com.dalnorio.EqMediaPlayerLib.Theme;

public class SearchLyricsDlg extends DialogBase {
	private static SearchLyricsDlg sDlg = null;
	private EditText mTitleText;
	private EditText mArtistText;
	private EditText mKeywordText;
	private SharedPreferences mPref;
	private String mEnterKeyword;

	public static SearchLyricsDlg newInstance(String title, String artist) {
		if (sDlg != null) {
			try {
				sDlg.dismissAllowingStateLoss();
			}
			catch (Exception e) {
			}
		}
		sDlg = new SearchLyricsDlg();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("artist", artist);
		sDlg.setArguments(args);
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
		mEnterKeyword = PrefUtils.getLyricsKeyword(mPref);
		// A missing stored keyword becomes empty so the equals check in onClicked has a value to
		// compare.
		if (mEnterKeyword == null) {
			mEnterKeyword = "";
		}
	}

	@Override
	protected void setBuilder(AlertDialog.Builder builder) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.search_lyrics, null, false);

		builder.setTitle(R.string.search_lyrics);

		Theme.setTextColor((TextView)view.findViewById(R.id.titleLabel), Theme.TYPE_NORMAL);
		Theme.setTextColor((TextView)view.findViewById(R.id.artistLabel), Theme.TYPE_NORMAL);
		Theme.setTextColor((TextView)view.findViewById(R.id.keywordLabel), Theme.TYPE_NORMAL);

		mTitleText = (EditText)view.findViewById(R.id.titleText);
		mArtistText = (EditText)view.findViewById(R.id.artistText);
		mKeywordText = (EditText)view.findViewById(R.id.keywordText);

		Bundle arg = getArguments();
		mTitleText.setText(arg.getString("title"));
		mArtistText.setText(arg.getString("artist"));
		mKeywordText.setText(mEnterKeyword);

		Theme.setTextColor(mTitleText, Theme.TYPE_NORMAL);
		Theme.setTextColor(mArtistText, Theme.TYPE_NORMAL);
		Theme.setTextColor(mKeywordText, Theme.TYPE_NORMAL);

		builder.setView(view);

		setPositiveButton(builder, android.R.string.ok);
		setNegativeButton(builder, android.R.string.cancel);
	}

	@Override
	protected boolean onClicked(boolean bOkBtn) {
		if (isAdded() && bOkBtn) {
			StringBuilder sb = new StringBuilder();
			String search_str;

			search_str = mKeywordText.getText().toString();
			// The preference is written only when the user changed the keyword.
			if (!mEnterKeyword.equals(search_str)) {
				PrefUtils.setLyricsKeyword(mPref, search_str);
			}
			// E.g. keyword lyrics, title Song and artist Band give: lyrics "Song" "Band"; an empty
			// title or artist adds nothing.
			sb.append(search_str);

			search_str = mTitleText.getText().toString();
			if (!TextUtils.isEmpty(search_str)) {
				sb.append(" \"");
				sb.append(search_str);
				sb.append("\"");
			}

			search_str = mArtistText.getText().toString();
			if (!TextUtils.isEmpty(search_str)) {
				sb.append(" \"");
				sb.append(search_str);
				sb.append("\"");
			}

			String query = sb.toString();
			try {
				Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
				intent.putExtra("query", query);
				startActivity(intent);
			}
			catch (ActivityNotFoundException e) {
				// No app handles web search, so the encoded query is opened as a search URL; if
				// that also fails, nothing happens.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.google.co.jp/search?q=" + Uri.encode(query)));
				try {
					startActivity(intent);
				}
				catch (Exception e2) {
				}
			}
		}
		// Returns true for both buttons, whether or not a search was started.
		return true;
	}
}
