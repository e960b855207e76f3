/*
 * Gives the same rising, blurred bubble motion as Bubble, but paints with a fixed three-colour
 * horizontal gradient instead of a theme colour.
 */
package com.dalnorio.EqMediaPlayerLib.visualizer;

import android.graphics.BlurMaskFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

public class BubbleGradient extends BgBase {
	private final int SPEED_DIVISION = 2;
	private static final int[] sColors = { 0xFF00D2FD, 0xFFE2FF09, 0xFFFF4701 };

	BubbleGradient(int canvasWidth, int canvasHeight) {
		mPaint = new Paint();
		mPaint.setDither(true);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);
		recycle(true, canvasWidth, canvasHeight);
	}

	private void recycle(boolean bInit, int canvasWidth, int canvasHeight) {
		if (bInit) {
			y = randRange(0, canvasHeight);
		} else {
			y = canvasHeight;
		}
		xSpeed = randRange(-5, 5);
		ySpeed = randRange(-15, -5);
		x = randRange(0, canvasWidth);
		radius = randRange(30, 70);

		// The gradient spans x from 0 to the canvas width in canvas coordinates with evenly spaced
		// stops, so a bubble's colour depends on where it sits across the screen; it is rebuilt on
		// each respawn with the current width.
		mPaint.setShader(new LinearGradient(0, 0, canvasWidth, 0, sColors, null, Shader.TileMode.MIRROR));
		mPaint.setAlpha(randRange(40, 80));

		if (radius > 1) {
			mPaint.setMaskFilter(new BlurMaskFilter(radius / 8, BlurMaskFilter.Blur.NORMAL));
		} else {
			mPaint.setMaskFilter(null);
		}
	}

	@Override
	public void update(double framesPerSecond, int canvasWidth, int canvasHeight) {
		double pixelsPerFrame = (ySpeed / framesPerSecond) * Math.log(radius);
		// Moves by (speed / fps) × ln(radius) / 2, as in Bubble.
		y += pixelsPerFrame / SPEED_DIVISION;
		pixelsPerFrame = (xSpeed / framesPerSecond) * Math.log(radius);
		x += pixelsPerFrame / SPEED_DIVISION;
		if (needRecycle(canvasWidth, canvasHeight)) {
			recycle(false, canvasWidth, canvasHeight);
		}
	}

	public static int getNum() {
		return 20;
	}
}
