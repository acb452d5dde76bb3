// Stand-in for the round dialog library's button params.
package com.mylhyl.circledialog.params;

import android.view.View;

/** A dialog button: its text and click listener. */
public class ButtonParams {
    public String text;
    public View.OnClickListener listener;
}
