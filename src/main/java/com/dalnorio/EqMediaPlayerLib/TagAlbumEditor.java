/*
 * Loads the tags of a set of media files, chosen by the "ids" long array in the fragment
 * arguments, and lets the user edit the album, artist, year and genre shared by all of them.
 * doInBackground looks up each id's file path in MediaStore, in track order. It takes the header
 * values from the first file that opens and a title and track row from every file. onPostExecute
 * hands those rows to SongAdapter, which shows the four header EditTexts (kept in mEdit) at
 * position 0 and one row per song after it. Typing updates the header fields, and set bits in
 * mChangeFlag mark which fields setTags writes back when save goes through the ids again. Tapping
 * a row opens TagSongEditDlg for that song, and its change callback reloads everything.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnorio.EqMediaPlayerLib.dialog.TagSongEditDlg;

import java.util.ArrayList;

public class TagAlbumEditor extends TagEditor
implements TagSongEditDlg.OnTagChangedListener {
	//data
	private ArrayList<SongData>	mList;
	
	//view
	private RecyclerView		mRecyclerView;
	private SongAdapter			mAdapter;
	
	//info
	private long[]				mIDs;
	/**
	 * Header values: filled from the first readable file during loading, then replaced by the
	 * user's typing through onAfterTextChanged.
	 */
	private String				mAlbum;
	private String				mArtist;
	private String				mYear;
	private String				mGenre;
	
	//edit
	private final int	HEADER_ALBUM	= 0;
	private final int	HEADER_ARTIST	= 1;
	private final int	HEADER_YEAR		= 2;
	private final int	HEADER_GENRE	= 3;
	/**
	 * Number of header fields; it sizes mEdit, and each HEADER_* index is also its bit position in
	 * mChangeFlag.
	 */
	private final int	HEADER_EDIT_NUM	= 4;
	
	/**
	 * Filled in by HeaderHolder, so every entry is null until the header row has been created.
	 */
	private EditText	mEdit[]			= new EditText[HEADER_EDIT_NUM];
	
	/**
	 * Reads a tag with no encoding given; a subclass can override this to pass one, and every read
	 * in doInBackground goes through it.
	 */
	@Override protected String _getTag(final int type) {
		return TagEditor.getTag(type, null);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.tag_album_editor, container, false);
		mView.setBackgroundColor(Theme.sbDarkTheme
				? 0xFF292829 : 0xFFF7F7F7);
		
		//toolbar
		setToolbar(mView);
		
		mProgress = mView.findViewById(R.id.progressbar);
		mRecyclerView = (RecyclerView)mView.findViewById(R.id.recycler_view);
		mAdapter = new SongAdapter(getActivity());
		// The adapter is attached before any data exists; with an empty list getItemCount is 1, so
		// only the header shows until onPostExecute fills it.
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		
		//OK button
		mOkBtn = (Button) mView.findViewById(R.id.ok);
		mOkBtn.setOnClickListener(this);
		
		final Button btn = (Button) mView.findViewById(R.id.cancel);
		btn.setOnClickListener(this);
		
		return mView;
	}
	
	/**
	 * Hook that does nothing here; HeaderHolder calls it last, with the inflated header view.
	 */
	protected void addHeader(final View layout) {}
	
	protected boolean hasDivider() {
		return true;
	}
	
	protected boolean listItemClickable() {
		return true;
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		// With no ids the fragment pops itself off the back stack, but super.onActivityCreated
		// still runs afterwards.
		mIDs = getArguments().getLongArray("ids");
		if (mIDs == null || mIDs.length == 0)
			getFragmentManager().popBackStackImmediate();
		
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	protected void onAfterTextChanged(final int type, final Editable s) {
		// Null text or an index outside 0..3 is ignored, so the default branch is only reached for
		// HEADER_GENRE.
		if (s == null || type < 0 || type >= HEADER_EDIT_NUM)
			return;
		
		final String str = s.toString();

		switch (type) {
		case HEADER_ALBUM:
			mAlbum = str;
			break;
		case HEADER_ARTIST:
			mArtist = str;
			break;
		case HEADER_YEAR:
			mYear = str;
			break;
		case HEADER_GENRE:
		default:
			mGenre = str;
			break;
		}
	}
	
	@Override
	protected View getFirstEditTextView() {
		return mEdit[HEADER_ALBUM];
	}
	
	@Override
	protected void reloadData() {}
	
	@Override
	protected Integer doInBackground(final Bundle args) {
		mList = new ArrayList<SongData>();
		
		// The ids are longs appended directly, so no selection arguments are needed; for example
		// ids {5, 9, 12} give "_id IN ( 5,9,12 )".
		final StringBuilder where = new StringBuilder();
		where.append("_id");
		where.append(" IN ( ");
		for (int i = 0; i < mIDs.length; ++i) {
			where.append(mIDs[i]);
			if (i < mIDs.length - 1)
				where.append(",");
		}
		where.append(" )");

		Cursor cursor = null;
		boolean bReadTag = false;
		try {
			cursor = Utils.query(mContext.getContentResolver(), 
				MediaStore.Media.EXTERNAL_CONTENT_URI, 
				new String[]{
					"_id",
					"_data"},
					where.toString(), null,
				"track");
			if (cursor == null)
				return R.string.cannotRead;
			if (! cursor.moveToFirst())
				return R.string.cannotRead;
			do {
				// A file that fails to open is skipped and gets no row, so mList can be shorter
				// than mIDs.
				boolean bRet = TagEditor.open(cursor.getString(1));
				if (bRet) {
					// bReadTag makes the header come from the first file that opened, not
					// necessarily the first row of the cursor.
					if (! bReadTag) {
						bReadTag = true;
						// The header reads album, artist, genre and year; title and track give each
						// row. setTags writes with the same tag types.
						mAlbum = _getTag(ALBUM);
						mArtist = _getTag(ARTIST);
						mGenre = _getTag(GENRE);
						mYear = _getTag(YEAR);
					}
					
					SongData data = new SongData();
					data.bReadOnly = TagEditor.readOnly();
					// A single read-only file aborts the whole load, after closing it.
					if (data.bReadOnly) {
						TagEditor.release();
						return R.string.hasReadOnlyFile;
					}
					data.title = _getTag(TITLE);
					data.trackNum = _getTag(TRACK);
					data.id = cursor.getLong(0);
					mList.add(data);
					TagEditor.release();
				}
			} while (cursor.moveToNext());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		// 0 means success, which needs at least one file to have opened; if every file failed it
		// is cannotRead.
		return bReadTag ? 0 : R.string.cannotRead;
	}
	 
	@Override
	@SuppressLint("NewApi")
	protected Integer onPostExecute(final Bundle args) {
		// An empty list means nothing was read, for example when loading stopped early on a
		// read-only file.
		if (mList == null || mList.size() == 0)
			return R.string.cannotRead;
		
		mAdapter.clear();
		// Either branch leaves the adapter's list holding the rows of mList in the same order.
		if (Build.VERSION.SDK_INT < 11) {
			for (int i = 0, size = mList.size(); i < size; ++i) {
				mAdapter.add(mList.get(i));
			}
		}
		else {
			mAdapter.addAll(mList);
		}
		
		// Cleared so that freshly loaded values count as unchanged; the rebind below writes them
		// into the EditTexts, and onBindViewHolder keeps this 0.
		mChangeFlag = 0;
		mAdapter.notifyDataSetChanged();
		
		return 0;
	}
	
	@Override protected String getGenre() {
		return mGenre;
	}
	
	/**
	 * Does nothing before the header row has created the genre EditText.
	 */
	@Override protected void setGenre(final String genre) {
		if (mEdit[HEADER_GENRE] != null)
			mEdit[HEADER_GENRE].setText(genre);
	}
	
	@Override
	protected boolean hasGenreSpinner() {
		return true;
	}
	
	@Override
	protected boolean hasEncodeSpinner() {
		return false;
	}
	
	/**
	 * Each id is looked up again to get its current path. errNum counts ids with no row and files
	 * whose write returned ERROR, while NOT_CHANGED adds neither an error nor an id.
	 */
	@Override protected int save(final ArrayList<Long> idList) {
		int errNum = 0;
		for (int i = 0; i < mIDs.length; ++i) {
			Cursor cursor = null;
			try {
				cursor = Utils.query(mContext.getContentResolver(), 
						MediaStore.Media.EXTERNAL_CONTENT_URI, 
						new String[]{
							"_id",
							"_data"},
						"_id=?",
						new String[]{ String.valueOf(mIDs[i]) },
						null);
				if (cursor == null || ! cursor.moveToFirst())
					++errNum;
				else {
					final String path = cursor.getString(1);
					final int ret = setTag(path);
					// A written file's id goes into idList.
					if (ret == CHANGED) {
						idList.add(cursor.getLong(0));
					} else if (ret == ERROR) {
						//error
						++errNum;
					}
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}			
		}
		return errNum;
	}
	
	@Override
	protected int setTags() {
		// Returns NOT_CHANGED if no field changed, CHANGED if at least one was written, and ERROR
		// as soon as a write fails.
		int ret = NOT_CHANGED;
		// Only fields whose bit is set are written; for example mChangeFlag 5 (binary 101) writes
		// album (bit 0) and year (bit 2) and leaves artist and genre untouched.
		for (int i = HEADER_ALBUM; i < HEADER_EDIT_NUM; ++i) {
			if ((mChangeFlag & (1 << i)) == 0)
				continue;
			// ALBUM stays as the type when i is HEADER_ALBUM, which has no case of its own.
			int type = ALBUM;
			switch (i) {
			case HEADER_ARTIST:type = ARTIST; break;
			case HEADER_YEAR:  type = YEAR; break;
			case HEADER_GENRE: type = GENRE; break;
			}
			if (mEdit[i] == null)
				return NOT_CHANGED;
			
			if (! TagEditor.setTag(type, mEdit[i].getText().toString()))
				return ERROR;

			ret = CHANGED;
		}
		return ret;
	}

	@Override
	public void onTagChanged() {
		// Reruns the whole load, so the header and every row reflect what the dialog wrote.
		reloadAsync();
	}

	/**
	 * One song row: the media id used to open the per-song dialog, plus the title and track read
	 * from its tags.
	 */
	class SongData {
		long	id;
		String	title;
		String	trackNum;
		boolean	bReadOnly;
	}
	
	/**
	 * Position 0 is always the header; position p for p of 1 or more shows list entry p - 1.
	 */
	public final class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private static final int		VIEWTYPE_HEADER	= 1;
		private static final int		VIEWTYPE_ITEM	= 2;
        private ArrayList<SongData>		mList;		
        /**
         * Guards add, addAll and clear on mList.
         */
        private final Object			mLock			= new Object();
    	
    	private final LayoutInflater	mInflater;
        private View.OnClickListener mItemClickedListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Holder holder = (Holder)view.getTag();
				// The layout position counts the header, and onItemClicked relies on getItem
				// subtracting one.
				final int itemPosition = holder.getLayoutPosition();
				
				onItemClicked(itemPosition);
			}
        };
		
        public SongAdapter(Activity activity) {
			mList		= new ArrayList<SongData>();
        	mInflater	= LayoutInflater.from(activity);
		}
        
		@Override
	    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			RecyclerView.ViewHolder holder;
			if (viewType == VIEWTYPE_HEADER) {
				final View view = mInflater.inflate(R.layout.tag_album_editor_header, viewGroup, false);
				holder = new HeaderHolder(view);
			} else {
				final View view = mInflater.inflate(R.layout.tag_album_editor_item, viewGroup, false);
				if (listItemClickable()) {
					view.setOnClickListener(mItemClickedListener);
				}
				holder = new Holder(view);
				view.setTag(holder);
			}

			return holder;
	    }
		
		@Override
		public int getItemViewType(int position) {
			return position == 0 ? VIEWTYPE_HEADER : VIEWTYPE_ITEM;
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The header binds from the fragment fields through mEdit, which HeaderHolder filled
			// in. Binding is not a user edit, so the change bits stay as they were.
			if (position == 0) {
				// Setting the text runs onAfterTextChanged, and the saved value is put back
				// afterwards so binding never marks a field as changed.
				final int changeFlag = mChangeFlag;
				for (int i = 0; i < HEADER_EDIT_NUM; ++i) {
					switch (i) {
					case HEADER_ALBUM:
						mEdit[i].setText(mAlbum);
						break;
					case HEADER_ARTIST:
						mEdit[i].setText(mArtist);
						break;
					case HEADER_YEAR:
						mEdit[i].setText(mYear);
						break;
					case HEADER_GENRE:
						mEdit[i].setText(mGenre);
						break;
					}
				}
				mChangeFlag = changeFlag;
			} else {
				final Holder itemHolder = (Holder)holder;
				final SongData data = getItem(position);
				itemHolder.titleText.setText(data.title);
				itemHolder.trackText.setText(data.trackNum);
			}
		}
		
		@Override
		public int getItemCount() {
			// One extra position for the header row.
			return mList.size() + 1;
		}
		
		/**
		 * For example position 1 gives list index 0; position 0, the header, gives null, as does
		 * anything past the end.
		 */
		public SongData getItem(int position) {
			--position;
			if (position >= 0 && position < mList.size())
				return mList.get(position);
			return null;
		}
		
		private void onItemClicked(final int position) {
			final SongData data = getItem(position);
			if (data != null) {
				final TagSongEditDlg dlg = TagSongEditDlg.newInstance(data.id);
				// The target is this fragment, which implements
				// TagSongEditDlg.OnTagChangedListener; its onTagChanged reloads the list.
				dlg.setTargetFragment(TagAlbumEditor.this, 0);
				showDialog(dlg, "dlg");
			}
		}
		
		public void add(SongData data) {
	        synchronized (mLock) {
	        	mList.add(data);
	        }
		}
		public void addAll(ArrayList<SongData> dataList) {
	        synchronized (mLock) {
	        	mList.addAll(dataList);
	        }
		}
		public void clear() {
	        synchronized (mLock) {
	        	mList.clear();
	        }
		}
		
		public class Holder extends RecyclerView.ViewHolder {
	        TextView		titleText;
	        TextView		trackText;
	        
	        public Holder(View view) {
	        	super(view);
	        	titleText	= (TextView)view.findViewById(R.id.title);
	        	trackText	= (TextView)view.findViewById(R.id.track);
	        	
	    		//color
	    		Theme.setTextColor(titleText, Theme.TYPE_NORMAL);
	    		Theme.setTextColor(trackText, Theme.TYPE_NORMAL);
	        }
	    }
		
		public class HeaderHolder extends RecyclerView.ViewHolder {
	        public HeaderHolder(View view) {
	        	super(view);
				mGenreSpinner = (AppCompatSpinner)view.findViewById(R.id.genreBtn);
				
				// The order matches the HEADER_* indices, so mEdit[i] and bit i of mChangeFlag
				// refer to the same field.
				int[] ids = {
						R.id.album, R.id.artist, R.id.year, R.id.genre
				};
				
				for (int i = 0; i < ids.length; ++i) {
					mEdit[i] = (EditText) view.findViewById(ids[i]);
					setEditText(i, mEdit[i]);
				}
				
				int[] labelIds = {
					R.id.albumLabel,
					R.id.artistLabel,
					R.id.yearLabel,
					R.id.genreLabel,
					R.id.encodeLabel,
					R.id.trackLabel,
					R.id.titleLabel
				};
				
				// The labels are looked up through the fragment's root view mView, not through the
				// header view passed in.
				for (int i = 0; i < labelIds.length; ++i) {
					Theme.setTextColor((TextView) mView.findViewById(labelIds[i]), Theme.TYPE_NORMAL);
				}
				
				// Called last so that a subclass sees the header with its EditTexts and spinner
				// already set up.
				addHeader(view);
	        }
	    }
	};
}
