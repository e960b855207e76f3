/*
 * Asks the user to type a folder path, checks that it names an existing, readable directory, and
 * passes its absolute form to a GetPathListener. The listener is the target fragment if it
 * implements the interface, otherwise the hosting activity. A text watcher keeps OK disabled while
 * the input is blank, and onOk reports each failed check with its own toast. clearText and onOk
 * are protected and can be overridden.
 */
package com.dalnorio.EqMediaPlayerLib.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dalnorio.EqMediaPlayerLib.R;
import com.dalnorio.EqMediaPlayerLib.Theme;

import java.io.File;

public class CustomPathDlg extends DialogBase
{
    private static CustomPathDlg sDlg = null;

    private GetPathListener mListener;
    protected EditText mEditText;

    public static CustomPathDlg newInstance()
    {
        if(sDlg != null) {try {sDlg.dismissAllowingStateLoss();} catch (Exception e) {}}
        sDlg = new CustomPathDlg();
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
    protected void setBuilder(AlertDialog.Builder builder)
    {
        View view = getActivity().getLayoutInflater().inflate(R.layout.edit_dlg, null);

        mEditText = (EditText)view.findViewById(R.id.edit);
        Theme.setTextColor(mEditText, Theme.TYPE_NORMAL);

        builder.setTitle(R.string.add_custom_path).setMessage(R.string.add_custom_path_description).setView(view);
        setPositiveButton(builder, android.R.string.ok);
        setNegativeButton(builder, android.R.string.cancel);
    }

    protected void clearText()
    {
        mEditText.setText("");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Fragment fmt = getTargetFragment();
        // The target fragment wins when it implements GetPathListener; otherwise the activity is
        // used if it does, and with neither mListener stays null.
        if(fmt != null && fmt instanceof GetPathListener)
            {mListener = (GetPathListener)fmt;}
        else if(getActivity() instanceof GetPathListener)
            {mListener = (GetPathListener)getActivity();}

        // The text is cleared before the watcher is attached, so the clear does not run the
        // watcher.
        clearText();
        mEditText.addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // While mOkBtn is null, edits leave the button state alone.
                if(mOkBtn != null)
                {
                    String str = mEditText.getText().toString();
                    // Whitespace alone counts as empty: "  " disables OK, while " a" enables it.
                    if(str.trim().length() == 0) {mOkBtn.setEnabled(false);}
                    else {mOkBtn.setEnabled(true);}
                }
            }
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * The checks run in order: existence, then directory, then readability, so a missing path
     * reports not_found_folder. Returns true only when all three pass and the listener was called;
     * each failure shows a toast and returns false.
     */
    protected boolean onOk(String text)
    {
        boolean bRet = false;
        File file = new File(text);
        if(file == null || !file.exists())
        {
            dispToast(R.string.not_found_folder);
        }
        else if(!file.isDirectory())
        {
            dispToast(R.string.not_folder);
        }
        else if(!file.canRead())
        {
            dispToast(R.string.unreadable_folder);
        }
        else
        {
            // getAbsolutePath resolves a relative entry against the process's current directory;
            // it does not resolve symbolic links or "..".
            mListener.onGetPath(file.getAbsolutePath());
            bRet = true;
        }

        return bRet;
    }

    /**
     * Cancel always returns true. OK returns false when the fragment is detached, the text is
     * empty or there is no activity, which dispToast needs. Otherwise it returns onOk's result, so
     * a failed check also reports false.
     */
    @Override
    protected boolean onClicked(boolean bOkBtn)
    {
        boolean bRet = false;
        if(!bOkBtn) {bRet = true;}
        else if(!isAdded()) {bRet = false;}
        else
        {
            String text = mEditText.getText().toString();
            if(TextUtils.isEmpty(text) || getActivity() == null) {bRet = false;}
            else
            {
                bRet = onOk(text);
            }
        }
        return bRet;
    }

    private void dispToast(int resourceID)
    {
        // The toast uses the application context taken from the current activity.
        Toast.makeText(getActivity().getApplication(), resourceID, Toast.LENGTH_SHORT).show();
    }

    /**
     * Receives the absolute path of a directory that existed and was readable when checked.
     */
    public interface GetPathListener
    {
        void onGetPath(String path);
    }
}
