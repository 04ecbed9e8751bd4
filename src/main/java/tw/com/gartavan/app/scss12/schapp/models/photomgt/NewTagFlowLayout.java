/*
 * Turns a SelectableListAdapter into child chip views and, while closed, cuts the measured height
 * down to the first row. refresh() is the only place that rebuilds the children, and setAdapter
 * calls it at once. setClose only changes the flag, so its effect appears at the next measure
 * pass. onMeasure lets FlowLayout measure every row first, then works out the first row's height
 * from the children's measured sizes.
 */
package tw.com.gartavan.app.scss12.schapp.models.photomgt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zhy.view.flowlayout.FlowLayout;

/**
 * The tag chips of an album: a flow layout whose chips come from a {@link SelectableListAdapter}
 * and that shows only its first row while closed (the start) and every row when opened.
 */
public class NewTagFlowLayout extends FlowLayout {
    private SelectableListAdapter<?> adapter;
    private boolean close = true;

    public NewTagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Builds one chip per adapter item. */
    public void setAdapter(SelectableListAdapter<?> adapter) {
        this.adapter = adapter;
        refresh();
    }

    /** true: only the first row shows; false: all rows. Takes effect with refresh(). */
    public void setClose(boolean close) {
        this.close = close;
    }

    /** Rebuilds the chips from the adapter and lays them out again. */
    public void refresh() {
        removeAllViews();
        if (adapter != null) {
            addChips(adapter);
        }
        requestLayout();
    }

    /**
     * This generic helper captures the adapter's wildcard type, so the item from getItem can be
     * passed back to createView.
     */
    private <T> void addChips(SelectableListAdapter<T> source) {
        for (int i = 0; i < source.getCount(); i++) {
            addView(source.createView(this, i, source.getItem(i)));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // An open layout keeps its full height. With an UNSPECIFIED width there is no line limit
        // to wrap against, so the parent's measurement stands.
        if (!close || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            return;
        }
        int maxLine = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0;
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int marginH = 0;
            int marginV = 0;
            if (child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                marginH = lp.leftMargin + lp.rightMargin;
                marginV = lp.topMargin + lp.bottomMargin;
            }
            int cw = child.getMeasuredWidth() + marginH;
            // The first chip always counts, even if it is wider than the line. For example, with
            // maxLine 300 and chips of 120, 120 and 120 (margins included), the third gives 360 >
            // 300, so the row ends after two.
            if (lineWidth > 0 && lineWidth + cw > maxLine) {
                break;
            }
            lineWidth += cw;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + marginV);
        }
        // min keeps the height from growing past what FlowLayout measured. Only the tallest chip
        // of the top row plus the vertical padding remains.
        setMeasuredDimension(getMeasuredWidth(), Math.min(getMeasuredHeight(), lineHeight + getPaddingTop() + getPaddingBottom()));
    }
}
