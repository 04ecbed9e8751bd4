/*
 * Callback contract for decoded device events, one method per event kind. Each method except the
 * error-code one opens with a boolean result flag, followed by that event's fields.
 */
package app.ble.callback;

import app.ble.data.ExtendedResultItem;
import app.ble.data.SensorReadingListener;

public interface PacketListener {

    void onTripleEvent(boolean result, int sensorType, int elapsedSeconds, int stepCount);

    /**
     * Passes along a SensorReadingListener with the response values.
     */
    void onCharacteristicWithCallback(boolean result, int operationId, int responseCode, int length, SensorReadingListener sensorReadingListener);

    void onPairEvent(boolean result, int raw, int extra);

    void onFlagChanged(boolean result, int flag);

    void onTextEvent(boolean result, String payload, int value, int length);

    void onExtendedEvent(boolean result, int dataSourceId, boolean hasMore, int payloadLength, ExtendedResultItem extendedResultItem);

    void onNamedEvent(boolean result, int value, int extra, String payload);

    void onErrorCode(int errorCode);

    void onRawData(boolean result, int sensorType, byte[] rawData);

}
