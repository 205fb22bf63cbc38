/*
 * Checks the click filtering of FastClickImageView. Two clicks at the same clock time count once,
 * and a click after the clock moves forward by exactly MIN_CLICK_INTERVAL_MS counts again, because
 * only gaps below the interval are dropped.
 */
package com.netease.nis.quicklogin.view;

import static org.junit.Assert.assertEquals;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class FastClickTest {
    @Test
    public void dropsASecondClickWithinTheIntervalAndPassesOneAfterIt() {
        AtomicInteger clicks = new AtomicInteger();
        FastClickImageView view = new FastClickImageView(RuntimeEnvironment.getApplication());
        view.setOnClickListener(v -> clicks.incrementAndGet());

        view.performClick();
        view.performClick();
        assertEquals(1, clicks.get());

        // A gap equal to the interval is not below it, so this click passes.
        ShadowSystemClock.advanceBy(Duration.ofMillis(FastClickListener.MIN_CLICK_INTERVAL_MS));
        view.performClick();
        assertEquals(2, clicks.get());
    }
}
