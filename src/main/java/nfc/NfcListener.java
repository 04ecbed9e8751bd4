package nfc;

/**
 * Implemented by the screens that host an {@link NfcFragment}: receives each card the reader
 * reads.
 */
public interface NfcListener {
    /**
     * Called on the main thread with the card number of a read card (the same digits a
     * keyboard-wedge card reader types, see {@link NfcFragment#cardNumber}).
     */
    void onBarcodeScanned(String barcode);
}
