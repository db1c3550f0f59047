// Stand-in for RangeSeekBar of Jay-Goo's RangeSeekBar library, which is not served: a one-thumb
// slider over 0..10 with setProgress and the range listener, the members ControlActivity uses.
// This base slides horizontally; VerticalRangeSeekBar turns it upright.
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {
    private static final float MIN = 0f;
    private static final float MAX = 10f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Thumb radius; the track is inset by it so the thumb stays whole at both ends.
    protected final float radius;
    private float value = MIN;
    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 10 * getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(radius / 2);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Sets the value, limited to 0..10; a set listener hears it with isFromUser false. */
    public void setProgress(float progress) {
        value = Math.max(MIN, Math.min(MAX, progress));
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, value, value, false);
        }
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    /** Share (0 at the start, 1 at the end of the track) that a touch point falls on. */
    protected float fractionAt(float x, float y) {
        return (x - radius) / (getWidth() - 2 * radius);
    }

    /** Point on the track at the given share of it. */
    protected float[] pointAt(float fraction) {
        return new float[]{radius + fraction * (getWidth() - 2 * radius), getHeight() / 2f};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this, true);
                }
                // The thumb jumps to the touch point, as on a move.
            case MotionEvent.ACTION_MOVE:
                float fraction = Math.max(0f, Math.min(1f, fractionAt(event.getX(), event.getY())));
                value = MIN + fraction * (MAX - MIN);
                invalidate();
                if (listener != null) {
                    listener.onRangeChanged(this, value, value, true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this, true);
                }
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] start = pointAt(0f);
        float[] end = pointAt(1f);
        float[] thumb = pointAt((value - MIN) / (MAX - MIN));
        paint.setColor(0x80FFFFFF);
        canvas.drawLine(start[0], start[1], end[0], end[1], paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(thumb[0], thumb[1], radius, paint);
    }
}
