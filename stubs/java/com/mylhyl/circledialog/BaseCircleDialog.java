// Stand-in for the round dialog library's dialog fragment: builds a framework AlertDialog from
// CircleDialog.Params. show and dismiss may be called from any thread.
package com.mylhyl.circledialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mylhyl.circledialog.params.ButtonParams;

/**
 * Keeps the builder's params and a closed flag. dismiss sets the flag before posting its work, so
 * a show still queued on the main looper is dropped. Both show and dismiss run inline when already
 * on the main thread. onStart then sets the window width to the given fraction of the screen
 * width.
 */
public class BaseCircleDialog extends DialogFragment {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private CircleDialog.Params mParams;
    private volatile boolean mClosed;

    /** Needed by the fragment manager; a dialog recreated without params closes itself. */
    public BaseCircleDialog() {
    }

    static BaseCircleDialog newInstance(CircleDialog.Params params) {
        BaseCircleDialog dialog = new BaseCircleDialog();
        dialog.mParams = params;
        dialog.setCancelable(params.cancelable);
        return dialog;
    }


    void show(FragmentManager manager) {
        onMain(() -> {
            if (!mClosed) {
                show(manager, "circle_dialog");
            }
        });
    }

    /** Dismisses on the main thread; safe to call before a posted show has run. */
    @Override
    public void dismiss() {
        mClosed = true;
        onMain(() -> {
            if (getFragmentManager() != null) {
                dismissAllowingStateLoss();
            }
        });
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mParams == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        Context context = getActivity();
        AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle(mParams.title);
        if (mParams.progressText != null) {
            boolean horizontal = mParams.progressStyle == 0;
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad, pad, pad);
            ProgressBar bar = horizontal
                    ? new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
                    : new ProgressBar(context);
            bar.setIndeterminate(true);
            int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
            row.addView(bar, new LinearLayout.LayoutParams(horizontal ? 0 : wrap, wrap, horizontal ? 1 : 0));
            TextView text = new TextView(context);
            text.setText(mParams.progressText);
            text.setPadding(pad, 0, 0, 0);
            row.addView(text);
            b.setView(row);
        } else {
            b.setMessage(mParams.text);
        }
        if (mParams.positive != null) {
            b.setPositiveButton(mParams.positive.text, clicks(mParams.positive));
        }
        if (mParams.negative != null) {
            b.setNegativeButton(mParams.negative.text, clicks(mParams.negative));
        }
        AlertDialog dialog = b.create();
        dialog.setCanceledOnTouchOutside(mParams.canceledOnTouchOutside);
        return dialog;
    }

    /** Applies the width once shown. */
    @Override
    public void onStart() {
        super.onStart();
        if (mParams == null || !(getDialog() instanceof AlertDialog)) {
            return;
        }
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog.getWindow() != null && mParams.width > 0) {
            int width = (int) (getResources().getDisplayMetrics().widthPixels * mParams.width);
            dialog.getWindow().setLayout(width,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private static DialogInterface.OnClickListener clicks(ButtonParams params) {
        return (d, which) -> {
            if (params.listener != null) {
                params.listener.onClick(((AlertDialog) d).getButton(which));
            }
        };
    }
}
