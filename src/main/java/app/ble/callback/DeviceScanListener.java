/*
 * Callback contract receiving each discovered Bluetooth device with its signal strength and raw
 * advertisement bytes.
 */
package app.ble.callback;

import android.bluetooth.BluetoothDevice;

public interface DeviceScanListener {

    void onScanResult(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord);

}
