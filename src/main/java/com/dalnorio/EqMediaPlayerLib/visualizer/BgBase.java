/*
 * Base for background shapes drawn as circles, holding position, radius, speeds and paint;
 * subclasses move them and respawn them once they are off the canvas.
 */
package com.dalnorio.EqMediaPlayerLib.visualizer;

import android.graphics.Canvas;
import android.graphics.Paint;

abstract public class BgBase {
	protected Paint mPaint;
	protected float x, y, radius;
	protected int xSpeed, ySpeed;

	/**
	 * For max above min the result lies in [min, max): randRange(-5, 5) gives -5 to 4.
	 */
	protected static int randRange(final int min, final int max) {
		final int range = max - min;
		final double newRandNum = Math.ceil(Math.random() * 1000000) % range;
		return (int) newRandNum + min;
	}

	protected boolean needRecycle(int canvasWidth, int canvasHeight) {
		// The top edge allows 20 extra pixels before a shape counts as gone.
		return ((y + radius) <= -20) || ((y - radius) >= canvasHeight) || ((x + radius) <= 0)
				|| ((x - radius) >= canvasWidth);
	}

	abstract public void update(double framesPerSecond, int canvasWidth, int canvasHeight);

	public void draw(Canvas canvas) {
		canvas.drawCircle(x, y, radius, mPaint);
	}
}
