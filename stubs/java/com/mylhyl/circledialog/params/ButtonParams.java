// Stand-in for the round dialog library's button params.
package com.mylhyl.circledialog.params;

import android.view.View;

/** A dialog button: its text, text colour (0 = theme default) and click listener. */
public class ButtonParams {
    public String text;
    public int textColor;
    public View.OnClickListener listener;
}
