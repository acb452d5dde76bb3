// Stand-in for the picker widget library's time-changed callback.
package com.bigkoo.pickerview.listener;

import java.util.Date;

/** Called each time a field of the time picker changes, before it is confirmed. */
public interface OnTimeSelectChangeListener {
    void onTimeSelectChanged(Date date);
}
