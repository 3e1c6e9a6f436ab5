package com.zenvetia.viatalkbt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.zenvetia.baiduspeechaar.VoiceRecognizeManager;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.manager.BLEManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's host for tests: a phone with Bluetooth LE, location and the permissions granted,
 * MainActivity started as the launcher starts it, and a dongle played through Robolectric's
 * Bluetooth shadows.
 */
public class AppHost {
    public static final String DONGLE_NAME = "ViaTalk BT";
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public BluetoothDevice device;
    public BluetoothGatt gatt;
    public final RecordingCharacteristic keyboardChar = new RecordingCharacteristic(Define.BLE.UUID_KB_CHAR);
    public final RecordingCharacteristic mouseChar = new RecordingCharacteristic(Define.BLE.UUID_MS_CHAR);
    public final RecordingCharacteristic ccChar = new RecordingCharacteristic(Define.BLE.UUID_CC_CHAR);
    public final RecordingCharacteristic authChar = new RecordingCharacteristic(Define.BLE.UUID_AU_CHAR);

    /**
     * A new phone: no singleton kept from an earlier test, the hardware and permissions in place.
     * With consent, the privacy dialog is already accepted; with guideSeen, the first-run guide too.
     */
    public static AppHost phone(boolean consent, boolean guideSeen) {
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
        pm.setIsTipFirst(!guideSeen);
        pm.setIsFirstRun(false);
        return new AppHost();
    }

    /**
     * Google voice input is one of the phone's enabled input methods, so the app opens on the
     * voice page.
     */
    public AppHost withGoogleVoiceInput() {
        android.view.inputmethod.InputMethodManager imm = RuntimeEnvironment.getApplication()
                .getSystemService(android.view.inputmethod.InputMethodManager.class);
        shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(new android.view.inputmethod.InputMethodInfo(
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
    public static String awaitBytes(RecordingCharacteristic c, byte[] expected) {
        long end = System.currentTimeMillis() + 10_000;
        String joined = "";
        while (System.currentTimeMillis() < end) {
            byte[] all = new byte[0];
            for (byte[] v : c.snapshot())
                all = com.zenvetia.viatalkbt.utility.CommonUtility.concatByteArray(all, v);
            joined = com.zenvetia.viatalkbt.utility.CommonUtility.getReadableHexValue(all);
            if (all.length >= expected.length)
                break;
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return joined;
    }

    public static String hex(byte[]... parts) {
        return com.zenvetia.viatalkbt.utility.CommonUtility.getReadableHexValue(hexBytes(parts));
    }

    public static byte[] hexBytes(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] p : parts)
            all = com.zenvetia.viatalkbt.utility.CommonUtility.concatByteArray(all, p);
        return all;
    }

    /**
     * The phone's speech recognition service, as the Google app brings it.
     */
    private static void installGoogleRecognitionService(Application app) {
        android.content.ComponentName service = new android.content.ComponentName(
                "com.google.android.googlequicksearchbox", "com.google.android.voicesearch.serviceapi.GoogleRecognitionService");
        org.robolectric.shadows.ShadowPackageManager spm = shadowOf(app.getPackageManager());
        android.content.pm.ServiceInfo info = new android.content.pm.ServiceInfo();
        info.packageName = service.getPackageName();
        info.name = service.getClassName();
        info.exported = true;
        spm.addOrUpdateService(info);
        spm.addIntentFilterForService(service, new android.content.IntentFilter(android.speech.RecognitionService.SERVICE_INTERFACE));
    }

    public AppHost start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return this;
    }

    public void stop() {
        if (controller != null && !activity.isDestroyed()) {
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * The dongle advertises: the scan reports it with the given address and signal.
     */
    public BluetoothDevice advertise(String address, int rssi) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(d).setName(DONGLE_NAME);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ScanCallback callback : scanner.getScanCallbacks())
            callback.onScanResult(ScanSettingsCallbackType.ALL, new ScanResult(d, null, rssi, 0));
        idle();
        return d;
    }

    /**
     * The reconnect loop finds the advertised dongle and connects; the dongle accepts the link
     * and offers its service. The handshake starts then.
     */
    public AppHost connect(String address) {
        device = advertise(address, -50);
        idleFor(10);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(Define.BLE.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(keyboardChar);
        service.addCharacteristic(mouseChar);
        service.addCharacteristic(ccChar);
        service.addCharacteristic(authChar);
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
    public static List<byte[]> awaitWrites(RecordingCharacteristic c, int count) {
        long end = System.currentTimeMillis() + 10_000;
        while (c.values.size() < count && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return c.snapshot();
    }

    /**
     * A characteristic of the dongle that records every value the app puts in it.
     */
    /**
     * The dongle answers the handshake's read with the given first byte.
     */
    public void answerAuth(int firstByte) {
        byte[] reply = new byte[20];
        reply[0] = (byte) firstByte;
        authChar.reply(reply);
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, authChar, BluetoothGatt.GATT_SUCCESS);
        idle();
    }

    /**
     * The shown view with the given id below root, or null.
     */
    public static android.view.View findShown(android.view.View root, int id) {
        if (root.getVisibility() != android.view.View.VISIBLE)
            return null;
        if (root.getId() == id)
            return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.view.View v = findShown(g.getChildAt(i), id);
                if (v != null)
                    return v;
            }
        }
        return null;
    }

    /**
     * The page a ViewPager shows now.
     */
    public static android.view.View currentPage(androidx.viewpager.widget.ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth())
                return pager.getChildAt(i);
        throw new AssertionError("no page shown");
    }

    /**
     * A finger on the view: one touch event at time t (ms after the gesture's start).
     */
    public static void touch(android.view.View view, long downTime, int action, float x, float y, long t) {
        android.view.MotionEvent e = android.view.MotionEvent.obtain(downTime, downTime + t, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Idles the main looper until the condition holds (background work included), at most 10 s.
     */
    public static void await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The shown view with the given id in any window the app added (popups included), or null.
     */
    public static android.view.View inWindows(android.app.Activity activity, int id) {
        org.robolectric.shadows.ShadowWindowManagerImpl wm = org.robolectric.shadow.api.Shadow.extract(activity.getWindowManager());
        for (android.view.View root : wm.getViews()) {
            android.view.View v = findShown(root, id);
            if (v != null)
                return v;
        }
        return null;
    }

    public <T extends androidx.fragment.app.Fragment> T page(int index) {
        @SuppressWarnings("unchecked")
        T f = (T) Global.mFragmentList.get(index);
        return f;
    }

    /**
     * The activity's dialog fragment with the given tag, if it shows.
     */
    public android.app.Dialog dialogFragment(String tag) {
        idle();
        androidx.fragment.app.DialogFragment f = (androidx.fragment.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getDialog();
    }

    public static class RecordingCharacteristic extends BluetoothGattCharacteristic {
        public final List<byte[]> values = Collections.synchronizedList(new ArrayList<byte[]>());

        RecordingCharacteristic(java.util.UUID uuid) {
            super(uuid, PROPERTY_WRITE | PROPERTY_READ, PERMISSION_WRITE | PERMISSION_READ);
        }

        @Override
        public boolean setValue(byte[] value) {
            values.add(value == null ? null : value.clone());
            return super.setValue(value);
        }

        void reply(byte[] value) {
            super.setValue(value);
        }

        public List<byte[]> snapshot() {
            synchronized (values) {
                return new ArrayList<>(values);
            }
        }
    }

    private static class ScanSettingsCallbackType {
        static final int ALL = android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
    }
}
