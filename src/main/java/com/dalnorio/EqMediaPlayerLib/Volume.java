/*
 * Binds a volume panel with three seek bars to the system music stream and to the player service.
 * setUi must run first: it stores the audio manager and player interface, looks up the views,
 * reads the current values and installs listeners that write user changes back. Player volume maps
 * a 0 to 1 float onto 0 to 100, and balance maps -1 to 1 onto 0 to 200. clear drops the service
 * and audio manager, so later slider moves and setMusicVolume calls change nothing until setUi
 * runs again.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.content.res.Resources;
import android.media.AudioManager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class Volume
{
	// Player
	private PlayerService.PlayerIF mService;

	// Volume
	private int mMusicVolume;
	private int mMusicVolumeMax;
	/**
	 * Player volume between 0 and 1, as last read from the player or set through the bar.
	 */
	public float mPlayerVol = 0;
	/**
	 * Balance between -1 and 1, with 0 centered.
	 */
	public float mBalance = 0;
	/**
	 * Set true once setPlayerVolume has read the player volume; clear resets it.
	 */
	public boolean mbGetVolume = false;

	// UI
	private TextView mMusicText;
	private TextView mPlayerText;
	private TextView mBalanceText;

	// System
	private AudioManager mAudioMgr;

	// Ads
	private FrameLayout mAds;

	// Volume
	private SeekBar mMusicBar;
	private SeekBar mPlayerBar;
	private SeekBar mBalanceBar;
	private Button mResetBalanceBtn;

	/**
	 * After this, listeners still attached to the bars find null fields and skip writing to the
	 * service or audio manager.
	 */
	public void clear() {
		mService = null;
		mAudioMgr = null;
		mbGetVolume = false;
	}
	
	/**
	 * playerIF must not be null, because setPlayerVolume and setBalance read from it directly.
	 */
	public void setUi(MainActivity main, AudioManager audioMgr, Resources res, View view, PlayerService.PlayerIF playerIF) {
		mAudioMgr = audioMgr;
		mService = playerIF;

		if (main.hasAds()) {
			mAds = (FrameLayout) view.findViewById(R.id.volume_ads_layout);
			main.setAds(mAds, 2, true);
		}

		// The bars are looked up and themed only when the view is new; the text views and the reset
		// button are looked up again on every call.
		if (mMusicBar != view.findViewById(R.id.musicVolume)) {
			mMusicBar = (SeekBar) view.findViewById(R.id.musicVolume);
			mPlayerBar = (SeekBar) view.findViewById(R.id.playerVolume);
			mBalanceBar = (SeekBar) view.findViewById(R.id.balance);
			Theme.setSeekbarColor(res, mMusicBar);
			Theme.setSeekbarColor(res, mPlayerBar);
			Theme.setSeekbarColor(res, mBalanceBar);
		}

		mMusicText = (TextView) view.findViewById(R.id.musicValue);
		mPlayerText = (TextView) view.findViewById(R.id.playerValue);
		mBalanceText = (TextView) view.findViewById(R.id.balanceValue);
		mResetBalanceBtn = (Button) view.findViewById(R.id.reset_balance);

		Theme.setTextColor(mMusicText, Theme.TYPE_NORMAL);
		Theme.setTextColor(mPlayerText, Theme.TYPE_NORMAL);
		Theme.setTextColor(mBalanceText, Theme.TYPE_NORMAL);

		mResetBalanceBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Acts only when the balance is off-center; progress 100 is the middle of the 0 to
				// 200 bar.
				if (mBalance != 0 && (mService != null && mBalanceBar != null)) {
					mBalance = 0;
					mBalanceBar.setProgress(100);
					mService.setBalance(mBalance);
					setBalanceText(100);
				}
			}});

		Theme.setTextColor((TextView) view.findViewById(R.id.musicLabel), Theme.TYPE_NORMAL);
		Theme.setTextColor((TextView) view.findViewById(R.id.playerLabel), Theme.TYPE_NORMAL);
		Theme.setTextColor((TextView) view.findViewById(R.id.balanceLabel), Theme.TYPE_NORMAL);

		Theme.setTextColor((TextView) view.findViewById(R.id.balanceL), Theme.TYPE_NORMAL);
		Theme.setTextColor((TextView) view.findViewById(R.id.balanceR), Theme.TYPE_NORMAL);

		mMusicVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		mMusicVolumeMax = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The bar's max equals the stream's max index, so progress is the stream volume itself.
		mMusicBar.setMax(mMusicVolumeMax);

		// Rereads the stream volume only when a service was passed; the next line shows the text
		// in every case.
		setMusicVolume();

		setMusicText();

		mMusicBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					if (mAudioMgr != null) {
						mMusicVolume = progress;
						// Flags of 0 ask the system to show no volume UI and play no sound.
						mAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
						setMusicText();
					}
				}
			}

			@Override public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		setPlayerVolume(playerIF);
		setBalance(playerIF);
	}

	private void setPlayerVolume(final PlayerService.PlayerIF playerIF) {
		mPlayerVol = playerIF.getVolume();
		mbGetVolume = true;

		mPlayerBar.setMax(100);
		// For example, a player volume of 0.7 becomes progress 70 and the text 70/100.
		int volume = (int)(mPlayerVol * 100);
		mPlayerBar.setProgress(volume);
		setPlayerText(volume);

		mPlayerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					mPlayerVol = (float)progress / 100;
					// The check uses the field, so after clear the captured playerIF is no longer
					// called.
					if (mService != null) {
						playerIF.setVolume(mPlayerVol);
					}
					setPlayerText(progress);
				}
			}

			@Override public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}

	private void setPlayerText(int volume) {
		mPlayerText.setText(volume + "/100");
	}

	private void setBalance(final PlayerService.PlayerIF playerIF) {
		mBalance = playerIF.getBalance();
		mBalanceBar.setMax(200);
		// For example, a balance of -0.25 gives progress 75, which is shown as -25.
		int progress = (int)(mBalance * 100) + 100;
		mBalanceBar.setProgress(progress);
		setBalanceText(progress);
		mBalanceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					mBalance = (float)(progress - 100) / 100;
					if (mService != null) {
						playerIF.setBalance(mBalance);
					}
					setBalanceText(progress);
				}
			}

			@Override public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}

	private void setBalanceText(int progress) {
		mBalanceText.setText(String.valueOf(progress - 100));
	}

	public void setMusicVolume() {
		// Does nothing until setUi has stored the audio manager, bar and service, and nothing
		// after clear.
		if (mAudioMgr != null && mMusicBar != null && mService != null) {
			mMusicVolume = mAudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			mMusicBar.setProgress(mMusicVolume);
			setMusicText();
		}
	}

	private void setMusicText() {
		mMusicText.setText(mMusicVolume + "/" + mMusicVolumeMax);
	}

	public void updateAds(MainActivity main) {
		if (mAds != null) {
			main.setAds(mAds, 2, true);
		}
	}
	/**
	 * Nulls mAds so a later updateAds does nothing until setUi finds the ad layout again.
	 */
	public void destroyAds(MainActivity main) {
		if (mAds != null) {
			main.destroyAds(mAds);
			mAds = null;
		}
	}
}
