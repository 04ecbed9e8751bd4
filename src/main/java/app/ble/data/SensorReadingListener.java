package app.ble.data;

/**
 * The listener that PacketListener.onCharacteristicWithCallback passes along so that the receiver
 * can route the matching sensor reading. No caller invokes it.
 */
public interface SensorReadingListener {
}
