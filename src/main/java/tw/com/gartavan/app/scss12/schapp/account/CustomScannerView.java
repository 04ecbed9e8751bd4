/*
 * Wraps ZXingScannerView so callers deal with a ScanListener instead of the library's
 * ResultHandler. setScanListener installs the listener for the first preview run. After each
 * result the caller calls resumePreview with a listener to receive the next code, and stopPreview
 * pauses between runs.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.content.Context;
import android.util.AttributeSet;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * The QR code scanner of the QR code check screen: the camera preview with a view finder that
 * decodes codes and hands each one to its {@link ScanListener}, one result per preview run.
 */
public class CustomScannerView extends ZXingScannerView {

    /** Receives the decoded code; the preview pauses until resumePreview is called. */
    public interface ScanListener {
        void onScanResult(Result result);
    }

    public CustomScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanListener(final ScanListener listener) {
        // A null listener installs a null handler, so no callback receives results.
        setResultHandler(handlerFor(listener));
    }

    /** Pauses decoding and the picture, leaving the camera open. */
    public void stopPreview() {
        stopCameraPreview();
    }

    /** Restarts the preview; the next code goes to listener. */
    public void resumePreview(ScanListener listener) {
        resumeCameraPreview(handlerFor(listener));
    }

    /**
     * Each call wraps the listener in a new ResultHandler that forwards every decoded Result; null
     * stays null.
     */
    private static ResultHandler handlerFor(final ScanListener listener) {
        if (listener == null) {
            return null;
        }
        return new ResultHandler() {
            @Override
            public void handleResult(Result result) {
                listener.onScanResult(result);
            }
        };
    }
}
