/*
 * Scrolls sideways by hand once a drag proves mostly horizontal, taking the gesture from its
 * children and its parent. Vertical drags, and drags on content that cannot scroll, go through the
 * normal dispatch.
 */
package org.torterix.apparecchio;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;

final class BandStrip extends HorizontalScrollView {
    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private boolean horizontal;
    private boolean vertical;

    BandStrip(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = lastX = event.getX();
            downY = event.getY();
            vertical = horizontal = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            float x = event.getX();
            float absoluteX = Math.abs(x - downX);
            float absoluteY = Math.abs(event.getY() - downY);
            // Direction is decided once per gesture. A sideways drag on content that cannot scroll
            // leaves both flags false, so the test repeats on later moves.
            if (!horizontal && !vertical && Math.max(absoluteX, absoluteY) > touchSlop) {
                vertical = absoluteY >= absoluteX;
                if (!vertical && (canScrollHorizontally(-1) || canScrollHorizontally(1))) {
                    // The cancel copy makes the normal dispatch and any child drop the gesture
                    // before this view takes it over.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    horizontal = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
            if (horizontal) {
                // A finger moving left by 10 px (lastX 100, x 90) scrolls the content by +10. Each
                // step is rounded on its own.
                scrollBy(Math.round(lastX - x), 0);
                lastX = x;
                return true;
            }
        } else if (horizontal && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            horizontal = false;
            getParent().requestDisallowInterceptTouchEvent(false);
            return true;
        }
        return super.dispatchTouchEvent(event);
    }
}
