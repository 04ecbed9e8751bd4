package toolbar;

/**
 * Implemented by the screens that show a {@link ToolbarFragment}: receives the toolbar's events.
 * Every method has an empty default, so a screen overrides only the events its toolbar offers.
 */
public interface TabCallback {
    /** The left (navigation) icon was tapped. */
    default void onClose() {
    }

    /** The right text, button or icon was tapped. */
    default void onSubmit() {
    }

    /**
     * A tab or a dropdown item was chosen (also called for the preselected one when the toolbar
     * is shown): name and the "index" value of its item.
     */
    default void onTabSelected(String name, int index) {
    }

    /** Declared for the screens that override it; the toolbar does not send it. */
    default void onRequestStart() {
    }

    /** Declared for the screens that override it; the toolbar does not send it. */
    default void onNoData() {
    }

    /** Declared for the screens that override it; the toolbar does not send it. */
    default void onProgress(String name, int progress) {
    }
}
