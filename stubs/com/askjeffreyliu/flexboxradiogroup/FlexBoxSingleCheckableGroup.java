/*
 * Stand-in for com.askjeffreyliu.flexboxradiogroup.FlexBoxSingleCheckableGroup of FlexBoxRadioGroup,
 * which no registry here serves: a FlexboxLayout whose checkable children (RadioButtons) act as one
 * radio group. Checking one unchecks the others; the listener hears the id of the checked button,
 * or -1 after clearCheck.
 */
package com.askjeffreyliu.flexboxradiogroup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.google.android.flexbox.FlexboxLayout;

public class FlexBoxSingleCheckableGroup extends FlexboxLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(FlexBoxSingleCheckableGroup group, int checkedId);
    }

    private int mCheckedId = View.NO_ID;
    private boolean mProtectFromCheckedChange;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public FlexBoxSingleCheckableGroup(Context context) {
        super(context);
    }

    public FlexBoxSingleCheckableGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlexBoxSingleCheckableGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) child;
            if (button.getId() == View.NO_ID) button.setId(View.generateViewId());
            button.setOnCheckedChangeListener(this::onChildCheckedChanged);
            if (button.isChecked()) {
                mProtectFromCheckedChange = true;
                if (mCheckedId != View.NO_ID) setCheckedStateForView(mCheckedId, false);
                mProtectFromCheckedChange = false;
                setCheckedId(button.getId());
            }
        }
        super.addView(child, index, params);
    }

    private void onChildCheckedChanged(CompoundButton button, boolean isChecked) {
        if (mProtectFromCheckedChange || !isChecked) return;
        mProtectFromCheckedChange = true;
        if (mCheckedId != View.NO_ID && mCheckedId != button.getId()) setCheckedStateForView(mCheckedId, false);
        mProtectFromCheckedChange = false;
        setCheckedId(button.getId());
    }

    public int getCheckedRadioButtonId() {
        return mCheckedId;
    }

    /** Unchecks every button; the listener hears -1. */
    public void clearCheck() {
        mProtectFromCheckedChange = true;
        if (mCheckedId != View.NO_ID) setCheckedStateForView(mCheckedId, false);
        mProtectFromCheckedChange = false;
        setCheckedId(View.NO_ID);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    private void setCheckedId(int id) {
        mCheckedId = id;
        if (mOnCheckedChangeListener != null) mOnCheckedChangeListener.onCheckedChanged(this, id);
    }

    private void setCheckedStateForView(int viewId, boolean checked) {
        View view = findViewById(viewId);
        if (view instanceof CompoundButton) ((CompoundButton) view).setChecked(checked);
    }
}
