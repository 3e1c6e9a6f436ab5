package com.zenvetia.permissionsmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * PermissionsManagerActivity
 * This activity is used to manage permission requests
 */
public class PermissionMain extends Activity
        implements ActivityCompat.OnRequestPermissionsResultCallback {
    private final int PERMISSIONS_REQUEST_CODE = 2000;
    private final int BELOW_MARSHMALLOW = 0;

    private PermissionsPref mPermissionsPref;
    private ArrayList<String> mUserPermissions; // Permissions that the user wants to request
    private ArrayList<String> mPackagePermissions;
    private ArrayList<String> mDialogRationaleString;
    private ArrayList<String> mDontAskAgainString;
    private ArrayList<Boolean> mIsGranted;
    private ArrayList<Boolean> mHasRequest;
    private String[] mGetDangerousPermissions;

    private PermissionsResult mPermissionsResult;
    private Handler mPermissionMainActivityHandler;
    private DangerousPermissions mDangerousPermissions;
    private int mCounts = 0;
    private boolean mIsNecessary = false;
    private boolean mIsFirst = false;

    /**
     * App Launch
     *
     * @param savedInstanceState Saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_main_layout);

        init();

        // Handler Init
        mPermissionMainActivityHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The index only advances when a "next" message is processed. Because
                // setResultData runs before this message is handled, the result lists stay in the
                // same order as mUserPermissions.
                if (msg.what == R.id.permissionsManager_next_permissions) {
                    mCounts++;
                    permissionsManager();
                } else if (msg.what == R.id.permissionsManager_permissions_request_finish) {
                    goBack(PermissionsResult.onActivityPermissionsResultStatus.DONE);
                }
                super.handleMessage(msg);
            }
        };

        // An empty list goes straight to the finish message, so the caller gets an empty result.
        if (mUserPermissions != null)
            permissionsManager();
    }

    /**
     * Get variables that need to be initialized.
     */
    private void init() {
        mPackagePermissions = new ArrayList<>();
        mDialogRationaleString = new ArrayList<>();
        mDontAskAgainString = new ArrayList<>();
        mHasRequest = new ArrayList<>();
        mIsGranted = new ArrayList<>();
        // The caller must supply a PermissionsPref under "PERMISSION_PREF". The lists created
        // above for the rationale and don't-ask-again strings are replaced here by the pref's own
        // lists.
        mPermissionsPref = (PermissionsPref) getIntent().getSerializableExtra(PermissionsPref.PERMISSION_PREF);
        mUserPermissions = mPermissionsPref.mManifestPermission;
        // The rationale strings are read by mCounts, so this list must be parallel to
        // mManifestPermission, with one entry per permission in the same order.
        mDialogRationaleString = mPermissionsPref.mDialogRationaleString;
        mDontAskAgainString = mPermissionsPref.mDontAskAgainString;
        mIsNecessary = mPermissionsPref.mIsNecessary;
        mDangerousPermissions = new DangerousPermissions(this);
        // The index of each name in this array is the permission ID used by
        // getPermissionsPreferences and setPermissionsPreferences.
        mGetDangerousPermissions = mDangerousPermissions.getDangerousPermissions();
    }

    /**
     * For managing permission requests
     */
    private void permissionsManager() {
        // mCounts runs from 0 to size. When it reaches size, every permission has been handled and
        // the finish message returns the results.
        if (mUserPermissions.size() > mCounts) {
            // Determine if the permission is a normal permission.
            if (checkIsNormalPermissions(mCounts)) {
                // If it is a normal permission, return the result and jump to the next permission.
                setResultData(false, true);
                // Anything not found in the dangerous list is recorded as not requested but
                // granted, and is never shown to the user.
                callHandlerNextPermissions();
            } else {
                // Permission request.
                checkPermissions(mUserPermissions.get(mCounts));
            }
        } else {
            // All permission requests are completed
            Message msg = new Message();
            // This goes through the handler, like the "next" step, so finishing happens after the
            // current call stack unwinds.
            msg.what = R.id.permissionsManager_permissions_request_finish;
            mPermissionMainActivityHandler.sendMessage(msg);
        }
    }

    /**
     * Set permission response.
     *
     * @param hasRequest Determine if the user has requested permission.
     * @param isGranted  Whether the permission is granted
     */
    private void setResultData(boolean hasRequest, boolean isGranted) {
        // Who did not request permission, who authorized permission
        mHasRequest.add(hasRequest);
        // mHasRequest and mIsGranted are parallel lists with one entry per handled permission.
        // Their size is passed as the result count.
        mIsGranted.add(isGranted);
    }

    /**
     * To determine all user permissions, which are normal permissions.
     * First, traverse mGetDangerousPermission, the permission that the user wants to request, and determine which one belongs to mGetDangerousPermission.
     * If so, mIsNormalPermission will become false. (Normal permission requests automatically return to the user and do not need manual requests.)
     *
     * @param posCount User request permission order
     * @return Whether the permission is a normal permission
     */
    private boolean checkIsNormalPermissions(int posCount) {
        // This starts as true, so any name missing from mGetDangerousPermissions counts as normal.
        boolean mIsNormalPermission = true;

        // Determine whether it is a normal permission
        for (int i = 0; i < mGetDangerousPermissions.length; i++) {
            if (mGetDangerousPermissions[i].equals(mUserPermissions.get(posCount)))
                mIsNormalPermission = false;
        }
        return mIsNormalPermission;
    }

    /**
     * Go back to the calling activity
     *
     * @param type Result status
     */
    private void goBack(int type) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent();

        switch (type) {
            // All permission requests are completed, and request permission results are returned.
            case PermissionsResult.onActivityPermissionsResultStatus.DONE:
                // With mIsNecessary set, a denial ends the loop early. In that case
                // mHasRequest.size() can be smaller than mUserPermissions.size(), and the extra
                // names have no result.
                mPermissionsResult = new PermissionsResult(mUserPermissions, mHasRequest, mIsGranted, mHasRequest.size());
                bundle.putInt(PermissionsResult.ActivityPermissionsResultStatus, type);
                bundle.putSerializable(PermissionsResult.PermissionsResultStatus, mPermissionsResult);
                intent.putExtras(bundle);
                break;

            // Only the status is returned.
            case PermissionsResult.onActivityPermissionsResultStatus.BELOW_MARSHMALLOW:
                bundle.putInt(PermissionsResult.ActivityPermissionsResultStatus, type);
                intent.putExtras(bundle);
                break;
        }

        // RESULT_OK is returned in both cases. The caller tells the cases apart by
        // "ActivityPermissionsResultStatus".
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Through USER_PERMISSIONS, get the permission ID in mGetDangerousPermission.
     *
     * @param permissionName Permission name
     * @return Permission ID
     */
    private int getPermissionID(String permissionName) {
        // A name that is not in the array leaves id at 0.
        int id = 0;
        for (int i = 0; i < mGetDangerousPermissions.length; i++) {
            if (mGetDangerousPermissions[i].equals(permissionName))
                id = i;
        }
        return id;
    }

    /**
     * Get user preferences for permissions
     *
     * @param permissionID Permission ID
     * @return The number of user requests.
     */
    private int getPermissionsPreferences(int permissionID) {
        int requestTimes = 0;

        // The case numbers must match the order of the array returned by getDangerousPermissions.
        // An ID with no case returns 0.
        switch (permissionID) {
            case 0:
                requestTimes = mDangerousPermissions.getReadCalendarRequestTimes();
                break;
            case 1:
                requestTimes = mDangerousPermissions.getWriteCalendarRequestTimes();
                break;
            case 2:
                requestTimes = mDangerousPermissions.getCameraRequestTimes();
                break;
            case 3:
                requestTimes = mDangerousPermissions.getReadContactsRequestTimes();
                break;
            case 4:
                requestTimes = mDangerousPermissions.getWriteContactsRequestTimes();
                break;
            case 5:
                requestTimes = mDangerousPermissions.getGetAccountsRequestTimes();
                break;
            case 6:
                requestTimes = mDangerousPermissions.getAccessFineLocationRequestTimes();
                break;
            case 7:
                requestTimes = mDangerousPermissions.getAccessCoarseLocationRequestTimes();
                break;
            case 8:
                requestTimes = mDangerousPermissions.getRecordAudioRequestTimes();
                break;
            case 9:
                requestTimes = mDangerousPermissions.getReadPhoneStateRequestTimes();
                break;
            case 10:
                requestTimes = mDangerousPermissions.getCallPhoneRequestTimes();
                break;
            case 11:
                requestTimes = mDangerousPermissions.getReadCallLogRequestTimes();
                break;
            case 12:
                requestTimes = mDangerousPermissions.getWriteCallLogRequestTimes();
                break;
            case 13:
                requestTimes = mDangerousPermissions.getAddVoicemailRequestTimes();
                break;
            case 14:
                requestTimes = mDangerousPermissions.getUseSipRequestTimes();
                break;
            case 15:
                requestTimes = mDangerousPermissions.getProcessOutgoingCallsRequestTimes();
                break;
            case 16:
                requestTimes = mDangerousPermissions.getBodySensorsRequestTimes();
                break;
            case 17:
                requestTimes = mDangerousPermissions.getSendSMSRequestTimes();
                break;
            case 18:
                requestTimes = mDangerousPermissions.getReceiveSMSRequestTimes();
                break;
            case 19:
                requestTimes = mDangerousPermissions.getReadSMSRequestTimes();
                break;
            case 20:
                requestTimes = mDangerousPermissions.getReceiveWapPushRequestTimes();
                break;
            case 21:
                requestTimes = mDangerousPermissions.getReceiveMMSRequestTimes();
                break;
            case 22:
                requestTimes = mDangerousPermissions.getReadExternalStorageRequestTimes();
                break;
            case 23:
                requestTimes = mDangerousPermissions.getWriteExternalStorageRequestTimes();
                break;
        }
        return requestTimes;
    }

    /**
     * Set the number of user requests for permissions
     *
     * @param permissionID Permission ID
     * @param writeTimes   request times
     */
    private void setPermissionsPreferences(int permissionID, int writeTimes) {
        // These cases use the same ID mapping as getPermissionsPreferences. An ID with no case
        // writes nothing.
        switch (permissionID) {
            case 0:
                mDangerousPermissions.setReadCalendarRequestTimes(writeTimes);
                break;
            case 1:
                mDangerousPermissions.setWriteCalendarRequestTimes(writeTimes);
                break;
            case 2:
                mDangerousPermissions.setCameraRequestTimes(writeTimes);
                break;
            case 3:
                mDangerousPermissions.setReadContactsRequestTimes(writeTimes);
                break;
            case 4:
                mDangerousPermissions.setWriteContactsRequestTimes(writeTimes);
                break;
            case 5:
                mDangerousPermissions.setGetAccountsRequestTimes(writeTimes);
                break;
            case 6:
                mDangerousPermissions.setAccessFineLocationRequestTimes(writeTimes);
                break;
            case 7:
                mDangerousPermissions.setAccessCoarseLocationRequestTimes(writeTimes);
                break;
            case 8:
                mDangerousPermissions.setRecordAudioRequestTimes(writeTimes);
                break;
            case 9:
                mDangerousPermissions.setReadPhoneStateRequestTimes(writeTimes);
                break;
            case 10:
                mDangerousPermissions.setCallPhoneRequestTimes(writeTimes);
                break;
            case 11:
                mDangerousPermissions.setReadCallLogRequestTimes(writeTimes);
                break;
            case 12:
                mDangerousPermissions.setWriteCallLogRequestTimes(writeTimes);
                break;
            case 13:
                mDangerousPermissions.setAddVoicemailRequestTimes(writeTimes);
                break;
            case 14:
                mDangerousPermissions.setUseSipRequestTimes(writeTimes);
                break;
            case 15:
                mDangerousPermissions.setProcessOutgoingCallsRequestTimes(writeTimes);
                break;
            case 16:
                mDangerousPermissions.setBodySensorsRequestTimes(writeTimes);
                break;
            case 17:
                mDangerousPermissions.setSendSMSRequestTimes(writeTimes);
                break;
            case 18:
                mDangerousPermissions.setReceiveSMSRequestTimes(writeTimes);
                break;
            case 19:
                mDangerousPermissions.setReadSMSRequestTimes(writeTimes);
                break;
            case 20:
                mDangerousPermissions.setReceiveWapPushRequestTimes(writeTimes);
                break;
            case 21:
                mDangerousPermissions.setReceiveMMSRequestTimes(writeTimes);
                break;
            case 22:
                mDangerousPermissions.setReadExternalStorageRequestTimes(writeTimes);
                break;
            case 23:
                mDangerousPermissions.setWriteExternalStorageRequestTimes(writeTimes);
                break;
        }
    }

    /**
     * All application permissions in the Manifest
     */
    private void getAppManifest() {
        PackageManager pm = getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = pm
                    .getPackageInfo(this.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest declares no permissions, so the null
            // check is needed before the loop.
            String[] permissions = packageInfo.requestedPermissions;
            if (permissions != null) {
                for (int i = 0; i < permissions.length; i++) {
                    mPackagePermissions.add(permissions[i]);

                }
            } else {
                Log.d("20151126DevLog", packageInfo.packageName + ": no permissions");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * This returns one flag per input entry, in the same order. An entry is false unless currently
     * granted. An empty list gives an empty array.
     */
    public static boolean[] isPermissionsDone(Context aContext, ArrayList<String> aPermissionsList) {
        boolean[] result = new boolean[aPermissionsList.size()];
        for (int i = 0; i < aPermissionsList.size(); i++) {
            if ((ContextCompat.checkSelfPermission(aContext, aPermissionsList.get(i)) == PackageManager.PERMISSION_GRANTED))
                result[i] = true;
        }
        return result;
    }

    /**
     * Check the permission
     *
     * @param aPermissions Permission name
     */
    private void checkPermissions(final String aPermissions) {
        // Check if the app has the permission.
        if (ContextCompat.checkSelfPermission(this, aPermissions) != PackageManager.PERMISSION_GRANTED) {
            // The permission was denied before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, aPermissions)) {
                // To show a message explaining why the app requires this permission, the user clicks the agree button again
                showMessageOKCancel(mDialogRationaleString.get(mCounts),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat
                                        .requestPermissions(PermissionMain.this, new String[]{aPermissions},
                                                PERMISSIONS_REQUEST_CODE);
                            }
                        }, new DialogInterface.OnClickListener() {
                            // Pressing cancel records the permission as requested but denied. The
                            // handler message is queued first but runs after this method, so the
                            // lists stay in order. A necessary permission ends the loop, as a
                            // denial in onRequestPermissionsResult does.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mIsNecessary)
                                    mPermissionMainActivityHandler.sendEmptyMessage(R.id.permissionsManager_permissions_request_finish);
                                else
                                    callHandlerNextPermissions();
                                setResultData(true, false);
                            }
                        });
            } else {
                // Check if the number of user requests is 0, if it is 0, write the permission record
                if (getPermissionsIdAndRequestPreferencesTimes()[1] == 0)
                    mIsFirst = true;
                ActivityCompat.requestPermissions(this,
                        new String[]{aPermissions},
                        PERMISSIONS_REQUEST_CODE);

            }
        } else {
            setResultData(true, true);
            callHandlerNextPermissions();
        }
    }

    /**
     * Get permissions ID and preferences for DangerousPermissions class
     * @return Permission Information Collection
     */
    private int[] getPermissionsIdAndRequestPreferencesTimes() {
        int[] result = new int[2];
        // This reads the permission at the current mCounts, so it must be called before the
        // handler advances the index.
        result[0] = getPermissionID(mUserPermissions.get(mCounts));
        result[1] = getPermissionsPreferences(result[0]);
        return result;
    }

    /**
     * Showing Message Display
     * @param message Dialog message
     * @param okListener Positive button listener
     * @param cancelListener Negative button listener
     */
    private void showMessageOKCancel(String message,
                                     DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        // The dialog is not cancelable, so the flow can only go on through one of the two buttons.
        new AlertDialog.Builder(PermissionMain.this)
                .setMessage(message).setPositiveButton(getString(mPermissionsPref.mPositiveID), okListener)
                .setNegativeButton(getString(mPermissionsPref.mNegativeID), cancelListener).setCancelable(false)
                .show();
    }

    /**
     * Let the Handler manage the next permission request
     */
    private void callHandlerNextPermissions() {
        Message msg = new Message();
        msg.what = R.id.permissionsManager_next_permissions;
        mPermissionMainActivityHandler.sendMessage(msg);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // This is evaluated before any "next" message runs, so mCounts still points at the
            // permission that was just requested.
            int[] getPermissionsIdAndRequestPreferencesDetail =
                    getPermissionsIdAndRequestPreferencesTimes();
            if (mIsFirst) {
                // The stored count goes up by one. For example, a stored 0 becomes 1.
                setPermissionsPreferences(getPermissionsIdAndRequestPreferencesDetail[0],
                        getPermissionsIdAndRequestPreferencesDetail[1] + 1);
            }
            // Only the first result is read, because each request carries a single permission. An
            // empty array means the request was interrupted, and it counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setResultData(true, true);
                callHandlerNextPermissions();
            } else {
                setResultData(true, false);
                // A necessary permission that is denied stops the loop. Any permissions after it
                // are left unrequested.
                if (mIsNecessary) {
                    Message msg = new Message();
                    msg.what = R.id.permissionsManager_permissions_request_finish;
                    mPermissionMainActivityHandler.sendMessage(msg);
                } else {
                    callHandlerNextPermissions();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
    }
}
