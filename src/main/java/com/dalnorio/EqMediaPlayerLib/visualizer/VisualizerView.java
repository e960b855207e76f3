/*
 * Draws an FFT spectrum as a row of vertical bars, with an optional squashed mirror image below.
 * Colours, line width, blur and reflection settings are read from default shared preferences once,
 * at construction. updateVisualizer turns each capture into bar magnitudes and requests a redraw.
 * onDraw turns them into line segments and paints them with gradient shaders, which are rebuilt
 * only when the size changes.
 */
package com.dalnorio.EqMediaPlayerLib.visualizer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;

import com.dalnorio.EqMediaPlayerLib.PrefUtils;

public class VisualizerView extends View {
    private byte[] mBytes;
    private Rect mRect = new Rect();
    private int mWidth = 0;
    private int mHeight = 0;
    private float[] mPoints;
    private Paint mForePaint = new Paint();
    private Paint mReflectPaint = new Paint();
    /**
     * Number of bars. updateVisualizer reads FFT bytes up to index 2 * 48 - 1, so each capture
     * must hold at least 96 bytes.
     */
    private int mSpectrumNum = 48;
    private int mStartColor;
    private int mEndColor;
    private int mCenterColor;
    private int mReflectionMode = 0;
    private int mReflectionAlpha = 255;
    private float mLineWidth = 8; 
    private boolean mbEnabledCenterColor;
    private boolean mbHorizontalGradient = false;
    /**
     * Set by clear and reset by the next onDraw, which paints black and returns. mBytes is kept,
     * so a later redraw shows the last spectrum again.
     */
    private boolean mbClear = false;
    private SharedPreferences mPref;
    
    public VisualizerView(Context context) {
        super(context);
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
        init();
    }
    
    @SuppressLint("NewApi")
    private void init() {
    	mBytes = null;
    	// BlurMaskFilter is not drawn on hardware-accelerated canvases, so the view uses a
    	// software layer where layer types exist.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		setLayerType(View.LAYER_TYPE_SOFTWARE, null );
    	}
    	mbHorizontalGradient = PrefUtils.getGradientOrientation(mPref) == 1;
    	mStartColor = PrefUtils.getColor(mPref, true);
    	mEndColor = PrefUtils.getColor(mPref, false);
    	mCenterColor = PrefUtils.getCenterColor(mPref);
    	mReflectionMode = PrefUtils.getReflection(mPref);
    	mReflectionAlpha = PrefUtils.getReflectionAlpha(mPref);
    	mLineWidth = PrefUtils.getLineWidth(mPref);
    	mbEnabledCenterColor = PrefUtils.isEnabledCenterColor(mPref);
    	mForePaint.setStrokeWidth(mLineWidth);
		mForePaint.setAntiAlias(true);
		mReflectPaint.setAntiAlias(true);
		mReflectPaint.setColor(Color.RED);
		mReflectPaint.setStrokeWidth(mLineWidth);

		int blur = PrefUtils.getBlurValue(mPref);
		// BlurMaskFilter rejects a radius of zero, so 1 is the smallest radius used.
		if (blur == 0) {
			blur = 1;
		}
		int blurstyle = PrefUtils.getBlurType(mPref);
		switch (blurstyle) {
		case 0:
			mForePaint.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL));
			break;
		case 1:
			mForePaint.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.INNER));
			break;
		case 2:
			mForePaint.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.OUTER));
			break;
		// Type 3 leaves the bars unblurred; any unknown type falls back to normal blur.
		case 3:
			break;
		default:
			mForePaint.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL));
			break;
		}
		mReflectPaint.setMaskFilter(mForePaint.getMaskFilter());
    }

    public void updateVisualizer(byte[] fft) {
        byte[] model = new byte[fft.length / 2 + 1];

        // Index 0 is taken alone. Each later bar is the hypotenuse of a byte pair starting at
        // index 2. The byte cast wraps large magnitudes: hypot(100, 100) = 141 becomes -115.
        model[0] = (byte) Math.abs(fft[0]);
        int j = 2;
        for (int i = 1; i < mSpectrumNum; ) {
            model[i] = (byte) Math.hypot(fft[j], fft[j + 1]);
            j += 2;
            i++;
        }
        mBytes = model;
        invalidate();
    }
    
    public void clear() {
    	mbClear = true;
    	invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mbClear) {
        	mbClear = false;
        	canvas.drawColor(Color.BLACK);
        	return;
        }
        if (mBytes == null) {
            return;
        }

        // Four floats per bar (x0, y0, x1, y1) for drawLines. The buffer is reused and is
        // reallocated only when a larger model arrives.
        if (mPoints == null || mPoints.length < mBytes.length * 4) {
            mPoints = new float[mBytes.length * 4];
        }
        
		final int fillwidth = getWidth();
		final int fillheight = getHeight();
		mRect.set(0, 0, fillwidth, fillheight);
		// Each bar gets an equal slot, and the baseline sits at 60% of the height. v scales a
		// value of 128 to about 75% of the baseline, with at least one pixel per unit. For 960 by
		// 800 pixels: w = 20, h = 480, v = 360 / 128 = 2.
		int w = mRect.width() / mSpectrumNum;
		int h = (int) (mRect.height() * 0.6f);
		int v = (int) ((h * 0.75f)/128);
		if (v < 1) {
			v = 1;
		}
		final int centerX = (int) (getMeasuredWidth() * 0.6f);
		final int centerY = (int) (getMeasuredHeight() * 0.6f);
		
		// The gradients depend only on the width and the baseline. A vertical one spans the top
		// half of the bar area, and MIRROR tiling repeats it reflected.
		if (mWidth != fillwidth || mHeight != h) {
			mWidth = fillwidth;
			mHeight = h;
			int[] lingrad_color;
			if (mbEnabledCenterColor) {
				lingrad_color = new int[] { mStartColor, mCenterColor, mEndColor };
			}
			else {
				lingrad_color = new int[] { mStartColor, mEndColor };
			}
			
			if (mbHorizontalGradient) {
				mForePaint.setShader(new LinearGradient(0, 0, mWidth, 0, lingrad_color, null, Shader.TileMode.MIRROR));
			}
			else {
				mForePaint.setShader(new LinearGradient(0, 0, 0, h * 0.5f, lingrad_color, null, Shader.TileMode.MIRROR));
			}
			if (mReflectionMode > 0) { 
				int start = Color.argb(mReflectionAlpha, Color.red(mStartColor), Color.green(mStartColor), Color.blue(mStartColor));
				int end = Color.argb(mReflectionAlpha, Color.red(mEndColor), Color.green(mEndColor), Color.blue(mEndColor));
				int[] reflect_color;
				if (mbEnabledCenterColor) {
					int center = Color.argb(mReflectionAlpha, Color.red(mCenterColor), Color.green(mCenterColor), Color.blue(mCenterColor));
					reflect_color = new int[] { start, center, end };
				}
				else {
					reflect_color = new int[] { start, end };
				}
				if (mbHorizontalGradient) {
					mReflectPaint.setShader(new LinearGradient(0, 0, fillwidth, 0, reflect_color, null, Shader.TileMode.MIRROR));
				}
				else {
					mReflectPaint.setShader(new LinearGradient(0, 0, 0, h * 0.5f, reflect_color, null, Shader.TileMode.MIRROR));
				}
			}
		}

        for (int i = 0; i < mSpectrumNum; i++) {
            // A negative entry is a magnitude wrapped by the byte cast, so it is drawn at full
            // height 127. The change is written back into mBytes.
            if (mBytes[i] < 0) {
                mBytes[i] = 127;
            }
            final int xi = w * i + (w / 2);
            mPoints[i*4] = xi;
            mPoints[i*4+1] = h;
            mPoints[i*4+2] = xi;
            // Bars rise from the baseline: with h = 480 and v = 2, a value of 100 reaches y = 280.
            // Tops above the view are clamped to 0.
            mPoints[i*4+3] = h - (mBytes[i] * v);
            if (mPoints[i*4+3] < 0) {
            	mPoints[i*4+3] = 0;
            }
        }
        canvas.drawLines(mPoints, mForePaint);
        if (mReflectionMode > 0) {
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			float scale = -0.7f;
			// The copy is flipped about the 60% line and squashed to 30% for mode 1, 50% for mode
			// 2 and 70% otherwise. restore keeps this transform from affecting later drawing.
			if (mReflectionMode == 1) {
				scale = -0.3f;
			}
			else if (mReflectionMode == 2) {
				scale = -0.5f;
			}
			canvas.scale(1.0f, scale, centerX, centerY);
			canvas.drawLines(mPoints, mReflectPaint);
			canvas.restore();
		}
    }
}
