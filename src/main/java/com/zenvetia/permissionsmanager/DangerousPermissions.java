/*
 * Keeps one request counter per dangerous permission in a private shared-preferences file, using
 * the permission string as the key. Each named getter and setter passes a fixed index to
 * getRequestTimes or setRequestTimes, which turn that index into the key through
 * DANGEROUS_PERMISSIONS. The hard-coded indices and the array order must therefore stay in step.
 * Instances built from any Context of the app read and write the same counters.
 */
package com.zenvetia.permissionsmanager;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The dangerous permissions, in the order of PermissionMain's switch (the index is the permission
 * id there), and how often the user was asked for each. The counts are kept in shared
 * preferences, so they survive a restart; a permission never asked for counts 0.
 */
public class DangerousPermissions {
    /**
     * Name of the preferences file; renaming it starts every counter over at 0, because the old
     * file is no longer read.
     */
    private static final String PREF_NAME = "permissionsManager_request_times";
    /**
     * Order matters: each accessor hard-codes an index into this array, from READ_CALENDAR at 0 to
     * WRITE_EXTERNAL_STORAGE at 23. Inserting or reordering entries shifts which counter an
     * accessor reads.
     */
    private static final String[] DANGEROUS_PERMISSIONS = {
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.ADD_VOICEMAIL,
            Manifest.permission.USE_SIP,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.BODY_SENSORS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_WAP_PUSH,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private final SharedPreferences mPreferences;

    public DangerousPermissions(Context context) {
        // MODE_PRIVATE keeps the file to this app. The same file name returns the same preferences
        // from any of the app's Contexts.
        mPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String[] getDangerousPermissions() {
        // Returns a copy, so callers cannot change the order the indices rely on.
        return DANGEROUS_PERMISSIONS.clone();
    }

    private int getRequestTimes(int id) {
        // Defaults to 0 for a key never written. An id outside 0 to 23 throws
        // ArrayIndexOutOfBoundsException.
        return mPreferences.getInt(DANGEROUS_PERMISSIONS[id], 0);
    }

    private void setRequestTimes(int id, int times) {
        // apply writes to disk asynchronously, but getRequestTimes sees the new value at once
        // through the in-memory preferences.
        mPreferences.edit().putInt(DANGEROUS_PERMISSIONS[id], times).apply();
    }

    public int getReadCalendarRequestTimes() {
        return getRequestTimes(0);
    }

    /**
     * Overwrites rather than adds. To count one more request, read the getter and store its value
     * plus one, so 2 becomes 3. Any int is stored as given, including a negative one.
     */
    public void setReadCalendarRequestTimes(int times) {
        setRequestTimes(0, times);
    }

    public int getWriteCalendarRequestTimes() {
        return getRequestTimes(1);
    }

    public void setWriteCalendarRequestTimes(int times) {
        setRequestTimes(1, times);
    }

    public int getCameraRequestTimes() {
        return getRequestTimes(2);
    }

    public void setCameraRequestTimes(int times) {
        setRequestTimes(2, times);
    }

    public int getReadContactsRequestTimes() {
        return getRequestTimes(3);
    }

    public void setReadContactsRequestTimes(int times) {
        setRequestTimes(3, times);
    }

    public int getWriteContactsRequestTimes() {
        return getRequestTimes(4);
    }

    public void setWriteContactsRequestTimes(int times) {
        setRequestTimes(4, times);
    }

    public int getGetAccountsRequestTimes() {
        return getRequestTimes(5);
    }

    public void setGetAccountsRequestTimes(int times) {
        setRequestTimes(5, times);
    }

    /**
     * Fine location (6) and coarse location (7) have separate keys, so asking for one does not
     * count toward the other.
     */
    public int getAccessFineLocationRequestTimes() {
        return getRequestTimes(6);
    }

    public void setAccessFineLocationRequestTimes(int times) {
        setRequestTimes(6, times);
    }

    public int getAccessCoarseLocationRequestTimes() {
        return getRequestTimes(7);
    }

    public void setAccessCoarseLocationRequestTimes(int times) {
        setRequestTimes(7, times);
    }

    public int getRecordAudioRequestTimes() {
        return getRequestTimes(8);
    }

    public void setRecordAudioRequestTimes(int times) {
        setRequestTimes(8, times);
    }

    /**
     * Each setter writes only its own key; the other 23 counters are untouched.
     */
    public int getReadPhoneStateRequestTimes() {
        return getRequestTimes(9);
    }

    public void setReadPhoneStateRequestTimes(int times) {
        setRequestTimes(9, times);
    }

    public int getCallPhoneRequestTimes() {
        return getRequestTimes(10);
    }

    public void setCallPhoneRequestTimes(int times) {
        setRequestTimes(10, times);
    }

    public int getReadCallLogRequestTimes() {
        return getRequestTimes(11);
    }

    public void setReadCallLogRequestTimes(int times) {
        setRequestTimes(11, times);
    }

    public int getWriteCallLogRequestTimes() {
        return getRequestTimes(12);
    }

    public void setWriteCallLogRequestTimes(int times) {
        setRequestTimes(12, times);
    }

    public int getAddVoicemailRequestTimes() {
        return getRequestTimes(13);
    }

    public void setAddVoicemailRequestTimes(int times) {
        setRequestTimes(13, times);
    }

    public int getUseSipRequestTimes() {
        return getRequestTimes(14);
    }

    public void setUseSipRequestTimes(int times) {
        setRequestTimes(14, times);
    }

    public int getProcessOutgoingCallsRequestTimes() {
        return getRequestTimes(15);
    }

    public void setProcessOutgoingCallsRequestTimes(int times) {
        setRequestTimes(15, times);
    }

    public int getBodySensorsRequestTimes() {
        return getRequestTimes(16);
    }

    public void setBodySensorsRequestTimes(int times) {
        setRequestTimes(16, times);
    }

    /**
     * Indices 17 to 21 are the SMS, WAP push and MMS permissions, each with its own counter.
     */
    public int getSendSMSRequestTimes() {
        return getRequestTimes(17);
    }

    public void setSendSMSRequestTimes(int times) {
        setRequestTimes(17, times);
    }

    public int getReceiveSMSRequestTimes() {
        return getRequestTimes(18);
    }

    public void setReceiveSMSRequestTimes(int times) {
        setRequestTimes(18, times);
    }

    public int getReadSMSRequestTimes() {
        return getRequestTimes(19);
    }

    public void setReadSMSRequestTimes(int times) {
        setRequestTimes(19, times);
    }

    public int getReceiveWapPushRequestTimes() {
        return getRequestTimes(20);
    }

    public void setReceiveWapPushRequestTimes(int times) {
        setRequestTimes(20, times);
    }

    public int getReceiveMMSRequestTimes() {
        return getRequestTimes(21);
    }

    public void setReceiveMMSRequestTimes(int times) {
        setRequestTimes(21, times);
    }

    public int getReadExternalStorageRequestTimes() {
        return getRequestTimes(22);
    }

    public void setReadExternalStorageRequestTimes(int times) {
        setRequestTimes(22, times);
    }

    /**
     * WRITE_EXTERNAL_STORAGE is the last entry, so a permission appended to the array would get
     * index 24 and needs its own getter and setter pair.
     */
    public int getWriteExternalStorageRequestTimes() {
        return getRequestTimes(23);
    }

    public void setWriteExternalStorageRequestTimes(int times) {
        setRequestTimes(23, times);
    }

}
