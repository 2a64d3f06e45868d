/*
 * Draws a 270-degree arc that turns by redrawing itself on each animation frame while it is shown,
 * in the theme's accent colour with rounded ends.
 */
package com.zenvenia.redrabbit.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zenvenia.redrabbit.R;

/**
 * A spinning arc, shown while an inspection uploads.
 */
public class ProgressWheel extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float angle;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(ContextCompat.getColor(context, R.color.accent));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is an eighth of the shorter side. For an 80×80 view it is 10, so the arc's
        // bounds run from 10 to 70.
        float stroke = Math.min(getWidth(), getHeight()) / 8f;
        paint.setStrokeWidth(stroke);
        // The bounds are inset by the stroke width on every side, so the thick arc stays inside
        // the view.
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawArc(bounds, angle, 270, false, paint);
        // A view that is not shown stops scheduling frames, so the wheel uses no drawing time
        // while hidden. Becoming visible again triggers a draw, which restarts the loop.
        if (isShown()) {
            // Each frame turns the arc 6 degrees. The modulo keeps the angle between 0 and 354.
            angle = (angle + 6) % 360;
            postInvalidateOnAnimation();
        }
    }
}
