package com.zenvetia.viatalkbt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.RecognitionService;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenvetia.baiduspeechaar.VoiceRecognizeManager;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.manager.BLEManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The app's host for tests: a phone with Bluetooth LE, location and the permissions granted,
 * MainActivity started as the launcher starts it, and a dongle played through Robolectric's
 * Bluetooth shadows.
 */
public class AppHost {
    /**
     * The name advertise() gives to every device it reports.
     */
    public static final String DONGLE_NAME = "ViaTalk BT";
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public BluetoothDevice device;
    public BluetoothGatt gatt;
    /**
     * Added to the dongle's service in connect(); each one records every value the app writes.
     */
    public final RecordingCharacteristic keyboardChar = new RecordingCharacteristic(Define.BLE.UUID_KB_CHAR);
    public final RecordingCharacteristic mouseChar = new RecordingCharacteristic(Define.BLE.UUID_MS_CHAR);
    public final RecordingCharacteristic ccChar = new RecordingCharacteristic(Define.BLE.UUID_CC_CHAR);
    public final RecordingCharacteristic authChar = new RecordingCharacteristic(Define.BLE.UUID_AU_CHAR);

    /**
     * A new phone: no singleton kept from an earlier test, the hardware and permissions in place.
     * With consent, the privacy dialog is already accepted; with guideSeen, the first-run guide too.
     */
    public static AppHost phone(boolean consent, boolean guideSeen) {
        // Reset first, so every getInstance below builds a new object over this test's
        // application.
        resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        installGoogleRecognitionService(app);
        PreferenceInfoManager pm = PreferenceInfoManager.getInstance(app);
        pm.setPrivacyValue(consent);
        // The guide is pending only when it has not been seen.
        pm.setIsTipFirst(!guideSeen);
        pm.setIsFirstRun(false);
        return new AppHost();
    }

    /**
     * Google voice input is one of the phone's enabled input methods, so the app opens on the
     * voice page.
     */
    public AppHost withGoogleVoiceInput() {
        InputMethodManager imm = RuntimeEnvironment.getApplication()
                .getSystemService(InputMethodManager.class);
        shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(new InputMethodInfo(
                "com.google.android.googlequicksearchbox", "com.google.android.voicesearch.ime.VoiceInputMethodService",
                "Google voice typing", null)));
        return this;
    }

    /**
     * Connected, and the handshake taken as passed by the test itself.
     */
    public AppHost connectedAndAuthorised() {
        connect("AA:BB:CC:DD:EE:01");
        setAuthPass(true);
        return this;
    }

    /**
     * All values the characteristic received, joined, once they add up to the expected bytes.
     */
    public static String awaitBytes(final RecordingCharacteristic c, final byte[] expected) {
        // Waits until at least the expected length has arrived. The hex covers everything
        // received, so extra bytes still show.
        waitFor(() -> concat(c.snapshot().toArray(new byte[0][])).length >= expected.length);
        return hex(c.snapshot().toArray(new byte[0][]));
    }

    public static String hex(byte[]... parts) {
        return CommonUtility.getReadableHexValue(concat(parts));
    }

    public static byte[] concat(byte[]... parts) {
        // Grows from an empty array, so no parts give zero bytes.
        byte[] all = new byte[0];
        for (byte[] p : parts)
            all = CommonUtility.concatByteArray(all, p);
        return all;
    }

    /**
     * The phone's speech recognition service, as the Google app brings it.
     */
    private static void installGoogleRecognitionService(Application app) {
        ComponentName service = new ComponentName(
                "com.google.android.googlequicksearchbox", "com.google.android.voicesearch.serviceapi.GoogleRecognitionService");
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        ServiceInfo info = new ServiceInfo();
        info.packageName = service.getPackageName();
        info.name = service.getClassName();
        info.exported = true;
        spm.addOrUpdateService(info);
        // The intent filter makes a query for RecognitionService.SERVICE_INTERFACE find this
        // service, not just the ServiceInfo entry.
        spm.addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    public AppHost start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return this;
    }

    public void stop() {
        // A host never started, or already destroyed, is skipped. The singletons are still reset.
        if (controller != null && !activity.isDestroyed()) {
            // finish() comes before the lifecycle calls, so isFinishing() holds during pause, stop
            // and destroy.
            if (!activity.isFinishing())
                activity.finish();
            controller.pause().stop().destroy();
        }
        resetSingletons();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    public static void idleFor(long seconds) {
        // Advances the looper clock, running delayed messages due within that many seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The dongle advertises: the scan reports it with the given address and signal.
     */
    public BluetoothDevice advertise(String address, int rssi) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(d).setName(DONGLE_NAME);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Every registered scan callback gets the result; with none registered nothing is
        // reported, but the device is still returned.
        for (ScanCallback callback : scanner.getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(d, null, rssi, 0));
        idle();
        return d;
    }

    /**
     * The reconnect loop finds the advertised dongle and connects; the dongle accepts the link
     * and offers its service. The handshake starts then.
     */
    public AppHost connect(String address) {
        device = advertise(address, -50);
        // Gives the reconnect loop time to find the dongle and connect.
        idleFor(10);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Takes the newest GATT, since the loop may connect more than once. Fails if it never
        // connected.
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(Define.BLE.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(keyboardChar);
        service.addCharacteristic(mouseChar);
        service.addCharacteristic(ccChar);
        service.addCharacteristic(authChar);
        // The service must be discoverable before the link comes up, so discovery started on
        // connection finds it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle();
        return this;
    }

    /**
     * Stands for a handshake that passed; the real one always ends in the stand-in's refusal.
     */
    public static void setAuthPass(boolean pass) {
        setStatic(BLEManager.class, "mIsAuthPass", pass);
    }

    public static void resetSingletons() {
        setStatic(BLEManager.class, "mInstance", null);
        setStatic(BLEManager.class, "mIsAuthPass", false);
        setStatic(VoiceRecognizeManager.class, "mInstance", null);
        setStatic(VoiceRecognizeManager.class, "mIsOnSaveInstanceState", false);
        setStatic(VoiceRecognizeManager.class, "mPhoneSupportedCountryCode", null);
        setStatic(PreferenceInfoManager.class, "mInstance", null);
        Global.clearDataList();
        synchronized (Global.mMouseList) {
            Global.mMouseList.clear();
        }
        Global.mVoiceRecognizeManager = null;
        Global.mBleManager = null;
    }

    /**
     * Works only on static fields. A missing or renamed field fails the test rather than passing
     * silently.
     */
    public static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits, idling the main looper, until the characteristic received at least count values.
     */
    public static List<byte[]> awaitWrites(final RecordingCharacteristic c, final int count) {
        // May return more than count values if more have arrived.
        waitFor(() -> c.values.size() >= count);
        return c.snapshot();
    }

    /**
     * The dongle answers the handshake's read with the given first byte.
     */
    public void answerAuth(int firstByte) {
        // A 20-byte reply with only the first byte set.
        byte[] reply = new byte[20];
        reply[0] = (byte) firstByte;
        // reply() skips the recording, so the dongle's answer never appears among the app's
        // writes.
        authChar.reply(reply);
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, authChar, BluetoothGatt.GATT_SUCCESS);
        idle();
    }

    /**
     * The shown view with the given id below root, or null.
     */
    public static View findShown(View root, int id) {
        // A hidden view hides its whole subtree, even where a child is itself visible.
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root.getId() == id)
            return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = findShown(g.getChildAt(i), id);
                if (v != null)
                    return v;
            }
        }
        return null;
    }

    /**
     * The page a ViewPager shows now.
     */
    public static View currentPage(ViewPager pager) {
        // Matches the page whose left edge equals current item times pager width. This needs a
        // laid-out pager.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth())
                return pager.getChildAt(i);
        throw new AssertionError("no page shown");
    }

    /**
     * A finger on the view: one touch event at time t (ms after the gesture's start).
     */
    public static void touch(View view, long downTime, int action, float x, float y, long t) {
        // The event time is downTime + t. The event is recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(downTime, downTime + t, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Idles the main looper until the condition holds (background work included), at most 10 s.
     */
    public static void await(BooleanSupplier condition) {
        if (!waitFor(condition))
            throw new AssertionError("timed out");
    }

    /**
     * Idles the main looper until the condition holds, at most 10 s; whether it holds.
     */
    private static boolean waitFor(BooleanSupplier condition) {
        // Wall-clock limit, polled every 20 ms. Idling runs posted work, and the sleeps give other
        // threads time to progress.
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked before any idling, so a condition that already holds returns at
        // once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }

    /**
     * The shown view with the given id in any window the app added (popups included), or null.
     */
    public static View inWindows(Activity activity, int id) {
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getWindowManager());
        // Windows are searched in the window manager's order, and the first shown match wins.
        for (View root : wm.getViews()) {
            View v = findShown(root, id);
            if (v != null)
                return v;
        }
        return null;
    }

    public <T extends Fragment> T page(int index) {
        // The cast is unchecked; a wrong type fails at the caller's assignment.
        @SuppressWarnings("unchecked")
        T f = (T) Global.mFragmentList.get(index);
        return f;
    }

    /**
     * The activity's dialog fragment with the given tag, if it shows.
     */
    public Dialog dialogFragment(String tag) {
        // Idles first so pending fragment transactions commit before the lookup.
        idle();
        DialogFragment f = (DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getDialog();
    }

    /**
     * A characteristic of the dongle that records every value the app puts in it.
     */
    public static class RecordingCharacteristic extends BluetoothGattCharacteristic {
        /**
         * Synchronized because writes may come from other threads while the test reads.
         */
        public final List<byte[]> values = Collections.synchronizedList(new ArrayList<byte[]>());

        RecordingCharacteristic(UUID uuid) {
            super(uuid, PROPERTY_WRITE | PROPERTY_READ, PERMISSION_WRITE | PERMISSION_READ);
        }

        @Override
        public boolean setValue(byte[] value) {
            // Stores a copy, so later changes to the caller's array do not alter what was
            // recorded. Null is recorded as null.
            values.add(value == null ? null : value.clone());
            return super.setValue(value);
        }

        void reply(byte[] value) {
            super.setValue(value);
        }

        public List<byte[]> snapshot() {
            // The copy is made under the list's lock, as iteration of a synchronized list
            // requires.
            synchronized (values) {
                return new ArrayList<>(values);
            }
        }
    }
}
