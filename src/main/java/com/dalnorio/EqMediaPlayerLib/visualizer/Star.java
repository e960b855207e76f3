/*
 * Draws a small near-white dot that drifts slowly and respawns at a random spot once it leaves the
 * canvas; larger stars are more opaque and blurred.
 */
package com.dalnorio.EqMediaPlayerLib.visualizer;

import android.graphics.BlurMaskFilter;
import android.graphics.Paint;

public class Star extends BgBase {
	private final int SPEED_DIVISION = 4;

	Star(int canvasWidth, int canvasHeight) {
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);
		recycle(true, canvasWidth, canvasHeight);
	}

	private void recycle(boolean bInit, int canvasWidth, int canvasHeight) {
		// Placements are random over the whole canvas; speeds of -5 to 4 on each axis can both be
		// 0, which leaves a star in place.
		x = randRange(0, canvasWidth);
		y = randRange(0, canvasHeight);
		xSpeed = randRange(-5, 5);
		ySpeed = randRange(-5, 5);
		radius = randRange(2, 6);
		// Each channel is 220 to 255; the alpha given here is replaced by the radius-based alpha
		// below.
		mPaint.setARGB(0xFF, randRange(220, 256), randRange(220, 256), randRange(220, 256));

		switch ((int) radius) {
		case 2:
			mPaint.setAlpha(randRange(60, 90));
			break;
		case 3:
			mPaint.setAlpha(randRange(90, 120));
			break;
		case 4:
			mPaint.setAlpha(randRange(120, 150));
			break;
		case 5:
			mPaint.setAlpha(randRange(150, 180));
			break;
		default:
			mPaint.setAlpha(randRange(180, 210));
			break;
		}

		// Only radius 4 or 5 blurs, by radius/4 + 2: 3 for radius 4 and 3.25 for 5.
		if (radius > 3) {
			mPaint.setMaskFilter(new BlurMaskFilter((radius / 4) + 2, BlurMaskFilter.Blur.NORMAL));
		} else {
			mPaint.setMaskFilter(null);
		}
	}

	@Override
	public void update(double framesPerSecond, int canvasWidth, int canvasHeight) {
		double pixelsPerFrame = (ySpeed / framesPerSecond) * Math.log(radius);
		y += pixelsPerFrame / SPEED_DIVISION;
		pixelsPerFrame = (xSpeed / framesPerSecond) * Math.log(radius);
		x += pixelsPerFrame / SPEED_DIVISION;
		if (needRecycle(canvasWidth, canvasHeight)) {
			recycle(false, canvasWidth, canvasHeight);
		}
	}

	public static int getNum() {
		return 250;
	}
}
