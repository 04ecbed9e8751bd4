/*
 * Callback contract reporting a change to a single integer state value.
 */
package app.ble.callback;

public interface StateListener {

    void onStateChanged(int state);

}
