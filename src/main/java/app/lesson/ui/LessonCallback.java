/*
 * Callback the adapters' hosting Context implements to receive row actions.
 */
package app.lesson.ui;

public interface LessonCallback {
    void onSelect(int index);

    void openPage(int index, String from);
}
