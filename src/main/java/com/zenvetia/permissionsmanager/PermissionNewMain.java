/*
 * Walks a caller-supplied list of permission names one at a time and records, for each, whether
 * the user was asked and whether it ended up granted, then reports the outcome to the caller's
 * Handler. The field mCounts selects the current permission. Each step ends by posting a "next"
 * message to an internal Handler, which advances mCounts and re-enters permissionsManager, so the
 * steps run strictly in order on that handler's thread. Names not in the dangerous list are
 * recorded as granted without asking. Dangerous ones may wait on a dialog or a system request, and
 * the system result continues the run only when the host passes it to onRequestPermissionsResult.
 * The Context must be an Activity, and the setters must be called before startAskPermissions.
 */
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
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Request results reach this object only when something calls onRequestPermissionsResult on it;
 * until then a pending dangerous permission keeps the whole sequence waiting.
 */
public class PermissionNewMain implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Tag for every request made here; onRequestPermissionsResult ignores results carrying any
     * other code.
     */
    private final int PERMISSIONS_REQUEST_CODE = 2000;
    private final int BELOW_MARSHMALLOW = 0;

    /**
     * Kept as given, not copied; position i is the permission handled when mCounts equals i.
     */
    private ArrayList<String> mUserPermissions;
    private ArrayList<String> mPackagePermissions;
    /**
     * Read at index mCounts, so when the rationale dialog appears for position i this list needs
     * an entry i.
     */
    private ArrayList<String> mDialogRationaleString;
    /**
     * Read at index mCounts on the toast path, so it needs an entry at each position that can
     * reach that path.
     */
    private ArrayList<String> mDontAskAgainString;
    /**
     * Parallel result lists: setResultData appends to both together, one pair per handled
     * permission, so their size is the number of permissions processed so far.
     */
    private ArrayList<Boolean> mHasRequest;
    private ArrayList<Boolean> mIsGranted;
    /**
     * Advanced only by the internal handler on a "next" message, never inside a step, so lookups
     * by mCounts during a step see the current permission.
     */
    private int mCounts = 0;
    /**
     * A name's position in this array is the id used by the per-permission request-count switches
     * below.
     */
    private String[] mGetDangerousPermissions;
    private boolean mIsNecessary = false;
    /**
     * Set only in checkPermissions and never cleared, so once true it also makes later results in
     * this instance bump their stored counts.
     */
    private boolean mIsFirst = false;
    /**
     * Cast to Activity for every request and rationale check, so passing any other Context fails
     * at the first dangerous permission.
     */
    private Context mContext;
    private PermissionsResult mPermissionsResult;
    private DangerousPermissions mDangerousPermissions;
    /**
     * Receives a single final message whose what is mCallFinishID.
     */
    private Handler mCalleUserHandler;
    private int mCallFinishID;
    /**
     * Drives the sequence: posting to it instead of calling directly lets each step return before
     * the next one starts.
     */
    private Handler mPermissionMainActivityHandler;


    /**
     * Only stores its arguments and prepares internal state; nothing is asked until
     * startAskPermissions runs.
     */
    public PermissionNewMain(Context aContext, Handler aCallUserHandler, int aFinishID) {
        mContext = aContext;
        mCalleUserHandler = aCallUserHandler;
        mCallFinishID = aFinishID;
        init();
    }

    public void setUserPermission(final ArrayList<String> aUserPermissions) {
        mUserPermissions = aUserPermissions;
    }

    public void setDialogRationaleString(final ArrayList<String> aDialogRationaleString) {
        mDialogRationaleString = aDialogRationaleString;
    }

    public void setDontAskAgainString(final ArrayList<String> aDontAskAgainString) {
        mDontAskAgainString = aDontAskAgainString;
    }

    public void setIsNecessary(boolean aIsNecessary) {
        mIsNecessary = aIsNecessary;
    }

    /**
     * Returns false and does nothing when the list is null or empty. Otherwise it starts
     * processing at the current mCounts (0 for a new instance) and returns true at once; the
     * outcome comes later through the caller's Handler, not through this return value.
     */
    public boolean startAskPermissions() {
        boolean ret;

        if (mUserPermissions != null && mUserPermissions.size() > 0) {
            permissionsManager();
            ret = true;
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * The dangerous-permission list is loaded once here. The no-argument Handler binds to the
     * Looper of the thread running the constructor, so construction needs a thread with a Looper.
     */
    private void init() {
        mHasRequest = new ArrayList<>();
        mIsGranted = new ArrayList<>();
        mDangerousPermissions = new DangerousPermissions(mContext);
        mGetDangerousPermissions = mDangerousPermissions.getDangerousPermissions();

        mPermissionMainActivityHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                // Increment first, then process, so the next step handles the following list
                // entry.
                if (msg.what == R.id.permissionsManager_next_permissions) {
                    mCounts++;
                    permissionsManager();
                } else if (msg.what == R.id.permissionsManager_permissions_request_finish) {
                    goBack(PermissionsResult.onActivityPermissionsResultStatus.DONE);
                }

                super.handleMessage(msg);
            }
        };
    }

    /**
     * Per step: a normal permission is recorded as not requested but granted; a dangerous one goes
     * to checkPermissions. With 3 names, after the third step mCounts becomes 3, the size check
     * fails, and a finish message is posted.
     */
    private void permissionsManager() {
        if (mUserPermissions.size() > mCounts) {

            if (checkIsNormalPermissions(mCounts)) {
                setResultData(false, true);
                callHandlerNextPermissions();
            } else {
                checkPermissions(mUserPermissions.get(mCounts));
            }
        } else {
            Message msg = new Message();
            msg.what = R.id.permissionsManager_permissions_request_finish;
            mPermissionMainActivityHandler.sendMessage(msg);
        }
    }

    /**
     * Both lists are appended together, which keeps them the same length.
     */
    private void setResultData(final boolean aHasRequest, final boolean aIsGranted) {
        mHasRequest.add(aHasRequest);
        mIsGranted.add(aIsGranted);
    }

    /**
     * 判斷是否為 google限制，新制的 Normal Permissions
     */
    private boolean checkIsNormalPermissions(final int aCount) {
        // Scans the whole dangerous list and returns true only if the name at aCount matches none
        // of its entries, so any unlisted name, even a misspelled one, is treated as normal and
        // skips the request.
        boolean ret = true;

        for (int i = 0; i < mGetDangerousPermissions.length; i++) {
            if (mGetDangerousPermissions[i].equals(mUserPermissions.get(aCount))) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Only DONE puts a result object in msg.obj; arg1 always carries the status code, and what is
     * the caller's finish id.
     */
    private void goBack(final int aResultCode) {
        Bundle mBundle = new Bundle();
        Intent mIntent = new Intent();
        Message msg = new Message();

        switch (aResultCode) {
            case PermissionsResult.onActivityPermissionsResultStatus.DONE:
                // The lists are passed as they are, and the count is the number of recorded
                // entries. With 4 names and a necessary second one denied, there are 2 entries, so
                // the count is 2.
                mPermissionsResult = new PermissionsResult(mUserPermissions, mHasRequest, mIsGranted, mHasRequest.size());
                msg.obj = mPermissionsResult;
                mBundle.putInt(PermissionsResult.ActivityPermissionsResultStatus, aResultCode);
                mBundle.putSerializable(PermissionsResult.PermissionsResultStatus, mPermissionsResult);
                mIntent.putExtras(mBundle);
                break;

            case PermissionsResult.onActivityPermissionsResultStatus.BELOW_MARSHMALLOW:
                mBundle.putInt(PermissionsResult.ActivityPermissionsResultStatus, aResultCode);
                mIntent.putExtras(mBundle);
                break;

            default:
                break;
        }

        msg.arg1 = aResultCode;
        msg.what = mCallFinishID;
        mCalleUserHandler.sendMessage(msg);
    }

    /**
     * Returns the index of the last matching entry, or 0 when nothing matches. Callers reach it
     * only for names that already matched the dangerous list.
     */
    private int getPermissionID(final String aString) {
        int ret = 0;

        for (int i = 0; i < mGetDangerousPermissions.length; i++) {
            if (mGetDangerousPermissions[i].equals(aString)) {
                ret = i;
            }
        }
        return ret;
    }

    /**
     * Maps an id to its stored request count. Cases 0 to 23 must follow the order of the
     * dangerous-permission array; any other id yields 0, the same value as "never requested".
     */
    private int getPermissionsPreferences(final int aId) {
        int ret = 0;

        switch (aId) {
            case 0:
                ret = mDangerousPermissions.getReadCalendarRequestTimes();
                break;

            case 1:
                ret = mDangerousPermissions.getWriteCalendarRequestTimes();
                break;

            case 2:
                ret = mDangerousPermissions.getCameraRequestTimes();
                break;

            case 3:
                ret = mDangerousPermissions.getReadContactsRequestTimes();
                break;

            case 4:
                ret = mDangerousPermissions.getWriteContactsRequestTimes();
                break;

            case 5:
                ret = mDangerousPermissions.getGetAccountsRequestTimes();
                break;

            case 6:
                ret = mDangerousPermissions.getAccessFineLocationRequestTimes();
                break;

            case 7:
                ret = mDangerousPermissions.getAccessCoarseLocationRequestTimes();
                break;

            case 8:
                ret = mDangerousPermissions.getRecordAudioRequestTimes();
                break;

            case 9:
                ret = mDangerousPermissions.getReadPhoneStateRequestTimes();
                break;

            case 10:
                ret = mDangerousPermissions.getCallPhoneRequestTimes();
                break;

            case 11:
                ret = mDangerousPermissions.getReadCallLogRequestTimes();
                break;

            case 12:
                ret = mDangerousPermissions.getWriteCallLogRequestTimes();
                break;

            case 13:
                ret = mDangerousPermissions.getAddVoicemailRequestTimes();
                break;

            case 14:
                ret = mDangerousPermissions.getUseSipRequestTimes();
                break;

            case 15:
                ret = mDangerousPermissions.getProcessOutgoingCallsRequestTimes();
                break;

            case 16:
                ret = mDangerousPermissions.getBodySensorsRequestTimes();
                break;

            case 17:
                ret = mDangerousPermissions.getSendSMSRequestTimes();
                break;

            case 18:
                ret = mDangerousPermissions.getReceiveSMSRequestTimes();
                break;

            case 19:
                ret = mDangerousPermissions.getReadSMSRequestTimes();
                break;

            case 20:
                ret = mDangerousPermissions.getReceiveWapPushRequestTimes();
                break;

            case 21:
                ret = mDangerousPermissions.getReceiveMMSRequestTimes();
                break;

            case 22:
                ret = mDangerousPermissions.getReadExternalStorageRequestTimes();
                break;

            case 23:
                ret = mDangerousPermissions.getWriteExternalStorageRequestTimes();
                break;

            default:
                ret = 0;
                break;
        }
        return ret;
    }

    /**
     * Writes the stored count for an id; ids outside 0 to 23 change nothing.
     */
    private void setPermissionsPreferences(final int aId, final int aSetTimes) {

        switch (aId) {
            case 0:
                mDangerousPermissions.setReadCalendarRequestTimes(aSetTimes);
                break;

            case 1:
                mDangerousPermissions.setWriteCalendarRequestTimes(aSetTimes);
                break;

            case 2:
                mDangerousPermissions.setCameraRequestTimes(aSetTimes);
                break;

            case 3:
                mDangerousPermissions.setReadContactsRequestTimes(aSetTimes);
                break;

            case 4:
                mDangerousPermissions.setWriteContactsRequestTimes(aSetTimes);
                break;

            case 5:
                mDangerousPermissions.setGetAccountsRequestTimes(aSetTimes);
                break;

            case 6:
                mDangerousPermissions.setAccessFineLocationRequestTimes(aSetTimes);
                break;

            case 7:
                mDangerousPermissions.setAccessCoarseLocationRequestTimes(aSetTimes);
                break;

            case 8:
                mDangerousPermissions.setRecordAudioRequestTimes(aSetTimes);
                break;

            case 9:
                mDangerousPermissions.setReadPhoneStateRequestTimes(aSetTimes);
                break;

            case 10:
                mDangerousPermissions.setCallPhoneRequestTimes(aSetTimes);
                break;

            case 11:
                mDangerousPermissions.setReadCallLogRequestTimes(aSetTimes);
                break;

            case 12:
                mDangerousPermissions.setWriteCallLogRequestTimes(aSetTimes);
                break;

            case 13:
                mDangerousPermissions.setAddVoicemailRequestTimes(aSetTimes);
                break;

            case 14:
                mDangerousPermissions.setUseSipRequestTimes(aSetTimes);
                break;

            case 15:
                mDangerousPermissions.setProcessOutgoingCallsRequestTimes(aSetTimes);
                break;

            case 16:
                mDangerousPermissions.setBodySensorsRequestTimes(aSetTimes);
                break;

            case 17:
                mDangerousPermissions.setSendSMSRequestTimes(aSetTimes);
                break;

            case 18:
                mDangerousPermissions.setReceiveSMSRequestTimes(aSetTimes);
                break;

            case 19:
                mDangerousPermissions.setReadSMSRequestTimes(aSetTimes);
                break;

            case 20:
                mDangerousPermissions.setReceiveWapPushRequestTimes(aSetTimes);
                break;

            case 21:
                mDangerousPermissions.setReceiveMMSRequestTimes(aSetTimes);
                break;

            case 22:
                mDangerousPermissions.setReadExternalStorageRequestTimes(aSetTimes);
                break;

            case 23:
                mDangerousPermissions.setWriteExternalStorageRequestTimes(aSetTimes);
                break;

            default:
                break;
        }
    }

    private void getAppManifest() {
        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = packageInfo.requestedPermissions;

            if (requestedPermissions != null) {

                for (int i = 0; i < requestedPermissions.length; i++)
                    mPackagePermissions.add(requestedPermissions[i]);

            } else {
                Log.d("20151126DevLog", packageInfo.packageName + ": no permissions");
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Three outcomes. If the permission is already granted, it is recorded as requested and
     * granted and the run moves on. If a rationale is due, a dialog appears: OK issues the system
     * request and Cancel records a denial. Otherwise the request is made directly, first showing a
     * toast if it was asked for before.
     */
    private void checkPermissions(final String aPermissions) {

        // check permission is granted?
        if (ContextCompat.checkSelfPermission(mContext, aPermissions) != PackageManager.PERMISSION_GRANTED) {

            // The platform returns true here after an earlier denial without "don't ask again", so
            // this branch is for repeat requests.
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, aPermissions)) {
                // The dialog text is the rationale entry joined directly to the raw permission
                // name.
                showMessageOKCancel(mDialogRationaleString.get(mCounts) + aPermissions,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                ActivityCompat.requestPermissions((Activity) mContext, new String[]{aPermissions}, PERMISSIONS_REQUEST_CODE);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // The next-step message is only delivered after this click handler
                                // returns, so the result is still recorded before the counter
                                // moves. A necessary permission ends the sequence, as a denial in
                                // onRequestPermissionsResult does.
                                if (mIsNecessary)
                                    mPermissionMainActivityHandler.sendEmptyMessage(R.id.permissionsManager_permissions_request_finish);
                                else
                                    callHandlerNextPermissions();
                                setResultData(true, false);
                            }
                        });

            } else {
                // Gives [id in the dangerous list, stored request count] for the current
                // permission.
                int[] getPermissionsData = getPermissionsIdAndRequestPreferencesTimes();

                // save active times
                if (getPermissionsData[1] == 0) {
                    mIsFirst = true;
                }

                if (getPermissionsData[1] != 0) {
                    // A non-zero stored count means this permission was requested before, so the
                    // don't-ask-again text is shown; the request below is still made.
                    Toast.makeText(mContext, mDontAskAgainString.get(mCounts), Toast.LENGTH_SHORT).show();
                }
                // no explanation need, simply request this permission
                ActivityCompat.requestPermissions((Activity) mContext, new String[]{aPermissions}, PERMISSIONS_REQUEST_CODE);
            }
        } else {
            // Already granted counts as both requested and granted.
            setResultData(true, true);
            callHandlerNextPermissions();
        }
    }

    /**
     * Still valid when used from onRequestPermissionsResult, because mCounts does not move until
     * the next message is handled.
     */
    private int[] getPermissionsIdAndRequestPreferencesTimes() {
        int[] data = new int[2];
        // get user want request manifest permissions
        data[0] = getPermissionID(mUserPermissions.get(mCounts));
        data[1] = getPermissionsPreferences(data[0]);
        return data;
    }

    /**
     * Not cancelable, so the dialog can only close through a button, and each button's listener
     * moves the sequence on.
     */
    private void showMessageOKCancel(final String aMessage, DialogInterface.OnClickListener aOKListener, DialogInterface.OnClickListener aCancelListener) {
        new AlertDialog.Builder(mContext)
                .setMessage(aMessage)
                .setPositiveButton(mContext.getString(R.string.permissionsManager_confirm), aOKListener)
                .setNegativeButton(mContext.getString(R.string.permissionsManager_cancel), aCancelListener)
                .setCancelable(false)
                .show();
    }

    /**
     * Posted rather than called, so each step unwinds before the next runs; a long list does not
     * deepen the call stack.
     */
    private void callHandlerNextPermissions() {
        Message msg = new Message();
        msg.what = R.id.permissionsManager_next_permissions;
        mPermissionMainActivityHandler.sendMessage(msg);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        // A result with another code is dropped, and the sequence stays on the current permission.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            int[] getPermissionsData = getPermissionsIdAndRequestPreferencesTimes();

            // save active times
            if (mIsFirst) {
                // Example: a stored count of 0 becomes 1, so the next request of the same
                // permission takes the toast path.
                setPermissionsPreferences(getPermissionsData[0], getPermissionsData[1] + 1);
            }

            // An empty grantResults, for example after an interrupted request, counts as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setResultData(true, true);
                callHandlerNextPermissions();
            } else {
                setResultData(true, false);

                // A denied necessary permission ends the run early and reports DONE with only the
                // entries recorded so far.
                if (mIsNecessary) {
                    Message msg = new Message();
                    msg.what = R.id.permissionsManager_permissions_request_finish;
                    mPermissionMainActivityHandler.sendMessage(msg);
                } else {
                    callHandlerNextPermissions();
                }
            }
        }
    }
}
