// Stand-in for the round dialog library's builder: collects title, message or progress text and
// buttons, and shows them as a BaseCircleDialog (a framework AlertDialog in a DialogFragment).
package com.mylhyl.circledialog;

import android.support.v4.app.FragmentManager;
import android.view.View;

import com.mylhyl.circledialog.callback.ConfigButton;
import com.mylhyl.circledialog.params.ButtonParams;

public final class CircleDialog {
    private CircleDialog() {
    }

    /** What the dialog shows; read by BaseCircleDialog. */
    public static class Params {
        public String title, text, progressText;
        /** 0 a horizontal (indeterminate) bar, otherwise a spinner. */
        public int progressStyle;
        /** Screen fraction of the width (0 = default); the height fits the content. */
        public float width;
        public boolean canceledOnTouchOutside = true, cancelable = true;
        public ButtonParams positive, negative;
    }

    public static class Builder {
        private final Params p = new Params();

        public Builder setTitle(String title) { p.title = title; return this; }
        public Builder setText(String text) { p.text = text; return this; }
        public Builder setWidth(float width) { p.width = width; return this; }
        /** Accepted for compatibility; the framework dialog's height fits its content. */
        public Builder setMaxHeight(float maxHeight) { return this; }
        public Builder setCanceledOnTouchOutside(boolean on) { p.canceledOnTouchOutside = on; return this; }
        public Builder setCancelable(boolean cancelable) { p.cancelable = cancelable; return this; }
        public Builder setProgressText(String text) { p.progressText = text; return this; }
        public Builder setProgressStyle(int style) { p.progressStyle = style; return this; }

        /** A null listener just dismisses. */
        public Builder setPositive(String text, View.OnClickListener l) {
            p.positive = button(p.positive, text, l);
            return this;
        }

        /** A null listener just dismisses. */
        public Builder setNegative(String text, View.OnClickListener l) {
            p.negative = button(p.negative, text, l);
            return this;
        }

        /** Runs the callback on the positive button's params right away. */
        public Builder configPositive(ConfigButton config) {
            p.positive = p.positive != null ? p.positive : new ButtonParams();
            config.onConfig(p.positive);
            return this;
        }

        /** Shows the dialog (posted to the main thread when called from another thread). */
        public BaseCircleDialog show(FragmentManager manager) {
            BaseCircleDialog dialog = BaseCircleDialog.newInstance(p);
            dialog.show(manager);
            return dialog;
        }

        private static ButtonParams button(ButtonParams params, String text, View.OnClickListener l) {
            ButtonParams b = params != null ? params : new ButtonParams();
            b.text = text;
            b.listener = l;
            return b;
        }
    }
}
