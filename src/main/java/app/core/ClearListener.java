/*
 * Single-method callback that an implementer supplies to receive clear events.
 */
package app.core;

public interface ClearListener {
    void onClear();
}
