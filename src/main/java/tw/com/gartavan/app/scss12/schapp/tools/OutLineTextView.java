package tw.com.gartavan.app.scss12.schapp.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

/**
 * TextView that draws its text twice: first as a stroked outline, then filled on top.
 */
public class OutLineTextView extends AppCompatTextView {

    // color of the text's stroke (outline)
    private String strokeColor = "#ffffff";

    // width of the text's stroke (outline)
    private float strokeWidth = 10;

    public OutLineTextView(Context context,
                         AttributeSet attrs) {
        super(context, attrs);
        this.readAttributes(context, attrs);
    }

    /**
     * Helper method to read attributes defined in the XML file and apply them to the class variables.
     *
     * @param context Context of the application
     * @param attrs AttributeSet of the View that we are going to read its attributes
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.OutLineTextView, 0, 0);
            // Either keeps its default when absent from the XML.
            strokeWidth = attributes.getFloat(R.styleable.OutLineTextView_strokeWidth, strokeWidth);
            strokeColor = attributes.getString(R.styleable.OutLineTextView_strokeColor) == null?
                                strokeColor : attributes.getString(R.styleable.OutLineTextView_strokeColor) ;
        }
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Draw the stroke (outline) of the text and the text itself.
     *
     * @param canvas Canvas to draw the texts
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Saved before the outline pass replaces the text color, so the fill pass can restore it.
        final int textColor = this.getTextColors().getDefaultColor ();

        // Parsed on every draw, so an invalid color string throws here rather than in the setter.
        this.setTextColor(Color.parseColor(strokeColor));
        this.getPaint().setStrokeWidth(strokeWidth);
        // The stroke straddles each glyph edge and the fill drawn next covers its inner half, so
        // about half of strokeWidth shows outside.
        this.getPaint().setStyle(Paint.Style.STROKE);
        super.onDraw(canvas);

        this.setTextColor(textColor);
        // Resets the paint so the fill pass is not stroked.
        this.getPaint().setStrokeWidth(0);
        this.getPaint().setStyle(Paint.Style.FILL);
        super.onDraw(canvas);
    }

    /**
     * Set new color for the outline of the text.
     *
     * @param strokeColor New color for the outline
     */
    public void setStrokeColor(String strokeColor) {
        // Takes effect on the next draw; no redraw is requested here.
        this.strokeColor = strokeColor;
    }

    /**
     * Set new stroke (outline) width for the text.
     *
     * @param strokeWidth New stroke (outline) width for the text
     */
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }


}
