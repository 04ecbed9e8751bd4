/*
 * Supplies a CardPagerTransformer with each page's card, the page count and the resting elevation
 * that card elevation is scaled from.
 */
package widget;

import androidx.cardview.widget.CardView;

/**
 * A pager adapter of cards that a {@link CardPagerTransformer} lifts and enlarges as they come to
 * the centre.
 */
public interface CardAdapter {
    /** The cards' resting elevation; their maximum is four times it. */
    float getBaseElevation();

    /** The card of page position, or null while that page is not built. */
    CardView getCardView(int position);

    int getCount();
}
