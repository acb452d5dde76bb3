// Stand-in for the picker widget library's options picker builder: collects the listeners and
// builds an OptionsPickerView shown as a framework single-choice dialog.
package com.bigkoo.pickerview.builder;

import android.content.Context;
import android.graphics.Typeface;

import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

public class OptionsPickerBuilder {
    private final Context mContext;
    private final OnOptionsSelectListener mSelectListener;
    private OnOptionsSelectChangeListener mChangeListener;

    public OptionsPickerBuilder(Context context, OnOptionsSelectListener listener) {
        mContext = context;
        mSelectListener = listener;
    }

    /** Accepted for compatibility; the framework list dialog uses its own text style. */
    public OptionsPickerBuilder setContentTextSize(int size) { return this; }
    /** Accepted for compatibility; the framework list dialog uses its own typeface. */
    public OptionsPickerBuilder setTypeface(Typeface typeface) { return this; }
    /** Accepted for compatibility; the framework list dialog uses its own row spacing. */
    public OptionsPickerBuilder setLineSpacingMultiplier(float multiplier) { return this; }

    public OptionsPickerBuilder setOptionsSelectChangeListener(OnOptionsSelectChangeListener l) {
        mChangeListener = l;
        return this;
    }

    public OptionsPickerView build() {
        return new OptionsPickerView(mContext, mSelectListener, mChangeListener);
    }
}
