/*
 * Lists media-store genres that have at least one audio item, and lets the user open a genre, play
 * it, add it to a playlist or delete it. Loader LOAD_LIST fills the adapter through ListBase. A
 * row click hands the genre to MainActivity, while the more button opens a ListDlg whose choice
 * comes back in onSelectListDlg. mClickedID is set in dispListDlg and read afterwards by the play,
 * playlist and delete paths, so the dialog must be opened before a choice is handled.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.dalnorio.EqMediaPlayerLib.dialog.DeleteDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.ListDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.PlaylistDlg;

public class Genres extends ListBase
        implements LoaderManager.LoaderCallbacks<Cursor>, DeleteDlg.DeleteTracksListener, ListDlg.SelectListener {
    /**
     * Column order fixes the cursor indexes used below: 0 is the genre id and 1 is its name.
     */
    private String[] mCols = new String[]{
            "_id", "name"
    };
    /**
     * Two loader ids on this fragment's LoaderManager: the genre list, and the song list of one
     * genre.
     */
    private final int LOAD_LIST = 0;
    private final int LOAD_SONG_LIST = 1;

    @Override
    protected AdapterBase createAdapter(boolean bHasAds) {
        return new GenreAdapter(getActivity(), bHasAds);
    }

    @Override
    public void onStartLoader() {
        getLoaderManager().initLoader(LOAD_LIST, null, this);
    }

    @Override
    protected boolean isBackNavigation() {
        return false;
    }

    @Override
    protected void setTitle(Toolbar toolbar) {
        toolbar.setTitle(R.string.genres);
    }

    /**
     * Builds "(_id IN (SELECT DISTINCT genre_id FROM audio_genres_map WHERE audio_id IN (select
     * _id FROM meta WHERE _is_audio=1)) ) AND name != ''", which keeps genres mapped to at least
     * one audio item that have a non-empty name.
     */
    public static String getGenreWhereQuery() {
        StringBuilder where = new StringBuilder();
        where.append("(");
        where.append("_id");
        where.append(" IN (SELECT DISTINCT ");
        where.append("genre_id");
        where.append(" FROM audio_genres_map WHERE ");
        where.append("audio_id");
        where.append(" IN (select ");
        where.append("_id");
        where.append(" FROM meta WHERE ");
        where.append("_is_audio");
        where.append("=");
        where.append(1);
        where.append(")) ) AND ");

        where.append("name").append(" != ''");

        return where.toString();
    }

    /**
     * Shows the progress bar for either load; the song list reads mClickedID, so it relies on
     * dispListDlg having set it.
     */
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        mProgress.setVisibility(View.VISIBLE);
        if (id == LOAD_SONG_LIST) {
            return createSongList(getActivity().getApplication(), mClickedID);
        } else {
            return new CursorLoader(getActivity().getApplication(),
                    MediaStore.Genres.EXTERNAL_CONTENT_URI, mCols, getGenreWhereQuery(), null,
                    "name");
        }
    }

    /**
     * Audio members of one genre, with id and file path, ordered by track number and then title
     * key; it is static so other code can build the same loader.
     */
    public static android.support.v4.content.Loader<Cursor> createSongList(Context context, long genreID) {
        String[] proj = new String[]{
                "_id",
                "_data",
        };

        return new CursorLoader(context,
                MediaStore.Genres.Members.getContentUri("external", genreID), proj, "_is_audio=1",
                null, "track, title_key");
    }

    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, final Cursor data) {

        if (loader.getId() == LOAD_SONG_LIST) {
            // If mHandler is null the song cursor is not played. Playback is posted, and isAdded
            // skips it if the fragment was detached meanwhile; destroying the loader afterwards
            // stops a later content change from delivering a new cursor that would start playback
            // again.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    public void run() {
                        if(isAdded()) {
                            mProgress.setVisibility(View.GONE);
                            playAll(data, 0);
                            getLoaderManager().destroyLoader(LOAD_SONG_LIST);
                        }
                    }
                });
            }
        } else {
            super.onLoadFinished(loader, data);
        }
    }

    @Override
    protected int getEmptyStringID() {
        return R.string.no_genres_title;
    }

    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // Only the genre-list loader feeds the adapter, so only its reset clears the adapter
        // cursor.
        if (loader != null && loader.getId() == LOAD_LIST) {
            mProgress.setVisibility(View.GONE);
            mAdapter.swapCursor(null);
        }
    }

    public class GenreAdapter extends AdapterBase {
        public GenreAdapter(Activity activity, boolean bHasAds) {
            super(activity, R.layout.genre_item, Genres.this.getType());
        }

        protected void dispPlayer() {
            if(isAdded()) {
                ((MainActivity) getActivity()).dispPlayer(false);
            }
        }

        protected void setView(Holder holder,
                               Cursor cursor, int pos) {

            // Column 1 is the name, per mCols; the artist, art, duration and play-indicator views
            // are hidden for genre rows.
            holder.title.setText(cursor.getString(1));
            holder.artist.setVisibility(View.GONE);
            holder.albumArt.setVisibility(View.GONE);
            holder.duration.setVisibility(View.GONE);
            holder.playIndicator.setVisibility(View.GONE);
        }

        protected void onClickedMore(int pos) {
            Cursor cursor = getCursor();
            if (cursor.moveToPosition(pos)) {
                dispListDlg(cursor, pos);
            }
        }

        /**
         * Remembers the row as mListTopPos before opening the genre's albums with its id and name.
         */
        protected void onItemClicked(int pos) {
            if (getActivity() == null || mAdapter == null)
                return;

            Cursor data = mAdapter.getCursor();
            if (data != null && data.moveToPosition(pos)) {
                mListTopPos = pos;
                ((MainActivity) getActivity()).dispAlbumsFromGenre(data.getLong(0), data.getString(1));
            }
        }
    }

    /**
     * The cursor must already be on the clicked row. The three options reach onSelectListDlg as
     * ids 0, 1 and 2, and the target fragment lets the dialog reach this fragment.
     */
    private void dispListDlg(Cursor cursor, int pos) {

        mClickedID = cursor.getLong(0);

        ListDlg dlgFragment = ListDlg.newInstance(cursor.getString(1)
                , pos
                , new int[]{
                        R.string.play_selection
                        , R.string.add_to_playlist
                        , R.string.delete_item
                }
        );

        dlgFragment.setTargetFragment(this, 0);

        showDialog(dlgFragment, "list");
    }

    /**
     * id is the chosen option's position: 0 plays, 1 adds to a playlist, 2 deletes. index is
     * stored as mListTopPos and also used to re-read the genre name for the delete dialog.
     */
    public void onSelectListDlg(int id, int index) {
        if (isAdded()) {
            mListTopPos = index;

            switch (id) {
                case 0:
                    restartLoader(LOAD_SONG_LIST);
                    break;
                case 1:
                    PlaylistDlg dlg = PlaylistDlg.newInstance(PlaylistDlg.TYPE_GENRE, mClickedID);
                    showDialog(dlg, "pl");
                    break;
                case 2:
                    if (mAdapter != null) {
                        Cursor cursor = mAdapter.getCursor();
                        if (cursor != null && cursor.moveToPosition(index)) {

                            DeleteDlg dlgFragment = DeleteDlg.newInstance(DeleteDlg.TYPE_GENRE,
                                    mClickedID,
                                    cursor.getString(1));
                            dlgFragment.setTargetFragment(this, 0);

                            showDialog(dlgFragment, "del");
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Reloads the genre list after a delete so removed genres drop out.
     */
    public void onDeleteTracks() {
        restartLoader(LOAD_LIST);
    }

    /**
     * Genre rows show no play indicator, so playback changes need no update here.
     */
    @Override
    protected void onChangedPlay(PlayerService.PlayerIF service) {}

}
