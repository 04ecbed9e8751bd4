/*
 * Callback through which photo cells report actions and selection changes.
 */
package app.adapter;

import org.json.JSONObject;

public interface PhotoActionListener {
    void onItemAction(String action, JSONObject item);
    void onSelectionChanged(int selection);
}
