/*
 * Shows the player's equalizer, effects and volume pages as three tabs over a ViewFlipper, and
 * sends each user change to the PlayerService.PlayerIF that MainActivity hands over. The views are
 * inflated in onCreateView but are filled only when getService delivers the service. setGui then
 * builds the presets, band sliders, effect sliders, spinners and switches once and sets
 * mbGettedValues; later calls refresh only volume and balance. The band count (5 or 10) and the
 * shown tab are decided in onActivityCreated from preferences or saved state, and onPause writes
 * the tab, the manual bands and the volume back to SharedPreferences before dropping the service.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dalnorio.EqMediaPlayerLib.dialog.EditPresetNameDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.UserPresetsDlg;

/**
 * Registered with MainActivity as a GetServiceListener in onResume and unregistered in onPause.
 * The preset dialogs reach it back through setTargetFragment and call onSelectUserPreset and
 * onChangePresetName.
 */
@SuppressLint({ "DefaultLocale", "InflateParams", "RtlHardcoded" })
public class EqualizerFmt extends BaseFragment implements View.OnClickListener,
        UserPresetsDlg.OnSelectUserPresetListener, EditPresetNameDlg.ChangePresetNameListener,
        MainActivity.GetServiceListener {
    // Band and preamp levels are whole dB from -15 to 15. A slider with max 30 holds them as level
    // + 15, so progress 0 is -15 dB, 15 is 0 dB and 30 is +15 dB.
    public static final short MAX_EQ_DB_LEVEL = 15;
    public static final short MIN_EQ_DB_LEVEL = -15;

    // Keys that setEnableGui and the typed setGui use to pick which control a switch or slider
    // drives; within this class only their distinctness matters.
    private static final int TYPE_EQUALIZER = 0;
    private static final int TYPE_PRESET_REVERB = 1;
    private static final int TYPE_BOOSTER = 2;
    private static final int TYPE_TREBLE = 3;
    private static final int TYPE_VIRTUALIZER = 4;
    private static final int TYPE_COMP = 5;
    private static final int TYPE_BIT = 6;
    private static final int TYPE_DITHER = 7;

    // Returns the level only widened to float, with no scaling.
    public static final float convertBandLevel(final short level) {
        return (level);
    }

    // Centre frequencies in Hz used only for the labels under the band sliders: the first array
    // for 5 bands, the second for 10. The levels themselves come from the service by band index.
    private final int[] BANDS_5 = {60, 230, 910, 3600, 14000 };
    private final int[] BANDS = {32, 64, 125, 250, 500, 1000, 2000, 4000, 8000, 16000 };

    private SwitchCompat mOnOff = null;
    private SwitchCompat mReverbOnOff = null;
    private SwitchCompat mBoostOnOff = null;
    private SwitchCompat mTrebleOnOff = null;
    private SwitchCompat mVirtualizerOnOff = null;
    private SwitchCompat mCompOnOff = null;
    private SwitchCompat mBitOnOff = null;
    private SwitchCompat mDitherOnOff = null;

    private AppCompatSpinner mPreset = null;
    private AppCompatSpinner mPresetReverb = null;
    private AppCompatSpinner mCompSpinner = null;
    private AppCompatSpinner mBitSpinner = null;
    private AppCompatSpinner mDitherSpinner = null;

    private ImageButton mSaveBtn;
    private ImageButton mEditUserPresetNameBtn;

    private SwitchCompat mLimiterOnOff = null;
    private SeekBar mPreAmp = null;

    private SeekBar mBoosterSeekbar = null;
    private SeekBar mTrebleSeekbar = null;
    private SeekBar mVTSeekbar = null;
    private SeekBar mDitherSeekbar = null;

    private TextView mDitherLabel = null;
    private TextView mDitherScaleLabel = null;

    private TextView mPreAmpValue = null;
    private TextView mDitherScaleValue = null;

    // True while the preset spinner is on position 0, the manual preset; onPause then saves the
    // current slider levels as the manual bands.
    private boolean mbManual = false;

    // Broadcast action that makes the receiver below refresh the music volume on the volume page.
    public static final String CHANGE_VOLUME = Authority.CONTENT_AUTHORITY + ".changed_vol";

    private Toast mToast = null;

    private SharedPreferences mPref;

    // One slider per band, indexed by band number, built in setBandsGui; each slider's tag holds
    // the TextView showing its dB value.
    private SeekBar[] mEqSeekbars = null;

    @Override
    protected boolean isBackNavigation() {
        return true;
    }

    // Index of the selected tab and of the flipper child (0 equalizer, 1 effects, 2 volume), kept
    // in the bundle and in pref as eq_focus.
    private int mFocusIndex = 0;

    // Set when getService registers the receiver, so onPause only tries to unregister after that.
    boolean mbRegistReceiver = false;

    // 5 or 10, set from the eq type pref in onActivityCreated; while it is 0, setBandsGui and
    // saveManualBands do nothing.
    private int mNumOfBands = 0;

    // True once setGui has filled the current view tree from the service; cleared whenever a new
    // view tree is built.
    private boolean mbGettedValues = false;

    private Context mContext;

    private AudioManager mAudioMgr;

    private Volume mVolume;

    // Levels captured by the save button for the user preset dialog, kept across recreation
    // through onSaveInstanceState.
    private short[] mBandLevels;

    // Registered in getService for CHANGE_VOLUME and unregistered in onPause.
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            mVolume.setMusicVolume();
        }
    };

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // The captured save levels and the current tab are read back in onActivityCreated.
        savedInstanceState.putShortArray("bands", mBandLevels);
        savedInstanceState.putInt("focus", mFocusIndex);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prefs, receivers and adapters are created from the application context rather than from
        // the activity.
        mContext = getActivity().getApplication();
        mPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        mAudioMgr = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        mVolume = new Volume();
    }

    View mVolumeView;
    View mEqView;
    View mEffectsView;
    private ViewFlipper mFlipper;

    @Override
    protected boolean showPlayInfo() {
        return false;
    }

    @Override
    protected boolean isEnabledSlidingMenu() {
        return false;
    }

    // Adds the equalizer, effects and volume pages to the flipper in that order, so a page's child
    // index equals its tab index, then builds the tabs and ties each tab selection to the matching
    // page.
    private void initView(final View view, final LayoutInflater inflater) {
        Theme.setRootViewBgColor(view);
        setToolbar(view);

        // Whether the activity shows ads decides if the equalizer and effects pages get ad
        // containers.
        boolean bHasAds = false;
        final MainActivity activity = (MainActivity) getActivity();
        if (activity.hasAds()) {
            bHasAds = true;
        }

        mFlipper = (ViewFlipper) view.findViewById(R.id.view_flipper);
        mEqView = getEqView(inflater, bHasAds, activity);
        mFlipper.addView(mEqView);
        mEffectsView = getEffectsView(inflater, bHasAds, activity);
        mFlipper.addView(mEffectsView);
        mVolumeView = inflater.inflate(R.layout.volume, null);
        mFlipper.addView(mVolumeView);

        Theme.setCardRootViewBgColor(view);
        final TabLayout tablayout = (TabLayout) view.findViewById(R.id.tab_layout);
        tablayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tablayout.setTabMode(TabLayout.MODE_FIXED);

        // Tab order must match the order of the flipper children added above.
        final int[] strIDs = {R.string.equalizer, R.string.effects, R.string.volume_balance};
        for (int i = 0; i < strIDs.length; i++) {
            final TabLayout.Tab tab = tablayout.newTab();
            tab.setText(strIDs[i]);
            // Only the tab at mFocusIndex is selected as it is added; on the first build this is
            // 0, and onActivityCreated selects the stored tab afterwards.
            tablayout.addTab(tab, i == mFocusIndex ? true : false);
        }
        if (!Theme.isDarkToolbarIcon()) {
            tablayout.setSelectedTabIndicatorColor(0xFFF57F17);
            tablayout.setTabTextColors(0xFF232323, 0xFF000000);
        }
        tablayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The index is kept so onPause and onSaveInstanceState can store it.
                mFocusIndex = tab.getPosition();
                if (mFlipper != null) {
                    mFlipper.setDisplayedChild(mFocusIndex);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        mFlipper.setDisplayedChild(mFocusIndex);
    }

    FrameLayout mFrameLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Views made again, as on a return from the back stack, need setGui's full build.
        mbGettedValues = false;
        // The tabs are wrapped in this FrameLayout so onConfigurationChanged can swap in a new
        // layout while the fragment keeps the same root view.
        mFrameLayout = new FrameLayout(mContext);
        mFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        View view = inflater.inflate(R.layout.tab_layout, container, false);
        initView(view, inflater);

        mFrameLayout.addView(view);
        return mFrameLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Eq type 0 selects 5 bands; any other value gives 10.
        if (PrefUtils.getEqType(mPref) == 0) {
            mNumOfBands = 5;
        } else {
            mNumOfBands = 10;
        }

        if (savedInstanceState != null) {
            mBandLevels = savedInstanceState.getShortArray("bands");
            mFocusIndex = savedInstanceState.getInt("focus");
        } else {
            // Without saved state the tab comes from pref, and mBandLevels stays as it is.
            mFocusIndex = mPref.getInt("eq_focus", 0);
        }
        // The tabs were built in onCreateView before the index was known, so the page is shown now.
        ((TabLayout) mFrameLayout.findViewById(R.id.tab_layout)).getTabAt(mFocusIndex).select();
    }

    private PlayerService.PlayerIF mService;

    @Override
    public void onResume() {
        super.onResume();

        // The content stays hidden until setGui fills it with the service's values.
        mFrameLayout.setVisibility(View.INVISIBLE);

        FragmentActivity activity = getActivity();

        if (activity == null || !(activity instanceof MainActivity)) {
            return;
        }

        MainActivity main = (MainActivity) activity;
        // Registering makes this fragment MainActivity's GetServiceListener; its getService
        // callback fills the views.
        main.registGetServiceListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The views are refilled only when a service is already held and the fragment is added.
        if (mService != null && isAdded()) {
            setGui(mService);
        }
    }

    @Override
    public void getService(final PlayerService.PlayerIF service) {
        mService = service;

        // A null service leaves the screen by popping the back stack, when the fragment is still
        // added.
        if (service == null) {
            if (isAdded()) {
                getFragmentManager().popBackStackImmediate();
            }
            return;
        }
        if (isAdded()) {
            setGui(mService);
        }

        // The receiver is registered on each non-null service; onPause removes it.
        mbRegistReceiver = true;
        final IntentFilter filter = new IntentFilter();
        filter.addAction(CHANGE_VOLUME);
        mContext.registerReceiver(mReceiver, filter);
    }

    private void setGui(PlayerService.PlayerIF equalizer) {
        // Shows the content that onResume hid.
        mFrameLayout.setVisibility(View.VISIBLE);

        // After the first full build, a later setGui call only refreshes volume and balance.
        // onCreateView and onConfigurationChanged clear this flag to force a full rebuild of the
        // new views.
        if (mbGettedValues) {
            setVolAndBalanceGui(equalizer);
            return;
        }
        mbGettedValues = false;
        // The equalizer preset spinner (false) and the reverb spinner (true) are filled first,
        // then the band sliders and effect controls; the switches come last because setEnableGui
        // enables or greys out controls that must already exist.
        setPresetGui(equalizer, false);
        setPresetGui(equalizer, true);

        setBandsGui(equalizer);

        setGui(equalizer, TYPE_BOOSTER);
        setGui(equalizer, TYPE_TREBLE);
        setGui(equalizer, TYPE_VIRTUALIZER);

        setCompressorGui(equalizer);

        setBitGui(equalizer);

        setDitherGui(equalizer);

        setVolAndBalanceGui(equalizer);

        // Dither is set before bit so that setDitherFromBit, run for the bit switch, reads the
        // dither switch's final checked state.
        setEnableGui(TYPE_EQUALIZER, mOnOff, equalizer.isEnableEQ(), equalizer);
        setEnableGui(TYPE_PRESET_REVERB, mReverbOnOff, equalizer.isEnableReverb(), equalizer);
        setEnableGui(TYPE_BOOSTER, mBoostOnOff, equalizer.isEnableBooster(), equalizer);
        setEnableGui(TYPE_TREBLE, mTrebleOnOff, equalizer.isEnableTreble(), equalizer);
        setEnableGui(TYPE_VIRTUALIZER, mVirtualizerOnOff, equalizer.isEnableVirtualizer(), equalizer);
        setEnableGui(TYPE_COMP, mCompOnOff, equalizer.isEnableCompressor(), equalizer);
        setEnableGui(TYPE_DITHER, mDitherOnOff, equalizer.isEnableDither(), equalizer);
        setEnableGui(TYPE_BIT, mBitOnOff, equalizer.isEnableBit(), equalizer);

        mbGettedValues = true;
    }

    // Stores the current slider levels as the manual preset (position 0) for the current band
    // count; e.g. a slider at progress 20 is saved as 20 - 15 = 5 dB. Nothing is saved before the
    // sliders exist or when their count differs from mNumOfBands.
    private void saveManualBands() {
        if (mNumOfBands <= 0 || mEqSeekbars == null
                || mEqSeekbars.length != mNumOfBands) {
            return;
        }
        short[] bands = new short[mNumOfBands];
        for (short i = 0; i < mNumOfBands; i++) {
            bands[i] = (short) (mEqSeekbars[i].getProgress() - MAX_EQ_DB_LEVEL);
        }
        final int MANUAL_POS = 0;
        PrefUtils.setPresetBands(mPref, (mNumOfBands == 5), MANUAL_POS, bands);
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that case is ignored.
        if (mbRegistReceiver) {
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException exp) {
            }
        }

        // commit writes the tab index synchronously.
        mPref.edit().putInt("eq_focus", mFocusIndex).commit();

        // Manual bands are saved only when the views were filled from the service and the manual
        // preset is selected.
        if (mbGettedValues) {
            if (mbManual) {
                saveManualBands();
            }
        }
        // Volume and balance are written only if Volume has read them.
        if (mVolume.mbGetVolume) {
            PrefUtils.setPlayerVolume(mPref, mVolume.mPlayerVol);
            PrefUtils.setPlayerBalance(mPref, mVolume.mBalance);
        }
        FragmentActivity activity = getActivity();

        if (activity != null && activity instanceof MainActivity) {
            MainActivity main = (MainActivity) activity;
            main.unregistGetServiceListener(this);
        }
        // The service is dropped; after the next onResume only getService sets it again.
        mService = null;
        mVolume.clear();
    }

    // Applies the service's on/off state to one switch and to the controls it governs, then
    // attaches a listener that sends later toggles to the service. The switch is checked before
    // its listener is set, so setting the initial state never calls the service.
    private void setEnableGui(final int type, SwitchCompat switchBtn,
            boolean bEnabled, final PlayerService.PlayerIF equalizer) {
        switch (type) {
            case TYPE_EQUALIZER:
                setEqGuiEnabled(bEnabled);
                break;

            case TYPE_PRESET_REVERB:
                setGuiEnabled(mPresetReverb, bEnabled);
                break;

            case TYPE_BOOSTER:
                setGuiEnabled(mBoosterSeekbar, bEnabled);
                break;

            case TYPE_TREBLE:
                setGuiEnabled(mTrebleSeekbar, bEnabled);
                break;

            case TYPE_VIRTUALIZER:
                setGuiEnabled(mVTSeekbar, bEnabled);
                break;

            case TYPE_COMP:
                setGuiEnabled(mCompSpinner, bEnabled);
                break;

            case TYPE_DITHER:
                setGuiEnabled(mDitherSpinner, bEnabled);
                setGuiEnabled(mDitherSeekbar, bEnabled);
                break;

            case TYPE_BIT:
                setGuiEnabled(mBitSpinner, bEnabled);
                setDitherFromBit(bEnabled);
                break;

            // An unknown type leaves the switch untouched and without a listener.
            default:
                return;
        }
        switchBtn.setChecked(bEnabled);

        switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    final boolean isChecked) {
                // Toggles arriving after the fragment is detached are dropped.
                if (!isAdded()) {
                    return;
                }
                switch (type) {
                    case TYPE_EQUALIZER:
                        equalizer.setEnableEQ(isChecked);
                        setEqGuiEnabled(isChecked);
                        break;

                    case TYPE_PRESET_REVERB:
                        equalizer.setEnableReverb(isChecked);
                        setGuiEnabled(mPresetReverb, isChecked);
                        break;

                    case TYPE_BOOSTER:
                        equalizer.setEnableBooster(isChecked);
                        setGuiEnabled(mBoosterSeekbar, isChecked);
                        break;

                    case TYPE_TREBLE:
                        equalizer.setEnableTreble(isChecked);
                        setGuiEnabled(mTrebleSeekbar, isChecked);
                        break;

                    case TYPE_VIRTUALIZER:
                        equalizer.setEnableVirtualizer(isChecked);
                        setGuiEnabled(mVTSeekbar, isChecked);
                        break;

                    case TYPE_COMP:
                        equalizer.setEnableCompressor(isChecked);
                        setGuiEnabled(mCompSpinner, isChecked);
                        break;

                    // Turning bit off also disables the dither switch and controls; turning it on
                    // restores the dither controls only if dither is still checked.
                    case TYPE_BIT:
                        equalizer.setEnableBit(isChecked);
                        setGuiEnabled(mBitSpinner, isChecked);
                        setDitherFromBit(isChecked);
                        break;

                    case TYPE_DITHER:
                        equalizer.setEnableDither(isChecked);
                        setGuiEnabled(mDitherSpinner, isChecked);
                        setGuiEnabled(mDitherSeekbar, isChecked);
                        break;
                }
            }
        });
    }

    // Dither is only usable while bit is on. The dither switch keeps its checked state either way.
    // Its spinner and seekbar come back only if that switch is still checked. Text colours use the
    // same types as SpinnerAdapter: TYPE_NORMAL when usable, TYPE_DISABLED when not.
    private void setDitherFromBit(boolean bBitOn) {
        boolean bDitherChecked = mDitherOnOff.isChecked();
        if (!bBitOn) {
            mDitherOnOff.setEnabled(false);
            setGuiEnabled(mDitherSpinner, false);
            setGuiEnabled(mDitherSeekbar, false);
            Theme.setTextColor(mDitherLabel, Theme.TYPE_DISABLED);
            Theme.setTextColor(mDitherScaleLabel, Theme.TYPE_DISABLED);
            Theme.setTextColor(mDitherScaleValue, Theme.TYPE_DISABLED);
        } else {
            mDitherOnOff.setEnabled(true);
            if (bDitherChecked) {
                setGuiEnabled(mDitherSpinner, true);
                setGuiEnabled(mDitherSeekbar, true);
            }
            Theme.setTextColor(mDitherLabel, Theme.TYPE_NORMAL);
            Theme.setTextColor(mDitherScaleLabel, Theme.TYPE_NORMAL);
            Theme.setTextColor(mDitherScaleValue, Theme.TYPE_NORMAL);
        }
        mDitherOnOff.setChecked(bDitherChecked);
    }

    // Enables or greys out the preset spinner and its text colour, the limiter switch and every
    // band slider. The preamp slider and the save and edit buttons are left as they are.
    private void setEqGuiEnabled(boolean bEnabled) {
        if (mPreset != null) {
            mPreset.setEnabled(bEnabled);
            SpinnerAdapter<String> adapter = (SpinnerAdapter<String>) mPreset.getAdapter();
            if (adapter != null) {
                adapter.setEnabled(bEnabled);
            }
        }
        if (mLimiterOnOff != null) {
            mLimiterOnOff.setEnabled(bEnabled);
        }

        if (mEqSeekbars != null) {
            int size = mEqSeekbars.length;
            for (int i = 0; i < size; i++) {
                mEqSeekbars[i].setEnabled(bEnabled);
                if (bEnabled) {
                    // Setting progress to 0 and back makes a real progress change so the slider
                    // redraws in its new state; setting the unchanged value alone would not change
                    // anything.
                    int val = mEqSeekbars[i].getProgress();
                    mEqSeekbars[i].setProgress(0);
                    mEqSeekbars[i].setProgress(val);
                }
            }
        }
    }

    // Null views are skipped, so this can run before the controls have been found.
    private void setGuiEnabled(View view, boolean bEnabled) {
        if (view == null) {
            return;
        }
        view.setEnabled(bEnabled);
        if (view instanceof AppCompatSpinner) {
            final SpinnerAdapter<String> adapter = (SpinnerAdapter<String>) ((AppCompatSpinner)
                    view).getAdapter();
            if (adapter != null) {
                adapter.setEnabled(bEnabled);
            }
        } else if (view instanceof SeekBar) {
            final SeekBar seekBar = (SeekBar) view;
            int val = seekBar.getProgress();
            seekBar.setProgress(0);
            seekBar.setProgress(val);
        }
    }

    // ArrayAdapter that colours the spinner's closed item as normal or disabled according to
    // mbEnabled, while the dropdown items always use the normal colour.
    public static class SpinnerAdapter<T> extends ArrayAdapter<T> {
        private boolean mbEnabled = true;

        public SpinnerAdapter(Context context) {
            super(context, R.layout.spinner_item);
            setDropDownViewResource(R.layout.spinner_dropdown_item);
        }

        /**
         * The list is redrawn only on a real change; notifyDataSetChanged makes the spinner
         * rebuild its shown item.
         */
        public void setEnabled(final boolean bEnabled) {
            if (mbEnabled != bEnabled) {
                mbEnabled = bEnabled;
                notifyDataSetChanged();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (view != null) {
                // Only a newly inflated view (convertView null) is coloured; a recycled view is
                // returned as it comes.
                if (view instanceof TextView && convertView == null) {
                    if (mbEnabled) {
                        Theme.setTextColor((TextView) view, Theme.TYPE_NORMAL);
                    } else {
                        Theme.setTextColor((TextView) view, Theme.TYPE_DISABLED);
                    }
                }
            }
            return view;
        }

        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            if (view != null) {
                if (view instanceof TextView && convertView == null) {
                    Theme.setTextColor((TextView) view, Theme.TYPE_NORMAL);
                }
            }
            return view;
        }
    }

    // Fills the equalizer preset spinner from pref names (bReverb false) or the reverb spinner
    // from a fixed list of seven names (true), selects the current entry and attaches the
    // selection listener. The current value is clamped into the list: a value at or past the count
    // becomes count - 1, a negative one becomes 0.
    private void setPresetGui(final PlayerService.PlayerIF equalizer, final boolean bReverb) {
        AppCompatSpinner spinner = null;
        if (bReverb) {
            spinner = mPresetReverb;
        } else {
            spinner = mPreset;
        }

        SpinnerAdapter<String> adapter = new SpinnerAdapter<String>(mContext);
        int count = 0;
        int current;
        if (!bReverb) {
            // The save and edit buttons belong to the preset row, so they are wired here.
            mSaveBtn.setOnClickListener(this);
            mEditUserPresetNameBtn.setOnClickListener(this);
            final boolean b5bands = mNumOfBands == 5;
            current = PrefUtils.getEqPreset(mPref, b5bands);
            for (short i = 0; i < PrefUtils.PRESETS_NUM; i++) {
                adapter.add(PrefUtils.getPresetName(mPref, b5bands, mContext, i));
                ++count;
            }
            // Position 0 is the manual preset, whose bands follow the sliders.
            mbManual = current == 0 ? true : false;
        } else {
            // The service's reverb value is used directly as the list position.
            current = equalizer.getReverb();
            final String[] list = {"None", "Small  Room", "Medium Room", "Large  Room",
                        "Medium Hall", "Large  Hall", "Plate"};
            for (short i = 0; i < list.length; i++) {
                adapter.add(list[i]);
                ++count;
            }
        }
        if (current >= count) {
            current = count - 1;
        }
        if (current < 0) {
            current = 0;
        }
        spinner.setAdapter(adapter);
        spinner.setSelection(current);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // bFirst skips the callback that follows the initial setSelection, so opening the
            // screen neither rewrites the preset nor resets the bands.
            boolean bFirst = true;

            @Override
            public void onItemSelected(final AdapterView<?> parent, View view,
                    final int position, long id) {
                if (bFirst) {
                    bFirst = false;
                    if (!bReverb) {
                        mLastPosition = position;
                    }
                } else {
                    if (!bReverb) {
                        // The new preset index is stored for the current band count before the
                        // bands are applied.
                        PrefUtils.setEqPreset(mPref, mNumOfBands == 5, (short) position);
                        if (position == 0) {
                            mbManual = true;
                            // mbSetBands is false when the selection came from a slider drag; the
                            // sliders already hold the levels then and are not replaced by the
                            // stored manual bands.
                            if (mbSetBands) {
                                setBands(equalizer, PrefUtils.getPresetBands(mPref,
                                        (mNumOfBands == 5), 0));
                            }
                        } else {
                            mbManual = false;
                            // Leaving the manual preset (position 0) for another one stores the
                            // current slider levels as the manual bands first, so they can be
                            // restored later. The skipped first callback records the preset the
                            // screen opened on, so leaving an opening manual preset saves too.
                            if (mLastPosition != position) {
                                if (mLastPosition == 0) {
                                    saveManualBands();
                                }
                            }
                            setBands(equalizer, PrefUtils.getPresetBands(mPref,
                                    (mNumOfBands == 5), position));
                        }
                        // Remembered so the next change can tell whether it leaves the manual
                        // preset; mbSetBands is turned back on so later picks of position 0 load
                        // the stored manual bands.
                        mLastPosition = position;
                        mbSetBands = true;
                    } else {
                        // Reverb picks go straight to the service.
                        equalizer.setReverb((short) position);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    // mLastPosition is -1 until the first preset callback records the opening preset; mbSetBands
    // is cleared only by a slider drag.
    private int mLastPosition = -1;
    private boolean mbSetBands = true;

    // Maps the service's compressor value to a position: 100 is position 1, 300 is position 2 and
    // any other value is position 0. A pick maps back, with position 0 and any position past 2
    // sending 50; e.g. choosing position 2 sends 300.
    private void setCompressorGui(final PlayerService.PlayerIF equalizer) {
        SpinnerAdapter<String> adapter = new SpinnerAdapter<String>(mContext);
        int pos = 0;
        String[] list = mContext.getResources().getStringArray(R.array.compressor_modes);
        for (short i = 0; i < list.length; i++) {
            adapter.add(list[i]);
        }

        short value = equalizer.getCompressor();
        if (value == 100) {
            pos = 1;
        } else if (value == 300) {
            pos = 2;
        }
        mCompSpinner.setAdapter(adapter);
        mCompSpinner.setSelection(pos);

        mCompSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean bFirst = true;

            @Override
            public void onItemSelected(final AdapterView<?> parent, View view,
                    final int position, long id) {
                if (bFirst) {
                    bFirst = false;
                } else {
                    int value = 50;
                    if (position == 1) {
                        value = 100;
                    } else if (position == 2) {
                        value = 300;
                    }
                    equalizer.setCompressor(value);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    // The service's bit value is used directly as the spinner position, and each picked position
    // is sent back unchanged.
    private void setBitGui(final PlayerService.PlayerIF equalizer) {
        SpinnerAdapter<String> adapter = new SpinnerAdapter<String>(mContext);
        String[] list = mContext.getResources().getStringArray(R.array.bit_modes);
        for (short i = 0; i < list.length; i++) {
            adapter.add(list[i]);
        }

        short value = equalizer.getBit();
        mBitSpinner.setAdapter(adapter);
        mBitSpinner.setSelection(value);

        mBitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean bFirst = true;

            @Override
            public void onItemSelected(final AdapterView<?> parent, View view,
                    final int position, long id) {
                if (bFirst) {
                    bFirst = false;
                    return;
                }
                // Like the other spinners, the first callback after setSelection is skipped so the
                // read value is not sent back.
                equalizer.setBit(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    // Dither mode and scale are kept in fields because setDither always takes both; each control
    // changes one and resends the pair.
    private int mDitherValue;
    private int mDitherScale;

    private void setDitherGui(final PlayerService.PlayerIF equalizer) {
        SpinnerAdapter<String> adapter = new SpinnerAdapter<String>(mContext);
        String[] list = mContext.getResources().getStringArray(R.array.dither_modes);
        for (short i = 0; i < list.length; i++) {
            adapter.add(list[i]);
        }

        mDitherValue = equalizer.getDither();
        mDitherScale = equalizer.getDitherScale();
        mDitherSpinner.setAdapter(adapter);
        mDitherSpinner.setSelection(mDitherValue);

        mDitherSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean bFirst = true;

            @Override
            public void onItemSelected(final AdapterView<?> parent, View view,
                    final int position, long id) {
                if (bFirst) {
                    bFirst = false;
                    return;
                }
                mDitherValue = position;
                equalizer.setDither(mDitherValue, mDitherScale);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        mDitherSeekbar = (SeekBar) mEffectsView.findViewById(R.id.ditherScaleSeekBar);
        Theme.setSeekbarColor(mContext.getResources(), mDitherSeekbar);
        // Progress 0..99 stands for scale 1..100 as progress = scale - 1; a scale of 10 sits at
        // progress 9 and shows x10.
        mDitherSeekbar.setMax(99);
        mDitherSeekbar.setProgress(mDitherScale - 1);
        mDitherScaleValue.setText("x" + mDitherScale);
        mDitherSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, int progress, final boolean fromUser) {
                // Only user drags are sent; the setProgress calls made here and in setGuiEnabled
                // are ignored.
                if (!fromUser) {
                    return;
                }
                mDitherScale = progress + 1;
                equalizer.setDither(mDitherValue, mDitherScale);
                mDitherScaleValue.setText("x" + mDitherScale);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });
    }

    // Sends each level to the service and moves the matching slider and its dB label. A null array
    // becomes all zeros (0 dB), and only the first min(length, mNumOfBands) bands are set; e.g. a
    // level of -3 puts the slider at progress 12.
    private void setBands(final PlayerService.PlayerIF equalizer, short[] bands) {
        if (bands == null) {
            bands = new short[mNumOfBands];
        }
        for (short i = 0; i < bands.length && i < mNumOfBands; i++) {
            equalizer.setBandLevel(i, bands[i]);
            // The service gets the level even when the sliders are not built yet.
            if (mEqSeekbars != null && mEqSeekbars[i] != null) {
                mEqSeekbars[i].setProgress(bands[i] + MAX_EQ_DB_LEVEL);
                final TextView valueText = (TextView) mEqSeekbars[i].getTag();
                valueText.setText(String.format("%3ddB", bands[i]));
            }
        }
    }

    // Builds the preamp slider, the limiter switch and one slider row per band from the service's
    // current values. Rows are inflated from eq_band and appended to the bands container, so this
    // runs once per new view tree through setGui.
    private void setBandsGui(final PlayerService.PlayerIF equalizer) {
        if (mNumOfBands == 0) {
            return;
        }

        // preamp
        final int preamp = (int) equalizer.getPreamp();
        mPreAmp.setMax(MAX_EQ_DB_LEVEL * 2);
        // The preamp uses the same offset as the bands, so 0 dB is progress 15.
        mPreAmp.setProgress(preamp + MAX_EQ_DB_LEVEL);
        mPreAmpValue.setText(String.format("%6ddB", preamp));
        mPreAmp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int mValue = preamp;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                // Progress 0..30 maps to -15..15 dB and the clamp keeps the result within
                // MIN_EQ_DB_LEVEL and MAX_EQ_DB_LEVEL; e.g. progress 20 gives 5 dB.
                int level = progress - MAX_EQ_DB_LEVEL;
                if (level >= MAX_EQ_DB_LEVEL) {
                    level = MAX_EQ_DB_LEVEL;
                } else if (level < MIN_EQ_DB_LEVEL) {
                    level = MIN_EQ_DB_LEVEL;
                }
                mValue = level;
                equalizer.setPreamp(mValue);
                mPreAmpValue.setText(String.format("%6ddB", level));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The preamp is written to pref only when a drag ends, not on each step.
                PrefUtils.setPreamp(mPref, mValue);
            }
        });

        mLimiterOnOff.setChecked(equalizer.isEnableHeadRoom());
        mLimiterOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                equalizer.setHeadRoom(isChecked);
            }
        });

        mEqSeekbars = new SeekBar[mNumOfBands];
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        LinearLayout layout = (LinearLayout) mEqView.findViewById(R.id.bands);

        final Resources res = mContext.getResources();

        long freq;
        LinearLayout row;
        final float[] levels = equalizer.getBandLevels();

        final DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);
        int width = (int) (35 * metrics.density);

        int[] bands = null;
        if (mNumOfBands == 5) {
            bands = BANDS_5;
        } else {
            bands = BANDS;
        }

        for (short i = 0; i < mNumOfBands; i++) {
            final short band = i;
            row = (LinearLayout) inflater.inflate(R.layout.eq_band, null);

            TextView freqTextView = (TextView) row.findViewById(R.id.hz_label);
            // Every row is inflated from the same layout, so ids are cleared after lookup; the
            // value label is reached later through the slider's tag.
            freqTextView.setId(-1);
            freq = bands[band];
            // Frequencies of 1000 Hz and up are shown in whole kHz, truncated: 14000 shows 14KHz
            // and 3600 shows 3KHz.
            if (freq >= 1000) {
                final int tmp = (int) (((float) freq) / 1000.0f);
                freqTextView.setText(tmp + "KHz");
            } else {
                freqTextView.setText(freq + "Hz");
            }
            Theme.setTextColor(freqTextView, Theme.TYPE_NORMAL);

            mEqSeekbars[band] = (SeekBar) row.findViewById(R.id.band_seekbar);
            Theme.setSeekbarColor(res, mEqSeekbars[band]);
            mEqSeekbars[band].setId(-1);
            mEqSeekbars[band].setMax(MAX_EQ_DB_LEVEL * 2);
            // set progress
            mEqSeekbars[band].setProgress((int) (levels[band] - MIN_EQ_DB_LEVEL));
            mEqSeekbars[band].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                    if (!fromUser) {
                        return;
                    }
                    int level = progress - MAX_EQ_DB_LEVEL;
                    if (level >= MAX_EQ_DB_LEVEL) {
                        level = MAX_EQ_DB_LEVEL;
                    } else if (level < MIN_EQ_DB_LEVEL) {
                        level = MIN_EQ_DB_LEVEL;
                    }
                    equalizer.setBandLevel(band, level);
                    final TextView valueText = (TextView) seekBar.getTag();
                    valueText.setText(String.format("%6ddB", level));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Ending a drag switches the preset to manual; mbSetBands is cleared first so
                    // the preset listener does not overwrite the sliders with the stored manual
                    // bands.
                    mbSetBands = false;
                    mbManual = true;
                    PrefUtils.setEqPreset(mPref, mNumOfBands == 5, (short) 0);
                    mPreset.setSelection(0);
                }
            });

            TextView valueText = (TextView) row.findViewById(R.id.value_label);
            valueText.setId(-1);
            Theme.setTextColor(valueText, Theme.TYPE_NORMAL);

            valueText.setText(String.format("%6ddB", (int) levels[band]));
            // The label becomes the slider's tag, where the drag listener and setBands find it.
            mEqSeekbars[i].setTag(valueText);

            layout.addView(row);
        }
    }

    // Finds and sets up one effect slider on the effects page: booster and treble with max 1500,
    // virtualizer with max 1000. User steps go to the service as they happen, and the value is
    // written to pref only when a drag ends. Other types return without touching anything.
    private void setGui(final PlayerService.PlayerIF equalizer, final int type) {
        final View view = mEffectsView;
        SeekBar seekbar = null;
        int value = 0;
        int max = 1000;
        switch (type) {
            case TYPE_BOOSTER:
                // The booster slider starts from the service's rounded strength.
                value = (int) equalizer.getRoundedStrength();

                mBoosterSeekbar = (SeekBar) view.findViewById(R.id.boostSeekBar);
                Theme.setSeekbarColor(mContext.getResources(), mBoosterSeekbar);
                seekbar = mBoosterSeekbar;
                max = 1500;
                break;

            case TYPE_TREBLE:
                value = (int) equalizer.getTrebleStrength();
                mTrebleSeekbar = (SeekBar) view.findViewById(R.id.trebleSeekBar);
                Theme.setSeekbarColor(mContext.getResources(), mTrebleSeekbar);
                seekbar = mTrebleSeekbar;
                max = 1500;
                break;

            case TYPE_VIRTUALIZER:
                value = equalizer.getVirtualizerStrength();
                mVTSeekbar = (SeekBar) view.findViewById(R.id.virtualizerSeekBar);
                Theme.setSeekbarColor(mContext.getResources(), mVTSeekbar);
                seekbar = mVTSeekbar;
                break;

            default:
                return;
        }

        seekbar.setMax(max);
        seekbar.setProgress(value);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                if (!fromUser) {
                    return;
                }

                switch (type) {
                    case TYPE_BOOSTER:
                        equalizer.setStrength(progress);
                        break;

                    case TYPE_TREBLE:
                        equalizer.setTrebleStrength(progress);
                        break;

                    case TYPE_VIRTUALIZER:
                        // The virtualizer strength is sent as a short; the max of 1000 fits.
                        equalizer.setVirtualizerStrength((short) progress);
                        break;

                    default:
                        return;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                switch (type) {
                    case TYPE_BOOSTER:
                        // getProgress at drag end is the last value sent to the service.
                        PrefUtils.setBooster(mPref, seekBar.getProgress());
                        break;

                    case TYPE_TREBLE:
                        PrefUtils.setTreble(mPref, seekBar.getProgress());
                        break;

                    case TYPE_VIRTUALIZER:
                        PrefUtils.setVirtualizer(mPref, (short) seekBar.getProgress());
                        break;

                    default:
                        break;
                }
            }
        });
    }

    private void setVolAndBalanceGui(final PlayerService.PlayerIF equalizer) {
        if (mVolumeView != null) {
            // Volume builds or refreshes the volume and balance page from the service.
            mVolume.setUi((MainActivity) getActivity(), mAudioMgr,
                    mContext.getResources(), mVolumeView, equalizer);
        }
    }

    @Override
    protected void onChangedPlay(final PlayerService.PlayerIF equalizer) {
    }

    @Override
    protected void setTitle(final Toolbar toolbar) {
    }

    @Override
    protected void onStartLoader() {
    }

    @Override
    public void onClick(View view) {
        if (!isAdded()) {
            return;
        }
        boolean bEdit = true;
        int id = view.getId();
        if (id == R.id.save) {
            bEdit = false;
            mBandLevels = null;
            if (mNumOfBands <= 0 || mEqSeekbars == null
                    || mEqSeekbars.length != mNumOfBands) {
                return;
            }
            mBandLevels = new short[mNumOfBands];
            for (int i = 0; i < mNumOfBands; i++) {
                // Example: progress 18 is stored as 3 dB.
                mBandLevels[i] = (short) (mEqSeekbars[i].getProgress() - MAX_EQ_DB_LEVEL);
            }
        } else if (id != R.id.edit) {
            return;
        }

        UserPresetsDlg dlg = UserPresetsDlg.newInstance(bEdit);
        dlg.setTargetFragment(this, 0);
        showDialog(dlg, "u_preset");
    }

    @Override
    public void onSelectUserPreset(boolean bEdit, final int position) {
        if (!isAdded()) {
            return;
        }
        if (bEdit) {
            EditPresetNameDlg dlg = EditPresetNameDlg.newInstance(position);
            dlg.setTargetFragment(this, 0);
            showDialog(dlg, "e_u_preset");
        } else {
            PrefUtils.setPresetBands(mPref, (mNumOfBands == 5),
                    position, mBandLevels);
            // When the slot differs from the current selection, selecting it runs the preset
            // listener, which applies the saved bands to the service and sliders.
            mPreset.setSelection(position);
            // One Toast is kept and reused, so repeated saves update the same message.
            if (mToast == null) {
                mToast = Toast.makeText(mContext, R.string.preset_saved_message, Toast.LENGTH_SHORT);
            } else {
                mToast.setText(R.string.preset_saved_message);
            }
            mToast.show();
        }
    }

    @Override
    public void onChangePresetName(final int position, final String str) {
        if (mPreset != null) {
            final SpinnerAdapter<String> adapter = (SpinnerAdapter<String>)
                    mPreset.getAdapter();
            if (adapter != null) {
                // The names are read again from pref, the new one included: removing by value
                // would take the first entry of that name, another preset when a name repeats.
                adapter.setNotifyOnChange(false);
                adapter.clear();
                for (short i = 0; i < PrefUtils.PRESETS_NUM; i++) {
                    adapter.add(PrefUtils.getPresetName(mPref, mNumOfBands == 5, mContext, i));
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (mPreset != null) {
            ViewGroup layout = (ViewGroup) mPreset.getParent();
            if (layout != null) {
                layout.removeView(mPreset);
            }
        }
        // Ads exist only when getEqView set mEqAds, so this null check covers the effects and
        // volume ads too.
        if (mEqAds != null) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.destroyAds(mEqAds);
                activity.destroyAds(mEffectAds);
            }
            mEqAds = null;
            mEffectAds = null;
            if (mVolume != null) {
                mVolume.destroyAds(activity);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mVolume != null) {
            mVolume = null;
        }

        // The old tab layout and its pages are removed; the fields pointing at its controls are
        // reassigned by initView.
        mFrameLayout.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.tab_layout, null);
        mVolume = new Volume();
        initView(view, inflater);
        mFrameLayout.addView(view);

        mbGettedValues = false;
        if (mService != null) {
            setGui(mService);
        }
    }

    private FrameLayout mEqAds;
    private FrameLayout mEffectAds;

    // Ads are present exactly when the equalizer page got an ad container.
    @Override
    protected boolean hasAds() {
        return (mEqAds != null);
    }

    @Override
    protected void onAdsChanged() {
        if (mEqAds != null) {
            Activity activity = getActivity();

            if (activity == null || !(activity instanceof MainActivity)) {
                return;
            }

            MainActivity main = (MainActivity) activity;
            main.setAds(mEqAds, 0, true);
            main.setAds(mEffectAds, 1, true);
            if (mVolume != null) {
                mVolume.updateAds(main);
            }
        }
    }

    // Inflates the equalizer page, stores its switches, preamp slider, preset spinner and buttons
    // in fields and colours its labels; the values come later from setGui.
    private View getEqView(LayoutInflater inflater, boolean hasAds,
            MainActivity activity) {
        View view = inflater.inflate(R.layout.equalizer, null);
        Theme.setCardRootViewBgColor(view);
        if (hasAds) {
            mEqAds = (FrameLayout) view.findViewById(R.id.eq_ads_layout);
            activity.setAds(mEqAds, 0, true);
        } else {
            mEqAds = null;
        }
        final Resources res = mContext.getResources();

        mOnOff = (SwitchCompat) view.findViewById(R.id.toggleBtn);
        mLimiterOnOff = (SwitchCompat) view.findViewById(R.id.limmiterBtn);
        mPreAmp = (SeekBar) view.findViewById(R.id.preanmp);
        Theme.setSeekbarColor(res, mPreAmp);
        mPreAmpValue = (TextView) view.findViewById(R.id.preampValue);
        mPreset = (AppCompatSpinner) view.findViewById(R.id.preset);
        mSaveBtn = (ImageButton) view.findViewById(R.id.save);
        Theme.setImageViewColor(mSaveBtn, Theme.TYPE_ICON);
        mEditUserPresetNameBtn = (ImageButton) view.findViewById(R.id.edit);
        Theme.setImageViewColor(mEditUserPresetNameBtn, Theme.TYPE_ICON);

        Theme.setTextColor((TextView) view.findViewById(R.id.limiter_label), Theme.TYPE_NORMAL);
        Theme.setTextColor((TextView) view.findViewById(R.id.eq_label), Theme.TYPE_NORMAL);
        Theme.setTextColor((TextView) view.findViewById(R.id.preset_label), Theme.TYPE_NORMAL);
        Theme.setTextColor((TextView) view.findViewById(R.id.preanmp_label), Theme.TYPE_NORMAL);
        Theme.setTextColor(mPreAmpValue, Theme.TYPE_NORMAL);
        return view;
    }

    // Inflates the effects page and stores its switches and spinners in fields; the dither labels
    // and value text are kept too because setDitherFromBit recolours them.
    private View getEffectsView(LayoutInflater inflater, boolean hasAds,
            MainActivity activity) {
        View view = inflater.inflate(R.layout.effect, null);

        Theme.setCardRootViewBgColor(view);
        if (hasAds) {
            mEffectAds = (FrameLayout) view.findViewById(R.id.effect_ads_layout);
            activity.setAds(mEffectAds, 1, true);
        } else {
            mEffectAds = null;
        }
        mReverbOnOff = (SwitchCompat) view.findViewById(R.id.reverbToggle);
        mBoostOnOff = (SwitchCompat) view.findViewById(R.id.boostToggle);
        mTrebleOnOff = (SwitchCompat) view.findViewById(R.id.trebleToggle);
        mVirtualizerOnOff = (SwitchCompat) view.findViewById(R.id.virtualizerToggle);
        mCompOnOff = (SwitchCompat) view.findViewById(R.id.compToggle);
        mBitOnOff = (SwitchCompat) view.findViewById(R.id.bitToggle);
        mDitherOnOff = (SwitchCompat) view.findViewById(R.id.ditherToggle);

        mPresetReverb = (AppCompatSpinner) view.findViewById(R.id.presetReverb);
        mCompSpinner = (AppCompatSpinner) view.findViewById(R.id.compSpinner);
        mBitSpinner = (AppCompatSpinner) view.findViewById(R.id.bitSpinner);
        mDitherSpinner = (AppCompatSpinner) view.findViewById(R.id.ditherSpinner);

        Theme.setTextColor((TextView) view.findViewById(R.id.reverb_label), Theme.TYPE_NORMAL);
        Theme.setTextColor((TextView) view.findViewById(R.id.booster_label), Theme.TYPE_NORMAL);
        Theme.setTextColor((TextView) view.findViewById(R.id.base_booster_label), Theme.TYPE_NORMAL);
        Theme.setTextColor((TextView) view.findViewById(R.id.treble_label), Theme.TYPE_NORMAL);
        Theme.setTextColor((TextView) view.findViewById(R.id.virtualizer_label), Theme.TYPE_NORMAL);
        Theme.setTextColor((TextView) view.findViewById(R.id.comp_label), Theme.TYPE_NORMAL);
        Theme.setTextColor((TextView) view.findViewById(R.id.bit_label), Theme.TYPE_NORMAL);
        mDitherLabel = (TextView) view.findViewById(R.id.dither_label);
        Theme.setTextColor(mDitherLabel, Theme.TYPE_NORMAL);
        mDitherScaleLabel = (TextView) view.findViewById(R.id.dither_scald_label);
        Theme.setTextColor(mDitherScaleLabel, Theme.TYPE_NORMAL);

        mDitherScaleValue = (TextView) view.findViewById(R.id.ditherScaleValue);
        Theme.setTextColor(mDitherScaleValue, Theme.TYPE_NORMAL);
        return view;
    }
}
