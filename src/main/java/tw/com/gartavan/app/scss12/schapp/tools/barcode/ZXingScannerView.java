/*
 * Decodes barcodes from camera preview frames with ZXing, limited to a format list that defaults
 * to all listed types. Each frame is rotated to portrait when needed, cropped to the framing
 * rectangle and decoded. A hit is posted to the main thread, where the result handler is cleared,
 * the preview stopped and the handler called, so each resumeCameraPreview yields at most one
 * result. A miss registers a one-shot callback for the next frame. resultHandler is shared between
 * the frame callback and the main-thread delivery.
 */
package tw.com.gartavan.app.scss12.schapp.tools.barcode;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.google.zxing.common.HybridBinarizer;

import me.dm7.barcodescanner.core.BarcodeScannerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.core.DisplayUtils;

import app.core.AppLog;

public class ZXingScannerView extends BarcodeScannerView {

    public static final List<BarcodeFormat> SUPPORTED_FORMATS;

    static {
        SUPPORTED_FORMATS = new ArrayList<>();
        SUPPORTED_FORMATS.add(BarcodeFormat.AZTEC);
        SUPPORTED_FORMATS.add(BarcodeFormat.CODABAR);
        SUPPORTED_FORMATS.add(BarcodeFormat.CODE_39);
        SUPPORTED_FORMATS.add(BarcodeFormat.CODE_93);
        SUPPORTED_FORMATS.add(BarcodeFormat.CODE_128);
        SUPPORTED_FORMATS.add(BarcodeFormat.DATA_MATRIX);
        SUPPORTED_FORMATS.add(BarcodeFormat.EAN_8);
        SUPPORTED_FORMATS.add(BarcodeFormat.EAN_13);
        SUPPORTED_FORMATS.add(BarcodeFormat.ITF);
        SUPPORTED_FORMATS.add(BarcodeFormat.MAXICODE);
        SUPPORTED_FORMATS.add(BarcodeFormat.PDF_417);
        SUPPORTED_FORMATS.add(BarcodeFormat.QR_CODE);
        SUPPORTED_FORMATS.add(BarcodeFormat.RSS_14);
        SUPPORTED_FORMATS.add(BarcodeFormat.RSS_EXPANDED);
        SUPPORTED_FORMATS.add(BarcodeFormat.UPC_A);
        SUPPORTED_FORMATS.add(BarcodeFormat.UPC_E);
        SUPPORTED_FORMATS.add(BarcodeFormat.UPC_EAN_EXTENSION);
    }

    private MultiFormatReader barcodeReader;
    private List<BarcodeFormat> formats;
    private ResultHandler resultHandler;

    public interface ResultHandler {
        public void handleResult(Result rawResult);
    }

    public ZXingScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initReader();
    }

    private void initReader() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Hints are fixed when the reader is built, so changing formats needs a new reader, which
        // setFormats does.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, getFormats());

        barcodeReader = new MultiFormatReader();
        barcodeReader.setHints(hints);

    }

    public Collection<BarcodeFormat> getFormats() {
        // An unset list falls back to the shared static list of all formats.
        if(formats == null) {
            return SUPPORTED_FORMATS;
        }
        return formats;
    }

    public PlanarYUVLuminanceSource createLuminanceSource(byte[] data, int width, int height) {
        // Crops to the framing rectangle computed for these dimensions, which after rotation are
        // already swapped.
        Rect rect = getFramingRectInPreview(width, height);

        if (rect == null) {
            return null;
        }

        PlanarYUVLuminanceSource source=null;
        try{
            source = new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                    rect.width(), rect.height(), false);
        }catch (Exception e){
        }

        return source;
    }

    public void resumeCameraPreview(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        // Handler is stored before the preview resumes so the first frame can be delivered.
        super.resumeCameraPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, final Camera camera) {
        // Without a handler the frame is ignored and no next-frame callback is registered here.
        if(resultHandler == null) return;

            try {
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size size = parameters.getPreviewSize();
                int width = size.width;int height = size.height;
                if (DisplayUtils.getScreenOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT) {
                    // 直向時將影像旋轉 90 度
                    byte[] rotatedData = new byte[data.length];
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            // Rotates the luminance plane 90 degrees clockwise. With width 4 and
                            // height 2, pixel (0,0) goes to index 1 and pixel (3,1) to index 6 of
                            // a 2-wide, 4-high image. Bytes after width*height stay zero.
                            rotatedData[x * height + height - y - 1] = data[x + y * width];
                        }
                    }
                    data = rotatedData;
                    int tmp = width;
                    width = height;
                    height = tmp;
                }

                PlanarYUVLuminanceSource source = createLuminanceSource(data, width, height);
                Result rawResult = null;
                if (source != null) {
                    final BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                    try {
                        // Decode failures and the listed runtime exceptions just mean no result
                        // for this frame.
                        rawResult = barcodeReader.decodeWithState(bitmap);
                    } catch (ReaderException | NullPointerException | ArrayIndexOutOfBoundsException re) {
                        // continue
                        re.printStackTrace();
                    } finally {
                        // Clears reader state in all cases so the next frame starts fresh.
                        barcodeReader.reset();
                    }
                }

                if(rawResult != null) {
                    final Result finalCurRaw = rawResult;
                    // Delivery runs on the main looper, apart from the frame callback.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing the handler before calling it means each resumeCameraPreview delivers
                            // at most one result.
                            ResultHandler tmpResultHandler = resultHandler;
                            resultHandler = null;

                            stopCameraPreview();

                            if(tmpResultHandler != null) {
                                tmpResultHandler.handleResult(finalCurRaw);
                            }
                        }
                    });
                }else {
                    // No barcode was found, so only the next single frame is requested.
                    camera.setOneShotPreviewCallback(this);
                }
            }catch (RuntimeException e) {
                // A runtime failure is logged and no further frame is requested here.
                AppLog.error("ZXingScannerView", e.toString(), e);
            }

    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
        // Rebuilds the reader so the new list becomes its format hint; null restores the default
        // list.
        initReader();
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

}
