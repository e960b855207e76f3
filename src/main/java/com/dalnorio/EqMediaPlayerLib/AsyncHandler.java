/*
 * Runs posted jobs one at a time, in posting order, on a single background thread that starts when
 * the class loads and is never stopped here.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background looper for short jobs that must not run on the main thread (the widget updates).
 */
public final class AsyncHandler {
	private static final HandlerThread sThread = new HandlerThread("AsyncHandler");
	private static final Handler sHandler;

	static {
		sThread.start();
		sHandler = new Handler(sThread.getLooper());
	}

	private AsyncHandler() {
	}

	public static void post(Runnable r) {
		sHandler.post(r);
	}
}
