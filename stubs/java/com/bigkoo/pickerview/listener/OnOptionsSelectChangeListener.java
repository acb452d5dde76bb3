// Stand-in for the picker widget library's options-changed callback.
package com.bigkoo.pickerview.listener;

/** Called each time the highlighted option changes, before it is confirmed. */
public interface OnOptionsSelectChangeListener {
    void onOptionsSelectChanged(int options1, int options2, int options3);
}
