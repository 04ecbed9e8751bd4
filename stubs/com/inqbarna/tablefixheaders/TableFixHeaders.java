/*
 * Stand-in for com.inqbarna.tablefixheaders.TableFixHeaders of TableFixHeaders, which no registry
 * here serves: a table view whose header row stays at the top and whose first column stays at the
 * left while the body scrolls under them in both directions. It builds every cell from its
 * BaseTableAdapter, sized by the adapter's getWidth/getHeight.
 */
package com.inqbarna.tablefixheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

import java.util.ArrayList;
import java.util.List;

public class TableFixHeaders extends ViewGroup {
    private final int mTouchSlop;
    private BaseTableAdapter mAdapter;
    /** The cells in drawing order: body, header row, first column, corner. */
    private final List<Cell> mCells = new ArrayList<>();
    private int mScrollX, mScrollY;
    private float mLastX, mLastY, mDownX, mDownY;
    private boolean mDragging;

    private static final class Cell {
        final int row, column;
        final View view;

        Cell(int row, int column, View view) {
            this.row = row;
            this.column = column;
            this.view = view;
        }
    }

    public TableFixHeaders(Context context) {
        this(context, null);
    }

    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(BaseTableAdapter adapter) {
        mAdapter = adapter;
        mScrollX = mScrollY = 0;
        removeAllViews();
        mCells.clear();
        if (adapter != null) {
            int rows = adapter.getRowCount(), columns = adapter.getColumnCount();
            for (int r = 0; r < rows; r++) for (int c = 0; c < columns; c++) addCell(r, c);
            for (int c = 0; c < columns; c++) addCell(-1, c);
            for (int r = 0; r < rows; r++) addCell(r, -1);
            addCell(-1, -1);
        }
        requestLayout();
    }

    private void addCell(int row, int column) {
        // convertView is always null here and getItemViewType is never asked, whereas the library
        // recycles off-screen cells by view type and passes them back as convertView.
        View view = mAdapter.getView(row, column, null, this);
        if (view == null) return;
        mCells.add(new Cell(row, column, view));
        addViewInLayout(view, -1, new LayoutParams(mAdapter.getWidth(column), mAdapter.getHeight(row)), true);
    }

    /** Left edge of column (-1 = the fixed column) in table coordinates. */
    private int columnLeft(int column) {
        int x = 0;
        for (int c = -1; c < column; c++) x += mAdapter.getWidth(c);
        return x;
    }

    private int rowTop(int row) {
        int y = 0;
        for (int r = -1; r < row; r++) y += mAdapter.getHeight(r);
        return y;
    }

    private int tableWidth() {
        return mAdapter == null ? 0 : columnLeft(mAdapter.getColumnCount());
    }

    private int tableHeight() {
        return mAdapter == null ? 0 : rowTop(mAdapter.getRowCount());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (Cell cell : mCells) {
            cell.view.measure(MeasureSpec.makeMeasureSpec(mAdapter.getWidth(cell.column), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mAdapter.getHeight(cell.row), MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(resolveSize(tableWidth(), widthMeasureSpec), resolveSize(tableHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        clampScroll();
        for (Cell cell : mCells) {
            int left = columnLeft(cell.column) - (cell.column == -1 ? 0 : mScrollX);
            int top = rowTop(cell.row) - (cell.row == -1 ? 0 : mScrollY);
            cell.view.layout(left, top, left + mAdapter.getWidth(cell.column), top + mAdapter.getHeight(cell.row));
        }
    }

    private void clampScroll() {
        mScrollX = Math.max(0, Math.min(mScrollX, tableWidth() - getWidth()));
        mScrollY = Math.max(0, Math.min(mScrollY, tableHeight() - getHeight()));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - mDownX) > mTouchSlop || Math.abs(event.getY() - mDownY) > mTouchSlop) {
                    mDragging = true;
                }
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                mScrollX += Math.round(mLastX - event.getX());
                mScrollY += Math.round(mLastY - event.getY());
                mLastX = event.getX();
                mLastY = event.getY();
                requestLayout();
                return true;
            // There is no fling here, so scrolling stops when the finger lifts, while the library
            // keeps scrolling at the finger's velocity.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
