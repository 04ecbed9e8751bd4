/*
 * Keeps an ascending list of header positions, rebuilt whenever the adapter or its data change.
 * After each layout or scroll, updateStickyHeader finds the topmost row, picks the last header at
 * or before it, and lays out a copy of that header at the top, moved up when the next header
 * reaches it. The copy is a real child, so every call into the base class's layout, scrolling or
 * visibility code is wrapped in detach and attach. State is shared in stickyHeader and
 * stickyHeaderPosition, which must be set and cleared together.
 */
package tw.com.gartavan.sticky_layoutmanager;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical LinearLayoutManager that keeps the header row of the section at the top pinned there
 * (a live, clickable copy of the row) while the section scrolls under it; the next header pushes
 * it out. The adapter marks its header rows by implementing {@link StickyHeaderAdapter}, and is
 * told of pinning when it also implements {@link StickyHeaderAdapter.PinListener}.
 */
public class StickyHeadersLinearLayoutManager extends LinearLayoutManager {
    /**
     * The adapter whose observer is registered, so it can be unregistered when the adapter
     * changes.
     */
    private RecyclerView.Adapter<?> adapter;
    /**
     * Ascending, since findHeaders scans positions in order; updateStickyHeader relies on that
     * order to stop early.
     */
    private final List<Integer> headerPositions = new ArrayList<>();
    private View stickyHeader;
    /**
     * NO_POSITION also serves as a mark that the pinned copy is stale and must be rebuilt.
     */
    private int stickyHeaderPosition = RecyclerView.NO_POSITION;

    /**
     * Every kind of change causes a full rescan; no per-range update is done.
     */
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            findHeaders();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            findHeaders();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            findHeaders();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            findHeaders();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            findHeaders();
        }
    };

    public StickyHeadersLinearLayoutManager(Context context) {
        super(context, VERTICAL, false);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The adapter can be set before this manager is attached, so it is picked up here as well
        // as in onAdapterChanged.
        setAdapter(view.getAdapter());
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        super.onAdapterChanged(oldAdapter, newAdapter);
        setAdapter(newAdapter);
    }

    private void setAdapter(RecyclerView.Adapter<?> newAdapter) {
        // Re-setting the same adapter keeps its observer and the pinned header as they are.
        if (adapter == newAdapter) {
            return;
        }
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        // the old pinned copy belongs to the old adapter; dropped at the next layout
        stickyHeaderPosition = RecyclerView.NO_POSITION;
        findHeaders();
    }

    private void findHeaders() {
        headerPositions.clear();
        if (adapter instanceof StickyHeaderAdapter) {
            StickyHeaderAdapter headerAdapter = (StickyHeaderAdapter) adapter;
            // One isHeaderPosition call per row on every data change: a 1000-row list means 1000
            // calls.
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (headerAdapter.isHeaderPosition(i)) {
                    headerPositions.add(i);
                }
            }
        }
        // The copy may show outdated content or a moved position, so updateStickyHeader is made to
        // release it and bind a new one.
        stickyHeaderPosition = RecyclerView.NO_POSITION;
        // The new header list only takes effect in onLayoutChildren, so a layout pass is
        // requested.
        requestLayout();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachStickyHeader();
        super.onLayoutChildren(recycler, state);
        attachStickyHeader();
        // Pre-layout passes for item animations are skipped, since they do not show the final
        // positions.
        if (!state.isPreLayout()) {
            updateStickyHeader(recycler);
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachStickyHeader();
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        attachStickyHeader();
        // A scroll of 0 means the list is at an edge and nothing moved, so the pinned copy stays
        // as it is.
        if (scrolled != 0) {
            updateStickyHeader(recycler);
        }
        return scrolled;
    }

    @Override
    public int findFirstVisibleItemPosition() {
        // Left attached, the copy would be counted as a visible child and could be taken for the
        // first visible row.
        detachStickyHeader();
        int position = super.findFirstVisibleItemPosition();
        attachStickyHeader();
        return position;
    }

    @Override
    public int findLastVisibleItemPosition() {
        detachStickyHeader();
        int position = super.findLastVisibleItemPosition();
        attachStickyHeader();
        return position;
    }

    // The pinned copy is a child the base class must not see while it lays out or scrolls.
    private void detachStickyHeader() {
        if (stickyHeader != null) {
            detachView(stickyHeader);
        }
    }

    private void attachStickyHeader() {
        if (stickyHeader != null) {
            attachView(stickyHeader);
        }
    }

    /** Pins, moves or releases the copy after the rows have moved. */
    private void updateStickyHeader(RecyclerView.Recycler recycler) {
        int headerPos = RecyclerView.NO_POSITION;
        View firstChild = null;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // The copy itself is skipped so it is never taken for the topmost row.
            if (child == stickyHeader) continue;
            // The topmost row is found by its top edge, not by child index.
            if (firstChild == null || getDecoratedTop(child) < getDecoratedTop(firstChild)) {
                firstChild = child;
            }
        }
        if (firstChild != null) {
            int firstPos = getPosition(firstChild);
            for (int p : headerPositions) {
                // Picks the last header at or before the first row; with headers [0, 5, 12] and
                // first row 7 it is 5. The loop stops at the first header past that row.
                if (p <= firstPos) headerPos = p; else break;
            }
            // a header whose own row still starts at or below the top needs no copy
            if (headerPos == firstPos && getDecoratedTop(firstChild) >= getPaddingTop()) {
                headerPos = RecyclerView.NO_POSITION;
            }
        }
        if (headerPos == RecyclerView.NO_POSITION) {
            releaseStickyHeader(recycler);
            return;
        }
        // The top row has moved into another section, so the old copy is removed before the new
        // one is made.
        if (stickyHeader != null && stickyHeaderPosition != headerPos) {
            releaseStickyHeader(recycler);
        }
        if (stickyHeader == null) {
            // The recycler binds a view for the header's position, which becomes the pinned copy.
            stickyHeader = recycler.getViewForPosition(headerPos);
            addView(stickyHeader);
            measureChildWithMargins(stickyHeader, 0, 0);
            // Ignored views are left alone when the recycler scraps and recycles children during
            // layout.
            ignoreView(stickyHeader);
            stickyHeaderPosition = headerPos;
            if (adapter instanceof StickyHeaderAdapter.PinListener) {
                ((StickyHeaderAdapter.PinListener) adapter).onHeaderPinned(stickyHeader);
            }
        }
        int height = getDecoratedMeasuredHeight(stickyHeader);
        int top = getPaddingTop();
        // indexOf finds where headerPos lies in the header list, so the next entry is the
        // following section's header.
        int next = headerPositions.indexOf(headerPos) + 1;
        if (next < headerPositions.size()) {
            View nextHeader = findViewByPosition(headerPositions.get(next));
            if (nextHeader != null && nextHeader != stickyHeader) {
                // Pushes the copy up as the next header arrives: with a height of 60, top padding
                // 0 and the next header's top at 40, the copy is laid out from −20.
                top = Math.min(top, getDecoratedTop(nextHeader) - height);
            }
        }
        int left = getPaddingLeft();
        // attached last (see attachStickyHeader), so it is drawn over the rows
        layoutDecorated(stickyHeader, left, top, left + getDecoratedMeasuredWidth(stickyHeader), top + height);
    }

    private void releaseStickyHeader(RecyclerView.Recycler recycler) {
        if (stickyHeader == null) {
            return;
        }
        View header = stickyHeader;
        stickyHeader = null;
        stickyHeaderPosition = RecyclerView.NO_POSITION;
        // An ignored view cannot be recycled, so ignoring stops before removal; the fields are
        // cleared first so no other step sees a half-released copy.
        stopIgnoringView(header);
        removeAndRecycleView(header, recycler);
        if (adapter instanceof StickyHeaderAdapter.PinListener) {
            ((StickyHeaderAdapter.PinListener) adapter).onHeaderUnpinned(header);
        }
    }
}
