/*
 * Draws a pill track and a white thumb whose place, thumbPosition from 0 for off to 1 for on, is
 * moved by setChecked and read by onDraw.
 */
package com.bravano.vvportal.customview.swbtn;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off switch that slides its thumb over the given animation duration.
 */
public class SwitchButton extends CompoundButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private long animationDuration = 300;
    private float thumbPosition;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setAnimationDuration(long duration) {
        animationDuration = duration;
    }

    @Override
    public void setChecked(boolean checked) {
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        float target = checked ? 1f : 0f;
        // Setting the same state again, or a duration of zero or less, jumps the thumb with no
        // animation.
        if (!changed || animationDuration <= 0) {
            thumbPosition = target;
            invalidate();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(thumbPosition, target).setDuration(animationDuration);
        animator.addUpdateListener(a -> {
            thumbPosition = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float w = getWidth();
        // The track color follows the checked state at once, while the thumb may still be sliding.
        paint.setColor(isChecked() ? Color.parseColor("#67B214") : Color.parseColor("#BDBDBD"));
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, h / 2, h / 2, paint);
        paint.setColor(Color.WHITE);
        // The thumb center runs from h/2 to w - h/2: for w 100 and h 40 it sits at 20 off, 80 on
        // and 50 halfway; the radius leaves a 3-pixel margin inside the track.
        canvas.drawCircle(h / 2 + thumbPosition * (w - h), h / 2, h / 2 - 3, paint);
    }
}
