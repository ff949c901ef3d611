/*
 * Robolectric tests of two custom views. VerticalBand's inner SeekBar must step with the D-pad and
 * be laid out with the band's width and height swapped, centred on the band. BandStrip must scroll
 * by the full distance of a mostly horizontal drag and cancel its child's gesture, while a mostly
 * vertical drag leaves the scroll alone and reaches the child as moves.
 */
package org.torterix.apparecchio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void verticalBandKeysRaiseAndLowerAndLayoutCentresTheSlider() {
        VerticalBand band = new VerticalBand(context);
        // With max 10, each key press moves the slider by one step: up takes 5 to 6, then two
        // downs take it to 4.
        band.slider.setMax(10);
        band.slider.setProgress(5);
        band.slider.onKeyDown(KeyEvent.KEYCODE_DPAD_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(6, band.slider.getProgress());
        band.slider.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        band.slider.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(4, band.slider.getProgress());

        // The band is 100 by 400, and the slider gets 400 by 100. Left (100 - 400) / 2 = -150 and
        // top (400 - 100) / 2 = 150 put both centres at (50, 200).
        band.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        band.layout(0, 0, 100, 400);
        assertEquals(-150, band.slider.getLeft());
        assertEquals(150, band.slider.getTop());
        assertEquals(400, band.slider.getWidth());
        assertEquals(100, band.slider.getHeight());
    }

    @Test
    public void bandStripScrollsOnHorizontalDragsAndPassesVerticalOnes() {
        List<Integer> childMoves = new ArrayList<>();
        BandStrip strip = new BandStrip(context);
        // The child records every action it receives and consumes them all, so the test can see
        // whether the strip cancelled its gesture.
        LinearLayout content = new LinearLayout(context) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                childMoves.add(event.getActionMasked());
                return true;
            }
        };
        // A scroll view measures its content's width unbounded, so the width comes from a minimum.
        content.setMinimumWidth(2_000);
        strip.addView(content);
        LinearLayout parent = new LinearLayout(context);
        // The strip is 500 wide and its content 2000, which leaves up to 1500 pixels of horizontal
        // scroll.
        parent.addView(strip, new LinearLayout.LayoutParams(500, 300));
        parent.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 500, 300);

        // This drag moves 300 left and only 10 down. The strip scrolls by exactly 300 and sends
        // the child ACTION_CANCEL when it takes the gesture.
        drag(strip, 400, 150, 100, 160);
        assertEquals(300, strip.getScrollX());
        assertEquals(MotionEvent.ACTION_CANCEL, (int) childMoves.get(childMoves.size() - 1));

        childMoves.clear();
        // This drag moves 10 across and 200 down. The scroll stays at 300, and the child keeps
        // getting ACTION_MOVE.
        drag(strip, 200, 50, 210, 250);
        assertEquals(300, strip.getScrollX());
        assertTrue(childMoves.contains(MotionEvent.ACTION_MOVE));
    }

    /**
     * Sends DOWN, then four MOVEs 10 ms apart, then UP at 50 ms. A move from x 400 to x 100 passes
     * through 325, 250, 175 and 100.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= 4; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
