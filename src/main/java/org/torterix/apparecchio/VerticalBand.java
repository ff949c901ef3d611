/*
 * Turns a SeekBar rotated by -90 degrees into a vertical slider that fills this frame. Measuring
 * swaps width and height for the child, and layout centres the swapped box so that rotation about
 * its centre lands it inside the frame. Up and down keys are remapped so up raises the value, and
 * touches claim the gesture from the parent.
 */
package org.torterix.apparecchio;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.SeekBar;

final class VerticalBand extends FrameLayout {
    final SeekBar slider;

    VerticalBand(Context context) {
        super(context);
        setClipChildren(false);
        slider = new SeekBar(context) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                int mapped = switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP -> KeyEvent.KEYCODE_DPAD_RIGHT;
                    case KeyEvent.KEYCODE_DPAD_DOWN -> KeyEvent.KEYCODE_DPAD_LEFT;
                    default -> keyCode;
                };
                return super.onKeyDown(mapped, event);
            }
        };
        // Forced left to right so that, once rotated, the minimum stays at the bottom in
        // right-to-left locales too.
        slider.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        slider.setRotation(-90f);
        addView(slider);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        slider.measure(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // For a 100x400 frame, the slider is laid out 400x100 at left -150, top 150. Its centre
        // (50,200) matches the frame's, so rotating it fills the frame.
        int sliderLeft = (width - height) / 2;
        int sliderTop = (height - width) / 2;
        slider.layout(sliderLeft, sliderTop, sliderLeft + height, sliderTop + width);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Requested on ACTION_DOWN so a scrolling parent does not take over vertical drags; the
        // request ends with the gesture.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(event);
    }
}
