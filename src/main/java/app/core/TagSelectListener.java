/*
 * Receives the grid position of the tag chosen in TagListFragment.
 */
package app.core;

public interface TagSelectListener {

    void onTagSelected(int position);
}
