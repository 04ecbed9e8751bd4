package app.ble.data;

/**
 * The extended result that a band packet carries to PacketListener.onExtendedEvent. No caller reads
 * its content.
 */
public class ExtendedResultItem {
}
