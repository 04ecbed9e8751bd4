/*
 * Callback reporting an updated item with a message, its JSON data and its position.
 */
package app.core;

import org.json.JSONObject;

public interface ItemUpdateListener {

    void onItemUpdated(String message,JSONObject jsonObject,int index);
}
