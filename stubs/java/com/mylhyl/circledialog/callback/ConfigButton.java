// Stand-in for the round dialog library's button configuration callback.
package com.mylhyl.circledialog.callback;

import com.mylhyl.circledialog.params.ButtonParams;

/** Lets the caller adjust a button's params before the dialog is shown. */
public interface ConfigButton {
    void onConfig(ButtonParams params);
}
