/*
 * Declares the operations every concrete fragment must supply so callers can drive keyboard
 * display, output text, key handling, dialogs, mode and content refresh uniformly.
 */
package com.zenvetia.viatalkbt.fragment;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment{
    public abstract void showKeyboard();

    public abstract void clearOutputText();

    public abstract String getOutText();

    public abstract void setOutText(String s);

    public abstract boolean onKeyDown(int keyCode);

    public abstract void showDialog(int id);

    public abstract void setMode(int type);

    public abstract void updateContent();
}
