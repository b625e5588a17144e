/*
 * Covers the per-app list screen. It is started with an intent whose title extra names the
 * preference key and whose ColorMode and BatteryMode extras change what the list shows and does.
 * setUp installs three apps out of alphabetical order so that ordering by label shows, and rows
 * are found by the tag holding their package name. Checked rows reach the key as a pipe-joined
 * string when the activity pauses. Other tests cover select-all, the battery rows locked for free
 * users, and the colour picker that opens only after ProPurchase.buy.
 */
package com.talvovex.notificationlightled;

import static com.talvovex.notificationlightled.AppsTestSupport.find;
import static com.talvovex.notificationlightled.AppsTestSupport.installApp;
import static com.talvovex.notificationlightled.AppsTestSupport.swatch;
import static com.talvovex.notificationlightled.AppsTestSupport.withTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.aod.AodUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsNotificationAppsTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        installApp("org.gamma", "Gamma");
        installApp("org.alpha", "Alpha");
        installApp("org.beta", "Beta");
    }

    /**
     * Builds and sets up the activity, then idles the looper so the list is filled before any row
     * is looked up.
     */
    private ActivityController<SettingsNotificationApps> start(String key, boolean colorMode, boolean batteryMode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsNotificationApps.class)
                .putExtra(Intent.EXTRA_TITLE, key).putExtra("ColorMode", colorMode).putExtra("BatteryMode", batteryMode);
        ActivityController<SettingsNotificationApps> controller =
                Robolectric.buildActivity(SettingsNotificationApps.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static View row(SettingsNotificationApps screen, String packageName) {
        return withTag(screen.getListView(), packageName);
    }

    /**
     * Idles after each click so the work the click posts to the main looper has run.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds the Select all control anywhere in the window's view tree by its text, not by id.
     */
    private static void clickSelectAll(SettingsNotificationApps screen) {
        click(find(screen.getWindow().getDecorView(),
                view -> view instanceof TextView && "Select all".contentEquals(((TextView) view).getText())));
    }

    @Test
    public void listsInstalledAppsStoresCheckedOnesAndOpensAppSettings() {
        ActivityController<SettingsNotificationApps> controller = start("prefNotifApps", false, false);
        SettingsNotificationApps screen = controller.get();
        ListView list = screen.getListView();
        assertEquals("Alpha", ((TextView) row(screen, "org.alpha").findViewById(R.id.appLabel)).getText().toString());
        // Alpha is listed before Gamma although Gamma was installed first, so rows follow the app
        // label and not install order.
        assertTrue(list.getPositionForView(row(screen, "org.alpha")) < list.getPositionForView(row(screen, "org.gamma")));

        click(row(screen, "org.gamma").findViewById(R.id.appCheckBoxLayout));
        click(row(screen, "org.alpha").findViewById(R.id.appCheckBoxLayout));
        assertTrue(((Checkable) row(screen, "org.alpha")).isChecked());
        controller.pause();
        // The stored string lists alpha before gamma even though gamma was checked first.
        assertEquals("org.alpha|org.gamma", prefs.getString("prefNotifApps", null));

        // Tapping the row body instead of the checkbox area opens SettingsApps, with the package
        // name in the title extra.
        row(screen, "org.beta").findViewById(R.id.appLayout).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingsApps.class.getName(), started.getComponent().getClassName());
        assertEquals("org.beta", started.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void selectAllChecksEveryRowAfterARowWasTouchedThenClearsAll() {
        ActivityController<SettingsNotificationApps> controller = start("prefNotifApps", false, false);
        SettingsNotificationApps screen = controller.get();
        ListView list = screen.getListView();
        View box = row(screen, "org.beta").findViewById(R.id.appCheckBoxLayout);
        click(box);
        // Unchecked again and select-all tapped before the list lays out (which drops the unchecked
        // entry from getCheckedItemPositions): nothing is checked, so select-all must check all.
        box.performClick();

        // The first select-all tap checks every row and the second clears them all, so pausing
        // afterwards stores the empty string.
        clickSelectAll(screen);
        assertEquals(list.getCount(), list.getCheckedItemCount());
        clickSelectAll(screen);
        assertEquals(0, list.getCheckedItemCount());
        controller.pause();
        assertEquals("", prefs.getString("prefNotifApps", null));
    }

    @Test
    public void batteryRowsAreProLockedForAFreeUser() {
        // Battery mode lists three rows tagged with the battery actions, and each tap on a row
        // body routes a free user to SettingsOptionsNew.
        SettingsNotificationApps screen = start("prefNotifBat", false, true).get();
        assertEquals(3, screen.getListView().getCount());
        for (String action : new String[] {AodUtils.fullChargingAction, AodUtils.chargingAction, AodUtils.lowBatteryAction}) {
            row(screen, action).findViewById(R.id.appLayout).performClick();
            assertEquals(SettingsOptionsNew.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        // For a free user, clicking the checkbox area of the charging row leaves its position, 1,
        // unchecked.
        row(screen, AodUtils.chargingAction).findViewById(R.id.appCheckBoxLayout).performClick();
        assertFalse(screen.getListView().isItemChecked(1));
    }

    @Test
    public void colourModeOpensTheProScreenForAFreeUserAndThePickerAfterAPurchase() {
        prefs.edit().putString("prefNotifApps", "org.beta").commit();
        SettingsNotificationApps screen = start("prefNotifApps", true, false).get();
        // With only org.beta stored under the key, colour mode lists just that one app.
        assertEquals(1, screen.getListView().getCount());
        View beta = row(screen, "org.beta").findViewById(R.id.appLayout);
        beta.performClick();
        assertEquals(SettingsOptionsNew.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        ProPurchase.buy();
        // The same row view is tapped again after buying and now opens the picker, so the purchase
        // is checked at tap time and not when the screen was built.
        beta.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int red = screen.getResources().getIntArray(R.array.ledColors)[0];
        swatch(red).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Picking the first ledColors entry stores it under a key ending in the package name, and
        // afterwards no swatch of that colour can be found.
        assertEquals(red, prefs.getInt("prefGlowScreenDefaultColor_org.beta", 0));
        assertNull(swatch(red));
    }
}
