/*
 * Shows a text field and an on-screen key view and turns what the user types into outbound data
 * queued on shared global lists. In instant mode each key from the key view is queued at once:
 * newline and delete go to Global.mKeyboardList as three-byte key reports, while other text is
 * packed by PacketManager, cut into BLE_BUFFER_SIZE pieces and added to Global.mCCList. In
 * sentence mode the system soft input fills the field and the send button queues the whole text.
 * The last text sent is kept so the resend button can queue it again. A layout listener, added in
 * onResume and removed in onPause, calls showKeyboard when the visible window shrinks by more than
 * 100 pixels.
 */
package com.zenvetia.viatalkbt.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.AnimationUtility;
import com.zenvetia.viatalkbt.utility.CommonUtility;
import com.zenvetia.viatalkbt.view.KeyboardView;

/**
 * The fragment is its own click listener and key-view listener; setMode attaches or detaches both,
 * so which callbacks arrive depends on the current mode.
 */
public class KeyboardFragment extends BaseFragment implements KeyboardView.OnPPKeyListener, View.OnClickListener {
    /**
     * Set in onAttach and used for the fragment manager and system services, so it is null until
     * the fragment is attached.
     */
    private MainActivity mActivity;
    private EditText mText;
    private KeyboardView mKeyboardView;
    private Button mSendBtn;
    private Button mClearBtn;
    private Button mResendButton;
    private RelativeLayout mBtnLayout;
    /**
     * Reset to an empty string on each onResume, so the resend button starts disabled every time
     * the page comes back.
     */
    private String mStrLastSend;
    /**
     * Starts in instant mode, so a setMode(INSTANT) before any other mode returns early without
     * touching the views.
     * The layout's initial state has to match instant mode.
     */
    private int mCurrentMode = Define.Keyboard.Mode.INSTANT;
    public static final String TAG = "KeyboardFragment";
    public static final boolean DEBUG = false;

    public static KeyboardFragment newInstance() {
        return new KeyboardFragment();
    }

    // mHandler 用來處理邏輯相關的事件
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Define.Message.MSG_SHOW_PICK_IME) {
                log("KeyboardFragment mHandler case Define.Message.MSG_SHOW_PICK_IME");
                showIMEPicker();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        log("KeyboardFragment onAttach()");
        // The cast requires the host to be a MainActivity; any other host throws
        // ClassCastException here.
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("KeyboardFragment onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        log("KeyboardFragment onCreateView()");
        View root = inflater.inflate(R.layout.fragment_keyboard,
                container, false);
        mKeyboardView = root.findViewById(R.id.keyboard_view);
        mText = root.findViewById(R.id.edt_out);
        mBtnLayout = root.findViewById(R.id.btn_layout);
        mSendBtn = root.findViewById(R.id.send_btn);
        mClearBtn = root.findViewById(R.id.clear_btn);
        mResendButton = root.findViewById(R.id.resend_btn);

        mSendBtn.setOnClickListener(this);
        mClearBtn.setOnClickListener(this);
        mText.setOnClickListener(this);
        mKeyboardView.setOnPPKeyListener(this);

        // Resend repeats the send path for mStrLastSend: each part becomes its own packet, and
        // each packet is cut into BLE_BUFFER_SIZE chunks; when mStrLastSend is empty nothing is
        // queued.
        mResendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] divStrs = CommonUtility.splitStringWith128(mStrLastSend,
                        128);
                if ((mStrLastSend != null) && (mStrLastSend.length() != 0)) {
                    for (String divStr : divStrs) {
                        byte[] binData = PacketManager.createDataPacket(divStr);

                        // Every writer in this class locks the list before adding, so a packet's
                        // chunks are appended together and never interleave with another writer
                        // holding the same lock.
                        synchronized (Global.mCCList) {
                            Global.mCCList.addAll(CommonUtility.splitData(binData,
                                    Define.BLE.BLE_BUFFER_SIZE));
                        }
                    }
                }
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        log("KeyboardFragment onResume()");

        View rootView = getView();

        // The button row and hint follow the stored preference each time the page resumes.
        if (PreferenceInfoManager.getInstance(getActivity()).getKeyboardMode() == Define.Keyboard.Mode.INSTANT) {
            mBtnLayout.setVisibility(View.GONE);
            mText.setHint("");
        } else {
            mBtnLayout.setVisibility(View.VISIBLE);
            mText.setHint(R.string.str_touch_to_input);
        }

        if (rootView != null) {
            // Registered on every resume and removed in onPause, so at most one registration is
            // live while the page is shown.
            final ViewTreeObserver treeObserver = rootView.getViewTreeObserver();
            treeObserver.addOnGlobalLayoutListener(mGlobalLayoutListener);
        }

        // Clearing the stored text also disables the resend button.
        storeStrToBeResend("");

        updateContent();
    }

    @Override
    public void onPause() {
        super.onPause();
        log("onPause");
        mText.clearFocus();
        View rootView = this.getView();
        if (rootView != null) {
            final ViewTreeObserver treeObserver = rootView.getViewTreeObserver();
            treeObserver.removeOnGlobalLayoutListener(mGlobalLayoutListener);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case (R.id.send_btn): {
                log("KeyboardFragment onClick()  case R.id.send_btn");

                // Sentence-mode send: the field text is split, each part packed and chunked like
                // the resend path, then all chunks are appended to Global.mCCList in order.
                String outputString = mText.getText().toString();
                String[] fractionedStrs = CommonUtility.splitStringWith128(outputString,
                        128);

                for (String fractionedStr : fractionedStrs) {
                    byte[] binData = PacketManager.createDataPacket(fractionedStr);

                    synchronized (Global.mCCList) {
                        Global.mCCList.addAll(CommonUtility.splitData(binData,
                                Define.BLE.BLE_BUFFER_SIZE));
                    }
                }

                // Must run before clearOutputText, which empties the field; in the other order the
                // stored resend text would be empty and the resend button would be disabled.
                storeStrToBeResend(mText.getText().toString());
                clearOutputText();
                break;
            }
            case (R.id.clear_btn):
                log("KeyboardFragment onClick()  case R.id.clear_btn");
                clearOutputText();
                break;
            // Only reached in instant mode, because sentence mode removes this click listener from
            // the field.
            case (R.id.edt_out):
                showKeyboard();
                log("KeyboardFragment onClick()  case R.id.edt_out");
                break;
        }
    }

    @Override
    public void onPPKeyDown(String oriString, byte[] bytes) {
        log("KeyboardFragment onPPKeyDown()");

        // newline or delete is sent as a HID key
        if ((bytes.length == 1) && ((bytes[0] == '\n') || (bytes[0] == Define.Keyboard.DELETE))) {
            log("KeyboardFragment  if (bytes.length == 1 && (bytes[0] == 10 || bytes[0] == Define" +
                    ".Keyboard.DELETE))");
            // Newline and delete go out as HID key reports through putKeyboard rather than as a
            // data packet.
            for (byte data : bytes) {
                putKeyboard(data);
            }
            // Delete goes on below to take the last character off the shown text.
            if (bytes[0] == '\n')
                return;
        }

        // Any other non-empty text is packed and queued as data, and it also becomes the text the
        // resend button repeats.
        if ((oriString != null) && (oriString.length() != 0)) {
            log("KeyboardFragment  if (oriString != null && oriString.length() != 0)");
            byte[] binData = PacketManager.createDataPacket(oriString);

            synchronized (Global.mKeyboardList) {
                // Counts queued reports whose key byte is backspace; once ten are found the whole
                // list is cleared, including any other keys still waiting.
                int delCount = 0;
                for (byte[] bytes1 : Global.mKeyboardList) {
                    // 42: HID code of backspace
                    if (bytes1[1] == 42) {
                        delCount++;
                    }
                    if (delCount >= 10) {
                        Global.mKeyboardList.clear();
                        break;
                    }
                }
            }

            synchronized (Global.mCCList) {
                Global.mCCList.addAll(CommonUtility.splitData(binData,
                        Define.BLE.BLE_BUFFER_SIZE));
            }

            // Only this key's string is stored, so resend repeats the latest typed string, not the
            // whole field.
            storeStrToBeResend(oriString);
        }

        if (mText != null) {
            log("KeyboardFragment if (mText != null)");
            String strOut = mText.getText().toString();
            if ((oriString != null) && (oriString.length() != 0)) {
                // setOutText replaces the field's content with oriString rather than appending to
                // it.
                setOutText(oriString);
            }

            // Uses strOut, read before setOutText, so the field loses its last character; for
            // example "abc" becomes "ab". An empty field is left as is.
            if ((bytes.length == 1) && (bytes[0] == Define.Keyboard.DELETE) && (strOut.length() > 0)) {
                // delete
                setOutText(strOut.substring(0, strOut.length() - 1));
            }

            // Keeps the caret after the last character after every key.
            mText.setSelection(mText.getText().length());
        }
    }

    private void putKeyboard(byte key) {
        log("KeyboardFragment putKeyboard(byte key)");
        // Keys are queued only while this page is current. Otherwise the key is dropped
        // silently.
        if (Global.mCurrentFragmentID != Define.Fragment.KeyboardFragment)
            return;

        // convertAsciiToHidCode must return at least two bytes: the modifier first, then the key
        // code.
        byte[] values = CommonUtility.convertAsciiToHidCode(key);
        byte[] writeData = new byte[3];
        writeData[0] = values[0]; // modifier
        writeData[1] = values[1]; // hid code for key
        writeData[2] = 0; // function key

        synchronized (Global.mKeyboardList) {
            Global.mKeyboardList.add(writeData);
            // Each key press is two list entries: the key report and an all-zero report after it.
            // With ten delete presses queued there are ten matching entries, which triggers the
            // clear in onPPKeyDown and onPPKeyUp.
            Global.mKeyboardList.add(new byte[]{0x00, 0x00, 0x00});
        }
    }

    @Override
    public void onPPKeyUp(int keycode) {
        // Releasing the delete key runs the same trim as onPPKeyDown, so a run of queued
        // backspaces is dropped even when no text follows.
        if (keycode == KeyEvent.KEYCODE_DEL) {
            log("KeyboardFragment onPPKeyUp case KeyEvent.KEYCODE_DEL");
            synchronized (Global.mKeyboardList)
            {
                int delCount = 0;
                for (byte[] bytes1 : Global.mKeyboardList)
                {
                    if (bytes1[1] == 42)
                    {
                        log("KeyboardFragment onPPKeyUp if (bytes1[1] == 42)");
                        delCount++;
                    }
                    if (delCount >= 10) {
                        log("KeyboardFragment onPPKeyUp if (delCount >= 10)");
                        Global.mKeyboardList.clear();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void setMode(int mode) {
        log("KeyboardFragment setMode");

        // Comparing with mCurrentMode makes repeated calls with the same mode cost nothing.
        if (mode == mCurrentMode)
            return;

        // When the fragment is not added, mCurrentMode is left unchanged, so a later call with the
        // same mode will still apply it.
        if (isAdded()) {
            switch (mode) {
                case Define.Keyboard.Mode.INSTANT:
                    log("KeyboardFragment setMode case Define.Keyboard.Mode.INSTANT");
                    // The row is animated toward the bottom and then hidden.
                    AnimationUtility.startTranslateAnimationToBottom(mBtnLayout);
                    mBtnLayout.setVisibility(View.GONE);
                    mKeyboardView.setVisibility(View.VISIBLE);
                    // With focus disabled, a tap on the field reaches onClick and shows the key
                    // view instead of opening the system soft input.
                    mText.setFocusable(false);
                    mText.setFocusableInTouchMode(false);
                    mText.setLongClickable(false);
                    mText.setOnClickListener(this);
                    mText.setHint("");
                    mKeyboardView.setOnPPKeyListener(this);
                    break;
                case Define.Keyboard.Mode.SENTENCE:
                    log("KeyboardFragment setMode case Define.Keyboard.Mode.SENTENCE");
                    mKeyboardView.setVisibility(View.GONE);
                    mBtnLayout.setVisibility(View.VISIBLE);
                    AnimationUtility.startTranslateAnimationFromBottom(mBtnLayout);
                    mText.setLongClickable(true);
                    mText.setFocusable(true);
                    mText.setFocusableInTouchMode(true);
                    // Sentence mode detaches both listeners, so taps on the field and key-view
                    // events no longer reach this fragment.
                    mText.setOnClickListener(null);
                    mKeyboardView.setOnPPKeyListener(null);
                    mText.setHint(R.string.str_touch_to_input);
                    break;
            }
            mCurrentMode = mode;
        }
    }

    @Override
    public String getOutText() {
        log("KeyboardFragment getOutText()");
        // Callers get an empty string rather than a stale value while the fragment is detached.
        if (!isAdded()) return "";

        if (mText != null) {
            return mText.getText().toString();
        } else {
            return "";
        }
    }

    @Override
    public void setOutText(String text) {
        log("KeyboardFragment setOutText()");

        new Exception("就是要看誰調用這些函數, 內容又是甚麼?").printStackTrace();

        if ((mText != null) && isAdded()) {

            // text must be non-null here whenever the field exists, since toCharArray is called on
            // it before any null check.
            char[] textArray = text.toCharArray();
            mText.setText(textArray,0, textArray.length);

            // Puts the caret after the last character.
            mText.setSelection(text.length());
        }

        View rootView = getView();

        if (rootView != null) {
            // Only this exact phrase starts the rotate animation on the root view.
            if ((text != null) && text.equals("do a barrel roll")) {
                AnimationUtility.startRotateAnimation(rootView);
            }
        }
    }

    @Override
    public void clearOutputText() {
        log("KeyboardFragment clearOutputText()");
        // Does nothing while the fragment is detached.
        if ((mText != null) && isAdded()) {
            mText.setText("");
        }
    }

    @Override
    public void showDialog(int dialogId) {
        // Both dialogs are shown under the tag "dialog".
        switch (dialogId) {
            case Define.Dialog.App_Exit:
                log("KeyboardFragment showDialog case Define.Dialog.App_Exit");
                // fragment is declared in this case but is in scope for the whole switch, which is
                // why the Pick_Ime case can assign it without declaring it again.
                DialogFragment fragment = ExitAppDlg.newInstance();
                if ((mActivity != null) && (fragment != null) && (mActivity.getSupportFragmentManager() != null)) {
                    fragment.show(mActivity.getSupportFragmentManager(), "dialog");
                }
                break;
            case Define.Dialog.Pick_Ime:
                // The dialog gets mHandler so it can send MSG_SHOW_PICK_IME back to this fragment.
                fragment = PickImeDlg.newInstance(mHandler);
                if (mActivity != null) {
                    FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
                    log("KeyboardFragment showDialog case Define.Dialog.Pick_Ime");

                    if ((fragment != null) && (fragmentManager != null)) {
                        fragment.show(fragmentManager, "dialog");
                    }
                }
                break;
        }
    }

    @Override
    public void showKeyboard() {
        log("showKeyboard mCurrentMode = " + mCurrentMode);

        switch (mCurrentMode) {
            case Define.Keyboard.Mode.INSTANT:
                log("KeyboardFragment showKeyboard case Define.Keyboard.Mode.INSTANT");
                if (mKeyboardView != null) {
                    mKeyboardView.showKeyboard();
                }
                break;
            case Define.Keyboard.Mode.SENTENCE:
                log("KeyboardFragment showKeyboard case Define.Keyboard.Mode.SENTENCE");
                // Focus is requested first; the soft input is asked for 200 ms later through a
                // post on the field, with SHOW_IMPLICIT.
                mText.requestFocus();

                mText.postDelayed(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager)
                                mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 200);
                break;
        }
    }

    @Override
    public void updateContent() {
        log("KeyboardFragment updateContent()");
        if (mSendBtn != null) {
            // Labels are set again from resources on every resume, so they follow the current
            // locale.
            mSendBtn.setText(R.string.str_send);
        }
        if (mClearBtn != null) {
            mClearBtn.setText(R.string.str_clear);
        }
        if (mResendButton != null) {
            mResendButton.setText(R.string.str_resend);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                log("KeyboardFragment onKeyDown()  showDialog(Define.Dialog.App_Exit)");
                // Back shows the exit dialog, but the method still returns false.
                showDialog(Define.Dialog.App_Exit);
                break;
            default:
                // Other keys are only logged when another page is current; nothing else happens.
                if (Global.mCurrentFragmentID != Define.Fragment.KeyboardFragment)
                    log("KeyboardFragment onKeyDown()  if (Global.mCurrentFragmentID != Define.Fragment.KeyboardFragment)");
                break;
        }

        // always return false
        return false;
    }

    private void showIMEPicker() {
        // Runs 200 ms later on mHandler. Without an InputMethodManager it opens the system
        // language settings screen by class name instead of the picker.
        mHandler.postDelayed(new Runnable() {
            public void run() {

                InputMethodManager manager = (InputMethodManager) mActivity.getSystemService
                        (Context
                                .INPUT_METHOD_SERVICE);
                if (manager != null) {
                    manager.showInputMethodPicker();
                } else {
                    Intent goToMainScreenIntent = new Intent(Intent.ACTION_MAIN);
                    goToMainScreenIntent.setClassName("com.android.settings",
                            "com.android.settings.LanguageSettings");
                    startActivity(goToMainScreenIntent);
                }
            }
        }, 200);
    }

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new
            ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    log("KeyboardFragment ViewTreeObserver.OnGlobalLayoutListener " +
                            "onGlobalLayout()");
                    Rect r = new Rect();
                    View rootView = getView();
                    if (rootView == null) {
                        return;
                    }

                    rootView.getWindowVisibleDisplayFrame(r);
                    // The height the window has lost, taken as the on-screen keyboard: a
                    // 1920-pixel root with a visible frame from 0 to 1100 gives 820, which is
                    // above 100 and counts as open.
                    int heightDiff =
                            rootView.getRootView().getHeight() - (r.bottom - r.top);
                    // 輕鍵盤高度大於 100 才算開啟
                    if (heightDiff <= 100) {
                        log("KeyboardFragment ViewTreeObserver.OnGlobalLayoutListener " +
                                "onGlobalLayout() if (heightDiff <= 100)");
                        // 當鍵盤關閉時，則不做事
                        log("keyboard is showing");
                        // 如果當下 Current Fragment 與企圖開啟的 Fragment 相同時顯示鍵盤
                    } else {
                        log("KeyboardFragment ViewTreeObserver.OnGlobalLayoutListener " +
                                "onGlobalLayout() if (heightDiff > 100)");
                        // When a keyboard appears, showKeyboard is called again on this page
                        // unless a tip is showing. In sentence mode this re-requests focus and the
                        // soft input each time the layout changes.
                        if ((Global.mCurrentFragmentID == Define.Fragment.KeyboardFragment) &&
                            !Global.mIsTipShowing)
                        {
                            log("KeyboardFragment if (Global.mCurrentFragmentID == Define" +
                                    ".Fragment.KeyboardFragment && !Global.mIsTipShowing)");
                            showKeyboard();
                        }
                    }
                }
            };

    private void storeStrToBeResend(String str) {
        // The resend button is enabled only for a non-empty string; this needs mResendButton, so
        // it may only be called after onCreateView.
        mStrLastSend = str;
        if ((mStrLastSend == null) || (mStrLastSend.length() == 0)) {
            mResendButton.setEnabled(false);
        } else {
            mResendButton.setEnabled(true);
        }
    }

    private void log(String log) {
        // Logging is turned off entirely when the mIsCNVersion flag is set. The DEBUG field is
        // not consulted.
        if (!Global.mIsCNVersion) {
            // Every message goes under the TAG tag at debug level.
            Log.d(TAG, log);
        }
    }
}
