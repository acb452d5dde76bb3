// Stand-in for the picker widget library's time picker: framework NumberPickers for year, month,
// day, hour, minute and second in a framework Dialog, with Cancel/OK buttons.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

/**
 * Unlike the library's wheel views, this stub builds its own Dialog of six framework
 * NumberPickers; OK reads them into a Calendar, with the day cut to the month's length, and
 * reports it.
 */
public class TimePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private static final int[] MIN = {1900, 1, 1, 0, 0, 0};
    private static final int[] MAX = {2100, 12, 31, 23, 59, 59};
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    private final NumberPicker[] mPickers = new NumberPicker[6];
    private final Dialog mDialog;
    private final LinearLayout mContainer;
    private final boolean mIsDialog;
    private final OnTimeSelectChangeListener mChangeListener;
    private Calendar mDate = Calendar.getInstance();

    /** Builds the picker; type says which of the six fields are shown, sizes are in sp (0 = default). */
    public TimePickerView(Context context, OnTimeSelectListener selectListener,
                          OnTimeSelectChangeListener changeListener, View.OnClickListener cancelListener,
                          boolean[] type, boolean isDialog, int titleSize, int contentSize) {
        mIsDialog = isDialog;
        mChangeListener = changeListener;
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(context);
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        root.addView(mContainer, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM));

        LinearLayout bar = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        for (Button b : new Button[]{cancel, ok}) {
            if (titleSize > 0) {
                b.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
            }
            bar.addView(b, new LinearLayout.LayoutParams(0, WRAP, 1));
        }
        mContainer.addView(bar);

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, contentSize,
                context.getResources().getDisplayMetrics());
        for (int i = 0; i < 6; i++) {
            NumberPicker picker = new NumberPicker(context);
            picker.setMinValue(MIN[i]);
            picker.setMaxValue(MAX[i]);
            picker.setVisibility(type[i] ? View.VISIBLE : View.GONE);
            if (contentSize > 0) {
                picker.setTextSize(px);
            }
            picker.setOnValueChangedListener((p, oldVal, newVal) -> onFieldChanged());
            row.addView(picker, new LinearLayout.LayoutParams(0, WRAP, 1));
            mPickers[i] = picker;
        }
        mContainer.addView(row);
        mDialog.setContentView(root);

        cancel.setOnClickListener(v -> {
            mDialog.dismiss();
            if (cancelListener != null) {
                cancelListener.onClick(v);
            }
        });
        ok.setOnClickListener(v -> {
            mDate = readPickers();
            mDialog.dismiss();
            if (selectListener != null) {
                // The View argument is always null in this stub, whereas the library passes the
                // clicked confirm view.
                selectListener.onTimeSelect(mDate.getTime(), null);
            }
        });
    }

    /** The time shown when the picker next opens. */
    public void setDate(Calendar date) {
        mDate = (Calendar) date.clone();
        writePickers();
    }

    /** Opens the dialog showing the current date. */
    public void show() {
        writePickers();
        mDialog.show();
        if (mDialog.getWindow() != null) {
            mDialog.getWindow().setLayout(MATCH, WRAP);
        }
    }

    /** The framework dialog when built with isDialog(true), else null. */
    public Dialog getDialog() { return mIsDialog ? mDialog : null; }
    /** The panel (a child of a FrameLayout) holding the button bar and the number wheels. */
    public ViewGroup getDialogContainerLayout() { return mContainer; }

    private void writePickers() {
        mPickers[2].setMaxValue(mDate.getActualMaximum(Calendar.DAY_OF_MONTH));
        for (int i = 0; i < 6; i++) {
            mPickers[i].setValue(mDate.get(FIELDS[i]) + (i == 1 ? 1 : 0));
        }
    }

    private Calendar readPickers() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(mPickers[0].getValue(), mPickers[1].getValue() - 1, 1, mPickers[3].getValue(),
                mPickers[4].getValue(), mPickers[5].getValue());
        int lastDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DAY_OF_MONTH, Math.min(mPickers[2].getValue(), lastDay));
        return c;
    }

    private void onFieldChanged() {
        Calendar c = readPickers();
        mPickers[2].setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
        if (mChangeListener != null) {
            mChangeListener.onTimeSelectChanged(c.getTime());
        }
    }
}
