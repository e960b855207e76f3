/*
 * Animates a background of moving shapes on its own drawing thread, started by surfaceCreated and
 * paced to about 20 frames a second. Each draw clears the canvas to black and builds the shape
 * array on first use or after changeType. It then updates and draws every shape. surfaceDestroyed
 * sets mbDestroyed and clears mThread, which ends the loop. mLock guards the flags shared with the
 * UI thread, and frame keeps a measured rate that scales shape speed.
 */
package com.dalnorio.EqMediaPlayerLib.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class BackgroundSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	private Paint mBGPaint;
	static final long FPS = 20;
	static final long FRAME_TIME = (1000 / FPS); // 50

	/**
	 * Set by changeType and consumed by draw, which rebuilds the shapes on its next frame.
	 */
	private boolean mbNeedChanged = false;
	private Object mLock = new Object();

	private boolean mbDestroyed = true;
	private SurfaceHolder mHolder;
	private Thread mThread;
	private int mType;
	private BgBase[] mCollections;

	// For FPS
	private int mFrameCount = 0;
	private long mStartTime = 0;
	private double mAvgFPS = 0;

	public BackgroundSurfaceView(Context context, int type) {

		super(context);
		mHolder = getHolder();
		mHolder.setFormat(PixelFormat.RGBA_8888);
		mHolder.addCallback(this);

		mType = type;
		mbNeedChanged = false;
	}

	public void changeType(int type) {
		if (mType != type) {
			mType = type;
			synchronized (mLock) {
				mbNeedChanged = true;
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (mLock) {
			mbDestroyed = false;
		}
		mThread = new Thread(this);
		mThread.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (mLock) {
			mbDestroyed = true;
		}
		mThread = null;
	}

	private long frameStart;
	private long frameEnd;

	@Override
	public void run() {
		mBGPaint = new Paint();
		mBGPaint.setColor(Color.BLACK);
		mBGPaint.setStyle(Paint.Style.FILL);

		// A thread left behind by a destroyed surface stops once a new one has taken over.
		while (mThread == Thread.currentThread()) {
			frameStart = System.currentTimeMillis();
			if (!draw()) {
				break;
			}
			frameEnd = System.currentTimeMillis();
			// Sleeps for what is left of the 50 ms frame: a draw taking 12 ms is followed by 38 ms
			// of sleep, and a draw of 50 ms or more by none.
			if ((frameEnd - frameStart) < FRAME_TIME) {
				try {
					Thread.sleep(FRAME_TIME - (frameEnd - frameStart));
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private boolean draw() {
		boolean bSuccess = false;
		Canvas canvas = null;
		// The canvas is locked under mLock so the surface cannot be destroyed meanwhile
		synchronized (mLock) {
			if (mbDestroyed) {
				return bSuccess;
			}

			try {
				canvas = mHolder.lockCanvas();
			} catch (Exception e) {
				return bSuccess;
			}
			if (canvas == null) {
				return bSuccess;
			}
		}

		canvas.drawPaint(mBGPaint);
		final int canvasWidth = canvas.getWidth();
		final int canvasHeight = canvas.getHeight();

		boolean bNeedChanged = false;
		// The flag is taken as it is read, so a changeType during the rebuild is seen next frame.
		synchronized (mLock) {
			bNeedChanged = mbNeedChanged;
			mbNeedChanged = false;
		}
		if (mCollections == null || bNeedChanged) {
			// Shapes are built with the current canvas size. A later size change does not rebuild
			// them, but each update passes the new size, so shapes respawn within it.
			createCollections(canvasWidth, canvasHeight);
		}

		final double framesPerSecond = getCurrentFPS();
		for (int i = 0; i < mCollections.length; i++) {
			mCollections[i].update(framesPerSecond, canvasWidth, canvasHeight);
			mCollections[i].draw(canvas);
		}

		try {
			// If posting throws IllegalArgumentException the frame is not counted, yet draw still
			// returns true and the loop goes on.
			mHolder.unlockCanvasAndPost(canvas);
			frame();
		} catch (IllegalArgumentException e) {
		}
		return true;
	}

	private void createCollections(int canvasWidth, int canvasHeight) {
		// Type 1 builds Bubbles, 2 builds Stars and any other value BubbleGradients, each array
		// sized by that class's getNum.
		switch (mType) {
		case 1:
			mCollections = new Bubble[Bubble.getNum()];
			for (int i = 0; i < mCollections.length; i++) {
				mCollections[i] = new Bubble(canvasWidth, canvasHeight);
			}
			break;
		case 2:
			mCollections = new Star[Star.getNum()];
			for (int i = 0; i < mCollections.length; i++) {
				mCollections[i] = new Star(canvasWidth, canvasHeight);
			}
			break;
		default:
			mCollections = new BubbleGradient[BubbleGradient.getNum()];
			for (int i = 0; i < mCollections.length; i++) {
				mCollections[i] = new BubbleGradient(canvasWidth, canvasHeight);
			}
			break;
		}
	}

	private void frame() {
		// The first posted frame only sets the start time; after that the average is refreshed
		// every two frames, so 100 ms over 2 frames gives 1000 / 50 = 20 fps.
		if (mStartTime == 0L) {
			mStartTime = SystemClock.uptimeMillis();
		} else {
			mFrameCount++;
			if (mFrameCount >= 2) {
				final long currentTime = SystemClock.uptimeMillis();
				final double elapsedTimeMillis = currentTime - mStartTime;
				mAvgFPS = 1000d / (elapsedTimeMillis / mFrameCount);
				mStartTime = currentTime;
				mFrameCount = 0;
			}
		}
	}

	private double getCurrentFPS() {
		// Readings under 10 fps, including the initial 0, fall back to the nominal 20, so shapes
		// never divide their speed by zero.
		return mAvgFPS < 10.0 ? FPS : mAvgFPS;
	}
}
