/*
 * Callback interface with handlers for confirm, cancel and onReset2 events.
 */
package app.core;

public interface ActionListener {

    void onConfirm();
    void onCancel();
    void onReset2();
}
