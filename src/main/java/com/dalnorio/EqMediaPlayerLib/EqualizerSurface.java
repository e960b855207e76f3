/*
 * Draws an equalizer view for four filter bands: a combined frequency-response curve on
 * log-frequency and dB axes, grid lines, and a knob with gain and frequency labels for each band.
 * setData builds a Biquad from each band's settings into the mBiquad array, which onDraw and draw
 * read. draw samples the curve by summing the calc results of the enabled bands. projectX,
 * projectY and reverseProjectX map between frequency or dB and fractions of the view, and those
 * fractions are scaled by the size recorded in onLayout. setSelectedIndex picks which knob gets
 * the selected paint, and both setters request a redraw.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class EqualizerSurface extends SurfaceView {

    private static int MIN_FREQ = 20; // must be >0
    private static int MAX_FREQ = 20000; // must be <Nyquist (SAMPLING_RATE/2)
    private static int SAMPLING_RATE = 44100;

    /**
     * Pixel size from the last onLayout; every projected position is multiplied by these, so they
     * stay zero until layout has run.
     */
    private int mWidth, mHeight;

    /**
     * Order in which bands are visited when picking the gain in onDraw and when summing the curve
     * in draw; slots 0 and 3 hold the shelves and slots 1 and 2 the peaks (see setData).
     */
    private final int[] BIQUAD_INDEXES = {1, 2, 0, 3};
    /**
     * One slot per band, null until setData fills it; draw and onDraw skip null slots.
     */
    private Biquad[] mBiquad = new Biquad[4];

    // Paints
    private final Paint mWhite;
    private final Paint mGridLines;
    private final Paint mValText;

    private final Paint mControlBarText;
    private final Paint mControlBar, mControlBarKnob;
    private final Paint mSelectedControlBarKnob;
    private final Paint mFrequencyResponseHighlight2;
    private final Paint mFrequencyResponseHighlight;


    /**
     * Band whose knob is drawn with mSelectedControlBarKnob; there is no range check, so a value
     * outside 0..3 leaves every knob unselected.
     */
    private int mSelectedIndex = 0;

    public EqualizerSurface(final Context context,
                            AttributeSet attrs) {
        super(context, attrs);

        // SurfaceView skips onDraw by default; clearing this flag makes onDraw run.
        this.setWillNotDraw(false);

        // Paint objects

        mWhite = new Paint();
        mWhite.setColor(Color.WHITE);
        mWhite.setStyle(Paint.Style.STROKE);
        mWhite.setTextSize(10);
        mWhite.setAntiAlias(true);

        mGridLines = new Paint();
        mGridLines.setColor(0x22ffffff);
        mGridLines.setStyle(Paint.Style.STROKE);

        // Copies mWhite's colour, stroke style and anti-aliasing, then uses larger text.
        mValText = new Paint(mWhite);
        mValText.setTextSize(15);

        mControlBarText = new Paint(mWhite);
        mControlBarText.setTextAlign(Align.CENTER);
        mControlBarText.setShadowLayer(2, 0, 0, 0x88bbffff);

        mControlBar = new Paint();
        mControlBar.setStyle(Paint.Style.STROKE);
        mControlBar.setColor(0x88bbffff);
        mControlBar.setAntiAlias(true);
        mControlBar.setStrokeCap(Cap.ROUND);
        mControlBar.setShadowLayer(2, 0, 0, Color.BLACK);

        mControlBarKnob = new Paint();
        mControlBarKnob.setStyle(Paint.Style.FILL);
        mControlBarKnob.setColor(Color.WHITE);
        mControlBarKnob.setAntiAlias(true);

        mSelectedControlBarKnob = new Paint();
        mSelectedControlBarKnob.setStyle(Paint.Style.FILL);
        mSelectedControlBarKnob.setAntiAlias(true);

        mFrequencyResponseHighlight = new Paint();
        mFrequencyResponseHighlight.setStyle(Paint.Style.STROKE);
        mFrequencyResponseHighlight.setStrokeWidth(6);
        mFrequencyResponseHighlight.setAntiAlias(true);

        mFrequencyResponseHighlight2 = new Paint();
        mFrequencyResponseHighlight2.setStyle(Paint.Style.STROKE);
        mFrequencyResponseHighlight2.setStrokeWidth(3);
        mFrequencyResponseHighlight2.setAntiAlias(true);

        // The two highlight paints and the selected knob get no colour in this constructor; they
        // are handed to Theme.setParametricColor.
        Theme.setParametricColor(mFrequencyResponseHighlight, mFrequencyResponseHighlight2, mSelectedControlBarKnob);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        mWidth = r - l;
        mHeight = b - t;

        // The bar width comes from a dimension resource, so it is in pixels for the current
        // screen; it sets the knob radius in onDraw and the knob glow radius below.
        float barWidth = getResources().getDimension(R.dimen.bar_width);
        mControlBar.setStrokeWidth(barWidth);

        mControlBarKnob.setShadowLayer(barWidth * 0.5f, 0, 0,
                0xffdedede);
        mSelectedControlBarKnob.setShadowLayer(barWidth * 0.5f, 0, 0,
                0xffdedede);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: the black fill comes first, then the response curve, then the grid and
        // labels over it, then the knobs on top.
        canvas.drawRGB(0, 0, 0);
        double tmpdB = 0.0;

        // After this loop, tmpdB holds the gain of the last enabled band in BIQUAD_INDEXES order,
        // or 0 if none is on.
        for (int i = 0; i < 4; i++) {
            if (mBiquad[BIQUAD_INDEXES[i]] != null) {
                if (mBiquad[BIQUAD_INDEXES[i]].mbOn) {
                    tmpdB = mBiquad[BIQUAD_INDEXES[i]].Gain;
                }
            }
        }
        // Converts dB to a linear amplitude factor, e.g. 6 dB gives about 1.995.
        double gain = Math.pow(10, tmpdB / 20);

        draw(canvas, gain);

        // Steps are 10 below 100 Hz, 100 below 1 kHz and 1000 below 10 kHz, giving lines at 20, 30
        // ... 90, 100, 200 ... 10000; the next step reaches 20000, which fails the test, so no
        // line is drawn at MAX_FREQ.
        for (int freq = MIN_FREQ; freq < MAX_FREQ; ) {
            float x = projectX(freq) * mWidth;
            canvas.drawLine(x, 0, x, mHeight - 1, mGridLines);

            if (freq < 100)
                freq += 10;
            else if (freq < 1000)
                freq += 100;
            else if (freq < 10000)
                freq += 1000;
            else
                freq += 10000;
        }

        // Nine lines from -12 to +12 dB; the axis spans ±15 dB, so all of them stay inside the
        // view. Labels read like "-12", "+0", "+3".
        for (int dB = -12; dB <= 12; dB += 3) {
            float y = projectY(dB) * mHeight;
            canvas.drawLine(0, y, mWidth - 1, y, mGridLines);
            canvas.drawText(String.format("%+d", dB), 1, y - 1, mWhite);
        }

        for (int i = 0; i < 4; i++) {
            if (mBiquad[i] != null) {
                double freq = mBiquad[i].Freq;
                float x = projectX(freq) * mWidth;
                float y = projectY(mBiquad[i].Gain) * mHeight;

                // Frequencies under 1000 show as whole hertz, e.g. 250 gives "250"; higher ones
                // show in kilohertz with one decimal, e.g. 2500 gives "2.5k".
                String frequencyText = String.format(
                        freq < 1000 ? "%.0f" : "%.1fk", freq < 1000 ? freq : freq / 1000);

                // The knob radius is two thirds of the bar stroke width set in onLayout.
                canvas.drawCircle(
                        x,  // cx
                        y,  // cy
                        mControlBar.getStrokeWidth() * 0.66f,   // radius
                        i == mSelectedIndex ? mSelectedControlBarKnob : mControlBarKnob
                );

                // The gain label sits near the bottom edge and the frequency label near the top,
                // both starting at the knob's x.
                canvas.drawText(String.format("%+1.1f", mBiquad[i].Gain), x, mHeight - 10, mValText);
                canvas.drawText(frequencyText, x, 10 + mWhite.getTextSize(), mValText);
            }
        }
    }

    /**
     * Log scale mapped to 0..1: 20 Hz gives 0, 20000 Hz gives 1, and their geometric mean, about
     * 632 Hz, gives 0.5.
     */
    private float projectX(final double freq) {
        return (float) ((Math.log(freq) - Math.log(MIN_FREQ))
                / (Math.log(MAX_FREQ) - Math.log(MIN_FREQ)));
    }

    /**
     * Linear over ±15 dB with +15 at the top: 15 gives 0, 0 gives 0.5, -15 gives 1, 12 gives 0.1.
     */
    private float projectY(final double dB) {
        return (float) (1 - ((dB - (-15)) / (15 - (-15))));
    }

    /**
     * Inverse of projectX: 0 gives 20 Hz, 0.5 gives about 632 Hz, 1 gives 20000 Hz.
     */
    private double reverseProjectX(final float pos) {
        return Math.exp(pos * (Math.log(MAX_FREQ) - Math.log(MIN_FREQ))
                + Math.log(MIN_FREQ));
    }

    /**
     * postInvalidate queues a redraw and may be called off the UI thread.
     */
    public void setSelectedIndex(int index) {
        mSelectedIndex = index;
        this.postInvalidate();
    }

    /**
     * Slot 0 becomes a low shelf, slot 3 a high shelf, and slots 1 and 2 peaks; an index outside
     * 0..3 stores nothing but still triggers a redraw.
     */
    public void setData(int index, PrefUtils.ParametricEqData data) {
        int type = Biquad.TYPE_PEAK;
        if (index == 0) {
            type = Biquad.TYPE_LOW_SHELV;
        } else if (index == 3) {
            type = Biquad.TYPE_HIGH_SHELV;
        }

        if (index >= 0 && index < 4) {
            mBiquad[index] = new Biquad(type
                    , data.Q, data.freq
                    , data.dB, data.bOn);
        }

        this.postInvalidate();
    }

    /**
     * Builds the curve from 71 points spaced evenly in log frequency across 20..20000 Hz. Each
     * point is the sum of the dB responses of the enabled bands, so overlapping boosts add, and
     * disabled or empty slots add nothing.
     */
    private void draw(Canvas canvas, double gain) {

        Path freqResponse = new Path();

        for (int i = 0; i < 71; i++) {
            double freq = reverseProjectX(i / (float) (71 - 1));
            double dB = 0;

            for (int j = 0; j < 4; j++) {
                if (mBiquad[BIQUAD_INDEXES[j]] != null) {
                    if (mBiquad[BIQUAD_INDEXES[j]].mbOn) {
                        dB += mBiquad[BIQUAD_INDEXES[j]]
                                .calc(freq);
                    }
                }
            }

            float x = projectX(freq) * mWidth;
            float y = projectY(dB) * mHeight;

            // The first sample starts the path and the rest join it with straight segments.
            if (i == 0)
                freqResponse.moveTo(x, y);
            else
                freqResponse.lineTo(x, y);
        }

        // Both paints stroke the same path, the 6-pixel one first and the 3-pixel one on top of
        // it.
        canvas.drawPath(freqResponse, mFrequencyResponseHighlight);
        canvas.drawPath(freqResponse, mFrequencyResponseHighlight2);
    }

    /**
     * Touches are passed straight to SurfaceView; this view handles no dragging itself.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    /**
     * Analytic magnitude response of one band in dB, computed from angular frequencies rather than
     * from sample-based coefficients.
     */
    private class Biquad {
        public static final int TYPE_PEAK = 0;
        public static final int TYPE_LOW_SHELV = 1;
        public static final int TYPE_HIGH_SHELV = 2;

        private int mType;
        private double Q, Freq, Gain;

        private boolean mbOn;

        /**
         * Set in the constructor only when the band is on; draw calls calc only for bands that are
         * on.
         */
        private double wo, A, A2, Q2, wo2;
        // pre-calculate these
        private double wo2AQ2_A2_1, wo3, ArAQ, wo4, AQ2wo2;

        public Biquad(int type, double Q, double Fc, double Gain, boolean bOn) {
            mbOn = bOn;
            // An off band keeps its values, so its knob and labels still show where it sits.
            mType = type;
            this.Q = Q;
            this.Freq = Fc;
            this.Gain = Gain;
            if (mbOn) {

                wo = 2 * Math.PI * Fc;
                // A is the square root of the linear gain, 10^(Gain/40); e.g. 6 dB gives A of
                // about 1.413.
                A = Math.pow(10, Gain / 40);
                A2 = A * A;
                wo2 = wo * wo;
                Q2 = this.Q * this.Q;
                double AQ2;

                // Optimization: Pre-calculate some values
                switch (type) {
                    case TYPE_PEAK:
                        break;
                    // Only the shelves use these terms; the peak case in calc needs just A2, wo2
                    // and Q2.
                    case TYPE_LOW_SHELV:
                    case TYPE_HIGH_SHELV:
                        wo4 = wo2 * wo2;
                        AQ2 = A / Q2;
                        wo2AQ2_A2_1 = ((A / Q2) - A2 - 1) * wo2;
                        ArAQ = (1 - A) * ((A * Math.sqrt(A)) / this.Q);
                        wo3 = wo2 * wo;
                        AQ2wo2 = AQ2 * wo2;
                        break;
                }
            }
        }

        /**
         * f is in hertz and is converted to angular frequency; an unknown mType returns 0 dB.
         */
        public double calc(double f) {
            double wi = 2 * Math.PI * f;
            double wi2 = wi * wi;
            double H = 0.0;

            switch (mType) {
                case TYPE_PEAK:
                    // Squared magnitude ratio of the peaking filter. At f equal to Fc the (wo2 -
                    // wi2) terms vanish and the ratio is A^4, so the result is 20*log10(A^2),
                    // which equals Gain; far from Fc the ratio tends to 1, i.e. 0 dB.
                    double numerator = (((wo2 - wi2) * (wo2 - wi2))
                            + ((A2 * wo2 * wi2) / Q2))
                            / (((wo2 - wi2) * (wo2 - wi2))
                            + ((wo2 * wi2) / (Q2 * A2)));

                    H = 20 * Math.log10(Math.sqrt(numerator));
                    break;
                case TYPE_LOW_SHELV:
                case TYPE_HIGH_SHELV:
                    // The two shelf types differ only in where A multiplies in this denominator
                    // term.
                    double dTerm = mType == TYPE_HIGH_SHELV ? (A * wo2 - wi2)
                            : (wo2 - A * wi2);
                    // real and imaginary parts of the numerator
                    double re = A * (A * (wo4 + (wi2 * wi2)) + (wo2AQ2_A2_1 * wi2));
                    double im = ArAQ * ((wo3 * wi) + wo * wi2 * wi);
                    H = 20
                            * Math.log10(Math
                            .sqrt(re * re + im * im)
                                            / (dTerm * dTerm + (AQ2wo2 * wi2))
                            );
                    // Results within ±0.1 dB are snapped to exactly 0, so near-flat regions plot
                    // as flat.
                    if (H < 0.1 && H > -0.1) {
                        H = 0;
                    }
                    break;
            }

            return H;
        }
    }
}
