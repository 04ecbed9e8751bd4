/*
 * Stand-in for com.zhy.view.flowlayout.TagAdapter of the FlowLayout library (hongyangAndroid),
 * which no registry here serves: holds the tag data, builds each tag's view for a TagFlowLayout
 * and is told when a tag is tapped into or out of the selection.
 */
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.List;

public abstract class TagAdapter<T> {
    private final List<T> mTagDatas;
    private OnDataChangedListener mOnDataChangedListener;

    public TagAdapter(List<T> datas) {
        mTagDatas = datas;
    }

    interface OnDataChangedListener {
        void onChanged();
    }

    void setOnDataChangedListener(OnDataChangedListener listener) {
        mOnDataChangedListener = listener;
    }

    public int getCount() {
        return mTagDatas == null ? 0 : mTagDatas.size();
    }

    public T getItem(int position) {
        return mTagDatas.get(position);
    }

    /** Rebuilds the tag views of the layout this adapter is set on. */
    public void notifyDataChanged() {
        if (mOnDataChangedListener != null) mOnDataChangedListener.onChanged();
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    /** Called when a tap selects the tag at position; view is the tag's view. */
    public void onSelected(int position, View view) {
    }

    /** Called when a tap takes the tag at position out of the selection. */
    public void unSelected(int position, View view) {
    }
}
