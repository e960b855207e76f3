/*
 * Builds a settings screen as a RecyclerView of section headers and option rows. Each option is
 * read from SharedPreferences through PrefUtils into a field, and taps change those fields. Toggle
 * rows flip a boolean, save it and, for some options, push it to the player service. List-style
 * rows open a PopupMenu whose choice comes back to onMenuItemClick, which stores the new code,
 * applies it to the activity or service and rewrites the matching row's summary. The fragment and
 * its inner adapter share the fields, so summaries, checkbox states and popup check marks all read
 * the same values.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnorio.EqMediaPlayerLib.dialog.SelectThemeDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.WebDlg;

import java.util.ArrayList;

/**
 * Acts as its own PopupMenu listener, so every popup opened by dispPopupMenu reports back to
 * onMenuItemClick on this fragment.
 */
public class Settings extends BaseFragment implements PopupMenu.OnMenuItemClickListener {
    /**
     * Default SharedPreferences of the application, set in onCreate; every option read and write
     * goes through PrefUtils with this instance.
     */
    private SharedPreferences mPref;
    private Resources mRes;
    private RecyclerView mRecyclerView;
    private SettingsAdapter mAdapter;

    // Settings
    private int mStatusBarColor;
    /**
     * Rotate, title position, EQ and reverb are stored as small codes where 0 is the default
     * branch of each summary getter and 1 or 2 pick the alternatives; any other stored value is
     * shown as the default.
     */
    private int mRotateType;
    private int mPlaytitlePos;
    private int mEqType;
    private int mReverbType;
    /**
     * Boolean toggles drawn as checkboxes; setChecked flips one, saves it and redraws the box from
     * the new value.
     */
    private boolean mbBrightnessGesture;
    private boolean mbSeekGesture;
    private boolean mbVolumeGesture;
    private boolean mbStopVideo;
    private boolean mbRetrieveStreamTitle;
    private boolean mb2Pane;

    /**
     * Read from the "lock" argument in onCreate; when true the scan section is left out, the
     * sliding menu and play info are disabled and the toolbar shows back navigation.
     */
    private boolean mbLockMenu=false;

    // Item types
    private final int TYPE_SCAN=0;
    private final int TYPE_SCAN_DIR=1;
    private final int TYPE_THEME=2;
    private final int TYPE_ROTATE=3;
    private final int TYPE_PLAY_TITLE_POS=4;
    private final int TYPE_GESTURE_BRIGHTNESS=5;
    private final int TYPE_GESTURE_SEEK =6;
    private final int TYPE_GESTURE_VOLUME=7;
    private final int TYPE_EQ=8;
    private final int TYPE_REVERB=9;
    private final int TYPE_STOP_VIDEO=10;
    private final int TYPE_RETRIEVE_STREAM_TITLE=11;
    private final int TYPE_LICENSES=12;
    private final int TYPE_STATUS_BAR_COLOR=13;
    private final int TYPE_2PANE=14;
    /**
     * Section title rows: bound without checkbox or summary and marked non-clickable.
     */
    private final int TYPE_HEADER=100;

    @Override
    protected void setTitle(Toolbar toolbar) {
        toolbar.setTitle(R.string.settings);
    }
    @Override
    protected boolean isEnabledSlidingMenu() {
        return !mbLockMenu;
    }

    @Override
    protected boolean isBackNavigation() {
        return mbLockMenu;
    }

    @Override
    protected boolean showPlayInfo() {
        return !mbLockMenu;
    }

    @Override
    protected void onChangedPlay(PlayerService.PlayerIF service) {
    }

    @Override
    protected void onStartLoader() {
        // Nothing to do
    }

    /**
     * Loads every option into its field before the list is built, because the summary getters and
     * checkbox states read the fields, not the preferences. The status bar colour is read only on
     * Lollipop and later; below that mStatusBarColor keeps 0 and its row is not added.
     */
    private void getDatas(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mStatusBarColor =PrefUtils.getStatusBarColor(mPref);
        }
        mRotateType=PrefUtils.getRotate(mPref);
        mPlaytitlePos =PrefUtils.getPlaytitlePos(mPref);
        mEqType=PrefUtils.getEqType(mPref);
        mReverbType=PrefUtils.getReverbType(mPref);
        mbBrightnessGesture =PrefUtils.isEnabledGestureBrightness(mPref);
        mbSeekGesture =PrefUtils.isEnabledGestureSeek(mPref);
        mbVolumeGesture =PrefUtils.isEnabledGestureVolume(mPref);
        mbStopVideo =PrefUtils.isStopVideoWhenScreenOff(mPref);
        mbRetrieveStreamTitle =PrefUtils.isEnabledStreamTitle(mPref);
        mb2Pane=PrefUtils.is2Pane(mPref);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRes=getResources();
        mPref= PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication());

        // Reset before reading arguments so a fragment created without a bundle, or without the
        // "lock" key, shows the full menu; getBoolean returns false for a missing key.
        mbLockMenu=false;
        Bundle extras=getArguments();
        if(extras!=null){
            mbLockMenu=extras.getBoolean("lock");
        }
    }
    /**
     * 1 gives the enabled text; any other value, including the default 0, gives the disabled text.
     */
    private String getStatusBarColorSummary(){
        String summary="";
        switch(mStatusBarColor){
            case 1: summary=getString(R.string.status_bar_color_enable); break;
            default: summary=getString(R.string.status_bar_color_disable); break;
        }
        return summary;
    }
    /**
     * Example: mRotateType 2 gives rotate_portrait; 0 or any unknown code falls to rotate_auto.
     */
    private String getRotateSummary(){
        String summary="";
        switch(mRotateType){
            case 1: summary=getString(R.string.rotate_landscape); break;
            case 2: summary=getString(R.string.rotate_portrait); break;
            default: summary=getString(R.string.rotate_auto); break;
        }
        return summary;
    }
    /**
     * 1 means bottom; every other code is shown as side.
     */
    private String getPlaytitleSummary(){
        String summary="";
        switch(mPlaytitlePos){
            case 1: summary=getString(R.string.playtitle_pos_bottom); break;
            default: summary=getString(R.string.playtitle_pos_side); break;
        }
        return summary;
    }
    /**
     * 1 is the 10-band label, 2 parametric, anything else the 5-band label, matching the codes
     * onMenuItemClick writes.
     */
    private String getEqSummary(){
        String summary="";
        switch(mEqType){
            case 1: summary=getString(R.string.eq_type_10); break;
            case 2: summary=getString(R.string.eq_type_para); break;
            default: summary=getString(R.string.eq_type_5); break;
        }
        return summary;
    }
    /**
     * 1 is mid, 2 high, anything else low.
     */
    private String getReverbSummary(){
        String summary="";
        switch(mReverbType){
            case 1: summary=getString(R.string.reverb_type_mid); break;
            case 2: summary=getString(R.string.reverb_type_hi); break;
            default: summary=getString(R.string.reverb_type_low); break;
        }
        return summary;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The recyclerview layout supplies both the toolbar and the list; mRecyclerView is kept so
        // onActivityCreated can attach the adapter once the view exists.
        View root=inflater.inflate(R.layout.recyclerview,container,false);
        Theme.setRootViewBgColor(root);
        setToolbar(root);
        mRecyclerView= (RecyclerView) root.findViewById(R.id.recycler_view);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the list and adapter references; onMenuItemClick checks mAdapter for null before
        // updating a summary.
        mRecyclerView =null;
        mAdapter =null;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Builds the rows in display order. getDatas must run first because summary strings are
        // computed from the fields here and stored in the items; later choices rewrite summaryStr
        // in onMenuItemClick.
        super.onActivityCreated(savedInstanceState);
        getDatas();
        ArrayList<Item> list=new ArrayList<>();
        // With the lock argument the scan header and its two rows are omitted, so row positions
        // shift; onMenuItemClick finds rows by type, not by index.
        if(!mbLockMenu){
            list.add(new Item(R.string.scan,TYPE_HEADER));
            list.add(new Item(R.string.rescan,TYPE_SCAN,R.string.rescan_summary));
            // The true flag on the last row of a section shows a divider under it.
            list.add(new Item(R.string.folders,TYPE_SCAN_DIR,R.string.folders_summary,true));
        }
        list.add(new Item(R.string.display,TYPE_HEADER));
        list.add(new Item(R.string.theme,TYPE_THEME));
        // The two-pane toggle is listed only when Utils.isDevice2Pane returns true, and the status
        // bar row only on Lollipop and later, matching getDatas.
        if(Utils.isDevice2Pane()){
            list.add(new Item(R.string.enable_2pane,TYPE_2PANE));
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            list.add(new Item(R.string.status_bar_color,TYPE_STATUS_BAR_COLOR,getStatusBarColorSummary()));
        }
        list.add(new Item(R.string.rotate,TYPE_ROTATE,getRotateSummary()));
        list.add(new Item(R.string.playtitle_pos,TYPE_PLAY_TITLE_POS,getPlaytitleSummary(),true));
        list.add(new Item(R.string.gesture,TYPE_HEADER));
        // These rows pass a resource summary, so their text is fixed; string summaries are used
        // where the text reflects the current choice.
        list.add(new Item(R.string.enable_brightness,TYPE_GESTURE_BRIGHTNESS,R.string.gesture_brightness_summary));
        list.add(new Item(R.string.enable_seek,TYPE_GESTURE_SEEK,R.string.gesture_seek_summary));
        list.add(new Item(R.string.enable_volume,TYPE_GESTURE_VOLUME,R.string.gesture_volume_summary,true));

        list.add(new Item(R.string.audio,TYPE_HEADER));
        list.add(new Item(R.string.eq_type,TYPE_EQ,getEqSummary()));
        list.add(new Item(R.string.reverb_type,TYPE_REVERB,getReverbSummary(),true));

        list.add(new Item(R.string.video,TYPE_HEADER));
        list.add(new Item(R.string.stop_video,TYPE_STOP_VIDEO,true));

        list.add(new Item(R.string.streaming_header,TYPE_HEADER));
        list.add(new Item(R.string.retrieve_title,TYPE_RETRIEVE_STREAM_TITLE,R.string.retrieve_title_summary,true));

        list.add(new Item(R.string.other,TYPE_HEADER));
        list.add(new Item(R.string.licenses,TYPE_LICENSES));
        // The adapter holds this same list, so items changed later through getItem are what the
        // next bind draws.
        mAdapter=new SettingsAdapter(getActivity(),list);

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    /**
     * Recovers the row's holder from the view tag set in onCreateViewHolder and anchors the popup
     * to its popupView. selectedID must be an item of menuID, since findItem's result is used
     * directly to mark the current choice.
     */
    private void dispPopupMenu(int menuID,View v,int selectedID){
        SettingsAdapter.Holder holder=(SettingsAdapter.Holder)v.getTag();
        PopupMenu popup= new PopupMenu(getActivity(),holder.popupView);
        popup.inflate(menuID);
        popup.getMenu().findItem(selectedID).setChecked(true);
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id=item.getItemId();
        String newSummary=null;
        int type=0;

        // Status bar colour: 0 disables and 1 enables, and the host is told at once through
        // clearStatusBarColor or setStatusBarColor.
        if(id==R.id.status_bar_color_disable){
            type=TYPE_STATUS_BAR_COLOR;
            mStatusBarColor=0;
            PrefUtils.setStatusBarColor(mPref,mStatusBarColor);
            newSummary=getStatusBarColorSummary();

            // getActivity is null while the fragment is detached; the cast assumes the host is
            // MainActivity.
            if(getActivity() != null){
                MainActivity main=(MainActivity) getActivity();
                main.clearStatusBarColor();
            }
        }else if(id==R.id.status_bar_color_enable){
            type=TYPE_STATUS_BAR_COLOR;
            mStatusBarColor=1;
            PrefUtils.setStatusBarColor(mPref,mStatusBarColor);
            newSummary=getStatusBarColorSummary();

            if(getActivity() != null){
                MainActivity main=(MainActivity) getActivity();
                main.setStatusBarColor();
            }
        }else if(id==R.id.rotate_auto || id==R.id.rotate_landscape || id==R.id.rotate_portrait){
            type=TYPE_ROTATE;
            // Starts from auto (0) and overrides by id; example: rotate_landscape gives 1, which
            // is saved, shown as the landscape summary and passed to setRotate.
            mRotateType =0;
            if(id==R.id.rotate_landscape) mRotateType =1;
            else if(id==R.id.rotate_portrait) mRotateType =2;
            PrefUtils.setRotate(mPref, mRotateType);
            newSummary=getRotateSummary();

            FragmentActivity activity=getActivity();
            // The rotation is applied at once only when the host is a MainActivity; otherwise only
            // the saved preference changes.
            if(activity instanceof MainActivity){
                ((MainActivity)activity).setRotate(mRotateType);
            }

        }else if(id==R.id.playtitle_pos_side || id==R.id.playtitle_pos_bottom){
            type=TYPE_PLAY_TITLE_POS;
            // Side maps to 0 and bottom to 1, the same codes getPlaytitleSummary and onItemClicked
            // read.
            mPlaytitlePos =(id==R.id.playtitle_pos_side) ? 0 : 1;
            PrefUtils.setPlaytitlePos(mPref, mPlaytitlePos);

            if(getActivity() != null){
                ((MainActivity)getActivity()).setPlaytitlePos(mPlaytitlePos);
            }
            newSummary=getPlaytitleSummary();
        }else if(id==R.id.eq_type_5 || id==R.id.eq_type_10 || id==R.id.eq_type_para){
            type=TYPE_EQ;
            // Codes: 5-band 0, 10-band 1, parametric 2.
            mEqType=0;
            if(id==R.id.eq_type_10) mEqType=1;
            else if(id==R.id.eq_type_para) mEqType=2;
            PrefUtils.setEqType(mPref,mEqType);
            newSummary=getEqSummary();
            PlayerService.PlayerIF service=getService();
            if(service!=null) {
                // With a bound service, code 2 switches to the parametric equaliser, and codes 0
                // and 1 call set5Bands, passing true only for 0; with no service only the
                // preference changes.
                if(mEqType==2){
                    service.setParametricEQ();
                }else{
                    service.set5Bands(mEqType==0);
                }
            }
        }else if(id==R.id.reverb_type_low || id==R.id.reverb_type_mid || id==R.id.reverb_type_hi){
            type=TYPE_REVERB;
            // Example: reverb_type_hi gives 2, which is saved and passed to setReverbQuality when
            // the service is bound.
            mReverbType=0;
            if(id==R.id.reverb_type_mid) mReverbType=1;
            else if(id==R.id.reverb_type_hi) mReverbType=2;
            PrefUtils.setReverbType(mPref,mReverbType);
            newSummary=getReverbSummary();

            PlayerService.PlayerIF service=getService();
            if(service!=null) service.setReverbQuality(mReverbType);

        }else{return false;}

        // Replaces summaryStr on the first row of the changed type. This shows because those rows
        // were built with a string summary and a zero resource summary, which onBindViewHolder
        // checks first. notifyDataSetChanged then redraws the whole list.
        if(mAdapter != null){
            int cnt=mAdapter.getItemCount();
            for(int i=0;i<cnt;i++){
                Item tmpItem=mAdapter.getItem(i);
                if(tmpItem != null && tmpItem.type==type){
                    tmpItem.summaryStr=newSummary;
                    mAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
        return true;
    }

    /**
     * One row: title is a string resource used as the row title or, for TYPE_HEADER, the header
     * text; a nonzero summary resource wins over summaryStr when binding; hasDivider shows the
     * divider under the row.
     */
    private class Item {
        int title;
        int type;
        int summary;
        String summaryStr;
        boolean hasDivider=false;

        /**
         * Every other constructor ends here; the overloads that take hasDivider set it afterwards.
         */
        Item(int title,int type,int summary,boolean bEnabled,String summaryStr){
            this.title=title;
            this.type=type;
            this.summary=summary;
            this.summaryStr=summaryStr;
        }
        /**
         * No summary: summary stays 0 and summaryStr null, so the summary view is hidden.
         */
        Item(int title,int type){
            this(title,type,0);
        }
        Item(int title,int type,boolean hasDivider){
            this(title,type,0);
            this.hasDivider=hasDivider;
        }
        Item(int title,int type,String summary){
            this(title,type,0,false,summary);
        }
        Item(int title,int type,String summary,boolean hasDivider){
            this(title,type,0,false,summary);
            this.hasDivider=hasDivider;
        }
        Item(int title,int type,int summary){
            this(title,type,summary,false,null);
        }
        Item(int title,int type,int summary,boolean hasDivider){
            this(title,type,summary,false,null);
            this.hasDivider=hasDivider;
        }
    }

    /**
     * Binds Items to the single setting_item layout used for both headers and option rows, and
     * routes taps back to the fragment's fields and preferences.
     */
    public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.Holder> {
        private final LayoutInflater mInflater;
        private ArrayList<Item> mList;

        SettingsAdapter(Activity activity, ArrayList<Item> list){
            this.mInflater=LayoutInflater.from(activity);
            this.mList=list;
        }
        @Override
        public SettingsAdapter.Holder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Each row view gets the shared click listener and carries its Holder as tag, which
            // the listener and dispPopupMenu read back.
            View view = mInflater.inflate(R.layout.setting_item, viewGroup, false);
            view.setOnClickListener(mItemClickedListener);
            Holder holder=new Holder(view);
            view.setTag(holder);
            return holder;
        }
        /**
         * Looks up every sub-view once per inflated row and applies theme colours, so binding only
         * sets text, visibility and checkbox state.
         */
        private class Holder extends RecyclerView.ViewHolder {
            View background;
            View divider;
            View popupView;
            TextView title;
            TextView summary;
            TextView  header;
            AppCompatCheckBox chkBox;
            View itemLayout;

            public Holder(View itemView) {
                super(itemView);
                this.background=itemView.findViewById(R.id.background);
                this.divider=itemView.findViewById(R.id.divider);
                Theme.setDividerColor(divider);

                this.popupView=itemView.findViewById(R.id.popupView);
                this.title=(TextView)itemView.findViewById(R.id.title);
                this.summary=(TextView)itemView.findViewById(R.id.summary);
                this.header=(TextView)itemView.findViewById(R.id.header);
                this.chkBox=(AppCompatCheckBox)itemView.findViewById(R.id.chkBox);
                this.itemLayout=itemView.findViewById(R.id.item_layout);

                // ヘッダーの色はハイライトで。
                header.setTextColor(Theme.getHighlightColor());

                Theme.setTextColor(title,Theme.TYPE_NORMAL);
                // The summary colour is one of two fixed ARGB values, chosen by Theme.sbDarkTheme.
                summary.setTextColor(Theme.sbDarkTheme ? 0xFFBDBABD : 0xFF868686);
            }
        }

        /**
         * Uses the layout position at click time, so a recycled view maps to the item it currently
         * shows.
         */
        private View.OnClickListener mItemClickedListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Holder holder=(Holder)v.getTag();
                int pos=holder.getLayoutPosition();
                onItemClicked(v,holder,mList.get(pos),pos);
            }
        };

        @Override
        public void onBindViewHolder(Holder holder, int i) {
            Item item = mList.get(i);
            boolean bDispCheckBox=false;
            holder.divider.setVisibility(item.hasDivider ? View.VISIBLE : View.GONE);

            // Checkbox types set bDispCheckBox and the box state, then fall through into the
            // shared option-row setup, since there is no break after setChecked.
            switch(item.type){
                case TYPE_GESTURE_BRIGHTNESS:
                case TYPE_GESTURE_SEEK:
                case TYPE_GESTURE_VOLUME:
                case TYPE_STOP_VIDEO:
                case TYPE_RETRIEVE_STREAM_TITLE:
                case TYPE_2PANE:
                    bDispCheckBox=true;
                    setChecked(item.type,holder.chkBox);
                case TYPE_SCAN:
                case TYPE_SCAN_DIR:
                case TYPE_THEME:
                case TYPE_ROTATE:
                case TYPE_PLAY_TITLE_POS:
                case TYPE_EQ:
                case TYPE_REVERB:
                case TYPE_LICENSES:
                case TYPE_STATUS_BAR_COLOR:
                    holder.itemView.setClickable(true);
                    holder.background.setBackgroundColor(Color.TRANSPARENT);
                    holder.title.setText(item.title);
                    holder.header.setVisibility(View.GONE);
                    holder.itemLayout.setVisibility(View.VISIBLE);
                    // A nonzero resource summary wins; otherwise summaryStr is used; with neither,
                    // the summary line is hidden.
                    if(item.summary !=0){
                        holder.summary.setVisibility(View.VISIBLE);
                        holder.summary.setText(item.summary);
                    }else if(item.summaryStr != null){
                        holder.summary.setVisibility(View.VISIBLE);
                        holder.summary.setText(item.summaryStr);
                    }else{
                        holder.summary.setVisibility(View.GONE);
                    }
                    holder.chkBox.setVisibility(bDispCheckBox ? View.VISIBLE : View.GONE);
                    break;
                // Headers show only the highlighted header text and are not clickable.
                case TYPE_HEADER:
                    holder.itemView.setClickable(false);
                    holder.header.setVisibility(View.VISIBLE);
                    holder.itemLayout.setVisibility(View.GONE);
                    holder.header.setText(item.title);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }
        /**
         * Returns null for any position outside the list instead of throwing; onMenuItemClick
         * still checks for null while scanning.
         */
        public Item getItem(int position){
            return position >= 0 && position < mList.size() ? mList.get(position) : null;
        }

        /**
         * Ignores taps once the fragment is no longer added, because most branches use
         * getActivity. Toggle rows are handled in place; list rows open a popup with the current
         * choice checked, taken from the same codes the summaries use.
         */
        private void onItemClicked(View v, Holder holder, Item item, int pos){
            if(!Settings.this.isAdded()) return;
            int selectID=0;
            if(item != null){
                switch(item.type){
                    // Scan rows exist only without the lock argument; the cast assumes the host is
                    // MainActivity.
                    case TYPE_SCAN:
                        ((MainActivity)getActivity()).scan();
                        break;
                    case TYPE_SCAN_DIR:
                        ((MainActivity)getActivity()).dispScanDir();
                        break;
                    case TYPE_THEME:
                        // The lock flag is passed on to the theme dialog.
                        showDialog(SelectThemeDlg.newInstance(mbLockMenu),"theme");
                        break;
                    case TYPE_ROTATE:
                        // Example: mRotateType 1 checks rotate_landscape; 0 or any other code
                        // checks rotate_auto.
                        selectID=R.id.rotate_auto;
                        if(mRotateType==1) selectID=R.id.rotate_landscape;
                        else if(mRotateType==2) selectID=R.id.rotate_portrait;
                        dispPopupMenu(R.menu.settings_rotate,v,selectID);
                        break;
                    case TYPE_PLAY_TITLE_POS:
                        selectID=R.id.playtitle_pos_side;
                        if(mPlaytitlePos==1) selectID=R.id.playtitle_pos_bottom;
                        dispPopupMenu(R.menu.settings_playtitle_pos,v,selectID);
                        break;
                    case TYPE_GESTURE_BRIGHTNESS:
                    case TYPE_GESTURE_SEEK:
                    case TYPE_GESTURE_VOLUME:
                    case TYPE_STOP_VIDEO:
                    case TYPE_RETRIEVE_STREAM_TITLE:
                    case TYPE_2PANE:
                        // Toggles go to the Holder overload, which flips the field and then
                        // redraws the checkbox.
                        setChecked(item.type,holder);
                        break;
                    case TYPE_EQ:
                        selectID=R.id.eq_type_5;
                        if(mEqType==1) selectID=R.id.eq_type_10;
                        else if(mEqType==2) selectID=R.id.eq_type_para;
                        dispPopupMenu(R.menu.settings_eq,v,selectID);
                        break;
                    case TYPE_REVERB:
                        selectID=R.id.reverb_type_low;
                        if(mReverbType==1) selectID=R.id.reverb_type_mid;
                        else if(mReverbType==2) selectID=R.id.reverb_type_hi;
                        dispPopupMenu(R.menu.settings_reverb,v,selectID);
                        break;
                    case TYPE_LICENSES:
                        showDialog(WebDlg.newInstance(),"web");
                        break;
                    case TYPE_STATUS_BAR_COLOR:
                        selectID=R.id.status_bar_color_disable;
                        if(mStatusBarColor==1) selectID=R.id.status_bar_color_enable;
                        dispPopupMenu(R.menu.settings_start_bar_color,v,selectID);
                        break;
                }
            }
        }
        /**
         * Flips the field for the tapped toggle, saves it and, where needed, sends it to the
         * player, then updates the checkbox from the field. Stop-video and stream-title need a
         * bound service: without one the method returns before flipping, so the box and preference
         * stay as they were.
         */
        private void setChecked(int type,Holder holder){
            switch(type){
                case TYPE_GESTURE_BRIGHTNESS:
                    mbBrightnessGesture =!mbBrightnessGesture;
                    PrefUtils.setEnabledGestureBrightness(mPref, mbBrightnessGesture);
                    break;
                case TYPE_GESTURE_SEEK:
                    mbSeekGesture =!mbSeekGesture;
                    PrefUtils.setEnabledGestureSeek(mPref, mbSeekGesture);
                    break;
                case TYPE_GESTURE_VOLUME:
                    mbVolumeGesture =!mbVolumeGesture;
                    PrefUtils.setEnabledGestureVolume(mPref, mbVolumeGesture);
                    break;
                case TYPE_STOP_VIDEO:
                    PlayerService.PlayerIF service=getService();
                    if(service==null) return;
                    mbStopVideo =!mbStopVideo;
                    PrefUtils.setStopVideoWhenScreenOff(mPref, mbStopVideo);
                    service.setStopVideoWhenScreenOff(mbStopVideo);
                    break;
                case TYPE_RETRIEVE_STREAM_TITLE:
                    // service was declared in the previous case; Java switch cases share one
                    // scope, so here it is only reassigned.
                    service=getService();
                    if(service==null) return;
                    mbRetrieveStreamTitle =!mbRetrieveStreamTitle;
                    PrefUtils.setEnabledStreamTitle(mPref, mbRetrieveStreamTitle);
                    service.setEnabledStreamTitle(mbRetrieveStreamTitle);
                    break;
                case TYPE_2PANE:
                    // Changing the pane mode restarts the host: the activity is finished and
                    // MainActivity.ActivityClass is started from the application context. The
                    // method returns before touching the checkbox of the closing screen.
                    mb2Pane=!mb2Pane;
                    PrefUtils.set2Pane(mPref,mb2Pane);
                    if(Settings.this.getActivity() != null){
                        Context context = Settings.this.getActivity().getApplication();
                        Settings.this.getActivity().finish();
                        Intent intent = new Intent(context, MainActivity.ActivityClass);
                        Settings.this.startActivity(intent);
                    }
                    return;
            }
            setChecked(type,holder.chkBox);
        }
        /**
         * Reads the current field for the row's type; any other type leaves the box unchecked. It
         * runs both on bind and after a toggle, so the box follows the field.
         */
        private void setChecked(int type,AppCompatCheckBox chkBox){
            boolean bChecked=false;
            switch(type){
                case TYPE_GESTURE_BRIGHTNESS: bChecked= mbBrightnessGesture; break;
                case TYPE_GESTURE_SEEK: bChecked= mbSeekGesture; break;
                case TYPE_GESTURE_VOLUME: bChecked= mbVolumeGesture; break;
                case TYPE_STOP_VIDEO: bChecked= mbStopVideo; break;
                case TYPE_RETRIEVE_STREAM_TITLE: bChecked = mbRetrieveStreamTitle; break;
                case TYPE_2PANE: bChecked = mb2Pane; break;
            }
            chkBox.setChecked(bChecked);
        }
    }

}
