/*
 * Follows the first-run wizard, Tutorial, which SettingsHome hands on to while "tut_4" is unset.
 * The intro runs for up to 10 s and then enables Continue, and tapping Continue brings in the
 * setup cards. Each card leads to a system settings page or an app list. A card's status icon
 * changes once its step is done, which the wizard checks again on resume. Continue shakes the
 * first card whose step is missing. Once every step is done it writes the mode flags and "tut_4"
 * and ends in SettingsHome. Helpers drive the main looper by time, so every delayed step is run
 * explicitly.
 */
package com.talvovex.notificationlightled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class TutorialTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by startApp and used later to pause, resume or destroy the wizard, so it holds only the
     * activity from the latest startApp.
     */
    private ActivityController<Tutorial> controller;

    private static void idleFor(long millis) {
        // Moves the main looper clock forward, so delayed posts and animation frames up to that
        // time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The app's start on a fresh install: the launcher opens SettingsHome, which hands on to Tutorial. */
    private Tutorial startApp() {
        // Starts from the launcher intent, as a real first launch would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SettingsHome home = Robolectric.buildActivity(SettingsHome.class, launch).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        // With "tut_4" still unset, the home screen finishes itself and starts Tutorial.
        assertTrue(home.isFinishing());
        assertEquals(Tutorial.class.getName(), next.getComponent().getClassName());
        // Builds the wizard from the exact intent SettingsHome started, so any extras it passes
        // arrive.
        controller = Robolectric.buildActivity(Tutorial.class, next).setup();
        return controller.get();
    }

    private static void tap(View button) {
        // Sends a real touch pair, down and then up 50 ms later at (5, 5). Unlike performClick,
        // this goes through the view's touch handling, so any touch listener on the button runs.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Plays the intro and taps Continue, which brings in the setup cards. */
    private Tutorial toCards() {
        Tutorial tutorial = startApp();
        // 10 s lets the intro finish, and 5 s after Continue lets the cards settle in.
        idleFor(10000);
        tap(tutorial.findViewById(R.id.buttonContinue));
        idleFor(5000);
        return tutorial;
    }

    private int drawable(Tutorial tutorial, int imageId) {
        // Reads back the resource id the ImageView's drawable was made from, so status icons can
        // be compared by resource.
        return shadowOf(((ImageView) tutorial.findViewById(imageId)).getDrawable()).getCreatedFromResId();
    }

    /** Runs the frames of the next 600 ms and tells whether the card moved side to side, and no other. */
    private static boolean shakes(Tutorial tutorial, int card) {
        int[] cards = {R.id.cardNotifApps, R.id.cardNotifListener, R.id.cardAccessibility, R.id.cardLockscreen};
        // Holds, for each card, the largest horizontal offset seen in any frame.
        float[] most = new float[cards.length];
        // Steps of 16 ms while t is below 600 make 38 frames, t = 0 to 592, which covers 608 ms.
        for (int t = 0; t < 600; t += 16) {
            idleFor(16);
            for (int i = 0; i < cards.length; i++) {
                most[i] = Math.max(most[i], Math.abs(tutorial.findViewById(cards[i]).getTranslationX()));
            }
        }
        boolean shaken = false;
        for (int i = 0; i < cards.length; i++) {
            // A card counts as moved when its offset passed 1 px. Any card that moved without
            // being the target, or the target not moving, fails the check. A target outside the
            // four cards therefore always gives false.
            if ((most[i] > 1f) != (cards[i] == card)) return false;
            shaken |= most[i] > 1f;
        }
        // Continue must also be usable again once the shake has run.
        return shaken && tutorial.findViewById(R.id.buttonContinue).isEnabled();
    }

    private void grantListenerAndAccessibility() {
        // Grants listener access to NotificationObserverAodPlus and reports OverlayServicePlus as
        // a running service. These are the two states the wizard checks for the listener and
        // accessibility steps.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationListenerAccessGranted(new ComponentName(app, NotificationObserverAodPlus.class), true);
        // The service list is replaced as a whole, so it then holds only the overlay.
        ActivityManager.RunningServiceInfo overlay = new ActivityManager.RunningServiceInfo();
        overlay.service = new ComponentName(app, OverlayServicePlus.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(overlay));
    }

    @Test
    public void startOpensTutorialWhoseIntroLeadsToTheSetupCards() {
        Tutorial tutorial = startApp();
        Button continueButton = tutorial.findViewById(R.id.buttonContinue);
        // Continue stays disabled while the intro plays.
        assertFalse(continueButton.isEnabled());
        idleFor(10000);
        assertTrue("the intro ends with Continue usable", continueButton.isEnabled());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.textViewHelpLink).getVisibility());
        assertEquals(tutorial.getString(R.string.ok_got_it), continueButton.getText().toString());

        tap(continueButton);
        idleFor(5000);
        assertEquals(tutorial.getString(R.string.tutorial_continue), continueButton.getText().toString());
        for (int card : new int[]{R.id.cardNotifApps, R.id.cardNotifListener, R.id.cardAccessibility,
                R.id.cardLockscreen, R.id.cardInstall}) {
            // After the cards come in, each of the five rests at zero horizontal offset.
            assertEquals(0f, tutorial.findViewById(card).getTranslationX(), 0.01f);
        }
        // Before any step is done, each status icon shows the x drawable.
        assertEquals(R.drawable.x, drawable(tutorial, R.id.imageAodStatus));
        assertEquals(R.drawable.x, drawable(tutorial, R.id.imageAccessibilityStatus));
        assertEquals(R.drawable.x, drawable(tutorial, R.id.imageNotifAppsStatus));
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.textViewNotifListenerHint).getVisibility());

        // A step done elsewhere shows as done when the wizard comes back to the front.
        grantListenerAndAccessibility();
        prefs.edit().putString("prefNotifApps", "com.example.mail").commit();
        // Pausing and resuming stands in for coming back from another app. The wizard re-reads the
        // granted access and the app list then, so all three icons change.
        controller.pause().resume();
        assertEquals(R.drawable.onesignal_bell_launcher_badge_color, drawable(tutorial, R.id.imageAodStatus));
        assertEquals(R.drawable.onesignal_bell_launcher_badge_color, drawable(tutorial, R.id.imageAccessibilityStatus));
        assertEquals(R.drawable.onesignal_bell_launcher_badge_color, drawable(tutorial, R.id.imageNotifAppsStatus));
        assertEquals(View.GONE, tutorial.findViewById(R.id.textViewAccessibilityHint).getVisibility());
    }

    @Test
    public void cardsOpenAppsListenerAccessAndAccessibilityAndModeSwitchesPanels() {
        Tutorial tutorial = toCards();

        tutorial.findViewById(R.id.cardNotifApps).performClick();
        Intent apps = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(SettingsNotificationApps.class.getName(), apps.getComponent().getClassName());
        assertEquals("prefNotifApps", apps.getStringExtra(Intent.EXTRA_TITLE));
        // The apps card opens the app list in its wizard mode, marked by the TutMode extra.
        assertTrue(apps.getBooleanExtra("TutMode", false));

        // The first tap asks once for the battery exemption, the next opens the listener settings.
        tutorial.findViewById(R.id.cardNotifListener).performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(tutorial).getNextStartedActivity().getAction());
        // Only the second tap opens the listener settings, and only after a delay. 1 s is enough
        // for it to fire.
        tutorial.findViewById(R.id.cardNotifListener).performClick();
        idleFor(1000);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(tutorial).getNextStartedActivity().getAction());

        tutorial.findViewById(R.id.cardAccessibility).performClick();
        androidx.appcompat.app.AlertDialog disclosure = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(disclosure.isShowing());
        // The accessibility card first shows a disclosure dialog and starts nothing until the user
        // agrees.
        assertNull(shadowOf(tutorial).getNextStartedActivity());
        disclosure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The idle of zero runs what the button click posted at once. The following 1 s runs the
        // delayed start of the accessibility settings.
        idleFor(0);
        idleFor(1000);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(tutorial).getNextStartedActivity().getAction());

        RadioGroup mode = tutorial.findViewById(R.id.radioGroupMode);
        // The mode radio group switches between the two panels, one shown and the other gone.
        mode.check(R.id.radioModeAlways);
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.relLayoutModeAlways).getVisibility());
        assertEquals(View.GONE, tutorial.findViewById(R.id.relLayoutModeNotification).getVisibility());
        mode.check(R.id.radioModeNotification);
        assertEquals(View.GONE, tutorial.findViewById(R.id.relLayoutModeAlways).getVisibility());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.relLayoutModeNotification).getVisibility());
    }

    @Test
    public void leavingTheWizardStopsItsSetupStep() {
        // Set before the wizard opens. With it set, the test expects the listener card tap to
        // start no activity at all, neither at once nor later.
        prefs.edit().putBoolean("prefAskDisableOptimize3", true).commit();
        Tutorial tutorial = toCards();
        while (shadowOf(tutorial).getNextStartedActivity() != null) ;
        tutorial.findViewById(R.id.cardNotifListener).performClick();
        // Tearing the wizard down before its delayed step runs. 61 s later nothing has been
        // started, so destroying the wizard cancels that step.
        controller.pause().stop().destroy();
        idleFor(61000);
        assertNull("no settings page and no relaunch after leaving", shadowOf(tutorial).getNextStartedActivity());
    }

    @Test
    public void continueShakesTheMissingStepAndEndsIntoSettingsHomeOnceAllAreDone() {
        Tutorial tutorial = toCards();
        View continueButton = tutorial.findViewById(R.id.buttonContinue);
        ShadowChoreographer.setPaused(true); // frames follow the clock, so the shake can be seen midway

        tap(continueButton);
        assertTrue("no apps chosen", shakes(tutorial, R.id.cardNotifApps));
        // Choosing an app fixes the first missing step, so the next shake moves to the listener
        // card, and the wizard is still not marked done.
        prefs.edit().putString("prefNotifApps", "com.example.mail").commit();
        tap(continueButton);
        assertTrue("no listener access", shakes(tutorial, R.id.cardNotifListener));
        assertFalse(prefs.getBoolean("tut_4", false));

        // With both permissions granted and the always-on mode chosen, one more tap finishes the
        // wizard.
        grantListenerAndAccessibility();
        ((RadioGroup) tutorial.findViewById(R.id.radioGroupMode)).check(R.id.radioModeAlways);
        tap(continueButton);
        // Finishing sets "tut_4" and the always-on flags, and clears the on-notification mode. The
        // default of true in the last check shows the key was written as false rather than left
        // absent.
        assertTrue(prefs.getBoolean("tut_4", false));
        assertTrue(prefs.getBoolean("prefAlwaysOn", false));
        assertTrue(prefs.getBoolean("prefGlowScreen", false));
        assertTrue(prefs.getBoolean("prefModeAlways", false));
        assertFalse(prefs.getBoolean("prefModeOnNotification", true));
        assertTrue(tutorial.isFinishing());
        assertEquals(SettingsHome.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());

        // A fresh home screen now stays open and starts nothing, because "tut_4" is set.
        SettingsHome home = Robolectric.buildActivity(SettingsHome.class).setup().get();
        assertFalse("from now on the home opens directly", home.isFinishing());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void cutoutTheWindowReportsIsStoredWithTheResolution() {
        Tutorial tutorial = startApp();
        assertEquals("the window may lay out into the cutout",
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                tutorial.getWindow().getAttributes().layoutInDisplayCutoutMode);

        // A cutout 80 px tall at the top, bounded by the rect from x 500 to 580 and y 0 to 80.
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(500, 0, 580, 80), null, null);
        tutorial.getWindow().getDecorView().dispatchApplyWindowInsets(
                new WindowInsets.Builder().setDisplayCutout(cutout).build());

        // The wizard stores that rect's left, top, right and bottom as given: 500, 0, 580 and 80.
        assertEquals(500, prefs.getInt("pref_cutout_left", -1));
        assertEquals(0, prefs.getInt("pref_cutout_top", -1));
        assertEquals(580, prefs.getInt("pref_cutout_right", -1));
        assertEquals(80, prefs.getInt("pref_cutout_bottom", -1));
        Point real = new Point();
        tutorial.getWindowManager().getDefaultDisplay().getRealSize(real);
        // Stores the display's real size next to the cutout, so the stored rect can be related to
        // the resolution it was taken at.
        assertEquals(real.x, prefs.getInt("pref_cutout_res_width", -1));
        assertEquals(real.y, prefs.getInt("pref_cutout_res_height", -1));
    }

    @Test
    public void helpLinkOpensTheHelpDialog() {
        Tutorial tutorial = startApp();
        idleFor(10000);
        // The help link is visible once the intro has run, which is why the clock moves 10 s
        // first.
        tutorial.findViewById(R.id.textViewHelpLink).performClick();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        assertEquals(tutorial.getString(R.string.help_title), shadowOf(help).getTitle().toString());
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertFalse(help.isShowing());
    }
}
