/*
 * Robolectric tests that launch PermissionMain with a serialized PermissionsPref, answer its
 * permission request by calling onRequestPermissionsResult directly, and read back the
 * PermissionsResult it finishes with. start() builds the launching intent, answer() delivers one
 * grant or denial, and result() checks the finishing contract before returning the outcome. The
 * last test drives PermissionNewMain on a plain activity, where the outcome arrives as a handler
 * message instead.
 */
package com.zenvetia.permissionsmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenvetia.viatalkbt.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 14: the permissions library, through PermissionMain as a caller starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionMainTest {
    private static final String CAMERA = Manifest.permission.CAMERA;

    /**
     * Each permission's explanation is "why <permission>", passed as both message lists, so a
     * rationale dialog's text shows which permission it explains.
     */
    private PermissionMain start(String... permissions) {
        ArrayList<String> list = new ArrayList<>(Arrays.asList(permissions));
        ArrayList<String> why = new ArrayList<>();
        for (String p : permissions)
            why.add("why " + p);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionMain.class);
        intent.putExtra(PermissionsPref.PERMISSION_PREF, new PermissionsPref(list, why, why, false,
                com.zenvetia.viatalkbt.R.string.permissionsManager_confirm, com.zenvetia.viatalkbt.R.string.permissionsManager_cancel));
        // setup runs the activity through resume, and idling then runs any work posted during
        // start.
        PermissionMain activity = Robolectric.buildActivity(PermissionMain.class, intent).setup().get();
        AppHost.idle();
        return activity;
    }

    private static void answer(PermissionMain activity, String permission, int result) {
        // The answer goes straight to the callback under request code 2000, skipping the system
        // dialog.
        activity.onRequestPermissionsResult(2000, new String[]{permission}, new int[]{result});
        AppHost.idle();
    }

    private static PermissionsResult result(PermissionMain activity) {
        // A finished run sets RESULT_OK with status 0 and the outcome serialized under
        // PermissionsResultStatus.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals(0, data.getIntExtra(PermissionsResult.ActivityPermissionsResultStatus, -1));
        return (PermissionsResult) data.getSerializableExtra(PermissionsResult.PermissionsResultStatus);
    }

    @Test
    public void grantedDeniedAndNormalPermissionsAreReported() {
        // RECORD_AUDIO is already granted and INTERNET is a normal permission, so only CAMERA is
        // requested. Results keep input order: mHasRequest is true, true, false since INTERNET
        // needs no request, and mIsGranted is true, false, true since a normal permission is
        // granted at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PermissionMain activity = start(Manifest.permission.RECORD_AUDIO, CAMERA, Manifest.permission.INTERNET);
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(activity, CAMERA, PackageManager.PERMISSION_DENIED);

        PermissionsResult result = result(activity);
        assertEquals(3, result.mRequestNumber);
        assertEquals(Arrays.asList(true, true, false), result.mHasRequest);
        assertEquals(Arrays.asList(true, false, true), result.mIsGranted);
        // The denial is counted once in DangerousPermissions, and isPermissionsDone reports the
        // current grant of each listed permission.
        assertEquals("asked once", 1, new DangerousPermissions(activity).getCameraRequestTimes());
        assertArrayEquals(new boolean[]{true, false},
                PermissionMain.isPermissionsDone(activity, new ArrayList<>(Arrays.asList(Manifest.permission.RECORD_AUDIO, CAMERA))));
    }

    @Test
    public void aPermissionDeniedBeforeIsExplainedFirst() {
        // When the platform says a rationale should show, the explanation dialog comes first and
        // the request waits for its positive button.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        PermissionMain activity = start(CAMERA);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("why " + CAMERA, shadowOf(rationale).getMessage().toString());
        assertNull("not asked before the explanation", shadowOf(activity).getLastRequestedPermission());

        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertArrayEquals(new String[]{CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(activity, CAMERA, PackageManager.PERMISSION_GRANTED);
        assertEquals(Arrays.asList(true), result(activity).mIsGranted);
    }

    @Test
    public void dontAskAgainIsAskedWithoutCountingAgain() {
        // A stored count of 1 means CAMERA was asked before; asking again and being denied leaves
        // the count at 1 and still reports it as not granted.
        new DangerousPermissions(RuntimeEnvironment.getApplication()).setCameraRequestTimes(1);
        PermissionMain activity = start(CAMERA);
        answer(activity, CAMERA, PackageManager.PERMISSION_DENIED);
        assertEquals(Arrays.asList(false), result(activity).mIsGranted);
        assertEquals("the stored count stays", 1, new DangerousPermissions(activity).getCameraRequestTimes());
    }

    @Test
    public void anInterruptedRequestCountsAsDeniedAndFinishes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Object> finished = new ArrayList<>();
        // The handler keeps only messages whose what is 7, the code passed to the constructor as
        // the finishing message.
        PermissionNewMain asker = new PermissionNewMain(activity, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 7)
                    finished.add(msg.obj);
            }
        }, 7);
        asker.setUserPermission(new ArrayList<>(Arrays.asList(CAMERA)));
        assertTrue(asker.startAskPermissions());
        AppHost.idle();
        // Empty arrays, as an interrupted request delivers them, count as a denial, and exactly
        // one finishing message carries the result.
        asker.onRequestPermissionsResult(2000, new String[0], new int[0]);
        AppHost.idle();
        assertEquals(1, finished.size());
        assertEquals(Arrays.asList(false), ((PermissionsResult) finished.get(0)).mIsGranted);
    }
}
