package app.core;

/**
 * Callback for a select flow with clear, select-by-code and close events.
 */
public interface ListCallback {
    void onClear();
    void onSelect(String code);
    void onClose();
}
