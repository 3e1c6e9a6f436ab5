package com.zenvetia.viatalkbt.main;

import android.app.Activity;

import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;

/**
 * This is installed per activity and loads the shared preferences manager at construction time.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Activity mActivity;
    private PreferenceInfoManager mPreferenceInfoManager;
    private Thread.UncaughtExceptionHandler mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    public ExceptionHandler(Activity activity) {
        mActivity = activity;
        mPreferenceInfoManager = PreferenceInfoManager.getInstance(mActivity);
    }

    /**
     * The exception is passed on to the handler that was the default before this one, so the app
     * still ends with its crash report.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (mDefaultHandler != null)
            mDefaultHandler.uncaughtException(t, e);
    }
}
