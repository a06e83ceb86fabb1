/*
 * Checks the letter side bar's touch handling inside a Robolectric activity. The test inflates the
 * city sort layout and links the bar to its dialog and to a listener that records letters. It then
 * lays the bar out at a fixed size, so each letter gets a known band, and replays down, move and
 * up events through the touch helper.
 */
package com.calnedor.services.model;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calnedor.services.R;
import com.calnedor.services.model.SortListModel.SideBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SideBarTest {

    @Test
    public void touchReportsTheLetterUnderTheFingerAndShowsItUntilRelease() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_city_sort);
        // The bar and the dialog come from the same inflated layout, so the bar updates the very
        // TextView the test reads later.
        SideBar sideBar = (SideBar) activity.findViewById(R.id.city_sort_sidebar);
        TextView dialog = (TextView) activity.findViewById(R.id.city_sort_dialog);
        sideBar.setTextView(dialog);
        // Final so the anonymous listener can append to it; it keeps every reported letter in
        // order.
        final List<String> letters = new ArrayList<>();
        sideBar.setOnTouchingLetterChangedListener(new SideBar.LetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                letters.add(s);
            }
        });
        // 27 rows (A-Z, #) of 10 px each.
        sideBar.measure(View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(270, View.MeasureSpec.EXACTLY));
        // Layout fixes the bar's height at 270, which the letter under a touch is worked out
        // against.
        sideBar.layout(0, 0, 30, 270);

        // y 25 falls in the third 10 px band (20 to 30), so C is expected, after A and B.
        touch(sideBar, MotionEvent.ACTION_DOWN, 25);
        // y 28 is still in the C band, and the expected list holds C only once, so a letter is
        // reported only when it changes.
        touch(sideBar, MotionEvent.ACTION_MOVE, 28);
        // y 265 falls in the last band (260 to 270), the 27th row, which is #.
        touch(sideBar, MotionEvent.ACTION_MOVE, 265);
        assertEquals(Arrays.asList("C", "#"), letters);
        assertEquals("#", dialog.getText().toString());
        assertEquals(View.VISIBLE, dialog.getVisibility());

        // Only the up event is expected to hide the dialog; the moves left it visible.
        touch(sideBar, MotionEvent.ACTION_UP, 265);
        assertEquals(View.INVISIBLE, dialog.getVisibility());
    }

    /**
     * Sends one touch at x 15, the middle of the 30 px wide bar, so only y decides the letter.
     */
    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and meta state 0 means no modifier keys are held.
        MotionEvent event = MotionEvent.obtain(now, now, action, 15, y, 0);
        view.dispatchTouchEvent(event);
        // Hands the obtained event back to the pool once it has been dispatched.
        event.recycle();
    }
}
