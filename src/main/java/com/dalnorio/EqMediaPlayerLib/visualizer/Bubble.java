/*
 * Draws a blurred, translucent bubble that rises at a random slant and respawns at the bottom edge
 * once it leaves the canvas; its colour follows Theme.sColor.
 */
package com.dalnorio.EqMediaPlayerLib.visualizer;

import android.graphics.BlurMaskFilter;
import android.graphics.Paint;

import com.dalnorio.EqMediaPlayerLib.Theme;

public class Bubble extends BgBase {
	private final int SPEED_DIVISION = 2;

	Bubble(int canvasWidth, int canvasHeight) {
		mPaint = new Paint();
		mPaint.setDither(true);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);
		recycle(true, canvasWidth, canvasHeight);
	}

	private void recycle(boolean bInit, int canvasWidth, int canvasHeight) {
		if (bInit) {
			// The first placement scatters bubbles over the whole height; later ones start at the
			// bottom edge.
			y = randRange(0, canvasHeight);
		} else {
			y = canvasHeight;
		}
		xSpeed = randRange(-5, 5);
		// ySpeed is -15 to -6, so bubbles always move up; xSpeed is -5 to 4 and the radius 30 to
		// 69.
		ySpeed = randRange(-15, -5);
		x = randRange(0, canvasWidth);
		radius = randRange(30, 70);

		int[] gradientColors = getGradientColor(Theme.sColor);
		mPaint.setColor(gradientColors[1]);
		// setColor also sets alpha, so the random alpha of 40 to 79 must come after it.
		mPaint.setAlpha(randRange(40, 80));

		if (radius > 1) {
			mPaint.setMaskFilter(new BlurMaskFilter(radius / 8, BlurMaskFilter.Blur.NORMAL));
		} else {
			mPaint.setMaskFilter(null);
		}
	}

	@Override
	public void update(double framesPerSecond, int canvasWidth, int canvasHeight) {
		// Speed is scaled by the log of the radius and divided by the frame rate: ySpeed -10 at 20
		// fps with radius 50 moves about -0.5 × 3.91 / 2 ≈ -0.98 px per frame.
		double pixelsPerFrame = (ySpeed / framesPerSecond) * Math.log(radius);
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

	private int[] getGradientColor(int color) {
		int[] gradientColors = new int[2];
		switch (color) {
		case Theme.GREEN:
			gradientColors[0] = 0xFFE8F5E9; // 強調：薄
			gradientColors[1] = 0xFFA5D6A7; // 強調：濃
			break;
		case Theme.PINK:
			gradientColors[0] = 0xFFFCE4EC;
			gradientColors[1] = 0xFFF48FB1;
			break;
		case Theme.YELLOW:
			gradientColors[0] = 0xFFFFF8E1;
			gradientColors[1] = 0xFFFFE082;
			break;
		case Theme.RED:
			gradientColors[0] = 0xFFFFEBEE;
			gradientColors[1] = 0xFFEF9A9A;
			break;
		case Theme.PURPLE:
			gradientColors[0] = 0xFFF3E5F5;
			gradientColors[1] = 0xFFCE93D8;
			break;
		case Theme.ORANGE:
			gradientColors[0] = 0xFFFFF3E0;
			gradientColors[1] = 0xFFFFCC80;
			break;
		default:
			gradientColors[0] = 0xFFE3F2FD; // 強調：薄
			gradientColors[1] = 0xFF90CAF9; // 強調：濃
			break;
		}
		return gradientColors;
	}
}
