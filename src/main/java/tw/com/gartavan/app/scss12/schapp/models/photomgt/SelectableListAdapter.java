/*
 * Base class for adapters that give FlowLayout item views from a list. Subclasses must implement
 * createView, and may override canSelect, which is false by default, and the selection hooks,
 * which only log.
 */
package tw.com.gartavan.app.scss12.schapp.models.photomgt;

import android.view.View;

import java.util.HashSet;
import java.util.List;

import com.zhy.view.flowlayout.FlowLayout;

import app.core.AppLog;

public abstract class SelectableListAdapter<T> {
    private final List<T> items;
    @Deprecated
    private final HashSet<Integer> selectedPositions = new HashSet<>();
    private SelectionListener listener;

    public SelectableListAdapter(List<T> items) {
        this.items = items;
    }

    interface SelectionListener {
    }

    public int getCount() {
        // A null list counts as zero items, but getItem still dereferences it and fails.
        return items == null ? 0 : items.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Deprecated
    HashSet<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    public abstract View createView(FlowLayout parent, int position, T items);

    public boolean canSelect(int position, T items) {
        return false;
    }

    public void onItemSelected(int position, View view) {
        AppLog.verbose("xyz", "onSelected " + position);
    }

    public void onItemUnselected(int position, View view) {
        AppLog.verbose("xyz", "unSelected " + position);
    }

    /**
     * Stores the listener reference only; nothing in this class calls it.
     */
    void setListener(SelectionListener listener) {
        this.listener = listener;
    }
}
