/*
 * Turns an EditText into a row of square boxes for numeric PIN entry. The constructor limits input
 * to a numeric password of at most LENGTH characters and hides the cursor, selection and
 * background. onDraw then replaces normal text drawing with boxes and dots. The only input state
 * it reads is the current text length, so each keystroke's redraw shows the matching number of
 * dots.
 */
package tw.com.gartavan.app.scss12.schapp.pub;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A PIN box: a digits-only field of {@link #LENGTH} characters drawn as that many boxes, with a dot
 * in each box that holds a digit. The digits themselves are never shown.
 */
public class PwdInputView extends AppCompatEditText {
    /** Number of digits (and boxes). */
    public static final int LENGTH = 4;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A single rect is reused for every box, so onDraw allocates nothing per frame.
     */
    private final RectF box = new RectF();

    public PwdInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Caps the text at LENGTH characters, so the filled count in onDraw never exceeds the
        // number of boxes.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(LENGTH)});
        setCursorVisible(false);
        setLongClickable(false);
        setTextIsSelectable(false);
        setBackgroundColor(Color.TRANSPARENT);
        float density = getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        // The border stroke is one dp, converted to pixels with the screen density.
        borderPaint.setStrokeWidth(density);
        borderPaint.setColor(Color.parseColor("#9e9e9e"));
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(Color.parseColor("#333333"));
        setMinHeight((int) (48 * density));
    }

    /**
     * super.onDraw is never called, so the text itself is not rendered; only the boxes and dots
     * appear.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float gap = 8 * density;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The side is the smaller of the inner height and the width left after three gaps, split
        // four ways. At density 2 with a 300px inner width, the gap is 16px and (300 - 48) / 4 =
        // 63; with a 96px inner height the side is 63.
        float side = Math.min(height, (width - gap * (LENGTH - 1)) / LENGTH);
        // Halves the unused width to centre the row. In the example, 300 - 252 - 48 = 0, so the
        // row starts at the left padding.
        float left = getPaddingLeft() + (width - side * LENGTH - gap * (LENGTH - 1)) / 2f;
        float top = getPaddingTop() + (height - side) / 2f;
        int filled = getText() == null ? 0 : getText().length();
        for (int i = 0; i < LENGTH; i++) {
            box.set(left, top, left + side, top + side);
            canvas.drawRoundRect(box, 4 * density, 4 * density, borderPaint);
            if (i < filled) {
                canvas.drawCircle(box.centerX(), box.centerY(), side / 8f, dotPaint);
            }
            left += side + gap;
        }
    }
}
