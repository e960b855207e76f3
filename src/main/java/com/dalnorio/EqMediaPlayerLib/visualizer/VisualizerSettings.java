/*
 * Builds a settings screen for the visualizer as a RecyclerView list, one row per option, reading
 * each value from the default SharedPreferences through PrefUtils and writing every change back at
 * once. onActivityCreated creates one Item per option at the list position equal to its TYPE
 * constant. The adapter binds each row, by type, as a popup choice, a color swatch, a checkbox or
 * a seekbar. Changes come back through onMenuItemClick for popups, onColorSelected for the color
 * dialog, the checkbox toggle and seekbar release, and each updates both the preference and the
 * Item. Three flags shared by these handlers and the binding code decide whether dependent rows
 * are enabled, and every change calls notifyDataSetChanged so those rows rebind with the new
 * state.
 */
package com.dalnorio.EqMediaPlayerLib.visualizer;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnorio.EqMediaPlayerLib.BaseFragment;
import com.dalnorio.EqMediaPlayerLib.PlayerService;
import com.dalnorio.EqMediaPlayerLib.PrefUtils;
import com.dalnorio.EqMediaPlayerLib.R;
import com.dalnorio.EqMediaPlayerLib.Theme;
import com.dalnorio.EqMediaPlayerLib.dialog.ColorPickerDialog;

import java.util.ArrayList;

/**
 * Implements both listener interfaces so that results from the color picker dialog and clicks in
 * the popup menus come back to this one fragment, which owns the preferences and the adapter.
 */
public class VisualizerSettings extends BaseFragment implements ColorPickerDialog.OnColorSelectedListener,
                                                                PopupMenu.OnMenuItemClickListener {

    /**
     * The TYPE values 0 to 10 are also the row positions, because onActivityCreated adds the items
     * in exactly this order. The type-keyed lookups in onMenuItemClick and onColorSelected rely on
     * that match, so a new row must get the next value and be added in the same order.
     */
    private final static int TYPE_GRADIENT_ORIENTATION = 0;
    private final static int TYPE_START_COLOR = 1;
    private final static int TYPE_ENABLED_CENTER_COLOR = 2;
    private final static int TYPE_CENTER_COLOR = 3;
    private final static int TYPE_END_COLOR = 4;
    private final static int TYPE_LINE_WIDTH = 5;
    private final static int TYPE_BLUR_TYPE = 6;
    private final static int TYPE_BLUR_LENGTH = 7;
    private final static int TYPE_REFLECTION = 8;
    private final static int TYPE_REFLECTION_ALPHA = 9;
    private final static int TYPE_BACKGROUND = 10;
    /**
     * Seekbar maximum for line width, counted in tenths with an offset of 10: a progress of 490
     * plus 10 gives a value of 500, which is a width of 50.0.
     */
    private final int MAX_WIDTH = 49 * 10;
    /**
     * Seekbar maximum for blur length; progress is shown and saved plus one, so the blur value
     * runs from 1 to 30.
     */
    private final int MAX_BLUR = 29;

    private Resources mRes;
    private RecyclerView mRecyclerView;
    private SettingsAdapter mAdapter;
    private SharedPreferences mPref;
    /**
     * Enable flags for dependent rows, read in onActivityCreated and changed by the click and menu
     * handlers. onBindViewHolder reads them to grey out the title and to disable the click or the
     * seekbar.
     */
    private boolean mbEnabledCenterColor;
    private boolean mbEnabledBlur;
    private boolean mbEnabledReflectionAlpha;

    /**
     * These overrides give fixed answers to the BaseFragment hooks, so this screen gets back
     * navigation and no sliding menu or play info.
     */
    @Override
    protected boolean showPlayInfo() {
        return false;
    }

    @Override
    protected boolean isEnabledSlidingMenu() {
        return false;
    }

    @Override
    protected boolean isBackNavigation() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so that each Holder can tint its seekbar through Theme.setSeekbarColor when it is
        // created.
        mRes = getResources();
        // The preferences come from the application context. Every PrefUtils read and write in
        // this class goes through this one instance.
        mPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication());
    }

    @Override
    protected void setTitle(Toolbar toolbar) {
        toolbar.setTitle(R.string.visualizer_settings);
    }

    @Override
    protected void onChangedPlay(PlayerService.PlayerIF service) {
    }

    @Override
    protected void onStartLoader() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the view is looked up here. The list itself is filled in onActivityCreated, which
        // runs after onCreateView, so mRecyclerView is already set by then.
        View view = inflater.inflate(R.layout.recyclerview, container, false);
        Theme.setRootViewBgColor(view);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        setToolbar(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each add below must keep its TYPE order so that the position equals the type; for
        // example, position 5 is the line width row.
        ArrayList<Item> list = new ArrayList<>();
        list.add(new Item(TYPE_GRADIENT_ORIENTATION, R.string.gradient_orientation, PrefUtils.getGradientOrientation(mPref)));
        list.add(new Item(TYPE_START_COLOR, R.string.start_color, PrefUtils.getColor(mPref, true)));
        // The center color flag is saved in a field because the center color row's binding and
        // click handling read it later; the checkbox row holds it as 1 or 0.
        mbEnabledCenterColor = PrefUtils.isEnabledCenterColor(mPref);
        list.add(new Item(TYPE_ENABLED_CENTER_COLOR, R.string.enabled_center_color, mbEnabledCenterColor ? 1 : 0));
        list.add(new Item(TYPE_CENTER_COLOR, R.string.center_color, PrefUtils.getCenterColor(mPref)));
        list.add(new Item(TYPE_END_COLOR, R.string.end_color, PrefUtils.getColor(mPref, false), true));
        // The line width is a float preference kept here as an int in tenths, so a width of 2.5 is
        // stored as 25.
        list.add(new Item(TYPE_LINE_WIDTH, R.string.line_width, (int)(PrefUtils.getLineWidth(mPref) * 10f)));
        final int blurType = PrefUtils.getBlurType(mPref);
        // Blur type 3 is the value that the blur_none menu entry writes. Choosing it disables the
        // blur length row.
        mbEnabledBlur = (blurType != 3);
        list.add(new Item(TYPE_BLUR_TYPE, R.string.blur_type, blurType));
        list.add(new Item(TYPE_BLUR_LENGTH, R.string.blur_value, PrefUtils.getBlurValue(mPref), true));
        final int reflection = PrefUtils.getReflection(mPref);
        // A reflection of 0 is the value that reflection_none writes. Any other level enables the
        // reflection alpha row.
        mbEnabledReflectionAlpha = (reflection != 0);
        list.add(new Item(TYPE_REFLECTION, R.string.reflection, reflection));
        list.add(new Item(TYPE_REFLECTION_ALPHA, R.string.reflection_alpha, PrefUtils.getReflectionAlpha(mPref), true));
        final int bg = PrefUtils.getVisualizerBg(mPref);
        list.add(new Item(TYPE_BACKGROUND, R.string.background, bg));
        // The adapter keeps this list itself, so later changes to an Item's value show up after a
        // notifyDataSetChanged.
        mAdapter = new SettingsAdapter(list);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    /**
     * The clicked row view carries its Holder as a tag, set in onCreateViewHolder, and the popup
     * is anchored to that row's popupView. selectedID must be an item of the menu being inflated,
     * because findItem returns null otherwise. Only the current choice is checked, and clicks come
     * back to onMenuItemClick.
     */
    private void dispPopupMenu(final int menuID, View view, final int selectedID) {
        SettingsAdapter.Holder holder = (SettingsAdapter.Holder)view.getTag();
        PopupMenu popup = new PopupMenu(getActivity(), holder.popupView);
        popup.inflate(menuID);
        popup.getMenu().findItem(selectedID).setChecked(true);
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    /**
     * Maps a popup entry to its row type and numeric value, saves that value through PrefUtils and
     * updates the blur or reflection enable flag where it applies. Ids it does not know return
     * false with nothing changed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int type;
        int value;
        final int id = item.getItemId();
        if (id == R.id.gradient_vertical) {
            type = TYPE_GRADIENT_ORIENTATION;
            value = 0;
            PrefUtils.setGradientOrientation(mPref, 0);
        } else if (id == R.id.gradient_horizontal) {
            type = TYPE_GRADIENT_ORIENTATION;
            value = 1;
            PrefUtils.setGradientOrientation(mPref, 1);
        } else if (id == R.id.blur_normal) {
            type = TYPE_BLUR_TYPE;
            value = 0;
            mbEnabledBlur = true;
            PrefUtils.setBlurType(mPref, 0);
        } else if (id == R.id.blur_inner) {
            type = TYPE_BLUR_TYPE;
            value = 1;
            mbEnabledBlur = true;
            PrefUtils.setBlurType(mPref, 1);
        } else if (id == R.id.blur_outer) {
            type = TYPE_BLUR_TYPE;
            value = 2;
            mbEnabledBlur = true;
            PrefUtils.setBlurType(mPref, 2);
        } else if (id == R.id.blur_none) {
            type = TYPE_BLUR_TYPE;
            value = 3;
            mbEnabledBlur = false;
            PrefUtils.setBlurType(mPref, 3);
        } else if (id == R.id.reflection_none) {
            type = TYPE_REFLECTION;
            value = 0;
            mbEnabledReflectionAlpha = false;
            PrefUtils.setReflection(mPref, 0);
        } else if (id == R.id.reflection_low) {
            type = TYPE_REFLECTION;
            value = 1;
            mbEnabledReflectionAlpha = true;
            PrefUtils.setReflection(mPref, 1);
        } else if (id == R.id.reflection_mid) {
            type = TYPE_REFLECTION;
            value = 2;
            mbEnabledReflectionAlpha = true;
            PrefUtils.setReflection(mPref, 2);
        } else if (id == R.id.reflection_high) {
            type = TYPE_REFLECTION;
            value = 3;
            mbEnabledReflectionAlpha = true;
            PrefUtils.setReflection(mPref, 3);
        } else if (id == R.id.background_none) {
            type = TYPE_BACKGROUND;
            value = 0;
            PrefUtils.setVisualizerBg(mPref, 0);
        } else if (id == R.id.background_1) {
            type = TYPE_BACKGROUND;
            value = 1;
            PrefUtils.setVisualizerBg(mPref, 1);
        } else if (id == R.id.background_2) {
            type = TYPE_BACKGROUND;
            value = 2;
            PrefUtils.setVisualizerBg(mPref, 2);
        } else if (id == R.id.background_3) {
            type = TYPE_BACKGROUND;
            value = 3;
            PrefUtils.setVisualizerBg(mPref, 3);
        } else {
            return false;
        }
        // The row is found by its type as an index. The whole list is then refreshed rather than
        // one row, because a blur or reflection choice changes how another row looks: for example,
        // blur_none sets mbEnabledBlur false, and after the rebind the blur length seekbar is
        // disabled.
        if (mAdapter != null) {
            Item tmpItem = mAdapter.getItem(type);
            if (tmpItem != null) {
                tmpItem.value = value;
                mAdapter.notifyDataSetChanged();
            }
        }
        // The method returns false even when it has handled the click.
        return false;
    }

    /**
     * arg is the row type that onItemClicked passed to ColorPickerDialog.newInstance, so it serves
     * both as the list index for the swatch update and as the key that picks the preference.
     */
    @Override
    public void onColorSelected(int color, int arg) {
        if (mAdapter != null) {
            Item tmpItem = mAdapter.getItem(arg);
            if (tmpItem != null) {
                tmpItem.value = color;
                mAdapter.notifyDataSetChanged();
            }
        }
        // The center color has its own preference. Any other arg is stored through setColor, where
        // only TYPE_START_COLOR gives true, so the end color row writes with false.
        if (arg == TYPE_CENTER_COLOR) {
            PrefUtils.setCenterColor(mPref, color);
        } else {
            final boolean bStart = (arg == TYPE_START_COLOR);
            PrefUtils.setColor(mPref, bStart, color);
        }
    }

    /**
     * One settings row. What value means depends on type: an ARGB color, 0 or 1 for the checkbox,
     * a menu choice index, or a seekbar number in that row's units.
     */
    private static class Item {
        int type;
        int stringID;
        int value;
        /**
         * Set only on the rows that end a group (end color, blur length and reflection alpha), so
         * a divider is shown below them.
         */
        boolean bHasDivider;

        Item(int type, int stringID, int value) {
            this(type, stringID, value, false);
        }

        Item(int type, int stringID, int value, boolean bHasDivider) {
            this.type = type;
            this.stringID = stringID;
            this.value = value;
            this.bHasDivider = bHasDivider;
        }
    }

    /**
     * Inner, not static, because it reads the fragment's preferences, flags and resources and
     * calls back into the fragment's dialog and popup helpers.
     */
    public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.Holder> {

        private ArrayList<Item> mList;
        /**
         * The inflater comes from the fragment's activity when the adapter is created, so the
         * adapter may only be built while the fragment is attached, as it is in onActivityCreated.
         */
        private final LayoutInflater mInflater = LayoutInflater.from(getActivity());

        SettingsAdapter(ArrayList<Item> list) {
            mList = list;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            final View view = mInflater.inflate(R.layout.visualizer_item, viewGroup, false);
            // Every row shares one click listener. The Holder is stored as the view tag so that
            // the listener and dispPopupMenu can get it back from the clicked view.
            view.setOnClickListener(mItemClickedListener);
            Holder holder = new Holder(view);
            view.setTag(holder);
            return holder;
        }

        private View.OnClickListener mItemClickedListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Holder holder = (Holder)view.getTag();
                // getLayoutPosition gives the row's current place in the list, and that place is
                // used to fetch the Item that was clicked.
                int itemPosition = holder.getLayoutPosition();
                onItemClicked(view, holder, mList.get(itemPosition), itemPosition);
            }
        };

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Holders are reused across row types, so each case sets the visibility of the swatch,
            // seekbar, value text and checkbox again, and sets clickability, instead of relying on
            // what an earlier binding left behind.
            final Item item = mList.get(position);
            holder.title.setText(item.stringID);
            holder.divider.setVisibility(item.bHasDivider ? View.VISIBLE : View.GONE);
            switch (item.type) {
                case TYPE_GRADIENT_ORIENTATION:
                    Theme.setTextColor(holder.title, Theme.TYPE_NORMAL);
                    holder.color.setVisibility(View.GONE);
                    holder.seekbar.setVisibility(View.GONE);
                    holder.value.setVisibility(View.VISIBLE);
                    holder.chkBox.setVisibility(View.GONE);
                    final int strID;
                    // Any stored orientation other than 1 is shown as vertical.
                    switch (item.value) {
                        default:
                        case 0:
                            strID = R.string.gradient_vertical;
                            break;
                        case 1:
                            strID = R.string.gradient_horizontal;
                            break;
                    }
                    holder.value.setText(strID);
                    // The listener is cleared on rows that hide the seekbar, so a recycled holder
                    // does not keep a listener that writes to an Item it no longer shows.
                    holder.seekbar.setOnSeekBarChangeListener(null);
                    holder.itemView.setClickable(true);
                    break;
                case TYPE_ENABLED_CENTER_COLOR:
                    Theme.setTextColor(holder.title, Theme.TYPE_NORMAL);
                    holder.itemView.setClickable(true);
                    holder.color.setVisibility(View.GONE);
                    holder.seekbar.setVisibility(View.GONE);
                    holder.value.setVisibility(View.GONE);
                    holder.chkBox.setVisibility(View.VISIBLE);
                    // The checkbox shows the Item value, which is 1 for enabled and 0 for
                    // disabled.
                    holder.chkBox.setChecked(item.value == 1);
                    break;
                case TYPE_START_COLOR:
                case TYPE_END_COLOR:
                    Theme.setTextColor(holder.title, Theme.TYPE_NORMAL);
                    // The swatch background is the stored ARGB color itself.
                    holder.color.setBackgroundColor(item.value);
                    holder.color.setVisibility(View.VISIBLE);
                    holder.value.setVisibility(View.GONE);
                    holder.chkBox.setVisibility(View.GONE);
                    holder.seekbar.setVisibility(View.GONE);
                    holder.seekbar.setOnSeekBarChangeListener(null);
                    holder.itemView.setClickable(true);
                    break;
                case TYPE_CENTER_COLOR:
                    // The center color row uses TYPE_DISABLED text while the center color is disabled,
                    // and TYPE_NORMAL otherwise. Its clickability follows the same flag.
                    Theme.setTextColor(holder.title, mbEnabledCenterColor ? Theme.TYPE_NORMAL : Theme.TYPE_DISABLED);
                    holder.color.setBackgroundColor(item.value);
                    holder.color.setVisibility(View.VISIBLE);
                    holder.value.setVisibility(View.GONE);
                    holder.chkBox.setVisibility(View.GONE);
                    holder.seekbar.setVisibility(View.GONE);
                    holder.seekbar.setOnSeekBarChangeListener(null);
                    holder.itemView.setClickable(mbEnabledCenterColor);
                    break;
                case TYPE_LINE_WIDTH:
                    Theme.setTextColor(holder.title, Theme.TYPE_NORMAL);
                    holder.color.setVisibility(View.GONE);
                    holder.seekbar.setMax(MAX_WIDTH);
                    holder.seekbar.setVisibility(View.VISIBLE);
                    // value is the width times ten; progress 0 stands for a width of 1.0
                    int progress = item.value;
                    if (progress > 0) {
                        progress -= 10;
                    }
                    holder.seekbar.setProgress(progress);
                    holder.value.setVisibility(View.VISIBLE);
                    holder.chkBox.setVisibility(View.GONE);
                    // The label shows the stored tenths as a width, so 25 is shown as "2.5".
                    holder.value.setText(String.valueOf((float)item.value / 10f));
                    // The row is not clickable, so touches go to the seekbar instead of the row
                    // click listener.
                    holder.itemView.setClickable(false);
                    holder.seekbar.setEnabled(true);
                    // The seekbar carries its row's value TextView as a tag, so the listener can
                    // update the label through the seekbar it is given.
                    holder.seekbar.setTag(holder.value);
                    holder.seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        // Only changes made by the user update the label, so the setProgress call
                        // during binding does not. A progress of 15 is shown as (15 + 10) / 10 =
                        // "2.5".
                        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser) {
                                ((TextView)seekBar.getTag()).setText(String.valueOf( (float)(progress + 10) / 10f));
                            }
                        }
                        @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                        // The value is saved only when the user lets go, not on every step. A
                        // progress of 15 becomes 25 tenths, which is saved as the float 2.5.
                        @Override public void onStopTrackingTouch(SeekBar seekBar) {
                            item.value = seekBar.getProgress() + 10;
                            final float fValue = (float)item.value / 10f;
                            PrefUtils.setLineWidth(mPref, fValue);
                        }
                    });
                    break;
                case TYPE_BLUR_TYPE:
                    Theme.setTextColor(holder.title, Theme.TYPE_NORMAL);
                    holder.color.setVisibility(View.GONE);
                    holder.seekbar.setVisibility(View.GONE);
                    holder.value.setVisibility(View.VISIBLE);
                    holder.chkBox.setVisibility(View.GONE);
                    final int strID2;
                    switch (item.value) {
                        default:
                        case 0:
                            strID2 = R.string.blur_normal;
                            break;
                        case 1:
                            strID2 = R.string.blur_inner;
                            break;
                        case 2:
                            strID2 = R.string.blur_outer;
                            break;
                        case 3:
                            strID2 = R.string.blur_none;
                            break;
                    }
                    holder.value.setText(strID2);
                    holder.seekbar.setOnSeekBarChangeListener(null);
                    holder.itemView.setClickable(true);
                    break;
                case TYPE_BLUR_LENGTH:
                    // While the blur type is none, the title is greyed out and the seekbar is
                    // disabled, but the last blur length is still shown.
                    Theme.setTextColor(holder.title, mbEnabledBlur ? Theme.TYPE_NORMAL : Theme.TYPE_DISABLED);
                    holder.color.setVisibility(View.GONE);
                    holder.seekbar.setMax(MAX_BLUR);
                    holder.seekbar.setVisibility(View.VISIBLE);
                    // The seekbar counts from 0 while the blur value starts at 1, so a value of 5
                    // binds as progress 4. A value of 0 stays at progress 0.
                    holder.seekbar.setProgress(item.value > 0 ? item.value - 1 : item.value);
                    holder.value.setVisibility(View.VISIBLE);
                    holder.chkBox.setVisibility(View.GONE);
                    holder.value.setText(String.valueOf(item.value));
                    holder.itemView.setClickable(false);
                    holder.seekbar.setEnabled(mbEnabledBlur);
                    holder.seekbar.setTag(holder.value);
                    holder.seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser) {
                                ((TextView)seekBar.getTag()).setText(String.valueOf(progress + 1));
                            }
                        }
                        @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                        // On release, progress plus one is saved, so the saved blur values run
                        // from 1 to 30.
                        @Override public void onStopTrackingTouch(SeekBar seekBar) {
                            item.value = seekBar.getProgress() + 1;
                            PrefUtils.setBlurValue(mPref, item.value);
                        }
                    });
                    break;
                case TYPE_REFLECTION:
                    Theme.setTextColor(holder.title, Theme.TYPE_NORMAL);
                    holder.color.setVisibility(View.GONE);
                    holder.seekbar.setVisibility(View.GONE);
                    holder.value.setVisibility(View.VISIBLE);
                    holder.itemView.setClickable(true);
                    holder.chkBox.setVisibility(View.GONE);
                    final int strID3;
                    // Unknown reflection values are shown as none.
                    switch (item.value) {
                        default:
                        case 0:
                            strID3 = R.string.reflection_none;
                            break;
                        case 1:
                            strID3 = R.string.reflection_low;
                            break;
                        case 2:
                            strID3 = R.string.reflection_mid;
                            break;
                        case 3:
                            strID3 = R.string.reflection_high;
                            break;
                    }
                    holder.value.setText(strID3);
                    holder.seekbar.setOnSeekBarChangeListener(null);
                    break;
                case TYPE_REFLECTION_ALPHA:
                    // The alpha row needs no offset: the value from 0 to 255 is the progress
                    // directly. It is enabled only while the reflection is not none.
                    Theme.setTextColor(holder.title, mbEnabledReflectionAlpha ? Theme.TYPE_NORMAL : Theme.TYPE_DISABLED);
                    holder.color.setVisibility(View.GONE);
                    holder.seekbar.setMax(255);
                    holder.seekbar.setVisibility(View.VISIBLE);
                    holder.seekbar.setProgress(item.value);
                    holder.value.setVisibility(View.VISIBLE);
                    holder.chkBox.setVisibility(View.GONE);
                    holder.value.setText(String.valueOf(item.value));
                    holder.itemView.setClickable(false);
                    holder.seekbar.setEnabled(mbEnabledReflectionAlpha);
                    holder.seekbar.setTag(holder.value);
                    holder.seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser) {
                                ((TextView)seekBar.getTag()).setText(String.valueOf(progress));
                            }
                        }
                        @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                        @Override public void onStopTrackingTouch(SeekBar seekBar) {
                            // The raw progress from 0 to 255 is saved when the user lets go of the
                            // seekbar.
                            item.value = seekBar.getProgress();
                            PrefUtils.setReflectionAlpha(mPref, item.value);
                        }
                    });
                    break;
                case TYPE_BACKGROUND:
                    Theme.setTextColor(holder.title, Theme.TYPE_NORMAL);
                    holder.color.setVisibility(View.GONE);
                    holder.seekbar.setVisibility(View.GONE);
                    holder.value.setVisibility(View.VISIBLE);
                    holder.chkBox.setVisibility(View.GONE);
                    final int strID4;
                    // Unknown background values are shown as none.
                    switch (item.value) {
                        default:
                        case 0:
                            strID4 = R.string.background_none;
                            break;
                        case 1:
                            strID4 = R.string.background_1;
                            break;
                        case 2:
                            strID4 = R.string.background_2;
                            break;
                        case 3:
                            strID4 = R.string.background_3;
                            break;
                    }
                    holder.value.setText(strID4);
                    holder.seekbar.setOnSeekBarChangeListener(null);
                    holder.itemView.setClickable(true);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        /**
         * Returns null for any index outside the list, so the menu and color callbacks skip the
         * row update for a type that has no row.
         */
        public Item getItem(int index) {
            return (index >= 0 && index < mList.size()) ? mList.get(index) : null;
        }

        /**
         * Opens the editor that fits the clicked row. It stops when the fragment is no longer
         * added, because showing a popup or dialog needs the activity.
         */
        private void onItemClicked(View view, Holder holder, Item item, int position) {
            if ((item == null) || !isAdded()) {
                return;
            }
            switch (item.type) {
                case TYPE_GRADIENT_ORIENTATION:
                    final int gradientItemID;
                    // A stored value with no matching menu entry opens no popup, because
                    // dispPopupMenu would not find an item to check.
                    switch (item.value) {
                        default:
                            return;
                        case 0:
                            gradientItemID = R.id.gradient_vertical;
                            break;
                        case 1:
                            gradientItemID = R.id.gradient_horizontal;
                            break;
                    }
                    dispPopupMenu(R.menu.visualizer_gradient, view, gradientItemID);
                    break;
                case TYPE_START_COLOR:
                case TYPE_END_COLOR:
                case TYPE_CENTER_COLOR:
                    // The three color rows share one path. The center color is ignored while it is
                    // disabled, as a second guard beside that row being not clickable.
                    if (item.type != TYPE_CENTER_COLOR || mbEnabledCenterColor) {
                        // The dialog gets the current color and the row type. That type comes back
                        // as arg in onColorSelected.
                        ColorPickerDialog dlg = ColorPickerDialog.newInstance(item.value, item.type);
                        dlg.setTargetFragment(VisualizerSettings.this, 0);
                        showDialog(dlg, "color");
                    }
                    break;
                case TYPE_ENABLED_CENTER_COLOR:
                    // The toggle flips the flag, checkbox, Item and preference together, then
                    // refreshes the list so the center color row rebinds as enabled or disabled.
                    mbEnabledCenterColor = !mbEnabledCenterColor;
                    holder.chkBox.setChecked(mbEnabledCenterColor);
                    item.value = mbEnabledCenterColor ? 1 : 0;
                    PrefUtils.setEnabledCenterColor(mPref, mbEnabledCenterColor);
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case TYPE_BLUR_TYPE:
                    final int blurItemID;
                    // The blur type maps back to its menu entry so the current choice is shown
                    // checked. Values outside 0 to 3 open nothing.
                    switch (item.value) {
                        case 0:
                            blurItemID = R.id.blur_normal;
                            break;
                        case 1:
                            blurItemID = R.id.blur_inner;
                            break;
                        case 2:
                            blurItemID = R.id.blur_outer;
                            break;
                        case 3:
                            blurItemID = R.id.blur_none;
                            break;
                        default:
                            return;
                    }
                    dispPopupMenu(R.menu.visualizer_blur, view, blurItemID);
                    break;
                case TYPE_REFLECTION:
                    final int reflectionItemID;
                    // The reflection level maps back to its menu entry. Values outside 0 to 3 open
                    // nothing.
                    switch (item.value) {
                        case 0:
                            reflectionItemID = R.id.reflection_none;
                            break;
                        case 1:
                            reflectionItemID = R.id.reflection_low;
                            break;
                        case 2:
                            reflectionItemID = R.id.reflection_mid;
                            break;
                        case 3:
                            reflectionItemID = R.id.reflection_high;
                            break;
                        default:
                            return;
                    }
                    dispPopupMenu(R.menu.visualizer_reflection, view, reflectionItemID);
                    break;
                case TYPE_BACKGROUND:
                    final int bgItemID;
                    // The background choice maps back to its menu entry. Values outside 0 to 3
                    // open nothing.
                    switch (item.value) {
                        case 0:
                            bgItemID = R.id.background_none;
                            break;
                        case 1:
                            bgItemID = R.id.background_1;
                            break;
                        case 2:
                            bgItemID = R.id.background_2;
                            break;
                        case 3:
                            bgItemID = R.id.background_3;
                            break;
                        default:
                            return;
                    }
                    dispPopupMenu(R.menu.visualizer_bg, view, bgItemID);
                    break;
            }
        }

        /**
         * Caches the row's views once and applies the theme colors that never change between
         * bindings. The per-type colors and visibility are set in onBindViewHolder.
         */
        private class Holder extends RecyclerView.ViewHolder {
            TextView title;
            TextView value;
            SeekBar seekbar;
            View color;
            View popupView;
            View divider;
            AppCompatCheckBox chkBox;

            public Holder(View view) {
                super(view);
                title = (TextView) view.findViewById(R.id.title);
                value = (TextView) view.findViewById(R.id.value);
                Theme.setTextColor(value, Theme.TYPE_NORMAL);
                popupView = view.findViewById(R.id.popupView);
                seekbar = (SeekBar) view.findViewById(R.id.seekbar);
                // mRes is set in onCreate, which runs before any holder is created.
                Theme.setSeekbarColor(mRes, seekbar);
                color = view.findViewById(R.id.bg_color);
                chkBox = (AppCompatCheckBox) view.findViewById(R.id.chkBox);
                divider = view.findViewById(R.id.divider);
                Theme.setDividerColor(divider);
            }
        }
    }


}
