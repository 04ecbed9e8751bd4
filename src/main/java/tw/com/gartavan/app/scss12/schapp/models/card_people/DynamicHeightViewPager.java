/*
 * Makes a ViewPager take the height of one chosen child view. onMeasure first measures as usual,
 * then measures that view at the pager's width with no height limit, and measures again at exactly
 * that height.
 */
package tw.com.gartavan.app.scss12.schapp.models.card_people;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class DynamicHeightViewPager extends ViewPager {

    private View measureView;

    public DynamicHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view is measured on the next layout pass.
     */
    public void setActiveView(View view) {
        this.measureView = view;
        requestLayout();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (measureView != null) {
            measureView.measure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            );
            int mHeight = Math.max(0, measureView.getMeasuredHeight());
            // The height comes from measuring the view with an unlimited height. Without a view,
            // the first measurement stands.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY));
        }
    }
}
