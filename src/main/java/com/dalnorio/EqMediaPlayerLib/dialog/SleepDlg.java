/*
 * Sets, shows or cancels the player's sleep timer through PlayerService.PlayerIF. mSleepTime holds
 * minutes, with -1 meaning not yet read; the service arrives through MainActivity's listener while
 * the dialog is resumed, and getService then reads any running timer and builds the UI. With no
 * timer running, a seek bar and step buttons pick 0 to MAX_TIME minutes; with one running, they
 * are hidden and OK becomes a stop button showing the time left. OK passes the result to setSleep.
 */
package com.dalnorio.EqMediaPlayerLib.dialog;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalnorio.EqMediaPlayerLib.MainActivity;
import com.dalnorio.EqMediaPlayerLib.PlayerService;
import com.dalnorio.EqMediaPlayerLib.R;
import com.dalnorio.EqMediaPlayerLib.Theme;

public class SleepDlg extends DialogBase implements MainActivity.GetServiceListener{

	private PlayerService.PlayerIF mService;
	private SeekBar mSeekBar;
	private TextView mTextView;
	private TextView mSleepingText;
	private ImageButton mPrevBtn;
	private ImageButton mNextBtn;
	private Resources mRes;

	/**
	 * Upper limit in minutes, 300 being five hours; the seek bar and the step buttons both stop at
	 * it.
	 */
	private final int MAX_TIME = 300;
	private boolean mbSleeping = false;
	/**
	 * Minutes chosen or left; -1 until getService loads it from the service.
	 */
	private long mSleepTime = -1;
	
	/**
	 * Reused by getTimeText so each refresh avoids allocating a new builder.
	 */
	private StringBuilder mBuilder = new StringBuilder();
	
	private static SleepDlg sDlg = null;

	public static SleepDlg newInstance() {
		if (sDlg != null) {
			try {
				sDlg.dismissAllowingStateLoss();
			} catch (Exception e) {
			}
		}
		sDlg = new SleepDlg();
		return sDlg;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (sDlg == this)
			sDlg = null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putLong("time", mSleepTime);
		savedInstanceState.putBoolean("sleeping", mbSleeping);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A running timer's minutes are not restored but left at -1, so getService reads them
		// fresh; only a pick made while no timer ran is kept across recreation.
		mSleepTime = -1;

		if (savedInstanceState != null) {
			mbSleeping = savedInstanceState.getBoolean("sleeping");
			if (!mbSleeping) {
				mSleepTime = savedInstanceState.getLong("time");
			}
		}
	}
	
	@Override
	protected void setBuilder(AlertDialog.Builder builder) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.sleep, null);

		mSeekBar = (SeekBar) view.findViewById(R.id.sleep_bar);
		mTextView = (TextView) view.findViewById(R.id.timeText);
		mSleepingText = (TextView) view.findViewById(R.id.sleepingText);
		mRes = getResources();
		Theme.setSeekbarColor(mRes, mSeekBar);
		Theme.setTextColor(mTextView, Theme.TYPE_NORMAL);
		Theme.setTextColor(mSleepingText, Theme.TYPE_NORMAL);
		
		mPrevBtn = (ImageButton) view.findViewById(R.id.prev);
		mNextBtn = (ImageButton) view.findViewById(R.id.next);
		Theme.setImageButtonColor(mRes, mPrevBtn);
		Theme.setImageButtonColor(mRes, mNextBtn);
		
		builder.setTitle(R.string.sleep).setView(view);

		setPositiveButton(builder, android.R.string.ok);
		setNegativeButton(builder, android.R.string.cancel);
	}
		
	@Override
	protected boolean onClicked(boolean bOkBtn) {
		if (bOkBtn) {
			if (!isAdded() || mService == null) {
				return false;
			}
			
			// While a timer runs, OK is labelled as stop and sends 0 rather than the remaining
			// minutes.
			if (mbSleeping) {
				mSleepTime = 0;
			}
			if (mService != null) {
				mService.setSleep(mSleepTime);
			}
		}
		return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// OK stays off until setUi or setPrevNextBtn enables it; the window is widened to full
		// width for the seek bar.
		mOkBtn.setEnabled(false);
		WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		getDialog().getWindow().setAttributes(lp);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		FragmentActivity activity = getActivity();
		// Registered only while resumed and removed in onPause, which also drops mService, so a
		// click after pausing returns early.
		if (activity != null && activity instanceof MainActivity) {
			((MainActivity)activity).registGetServiceListener(this);
		}
	}
	
	@Override
	public void getService(PlayerService.PlayerIF s) {
		mService = s;
		if (mService == null) {
			dismissAllowingStateLoss();
		} else {
			// Only the first service callback reads the timer; later ones keep the user's pick.
			// getSleepTime is treated as an uptime deadline in milliseconds: one lying 150000 ms
			// ahead truncates to 2 minutes.
			if (mSleepTime == -1) {
				mSleepTime = 0;
				mbSleeping = false;
				long time = mService.getSleepTime();
				if (time > 0) {
					mbSleeping = true;
					mSleepTime = ((time - SystemClock.uptimeMillis()) / 60 / 1000);
				}
			}
			setUi();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof MainActivity) {
			((MainActivity)activity).unregistGetServiceListener(this);
		}
		mService = null;
	}
	
	private void setUi() {
		// Running-timer mode: only the time-left text and the stop button are shown.
		if (mbSleeping) {
			mSeekBar.setVisibility(View.GONE);
			mPrevBtn.setVisibility(View.GONE);
			mNextBtn.setVisibility(View.GONE);
			mTextView.setVisibility(View.GONE);
			mOkBtn.setText(R.string.sleep_stop);
			mOkBtn.setEnabled(true);
			mSleepingText.setVisibility(View.VISIBLE);
			mSleepingText.setText(String.format(getString(R.string.sleep_left), getTimeText()));
		} else {
			mSeekBar.setMax(MAX_TIME);
			mSeekBar.setProgress((int) mSleepTime);
			// Only user drags update mSleepTime; setProgress calls from the step buttons report
			// fromUser as false and are handled in onClickPrevNext.
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onStopTrackingTouch(SeekBar seekBar) {
					setTimeText();
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						mSleepTime = progress;
						setTimeText();
					}
				}
			});
			
			setTimeText();
			
			mPrevBtn.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					onClickPrevNext(false);
				}
			});
			
			mNextBtn.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					onClickPrevNext(true);
				}
			});
		}
	}
	
	private String getTimeText() {
		mBuilder.setLength(0);
		// Splits minutes into hours and minutes: 125 gives "2" with the hour text then " 5" with
		// the minute text, and 60 gives the hour part alone.
		int hour = (int)(mSleepTime / 60);
		int min = (int)(mSleepTime % 60);
		if (hour > 0) {
			mBuilder.append(hour).append(getText(R.string.sleep_hour));
		}
		if (min > 0) {
			if (mBuilder.length() > 0) {
				mBuilder.append(" ");
			}
			mBuilder.append(min).append(getText(R.string.sleep_min));
		}
		// Zero minutes would leave the text empty, so it falls back to "0" with the minute suffix.
		if (mBuilder.length() == 0) {
			mBuilder.append(min).append(getText(R.string.sleep_min));
		}
		
		return mBuilder.toString();
	}
	
	private void setTimeText() {
		mTextView.setText(getTimeText());
		setPrevNextBtn();
	}
	
	private void setPrevNextBtn() {
        // Previous and OK are enabled only above zero, so a zero-minute timer cannot be confirmed;
        // disabled buttons are dimmed to alpha 119 against 255 when active.
        if (mSleepTime > 0) {
        	mPrevBtn.setEnabled(true);
			mPrevBtn.setImageResource(R.drawable.nav_prev);
			Theme.setAlpha(mPrevBtn, 255);
			Theme.setImageButtonColor(mRes, mPrevBtn);
			mOkBtn.setEnabled(true);
        } else {
        	mPrevBtn.setEnabled(false);
			mPrevBtn.setImageResource(R.drawable.nav_prev);
			Theme.setAlpha(mPrevBtn, 119);
			Theme.setImageButtonColor(mRes, mPrevBtn);
        	mOkBtn.setEnabled(false);
        }
        
        if (mSleepTime < MAX_TIME) {
        	mNextBtn.setEnabled(true);
			mNextBtn.setImageResource(R.drawable.nav_next);
			Theme.setImageButtonColor(mRes, mNextBtn);
			Theme.setAlpha(mNextBtn, 255);
        } else {
        	mNextBtn.setEnabled(false);
			mNextBtn.setImageResource(R.drawable.nav_next);
			Theme.setAlpha(mNextBtn, 119);
			Theme.setImageButtonColor(mRes, mNextBtn);
        }
	}
	
	/**
	 * Steps one minute, clamped to 0..MAX_TIME, then moves the seek bar to match; the isAdded
	 * check skips clicks once the dialog is detached.
	 */
	private void onClickPrevNext(boolean bNext) {
		if (isAdded()) {
			if (bNext) {
				mSleepTime++;
				if (mSleepTime > MAX_TIME) {
					mSleepTime = MAX_TIME;
				}
			} else {
				mSleepTime--;
				if (mSleepTime < 0) {
					mSleepTime = 0;
				}
			}
			
			mSeekBar.setProgress((int)mSleepTime);
			setTimeText();
		}
	}
}
