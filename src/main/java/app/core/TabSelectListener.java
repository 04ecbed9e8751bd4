package app.core;

/**
 * Activities that contain this fragment must implement the
 * {@link TabSelectListener} interface
 * to handle interaction events.
 */

public interface TabSelectListener {
    /**
     * Receives the index of the selected tab, counted among the parsed JSON items.
     */
    void onTabSelected(int index);
}
