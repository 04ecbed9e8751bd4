/*
 * Stand-in for com.yc.pedometer.sdk.BluetoothLeService of the YC/UTE smart-band SDK (a vendor jar
 * that no registry serves): the service that would talk to a connected band and report its packets.
 * No band is connected here, so it keeps the listeners it is given and reports nothing.
 */
package com.yc.pedometer.sdk;

import android.os.Handler;

import app.ble.callback.PacketListener;
import sync.SyncCallback;

public class BluetoothLeService {
    private PacketListener callback;
    private SyncCallback rateCalibrationListener;
    private Handler rssiHandler;

    BluetoothLeService() {
    }

    public void setICallback(PacketListener callback) {
        this.callback = callback;
    }

    public void setRateCalibrationListener(SyncCallback listener) {
        rateCalibrationListener = listener;
    }

    public void setRssiHandler(Handler handler) {
        rssiHandler = handler;
    }

    /** Ends the connection to the band (there is none) and drops the listeners. */
    public void disconnect() {
        callback = null;
        rateCalibrationListener = null;
        rssiHandler = null;
    }
}
