/*
 * Stand-in for com.rackspira.kristiawan.rackmonthpicker.listener.OnCancelMonthDialogListener of
 * RackMonthPicker, which no registry here serves: hears the picker's negative button; the listener
 * decides whether to dismiss the dialog.
 */
package com.rackspira.kristiawan.rackmonthpicker.listener;

import androidx.appcompat.app.AlertDialog;

public interface OnCancelMonthDialogListener {
    void onCancel(AlertDialog dialog);
}
