/*
 * A BaseAdapter with a Filter for AutoCompleteTextView. The constructor copies the items. The
 * filter builds a fresh list of matches from that copy on the Filter's worker thread, and
 * publishResults swaps it into shown on the main thread before redrawing. getCount, getItem and
 * getView all read shown, so positions refer to the current matches, not to the full list.
 * Subclasses only supply textOf.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggestions for a search field (AutoCompleteTextView): the items whose text contains what has
 * been typed, anywhere and ignoring case, one per one-line dropdown row. Choosing one fills in
 * its text.
 */
abstract class TextSearchAdapter<T> extends BaseAdapter implements Filterable {
    private final Context context;
    /**
     * The full list, copied once and never changed, so every filter pass starts from all items.
     */
    private final List<T> items;
    /**
     * What the dropdown shows: the full list until the first filter result arrives, then the
     * matches of the latest result.
     */
    private List<T> shown;

    TextSearchAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items == null ? new ArrayList<T>() : new ArrayList<>(items);
        this.shown = this.items;
    }

    /** The text an item is shown and matched by. */
    abstract String textOf(T item);

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public T getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions within the current matches, so they change each time the filter runs.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given. New rows come from the platform's one-line
        // dropdown layout, whose text view has the id android.R.id.text1.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(textOf(getItem(position)));
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<T> matches = new ArrayList<>();
                // Both sides are lower-cased with Locale.ROOT, so the match ignores case without
                // locale-specific rules; typing "AB" matches "xaby". A null or empty constraint
                // matches every non-null item, because every string contains "".
                String typed = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
                for (T item : items) {
                    if (item != null && textOf(item).toLowerCase(Locale.ROOT).contains(typed)) {
                        matches.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A null values field is treated as no matches, so the dropdown empties instead of
                // failing.
                shown = results.values == null ? new ArrayList<T>() : (List<T>) results.values;
                notifyDataSetChanged();
            }

            @Override
            @SuppressWarnings("unchecked")
            public CharSequence convertResultToString(Object resultValue) {
                // This is the text written into the field when a suggestion is chosen, so a JSON
                // item fills in its title rather than its toString.
                return resultValue == null ? "" : textOf((T) resultValue);
            }
        };
    }
}
