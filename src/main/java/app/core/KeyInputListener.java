/*
 * Single-method callback that receives one key as a string.
 */
package app.core;

public interface KeyInputListener {
    void onKeyInput(String key);
}
