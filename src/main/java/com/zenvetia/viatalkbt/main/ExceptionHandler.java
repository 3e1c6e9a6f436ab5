package com.zenvetia.viatalkbt.main;

import android.app.Activity;

import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;

/**
 * This is installed per activity and loads the shared preferences manager at construction time.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Activity mActivity;
    private PreferenceInfoManager mPreferenceInfoManager;

    public ExceptionHandler(Activity activity) {
        mActivity = activity;
        mPreferenceInfoManager = PreferenceInfoManager.getInstance(mActivity);
    }

    /**
     * The body is empty, so the exception is consumed here and not passed on to any earlier
     * handler.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
    }
}
