/*
 * Holds process-wide static state shared across the app. This covers lists of byte arrays for
 * keyboard, mouse and CC data, the fragment list with the index of the current fragment, the BLE
 * and speech manager instances, and flags for tips, the speech engine and pending text. Any code
 * can read or replace these fields directly; initGlobal and clearDataList reset parts of it.
 */
package com.zenvetia.viatalkbt.main;

import android.util.Log;

import com.zenvetia.baiduspeechaar.VoiceRecognizeManager;
import com.zenvetia.viatalkbt.fragment.BaseFragment;
import com.zenvetia.viatalkbt.manager.BLEManager;

import java.util.ArrayList;

public class Global {
    public final static String TAG = "ViatalkBT_Josh";

    /**
     * The list references are final and never change, so resets clear their contents in place
     * rather than replacing them.
     */
    public final static ArrayList<byte[]> mKeyboardList = new ArrayList<>();
    public final static ArrayList<byte[]> mMouseList = new ArrayList<>();
    public final static ArrayList<byte[]> mCCList = new ArrayList<>();

    public static ArrayList<BaseFragment> mFragmentList = new ArrayList<>();
    public static int mCurrentFragmentID = 0;

    public static BLEManager mBleManager;
    public static VoiceRecognizeManager mVoiceRecognizeManager;

    /**
     * Resets the fragment index, the BLE manager, the keyboard and CC lists and the tip flag, but
     * leaves mFragmentList and the other flags as they are.
     */
    public static void initGlobal() {
        Global.mCurrentFragmentID = 0;
        Global.mBleManager = null;
        Global.mKeyboardList.clear();
        Global.mCCList.clear();

        mIsTipShowing = false;
    }

    public static boolean mIsGoToSettingActivity = false;

    public static boolean mIsTipShowing = false;
    public static int mTipShowIndex = 0;

    public static boolean mIsCNVersion = false;
    public static boolean mIsChangeSpeechEngine = false;
    public static boolean mIsCN = false;
    public static int mWhichSpeechEngine = 0;
    public static String mTextToBeSend = "";
    public static boolean mIsBluetooth = false;

    public static void log(String s) {
        Log.d(Global.TAG, s);
    }


    /**
     * Each list is cleared while holding that list's own monitor, which only keeps out code that
     * also synchronizes on the same list object.
     */
    public static void clearDataList() {
        // Clear data List
        synchronized (mCCList) {
            mCCList.clear();
        }

        synchronized (mKeyboardList) {
            mKeyboardList.clear();
        }
    }

    public static BaseFragment getCurrentFragment() {
        if (mFragmentList != null) {
            // The null check covers only a null list; an index outside the list makes get throw
            // IndexOutOfBoundsException.
            return mFragmentList.get(mCurrentFragmentID);
        } else {
            return null;
        }
    }

    // Returns the other fragment when exactly two fragments exist
    public static BaseFragment getNonCurrentFragment() {
        if (mFragmentList.size() == 2) {
            // Flips between the two entries: index 0 gives entry 1, and index 1 gives entry 0.
            return mFragmentList.get((mCurrentFragmentID + 1) % 2);
        }
        return null;
    }

    public static boolean isAllFragmentExists() {
        boolean isAllNotNull = true;

        // The list needs at least four entries, or get throws. The && stops checking for null
        // after the first null entry, but get is still called for every index.
        int fragmentsCount = 4;
        for (int i = 0; i < fragmentsCount; i++) {
            isAllNotNull = (isAllNotNull && (mFragmentList.get(i) != null));
        }

        return isAllNotNull;
    }
}
