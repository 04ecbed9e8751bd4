/*
 * Shapes the cards from the pager's scroll callbacks rather than from transformPage. Each scroll
 * report sets the two pages in view to opposite focus levels and drops their neighbours to rest,
 * while setEnabled raises or lowers cards outside a scroll. Every visual change goes through
 * apply, which maps a focus from 0 to 1 onto scale and elevation and skips cards not yet built.
 * The enabled flag gates scroll handling, and lastOffset carries the previous offset between
 * callbacks.
 */
package widget;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

/**
 * Raises the card in the middle of a card pager: as the pages move, the card coming to the centre
 * grows to {@link #FOCUS_SCALE} times its size and to four times its resting elevation, and the
 * one leaving shrinks back. Does nothing until enabled.
 */
public class CardPagerTransformer implements ViewPager.OnPageChangeListener, ViewPager.PageTransformer {
    static final float FOCUS_SCALE = 1.1f;

    private final ViewPager viewPager;
    private final CardAdapter adapter;
    private boolean enabled = false;
    /**
     * Offset from the previous onPageScrolled call; a smaller new offset means the scroll now runs
     * toward lower pages.
     */
    private float lastOffset;

    public CardPagerTransformer(ViewPager viewPager, CardAdapter adapter) {
        this.viewPager = viewPager;
        this.adapter = adapter;
        // Registered at construction, so scroll reports arrive at once; they are ignored until
        // setEnabled(true).
        viewPager.addOnPageChangeListener(this);
    }

    /** Turns the lifting on (and shows the current card raised) or off (all cards at rest). */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        final int current = viewPager.getCurrentItem();
        if (enabled) {
            // the pages may be built only on the next layout pass
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the posted task runs, so a setEnabled(false) made in
                    // between is not undone.
                    if (CardPagerTransformer.this.enabled) {
                        apply(adapter.getCardView(viewPager.getCurrentItem()), 1f);
                    }
                }
            });
        } else {
            for (int i = 0; i < adapter.getCount(); i++) {
                apply(adapter.getCardView(i), 0f);
            }
        }
        apply(adapter.getCardView(current), enabled ? 1f : 0f);
    }

    @Override
    public void transformPage(@NonNull View page, float position) {
        // the cards are shaped in onPageScrolled, where the two moving pages are known
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (!enabled || adapter.getCount() == 0) {
            return;
        }
        // position is the page on the left; offset goes 0 -> 1 as the right page comes in
        apply(adapter.getCardView(position), 1f - positionOffset);
        // Example: position 3 and offset 0.25 give card 3 focus 0.75 and card 4 focus 0.25; the
        // last page has no right neighbour, so nothing is applied there.
        if (position + 1 < adapter.getCount()) {
            apply(adapter.getCardView(position + 1), positionOffset);
        }
        // when a swipe skips pages, the card left behind drops back
        if (lastOffset > positionOffset && position + 2 < adapter.getCount()) {
            apply(adapter.getCardView(position + 2), 0f);
        }
        if (position > 0) {
            apply(adapter.getCardView(position - 1), 0f);
        }
        lastOffset = positionOffset;
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /** focus 0: at rest; 1: in the centre. */
    private void apply(CardView card, float focus) {
        if (card == null) {
            return;
        }
        // Focus 0.5 gives scale 1.05; with a base elevation of 2, the elevation becomes 2 +
        // 2*3*0.5 = 5.
        float scale = 1f + (FOCUS_SCALE - 1f) * focus;
        card.setScaleX(scale);
        card.setScaleY(scale);
        float base = adapter.getBaseElevation();
        card.setCardElevation(base + base * 3f * focus);
    }
}
