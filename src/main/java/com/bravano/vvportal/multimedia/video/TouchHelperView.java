/*
 * Watches touches at dispatch time: it records the y position on down and, on up, compares the
 * travel with the system touch slop to report a slide up or down. It never consumes or intercepts
 * events, so the wrapped child handles each one as usual. Without a callback, up events are not
 * measured.
 */
package com.bravano.vvportal.multimedia.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Wraps a list and reports vertical slides to its listener, leaving every touch to the list.
 */
public class TouchHelperView extends FrameLayout {
    private final int touchSlop;
    private TouchListener callback;
    private float downY;

    public TouchHelperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Density-scaled slop; movements no longer than this report nothing.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCallback(TouchListener callback) {
        this.callback = callback;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && callback != null) {
            // Negative dy means the finger moved up; down at 400 and up at 300 gives -100, a slide
            // up whenever the slop is below 100.
            float dy = event.getY() - downY;
            if (dy < -touchSlop) {
                callback.onSlideUp();
            } else if (dy > touchSlop) {
                callback.onSlideDown();
            }
        }
        // Always forwards the event, so reporting never changes how the child handles the gesture.
        return super.dispatchTouchEvent(event);
    }

    public interface TouchListener {
        void onSlideUp();

        void onSlideDown();
    }
}
