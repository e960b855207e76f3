/*
 * Base for the app's screens: it sets up the toolbar's title, navigation icon and menu through
 * hooks each subclass implements, follows player state and starts loaders. While resumed it
 * listens on the application context for play-state, scan-end, scan-failure and, optionally, ads
 * broadcasts, and it stops in onPause. changedPlayTitle runs on each resume and each play-state
 * broadcast; it refreshes mbPlaying, mbPlayAudio and mMediaID from the service, calls
 * onChangedPlay, and on its first run calls onStartLoader, so a subclass begins loading only after
 * its first resume. mListTopPos survives recreation through the saved instance state.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

public abstract class BaseFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    protected Toolbar mToolbar;
    protected long mMediaID;
    private ImageView mSleepIcon;

    protected interface OnClickedNavigationListener{
        public void onClickedNavigation();
    }
    /**
     * When set, this listener replaces the default navigation click handling.
     */
    private OnClickedNavigationListener mNavClickedListener;
    protected boolean showPlayInfo(){ return true; }

    protected void setClickedNavigationListener(OnClickedNavigationListener listener){
        mNavClickedListener = listener;
    }

    /**
     * Expects the view to contain R.id.toolbar; setTitle and the navigation icon are applied
     * before the click listener is attached.
     */
    protected void setToolbar(View view){
        mToolbar = (Toolbar)view.findViewById(R.id.toolbar);
        Theme.setToolbar(getResources(), view.findViewById(R.id.app_bar_layout), mToolbar);
        setTitle(mToolbar);
        setBackNavigation(isBackNavigation());

        // On Lollipop and later the separate drop-shadow view is hidden.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            View shadow = view.findViewById(R.id.drop_shadow);
            if(shadow != null){
                shadow.setVisibility(View.GONE);
            }
        }

        // Priority: a registered listener first; otherwise back navigation pops the back stack
        // immediately, and any other screen calls MainActivity.toggle.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(mNavClickedListener != null){
                    mNavClickedListener.onClickedNavigation();
                }else if(getActivity() != null){
                    if(isBackNavigation()){
                        getActivity().getSupportFragmentManager().popBackStackImmediate();
                    }else{
                        ((MainActivity)getActivity()).toggle();
                    }
                }
            }
        });
        mSleepIcon = (ImageView)view.findViewById(R.id.sleep_icon);
        if (mSleepIcon != null) {
            Theme.setColorFilter(mSleepIcon.getDrawable(), Theme.isDarkToolbarIcon() ? Color.WHITE : Color.BLACK);
        }
    }

    /**
     * The icon is a back arrow when isBackNavigation is true, the drawer icon on a single-pane
     * layout, and none on a two-pane layout.
     */
    protected void setBackNavigation(boolean bBack){
        if(mToolbar == null){
            return;
        }
        if(isBackNavigation()){
            mToolbar.setNavigationIcon(Theme.getToolbarIcon(getResources(), R.drawable.abc_ic_ab_back_mtrl_am_alpha));
        }else if(!Utils.is2Pane()){
            mToolbar.setNavigationIcon(Theme.getToolbarIcon(getResources(), R.drawable.ic_drawer));
        }else{
            mToolbar.setNavigationIcon(null);
        }
    }

    protected void setSleepIcon(boolean bShow) {
        if (mSleepIcon != null) {
            mSleepIcon.setVisibility(bShow ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The menu is inflated before prepareOptionsMenu so the subclass can find and check its items;
     * without a toolbar nothing happens.
     */
    protected void setToolbarMenu(int menuID){
        if(mToolbar == null){
            return;
        }
        mToolbar.inflateMenu(menuID);
        prepareOptionsMenu(mToolbar.getMenu());
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener(){
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return menuItemClick(item);
            }
        });
    }

    protected void prepareOptionsMenu(Menu menu){
    }

    protected boolean menuItemClick(MenuItem item){
        return false;
    }

    protected abstract boolean isBackNavigation();

    protected abstract void setTitle(Toolbar toolbar);

    protected abstract void onStartLoader();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved position is restored; -1 means no position has been recorded yet.
        if(savedInstanceState != null){
            mListTopPos = savedInstanceState.getInt(PREF_LIST_POS);
        }else{
            mListTopPos = -1;
        }
    }

    protected static final String PREF_LIST_POS = "base_list_pos";
    protected int mListTopPos;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(PREF_LIST_POS, mListTopPos);
        super.onSaveInstanceState(outState);
    }

    protected PlayerService.PlayerIF getService(){
        return (getActivity() == null)? null : (((MainActivity)getActivity()).getService());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    protected void playAll(Cursor cursor, int position){
        playAll(cursor, position, 0);
    }

    /**
     * Track ids are taken from column col of the cursor and passed on with the start position.
     */
    protected void playAll(Cursor cursor, int position, int col){
        long[] ids = Utils.getIdsList(cursor, col);
        playAll(ids, position);
    }

    /**
     * Nothing happens when ids is null or no player service is bound; otherwise playback opens at
     * position and the player is shown.
     */
    protected void playAll(long[] ids, int position){
        if (ids != null){
            PlayerService.PlayerIF service = getService();
            if (service != null) {
                service.open(ids, position);
                ((MainActivity)getActivity()).dispPlayer(true);
            }
        }
    }

    /**
     * 各fragmentでスライディングメニューを有効にするか
     * @return　true:スライディングメニューが有効
     */
    protected boolean isEnabledSlidingMenu(){
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activ = getActivity();
        if (activ != null) {
            MainActivity ma = (MainActivity) activ;
            PlayerService.PlayerIF service = getService();

            ma.setSlidingEnabled(isEnabledSlidingMenu());

            if(service != null){
                setSleepIcon(service.getSleepTime() > 0);
            }else {
                setSleepIcon(false);
            }

            ma.dispPlaytitleInfo(showPlayInfo());

            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(PlayerService.PLAYSTATE_CHANGED);
            iFilter.addAction(MediaScanner.END_SCAN);
            iFilter.addAction(MediaScanner.FAILED_SCAN);

            // ADS_CHANGED is listened for only when both this fragment and the activity report
            // ads.
            if(hasAds() && (activ instanceof MainActivity) && ma.hasAds()){
                iFilter.addAction(MainActivity.ADS_CHANGED);
            }
            // The receiver is registered on the application context, so onPause must unregister it
            // on that same context.
            activ.getApplication().registerReceiver(mReceiver, iFilter);
            // false skips the activity's title refresh here; this first call also triggers
            // onStartLoader.
            changedPlayTitle(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getApplication()
                    .unregisterReceiver(mReceiver);
            Utils.clearTasks();
        }
    }

    protected boolean hasAds(){
        return false;
    }

    protected void onAdsChanged(){
    }

    protected void endScan() {
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // Each action is handled by its own hook and then returns; scan end and scan
                // failure both lead to endScan.
                if (PlayerService.PLAYSTATE_CHANGED.equals(action)) {
                    changedPlayTitle(true);
                    return;
                }
                if (MediaScanner.END_SCAN.equals(action) || MediaScanner.FAILED_SCAN.equals(action)) {
                    endScan();
                    return;
                }
                if(MainActivity.ADS_CHANGED.equals(action)){
                    onAdsChanged();
                }
            }
        }
    };
    protected boolean mbPlaying = false;
    protected boolean mbPlayAudio = false;
    /**
     * Ensures onStartLoader runs at most once per fragment instance.
     */
    protected boolean mbFirst = true;

    /**
     * bReceived is true only for broadcasts, and only then is the activity's play title refreshed.
     * With no service, mbPlaying stays false and mbPlayAudio and mMediaID keep their old values.
     */
    private void changedPlayTitle(boolean bReceived){
        if(bReceived && (getActivity() != null)){
            ((MainActivity)getActivity()).changePlayTitle();
        }

        // Cleared first, so with no service the screen is treated as not playing.
        mbPlaying = false;
        PlayerService.PlayerIF service = getService();

        if (service != null) {
            mbPlaying = service.isPlaying();
            if(mbPlaying && service.getType() == 1) {
                mbPlayAudio = true;
            }else{
                mbPlayAudio = false;
            }
            mMediaID = service.getMediaId();
            setSleepIcon(service.getSleepTime() > 0);
        }
        // Called even when the service is null, so subclasses must accept null.
        onChangedPlay(service);

        if(mbFirst) {
            mbFirst = false;
            onStartLoader();
        }
    }

    protected void restartLoader(int id){
        if(getActivity() == null){
            return;
        }
        // An active loader is restarted to discard its data and query again; when none exists or
        // it has been reset, initLoader creates it. Nothing happens while detached.
        Loader loader = getLoaderManager().getLoader(id);
        if(loader != null && loader.isReset() == false){
            getLoaderManager().restartLoader(id, null, this);
        }else{
            getLoaderManager().initLoader(id,  null,  this);
        }
    }

    protected abstract void onChangedPlay(PlayerService.PlayerIF service);

    /**
     * A single Toast is kept, and later calls replace its text instead of creating a new Toast
     * each time.
     */
    private Toast mToast = null;
    protected void dispToast(int strID){
        if(getActivity() != null){
            if(mToast == null){
                mToast = Toast.makeText(getActivity().getApplication(), strID, Toast.LENGTH_SHORT);
            }else{
                mToast.setText(strID);
            }
            mToast.show();
        }
    }

    protected void showDialog(DialogFragment dlg, String tag){
        showDialog(getFragmentManager(), dlg, tag);
    }

    /**
     * Static so callers that hold only a FragmentManager can show a dialog the same way, through
     * MainActivity.showDialog.
     */
    public static void showDialog(FragmentManager fm, DialogFragment dlg, String tag){
        MainActivity.showDialog(fm, dlg, tag);
    }
}
