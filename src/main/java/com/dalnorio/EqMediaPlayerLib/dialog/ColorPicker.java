/*
 * Draws a hue ring around a filled disc in the current colour and turns touches on the ring into a
 * fully saturated, full-brightness colour. onSizeChanged builds the ring's shader and stroke width
 * from the view size. onDraw paints both circles. onTouchEvent maps the angle of the touch to a
 * hue and stores it through setColor, which redraws the disc.
 */
package com.dalnorio.EqMediaPlayerLib.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hue ring around a disc showing the current colour. A touch on the ring picks the fully
 * saturated, full-brightness colour of the hue under the finger (0 degrees = red at the right,
 * going clockwise); touches in the disc are ignored.
 */
public class ColorPicker extends View {
	// hues 0, 60, ..., 360 as the sweep goes round
	private static final int[] HUES = {
		0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000
	};
	private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int mPreferredSize;
	private int mColor;

	public ColorPicker(Context context) {
		super(context);
		// 240 dp converted to pixels; onMeasure asks for this size and resolveSize lets the
		// parent's spec override it.
		mPreferredSize = (int)(240 * context.getResources().getDisplayMetrics().density);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mCenterPaint.setStyle(Paint.Style.FILL);
	}

	public void setColor(int color) {
		mColor = color;
		invalidate();
	}

	public int getColor() {
		return mColor;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(mPreferredSize, widthMeasureSpec), resolveSize(mPreferredSize, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The gradient is centred on the view and its positions are null, so the seven colours are
		// spread evenly round the circle. It starts at the right, which matches the angles
		// onTouchEvent computes.
		mRingPaint.setShader(new SweepGradient(w / 2f, h / 2f, HUES, null));
		mRingPaint.setStrokeWidth(getRadius() / 4f);
	}

	private float getRadius() {
		return Math.min(getWidth(), getHeight()) / 2f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = getRadius();
		// A stroke of r/4 centred on r - r/8 covers radii 3r/4 to r; for r = 120 the ring spans 90
		// to 120 px and the disc reaches 60.
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r - r / 8f, mRingPaint);
		mCenterPaint.setColor(mColor);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r / 2f, mCenterPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = event.getX() - getWidth() / 2f;
		float dy = event.getY() - getHeight() / 2f;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only a press inside the disc (radius r/2) is refused. Returning false there means no
			// MOVE or UP of that gesture reaches this view.
			if (Math.sqrt(dx * dx + dy * dy) < getRadius() / 2f) {
				return false;
			}
			// fall through
		case MotionEvent.ACTION_MOVE:
			// atan2 on screen axes, where y grows downward, increases clockwise. A touch straight
			// below the centre gives 90 and one straight above gives -90, which is then wrapped to
			// 270.
			float hue = (float)Math.toDegrees(Math.atan2(dy, dx));
			if (hue < 0) {
				hue += 360f;
			}
			setColor(Color.HSVToColor(new float[] { hue, 1f, 1f }));
			return true;
		case MotionEvent.ACTION_UP:
			return true;
		}
		return super.onTouchEvent(event);
	}
}
