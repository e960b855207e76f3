/*
 * A fragment that edits the tags of a single song file. onCreateView inflates the form and applies
 * theme colours to its labels. onPostExecute hands the argument Bundle to setSongData, which opens
 * the file through TagEditor's static calls, fills eight EditTexts in tag-type order and releases
 * the file. The mEdit array is shared state: setUi fills it, and getGenre, setGenre,
 * getFirstEditTextView and setTags read it. setTags writes the fields back one tag index at a
 * time.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class TagSongEditor extends TagEditor {
    /**
     * Sizes mEdit and bounds both loops, so it must match the eight entries of editIds in
     * setSongData, which is indexed by the same i.
     */
    protected final int EDIT_NUM = 8;
    /**
     * Slots stay null until setSongData gets past the open and read-only checks, so every reader
     * of mEdit depends on that call having filled the form.
     */
    protected EditText mEdit[] = new EditText[EDIT_NUM];
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context and its resources are kept instead of the activity.
        mContext = getActivity().getApplication();
        mRes = mContext.getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.tag_editor, container, false);
        // Background and label colours read Theme's static state, so Theme.init must have run
        // before this view is built.
        mView.setBackgroundColor(Theme.sbDarkTheme ? 0xFF292829 : 0XFFF7F7F7);
        mProgress = mView.findViewById(R.id.progressbar);

        setToolbar(mView);
        mGenreSpinner = (AppCompatSpinner) mView.findViewById(R.id.genreBtn);

        mOkBtn = (Button) mView.findViewById(R.id.ok);
        mOkBtn.setOnClickListener(this);
        Button btn = (Button) mView.findViewById(R.id.cancel);
        btn.setOnClickListener(this);

        // The path line and every field label get the same TYPE_NORMAL text colour.
        int[] textIds = new int[]{
                R.id.path,
                R.id.titleLabel, R.id.albumLabel, R.id.artistLabel,
                R.id.trackLabel, R.id.yearLabel, R.id.genreLabel,
                R.id.commentLabel, R.id.lyricsLabel, R.id.encodeLabel
        };
        for (int i=0; i<textIds.length; i++)
            Theme.setTextColor((TextView) mView.findViewById(textIds[i]), Theme.TYPE_NORMAL);
        return mView;
    }

    @Override
    protected void reloadData() {
    }

    @Override
    protected boolean hasGenreSpinner() {
        return true;
    }

    @Override
    protected boolean hasEncodeSpinner() {
        return false;
    }

    @Override
    protected Integer doInBackground(Bundle param) {
        // Reads nothing and returns 0; the file is actually opened in onPostExecute through
        // setSongData.
        return 0;
    }

    @Override
    protected Integer onPostExecute(Bundle param) {
        // The result is 0 or the string resource id of the error from setSongData.
        return setSongData(param);
    }

    /**
     * The fields stand in tag type order (editIds lists R.id.genre at GENRE).
     */
    @Override
    protected String getGenre() {
        return mEdit[GENRE].getText().toString();
    }

    @Override
    protected void setGenre(String str) {
        mEdit[GENRE].setText(str);
    }

    @Override
    protected View getFirstEditTextView() {
        return mEdit[TITLE];
    }

    /**
     * Returns 0 on success or the string resource id describing why the form could not be filled.
     */
    private int setSongData(Bundle param) {
        int[] editIds = new int[]{
                R.id.title, R.id.album, R.id.artist,
                R.id.track, R.id.year, R.id.genre,
                R.id.comment, R.id.lyrics
        };
        int err = 0;
        // The change flag is cleared before setUi fills any field.
        mChangeFlag = 0;
        String path = param.getString(MediaStore.Audio.Media.DATA);
        ((TextView) mView.findViewById(R.id.path)).setText(path);
        // Traces: if open fails, the result is cannotRead and release is skipped; if the file
        // opens read-only, the result is readOnlyFile, no field is filled and release still runs;
        // otherwise all eight fields are filled, release runs and the result is 0.
        if (!TagEditor.open(path)) err = R.string.cannotRead;
        else if (TagEditor.readOnly()) err = R.string.readOnlyFile;
        else for (int i=0; i<EDIT_NUM; i++) setUi(i, editIds[i]);
        // release runs whenever open succeeded.
        if (err != R.string.cannotRead) TagEditor.release();
        return err;
    }

    /**
     * type is used both as the mEdit slot and as the tag type passed to _getTag and setEditText.
     */
    private void setUi(int type, int id) {
        mEdit[type] = (EditText) mView.findViewById(id);
        mEdit[type].setText(_getTag(type));
        setEditText(type, mEdit[type]);
    }

    @Override
    protected int save(ArrayList<Long> list) {
        // The path and _ID come from the fragment arguments under the same MediaStore keys that
        // setSongData reads from its Bundle.
        String path = getArguments().getString(MediaStore.Audio.Media.DATA);
        // An ERROR from setTag returns 1 and leaves the list unchanged. On success the song's
        // _ID is appended and 0 is returned.
        if (setTag(path) == ERROR) return 1;
        list.add(getArguments().getLong(MediaStore.Audio.Media._ID));
        return 0;
    }

    /**
     * Writes tags in index order 0..7 and stops at the first failure, so earlier fields may
     * already be written. Returns ERROR on failure and CHANGED when all succeed; NOT_CHANGED could
     * only come back if EDIT_NUM were 0.
     */
    @Override
    protected int setTags() {
        int res = NOT_CHANGED;
        for (int i=0; i<EDIT_NUM; i++) {
            // Index i doubles as the tag type, matching the slot that setUi filled from
            // _getTag(i).
            if (!TagEditor.setTag(i, mEdit[i].getText().toString())) {
                res = ERROR;
                break;
            }
            else res = CHANGED;
        }
        return res;
    }
}
