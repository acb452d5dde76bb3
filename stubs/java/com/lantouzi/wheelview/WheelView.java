// Stand-in for the horizontal wheel picker widget: a plain View that draws its items in a row with
// the selected one centred and highlighted; a tap on an item selects it.
package com.lantouzi.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {

    /** Told when the selection moves (changed) and when a selection is made (selected). */
    public interface OnWheelItemSelectedListener {
        void onWheelItemChanged(WheelView wheelView, int position);
        void onWheelItemSelected(WheelView wheelView, int position);
    }

    private final List<String> mItems = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private int mSelected;
    private String mCenterMark;
    private OnWheelItemSelectedListener mListener;

    public WheelView(Context context) { this(context, null); }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Replaces the items; the selection is kept when still in range. */
    public void setItems(List<String> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        mSelected = Math.max(0, Math.min(mSelected, mItems.size() - 1));
        invalidate();
    }

    public List<String> getItems() { return mItems; }

    /** Selects the item (clamped to the list) and tells the listener; nothing happens while empty. */
    public void selectIndex(int index) {
        if (mItems.isEmpty()) { return; }
        int target = Math.max(0, Math.min(index, mItems.size() - 1));
        boolean changed = target != mSelected;
        mSelected = target;
        invalidate();
        if (mListener != null) {
            if (changed) { mListener.onWheelItemChanged(this, target); }
            mListener.onWheelItemSelected(this, target);
        }
    }

    public int getSelectedPosition() { return mSelected; }

    /** A unit drawn after the selected item, e.g. "Mbps". */
    public void setAdditionCenterMark(String mark) {
        mCenterMark = mark;
        invalidate();
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener l) { mListener = l; }

    private float itemWidth() { return 64 * mDensity; }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (48 * mDensity), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float baseline = getHeight() / 2f + 6 * mDensity;
        for (int i = 0; i < mItems.size(); i++) {
            boolean selected = i == mSelected;
            mPaint.setColor(selected ? Color.WHITE : Color.GRAY);
            mPaint.setTextSize((selected ? 18 : 14) * mDensity);
            mPaint.setFakeBoldText(selected);
            float x = cx + (i - mSelected) * itemWidth();
            canvas.drawText(mItems.get(i), x, baseline, mPaint);
            if (selected && mCenterMark != null) {
                float half = mPaint.measureText(mItems.get(i)) / 2f;
                mPaint.setTextSize(10 * mDensity);
                mPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(mCenterMark, x + half + 2 * mDensity, baseline, mPaint);
                mPaint.setTextAlign(Paint.Align.CENTER);
            }
        }
        // centre marker line under the selected item
        mPaint.setColor(Color.WHITE);
        canvas.drawLine(cx - itemWidth() / 3, getHeight() - 2 * mDensity,
                cx + itemWidth() / 3, getHeight() - 2 * mDensity, mPaint);
    }

    /** A tap selects the item under the finger. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mItems.isEmpty()) { return false; }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int offset = Math.round((event.getX() - getWidth() / 2f) / itemWidth());
            selectIndex(mSelected + offset);
            performClick();
        }
        return true;
    }
}
