/*
 * Exercises the Bluetooth LE side of the main activity through AppHost: scanning and the reconnect
 * loop, the picker and search dialogs, the handshake on authChar, the connection menu and link
 * loss. Tests feed advertisements, GATT callbacks, menu clicks or activity results, then check the
 * Global.mBleManager flags, the saved last device in PreferenceInfoManager, toasts, dialogs and
 * the writes on ccChar. connections() reads how many GATT clients the shadow device recorded for
 * an address, which is how a test tells whether the app connected to it. Every test builds its own
 * host, and tearDown stops it.
 */
package com.zenvetia.viatalkbt.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvetia.viatalkbt.AppHost;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 3: finding the dongle, connecting, the handshake and the connection menu.
 */
@RunWith(RobolectricTestRunner.class)
public class DongleTest {
    /**
     * The two addresses differ only in their last byte, so a test can tell which one the app
     * picked.
     */
    private static final String FIRST = "AA:BB:CC:DD:EE:01";
    private static final String SECOND = "AA:BB:CC:DD:EE:02";
    private AppHost mHost;

    @After
    public void tearDown() {
        mHost.stop();
    }

    /**
     * Counts the GATT connections recorded on the shadow device: 0 means the app never connected
     * to that address, 1 means one connect.
     */
    private static int connections(String address) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        return shadowOf(d).getBluetoothGatts().size();
    }

    @Test
    public void handshakeRunsToTheRefusalAndTheActivityEnds() {
        mHost = AppHost.phone(true, true).start();
        mHost.connect(FIRST);
        assertTrue(Global.mBleManager.isConnect());
        // After connecting, exactly one write has gone to authChar, and its first byte is 0x10.
        assertEquals("command 1 written", 1, mHost.authChar.values.size());
        assertEquals(0x10, mHost.authChar.values.get(0)[0]);

        // A reply of 0x20 leaves the auth flag false and finishes the activity.
        mHost.answerAuth(0x20);

        assertFalse(Global.mBleManager.isAuthPass());
        assertTrue("a refused dongle ends the activity", mHost.activity.isFinishing());
    }

    @Test
    public void aFailedHandshakeReplyEndsTheActivityToo() {
        mHost = AppHost.phone(true, true).start();
        mHost.connect(FIRST);
        // A reply of 0x21 takes the same outcome as 0x20: auth stays false and the activity
        // finishes.
        mHost.answerAuth(0x21);
        assertFalse(Global.mBleManager.isAuthPass());
        assertTrue("command 2 before command 1", mHost.activity.isFinishing());
    }

    @Test
    public void reconnectLoopConnectsASingleFindAndSavesIt() {
        mHost = AppHost.phone(true, true).start();
        mHost.connect(FIRST);
        // One connect yields one GATT connection and stores its address as the last device.
        assertEquals(1, connections(FIRST));
        assertEquals(FIRST, PreferenceInfoManager.getInstance(mHost.activity).getLastDevice());
    }

    @Test
    public void reconnectLoopPrefersTheSavedAddress() {
        mHost = AppHost.phone(true, true).start();
        // SECOND is saved yet advertises weaker (-80) than FIRST (-40); only SECOND being
        // connected shows the saved address wins over signal strength.
        PreferenceInfoManager.getInstance(mHost.activity).setLastDevice(SECOND);
        mHost.advertise(FIRST, -40);
        mHost.advertise(SECOND, -80);
        // Advances the clock far enough for the reconnect loop to scan and act.
        AppHost.idleFor(10);
        assertEquals(0, connections(FIRST));
        assertEquals(1, connections(SECOND));
    }

    @Test
    public void severalFindsWithoutSavedAddressOpenThePicker() {
        mHost = AppHost.phone(true, true).start();
        mHost.advertise(FIRST, -70);
        mHost.advertise(SECOND, -70);
        AppHost.idleFor(10);
        // Two finds of equal strength and no saved address: neither is connected, and the picker
        // dialog with the device list is shown instead.
        assertEquals(0, connections(FIRST) + connections(SECOND));
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        assertTrue(picker.findViewById(R.id.ble_device_listview) != null);
    }

    @Test
    public void searchListsDongleStrongestFirstAndATapConnects() {
        mHost = AppHost.phone(true, true).start();
        mHost.activity.onMenuItemClick(new RoboMenuItem(R.id.menu_search));
        AppHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(mHost.activity.getString(R.string.str_searching),
                ((TextView) dialog.findViewById(R.id.progress_title)).getText().toString());
        // FIRST is advertised twice, first at -80 then at -60.
        mHost.advertise(FIRST, -80);
        mHost.advertise(SECOND, -45);
        mHost.advertise(FIRST, -60);

        ListView list = dialog.findViewById(R.id.ble_device_listview);
        // The repeat advert updates FIRST's entry in place, so the list has two rows: SECOND (-45)
        // first, then FIRST with its latest value, -60.
        assertEquals("the same dongle is listed once", 2, list.getAdapter().getCount());
        assertEquals(SECOND, ((VTBluetoothDevice) list.getAdapter().getItem(0)).mBlueToothDevice.getAddress());
        assertEquals(-60, ((VTBluetoothDevice) list.getAdapter().getItem(1)).mRssi);

        // Tapping row 1 picks FIRST, closes the dialog and connects.
        list.performItemClick(null, 1, 0);
        AppHost.idleFor(1);
        assertFalse(dialog.isShowing());
        assertEquals(1, connections(FIRST));
    }

    @Test
    public void searchWithNothingFoundToastsAndCloses() {
        mHost = AppHost.phone(true, true).start();
        mHost.activity.onMenuItemClick(new RoboMenuItem(R.id.menu_search));
        AppHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no adverts at all, the search times out, closes its dialog and toasts the not-found
        // message.
        AppHost.idleFor(10);
        assertFalse(dialog.isShowing());
        assertEquals(mHost.activity.getString(R.string.str_ble_not_found),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void bluetoothIconToastsTheState() {
        mHost = AppHost.phone(true, true).start();
        mHost.activity.getActionBar().getCustomView().findViewById(R.id.img_connection).performClick();
        assertEquals(mHost.activity.getString(R.string.str_device_not_connected),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        mHost.connect(FIRST);
        mHost.activity.getActionBar().getCustomView().findViewById(R.id.img_connection).performClick();
        // The toast shows the dongle name and the last four address bytes without colons:
        // AA:BB:CC:DD:EE:01 gives CCDDEE01.
        assertEquals(AppHost.DONGLE_NAME + "(CCDDEE01)",
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void forgetDeviceClearsTheSavedAddress() {
        mHost = AppHost.phone(true, true).start();
        mHost.connect(FIRST);
        mHost.activity.onMenuItemClick(new RoboMenuItem(R.id.menu_forget_device));
        AppHost.idle();
        assertNull(PreferenceInfoManager.getInstance(mHost.activity).getLastDevice());
        // Forgetting clears the saved address and also drops the link.
        assertFalse(Global.mBleManager.isConnect());
    }

    @Test
    public void connectionTestQueuesDiagnosisAppAndDeviceInfo() {
        mHost = AppHost.phone(true, true).start();
        mHost.connect(FIRST);
        // The auth flag is set directly because connect alone only starts the handshake and leaves
        // the flag false.
        AppHost.setAuthPass(true);
        mHost.activity.onMenuItemClick(new RoboMenuItem(R.id.menu_connect_test));
        byte[] expected = CommonUtility.concatByteArray(CommonUtility.concatByteArray(PacketManager.createDiagnosisPacket(),
                PacketManager.createAppInfoPacket(mHost.activity)), PacketManager.createDeviceInfoPacket());
        // Each packet is split into 19-byte pieces on its own, and the counts are summed, so
        // awaitWrites waits for exactly the number of writes the three packets need.
        int pieces = CommonUtility.splitData(PacketManager.createDiagnosisPacket(), 19).size()
                + CommonUtility.splitData(PacketManager.createAppInfoPacket(mHost.activity), 19).size()
                + CommonUtility.splitData(PacketManager.createDeviceInfoPacket(), 19).size();
        byte[] written = new byte[0];
        // Joining the pieces in write order rebuilds the byte stream to compare with the three
        // packets end to end.
        for (byte[] piece : AppHost.awaitWrites(mHost.ccChar, pieces))
            written = CommonUtility.concatByteArray(written, piece);
        assertEquals(CommonUtility.getReadableHexValue(expected), CommonUtility.getReadableHexValue(written));
    }

    @Test
    public void refusingToTurnBluetoothOnEndsTheApp() {
        mHost = AppHost.phone(true, true);
        // The adapter is turned off before start so the activity asks for Bluetooth to be enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        mHost.start();
        Intent request = shadowOf(mHost.activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Answering the enable request with RESULT_CANCELED finishes the activity.
        shadowOf(mHost.activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(mHost.activity.isFinishing());
    }

    @Test
    public void aLinkLostWithAnErrorStatusIsReportedAsDisconnected() {
        mHost = AppHost.phone(true, true).start().connectedAndAuthorised();
        // A disconnect carrying status 8 rather than success still clears both the connected and
        // the auth flags, and the icon then toasts the not-connected message.
        shadowOf(mHost.device).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
        AppHost.idle();
        assertFalse(Global.mBleManager.isConnect());
        assertFalse(Global.mBleManager.isAuthPass());
        mHost.activity.getActionBar().getCustomView().findViewById(R.id.img_connection).performClick();
        assertEquals(mHost.activity.getString(R.string.str_device_not_connected),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void aRefusedMouseWriteLeavesTheHandshakeReadingItsReply() {
        mHost = AppHost.phone(true, true).start();
        mHost.connect(FIRST);
        // The shadow refuses the next characteristic write with the busy code, so the mouse write
        // returns false.
        shadowOf(mHost.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        assertFalse(Global.mBleManager.writeMouseCharacteristic(new byte[]{0, 1, 1, 0}));
        mHost.authChar.setValue(new byte[]{0x55});
        // A successful callback for the auth write, delivered after the refused mouse write, still
        // leads to reading the auth reply, whose first byte 0x55 is asserted.
        shadowOf(mHost.gatt).getGattCallback().onCharacteristicWrite(mHost.gatt, mHost.authChar, BluetoothGatt.GATT_SUCCESS);
        assertEquals("the auth reply is read", 0x55, shadowOf(mHost.gatt).getLatestReadBytes()[0]);
    }

    @Test
    public void pausingStopsTheScanTheReconnectLoopWouldRestart() {
        mHost = AppHost.phone(true, true).start();
        // Enough time for the reconnect loop to start a scan before the pause.
        AppHost.idleFor(10);
        mHost.controller.pause();
        AppHost.idleFor(10);
        // After the pause and a further wait, no scan is running, so the loop does not start one
        // again while paused.
        assertFalse(Global.mBleManager.getIsScanning());
        // Resumed again before tearDown stops the host.
        mHost.controller.resume();
    }
}
