/*
 * Lets an adapter tell StickyHeadersLinearLayoutManager which positions are headers and,
 * optionally, be told when the pinned copy of a header appears and goes.
 */
package tw.com.gartavan.sticky_layoutmanager;

import android.view.View;

/**
 * Implemented by a RecyclerView adapter whose header rows stay pinned at the top of a list laid
 * out by {@link StickyHeadersLinearLayoutManager}.
 */
public interface StickyHeaderAdapter {
    /** Whether the row at position is a header. */
    boolean isHeaderPosition(int position);

    /** Implemented by an adapter that wants to know when a header gets pinned and released. */
    interface PinListener {
        /**
         * header is the copy drawn pinned at the top, bound for the header's position, not the row
         * in the list.
         */
        void onHeaderPinned(View header);

        void onHeaderUnpinned(View header);
    }
}
