// Stand-in for the picker widget library's options-confirmed callback.
package com.bigkoo.pickerview.listener;

import android.view.View;

/** Called when the user confirms an option; only the first level (options1) is used here. */
public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
