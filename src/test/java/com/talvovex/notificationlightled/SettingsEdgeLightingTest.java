/*
 * Exercises the main edge-lighting screen. Its entries open the style, preview, animation and size
 * screens, the glow switch stores its key, and the two test rows start the frame and post a
 * delayed notification. The timeout tests slide the seek bars and read both the step stored under
 * each bar key and the value stored under the same key with a Count suffix, which shows where free
 * and pro users differ. The last test builds each edge-lighting screen directly and pauses it,
 * counting how often the frame is told to stop.
 */
package com.talvovex.notificationlightled;

import static com.talvovex.notificationlightled.PreferenceScreens.click;
import static com.talvovex.notificationlightled.PreferenceScreens.frame;
import static com.talvovex.notificationlightled.PreferenceScreens.nextScreen;
import static com.talvovex.notificationlightled.PreferenceScreens.prefs;
import static com.talvovex.notificationlightled.PreferenceScreens.slide;
import static com.talvovex.notificationlightled.PreferenceScreens.start;
import static com.talvovex.notificationlightled.PreferenceScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.SwitchPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsEdgeLightingTest {

    /**
     * Clears the static notify listener in MyApp so a frame from this test does not outlive it.
     */
    @After
    public void noFrame() {
        MyApp.setNotifyListener(null);
    }

    @Test
    public void entriesOpenTheirScreensAndTheSwitchAndTestsWork() {
        PreferenceScreens.Frame frame = frame();
        SettingsEdgeLighting screen = start(SettingsEdgeLighting.class);
        // Each pair maps a preference key to the simple class name that nextScreen reports after
        // the click on that key.
        String[][] entries = {{"prefGlowStyle", "SettingsEdgeLightingStyle"}, {"prefGlowPreview", "SettingsEdgeLightingPreview"},
                {"prefGlowAnimation", "SettingsEdgeLightingAnim"}, {"prefGlowSize", "SettingsEdgeLightingSize"}};
        for (String[] entry : entries) {
            click(screen, entry[0]);
            assertEquals(entry[1], nextScreen(screen));
        }
        // The Samsung fix entries are shown on an old Note 10 only.
        assertNull(screen.findPreference("fix"));

        // The glow entry is a real switch, and one click stores true under its own key.
        assertTrue(screen.findPreference("prefGlowScreen") instanceof SwitchPreference);
        click(screen, "prefGlowScreen");
        assertTrue(prefs().getBoolean("prefGlowScreen", false));

        frame.previews.clear();
        click(screen, "prefTestFrame");
        // The frame test row sends a single -1, the same value the style screen sends when it
        // opens.
        assertEquals(Arrays.asList(-1), frame.previews);

        NotificationManager manager = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        click(screen, "prefTestNotif");
        // Nothing is posted right after the click; only after five seconds of main-looper time
        // does notification 1111 appear, titled Test and on the channel checked below.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Notification posted = shadowOf(manager).getNotification(1111);
        assertEquals("Test", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Id_Screenshot_3", posted.getChannelId());
    }

    @Test
    public void freeUserGlowTimeoutIsCappedAtStepSevenAndLockedRowsOpenTheProScreen() {
        SettingsEdgeLighting screen = start(SettingsEdgeLighting.class);
        // Step 5 is inside the free range, so no pro screen opens and the stored count is 60.
        slide(screen, "seekGlowTimeoutAll", 5);
        assertNull(nextScreen(screen));
        assertEquals(60, prefs().getInt("seekGlowTimeoutAllCount", 0));

        // Step 9 is past the free cap, so the pro screen opens and both the stored step and the
        // bar itself are pulled back to 7, whose count is 300.
        slide(screen, "seekGlowTimeoutAll", 9);
        assertEquals("SettingsOptionsNew", nextScreen(screen));
        assertEquals(7, prefs().getInt("seekGlowTimeoutAll", 0));
        assertEquals(300, prefs().getInt("seekGlowTimeoutAllCount", 0));
        assertEquals(7, ((SeekBarPreferenceCustom) screen.findPreference("seekGlowTimeoutAll")).getProgress());

        // The repeat and pause bars stay disabled for a free user, and a tap on either one still
        // routes to SettingsOptionsNew.
        for (String key : new String[]{"seekGlowTimeoutRepeat", "seekGlowTimeoutPause"}) {
            assertFalse(screen.findPreference(key).isEnabled());
            tap(screen, key);
            assertEquals("SettingsOptionsNew", nextScreen(screen));
        }
    }

    @Test
    public void proUserKeepsALongTimeoutWithAHint() {
        ProPurchase.buy();
        SettingsEdgeLighting screen = start(SettingsEdgeLighting.class);
        assertTrue(screen.findPreference("seekGlowTimeoutRepeat").isEnabled());
        // With pro, step 10 is kept with a count of 1800 and no pro screen, and this long timeout
        // shows the tooltip toast.
        slide(screen, "seekGlowTimeoutAll", 10);
        assertNull(nextScreen(screen));
        assertEquals(1800, prefs().getInt("seekGlowTimeoutAllCount", 0));
        assertEquals(screen.getString(R.string.aodrun_tooltip), ShadowToast.getTextOfLatestToast());
        slide(screen, "seekGlowTimeoutRepeat", 2);
        // the repeat bar counts pulses, the pause bar seconds
        assertEquals(2, prefs().getInt("seekGlowTimeoutRepeatCount", 0));
        // Pause step 1 stores a count of 10, while repeat step 2 stored a count of 2.
        slide(screen, "seekGlowTimeoutPause", 1);
        assertEquals(10, prefs().getInt("seekGlowTimeoutPauseCount", 0));
    }

    @Test
    public void leavingAnyEdgeLightingScreenStopsTheTestFrame() {
        PreferenceScreens.Frame frame = frame();
        List<Class<? extends Activity>> screens = Arrays.asList(SettingsEdgeLighting.class,
                SettingsEdgeLightingStyle.class, SettingsEdgeLightingAnim.class, SettingsEdgeLightingSize.class);
        for (Class<? extends Activity> screen : screens) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            // Reset before each pause so the count covers only that screen's pause; the assertion
            // message names the screen when it fails.
            frame.stops = 0;
            controller.pause();
            assertEquals(screen.getSimpleName(), 1, frame.stops);
        }
    }
}
