/*
 * Marker shown over a highlighted chart point that prints the point's value as a whole number,
 * using the candle's high for candle entries and the y value for every other entry, and places
 * itself centred above the point.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

import tw.com.gartavan.app.scss12.changhuaschapp.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

@SuppressLint("ViewConstructor")
public class ChartMarkerView extends MarkerView {

    private final AlleTextView tvContent;

    public ChartMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        tvContent = (AlleTextView) findViewById(R.id.tvContent);
    }

    @Override
    public MPPointF getOffset() {
        // Shifts the marker left by half its width and up by its full height, so its bottom centre
        // sits on the point; a 120×40 view gets the offset (-60, -40).
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }

    // callbacks every time the MarkerView is redrawn, can be used to update
    // the content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        if (e instanceof CandleEntry) {
            CandleEntry ce = (CandleEntry) e;
            // Zero decimal places, with thousands separators turned on.
            tvContent.setText(Utils.formatNumber(ce.getHigh(), 0, true));
        }
        else {
            tvContent.setText(Utils.formatNumber(e.getY(), 0, true));
        }

        // Called after the text is set so the base class measures the view with the new content.
        super.refreshContent(e, highlight);
    }
}
