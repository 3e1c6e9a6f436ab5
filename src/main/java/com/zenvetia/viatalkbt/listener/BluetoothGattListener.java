/*
 * Callbacks that carry Bluetooth GATT events to the app: discovered services, characteristic
 * reads, writes and change notifications, and connection state changes as an int.
 */
package com.zenvetia.viatalkbt.listener;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

public interface BluetoothGattListener {
    void onServicesDiscovered( List<BluetoothGattService> listAllServices);
    void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);
    void onCharacteristicRead(BluetoothGattCharacteristic characteristic);
    void onCharacteristicWrite(BluetoothGattCharacteristic characteristic);

    void onConnectionStateChange(int state_id);
}
