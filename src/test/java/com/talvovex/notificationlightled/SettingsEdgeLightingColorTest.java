/*
 * Robolectric tests for the edge-light colour screen on a 411 by 891 dp configuration. Before each
 * test a MyApp notify listener records each preview request by its mode and each clear as -100 in
 * overlayCalls, so a test can count what the screen asks of the edge-light service.
 * PreferenceScreens helpers click preferences, idle the looper and read the intents the screen
 * starts, while swatches walks the colour picker's views to reach its choices. The pro test builds
 * a second screen after ProPurchase to see the locked accent colour unlock.
 */
package com.talvovex.notificationlightled;

import static com.talvovex.notificationlightled.PreferenceScreens.click;
import static com.talvovex.notificationlightled.PreferenceScreens.drainStarted;
import static com.talvovex.notificationlightled.PreferenceScreens.idle;
import static com.talvovex.notificationlightled.PreferenceScreens.nextStarted;
import static com.talvovex.notificationlightled.PreferenceScreens.prefs;
import static com.talvovex.notificationlightled.PreferenceScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingsEdgeLightingColorTest {

    /** What the screens ask of the edge-light service through MyApp: frame modes, and -100 for a clear. */
    static final List<Integer> overlayCalls = new ArrayList<>();

    @Before
    public void listen() {
        overlayCalls.clear();
        // Only preview and clear calls are recorded; both notification list callbacks are left
        // empty.
        MyApp.setNotifyListener(new MyApp.NotifyListener() {
            public void onNotificationsUpdated(ArrayList list) {
            }

            public void onPreviewRequested(int mode) {
                overlayCalls.add(mode);
            }

            public void onNotificationsPosted(ArrayList list) {
            }

            public void onNotificationsCleared() {
                overlayCalls.add(-100);
            }
        });
    }

    @After
    public void unlisten() {
        // Without this a leftover listener would keep adding to overlayCalls during later tests.
        MyApp.setNotifyListener(null);
    }

    private static ActivityController<SettingsEdgeLightingColor> start() {
        ActivityController<SettingsEdgeLightingColor> controller =
                Robolectric.buildActivity(SettingsEdgeLightingColor.class).setup();
        // Idling after setup delivers whatever the screen posts while starting; the second test
        // expects exactly one preview with mode -1 from it.
        idle();
        return controller;
    }

    @Test
    public void colourModesAreOneGroupAndColourEntriesOpenTheirPickers() {
        SettingsEdgeLightingColor screen = start().get();
        CheckBoxPreference latest = (CheckBoxPreference) screen.findPreference("prefGlowColorLatest");
        CheckBoxPreference cycle = (CheckBoxPreference) screen.findPreference("prefGlowColorCycle");
        // The colour-mode category title names the chosen mode; with nothing stored it reads
        // uniform and latest is checked.
        assertEquals("Colour mode: uniform", screen.findPreference("colormode").getTitle().toString());
        assertTrue(latest.isChecked());

        click(screen, "prefGlowColorCycle");
        assertTrue(prefs().getBoolean("prefGlowColorCycle", false));
        assertFalse(prefs().getBoolean("prefGlowColorLatest", true));
        assertFalse(latest.isChecked());
        // Unchecking the only chosen mode checks "latest" again: one mode is always on.
        click(screen, "prefGlowColorCycle");
        assertFalse(prefs().getBoolean("prefGlowColorCycle", true));
        assertTrue(prefs().getBoolean("prefGlowColorLatest", false));
        assertTrue(latest.isChecked());

        // drainStarted empties the queue of started intents so nextStarted returns the one
        // launched by the next click.
        drainStarted();
        click(screen, "prefGlowAppColor");
        Intent apps = nextStarted();
        assertEquals(SettingsNotificationApps.class.getName(), apps.getComponent().getClassName());
        assertEquals("prefNotifApps", apps.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(apps.getBooleanExtra("ColorMode", false));
        assertFalse(apps.getBooleanExtra("BatteryMode", false));
        // The battery entry is told apart by its EXTRA_TITLE of prefNotifBat and a BatteryMode
        // extra of true, while the apps entry sends BatteryMode false.
        click(screen, "prefGlowBatteryColor");
        Intent battery = nextStarted();
        assertEquals("prefNotifBat", battery.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(battery.getBooleanExtra("ColorMode", false) && battery.getBooleanExtra("BatteryMode", false));
        click(screen, "prefGlowContactColor");
        Intent contacts = nextStarted();
        assertEquals(SettingsNotificationContactOrder.class.getName(), contacts.getComponent().getClassName());
        assertEquals("prefNotifContact", contacts.getStringExtra(Intent.EXTRA_TITLE));
    }

    /** The swatches of the colour picker that is shown. */
    private static List<View> swatches(View view, List<View> found) {
        // A swatch is any ImageView tagged with an Integer, the tag being the colour that a click
        // is expected to store; the walk is depth-first, so swatches come in view tree order.
        if (view instanceof ImageView && view.getTag() instanceof Integer) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) swatches(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    @Test
    public void chosenDefaultColourRedrawsTheTestFrameAndTheTestNotificationComesAfterFiveSeconds() {
        ActivityController<SettingsEdgeLightingColor> controller = start();
        SettingsEdgeLightingColor screen = controller.get();
        // Starting the screen asks for one preview, and tapping the test frame entry asks for one
        // more, both with mode -1.
        assertEquals(List.of(-1), overlayCalls);
        overlayCalls.clear();
        click(screen, "prefTestFrame");
        assertEquals(List.of(-1), overlayCalls);

        overlayCalls.clear();
        click(screen, "prefGlowScreenDefaultColor");
        // The third swatch in tree order is clicked; its tag is the value
        // prefGlowScreenDefaultColor must then hold.
        View swatch = swatches(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).get(2);
        swatch.performClick();
        idle();
        assertEquals(((Integer) swatch.getTag()).intValue(), prefs().getInt("prefGlowScreenDefaultColor", 0));
        assertEquals(List.of(-1), overlayCalls);

        NotificationManager manager = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        click(screen, "prefTestNotif");
        // The test notification comes after a delay: at 4900 ms id 1111 is still absent, and at
        // 5100 ms it is there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(shadowOf(manager).getNotification(1111));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Notification notification = shadowOf(manager).getNotification(1111);
        assertEquals("Test", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Id_Screenshot_3", notification.getChannelId());
        // The auto-cancel flag is set, so tapping the notification removes it.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // Leaving the screen stops the test frame.
        overlayCalls.clear();
        // Pausing the activity is enough to send the one clear, recorded as -100.
        controller.pause();
        assertEquals(List.of(-100), overlayCalls);
    }

    @Test
    public void lockedAccentColourOpensTheProScreenUntilBought() {
        ActivityController<SettingsEdgeLightingColor> free = start();
        SettingsEdgeLightingColor screen = free.get();
        Preference accent = screen.findPreference("prefGlowScreenColor");
        // The accent entry is disabled for a free user, yet tapping its row opens
        // SettingsOptionsNew.
        assertFalse(accent.isEnabled());
        drainStarted();
        tap(screen, "prefGlowScreenColor");
        assertEquals(SettingsOptionsNew.class.getName(), nextStarted().getComponent().getClassName());

        // The free screen is paused before buying, as it would be when the user leaves it.
        free.pause();
        ProPurchase.buy();
        // ProPurchase opens its own screen, so the started intents are drained again before the
        // pro screen is built.
        drainStarted();
        screen = start().get();
        assertTrue(screen.findPreference("prefGlowScreenColor").isEnabled());
        // The app's own colours replace the default colour, which is then greyed out.
        overlayCalls.clear();
        click(screen, "prefGlowScreenColor");
        assertTrue(prefs().getBoolean("prefGlowScreenColor", false));
        assertFalse(screen.findPreference("prefGlowScreenDefaultColor").isEnabled());
        // Turning the app colours on greys out the default colour and asks for one preview redraw
        // with mode -1.
        assertEquals(List.of(-1), overlayCalls);
    }
}
