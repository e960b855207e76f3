/*
 * Base fragment for editing a track's tags: it loads values on a background task, fills optional
 * genre and tag-encoding spinners, records which fields the user touched, and writes changes back
 * through static native calls. Loading runs LoadAsyncTask, which calls the subclass's
 * doInBackground(Bundle) off the UI thread and onPostExecute(Bundle) on it. Saving runs
 * SaveAsyncTask, which calls save(ArrayList) and then asks MainActivity to scan the updated ids.
 * Native access works on one file at a time, in the order open, then getTag, setTag or save, then
 * release. Leaving the screen is deferred while paused and replayed in onResume.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnorio.EqMediaPlayerLib.dialog.MsgDlg;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;

public abstract class TagEditor extends BaseFragment 
		implements View.OnClickListener, MsgDlg.OnMsgListener {
	private final String TAG = TagEditor.class.getSimpleName();
	
	protected Context mContext;
	protected Resources mRes;
	protected SharedPreferences mPref;
	/**
	 * Progress indicator that dispProgress shows and LoadAsyncTask hides, so a subclass must
	 * assign it before either task starts.
	 */
	protected View mProgress = null;
	/**
	 * Root of the editing form; a subclass must assign it before onActivityCreated, which hides it
	 * until the first load finishes.
	 */
	protected View mView;
	
	/**
	 * Charset name handed to the native reader; it stays null when the saved choice is not
	 * available on this device.
	 */
	protected String mEncoding = null;	//tag encoding
	protected boolean mbEnabledEncoding = false;
	
	/**
	 * Bit mask of edited fields, one bit per key constant: editing YEAR (4) ORs in 1 << 4 = 16,
	 * and a genre pick ORs in 1 << 5 = 32. This class only sets bits and never clears them.
	 */
	protected int mChangeFlag = 0;
	
	// results of setTags() / setTag(String)
	protected final int ERROR = 0;
	protected final int NOT_CHANGED = 1;
	protected final int CHANGED = 2;
	
	protected Button mOkBtn;
	/**
	 * Genre names from MediaStore, opened on the loader thread and closed either by
	 * setGenreSpinner or, if the load never got that far, by onDestroy.
	 */
	private Cursor mGenreCursor;
	protected Handler mHandler = new Handler();
	
	/**
	 * Writes the edits off the UI thread, then reports failures, triggers a media scan of the
	 * saved track ids and leaves the screen.
	 */
	protected class SaveAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private ArrayList<Long> mIdList = null;
		private int mErrorNum = 0;
		
		@Override
		protected void onPreExecute() {
			dispProgress(0, R.string.updating);
		}
		
		@Override
		protected final Boolean doInBackground(Void... params) {
			mIdList = new ArrayList<Long>();
			// save fills mIdList with the ids it wrote and returns how many tracks failed; the
			// task's result is whether anything was written at all.
			mErrorNum = save(mIdList);
			return mIdList.size() > 0;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			final int size = mIdList.size();
			// Failures are reported even when some tracks succeeded, so a partial save shows both
			// toasts.
			if (mErrorNum != 0) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, 
								mRes.getQuantityString(R.plurals.NNNtracksFailed, 
										mErrorNum, mErrorNum), 
										Toast.LENGTH_SHORT).show();
					}
				});
			}
			// When nothing was written the screen is left without a scan. While paused, the pop is
			// recorded in mbPopBack and carried out by onResume instead of touching the back stack
			// now.
			if (!result) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mbPaused) {
							mbPopBack = true;
						} else if (isAdded()) {
							getFragmentManager().popBackStackImmediate();
						}
					}
				});
				return;
			}
			// The scan needs the hosting MainActivity, so a detached fragment stops here without
			// scanning.
			if (isAdded() == false) {
				return;
			}
			long ids[] = new long[size];
			for (int i = 0; i < size; i++) {
				ids[i] = mIdList.get(i);
			}
			((MainActivity) getActivity()).scan(ids);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mbPaused) {
						mbPopBack = true;
					} else if (isAdded()) {
						Toast.makeText(mContext, 
								mRes.getQuantityString(R.plurals.NNNtracksupdated, 
										size, size), 
								Toast.LENGTH_SHORT).show();
						getFragmentManager().popBackStackImmediate();
					}
				}
			});
		}
	}
	
	/**
	 * Subclass hooks for loading: doInBackground(Bundle) runs on the loader thread and returns 0
	 * or a string resource id for an error; onPostExecute(Bundle) then fills the views on the UI
	 * thread under the same contract.
	 */
	protected abstract Integer onPostExecute(Bundle args);
	protected abstract Integer doInBackground(Bundle args);
	
	protected abstract void setGenre(String genre);
	protected abstract String getGenre();
	
	protected abstract View getFirstEditTextView();
	
	/**
	 * setTags applies the edits to the file opened by setTag(String) and returns ERROR,
	 * NOT_CHANGED or CHANGED. save(ArrayList) adds each written track id to the list and returns
	 * the failure count.
	 */
	protected abstract int setTags();
	protected abstract int save(ArrayList<Long> idList);
	
	protected abstract boolean hasGenreSpinner();
	protected abstract boolean hasEncodeSpinner();
	
//native function
	public static native boolean open(String path);
	/**
	 * The id passed to the native getTag and setTag is one of the key constants TITLE through
	 * LYRICS, and every successful open has to be followed by release.
	 */
	public static native void release();
	public native static boolean readOnly();
	public static native String getTag(int id, String encoding);
	public native static boolean setTag(int id, String val);
	public static native int save();
	public static native boolean supportLyrics();

	@Override
	protected void onChangedPlay(PlayerService.PlayerIF service) {}
	@Override
	protected void onStartLoader() {}

	@Override
	protected boolean isBackNavigation() {
		return true;
	}
	
	/**
	 * Read from the "lock" argument in onCreate; while true, the sliding menu stays disabled.
	 */
	private boolean mbLockMenu = false;
	@Override
	protected boolean isEnabledSlidingMenu() {
		return !mbLockMenu;
	}
	
	@Override
	protected boolean showPlayInfo() {
		return false;
	}
	
	@Override
	protected void setTitle(Toolbar toolbar) {
		mToolbar.setTitle(R.string.edit_tag);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the application context, so toasts posted after the fragment detaches still have a
		// context.
		mContext = getActivity().getApplication();
		mRes = mContext.getResources();
		mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Arguments must be non-null; a missing "lock" key reads as false.
		Bundle args = getArguments();
		mbLockMenu = args.getBoolean("lock");
	}
	protected AppCompatSpinner mGenreSpinner;
	protected AppCompatSpinner mEncodeSpinner;
	protected SwitchCompat mEncodeOnOff;
	
	/**
	 * Disables the encoding spinner and tells its adapter to redraw entries in the disabled
	 * colour. Does nothing before the spinner exists or has an adapter.
	 */
	protected void setEnabledEncodeSpinner(boolean bOn) {
		if (mEncodeSpinner != null) {
			mEncodeSpinner.setEnabled(bOn);
			@SuppressWarnings("unchecked")
			SpinnerAdapter<Item> adapter = (SpinnerAdapter<Item>) mEncodeSpinner.getAdapter();
			if (adapter != null) {
				adapter.setEnabled(bOn);
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mView.setVisibility(View.INVISIBLE);
		AsyncTask<Void, Void, Integer> task = new LoadAsyncTask(getArguments(), false);
		task.execute();
	}
	
	/**
	 * Re-reads field values only; the genre cursor, the encoding list and the spinners are built
	 * just on the first load.
	 */
	protected void reloadAsync() {
		AsyncTask<Void, Void, Integer> task = new LoadAsyncTask(getArguments(), true);
		task.execute();
	}
	
	private class LoadAsyncTask extends AsyncTask<Void, Void, Integer> {
		private Bundle mArgs;
		private int mEncodingIndex;
		private boolean mbReload;
		private ArrayList<Item> mEncodeList = new ArrayList<Item>();
		
		public LoadAsyncTask(Bundle args, boolean bReload) {
			mArgs = args;
			mbReload = bReload;
		}
		
		@Override
		protected void onPreExecute() {
			dispProgress(0, R.string.loading);
		}
		
		/**
		 * Replaces any still-open cursor with MediaStore genres filtered by
		 * Genres.getGenreWhereQuery() and sorted by name; column 1 is the name that
		 * setGenreSpinner reads.
		 */
		protected void getGenreCursor() {
			if (mGenreCursor != null && !mGenreCursor.isClosed()) {
				mGenreCursor.close();
			}
			mGenreCursor = Utils.query(mContext.getContentResolver(),
					MediaStore.Genres.EXTERNAL_CONTENT_URI, new String[] { 
							"_id", "name" }, 
							Genres.getGenreWhereQuery(),
							null, "name");
		}
		
		@Override
		protected final Integer doInBackground(Void... params) {
			if (mbReload == false) {
				if (hasGenreSpinner()) {
					getGenreCursor();
				}
				if (hasEncodeSpinner()) {
					getEncode();
				}
			}
			return TagEditor.this.doInBackground(mArgs);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			mProgress.setVisibility(View.GONE);
			mView.setVisibility(View.VISIBLE);
			// A non-zero result is a string resource id; closing the resulting dialog leaves the
			// screen.
			if (result != 0) {
				dispErrorDlg(result);
				return;
			}
			int errResID = TagEditor.this.onPostExecute(mArgs);
			if (errResID == 0) {
				// Spinners are built only on the first load, so a reload does not rebuild their
				// adapters or listeners.
				if (mbReload == false) {
					if (hasEncodeSpinner()) {
						setEncodeSpinner();
					}
					if (hasGenreSpinner()) {
						setGenreSpinner();
					}
				}
			} else {
				dispErrorDlg(errResID);
			}
		}
		
		/**
		 * Builds the genre list as a blank first entry followed by each trimmed, non-empty
		 * MediaStore name. The selection is the first name equal to the track's genre, and an
		 * unmatched non-empty genre is appended and selected. Example: names "Jazz" and "Rock"
		 * with genre "Pop" give ["", "Jazz", "Rock", "Pop"] at position 3, while an empty genre
		 * selects position 0.
		 */
		private void setGenreSpinner() {
			final String genre = getGenre();
			EqualizerFmt.SpinnerAdapter<String> adapter = new EqualizerFmt.SpinnerAdapter<String>(mContext);
			adapter.add("");
			int curPos = -1;
			if (mGenreCursor != null) {
				if (mGenreCursor.moveToFirst()) {
					do {
						String str = mGenreCursor.getString(1);
						if (str != null) {
							str = str.trim();
						}
						if (!TextUtils.isEmpty(str)) {
							if (curPos == -1 && str.equals(genre)) {
								curPos = adapter.getCount();
							}
							adapter.add(str);
						}
					} while (mGenreCursor.moveToNext());
				}
				// The cursor is used up here, so onDestroy later finds null.
				mGenreCursor.close();
				mGenreCursor = null;
			}
			mGenreSpinner.setAdapter(adapter);
			if (curPos < 0) {
				if (TextUtils.isEmpty(genre) == true) {
					curPos = 0;
				} else {
					curPos = adapter.getCount();
					adapter.add(genre);
				}
			}
			// With only the blank entry there is nothing to choose, so neither a selection nor a
			// listener is set.
			if (adapter.getCount() != 1) {
				mGenreSpinner.setSelection(curPos);
				mGenreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, 
							View v, int pos, long id) {
						AppCompatSpinner spinner = (AppCompatSpinner)parent;
						String str = (String)spinner.getSelectedItem();
						boolean bChanged = false;
						String current = getGenre();
						// A pick equal to getGenre() is ignored; any other pick is stored with
						// setGenre and sets the GENRE bit.
						if (str != null) {
							if (str.equals(current) == false) {
								bChanged = true;
							}
						} else {
							if (current != null && current.equals(str) == false) {
								bChanged = true;
							}
						}
						if (bChanged) {
							setGenre(str);
							mChangeFlag |= 1 << TagEditor.GENRE;
						}
					}
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
			}
		}
		
		/**
		 * Builds the encoding choices from R.array.tag_encoding, skipping charsets the runtime
		 * lacks or cannot encode with, so spinner positions and array indexes can differ. Example:
		 * names A, B, C with B unsupported and saved index 2 give items (0, A) and (2, C),
		 * mEncodingIndex 1 and mEncoding C. Display names are read at the same index, so that
		 * array needs at least as many entries.
		 */
		private void getEncode() {
			mEncodingIndex = 0;
			mEncoding = null;
			mbEnabledEncoding = PrefUtils.isEnabledTagEncoding(mPref);
			int encoding = PrefUtils.getTagEncodingIndex(mPref);
			CharSequence texts[] = mRes.getTextArray(R.array.tag_encoding);
			String labels[] = mRes.getStringArray(R.array.tag_encoding_disp_name);
			int cnt = 0;
			for (int i = 0; i < texts.length; i++) {
				try {
					Charset charset = Charset.forName(
							texts[i].toString());
					if (charset != null && 
							charset.canEncode() == true) {
						if (i == encoding) {
							mEncodingIndex = cnt;
							mEncoding = texts[i].toString();
						}
					} else {
						continue;
					}
				} catch (UnsupportedCharsetException e) {
					continue;
				}
				mEncodeList.add(new Item(i, labels[i]));
				cnt++;
			}
		}

		/**
		 * Shows the prepared choices, selects the saved one and syncs the switch with the stored
		 * on/off preference.
		 */
		private void setEncodeSpinner() {
			SpinnerAdapter<Item> adapter = new SpinnerAdapter<Item>(mContext);
			for (int i = 0, size = mEncodeList.size(); i < size; i++) {
				adapter.add(mEncodeList.get(i));
			}
			mEncodeSpinner.setAdapter(adapter);
			mEncodeSpinner.setSelection(mEncodingIndex);
			mEncodeOnOff.setChecked(mbEnabledEncoding);
			mEncodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View v,
						int pos, long id) {
					AppCompatSpinner spinner = (AppCompatSpinner)parent;
					Item item = (Item) spinner.getSelectedItem();
					// the list skips unsupported charsets, so map back to the tag_encoding index
					int index = item != null ? item.index : pos;
					CharSequence[] texts = mRes.getTextArray(R.array.tag_encoding);
					if (texts != null) {
						boolean bChanged = false;
						if (index < texts.length) {
							String tmp = texts[index].toString();
							if (!tmp.equals(mEncoding)) {
								bChanged = true;
								mEncoding = tmp;
							}
						}
						// A new charset is stored as its array index, not the spinner position,
						// and the fields are then re-read with it.
						if (bChanged) {
							PrefUtils.setTagEncodingIndex(mPref, index);
							reloadData();
						}
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}
	}
	
	/**
	 * Re-reads the visible fields after the encoding settings change.
	 */
	protected abstract void reloadData();
	
	private void dispProgress(final int max, final int msgID) {
		mProgress.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Wires a field to its key: the setEditText(EditText) hook runs first, then every text change
	 * calls onAfterTextChanged and sets bit 1 << key in mChangeFlag.
	 */
	protected void setEditText(int key, EditText editText) {
		setEditText(editText);
		Theme.setTextColor(editText, Theme.TYPE_NORMAL);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				onAfterTextChanged(key, s);
				mChangeFlag |= 1 << key;
			}
		});
	}
	
	/**
	 * Per-field hook, empty here; a subclass can restyle or disable the field.
	 */
	protected void setEditText(EditText editText) {
	}
	
	protected void onAfterTextChanged(int key, Editable edit) {
	}
	
	/**
	 * Spinner entry that pairs a display label with its index in R.array.tag_encoding.
	 */
	public static class Item {
		int index;
		CharSequence text;
		
		public Item(int index, CharSequence text) {
			this.index = index;
			this.text = text;
		}
	}
	
	/**
	 * Adapter whose entries switch between the normal and disabled text colour; getItem is cast to
	 * Item, so it must only hold Items.
	 */
	public static class SpinnerAdapter<T> extends ArrayAdapter<T> {
		private boolean mbEnabled = true;

		public SpinnerAdapter(Context context) {
			super(context, R.layout.spinner_item);
			setDropDownViewResource(R.layout.spinner_dropdown_item);
		}
		
		public void setEnabled(boolean bEnabled) {
			mbEnabled = bEnabled;
			notifyDataSetChanged();
		}
		
		/**
		 * Freshly inflated views (convertView null) get the theme colour, and the closed spinner
		 * view also gets a 14sp size. The colour is then reset on every call from the enabled
		 * state, and the label is taken from the Item.
		 */
		private void setText(View view, View convertView, int position, boolean bSizeChange) {
			if (view != null && view instanceof TextView) {
				TextView textView = (TextView)view;
				if (convertView == null) {
					Theme.setTextColor(textView, Theme.TYPE_NORMAL);
					if (bSizeChange) {
						textView.setTextSize(14.0f);
					}
				}
				if (mbEnabled) {
					Theme.setTextColor((TextView) view, Theme.TYPE_NORMAL);
				} else {
					Theme.setTextColor((TextView) view, Theme.TYPE_DISABLED);
				}
				Item o = ((Item) getItem(position));
				textView.setText(o.text);
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			setText(view, convertView, position, true);
			return view;
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View view = super.getDropDownView(position, convertView, parent);
			setText(view, convertView, position, false);
			return view;
		}
	}
	
	/**
	 * OK hides the keyboard and starts SaveAsyncTask; Cancel hides it and leaves without saving.
	 * Clicks are ignored once the fragment is detached.
	 */
	public void onClick(View v) {
		if (isAdded() == false) {
			return;
		}
		int viewID = v.getId();
		if (viewID == R.id.ok) {
			hideKeyBoard();
			AsyncTask<Void, Void, Boolean> task = new SaveAsyncTask();
			task.execute();
			return;
		} else if (viewID == R.id.cancel) {
			hideKeyBoard();
			getFragmentManager().popBackStackImmediate();
			return;
		}
	}
	
	/**
	 * Maps a key constant to its upper-case field name, or "???" for anything else.
	 */
	protected String get(int type) {
		switch (type) {
		default:
			return "???";
		case TITLE:
			return "TITLE";
		case ALBUM:
			return "ALBUM";
		case ARTIST:
			return "ARTIST";
		case TRACK:
			return "TRACK";
		case YEAR:
			return "YEAR";
		case GENRE:
			return "GENRE";
		case COMMENT:
			return "COMMENT";
		case LYRICS:
			return "LYRICS";
		}
	}
	
	/**
	 * Field keys, used both as bit positions in mChangeFlag and as the id passed to the native
	 * getTag and setTag.
	 */
	public static final int TITLE = 0;
	public static final int ALBUM = 1;
	public static final int ARTIST = 2;
	public static final int TRACK = 3;
	public static final int YEAR = 4;
	public static final int GENRE = 5;
	public static final int COMMENT = 6;
	public static final int LYRICS = 7;
	
	public static final int SAVE_SUCCESS = 0;
	public static final int SAVE_FAILED = 1;
	public static final int READ_ONLY_FILE = 2;
	
	/**
	 * Reads a field from the opened file with a null encoding; subclasses can pass a charset
	 * instead.
	 */
	protected String _getTag(int key) {
		return getTag(key, null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mbPaused = false;
		// Replays a pop that SaveAsyncTask deferred while the fragment was paused.
		if (mbPopBack == true) {
			mbPopBack = false;
			getFragmentManager().popBackStackImmediate();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mbPaused = true;
	}
	
	/**
	 * Opens the file at path, lets setTags apply the edits and saves only when something changed.
	 * Returns ERROR when the open fails or save reports non-zero, otherwise setTags's result.
	 * release runs on every path after a successful open.
	 */
	protected int setTag(String path) {
		int ret = ERROR;
		if (open(path) == false) {
			return ERROR;
		}
		ret = setTags();
		if (ret == CHANGED) {
			if (save() != 0) {
				release();
				return ERROR;
			}
			ret = CHANGED;
		}
		release();
		return ret;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void dispErrorDlg(int strID) {
		if (isAdded() == false) {
			return;
		}
		// Targeted at this fragment so that closing the dialog reaches onClosedMsgDlg, which
		// leaves the screen.
		MsgDlg dlg = MsgDlg.newInstance(MsgDlg.TYPE_MSG, getString(strID));
		dlg.setTargetFragment(this, 0);
		showDialog(dlg, "list");
	}
	
	/**
	 * Uses the activity's focused view for the window token, or the first edit field when there is
	 * no activity; with no view it does nothing.
	 */
	private void hideKeyBoard() {
		View view;
		if (getActivity() != null) {
			view = getActivity().getCurrentFocus();
		} else {
			view = getFirstEditTextView();
		}
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) 
					mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	@Override
	public void onDestroy() {
		// Hides the keyboard before teardown, then closes any genre cursor the load left open.
		hideKeyBoard();
		super.onDestroy();
		if (mGenreCursor != null) {
			if (mGenreCursor.isClosed() == false) {
				mGenreCursor.close();
			}
		}
		mGenreCursor = null;
	}
	
	/**
	 * Any close, OK or not, leaves the editor, since dispErrorDlg is only reached from load
	 * errors.
	 */
	public void onClosedMsgDlg(boolean bOk) {
		if (isAdded() == false) {
			return;
		}
		getFragmentManager().popBackStackImmediate();
	}
	
	/**
	 * Starts true so that a pop requested before the first onResume is deferred as well.
	 */
	private boolean mbPaused = true;
	private boolean mbPopBack = false;
}
