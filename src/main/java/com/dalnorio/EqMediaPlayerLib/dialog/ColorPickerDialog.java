/*
 * Lets the user pick a color with a ColorPicker view placed inside a RelativeLayout and hands it
 * to the target fragment on OK. The caller supplies a starting color and an int arg, and the arg
 * is passed back unchanged with the chosen color. On a configuration change the picker view is
 * rebuilt from its current color, so the selection is kept.
 */
package com.dalnorio.EqMediaPlayerLib.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalnorio.EqMediaPlayerLib.R;

public class ColorPickerDialog extends DialogBase
{
    public interface OnColorSelectedListener
    {
        void onColorSelected(int color, int arg);
    }

    /**
     * Tracks the latest instance: newInstance dismisses the previous one, and onDestroy clears the
     * reference only if it still points to this one.
     */
    private static ColorPickerDialog sDlg = null;

    private Context mContext;
    private OnColorSelectedListener onColorSelectedListener;
    private RelativeLayout mLayout;
    private ColorPicker colorPickerView;

    public static ColorPickerDialog newInstance(int initColor, int arg)
    {
        if(sDlg != null) {try {sDlg.dismissAllowingStateLoss();} catch (Exception e) {}}
        sDlg = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt("initColor", initColor);
        args.putInt("arg", arg);
        sDlg.setArguments(args);
        return sDlg;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (sDlg == this)
            sDlg = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The ColorPicker is built with the application context, so the view does not reference
        // the activity.
        mContext = getActivity().getApplication();
    }

    @Override
    protected void setBuilder(AlertDialog.Builder builder)
    {
        View view = getActivity().getLayoutInflater().inflate(R.layout.color_picker, null);

        mLayout = (RelativeLayout)view.findViewById(R.id.color_layout);
        int color = 0;
        Bundle bundle = getArguments();
        // Without arguments the starting color is 0.
        if(bundle != null)
            {color = bundle.getInt("initColor");}
        createColorPickerView(color);

        builder.setView(view);
        setPositiveButton(builder, android.R.string.ok);
        setNegativeButton(builder, android.R.string.cancel);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The listener may be null; OK then only returns true without reporting a color.
        this.onColorSelectedListener = (OnColorSelectedListener)getTargetFragment();
    }
    @Override
    protected boolean onClicked(boolean bOkBtn)
    {
        boolean bRet = true;

        if(bOkBtn)
        {
            // A detached fragment makes OK return false; otherwise both OK and Cancel return true.
            if(!isAdded())
                {bRet = false;}
            else if(onColorSelectedListener != null)
            {
                int color = colorPickerView.getColor();
                // arg is read again from the arguments, so the listener receives the same value
                // that was given to newInstance.
                onColorSelectedListener.onColorSelected(color, getArguments().getInt("arg"));
            }
        }
        return bRet;
    }

    /**
     * Adds a fresh ColorPicker that fills mLayout and is centered in it; an existing picker must
     * be removed first, as onConfigurationChanged does.
     */
    private void createColorPickerView(int color)
    {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                     RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        colorPickerView = new ColorPicker(mContext);
        colorPickerView.setColor(color);

        mLayout.addView(colorPickerView, layoutParams);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // colorPickerView is null until setBuilder has run. The color is read before
        // removeAllViews discards the old picker, so a color picked before a rotation is still
        // selected afterwards.
        if(colorPickerView != null)
        {
            int color = colorPickerView.getColor();
            mLayout.removeAllViews();
            createColorPickerView(color);
        }
    }
}
