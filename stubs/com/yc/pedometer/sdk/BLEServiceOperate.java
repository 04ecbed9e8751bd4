/*
 * Stand-in for com.yc.pedometer.sdk.BLEServiceOperate of the YC/UTE smart-band SDK (a vendor jar that
 * no registry serves). A band is a device, and none can be reached here: this hands out the one
 * BluetoothLeService but connects to no band.
 */
package com.yc.pedometer.sdk;

import android.content.Context;

import app.ble.callback.StateListener;

public class BLEServiceOperate {
    /** connect's answer: no band could be reached. */
    private static final int CONNECT_FAILED = -1;

    private static BLEServiceOperate instance;

    private final BluetoothLeService bleService = new BluetoothLeService();
    private StateListener serviceStatusCallback;

    private BLEServiceOperate() {
    }

    public static synchronized BLEServiceOperate getInstance(Context context) {
        if (instance == null) instance = new BLEServiceOperate();
        return instance;
    }

    public void setServiceStatusCallback(StateListener callback) {
        serviceStatusCallback = callback;
    }

    public BluetoothLeService getBleService() {
        return bleService;
    }

    /** Asks for a connection to the band at address; there is none here, so it fails. */
    public int connect(String address) {
        return CONNECT_FAILED;
    }

    /** Lets go of the service: the callbacks set on it are dropped. */
    public void unBindService() {
        serviceStatusCallback = null;
        bleService.disconnect();
    }
}
