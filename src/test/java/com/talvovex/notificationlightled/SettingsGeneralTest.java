/*
 * Checks the general settings screen, reached through the home entry homeGeneral, at a fixed
 * phone-sized configuration. MODES is the radio group of display modes, and checkedModes confirms
 * that the stored boolean, the preference object and the rendered checkbox agree for each mode
 * before returning the checked ones. Other tests follow the phone permission request and its
 * denial, the timed test-notification burst, and the locked rows that route to SettingsOptionsNew.
 * After a purchase, they also follow the battery exemption request and the two time pickers that
 * set quiet hours. The main looper is advanced with idle so that delayed posts and dialogs run
 * before each assertion.
 */
package com.talvovex.notificationlightled;

import static com.talvovex.notificationlightled.PreferenceScreens.click;
import static com.talvovex.notificationlightled.PreferenceScreens.idle;
import static com.talvovex.notificationlightled.PreferenceScreens.open;
import static com.talvovex.notificationlightled.PreferenceScreens.row;
import static com.talvovex.notificationlightled.PreferenceScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Checkable;

import com.talvovex.notificationlightled.customclass.CustomCheckBoxPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingsGeneralTest {

    /**
     * Package-private; the key order sets the order of the list that checkedModes returns.
     */
    static final String[] MODES = {"prefModeOnNotification", "prefModeTap", "prefModeAlways", "prefModeManual", "prefModeNever"};

    /**
     * Read from the application context and asserted against the values the screen's clicks write.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        // Clears the static notify listener in MyApp after each test.
        MyApp.setNotifyListener(null);
    }

    private List<String> checkedModes(SettingsGeneral screen) {
        List<String> on = new ArrayList<>();
        for (String mode : MODES) {
            boolean stored = prefs.getBoolean(mode, false);
            // Each mode is checked three ways, stored value, preference and on-screen checkbox, so
            // a stale row fails here even when the stored value is right.
            assertEquals(mode, stored, ((CustomCheckBoxPreference) screen.findPreference(mode)).isChecked());
            assertEquals(mode, stored, ((Checkable) row(screen, mode).findViewById(android.R.id.checkbox)).isChecked());
            if (stored) on.add(mode);
        }
        return on;
    }

    @Test
    public void displayModesActAsOneRadioGroupAndManualModeTurnsSleepAndPocketOff() {
        SettingsGeneral screen = open("homeGeneral", SettingsGeneral.class);
        // On first open, on-notification is the only checked mode.
        assertEquals(List.of("prefModeOnNotification"), checkedModes(screen));

        click(screen, "prefModeTap");
        assertEquals(List.of("prefModeTap"), checkedModes(screen));
        // Choosing tap mode shows a toast that starts with its description.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tap to show"));

        // Turning the only mode off brings the default back.
        click(screen, "prefModeTap");
        assertEquals(List.of("prefModeOnNotification"), checkedModes(screen));

        // Pocket is switched on first, so the manual-mode click can be seen forcing it back to
        // false and disabling both pocket and the sleep timeout.
        click(screen, "prefAodPocket");
        assertTrue(prefs.getBoolean("prefAodPocket", false));
        click(screen, "prefModeManual");
        assertEquals(List.of("prefModeManual"), checkedModes(screen));
        assertFalse(prefs.getBoolean("prefAodPocket", true));
        assertFalse(screen.findPreference("prefAodPocket").isEnabled());
        assertFalse(screen.findPreference("prefSleepTimeoutNew").isEnabled());

        click(screen, "prefModeAlways");
        assertEquals(List.of("prefModeAlways"), checkedModes(screen));
        // Leaving manual mode for always makes pocket enabled again.
        assertTrue(screen.findPreference("prefAodPocket").isEnabled());
    }

    @Test
    public void callOptionAsksForThePhonePermissionAndAQuickDenialOpensTheAppSettings() {
        SettingsGeneral screen = open("homeGeneral", SettingsGeneral.class);
        // The call option shows a toast first, and the permission request itself only appears
        // after 1.5 seconds of looper time.
        click(screen, "prefHideCall");
        assertEquals(screen.getString(R.string.ask_for_phone_permission), ShadowToast.getTextOfLatestToast());
        idle(Duration.ofMillis(1500));
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;

        // A denial delivered with the request code the screen used turns the option back off and
        // opens the app details page for this package.
        screen.onRequestPermissionsResult(code, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(prefs.getBoolean("prefHideCall", true));
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());
    }

    @Test
    public void testFrameStartsTheEdgeLightsFrameAndTestNotificationPostsTheBurst() {
        PreferenceScreens.Frame frame = PreferenceScreens.frame();
        SettingsGeneral screen = open("homeGeneral", SettingsGeneral.class);
        click(screen, "prefTestFrame");
        assertEquals(List.of(-1), frame.previews);

        NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        click(screen, "prefTestNotif");
        // The burst is timed: nothing by 4.8 s, two notifications at 5 s with 1111 among them, and
        // four by 8.6 s (4800 + 200 + 3600 ms), which adds 11414 and 11415.
        idle(Duration.ofMillis(4800));
        assertEquals(0, shadowOf(nm).size());
        idle(Duration.ofMillis(200));
        assertEquals(2, shadowOf(nm).size());
        assertEquals("Test", shadowOf(nm).getNotification(1111).extras.getString("android.title"));
        idle(Duration.ofMillis(3600));
        assertEquals(4, shadowOf(nm).size());
        assertTrue(shadowOf(nm).getNotification(11415) != null && shadowOf(nm).getNotification(11414) != null);
    }

    @Test
    public void lockedEntriesShowTheLockAndATapOpensTheProScreen() {
        SettingsGeneral screen = open("homeGeneral", SettingsGeneral.class);
        for (String key : new String[]{"prefSleepDnd", "prefSleepTimes"}) {
            assertFalse(screen.findPreference(key).isEnabled());
            // Locked checkbox rows swap in the disabled widget layout, and the locked brightness
            // bar swaps its whole row layout.
            assertEquals(R.layout.checkbox_disabled, screen.findPreference(key).getWidgetLayoutResource());
        }
        Preference brightness = screen.findPreference("seekGlowBrightness");
        assertFalse(brightness.isEnabled());
        assertEquals(R.layout.seekbar_dialog_disabled, brightness.getLayoutResource());

        tap(screen, "prefSleepTimes");
        // Tapping a locked row, whether a checkbox or a seek bar, starts SettingsOptionsNew.
        assertEquals(SettingsOptionsNew.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        tap(screen, "seekGlowBrightness");
        assertEquals(SettingsOptionsNew.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // An entry disabled for another reason (pocket in manual mode) is not a lock.
        click(screen, "prefModeManual");
        // Pocket is disabled here only by manual mode, and tapping it starts no activity, so the
        // route to SettingsOptionsNew follows the lock and not the disabled state alone.
        tap(screen, "prefAodPocket");
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /**
     * Takes the newest dialog, requires it to be showing, and fails with a cast error if it is not
     * a time picker.
     */
    private static TimePickerDialog picker() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (TimePickerDialog) dialog;
    }

    @Test
    public void afterPurchaseSleepTimesAskForTheBatteryExemptionThenPickBothTimes() {
        ProPurchase.buy();
        SettingsGeneral screen = open("homeGeneral", SettingsGeneral.class);
        assertTrue(screen.findPreference("prefSleepTimes").isEnabled());

        // Without the battery exemption the request opens; still without it, the switch goes off.
        click(screen, "prefSleepTimes");
        // Without the exemption, the request is started for a result; a cancelled result, with the
        // exemption still missing, leaves prefSleepTimes false.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null);
        idle(Duration.ofMillis(100));
        assertFalse(prefs.getBoolean("prefSleepTimes", true));

        // Granting the exemption on the shadow PowerManager makes the next click open the start
        // picker instead of the request.
        shadowOf((PowerManager) screen.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(screen.getPackageName(), true);
        click(screen, "prefSleepTimes");
        TimePickerDialog start = picker();
        // The start is set to 22:30 and confirmed; after the looper runs, the end picker opens and
        // is set to 07:05.
        start.updateTime(22, 30);
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ofMillis(100));
        TimePickerDialog end = picker();
        end.updateTime(7, 5);
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ofMillis(100));

        assertEquals(22, prefs.getInt("prefSleepStartHour", -1));
        assertEquals(30, prefs.getInt("prefSleepStartMin", -1));
        assertEquals(7, prefs.getInt("prefSleepEndHour", -1));
        assertEquals(5, prefs.getInt("prefSleepEndMin", -1));
        assertTrue(prefs.getBoolean("prefSleepTimes", false));
        // The summary uses 12-hour form with a zero-padded hour; narrow no-break spaces (U+202F)
        // before AM or PM become plain spaces so the text compares the same under either formatter
        // output.
        assertEquals("Quiet hours: 10:30 PM - 07:05 AM",
                screen.findPreference("prefSleepTimes").getSummary().toString().replace('\u202f', ' '));

        // Cancelling a picker turns sleep times off again, and the summary drops the window.
        click(screen, "prefSleepTimes");
        // The first click turns the option off and the second turns it on again, which opens a
        // fresh start picker to cancel.
        click(screen, "prefSleepTimes");
        picker().cancel();
        idle(Duration.ofMillis(100));
        assertFalse(prefs.getBoolean("prefSleepTimes", true));
        // Once off, the summary is the bare label with no time window.
        assertEquals("Quiet hours", screen.findPreference("prefSleepTimes").getSummary().toString());
    }
}
