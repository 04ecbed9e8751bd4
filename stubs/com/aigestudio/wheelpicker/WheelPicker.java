/*
 * Stand-in for com.aigestudio.wheelpicker.WheelPicker of WheelPicker (AigeStudio), which no registry
 * here serves: a vertical wheel of text items. It draws the items around the current one, which
 * sits in the middle; dragging the wheel up or down and letting go moves the current item to the
 * one nearest the middle.
 */
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View {
    private static final int VISIBLE_ITEMS = 5;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List mData = new ArrayList();
    private int mCurrentItemPosition;
    private float mDownY;
    private float mScrollOffset;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextSize(18 * context.getResources().getDisplayMetrics().scaledDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List data) {
        mData = data == null ? new ArrayList() : data;
        setSelectedItemPosition(mCurrentItemPosition);
        requestLayout();
        invalidate();
    }

    /** Makes position the current item; a position outside the data is moved to the nearest end. */
    public void setSelectedItemPosition(int position) {
        position = Math.min(position, mData.size() - 1);
        mCurrentItemPosition = Math.max(position, 0);
        mScrollOffset = 0;
        invalidate();
    }

    public int getCurrentItemPosition() {
        return mCurrentItemPosition;
    }

    private float itemHeight() {
        return mPaint.getFontSpacing() * 1.6f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = 0;
        for (Object item : mData) textWidth = Math.max(textWidth, mPaint.measureText(String.valueOf(item)));
        int width = (int) Math.ceil(textWidth) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(itemHeight() * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData.isEmpty()) return;
        float itemHeight = itemHeight();
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float textOffset = -(mPaint.descent() + mPaint.ascent()) / 2f;
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int position = mCurrentItemPosition + i;
            if (position < 0 || position >= mData.size()) continue;
            float y = centerY + i * itemHeight + mScrollOffset;
            boolean selected = Math.abs(y - centerY) < itemHeight / 2f;
            mPaint.setColor(selected ? Color.BLACK : Color.GRAY);
            canvas.drawText(String.valueOf(mData.get(position)), centerX, y + textOffset, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                mScrollOffset = event.getY() - mDownY;
                invalidate();
                return true;
            // Letting go here only rounds the drag to whole items and moves the current item that
            // far. There is no fling and no listener is told, unlike the library's wheel, which
            // flings with the touch velocity and reports the selected item to its
            // OnItemSelectedListener.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int steps = Math.round(mScrollOffset / itemHeight());
                setSelectedItemPosition(mCurrentItemPosition - steps);
                if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
