/*
 * Shows the device's artists as a list from a CursorLoader, sorted by a choice from the toolbar
 * menu that is kept in shared preferences. onCreate reads mSort and mbRevers, onCreateLoader turns
 * them into the ORDER BY clause, and menuItemClick writes changes back and restarts the list
 * loader. A second loader id fetches one artist's tracks for the "play" entry of the per-row
 * dialog, hands them to playAll and then destroys itself. mClickedID is set when that row dialog
 * opens and is read later by the play, playlist and delete choices, so the dialog must come first.
 * The inner adapter draws each row and marks the artist whose tracks are playing.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dalnorio.EqMediaPlayerLib.dialog.DeleteDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.ListDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.PlaylistDlg;

import java.util.Formatter;
import java.util.Locale;

@SuppressLint("NewApi")
public class Artists extends ListBase implements LoaderManager.LoaderCallbacks<Cursor>,
        DeleteDlg.DeleteTracksListener, ListDlg.SelectListener {
    /**
     * Column order is relied on by index elsewhere: 0 is the id, 1 the artist name, 2 the album
     * count and 3 the track count (getLong(0), getString(1), getInt(2), getInt(3)), so reordering
     * this array breaks the adapter, the dialogs and the playing-artist search.
     */
    private String[] mCols = {
            BaseColumns._ID, MediaStore.Audio.Artists.ARTIST,
            MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
            MediaStore.Audio.Artists.NUMBER_OF_TRACKS, };
    /**
     * Artist id of the current playback when the service type is 1, otherwise -1; compared with
     * column 0 to pick the initial selection and to show the play indicator.
     */
    private long mPlayingArtistID;

    private SharedPreferences mPref;
    /**
     * Sort key index: 0 artist name, 1 number of albums, 2 number of tracks; shared by the menu
     * check marks, the loader's sort order and the bubble index.
     */
    private int mSort;
    /**
     * When true the loader appends " DESC" to the sort column.
     */
    private boolean mbRevers;
    /**
     * Loader ids: LOAD_LIST backs the adapter, LOAD_ARTIST_SONG_LIST is a one-shot query for the
     * tracks to play.
     */
    private final int LOAD_LIST = 0;
    private final int LOAD_ARTIST_SONG_LIST = 1;

    @Override
    protected void setTitle(Toolbar toolbar) {
        toolbar.setTitle(R.string.artists);
    }

    @Override
    protected boolean isBackNavigation(){
        return false;
    }

    @Override
    protected void setMenu(Toolbar toolbar){
        setToolbarMenu(R.menu.artists);
    }

    @Override
    protected void prepareOptionsMenu(Menu menu){
        MenuItem item = menu.findItem(R.id.artists_menu_sort);
        // The sort icon is swapped to contrast with the toolbar theme.
        item.setIcon(Theme.isDarkToolbarIcon()?R.drawable.sort_light: R.drawable.sort_dark);

        int id;
        // The default case falls into case 0, so an unexpected stored value checks the title item.
        switch(mSort){
            default:
            case 0:
                id = R.id.artists_sort_title;
                break;

            case 1:
                id = R.id.artists_sort_num_of_albums;
                break;

            case 2:
                id = R.id.artists_sort_num_of_tracks;
                break;
        }
        menu.findItem(id).setChecked(true);
        // The reverse item is only ever checked here; when false it keeps its state as inflated
        // from the menu resource.
        if (mbRevers) {
            menu.findItem(R.id.artists_sort_reverse_order).setChecked(true);
        }
    }

    @Override
    protected boolean menuItemClick(MenuItem item) {
        // Choosing the sort that is already active returns early, so nothing is saved or reloaded.
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.artists_sort_title) {
            if (mSort == 0) {
                return handled;
            }
            mSort = 0;
        } else if (id == R.id.artists_sort_num_of_albums) {
            if (mSort == 1) {
                return handled;
            }
            mSort = 1;
        } else if (id == R.id.artists_sort_num_of_tracks) {
            if (mSort == 2) {
                return handled;
            }
            mSort = 2;
        } else if (id == R.id.artists_sort_reverse_order) {
            // The item has not been toggled yet, so the new reverse state is the inverse of its
            // current check mark; the toggle below then makes the mark agree with mbRevers.
            mbRevers = !item.isChecked();
        } else {
            // Items this screen does not own go to the fragment's onOptionsItemSelected.
            return super.onOptionsItemSelected(item);
        }
        // mBubbleCursorIndex depends on mSort, so recompute it before the list reloads.
        setBubbleCursorIndex();
        item.setChecked(!item.isChecked());
        // Both values are saved so onCreate restores the same order the next time the screen is
        // built.
        PrefUtils.setArtistSort(mPref, mSort);
        PrefUtils.setReverseOrder(mPref, PrefUtils.REVERS_ORDER_ARTIST, mbRevers);
        // Restarting rather than initialising makes onCreateLoader run again and pick up the new
        // sort.
        restartLoader(LOAD_LIST);
        return handled;
    }

    public Artists() {
    }

    @Override
    protected AdapterBase createAdapter(boolean bHasAds) {
        return new ArtistAdapter(getActivity(), bHasAds);
    }

    @Override
    public void onStartLoader() {
        // initLoader reuses a loader that already exists; BaseFragment calls onStartLoader once,
        // on the first play-state refresh after resume.
        getLoaderManager().initLoader(LOAD_LIST, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPref = PreferenceManager.getDefaultSharedPreferences(getActivity()
                .getApplication());
        // These must be read before setBubbleCursorIndex and before any loader is created, since
        // both depend on them.
        mSort = PrefUtils.getArtistSort(mPref);
        mbRevers = PrefUtils.getReverseOrder(mPref, PrefUtils.REVERS_ORDER_ARTIST);

        setBubbleCursorIndex();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The spinner is shown for both loaders; for the song list it is hidden in the posted
        // runnable, and for either loader on reset.
        mProgress.setVisibility(View.VISIBLE);
        Loader<Cursor> loader = null;

        switch (id) {
            case LOAD_LIST:
                // Example: mSort 1 with mbRevers true gives "NUMBER_OF_ALBUMS DESC" using that
                // column's name; mSort 0 with mbRevers false gives just the artist column,
                // ascending.
                StringBuilder sortOrder = new StringBuilder();

                switch (mSort) {
                    case 0:
                        sortOrder.append(MediaStore.Audio.Artists.ARTIST);
                        break;

                    case 1:
                        sortOrder.append(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);
                        break;

                    case 2:
                        sortOrder.append(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
                        break;
                }
                if (mbRevers) {
                    sortOrder.append(" DESC");
                }
                // Queries the app's own MediaStore.Artists URI with no selection, so every artist
                // row is returned.
                loader = new CursorLoader(getActivity().getApplication(),
                        com.dalnorio.EqMediaPlayerLib.MediaStore.Artists.EXTERNAL_CONTENT_URI, mCols,
                        null, null, sortOrder.toString());
                break;

            case LOAD_ARTIST_SONG_LIST:
                // Uses mClickedID, which dispListDlg sets before the play choice can restart this
                // loader.
                loader = createSongList(getActivity().getApplication(), mClickedID);
                break;
        }
        return loader;
    }

    /**
     * Builds the query for one artist's audio tracks; for artistID 42 the selection is the
     * ARTIST_ID column "=42 AND _is_audio=1". Rows are ordered by album key and then track number,
     * so playback runs album by album in track order. Column 0 is the track id, which playAll
     * reads by default.
     */
    public static Loader<Cursor> createSongList(Context context , long artistID){
        String[] cols = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA
        };
        StringBuilder where = new StringBuilder();
        where.append(MediaStore.Audio.Media.ARTIST_ID + "=" + artistID);
        where.append(" AND ");
        where.append("_is_audio=1");

        return new CursorLoader(context,
                com.dalnorio.EqMediaPlayerLib.MediaStore.Media.EXTERNAL_CONTENT_URI,
                cols,
                where.toString(),
                null,
                MediaStore.Audio.Media.ALBUM_KEY
                        + ","
                        + MediaStore.Audio.Media.TRACK);
    }

    @Override
    protected int getEmptyStringID(){
        return R.string.no_artists_title;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        int id = loader.getId();
        switch (id) {
            case LOAD_LIST:
                // The playing artist is searched for only when no list position was saved (-1) and
                // playback is running; rows are scanned in order and the first id match is
                // selected.
                if (mListTopPos == -1 && mbPlaying && data != null
                        && !data.isClosed()) {
                    if (data.moveToFirst()) {
                        int index = 0;
                        do {
                            long artistID = data.getLong(0);
                            if (artistID == mPlayingArtistID) {
                                setSelection(index);
                                break;
                            }
                            ++index;
                        } while (data.moveToNext());
                    }
                }
                super.onLoadFinished(loader, data);
                break;

            case LOAD_ARTIST_SONG_LIST:
                // The play work is posted so it runs after this loader callback returns. The
                // loader is destroyed afterwards, so the next restartLoader finds no loader, calls
                // initLoader and queries again for the newly clicked artist.
                if (mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgress.setVisibility(View.GONE);
                            playAll(data, 0);
                            getLoaderManager().destroyLoader(LOAD_ARTIST_SONG_LIST);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mProgress.setVisibility(View.GONE);
        // Only the list loader's cursor is held by the adapter, so only its reset clears the
        // adapter.
        if (loader != null && loader.getId() == LOAD_LIST) {
            mAdapter.swapCursor(null);
        }
    }

    /**
     * The order of the ids in the list is the listPos that onSelectListDlg receives: 0 play, 1 add
     * to playlist, 2 delete, 3 search. Search is last, so leaving it out for a null or "<unknown>"
     * name keeps the other indices the same.
     */
    private void dispListDlg(Cursor cursor, int position){
        final String artistName = cursor.getString(1);

        int[] list;
        if(artistName == null || "<unknown>".equals(artistName)){
            list = new int[] { R.string.play_selection,
                    R.string.add_to_playlist,
                    R.string.delete_item};
        }else{
            list = new int[] {
                    R.string.play_selection,
                    R.string.add_to_playlist,
                    R.string.delete_item,
                    R.string.search_title};
        }
        ListDlg dlg = ListDlg.newInstance(artistName, position, list);
        // Remembered for the choice the user makes later in the dialog.
        mClickedID = cursor.getLong(0);
        dlg.setTargetFragment(this, 0);
        showDialog(dlg, "list");
    }

    @Override
    public void onSelectListDlg(int listPos, int cursorPos) {
        // The dialog can report back after the fragment has left its activity; nothing is done
        // then.
        if(getActivity() == null){
            return;
        }

        Cursor cursor;
        switch(listPos){
        case 0: // play all songs of the artist
            // Playback starts only when this load finishes, in onLoadFinished.
            restartLoader(LOAD_ARTIST_SONG_LIST);
            break;

        case 1: // add to playlist
            PlaylistDlg dlg = PlaylistDlg.newInstance(PlaylistDlg.TYPE_ARTIST, mClickedID);
            showDialog(dlg, "pl");
            break;

        case 2: // delete
            if(mAdapter == null){
                break;
            }
            cursor = mAdapter.getCursor();
            // cursorPos is the row the dialog was opened for; the cursor is moved back to it
            // because it may have been moved since, and column 1 supplies the artist name.
            if (cursor != null && cursor.moveToPosition(cursorPos)) {
                DeleteDlg delDlg = DeleteDlg.newInstance(DeleteDlg.TYPE_ARTIST, mClickedID, cursor.getString(1));
                delDlg.setTargetFragment(this, 0);
                showDialog(delDlg, "del");
            }
            break;

        case 3:
            if(mAdapter == null){
                break;
            }
            cursor = mAdapter.getCursor();
            if (cursor != null && cursor.moveToPosition(cursorPos)) {
                doSearch(cursor.getString(1));
            }
            break;
        }
    }

    /**
     * Sends a media-search intent for the artist through a chooser; FLAG_ACTIVITY_NEW_TASK is set
     * on the intent.
     */
    private void doSearch(String artist){
        Intent i = new Intent();
        i.setAction(MediaStore.INTENT_ACTION_MEDIA_SEARCH);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(MediaStore.EXTRA_MEDIA_ARTIST,  artist);
        i.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE);
        i.putExtra(SearchManager.QUERY, artist);
        startActivity(Intent.createChooser(i, getString(R.string.mediasearch, artist)));
    }

    @Override
    protected void onChangedPlay(PlayerService.PlayerIF service) {
        // With no service, mPlayingArtistID keeps its old value; type 1 is treated as audio, as in
        // BaseFragment.changedPlayTitle.
        if (service != null) {
            if (service.getType() == 1) {
                mPlayingArtistID = service.getArtistId();
            } else {
                mPlayingArtistID = -1;
            }
        }
        if (mAdapter != null) {
            // Redraws rows so the play indicator follows the new artist.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void endScan() {
        // Runs after a media scan ends or fails, so the list reflects the rescanned library.
        restartLoader(LOAD_LIST);
    }

    @Override
    public void onDeleteTracks() {
        restartLoader(LOAD_LIST);
    }

    /**
     * Reuses the song_item layout: the title view shows the artist, the artist view the album
     * count, the duration view the track count, and the album art is hidden.
     */
    public class ArtistAdapter extends AdapterBase{
        /**
         * One builder and formatter are reused for every row; the builder is cleared before each
         * format so text from the previous value is not carried over.
         */
        private StringBuilder mFormatBuilder = new StringBuilder();
        private Formatter mFormatter = new Formatter(mFormatBuilder,
                Locale.getDefault());

        public ArtistAdapter(Activity activity, boolean bHasAds) {
            super(activity, R.layout.song_item, Artists.this.getType());
        }

        @Override
        protected void dispPlayer(){
            if(isAdded()){
                ((MainActivity)getActivity()).dispPlayer(false);
            }
        }

        @Override
        protected void setView(Holder holder, Cursor cursor, int pos){
            holder.title.setText(cursor.getString(1)); // artist
            int num = cursor.getInt(2); // num of album
            // The plural form is picked for num and then filled with num as its argument, so for
            // example 1 and 5 can use different wordings of the same string.
            String str = mRes.getQuantityText(R.plurals.Nalbums, num).toString();
            mFormatBuilder.setLength(0);
            mFormatter.format(str, num);
            holder.artist.setText(mFormatBuilder.toString());

            holder.albumArt.setVisibility(View.GONE);

            num = cursor.getInt(3); // num of track
            str = mRes.getQuantityText(R.plurals.Nsongs, num).toString();
            mFormatBuilder.setLength(0);
            mFormatter.format(str, num);
            holder.duration.setText(mFormatBuilder.toString());

            // The indicator shows only while something is playing and this row's id equals the
            // playing artist.
            if (mbPlaying && mPlayingArtistID == cursor.getLong(0)) {
                holder.playIndicator.setVisibility(View.VISIBLE);
            } else {
                holder.playIndicator.setVisibility(View.GONE);
            }
        }

        @Override
        protected int getBubbleCursorIndex() {
            // Read on each call, so a sort change made through setBubbleCursorIndex applies
            // without rebuilding the adapter.
            return Artists.this.mBubbleCursorIndex;
        }

        @Override
        protected void onClickedMore(int position){
            final Cursor cursor = getCursor();
            // Positions the cursor so dispListDlg reads this row's id and name.
            if (cursor.moveToPosition(position)) {
                dispListDlg(cursor, position);
            }
        }

        @Override
        protected void onItemClicked(int position){
            if (getActivity() == null || mAdapter == null) {
                return;
            }
            final Cursor cursor = mAdapter.getCursor();
            if (cursor != null && cursor.moveToPosition(position)) {
                // Storing the position saves it in the instance state, and because it is no longer
                // -1 it stops the automatic jump to the playing artist when the list reloads.
                mListTopPos = position;
                ((MainActivity)getActivity()).dispAlbums(cursor.getLong(0), cursor.getString(1));
            }
        }
    }

    /**
     * Only sort 0 sets mBubbleCursorIndex, to column 1 (the artist name). Other sorts leave it at
     * -1.
     */
    private int mBubbleCursorIndex = -1;
    /**
     * Called in onCreate and after every sort change so the index always matches the active sort.
     */
    private void setBubbleCursorIndex(){
        mBubbleCursorIndex = -1;
        switch(mSort){
        case 0: mBubbleCursorIndex = 1; break;
        }
    }
};
