/*
 * Turns hardware key presses and soft-keyboard input on a plain View into OnPPKeyListener calls,
 * each carrying a string and a byte array. Hardware keys arrive through onKeyDown and onKeyUp;
 * soft-keyboard input arrives through MyInputConnection, which onCreateInputConnection hands to
 * the IME. That connection holds composing text in mKeepString until it is finished or replaced by
 * a commit, sends committed text at once, and turns deletions into DELETE markers. showKeyboard
 * focuses the view and asks for the soft keyboard.
 */
package com.zenvetia.viatalkbt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;

public class KeyboardView extends View {
    /**
     * Logging also requires Global.mIsCNVersion to be false.
     */
    public static final boolean DEBUG = true;

    private static final String TAG = "KeyboardView";
    private InputMethodManager mInputMethodManager;
    /**
     * Null until setOnPPKeyListener is called; commitText and finishComposingText check it, while
     * the key handlers call it directly.
     */
    private OnPPKeyListener mOnPPKeyListener = null;

    /**
     * Latest composing text not yet reported; cleared after a commit or a finish so the same text
     * is not sent twice.
     */
    private String mKeepString = "";
    /**
     * Last committed text; it is only written and logged, and cleared when composing finishes.
     */
    private String mCommitText = "";

    public KeyboardView(Context context) {
        super(context);
    }

    public KeyboardView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public KeyboardView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        log("onCreateInputConnection");
        // A text input type makes the IME offer a text keyboard, and the returned connection
        // routes its calls to the listener.
        outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT;
        return new MyInputConnection(this);
    }

    /**
     * Del sends the marker byte Define.Keyboard.DELETE with an empty string; digits send empty byte
     * arrays. A listener must be set before any key arrives, or these calls throw.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        log("onKeyDown keyCode=" + keyCode);
        // Keys not matched below reach only super; matched keys reach the listener and then super
        // as well.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                mOnPPKeyListener.onPPKeyDown("",
                        new byte[]{Define.Keyboard.DELETE});
                break;
            case KeyEvent.KEYCODE_ENTER:
                // Enter and space carry their character in both arguments, unlike the digits.
                mOnPPKeyListener.onPPKeyDown("\n", new byte[]{'\n'});
                break;
            case KeyEvent.KEYCODE_0: {
                mOnPPKeyListener.onPPKeyDown("0", new byte[0]);
                break;
            }
            case KeyEvent.KEYCODE_1: {
                mOnPPKeyListener.onPPKeyDown("1", new byte[0]);
                break;
            }
            case KeyEvent.KEYCODE_2: {
                mOnPPKeyListener.onPPKeyDown("2", new byte[0]);
                break;
            }
            case KeyEvent.KEYCODE_3: {
                mOnPPKeyListener.onPPKeyDown("3", new byte[0]);
                break;
            }
            case KeyEvent.KEYCODE_4: {
                mOnPPKeyListener.onPPKeyDown("4", new byte[0]);
                break;
            }
            case KeyEvent.KEYCODE_5: {
                mOnPPKeyListener.onPPKeyDown("5", new byte[0]);
                break;
            }
            case KeyEvent.KEYCODE_6: {
                mOnPPKeyListener.onPPKeyDown("6", new byte[0]);
                break;
            }
            case KeyEvent.KEYCODE_7: {
                mOnPPKeyListener.onPPKeyDown("7", new byte[0]);
                break;
            }
            case KeyEvent.KEYCODE_8: {
                mOnPPKeyListener.onPPKeyDown("8", new byte[0]);
                break;
            }
            case KeyEvent.KEYCODE_9: {
                mOnPPKeyListener.onPPKeyDown("9", new byte[0]);
                break;
            }
            case KeyEvent.KEYCODE_SPACE: {
                mOnPPKeyListener.onPPKeyDown(" ", new byte[]{' '});
                break;
            }
        }
        // The return value comes from super, so calling the listener does not by itself mark the
        // key as consumed.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every key-up is forwarded as the raw Android key code, including keys onKeyDown ignores.
        mOnPPKeyListener.onPPKeyUp(keyCode);
        return super.onKeyUp(keyCode, event);
    }

    public void setOnPPKeyListener(OnPPKeyListener listener) {
        mOnPPKeyListener = listener;
    }

    class MyInputConnection extends BaseInputConnection {
        public MyInputConnection(View targetView) {
            // false declares that this connection is not a full editor.
            super(targetView, false);
        }

        @Override
        public boolean beginBatchEdit() {
            log("beginBatchEdit");
            return super.beginBatchEdit();
        }

        @Override
        public boolean endBatchEdit() {
            log("endBatchEdit");
            return super.endBatchEdit();
        }

        @Override
        public boolean commitCorrection(CorrectionInfo correctionInfo) {
            log("commitCorrection");
            // Corrections are refused and never passed to the listener.
            return false;
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            log("commitText : " + text);
            // Committed text is sent at once as its string and default-charset bytes, and pending
            // composing text is dropped; e.g. composing "ni" then committing "你" sends "你" only,
            // and a later finish sends nothing. Returns true without calling super.
            mCommitText = text.toString();
            log("commitText mCommitText: " + mCommitText);
            if (mOnPPKeyListener != null) {
                mOnPPKeyListener.onPPKeyDown(mCommitText, mCommitText.getBytes());
            }
            mKeepString = "";
            return true;
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            log("setComposingText : " + text);
            // Each update replaces the last one; nothing reaches the listener until a commit or a
            // finish.
            mKeepString = text.toString();
            return super.setComposingText(text, newCursorPosition);
        }

        @Override
        public boolean finishComposingText() {
            log("finishComposingText : " + mKeepString);
            Log.d("20191018DevLog", "finishComposingText : " + mKeepString);
            // Sends pending composing text only when it is non-empty, e.g. composing "abc" then
            // finishing sends "abc" once; both buffers are then cleared.
            if (mOnPPKeyListener != null && mKeepString != null &&
                    mKeepString.length() != 0) {
                mOnPPKeyListener.onPPKeyDown(mKeepString, mKeepString.getBytes());
            }
            mKeepString = "";
            mCommitText = "";
            return true;
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            log("deleteSurroundingText : " + (beforeLength - afterLength));
            // Sends one DELETE marker per character of beforeLength minus afterLength; a
            // result of zero or below sends none. No null check on the listener here.
            for (int i = 0; i < (beforeLength - afterLength); ++i) {
                mOnPPKeyListener.onPPKeyDown("",
                        new byte[]{Define.Keyboard.DELETE});
            }
            // Returns true without calling super, so BaseInputConnection's own deletion is
            // skipped.
            return true;
        }

    }

    /**
     * str is the key's text or the IME text; code holds its bytes, an empty array for digits, or
     * the DELETE marker for deletes.
     */
    public interface OnPPKeyListener {
        void onPPKeyDown(String str, byte[] code);
        void onPPKeyUp(int code);
    }

    public void showKeyboard() {
        // The manager is looked up once and reused.
        if (mInputMethodManager == null) {
            mInputMethodManager =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        // The soft keyboard is requested 200 ms later through the view's message queue, after
        // focus has been requested.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mInputMethodManager.showSoftInput(KeyboardView.this, 0);
            }
        }, 200);
    }

    private void log(String info) {
        if (DEBUG && !Global.mIsCNVersion) {
            Log.d(TAG, info);
        }
    }
}
