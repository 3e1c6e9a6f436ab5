/*
 * Shows the added tips windows in list order, one at a time. play resets the position and calls
 * showNext. Each window's dismiss listener marks it as executed and calls showNext again. Windows
 * already executed are skipped, and running past the end sends click_tips.
 */
package com.zenvetia.tipsmanager;

import android.os.Handler;
import android.util.Log;
import android.widget.PopupWindow;



import java.util.ArrayList;

/**
 * Shows its tips windows one after another: each opens when the one before it is dismissed.
 * Once the last one was seen, R.id.click_tips goes to the caller's handler.
 */
public class TipsManager {
    private static final String TAG = "TipsManager";
    private final Handler mHandler;
    private final ArrayList<TipsWindow> mTipsList = new ArrayList<>();
    /**
     * Holds -1 before play. showNext increments before reading, so the first window opened is at
     * index 0.
     */
    private int mCurrentIndex = -1;

    public TipsManager(Handler handler) {
        mHandler = handler;
    }

    public void add(TipsWindow tipsWindow) {
        mTipsList.add(tipsWindow);
    }

    public void play() {
        log("play " + mTipsList.size());
        mCurrentIndex = -1;
        showNext();
    }

    private void showNext() {
        mCurrentIndex++;
        if (mCurrentIndex >= mTipsList.size()) {
            if (mHandler != null)
                mHandler.sendEmptyMessage(R.id.click_tips);
            return;
        }
        final TipsWindow tipsWindow = mTipsList.get(mCurrentIndex);
        // A window already seen is skipped by recursing. So with an empty list, or with every
        // window seen, play sends the handler message at once.
        if (Boolean.TRUE.equals(tipsWindow.getAlreadyExecuted())) {
            showNext();
            return;
        }
        tipsWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                tipsWindow.setAlreadyExecuted(true);
                showNext();
            }
        });
        tipsWindow.show();
    }

    private void log(String msg) {
        Log.d(TAG, msg);
    }
}
