/*
 * Drives one BLE link to a dongle: scanning, the GATT connection, a two-step authentication
 * handshake, and writes of keyboard, mouse, CC and auth payloads. One shared instance comes from
 * getInstance. The GATT callback advances the link by itself: connection, then service discovery,
 * caching of the four characteristics, command 1 written and its reply read, then command 2
 * written and read back, after which the auth flags are set. mCurrentMode records the last write
 * issued, so the write callback knows whether to follow it with a read. Keyboard and CC writes
 * wait for authentication, and the handshake result reaches the handler as message 5 with a
 * boolean.
 */
package com.zenvetia.viatalkbt.manager;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.zenvetia.viatalkbt.listener.BluetoothGattListener;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.protection.PPEncryptor;
import com.zenvetia.viatalkbt.utility.CommonUtility;

import java.util.ArrayList;
import java.util.List;

public class BLEManager {

    public static final String TAG = "BLEManager";

    /**
     * Created on the first getInstance call; the Context passed then is the one kept, and later
     * arguments are ignored.
     */
    private static BLEManager mInstance = null;
    /**
     * Set in the constructor from the system BluetoothManager and used by connect and the legacy
     * scan path.
     */
    private static BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Command 1 as last sent, kept so that the 0x20 reply read from the auth characteristic can be
     * checked against it.
     */
    private static byte mAuthCommand1[];
    /**
     * Set only when a 0x21 reply arrives after command 1 passed. Cleared on disconnect, on close,
     * on a disconnect callback and on each new service discovery. Keyboard and CC writes require
     * it.
     */
    private static boolean mIsAuthPass = false;
    /**
     * Records that the 0x20 reply matched command 1, so that a later 0x21 reply is accepted; it is
     * consumed when authentication passes.
     */
    private static boolean mIsCommand1Pass = false;
    /**
     * Android 5.0 以後才支援
     */
    private BluetoothLeScanner mBluetoothLeScanner  = null;
    /**
     * API18 以後就支援
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = null;

    private BluetoothGattListener mBluetoothGattListener = null;

    /**
     * Volatile so that values set inside the GATT callbacks are visible to callers on other
     * threads.
     */
    public volatile BluetoothDevice mBLEDevice = null;
    public volatile BluetoothGatt mBLEGatt = null;
    public volatile BluetoothGattCharacteristic mMouseChar = null;
    public volatile BluetoothGattCharacteristic mKeyboardChar = null;
    public volatile BluetoothGattCharacteristic mAuthChar = null;
    public volatile BluetoothGattCharacteristic mCCChar = null;
    /**
     * Holds a BluetoothProfile state constant, starting at 0 (STATE_DISCONNECTED);
     * onConnectionStateChange and disconnect write it, and isConnect reads it.
     */
    public volatile int mBLEConnectState = 0;
    private Handler mHandler;
    private Context mContext = null;

    /**
     * The newer scanner exists only from Lollipop, so on older releases it stays null and only the
     * legacy adapter scan can run.
     */
    private BLEManager(Context context) {
        final BluetoothManager systemService =
            (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mContext = context;
        mBluetoothAdapter = systemService.getAdapter();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            /**
             * 5.0 以後才能使用BluetoothLeScanner
             */
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }

    }

    public static BLEManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BLEManager(context);
        }
        return mInstance;
    }

    public void setLeScanCallback(BluetoothAdapter.LeScanCallback leScanCallback) {
        this.mLeScanCallback = leScanCallback;
    }

    public void setGattListener(BluetoothGattListener listener) {
        mBluetoothGattListener = listener;
    }

    // 0 keyboard, 1 mouse, 2 CC, 3 authentication
    private int mCurrentMode = 2;
    /**
     * Set when a keyboard or CC write is issued and cleared in onCharacteristicWrite, whatever
     * that write's status.
     */
    private boolean mIsBLEWriting = false;
    private boolean mInScaning = false;

    public boolean getIsScanning() {
        return mInScaning;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * From Android 12 with a ScanCallback set, the BluetoothLeScanner path is used; otherwise the
     * legacy adapter scan with the LeScanCallback runs. Missing BLUETOOTH_SCAN permission makes it
     * return without scanning.
     */
    public void startLeScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mScanCallback != null) {
            if (ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED) {
                return ;
            }
            if (mBluetoothLeScanner != null && mScanCallback != null) {
                if (!mInScaning) {
                    // The name filter lets only devices advertising the dongle name reach the
                    // callback.
                    final List<ScanFilter> filters = new ArrayList<>();
                    ScanFilter scanFilter =
                        new ScanFilter.Builder().setDeviceName(Define.BLE.BLE_DONGLE_NAME).build();
                    filters.add(scanFilter);

                    final ScanSettings.Builder builder = new ScanSettings.Builder();
                    builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
                    try {
                        // The flag is set before startScan so that a throw can undo it; while it
                        // is true, repeated calls on this path start nothing.
                        mInScaning = true;
                        mBluetoothLeScanner.startScan(filters, builder.build(), mScanCallback);
                    } catch (Exception e) {
                        mInScaning = false;
                        Log.d(TAG, e.getMessage(), e);
                    }
                }
            }
        } else {
            if (mLeScanCallback != null && mBluetoothAdapter != null) {
                mInScaning = true;
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }
    }

    public void stopLeScan() {
        // Cleared before any check, so getIsScanning reports false after every call.
        mInScaning = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mScanCallback != null) {
            if (ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED) {
                return ;
            }
            if (mBluetoothLeScanner != null && mScanCallback != null) {
                try {
                    mBluetoothLeScanner.stopScan(mScanCallback);
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage(), e);
                }
            }
        } else {
            if (mLeScanCallback != null && mBluetoothAdapter != null) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }
    }

    /**
     * Returns true once connectGatt has been requested; the outcome arrives later in
     * onConnectionStateChange. getRemoteDevice throws IllegalArgumentException for a malformed
     * address.
     */
    public boolean connect(final String address) {
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }
        mBLEDevice = device;

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // The returned handle is the one every later write, read, disconnect and close uses.
        mBLEGatt = mBLEDevice.connectGatt(mContext, false, mGattCallback);
        return true;
    }

    /**
     * Resets the auth flags and marks the state disconnected at once, without waiting for the
     * callback; without BLUETOOTH_CONNECT on Android 12+ it returns before doing either.
     */
    public void disconnect() {
        log("disconnect");
        if (mBLEGatt != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                return ;
            }
            mBLEGatt.disconnect();
            log("disconnect suc");
        }
        mIsAuthPass = false;
        mIsCommand1Pass = false;
        mBLEConnectState = BluetoothGatt.STATE_DISCONNECTED;
    }

    /**
     * Clears the auth flags before releasing the GATT client; mBLEGatt still points at the closed
     * handle and mBLEConnectState is not touched here.
     */
    public void closeGatt() {
        log("close");
        mIsAuthPass = false;
        mIsCommand1Pass = false;
        if (mBLEGatt != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                return ;
            }
            mBLEGatt.close();
            log("close suc");
        }
    }

    public boolean isAuthPass() {
        return mIsAuthPass;
    }

    public boolean isConnect() {
        return mBLEConnectState == BluetoothGatt.STATE_CONNECTED ? true : false;
    }

    public boolean isSupportBLE() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBLEWriting() {
        return mIsBLEWriting;
    }

    /**
     * Needs a connected and authenticated link. Mode 0 gets no follow-up in onCharacteristicWrite,
     * and the result only tells whether the write was queued.
     */
    public boolean writeKeyboardCharacteristic(byte[] value) {
        log("writeKeyboardCharacteristic");
        boolean ret = false;
        if (mKeyboardChar != null && mBLEGatt != null) {
            if (isConnect() && mIsAuthPass) {
                mCurrentMode = 0;
                mIsBLEWriting = true;
                mKeyboardChar.setValue(value);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ActivityCompat.checkSelfPermission(mContext,
                        Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
                ret = mBLEGatt.writeCharacteristic(mKeyboardChar);
            }
        }
        return ret;
    }

    /**
     * Mode 2 makes the write callback read the characteristic back when the payload starts with
     * 0x02; that value then reaches the listener's onCharacteristicRead.
     */
    public boolean writeCCCharacteristic(byte[] value) {
        log("writeCCCharacteristic");
        boolean ret = false;
        if (mCCChar != null && value != null && mBLEGatt != null) {
            if (isConnect() && mIsAuthPass) {
                log(CommonUtility.getReadableHexValue(value));
                mCurrentMode = 2;
                mIsBLEWriting = true;
                mCCChar.setValue(value);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ActivityCompat.checkSelfPermission(mContext,
                        Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
                ret = mBLEGatt.writeCharacteristic(mCCChar);
                log("ret = " + ret);
            }
        }
        return ret;
    }

    /**
     * Needs a connection but not authentication, because the handshake itself writes through here.
     * Mode 3 makes the write callback read the auth characteristic after 50 ms.
     */
    public boolean writeAuthCharacteristic(byte[] value) {
        boolean ret = false;
        if (mAuthChar != null && value != null && mBLEGatt != null) {
            if (isConnect()) {
                mCurrentMode = 3;
                mAuthChar.setValue(value);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ActivityCompat.checkSelfPermission(mContext,
                        Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
                ret = mBLEGatt.writeCharacteristic(mAuthChar);
            }
        }
        return ret;
    }

    /**
     * Unlike keyboard and CC writes, this needs only a connection and leaves mIsBLEWriting alone;
     * mode 1 gets no follow-up in the write callback.
     */
    public boolean writeMouseCharacteristic(byte[] value) {
        log("writeMouseCharacteristic");
        boolean ret = false;
        if (mMouseChar != null && value != null && mBLEGatt != null) {
            if (isConnect()) {
                // A write the stack refuses gives the mode back, so an auth write still in flight
                // keeps its own mode for its callback.
                int previousMode = mCurrentMode;
                mCurrentMode = 1;
                mMouseChar.setValue(value);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ActivityCompat.checkSelfPermission(mContext,
                        Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
                ret = mBLEGatt.writeCharacteristic(mMouseChar);
                if (!ret)
                    mCurrentMode = previousMode;
            }
        }
        return ret;
    }

    /**
     * Queues a read. The value arrives in onCharacteristicRead, which runs the handshake step when
     * the characteristic is the auth one.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean ret = false;
        if (isConnect() && characteristic != null && mBLEGatt != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            ret = mBLEGatt.readCharacteristic(characteristic);
        }
        return ret;
    }

    /**
     * Passed to connectGatt; it drives connection, discovery and the handshake. Only one
     * mCurrentMode is remembered, so it names whichever write was issued last.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            log("onConnectionStateChange");
            // The state is recorded when status is success, and for a disconnect whatever the
            // status, since a lost or timed-out link reports its failure code with it. Any other
            // failed change leaves the old state, and listeners are not told.
            if (status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                mBLEConnectState = newState;
                switch (mBLEConnectState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // On connect, service discovery starts; without BLUETOOTH_CONNECT it
                        // returns before listeners hear of the new state.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            ActivityCompat.checkSelfPermission(mContext,
                                Manifest.permission.BLUETOOTH_CONNECT)
                                != PackageManager.PERMISSION_GRANTED) {
                            return ;
                        }
                        else
                            mBLEGatt.discoverServices();

                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // Dropping the auth flags makes a reconnect repeat the handshake.
                        mIsAuthPass = false;
                        mIsCommand1Pass = false;
                        break;
                    default:
                        break;
                }
                if (mBluetoothGattListener != null) {
                    mBluetoothGattListener.onConnectionStateChange(mBLEConnectState);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            log("onServicesDiscovered status = " + status);
            List<BluetoothGattService> gattServices = null;
            // Characteristics are looked up only in the dongle service; if that service is absent,
            // the cached fields keep their earlier values.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gattServices = gatt.getServices();
                BluetoothGattService service = gatt.getService(Define.BLE.UUID_SERVICE);
                if (service != null) {
                    mMouseChar = service.getCharacteristic(Define.BLE.UUID_MS_CHAR);
                    mKeyboardChar = service.getCharacteristic(Define.BLE.UUID_KB_CHAR);
                    mAuthChar = service.getCharacteristic(Define.BLE.UUID_AU_CHAR);
                    mCCChar = service.getCharacteristic(Define.BLE.UUID_CC_CHAR);
                }
                if (gattServices != null && mBluetoothGattListener != null) {
                    mBluetoothGattListener.onServicesDiscovered(gattServices);
                }

                // Restarts the handshake: the flags are reset, and command 1 is generated, kept in
                // mAuthCommand1 and written to the auth characteristic.
                if (isConnect()) {
                    mIsAuthPass = false;
                    mIsCommand1Pass = false;
                    mAuthCommand1 = PPEncryptor.genEncryptCommand1(new byte[20]);
                    writeAuthCharacteristic(mAuthCommand1);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            log("onCharacteristicChanged");
            if (mBluetoothGattListener != null) {
                mBluetoothGattListener.onCharacteristicChanged(characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {
            log("onCharacteristicWrite status = " + status + " current mode = " + mCurrentMode);
            // Cleared for every status; a failed write skips both the follow-up and the listener.
            mIsBLEWriting = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (mCurrentMode) {
                    case 3:
                        log("write = " + CommonUtility.getReadableHexValue(characteristic.getValue()));
                        // Blocks this callback thread for 50 ms before reading the dongle's reply
                        // to the auth command just written.
                        sleep(50);
                        readCharacteristic(mAuthChar);
                        break;
                    case 2:
                        // A CC payload whose first byte is 0x02 is followed by a read of the same
                        // characteristic.
                        if (characteristic.getValue()[0] == 0x02) {
                            readCharacteristic(characteristic);
                        }
                        break;
                    default:
                        break;
                }
                if (mBluetoothGattListener != null) {
                    mBluetoothGattListener.onCharacteristicWrite(characteristic);
                }
            }
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            log("onCharacteristicRead");
            // Only reads of the auth characteristic feed the handshake; reads of any
            // characteristic still reach the listener below.
            if (characteristic.getUuid().equals(mAuthChar.getUuid())) {
                byte[] value = mAuthChar.getValue();
                log("read = " + CommonUtility.getReadableHexValue(value));
                // The first byte selects the step, and each outcome goes to the handler as message
                // 5 carrying true or false; other first bytes change nothing and send no message.
                switch (value[0]) {
                    case (byte) 0x91:
                        mIsCommand1Pass = false;
                        mHandler.obtainMessage(5, false).sendToTarget();
                        log("command 1 or 2 failed");
                        break;
                    case 0x20:
                        // PPEncryptor checks the reply against the stored command 1. On a match,
                        // command 2 is built from the reply and written, and its mode-3 write
                        // callback triggers the read that should return 0x21.
                        boolean isPass = PPEncryptor.isDongleUsable(value, mAuthCommand1);
                        if (isPass) {
                            log("command 1 passed");
                            mIsCommand1Pass = true;
                            writeAuthCharacteristic(PPEncryptor.genEncryptCommand2(value, new byte[20]));
                        } else {
                            log("command 1 failed");
                            mIsCommand1Pass = false;
                            mHandler.obtainMessage(5, false).sendToTarget();
                        }
                        break;
                    case 0x21:
                        // 0x21 counts only after command 1 passed. The command 1 flag is consumed
                        // here, so a repeated 0x21 falls to the else branch and clears
                        // mIsAuthPass.
                        if (mIsCommand1Pass) {
                            log("command 2 passed");
                            mIsCommand1Pass = false;
                            mIsAuthPass = true;
                            mHandler.obtainMessage(5, true).sendToTarget();
                        } else {
                            log("command 2 received before command 1 passed");
                            mIsAuthPass = false;
                            mHandler.obtainMessage(5, false).sendToTarget();
                        }
                        break;
                    default:
                        break;
                }
            }
            if (mBluetoothGattListener != null) {
                mBluetoothGattListener.onCharacteristicRead(characteristic);
            }
        }

        // An interruption is printed and swallowed, so the read that follows still runs.
        private void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Logging is suppressed when Global.mIsCNVersion is set.
     */
    private void log(String msg) {
        // Checked on each call, so changing Global.mIsCNVersion takes effect on the next log line.
        if (!Global.mIsCNVersion) {
            Log.d(TAG, msg);
        }
    }

    public void setScanCallback(ScanCallback callback) {
        mScanCallback = callback;
    }

    /**
     * On Android 12 and later, a non-null value selects the scanner path in both startLeScan and
     * stopLeScan.
     */
    private ScanCallback mScanCallback = null;
}
