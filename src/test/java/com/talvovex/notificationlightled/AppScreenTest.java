/*
 * Drives the AppScreen activity under Robolectric and checks when it finishes and what it reports
 * to MyApp. Before each test a ScreenListener is set on MyApp that writes "started", "stopped" and
 * "dismissed" into one shared list. After each test the listener is set back to null, so a later
 * test never writes into a list it does not own. Each screen is opened with an endTime extra built
 * by open, and idle moves the main looper's clock so that scheduled closing work can run.
 */
package com.talvovex.notificationlightled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The black screen's own rules: its deadline, the hideblack broadcast and a dismissing tap. */
@RunWith(RobolectricTestRunner.class)
public class AppScreenTest {
    /**
     * Holds the reports in the order the listener received them; the assertions compare the whole
     * list, so an extra or reordered report fails a test.
     */
    private final List<String> reports = new ArrayList<>();

    @Before
    public void listen() {
        MyApp.setScreenListener(new MyApp.ScreenListener() {
            public void onAodStarted() { reports.add("started"); }
            public void onAodStopped() { reports.add("stopped"); }
            public void onAodDismissed() { reports.add("dismissed"); }
        });
    }

    @After
    public void stopListening() {
        MyApp.setScreenListener(null);
    }

    /**
     * endTime is set against elapsedRealtime in these tests; 0 is passed where the screen must
     * stay open with no deadline.
     */
    private static Intent open(long endTime) {
        return new Intent(RuntimeEnvironment.getApplication(), AppScreen.class).putExtra("endTime", endTime);
    }

    /**
     * idleFor moves the paused main looper's clock forward and runs every task that falls due
     * within that span.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void closesAtEndTimeWhichASecondOpenMoves() {
        ActivityController<AppScreen> screen =
                Robolectric.buildActivity(AppScreen.class, open(SystemClock.elapsedRealtime() + 5000)).setup();
        View content = ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Color.BLACK, ((ColorDrawable) content.getBackground()).getColor());
        assertEquals(Arrays.asList("started"), reports);

        // The first deadline is 5000 ms after opening. At 4000 ms a second intent moves it to 9000
        // ms. At 8000 ms the first deadline has passed but the screen must still be open; by 9100
        // ms it must be finishing.
        idle(4000);
        screen.newIntent(open(SystemClock.elapsedRealtime() + 5000));
        idle(4000);
        assertFalse(screen.get().isFinishing());
        idle(1100);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void withoutDeadlineClosesOnHideblackAndReportsItsStop() {
        ActivityController<AppScreen> screen = Robolectric.buildActivity(AppScreen.class, open(0L)).setup();
        // A full minute with an endTime of 0 must not close the screen.
        idle(60000);
        assertFalse(screen.get().isFinishing());

        // The broadcast action must match the one AppScreen registers for; the short idle lets the
        // receiver run on the main looper.
        screen.get().sendBroadcast(new Intent("com.talvovex.notificationlightled.hideblack"));
        idle(10);
        assertTrue(screen.get().isFinishing());
        // Pause, stop and destroy run before the list is checked, so the "stopped" report is
        // expected by the end of that teardown.
        screen.pause().stop().destroy();
        assertEquals(Arrays.asList("started", "stopped"), reports);
    }

    @Test
    public void aTapDismissesIt() {
        ActivityController<AppScreen> screen = Robolectric.buildActivity(AppScreen.class, open(0L)).setup();
        ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
        // The tap finishes the screen at once, with no idling, and reports "dismissed" where a
        // broadcast close reports "stopped".
        assertTrue(screen.get().isFinishing());
        assertEquals(Arrays.asList("started", "dismissed"), reports);
    }
}
