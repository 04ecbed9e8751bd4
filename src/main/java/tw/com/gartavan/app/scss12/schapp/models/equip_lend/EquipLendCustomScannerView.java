/*
 * Gives every instance a square finder, including one inflated from a layout, since inflation goes
 * through this two-argument constructor.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.content.Context;
import android.util.AttributeSet;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * The scanner of the equipment scan screen: the camera preview with a square view finder that
 * decodes an equipment label and hands it to its ResultHandler, one result per preview run
 * (resumeCameraPreview starts the next).
 */
public class EquipLendCustomScannerView extends ZXingScannerView {

    public EquipLendCustomScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSquareViewFinder(true);
    }
}
