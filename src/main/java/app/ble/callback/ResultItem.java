package app.ble.callback;

/**
 * One reading of a band, as GroupResults groups them; nothing reads its content.
 */
public class ResultItem {
}
