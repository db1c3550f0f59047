// Stand-in for VerticalRangeSeekBar of Jay-Goo's RangeSeekBar library, which is not served: the
// RangeSeekBar stand-in standing upright, 0 at the bottom and 10 at the top (activity_control's
// magnify_seekbar).
package com.jaygoo.widget;

import android.content.Context;
import android.util.AttributeSet;

public class VerticalRangeSeekBar extends RangeSeekBar {

    public VerticalRangeSeekBar(Context context) {
        super(context);
    }

    public VerticalRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float fractionAt(float x, float y) {
        return (getHeight() - radius - y) / (getHeight() - 2 * radius);
    }

    @Override
    protected float[] pointAt(float fraction) {
        return new float[]{getWidth() / 2f, getHeight() - radius - fraction * (getHeight() - 2 * radius)};
    }
}
