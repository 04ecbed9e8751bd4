package app.core;

/**
 * Callback for a select flow with start, select-by-code and close events.
 */
public interface ListCallback {
    void onStart();
    void onSelect(String code);
    void onClose();
}
