/*
 * Specialises TextSearchAdapter for JSONObject items. The base class filters and shows items by
 * textOf, which here is the item's "title". An item without a title therefore matches only an
 * empty query and shows as a blank row.
 */
package app.adapter;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Suggestions for a search field over JSON items: the items whose "title" contains what has been
 * typed; the dropdown hands back the chosen JSONObject.
 */
public class JsonSearchAdapter extends TextSearchAdapter<JSONObject> {

    /**
     * layoutRes and textViewRes are the screen and the search field the suggestions are for; the
     * rows are the platform's one-line dropdown rows.
     */
    public JsonSearchAdapter(Context context, int layoutRes, int textViewRes, ArrayList<JSONObject> items) {
        super(context, items);
    }

    @Override
    String textOf(JSONObject item) {
        return item.optString("title");
    }
}
