/*
 * Callback for picking an item by string, plus refresh and reset events.
 */
package app.core;

public interface ItemCallback {
    void onItemPicked(String item);
    void onRefresh();
    void onReset();
}
