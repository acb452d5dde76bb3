// Stand-in for the picker widget library's time picker builder: collects the options and builds
// a TimePickerView made of framework NumberPickers.
package com.bigkoo.pickerview.builder;

import android.content.Context;
import android.view.View;

import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

public class TimePickerBuilder {
    private final Context mContext;
    private final OnTimeSelectListener mSelectListener;
    private OnTimeSelectChangeListener mChangeListener;
    private View.OnClickListener mCancelListener;
    private boolean[] mType = {true, true, true, true, true, true};
    private boolean mIsDialog;
    private int mTitleSize;
    private int mContentSize;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        mContext = context;
        mSelectListener = listener;
    }

    /** Accepted for compatibility; NumberPicker rows keep their own spacing. */
    public TimePickerBuilder setLineSpacingMultiplier(float multiplier) { return this; }
    public TimePickerBuilder setTimeSelectChangeListener(OnTimeSelectChangeListener l) {
        mChangeListener = l;
        return this;
    }

    /** Which fields are shown: year, month, day, hours, minutes, seconds. */
    public TimePickerBuilder setType(boolean[] type) {
        if (type != null && type.length == 6) {
            mType = type.clone();
        }
        return this;
    }

    /** When true the view is reachable as a Dialog through TimePickerView.getDialog(). */
    public TimePickerBuilder isDialog(boolean isDialog) { mIsDialog = isDialog; return this; }
    public TimePickerBuilder addOnCancelClickListener(View.OnClickListener l) {
        mCancelListener = l;
        return this;
    }

    /** Text size (sp) of the OK/Cancel bar. */
    public TimePickerBuilder setTitleSize(int size) { mTitleSize = size; return this; }
    /** Text size (sp) of the number wheels. */
    public TimePickerBuilder setContentTextSize(int size) { mContentSize = size; return this; }

    public TimePickerView build() {
        return new TimePickerView(mContext, mSelectListener, mChangeListener, mCancelListener,
                mType, mIsDialog, mTitleSize, mContentSize);
    }
}
