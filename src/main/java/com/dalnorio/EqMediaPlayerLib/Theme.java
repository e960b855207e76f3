/*
 * Holds the app's theme as static state: a dark/light flag and a colour index from 0 to 6. init
 * loads both from preferences and resolves four colour resources into static fields.
 * setColorAccent separately resolves the accent colour from a Resources.Theme. Every other method
 * reads these statics to tint text, icons, toolbars and progress bars, or to choose the drawable,
 * style or layout id for the current colour. So init, and setColorAccent for the progress
 * drawables, must run before views are themed. Most colour switches fall back to the blue
 * resources for BLUE and for any index outside the named constants.
 */
package com.dalnorio.EqMediaPlayerLib;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

public class Theme {
    /**
     * Set by init from preferences; it picks the dark or light variant in most of the colour
     * choices below.
     */
    public static boolean sbDarkTheme = true;
    public static final int RED = 4;
    public static final int GREEN = 1;
    public static final int BLUE = 0;
    public static final int PINK = 2;
    public static final int YELLOW = 3;
    public static final int PURPLE = 5;
    public static final int ORANGE = 6;
    /**
     * Colour index in the range 0..6, also used directly as the row index into sFreqColors.
     */
    public static int sColor = GREEN;
    public static int getColor() {
        return sColor;
    }
    /**
     * This field and the three after it stay 0 until init runs; sColorAccent is set only by
     * setColorAccent.
     */
    public static int sColorPrimary;
    public static int sColorPrimaryDark;
    public static int sColorAccent;
    public static int sFocusColor;
    public static int sPressedColor;
    public static void init(SharedPreferences pref, Resources res) {
        sbDarkTheme = PrefUtils.isDarkTheme(pref);
        sColor = PrefUtils.getThemeColor(pref);
        // The blue ids are the starting values, so BLUE and any unrecognised index both keep them
        // because the default branch changes nothing.
        int primary = R.color.blue_primary;
        int primaryDark = R.color.blue_primary_dark;
        int focus = R.color.blue_focused;
        int pressed = R.color.blue_pressed;
        switch(sColor){
            case GREEN:
                primary = R.color.green_primary;
                primaryDark = R.color.green_primary_dark;
                focus = R.color.green_focused;
                pressed = R.color.green_pressed;
                break;
            case RED:
                primary = R.color.red_primary;
                primaryDark = R.color.red_primary_dark;
                focus = R.color.red_focused;
                pressed = R.color.red_pressed;
                break;
            case YELLOW:
                primary = R.color.yellow_primary;
                primaryDark = R.color.yellow_primary_dark;
                focus = R.color.yellow_focused;
                pressed = R.color.yellow_pressed;
                break;
            case PINK:
                primary = R.color.pink_primary;
                primaryDark = R.color.pink_primary_dark;
                focus = R.color.pink_focused;
                pressed = R.color.pink_pressed;
                break;
            case PURPLE:
                primary = R.color.purple_primary;
                primaryDark = R.color.purple_primary_dark;
                focus = R.color.purple_focused;
                pressed = R.color.purple_pressed;
                break;
            case ORANGE:
                primary = R.color.orange_primary;
                primaryDark = R.color.orange_primary_dark;
                focus = R.color.orange_focused;
                pressed = R.color.orange_pressed;
                break;
            default:
                break;
        }

        // Resource ids are resolved to packed ARGB ints once here, so later calls read plain
        // fields instead of resources.
        sColorPrimary = res.getColor(primary);
        sColorPrimaryDark = res.getColor(primaryDark);
        sFocusColor = res.getColor(focus);
        sPressedColor = res.getColor(pressed);
    }
    public static void setColorAccent(Resources.Theme theme, Resources res) {
        TypedValue tv = new TypedValue();
        // With resolveRefs true, tv.resourceId is the colour resource the attribute finally points
        // to, which getColor then resolves; the attribute must refer to a colour resource for this
        // to work.
        theme.resolveAttribute(R.attr.colorAccent, tv, true);
        sColorAccent = res.getColor(tv.resourceId);
    }

    public static void setListSelector(Resources res, ListView list) {
        list.setSelector(res.getDrawable(getListID()));
    }
    public static void setMenuListSelector(Resources res, ListView list) {
        // Only the background colour changes; the selector is left as it is.
        list.setBackgroundColor(sbDarkTheme ? 0xFF181818 : 0xFF929292);
    }
    /**
     * Maps sColor to its list selector drawable; BLUE and unknown indices get blue_list.
     */
    private static int getListID() {
        int id;
        switch(sColor){
            case GREEN:
                id = R.drawable.green_list;
                break;
            case RED:
                id = R.drawable.red_list;
                break;
            case PINK:
                id = R.drawable.pink_list;
                break;
            case YELLOW:
                id = R.drawable.yellow_list;
                break;
            case PURPLE:
                id = R.drawable.purple_list;
                break;
            case ORANGE:
                id = R.drawable.orange_list;
                break;
            default:
                id = R.drawable.blue_list;
                break;
        }
        return id;
    }
    /**
     * Same mapping for the dialog button background used by setDialogBtnColor.
     */
    private static int getButtonID() {
        int id;
        switch(sColor){
            case GREEN:
                id = R.drawable.green_btn;
                break;
            case RED:
                id = R.drawable.red_btn;
                break;
            case PINK:
                id = R.drawable.pink_btn;
                break;
            case YELLOW:
                id = R.drawable.yellow_btn;
                break;
            case PURPLE:
                id = R.drawable.purple_btn;
                break;
            case ORANGE:
                id = R.drawable.orange_btn;
                break;
            default:
                id = R.drawable.blue_btn;
                break;
        }
        return id;
    }

    /**
     * Pressed and not selected, so a view that is both pressed and selected matches the selected
     * entry instead.
     */
    static int[] pressed = new int[] {
            android.R.attr.state_pressed,
            -android.R.attr.state_selected,
    };

    // view is selected
    static int[] selected = new int[] {
            android.R.attr.state_selected
    };

    // view is focused
    static int[] focused = new int[] {
            android.R.attr.state_focused
    };

    // view is neither pressed nor focused
    static int[] normal = new int[] {
            -android.R.attr.state_pressed,
            -android.R.attr.state_focused
    };

    public static void setSideMenuImageButtonColor(ImageButton imgBtn) {
        if (imgBtn == null) return;
        // mutate gives this button its own drawable state, so the cleared filter is not shared
        // with other users of the same resource.
        setImageViewColor(imgBtn.getDrawable().mutate(), TYPE_SIDE_MENU_ICON);
    }

    public static void setImageViewColor(ImageView imgView) {
        if (imgView == null) return;
        // Uses the default icon tint, which means grey in the light theme and no filter in the
        // dark theme.
        setImageViewColor(imgView, TYPE_ICON);
    }

    public static boolean isDarkToolbarIcon() {
        // True for every colour except YELLOW; when true, toolbar titles and icons are drawn
        // white, otherwise black.
        return sColor != YELLOW;
    }
    public static void setToolbar(Resources res, View appBarLayout, Toolbar toolbar) {
        toolbar.setTitleTextColor(isDarkToolbarIcon() ? Color.WHITE : Color.BLACK);
        toolbar.setBackgroundColor(sColorPrimary);
        // The toolbar carries the primary colour and the surrounding app bar is made transparent.
        appBarLayout.setBackgroundColor(Color.TRANSPARENT);
    }
    public static Drawable setColorFilter(Resources res, int resID, int color) {
        // Mutates before filtering so the tint stays on this drawable rather than on every
        // drawable loaded from the same resource.
        return setColorFilter(res.getDrawable(resID).mutate(), color);
    }
    public static Drawable setColorFilter(Drawable d, int color) {
        if (d == null) return null;
        // SRC_ATOP keeps the drawable's alpha and replaces its colour, so icon shapes keep their
        // outline but take the flat colour.
        d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return d;
    }
    public static Drawable getToolbarIcon(Resources res, int resID) {
        return setColorFilter(res, resID, isDarkToolbarIcon() ? Color.WHITE : Color.BLACK);
    }

    /**
     * Text types and icon types are separate code sets; TYPE_ICON shares value 0 with TYPE_NORMAL
     * and TYPE_ON_ICON shares 2 with TYPE_DISABLED, so each value has meaning only for its own
     * method.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_VIDEO_PLAYER = 1;
    public static final int TYPE_DISABLED = 2;
    public static final int TYPE_NORMAL_2ND_LINE = 3;
    public static final int TYPE_GALLERY = 4;
    public static final int TYPE_GALLERY_2ND_LINE = 5;
    public static final int TYPE_PARA_EQ_BAND_ON = 10;
    public static final int TYPE_PARA_EQ_BAND_OFF = 11;
    public static final int TYPE_ICON = 0;
    public static final int TYPE_ON_ICON = 2;
    public static final int TYPE_SIDE_MENU_ICON = 6;
    public static void setImageViewColor(ImageView imgView, int type) {
        if (imgView == null) return;
        setImageViewColor(imgView.getDrawable(), type);
    }
    public static void clearTint(ImageView imgView) {
        if (imgView == null) return;
        Drawable d = imgView.getDrawable();
        if (d != null) {
            // mutate before clearing so the change stays with this ImageView's drawable.
            d = d.mutate();
            d.clearColorFilter();
            imgView.setImageDrawable(d);
        }
    }
    public static void setImageViewColor(Drawable d, int type) {
        if (d == null) return;
        // Types other than the three icon codes leave the drawable untouched.
        switch (type) {
            case TYPE_ICON:
                if (!sbDarkTheme) d.setColorFilter(0xFF555555, PorterDuff.Mode.SRC_ATOP);
                else d.clearColorFilter();
                break;
            case TYPE_ON_ICON:
                d.setColorFilter(getHighlightColor(), PorterDuff.Mode.SRC_ATOP);
                break;
            case TYPE_SIDE_MENU_ICON:
                d.clearColorFilter();
                break;
        }
    }
    public static void setTextColor(TextView textView, int type) {
        if (textView == null) return;
        // Black is kept for any type not listed below.
        int color = Color.BLACK;
        switch (type){
            case TYPE_NORMAL:
                if (sbDarkTheme) color = 0xFFEEEEEE;
                else color = 0xFF353535;
                break;
            case TYPE_NORMAL_2ND_LINE:
                if (sbDarkTheme) color = 0xFFACACAC;
                else color = 0xFF585858;
                break;
            case TYPE_VIDEO_PLAYER:
                if (sbDarkTheme) color = 0xFFCDCDCD;
                else color = 0xFF505050;
                break;
            case TYPE_GALLERY:
                color = 0xFFEEEEEE;
                break;
            case TYPE_GALLERY_2ND_LINE:
                color = 0xFFCACACA;
                break;
            case TYPE_DISABLED:
                // The same translucent grey that setButtonEnabled uses for disabled buttons.
                color = 0x55999999;
                break;
            case TYPE_PARA_EQ_BAND_ON:
                color = getHighlightColor();
                break;
            case TYPE_PARA_EQ_BAND_OFF:
                color = Color.WHITE;
                break;
            default:
                break;
        }
        textView.setTextColor(color);
    }
    public static void setProgressBgColor(View v) {
        if (v != null) v.setBackgroundColor(Color.TRANSPARENT);
    }
    public static int getProgressColor() {
        return sColorPrimary;
    }
    /**
     * One row per colour index, in the numeric order of the constants from BLUE 0 to ORANGE 6. In
     * each row the two ARGB values share their RGB part and differ only in alpha: 0x40 for the
     * first paint and 0x60 for the second.
     */
    private static final int[][] sFreqColors = new int[][] {
            {0x4042A5F5, 0x6042A5F5},
            {0x4066BB6A, 0x6066BB6A},
            {0x40F8BBD0, 0x60F8BBD0},
            {0x40FFEE58, 0x60FFEE58},
            {0x40E57373, 0x60E57373},
            {0x40AB47BC, 0x60AB47BC},
            {0x40FFA726, 0x60FFA726}};
    private static LayerDrawable createBorderDrawable(int nBorderThick, int color)
    {
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                0xFF151515, 0xFF151515});
        gd.setStroke(nBorderThick, color);

        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {gd});
        // Negative insets on the left, top and right push those stroke edges outside the view's
        // bounds, leaving only the bottom edge inside as an underline.
        layerDrawable.setLayerInset(0, -nBorderThick, -nBorderThick,-nBorderThick, 0);

        return layerDrawable;
    }
    public static void setUnderLineColor(int nBorderThick, int padding, TextView v) {
        // StateListDrawable picks the first entry that matches, so the order matters. For a view
        // that is selected and focused, the selected underline wins. The last entry, with no
        // stroke, shows when the view is neither pressed nor focused.
        StateListDrawable stateDrawables = new StateListDrawable();
        stateDrawables.addState(selected, createBorderDrawable(nBorderThick, sColorPrimary));
        stateDrawables.addState(focused, createBorderDrawable(nBorderThick, sFocusColor));
        stateDrawables.addState(pressed, createBorderDrawable(nBorderThick, sPressedColor));
        stateDrawables.addState(normal, new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                0xFF151515, 0xFF151515}));
        setBackgroundDrawable(v, stateDrawables);
        v.setPadding(0, padding, 0, padding);
    }

    public static int getThemeID() {
        // There is no default branch, so an index outside the seven constants returns 0.
        int id = 0;
        switch(sColor){
            case BLUE:
                id = sbDarkTheme ? R.style.customTheme : R.style.customThemeLight;
                break;
            case GREEN:
                id = sbDarkTheme ? R.style.customThemeGreen : R.style.customThemeLightGreen;
                break;
            case RED:
                id = sbDarkTheme ? R.style.customThemeRed : R.style.customThemeLightRed;
                break;
            case YELLOW:
                id = sbDarkTheme ? R.style.customThemeYellow : R.style.customThemeLightYellow;
                break;
            case PINK:
                id = sbDarkTheme ? R.style.customThemePink : R.style.customThemeLightPink;
                break;
            case PURPLE:
                id = sbDarkTheme ? R.style.customThemePurple : R.style.customThemeLightPurple;
                break;
            case ORANGE:
                id = sbDarkTheme ? R.style.customThemeOrange : R.style.customThemeLightOrange;
                break;
        }
        return id;
    }

    @SuppressLint("NewApi")
    public static void setAlpha(ImageView iv, int alpha) {
        // setImageAlpha exists only from API 16; earlier devices use the older setAlpha(int).
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) iv.setImageAlpha(alpha);
        else iv.setAlpha(alpha);
    }

    @SuppressLint("NewApi")
    public static void setBackgroundDrawable(View v, Drawable d) {
        if(Build.VERSION.SDK_INT < 16) v.setBackgroundDrawable(d);
        else v.setBackground(d);
    }
    public static void setParametricColor(Paint freqPaint, Paint freq2ndPaint, Paint fingerPaint) {
        // Row sColor of the table must exist, so sColor has to stay within 0..6 here.
        freqPaint.setColor(sFreqColors[sColor][0]);
        freq2ndPaint.setColor(sFreqColors[sColor][1]);
        fingerPaint.setColor(sColorPrimary);
    }
    public static int getStatusBarColor() {
        return sColorPrimaryDark;
    }
    public static int getDraggingItemColor() {
        // Fixed per-colour values with alpha 0x99, not derived from the resource colours; BLUE and
        // unknown indices use the default.
        int color = 0;
        switch (sColor){
            case RED:
                color = 0x99E57373;
                break;
            case GREEN:
                color = 0x9981C784;
                break;
            case PINK:
                color = 0x99F06292;
                break;
            case YELLOW:
                color = 0x99FFF176;
                break;
            case PURPLE:
                color = 0x99BA68C8;
                break;
            case ORANGE:
                color = 0x99FFB74D;
                break;
            default:
                color = 0x9964B5F6;
        }
        return color;
    }
    public static int getRecyclerFastScrollerTheme() {
        int id = 0;
        // Chooses the fast-scroller layout for the current colour, with the unsuffixed layout as
        // the fallback.
        switch(getColor()){
            case Theme.GREEN:
                id = R.layout.recycler_view_fast_scroller__fast_scroller_green;
                break;
            case Theme.RED:
                id = R.layout.recycler_view_fast_scroller__fast_scroller_red;
                break;
            case Theme.YELLOW:
                id = R.layout.recycler_view_fast_scroller__fast_scroller_yellow;
                break;
            case Theme.PINK:
                id = R.layout.recycler_view_fast_scroller__fast_scroller_pink;
                break;
            case Theme.PURPLE:
                id = R.layout.recycler_view_fast_scroller__fast_scroller_purple;
                break;
            case Theme.ORANGE:
                id = R.layout.recycler_view_fast_scroller__fast_scroller_orange;
                break;
            default:
                id = R.layout.recycler_view_fast_scroller__fast_scroller;
                break;
        }
        return id;
    }
    public static void setRootViewBgColor(View v) {
        v.setBackgroundColor(sbDarkTheme ? 0xFF252525 : 0xFFFAFAFA);
    }
    public static void setCardRootViewBgColor(View v) {
        v.setBackgroundColor(sbDarkTheme ? 0xFF252525 : 0xFFE8E8E8);
    }
    public static void setDialogBtnColor(Button btn) {
        btn.setBackgroundResource(getButtonID());
        // Enabling the button also sets its text to the highlight colour.
        setButtonEnabled(true, btn);
    }
    public static void setImageButtonColor(Resources res, ImageButton imgBtn) {
        if (imgBtn == null || res == null) return;
        setImageViewColor(imgBtn.getDrawable().mutate(), TYPE_ICON);
    }

    public static void setButtonEnabled(boolean bEnabled, Button btn) {
        if (btn == null) return;
        btn.setEnabled(bEnabled);
        // Disabled buttons use the same translucent grey as TYPE_DISABLED text.
        btn.setTextColor(bEnabled ? getHighlightColor() : 0x55999999);
    }

    public static void setDividerColor(View v) {
        // Alpha 0x1F keeps the divider faint: a white tint on dark backgrounds and a black tint on
        // light ones.
        v.setBackgroundColor(sbDarkTheme ? 0x1fFFFFFF : 0x1F000000);
    }

    public static int getHighlightColor() {
        return getHighlightColor(sbDarkTheme);
    }

    public static int getHighlightColor(boolean bDarkTheme) {
        int c = 0;
        // In the light theme, YELLOW uses the darker primary and every other colour uses the
        // primary itself. In the dark theme, YELLOW uses sColorPrimary while the others use fixed
        // constants.
        if (!bDarkTheme) c = sColor == Theme.YELLOW ? sColorPrimaryDark : sColorPrimary;
        else {
            switch (sColor) {
                case Theme.RED:
                    c = 0xFFE57373;
                    break;
                case Theme.GREEN:
                    c = 0xFF81C784;
                    break;
                case Theme.PINK:
                    c = 0xFFF48FB1;
                    break;
                case Theme.YELLOW:
                    c = sColorPrimary;
                    break;
                case Theme.PURPLE:
                    c = 0xFFAB47BC;
                    break;
                case Theme.ORANGE:
                    c = 0xFFFFB74D;
                    break;
                default:
                    c = 0xFF64B5F6;
                    break;
            }
        }
        return c;
    }

    public static void setSeekbarColor(Resources res, SeekBar seekBar) {
        setProgressColor(res, seekBar);
        // The enabled state is read first, flipped, then restored, so the bar ends with the same
        // state it had before the new progress drawable was set.
        boolean bEnabled = seekBar.isEnabled();
        seekBar.setEnabled(!bEnabled);
        seekBar.setEnabled(bEnabled);
    }

    private static GradientDrawable getColorsGradient(Resources res, int[] colors) {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        // With null res, the gradient keeps square corners instead of failing on a dimension
        // lookup.
        if (res != null) gradient.setCornerRadius(res.getDimensionPixelSize(R.dimen.radius));
        return gradient;
    }

    @SuppressLint("RtlHardcoded")
    public static void setProgressColor(Resources res, ProgressBar progressBar) {
        Drawable back, progress;
        if (sbDarkTheme) back = getColorsGradient(res, new int[]{0xAA000000, 0xAA000000, 0xFF222222});
        else back = getColorsGradient(res, new int[]{0xAA888888, 0xAA888888, 0xFFAAAAAA});
        // Uses sColorAccent, which stays 0 until setColorAccent has run.
        progress = getColorsGradient(res, new int[]{sColorAccent, sColorAccent});
        // Anchored on the left and clipping horizontally, the progress layer shows a left-to-right
        // slice whose width follows the drawable level that ProgressBar sets.
        Drawable clip = new ClipDrawable(progress, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        LayerDrawable layer = new LayerDrawable(new Drawable[]{back, clip});
        // ProgressBar finds its layers by these standard ids, the background first and the clipped
        // progress above it.
        layer.setId(0, android.R.id.background);
        layer.setId(1, android.R.id.progress);
        progressBar.setProgressDrawable(layer);
    }

}
