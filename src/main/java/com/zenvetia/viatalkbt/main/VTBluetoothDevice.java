/*
 * Wraps a scanned Bluetooth device with its RSSI; two wrappers are equal when their devices are
 * equal, and a wrapper holding a null device equals nothing.
 */
package com.zenvetia.viatalkbt.main;

import android.bluetooth.BluetoothDevice;

public class VTBluetoothDevice {
    public int mRssi = 0;
    public BluetoothDevice mBlueToothDevice = null;

    public VTBluetoothDevice(BluetoothDevice device, int rssi) {
        this.mBlueToothDevice = device;
        this.mRssi = rssi;
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if ((o instanceof VTBluetoothDevice) && (mBlueToothDevice != null)) {
            ret = mBlueToothDevice.equals(((VTBluetoothDevice) o).mBlueToothDevice);
        }

        return ret;
    }

    /**
     * Maps RSSI to a level: -50 gives 2, -75 gives 1, and -90 or lower gives 0.
     */
    public int getSignalStrength() {
        int ret = 0;

        if (mRssi > -60) {
            ret = 2;
        } else if (mRssi > -90) {
            ret = 1;
        }

        return ret;
    }
}
