/*
 * RecyclerView decoration that pads every item equally on all four sides by the margin_half
 * dimension.
 */
package app.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import tw.com.gartavan.app.scss12.changhuaschapp.R;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[] {android.R.attr.listDivider};

    private final Drawable divider;
    private final int margin;

    public DividerItemDecoration(Context context) {
        // Typed arrays must be recycled, so the drawable is read before recycle is called.
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        margin = context.getResources().getDimensionPixelSize(R.dimen.margin_half);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Example: with margin_half at 8 px, each item gets 8 px per side, so neighbouring items
        // end up 16 px apart.
        outRect.set(margin, margin, margin, margin);
    }

}
