/*
 * A single Matrix holds the whole picture transform. fitToView resets it to the fitted, centred
 * state, and the gesture callbacks multiply or translate it from there. Each change goes through
 * applyMatrix, which pulls the picture back so that no empty band appears where the picture is
 * larger than the view. fitScale, computed when the drawable or size changes, is the lower limit
 * of zoom and the test for whether the picture is zoomed.
 */
package tw.com.gartavan.app.scss12.schapp.tools.image;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView whose picture fits the view and can be zoomed with two fingers (up to
 * {@link #MAX_SCALE} times), moved with one finger while zoomed, and toggled between fitted and
 * double size with a double tap.
 */
public class PinchImageView extends AppCompatImageView {
    /**
     * The limit is relative to the fitted scale: 4 means four times the size that fits the view.
     */
    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    /**
     * Scratch array for Matrix.getValues, kept as a field to avoid allocating on every touch
     * event.
     */
    private final float[] values = new float[9];
    private float fitScale = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only with the MATRIX scale type does setImageMatrix affect how the picture is drawn.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = currentScale();
                // Clamps the scale the pinch asks for to [fitScale, fitScale × MAX_SCALE]; e.g.
                // fitScale 0.5, current 1.8 and a pinch factor of 1.5 give 2.7, clamped to 2.0.
                float target = Math.max(fitScale, Math.min(fitScale * MAX_SCALE, current * detector.getScaleFactor()));
                // postScale multiplies the present matrix, so it needs the ratio to the present
                // scale: 2.0 / 1.8 ≈ 1.11 in the example above.
                float factor = target / current;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is required, or GestureDetector never reports the scroll
                // and double tap that follow.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (currentScale() > fitScale) {
                    // distanceX and distanceY are the previous position minus the current one, so
                    // they are negated to move the picture with the finger.
                    matrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The 1 percent margin absorbs float rounding, so a picture that was just fitted
                // still counts as unzoomed.
                if (currentScale() > fitScale * 1.01f) {
                    fitToView();
                } else {
                    // Doubling around the tap point: from a fitScale of 0.5 it zooms to 1.0, which
                    // is well within MAX_SCALE.
                    float factor = 2f;
                    matrix.postScale(factor, factor, e.getX(), e.getY());
                    applyMatrix();
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new picture always starts fitted, discarding the zoom of the previous one.
        fitToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The view size is only known after layout; fitToView returns early while it is still
        // zero, so this call does the first real fit.
        fitToView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // The scale detector sees every event; the gesture detector is skipped during a pinch so
        // that the fingers do not also scroll or double tap.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // while zoomed, keep the parent (a pager or scroll view) from taking the drag
        getParent().requestDisallowInterceptTouchEvent(currentScale() > fitScale * 1.01f);
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    /** Shows the whole picture centred in the view. */
    private void fitToView() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Without a drawable, a laid-out size or intrinsic dimensions there is nothing to fit, and
        // the matrix is left unchanged.
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        // Taking the smaller ratio keeps the whole picture visible: in a 1000×800 view a 2000×1000
        // picture gets min(0.5, 0.8) = 0.5, is drawn 1000×500, and is moved down by (800 − 500) /
        // 2 = 150.
        fitScale = Math.min(viewWidth / (float) dw, viewHeight / (float) dh);
        matrix.reset();
        matrix.postScale(fitScale, fitScale);
        matrix.postTranslate(getPaddingLeft() + (viewWidth - dw * fitScale) / 2f, getPaddingTop() + (viewHeight - dh * fitScale) / 2f);
        setImageMatrix(matrix);
    }

    private float currentScale() {
        matrix.getValues(values);
        // The matrix is only ever scaled by equal x and y factors and translated, so the x scale
        // entry is the zoom.
        return values[Matrix.MSCALE_X];
    }

    /** Keeps the picture covering the view where it can (centred where it is smaller), then shows it. */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // Maps the picture's intrinsic rectangle through the matrix to get where it now lies in
        // the view.
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        float dx = 0;
        float dy = 0;
        // On each axis, a picture no larger than the view is centred; a larger one is shifted only
        // to close a gap at one edge. For example, in a 1000 px wide view, bounds from 100 to 1600
        // move left by 100.
        if (bounds.width() <= getWidth()) {
            dx = (getWidth() - bounds.width()) / 2f - bounds.left;
        } else if (bounds.left > 0) {
            dx = -bounds.left;
        } else if (bounds.right < getWidth()) {
            dx = getWidth() - bounds.right;
        }
        if (bounds.height() <= getHeight()) {
            dy = (getHeight() - bounds.height()) / 2f - bounds.top;
        } else if (bounds.top > 0) {
            dy = -bounds.top;
        } else if (bounds.bottom < getHeight()) {
            dy = getHeight() - bounds.bottom;
        }
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }
}
