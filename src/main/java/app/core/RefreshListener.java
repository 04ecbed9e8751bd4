/*
 * Single-method callback that an implementer supplies for refresh events.
 */
package app.core;

public interface RefreshListener {

    void onRefresh();
}
