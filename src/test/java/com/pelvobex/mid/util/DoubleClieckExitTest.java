/*
 * Checks that DoubleClieckExit finishes an activity only on the second of two back presses in
 * quick succession, with each press going through a fresh newInstance call.
 */
package com.pelvobex.mid.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DoubleClieckExitTest {

    @Test
    public void aSecondBackPressSoonAfterTheFirstFinishesTheActivity() {
        // A Robolectric activity taken through its setup lifecycle, so isFinishing reflects any
        // finish call.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // As its doc says to use it: a new call to newInstance on each key press.
        assertTrue(DoubleClieckExit.newInstance(activity).onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // The first press is consumed, returning true, but leaves the activity running; the
        // second, right after, finishes it.
        assertFalse(activity.isFinishing());
        assertTrue(DoubleClieckExit.newInstance(activity).onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
    }
}
