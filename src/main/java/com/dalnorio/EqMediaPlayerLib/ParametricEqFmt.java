/*
 * Shows an audio settings screen with three pages in a ViewFlipper, picked by tabs: a four-band
 * parametric equalizer, an effects page (reverb, virtualizer, compressor and dither), and a volume
 * and balance page. The content stays hidden until MainActivity hands over the player service
 * through getService. setGui then fills the controls from the service once per set of views and
 * wires listeners that send each change straight back to it. Band data lives in mEqData and is
 * edited through the band chosen by mFreqFocusIndex. Editing a band moves the preset spinner to
 * slot 0, the manual preset, which onPause stores together with the tab, the band focus and the
 * volume.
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
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dalnorio.EqMediaPlayerLib.dialog.EditPresetNameDlg;
import com.dalnorio.EqMediaPlayerLib.dialog.UserPresetsDlg;

/**
 * The class implements the dialog listener interfaces so that UserPresetsDlg and
 * EditPresetNameDlg, given this fragment as their target, report back through onSelectUserPreset
 * and onChangePresetName.
 */
@SuppressLint({ "DefaultLocale", "InflateParams", "RtlHardcoded" })
public class ParametricEqFmt extends BaseFragment implements View.OnClickListener, UserPresetsDlg.OnSelectUserPresetListener, EditPresetNameDlg.ChangePresetNameListener, MainActivity.GetServiceListener {
	// Sets the size of mBandBtns and the loop bound in focusCurrentFreqBtn; the four band button
	// ids in getEqView match it.
	public static final int BAND_NUM = 4;
	// These values are switch keys for setEnableGui; TYPE_EQUALIZER also serves as the default tab
	// index 0 in onCreate.
	private static final int TYPE_EQUALIZER = 0;
	private static final int TYPE_PRESET_REVERB = 1;
	private static final int TYPE_VIRTUALIZER = 2;
	private static final int TYPE_COMP = 3;
	private static final int TYPE_DITHER = 4;
	// Broadcast action that the receiver listens for once getService has registered it; each
	// broadcast makes the volume page re-read the music volume.
	public static final String CHANGE_VOLUME = Authority.CONTENT_AUTHORITY + ".changed_vol";

	private EqualizerSurface mEqSurface;
	private AudioManager mAudioMgr;
	private SharedPreferences mPref;
	private AppCompatSpinner mPreset;
	private AppCompatSpinner mPresetReverb;
	private AppCompatSpinner mCompSpinner;
	private AppCompatSpinner mBitSpinner;
	private AppCompatSpinner mDitherSpinner;
	private TextView mDitherScaleValue;
	private PlayerService.PlayerIF mService;
	private SwitchCompat mOnOff;
	private SwitchCompat mReverbOnOff;
	private SwitchCompat mVirtualizerOnOff;
	private SwitchCompat mCompOnOff;
	private SwitchCompat mDitherOnOff;
	private TextView mDitherLabel;
	private SeekBar mVTSeekbar;
	private SeekBar mDitherSeekbar;
	private ImageButton mSaveBtn;
	private ImageButton mEditUserPresetNameBtn;
	private SwitchCompat mParaEqOnOff;
	private SeekBar mQSeekBar;
	private TextView mQValue;
	private SeekBar mFreqSeekBar;
	private TextView mFreqValue;
	private SeekBar mGainSeekBar;
	private TextView mGainValue;

	// True while preset slot 0, the manual preset, is chosen; onPause writes the bands back only
	// in that case.
	private boolean mbManual = false;
	View mEqView;
	View mEffectsView;
	View mVolumeView;
	private Context mContext;
	private Toast mToast = null;
	private int mDitherValue;
	private int mDitherScale;
	// These limits are in tenths of a dB, so the gain and preamp bars span -15.0 to 15.0 dB over
	// progress 0 to 300.
	private final short mMinEQLevel = -150;
	private final short mMaxEQLevel = 150;
	private SeekBar mPreAmp;
	private TextView mPreAmpValue;
	private Button mResetPreAmp;
	// The Q bar runs from progress 0 to 49, which setQ maps to Q 0.1 to 5.0.
	private final short Q_MAX = 49;

	private TextView[] mBandBtns = new TextView[BAND_NUM];

	// Set after getService registers mReceiver, so that onPause tries to unregister only once a
	// registration has taken place.
	boolean mbRegistReceiver = false;
	// Cleared whenever new views are built; setGui uses it to choose between a full build and a
	// volume-only refresh.
	private boolean mbGettedValues = false;

	private FrameLayout mEqAds;
	private FrameLayout mEffectAds;
	FrameLayout mFrameLayout;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mVolume.setMusicVolume();
		}
	};
	private ViewFlipper mFlipper;
	// Index of the shown page and selected tab (0 to 2). It is kept in the saved state and in the
	// "eq_focus" preference.
	private int mFocusIndex = 0;
	// One entry per band button, taken from the service or from a stored preset. The seekbar
	// listeners change its entries in place.
	private PrefUtils.ParametricEqData[] mEqData;
	private Volume mVolume;
	// Cleared just before a band edit moves the preset spinner to slot 0. This stops that
	// selection callback from reloading the stored manual bands over the edit in progress.
	private boolean mbSetBands = true;
	// Last preset spinner position, -1 until the spinner's first callback.
	private int mLastPosition = -1;
	// Band whose gain, Q and frequency the three seekbars show, from 0 to BAND_NUM - 1.
	private int mFreqFocusIndex;
	// Keys that tell the shared listener in setEqSeekbar which band field its bar edits.
	private final int TYPE_GAIN = 0;
	private final int TYPE_Q = 1;
	private final int TYPE_FREQ = 2;

	// Widens the short to float without scaling it.
	public static final float convertBandLevel(final short dB) {
		return dB;
	}

	@Override
	protected void setTitle(Toolbar toolbar) {
	}

	// The band data and both focus indices are stored here and read back in onCreate, so a
	// recreated fragment keeps unsaved edits.
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mEqData != null) {
			outState.putParcelableArray("data", mEqData);
		}
		outState.putInt("focus", mFocusIndex);
		outState.putInt("freq_focus", mFreqFocusIndex);
		super.onSaveInstanceState(outState);
	}

	// The application context is kept rather than the activity, so the broadcast receiver and
	// preferences are tied to the application.
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity().getApplication();
		mPref = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		mAudioMgr = (AudioManager) getActivity().getSystemService(
				Context.AUDIO_SERVICE);
		mVolume = new Volume();

		if (savedInstanceState != null) {
			final Parcelable[] savedData = savedInstanceState
					.getParcelableArray("data");
			if (savedData != null) {
				// getParcelableArray returns a Parcelable[], which can't be cast to the element
				// type as a whole, so each element is cast separately.
				mEqData = new PrefUtils.ParametricEqData[savedData.length];
				for (int i = 0; i < savedData.length; i++) {
					mEqData[i] = (PrefUtils.ParametricEqData) savedData[i];
				}
			}
			mFocusIndex = savedInstanceState.getInt("focus");
			mFreqFocusIndex = savedInstanceState.getInt("freq_focus");
		} else {
			// Without saved state, the focus values come from the preferences that onPause writes.
			mFocusIndex = mPref.getInt("eq_focus", TYPE_EQUALIZER);
			mFreqFocusIndex = mPref.getInt("eq_freq_focus", 0);
		}
	}

	// Builds the three pages in a fixed order: equalizer, effects, then volume. This order must
	// match strIDs, because a tab's position is used directly as the flipper child index.
	private void initView(final View rootView, final LayoutInflater inflater) {
		Theme.setRootViewBgColor(rootView);
		setToolbar(rootView);

		boolean bHasAds = false;
		// The host activity is taken to be MainActivity; the cast throws for any other host.
		final MainActivity activity = (MainActivity) getActivity();
		if (activity.hasAds()) {
			bHasAds = true;
		}

		mFlipper = (ViewFlipper) rootView.findViewById(R.id.view_flipper);
		mEqView = getEqView(inflater, bHasAds, activity);
		mFlipper.addView(mEqView);
		mEffectsView = getEffectsView(inflater, bHasAds, activity);
		mFlipper.addView(mEffectsView);

		mVolumeView = inflater.inflate(R.layout.volume, null);
		mFlipper.addView(mVolumeView);

		Theme.setCardRootViewBgColor(rootView);
		final TabLayout tablayout = (TabLayout) rootView
				.findViewById(R.id.tab_layout);
		tablayout.setTabGravity(TabLayout.GRAVITY_FILL);
		tablayout.setTabMode(TabLayout.MODE_FIXED);
		final int[] strIDs = new int[] { R.string.equalizer, R.string.effects,
				R.string.volume_balance };
		for (int i = 0; i < strIDs.length; i++) {
			TabLayout.Tab tab = tablayout.newTab();
			tab.setText(strIDs[i]);
			// Only the tab at mFocusIndex is added as selected, which restores the last open page.
			tablayout.addTab(tab, i == mFocusIndex);
		}

		// On a light toolbar theme the tab indicator and text colours are set here instead of
		// coming from the theme.
		if (Theme.isDarkToolbarIcon() == false) {
			tablayout.setSelectedTabIndicatorColor(0xFFF57F17);
			tablayout.setTabTextColors(0xFF232323, Color.BLACK);
		}

		// The listener keeps mFocusIndex in step with the tab so onPause can store the page.
		tablayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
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
		// The listener is attached after the tabs are added, so the initial selection never
		// reaches it; the saved page is shown directly instead.
		mFlipper.setDisplayedChild(mFocusIndex);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views made again, as on a return from the back stack, need setGui's full build.
		mbGettedValues = false;
		// The tab layout is wrapped in a FrameLayout that stays in place. onConfigurationChanged
		// swaps only its children, and setGui and onResume toggle its visibility.
		mFrameLayout = new FrameLayout(mContext);
		mFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		View rootView = inflater.inflate(R.layout.tab_layout, container, false);

		initView(rootView, inflater);
		mFrameLayout.addView(rootView);
		return mFrameLayout;
	}

	@Override
	protected boolean isBackNavigation() {
		return true;
	}

	// The content is hidden until the service arrives through getService, because the controls are
	// filled only there.
	@Override
	public void onResume() {
		super.onResume();

		mFrameLayout.setVisibility(View.INVISIBLE);
		final FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof MainActivity) {
			MainActivity main = (MainActivity) activity;
			main.registGetServiceListener(this);
		}
	}

	// Builds the controls only if a service is still held; onPause clears mService, so after a
	// pause this waits for getService.
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		if (mService != null && isAdded()) {
			setGui(mService);
		}
	}

	// A null service leaves the screen by popping the back stack. Otherwise the controls are
	// filled, and each non-null delivery registers the volume receiver.
	@Override
	public void getService(PlayerService.PlayerIF service) {
		mService = service;
		if (mService == null) {
			if (isAdded()) {
				getFragmentManager().popBackStackImmediate();
			}
			return;
		}
		if (isAdded()) {
			setGui(mService);
		}

		mbRegistReceiver = true;
		final IntentFilter filter = new IntentFilter();
		filter.addAction(CHANGE_VOLUME);
		mContext.registerReceiver(mReceiver, filter);
	}

	private void setGui(final PlayerService.PlayerIF equalizer) {
		mFrameLayout.setVisibility(View.VISIBLE);

		// The full build runs once per view set. Later service callbacks only refresh volume and
		// balance, and onCreateView and onConfigurationChanged clear mbGettedValues for new views.
		if (mbGettedValues) {
			// Only the volume page is refreshed here, so a later service callback doesn't reset
			// edits made on the other pages.
			setVolAndBalanceGui(equalizer);
		} else {
			mbGettedValues = false;
			// Presets are built before the bands, and all controls before the setEnableGui calls.
			// setEnableGui disables mVTSeekbar, mDitherSeekbar and the band bars, and those are
			// looked up only in setGui(type), setDitherGui and setBandsGui.
			setPresetGui(equalizer, false);
			setPresetGui(equalizer, true);
			setBandsGui(equalizer);
			setGui(equalizer, TYPE_VIRTUALIZER);
			setCompressorGui(equalizer);
			setDitherGui(equalizer);
			setVolAndBalanceGui(equalizer);

			setEnableGui(TYPE_EQUALIZER, mOnOff, equalizer.isEnableEQ(),
					equalizer);
			setEnableGui(TYPE_PRESET_REVERB, mReverbOnOff,
					equalizer.isEnableReverb(), equalizer);
			setEnableGui(TYPE_VIRTUALIZER, mVirtualizerOnOff,
					equalizer.isEnableVirtualizer(), equalizer);
			setEnableGui(TYPE_COMP, mCompOnOff, equalizer.isEnableCompressor(),
					equalizer);
			setEnableGui(TYPE_DITHER, mDitherOnOff, equalizer.isEnableDither(),
					equalizer);

			mbGettedValues = true;
		}
	}

	// Writes the current bands into preset slot 0, the manual preset.
	private void saveManualBands() {
		if (mEqData != null) {
			PrefUtils.setParametricPreset(mPref, 0, mEqData);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mbRegistReceiver) {
			try {
				// The exception is caught because the receiver may already be unregistered when
				// onPause runs again.
				mContext.unregisterReceiver(mReceiver);
			} catch (IllegalArgumentException ignored) {
			}
		}

		// commit writes synchronously, so the focus values are stored before the fragment goes on.
		mPref.edit().putInt("eq_focus", mFocusIndex)
				.putInt("eq_freq_focus", mFreqFocusIndex).commit();
		// Bands are stored only when the controls were filled and the manual preset is chosen;
		// otherwise mEqData holds a stored preset or nothing.
		if (mbGettedValues && mbManual) {
			saveManualBands();
		}

		if (mVolume.mbGetVolume) {
			PrefUtils.setPlayerVolume(mPref, mVolume.mPlayerVol);
			PrefUtils.setPlayerBalance(mPref, mVolume.mBalance);
		}

		final FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof MainActivity) {
			MainActivity main = (MainActivity) activity;
			main.unregistGetServiceListener(this);
		}
		// The service reference is dropped so onAttach won't build controls against it; onResume
		// registers for a fresh one.
		mService = null;
		mVolume.clear();
	}

	// Applies the on/off state of one effect to its switch and controls, then attaches the
	// listener. The switch is set before its listener is added, so restoring the state on fresh
	// views sends nothing back to the service.
	private void setEnableGui(final int type, final SwitchCompat switchBtn,
			final boolean bEnabled, final PlayerService.PlayerIF equalizer) {
		switchBtn.setChecked(bEnabled);
		switch (type) {
		case TYPE_EQUALIZER:
			setEqGuiEnabled(bEnabled);
			break;
		case TYPE_PRESET_REVERB:
			setGuiEnabled(mPresetReverb, bEnabled);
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
		// An unknown type leaves the switch without a listener.
		default:
			return;
		}

		switchBtn
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							final CompoundButton buttonView,
							final boolean isChecked) {
						// A callback arriving after the fragment is detached is ignored.
						if (isAdded() == false) {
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
						case TYPE_VIRTUALIZER:
							equalizer.setEnableVirtualizer(isChecked);
							setGuiEnabled(mVTSeekbar, isChecked);
							break;
						case TYPE_COMP:
							equalizer.setEnableCompressor(isChecked);
							setGuiEnabled(mCompSpinner, isChecked);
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

	// The master equalizer switch greys out the preset spinner and its adapter's items, the band
	// switch and the band seekbars.
	private void setEqGuiEnabled(final boolean bEnabled) {
		if (mPreset != null) {
			mPreset.setEnabled(bEnabled);
			EqualizerFmt.SpinnerAdapter<String> adapter = (EqualizerFmt.SpinnerAdapter<String>) mPreset.getAdapter();
			if (adapter != null) {
				adapter.setEnabled(bEnabled);
			}
		}
		if (mParaEqOnOff != null) {
			mParaEqOnOff.setEnabled(bEnabled);
		}
		setEqEnabled(bEnabled);
	}

	private void setEqEnabled(final boolean bEnabled) {
		if (mFreqSeekBar != null && mQSeekBar != null && mGainSeekBar != null) {
			mFreqSeekBar.setEnabled(bEnabled);
			mQSeekBar.setEnabled(bEnabled);
			mGainSeekBar.setEnabled(bEnabled);

			// A SeekBar ignores a setProgress to its current value, so each bar goes through 0 and
			// back to force a real change after the enabled state flips. The non-user changes are
			// ignored by the listeners in setEqSeekbar.
			if (bEnabled) {
				int val = mFreqSeekBar.getProgress();
				mFreqSeekBar.setProgress(0);
				mFreqSeekBar.setProgress(val);

				val = mQSeekBar.getProgress();
				mQSeekBar.setProgress(0);
				mQSeekBar.setProgress(val);

				val = mGainSeekBar.getProgress();
				mGainSeekBar.setProgress(0);
				mGainSeekBar.setProgress(val);
			}
		}

		// Brings the band switch in line with the focused band; its listener returns when the
		// state already matches.
		if (mParaEqOnOff != null) {
			setChecked();
		}
	}

	private void setChecked() {
		if (mParaEqOnOff != null && mEqData != null) {
			mParaEqOnOff.setChecked(mEqData[mFreqFocusIndex].bOn);
		}
	}

	private void setGuiEnabled(final View view, final boolean bEnabled) {
		if (view != null) {
			view.setEnabled(bEnabled);
			if (view instanceof AppCompatSpinner) {
				EqualizerFmt.SpinnerAdapter<String> adapter = (EqualizerFmt.SpinnerAdapter<String>) ((AppCompatSpinner) view).getAdapter();
				if (adapter != null) {
					adapter.setEnabled(bEnabled);
				}
			} else if (view instanceof SeekBar) {
				SeekBar seekBar = (SeekBar) view;
				int val = seekBar.getProgress();
				seekBar.setProgress(0);
				seekBar.setProgress(val);
			}
		}
	}

	// Fills one spinner: the equalizer preset names from preferences when bReverb is false, or the
	// fixed reverb list, whose positions are the reverb values the service takes. Any change by
	// the user goes straight to the service or to preferences.
	private void setPresetGui(final PlayerService.PlayerIF equalizer,
			final boolean bReverb) {

		final AppCompatSpinner spinner;
		if (bReverb) {
			spinner = mPresetReverb;
		} else {
			spinner = mPreset;
		}

		final EqualizerFmt.SpinnerAdapter<String> adapter = new EqualizerFmt.SpinnerAdapter<String>(mContext);
		int count = 0;
		int current;

		if (bReverb == false) {
			mSaveBtn.setOnClickListener(this);
			mEditUserPresetNameBtn.setOnClickListener(this);

			// Slot 0 is the manual preset; other slots hold stored presets.
			current = PrefUtils.getParametricEqPreset(mPref);
			for (short i = 0; i < PrefUtils.PARAMETRIC_PRESETS_NUM; i++) {
				adapter.add(PrefUtils.getParametricPresetName(mPref, mContext, i));
				count++;
			}

			mbManual = (current == 0) ? true : false;
		} else {
			current = equalizer.getReverb();

			final String[] list = {"None", "Small  Room", "Medium Room", "Large  Room", "Medium Hall", "Large  Hall", "Plate"};

			for (short i = 0; i < list.length; i++) {
				adapter.add(list[i]);
				count++;
			}
		}

		// Keeps the stored value inside the list. For example, 9 with the seven reverb names
		// becomes 6, and a negative value becomes 0.
		if (current >= count) {
			current = (short) (count - 1);
		}
		if (current < 0) {
			current = 0;
		}
		spinner.setAdapter(adapter);
		spinner.setSelection(current);
		// The spinner reports its initial selection once, so bFirst skips that call. For the
		// preset spinner it only records the starting position.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			boolean bFirst = true;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				if (bFirst) {
					bFirst = false;
					if (!bReverb) {
						mLastPosition = position;
					}
				} else {
					if (bReverb) {
						equalizer.setReverb((short) position);
					} else {
						PrefUtils.setParametricEqPreset(mPref, (short) position);
						if (position == 0) {
							mbManual = true;
							// When mbSetBands is false, this selection came from a band edit, and
							// mEqData already holds the manual bands, so nothing is reloaded.
							if (mbSetBands) {
								mEqData = PrefUtils.getParametricPreset(mPref, 0);
								setEq(equalizer);
							}
						} else {
							mbManual = false;
							// The manual bands are stored before mEqData is replaced by the chosen
							// preset, or the unsaved edits would be lost. The skipped first
							// callback records the preset the screen opened on.
							if (mLastPosition != position && mLastPosition == 0) {
								saveManualBands();
							}
							mEqData = PrefUtils.getParametricPreset(mPref, position);
							setEq(equalizer);
						}
						mLastPosition = position;
						// The flag is restored so the next user pick of slot 0 reloads the stored
						// manual bands.
						mbSetBands = true;
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	// Sends each band to the service, then refreshes the screen from the same data.
	private void setEq(final PlayerService.PlayerIF equalizer) {
		if (mEqData != null) {
			for (short i = 0; i < mEqData.length; i++) {
				equalizer.setParametricEQBand(i, mEqData[i]);
			}
			setEq();
		}
	}

	// Redraws every band on the surface, then loads the focused band into the three bars. For
	// example, 3.5 dB gives gain progress 35 + 150 = 185; Q 1.0 gives progress 9; and 500 Hz in
	// band 1 (390 to 1000 Hz) gives max 610 and progress 110.
	private void setEq() {
		if (mEqData != null) {
			for (int i = 0; i < mEqData.length; i++) {
				mEqSurface.setData(i, mEqData[i]);
				// The text colour marks an enabled or a disabled band, as in setBandsGui.
				Theme.setTextColor(mBandBtns[i], mEqData[i].bOn ? Theme.TYPE_PARA_EQ_BAND_ON : Theme.TYPE_PARA_EQ_BAND_OFF);
			}
		}

		int value = (int) (mEqData[mFreqFocusIndex].dB * 10);
		mGainSeekBar.setProgress(value + mMaxEQLevel);
		mGainValue.setText(String.format("%.1fdB", mEqData[mFreqFocusIndex].dB));

		mQSeekBar.setProgress((int) (mEqData[mFreqFocusIndex].Q * 10) - 1);
		mQValue.setText(String.format("%.1f", mEqData[mFreqFocusIndex].Q));

		final int[] minmax = getFreqMinMax(mFreqFocusIndex);
		// The maximum is set before the progress, so the previous band's range doesn't clamp the
		// new value.
		mFreqSeekBar.setMax(minmax[1] - minmax[0]);
		value = mEqData[mFreqFocusIndex].freq;
		mFreqSeekBar.setProgress(value - minmax[0]);
		setFreqText(value);

		boolean bEqOn = false;
		if (mOnOff != null) {
			bEqOn = mOnOff.isChecked();
		}
		// The band bars are usable only while both the master switch and the focused band are on.
		setEqEnabled(bEqOn && mEqData[mFreqFocusIndex].bOn);
	}

	// Maps the service's compressor value to a spinner row: 100 is row 1, 300 is row 2, and any
	// other value is row 0. The listener maps back, with row 0 sending 50.
	private void setCompressorGui(final PlayerService.PlayerIF equalizer) {
		final EqualizerFmt.SpinnerAdapter<String> adapter = new EqualizerFmt.SpinnerAdapter<String>(mContext);
		final String[] list = mContext.getResources().getStringArray(
				R.array.compressor_modes);

		for (short i = 0; i < list.length; i++) {
			adapter.add(list[i]);
		}
		short value = equalizer.getCompressor();
		short current = 0;
		if (value == 100) {
			current = 1;
		} else if (value == 300) {
			current = 2;
		}
		mCompSpinner.setAdapter(adapter);
		mCompSpinner.setSelection(current);
		mCompSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			boolean bFirst = true;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				if (bFirst) {
					bFirst = false;
					return;
				}
				int value = 50;
				if (position == 1) {
					value = 100;
				} else if (position == 2) {
					value = 300;
				}
				equalizer.setCompressor(value);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	// The spinner row is the dither value itself, and the scale bar's progress 0 to 99 stands for
	// scale 1 to 100. Both listeners send the pair mDitherValue and mDitherScale, so each keeps
	// the other's last value. For example, progress 4 sends scale 5 and shows "x5".
	private void setDitherGui(final PlayerService.PlayerIF equalizer) {
		final EqualizerFmt.SpinnerAdapter<String> adapter = new EqualizerFmt.SpinnerAdapter<String>(mContext);
		String[] list = mContext.getResources().getStringArray(
				R.array.dither_modes);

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
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				if (bFirst) {
					bFirst = false;
					return;
				}
				mDitherValue = position;
				equalizer.setDither(mDitherValue, mDitherScale);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mDitherSeekbar = (SeekBar) mEffectsView
				.findViewById(R.id.ditherScaleSeekBar);
		Theme.setSeekbarColor(mContext.getResources(), mDitherSeekbar);
		mDitherSeekbar.setMax(99);
		mDitherSeekbar.setProgress(mDitherScale - 1);
		mDitherScaleValue.setText("x" + mDitherScale);
		mDitherSeekbar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromTouch) {
						if (fromTouch == false) {
							return;
						}
						mDitherScale = progress + 1;
						equalizer.setDither(mDitherValue, mDitherScale);
						mDitherScaleValue.setText("x"
								+ mDitherScale);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
	}

	// Sets up the preamp bar, then the three band bars, then loads the bands from the service and
	// focuses the saved band. Preamp progress is the value in tenths of a dB plus 150, so -2.5 dB
	// becomes 125.
	private void setBandsGui(final PlayerService.PlayerIF equalizer) {

		final float preamp = equalizer.getPreamp();
		mPreAmp.setMax(300);
		mPreAmp.setProgress((int) (preamp * 10) + mMaxEQLevel);
		mPreAmpValue.setText(String.format("%.1fdB", preamp));
		mPreAmp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			float mValue = preamp;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				if (fromUser) {
					int level = progress - mMaxEQLevel;
					// Keeps the level within -150 to 150 tenths of a dB before it is divided into
					// dB.
					if (level >= mMaxEQLevel) {
						level = mMaxEQLevel;
					} else if (level < mMinEQLevel) {
						level = mMinEQLevel;
					}
					mValue = (level / 10f);
					equalizer.setPreamp(mValue);
					mPreAmpValue.setText(String.format("%.1fdB", (level / 10f)));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The preamp is stored only when the finger lifts, while the service gets every
				// step.
				PrefUtils.setPreamp(mPref, mValue);
			}
		});

		mResetPreAmp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A program-made setProgress comes back with fromUser false, so the service and
				// the preference are set here directly; progress 150 is 0 dB.
				mPreAmp.setProgress(mMaxEQLevel);
				equalizer.setPreamp(0f);
				mPreAmpValue.setText(String.format("%.1fdB", 0f));
				PrefUtils.setPreamp(mPref, 0f);
			}
		});

		final Resources res = mContext.getResources();
		final View pCtrlView = mEqView.findViewById(R.id.p_ctrl);
		mGainSeekBar = (SeekBar) pCtrlView.findViewById(R.id.gainSeek);
		Theme.setSeekbarColor(res, mGainSeekBar);
		mGainSeekBar.setMax(mMaxEQLevel * 2);
		setEqSeekbar(TYPE_GAIN, equalizer, mGainSeekBar);
		mQSeekBar = (SeekBar) pCtrlView.findViewById(R.id.qSeek);
		Theme.setSeekbarColor(res, mQSeekBar);
		mQSeekBar.setMax(Q_MAX);
		setEqSeekbar(TYPE_Q, equalizer, mQSeekBar);
		mFreqSeekBar = (SeekBar) pCtrlView.findViewById(R.id.freqSeek);
		Theme.setSeekbarColor(res, mFreqSeekBar);
		// The frequency bar's maximum depends on the band, so setEq sets it each time the focus
		// changes.
		setEqSeekbar(TYPE_FREQ, equalizer, mFreqSeekBar);
		Theme.setTextColor((TextView) pCtrlView.findViewById(R.id.gainLabel),
				Theme.TYPE_NORMAL);
		Theme.setTextColor((TextView) pCtrlView.findViewById(R.id.qLabel),
				Theme.TYPE_NORMAL);
		Theme.setTextColor((TextView) pCtrlView.findViewById(R.id.freqLabel),
				Theme.TYPE_NORMAL);
		mFreqValue = (TextView) pCtrlView.findViewById(R.id.freq_val);
		mQValue = (TextView) pCtrlView.findViewById(R.id.q_val);
		mGainValue = (TextView) pCtrlView.findViewById(R.id.gain_val);
		Theme.setTextColor(mFreqValue, Theme.TYPE_NORMAL);
		Theme.setTextColor(mQValue, Theme.TYPE_NORMAL);
		Theme.setTextColor(mGainValue, Theme.TYPE_NORMAL);

		// The array from the service replaces any data restored in onCreate.
		mEqData = equalizer.getParametricEQ();
		for (int i = 0; i < mEqData.length; i++) {
			mEqSurface.setData(i, mEqData[i]);
			Theme.setTextColor(mBandBtns[i], mEqData[i].bOn ? Theme.TYPE_PARA_EQ_BAND_ON : Theme.TYPE_PARA_EQ_BAND_OFF);
		}
		mParaEqOnOff
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(final CompoundButton buttonView,
												 final boolean isChecked) {
						// A program-made setChecked that matches the band changes nothing.
						if (isAdded() == false || isChecked == mEqData[mFreqFocusIndex].bOn) {
							return;
						}
						// Turning a band on or off counts as a manual edit. The spinner moves to
						// slot 0 with mbSetBands cleared, so the pending selection callback keeps
						// these bands instead of reloading the stored ones.
						mbSetBands = false;
						mbManual = true;
						PrefUtils.setParametricEqPreset(mPref, (short) 0);
						mPreset.setSelection(0);
						mEqData[mFreqFocusIndex].bOn = isChecked;
						setEqEnabled(mEqData[mFreqFocusIndex].bOn);

						equalizer.setParametricEQBand((short) mFreqFocusIndex, mEqData[mFreqFocusIndex]);
						for (int i = 0; i < mEqData.length; i++) {
							mEqSurface.setData(i, mEqData[i]);
						}

						setChecked();

						Theme.setTextColor(mBandBtns[mFreqFocusIndex], mEqData[mFreqFocusIndex].bOn ? Theme.TYPE_PARA_EQ_BAND_ON : Theme.TYPE_PARA_EQ_BAND_OFF);
					}
				});

		// This also runs setEq, which loads the saved band into the bars and sets their enabled
		// state.
		focusCurrentFreqBtn(mFreqFocusIndex);
	}

	// Handles only TYPE_VIRTUALIZER. The strength bar spans 0 to 1000, each user step goes to the
	// service, and the value is stored in preferences when the finger lifts.
	private void setGui(final PlayerService.PlayerIF equalizer, final int type) {
		if (type == TYPE_VIRTUALIZER) {
			final int value = equalizer.getVirtualizerStrength();
			mVTSeekbar = (SeekBar) mEffectsView.findViewById(R.id.virtualizerSeekBar);
			Theme.setSeekbarColor(mContext.getResources(), mVTSeekbar);
			mVTSeekbar.setMax(1000);
			mVTSeekbar.setProgress(value);
			mVTSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(final SeekBar seekBar,
											  final int progress, final boolean fromTouch) {
					if (fromTouch == false) {
						return;
					}
					equalizer.setVirtualizerStrength((short) progress);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					PrefUtils.setVirtualizer(mPref, (short) seekBar.getProgress());
				}
			});
		}
	}

	// Volume and balance controls are run by the Volume helper on the third page; this only hands
	// it the current views and service.
	private void setVolAndBalanceGui(final PlayerService.PlayerIF playerIF) {
		if (mVolumeView == null)
			return;

		mVolume.setUi((MainActivity) getActivity(), mAudioMgr, mContext.getResources(), mVolumeView, playerIF);
	}

	// The four band buttons change the focused band. The save and edit buttons open the user
	// preset dialog with an edit flag that comes back unchanged in onSelectUserPreset.
	@Override
	public void onClick(final View view) {
		if (isAdded() == false) {
			return;
		}
		final boolean bEdit;
		final int id = view.getId();
		if (id == R.id.lo_btn) {
			focusCurrentFreqBtn(0);
			return;
		} else if (id == R.id.lo_mid_btn) {
			focusCurrentFreqBtn(1);
			return;
		} else if (id == R.id.hi_mid_btn) {
			focusCurrentFreqBtn(2);
			return;
		} else if (id == R.id.hi_btn) {
			focusCurrentFreqBtn(3);
			return;
		} else if (id == R.id.save) {
			bEdit = false;
		} else if (id == R.id.edit) {
			bEdit = true;
		} else {
			return;
		}
		final UserPresetsDlg dlg = UserPresetsDlg.newInstance(bEdit);
		dlg.setTargetFragment(this, 0);
		showDialog(dlg, "u_preset");
	}

	// In edit mode this opens the rename dialog for the chosen slot. Otherwise it stores the
	// current bands in that slot and selects it, and the spinner callback then loads the same data
	// back.
	@Override
	public void onSelectUserPreset(boolean bEdit, int position) {
		if (isAdded() == false) {
			return;
		}

		if (bEdit) {
			final EditPresetNameDlg dlg = EditPresetNameDlg
					.newInstance(position);
			dlg.setTargetFragment(this, 0);
			showDialog(dlg, "e_u_preset");
			return;
		}
		PrefUtils.setParametricPreset(mPref, position, mEqData);
		mPreset.setSelection(position);
		// One Toast is kept and reused, so repeated saves update the shown message instead of
		// queuing new ones.
		if (mToast == null) {
			mToast = Toast.makeText(mContext,
					R.string.preset_saved_message, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(R.string.preset_saved_message);
		}
		mToast.show();
	}

	@Override
	public void onChangePresetName(int index, String name) {
		if (mPreset != null) {
			EqualizerFmt.SpinnerAdapter<String> adapter = (EqualizerFmt.SpinnerAdapter<String>) mPreset.getAdapter();
			if (adapter != null) {
				// The names are read again from pref, the new one included: removing by value
				// would take the first entry of that name, another preset when a name repeats.
				adapter.setNotifyOnChange(false);
				adapter.clear();
				for (short i = 0; i < PrefUtils.PARAMETRIC_PRESETS_NUM; i++) {
					adapter.add(PrefUtils.getParametricPresetName(mPref, mContext, i));
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onDestroyView() {
		// The preset spinner is removed from its parent before the view goes away.
		if (mPreset != null) {
			final ViewGroup layout = (ViewGroup) mPreset.getParent();
			if (layout != null) {
				layout.removeView(mPreset);
			}
		}
		// Ads exist only when getEqView found a host, so they are torn down together with the
		// volume page's ads.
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

	// Rebuilds the whole tab layout inside the kept FrameLayout with a new Volume helper. It then
	// clears mbGettedValues so setGui, if a service is held, does a full build on the new views.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mVolume != null) {
			mVolume = null;
		}

		mFrameLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View rootView = inflater.inflate(R.layout.tab_layout, null);
		mVolume = new Volume();
		initView(rootView, inflater);
		mFrameLayout.addView(rootView);

		mbGettedValues = false;
		if (mService != null) {
			setGui(mService);
		}
	}

	// Marks the chosen band on the surface and the buttons, then loads its values into the bars
	// through setEq.
	private void focusCurrentFreqBtn(final int index) {
		mFreqFocusIndex = index;
		mEqSurface.setSelectedIndex(index);

		for (int i = 0; i < BAND_NUM; i++) {
			mBandBtns[i].setSelected(i == index);
		}
		setEq();
	}

	private void setFreqText(int value) {
		// Values above 1000 are shown in kHz with one decimal, so 2500 shows as "2.5kHz" and
		// exactly 1000 shows as "1000Hz".
		if (value > 1000) {
			mFreqValue.setText(String.format("%.1fkHz", (value / 1000f)));
		} else {
			mFreqValue.setText(value + "Hz");
		}

	}

	@Override
	protected void onStartLoader() {
	}

	// One listener type serves all three band bars. Each user step changes the focused band's
	// field, sends the band to the service and redraws every band on the surface. Releasing the
	// bar marks the edit as manual and moves the preset spinner to slot 0.
	private void setEqSeekbar(final int type, final PlayerService.PlayerIF equalizer, SeekBar seekBar) {
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser == false) {
					return;
				}
				switch (type) {
					case TYPE_GAIN:
						setGain(progress);
						break;
					case TYPE_Q:
						setQ(progress);
						break;
					case TYPE_FREQ:
						setFreq(progress);
						break;
				}

				equalizer.setParametricEQBand((short) mFreqFocusIndex, mEqData[mFreqFocusIndex]);
				for (int i = 0; i < mEqData.length; i++) {
					mEqSurface.setData(i, mEqData[i]);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Cleared so the spinner callback fired by setSelection(0) keeps the edited bands
				// instead of reloading the stored slot 0.
				mbSetBands = false;
				mbManual = true;
				PrefUtils.setParametricEqPreset(mPref, (short) 0);
				mPreset.setSelection(0);
			}
		});
	}

	// Progress is tenths of a dB offset by 150; for example, 185 gives level 35 and 3.5 dB.
	private void setGain(final int progress) {
		int level = progress - mMaxEQLevel;
		if (level >= mMaxEQLevel) {
			level = mMaxEQLevel;
		} else if (level < mMinEQLevel) {
			level = mMinEQLevel;
		}
		mEqData[mFreqFocusIndex].dB = level / 10f;
		mGainValue.setText(String.format("%.1fdB", mEqData[mFreqFocusIndex].dB));
	}

	// For example, progress 0 gives Q 0.1 and progress 49 gives Q 5.0.
	private void setQ(final int progress) {
		mEqData[mFreqFocusIndex].Q = (progress + 1) / 10f;
		mQValue.setText(String.format("%.1f", mEqData[mFreqFocusIndex].Q));
	}

	// Returns the frequency range in Hz for a band index; neighbouring bands' ranges overlap. Any
	// index outside 0 to 3 gets {0, 0}.
	private int[] getFreqMinMax(final int index) {
		final int[] ret;
		switch (index) {
			case 0:
				ret = new int[]{33, 410};
				break;
			case 1:
				ret = new int[]{390, 1000};
				break;
			case 2:
				ret = new int[]{1200, 5600};
				break;
			case 3:
				ret = new int[]{2500, 18000};
				break;
			default:
				ret = new int[]{0, 0};
				break;
		}
		return ret;
	}

	// Progress counts Hz above the band's minimum; for example, band 2 at progress 300 is 1500 Hz.
	private void setFreq(final int progress) {
		int freq = progress + getFreqMinMax(mFreqFocusIndex)[0];
		mEqData[mFreqFocusIndex].freq = freq;
		setFreqText(freq);
	}

	@Override
	protected void onChangedPlay(PlayerService.PlayerIF service) {
	}

	@Override
	protected boolean isEnabledSlidingMenu() {
		return false;
	}

	@Override
	protected boolean hasAds() {
		// Ads are present exactly when getEqView found an ad host.
		return mEqAds != null;
	}

	// Hands the ad hosts back to the activity with their page indices 0 and 1, and lets the volume
	// page update its own.
	@Override
	protected void onAdsChanged() {
		if (mEqAds != null) {
			FragmentActivity activity = getActivity();
			if (activity != null && activity instanceof MainActivity) {
				MainActivity main = (MainActivity) activity;
				main.setAds(mEqAds, 0, true);
				main.setAds(mEffectAds, 1, true);

				if (mVolume != null) {
					mVolume.updateAds(main);
				}
			}
		}
	}

	@Override
	protected boolean showPlayInfo() {
		return false;
	}

	// Inflates the equalizer page and binds its views to fields. The band button ids are listed in
	// band order, so array index i is band i for onClick and setEq.
	private View getEqView(final LayoutInflater inflater, final boolean hasAds, final MainActivity activity) {

		final View rootView = inflater
				.inflate(R.layout.parametric_eq, null);
		Theme.setCardRootViewBgColor(rootView);

		if (hasAds) {
			mEqAds = (FrameLayout) rootView
					.findViewById(R.id.eq_ads_layout);
			activity.setAds(mEqAds, 0, true);
		} else {
			mEqAds = null;
		}
		Theme.setTextColor(
				(TextView) rootView.findViewById(R.id.preset_label),
				Theme.TYPE_NORMAL);
		Theme.setTextColor((TextView) rootView.findViewById(R.id.preanmp_label), Theme.TYPE_NORMAL);
		Theme.setTextColor((TextView) rootView.findViewById(R.id.eq_label), Theme.TYPE_NORMAL);

		final Resources res = getResources();
		final int padding = res
				.getDimensionPixelSize(R.dimen.under_line_btn_padding);
		final int under_line_size = res
				.getDimensionPixelSize(R.dimen.under_line_size);
		final int[] ids = new int[]{R.id.lo_btn, R.id.lo_mid_btn, R.id.hi_mid_btn, R.id.hi_btn};
		for (int i = 0; i < ids.length; i++) {
			mBandBtns[i] = (TextView) rootView.findViewById(ids[i]);
			Theme.setUnderLineColor(under_line_size, padding, mBandBtns[i]);
			mBandBtns[i].setOnClickListener(this);
		}
		mEqSurface = (EqualizerSurface) rootView
				.findViewById(R.id.frequencyResponse);
		mOnOff = (SwitchCompat) rootView.findViewById(R.id.toggleBtn);
		mParaEqOnOff = (SwitchCompat) rootView.findViewById(R.id.paraEQToggle);
		mPreAmp = (SeekBar) rootView.findViewById(R.id.preanmp);
		Theme.setSeekbarColor(res, mPreAmp);
		mPreAmpValue = (TextView) rootView.findViewById(R.id.preampValue);
		mResetPreAmp = (Button) rootView.findViewById(R.id.reset_preamp);
		Theme.setTextColor(mPreAmpValue, Theme.TYPE_NORMAL);
		mPreset = (AppCompatSpinner) rootView.findViewById(R.id.preset);
		mSaveBtn = (ImageButton) rootView.findViewById(R.id.save);
		Theme.setImageViewColor(mSaveBtn, Theme.TYPE_ICON);
		mEditUserPresetNameBtn = (ImageButton) rootView
				.findViewById(R.id.edit);
		Theme.setImageViewColor(mEditUserPresetNameBtn, Theme.TYPE_ICON);

		return rootView;
	}

	// Inflates the effects page and hides its boost and bit rows. The bit spinner is still bound;
	// its switch, spinner and labels get colours and fields like the others.
	private View getEffectsView(final LayoutInflater inflater, final boolean hasAds, final MainActivity activity) {
		final View rootView = inflater
				.inflate(R.layout.effect, null);
		Theme.setCardRootViewBgColor(rootView);

		if (hasAds) {
			mEffectAds = (FrameLayout) rootView
					.findViewById(R.id.effect_ads_layout);
			activity.setAds(mEffectAds, 1, true);
		} else {
			mEffectAds = null;
		}

		(rootView.findViewById(R.id.dither)).setPadding(0, 0, 0, 0);
		(rootView.findViewById(R.id.boost)).setVisibility(View.GONE);
		(rootView.findViewById(R.id.bit)).setVisibility(View.GONE);

		mReverbOnOff = (SwitchCompat) rootView.findViewById(R.id.reverbToggle);
		mVirtualizerOnOff = (SwitchCompat) rootView
				.findViewById(R.id.virtualizerToggle);
		mCompOnOff = (SwitchCompat) rootView
				.findViewById(R.id.compToggle);
		mDitherOnOff = (SwitchCompat) rootView
				.findViewById(R.id.ditherToggle);
		mPresetReverb = (AppCompatSpinner) rootView
				.findViewById(R.id.presetReverb);
		mCompSpinner = (AppCompatSpinner) rootView
				.findViewById(R.id.compSpinner);
		mBitSpinner = (AppCompatSpinner) rootView
				.findViewById(R.id.bitSpinner);
		mDitherSpinner = (AppCompatSpinner) rootView
				.findViewById(R.id.ditherSpinner);
		mDitherScaleValue = (TextView) rootView
				.findViewById(R.id.ditherScaleValue);

		Theme.setTextColor((TextView) rootView.findViewById(R.id.reverb_label),
				Theme.TYPE_NORMAL);
		Theme.setTextColor((TextView) rootView.findViewById(R.id.booster_label), Theme.TYPE_NORMAL);
		Theme.setTextColor((TextView) rootView.findViewById(R.id.base_booster_label), Theme.TYPE_NORMAL);
		Theme.setTextColor((TextView) rootView.findViewById(R.id.treble_label), Theme.TYPE_NORMAL);
		Theme.setTextColor((TextView) rootView.findViewById(R.id.virtualizer_label), Theme.TYPE_NORMAL);
		Theme.setTextColor((TextView) rootView.findViewById(R.id.comp_label), Theme.TYPE_NORMAL);
		Theme.setTextColor((TextView) rootView.findViewById(R.id.bit_label), Theme.TYPE_NORMAL);
		Theme.setTextColor((TextView) rootView.findViewById(R.id.dither_scald_label), Theme.TYPE_NORMAL);
		Theme.setTextColor(mDitherScaleValue, Theme.TYPE_NORMAL);

		mDitherLabel = ((TextView) rootView.findViewById(R.id.dither_label));
		Theme.setTextColor(mDitherLabel, Theme.TYPE_NORMAL);
		return rootView;
	}
}
