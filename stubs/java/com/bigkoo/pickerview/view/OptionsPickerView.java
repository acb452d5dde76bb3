// Stand-in for the picker widget library's options picker: one list of options shown in a
// framework AlertDialog with single-choice rows; OK confirms the highlighted row.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;

import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.util.ArrayList;
import java.util.List;

public class OptionsPickerView {
    private final Context mContext;
    private final OnOptionsSelectListener mSelectListener;
    private final OnOptionsSelectChangeListener mChangeListener;
    private final List<Object> mItems = new ArrayList<>();
    private int mSelected;
    private AlertDialog mDialog;

    public OptionsPickerView(Context context, OnOptionsSelectListener selectListener,
                             OnOptionsSelectChangeListener changeListener) {
        mContext = context;
        mSelectListener = selectListener;
        mChangeListener = changeListener;
    }

    /** The options; each is shown by its toString(). */
    public void setPicker(List<?> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
    }

    /** The row highlighted when the dialog opens. */
    public void setSelectOptions(int option1) { mSelected = option1; }
    /** The last dialog opened by show(), or null. */
    public AlertDialog getDialog() { return mDialog; }

    /** Opens the choice dialog; OK confirms the highlighted row through the select listener. */
    public void show() {
        CharSequence[] labels = new CharSequence[mItems.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(mItems.get(i));
        }
        final int[] pending = {mSelected};
        mDialog = new AlertDialog.Builder(mContext)
                .setSingleChoiceItems(labels, mSelected, (dialog, which) -> {
                    pending[0] = which;
                    if (mChangeListener != null) {
                        mChangeListener.onOptionsSelectChanged(which, 0, 0);
                    }
                })
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    mSelected = pending[0];
                    if (mSelectListener != null && mSelected >= 0 && mSelected < mItems.size()) {
                        mSelectListener.onOptionsSelect(mSelected, 0, 0, null);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        mDialog.show();
    }
}
