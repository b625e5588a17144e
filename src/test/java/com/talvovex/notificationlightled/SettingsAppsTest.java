/*
 * Robolectric tests for SettingsApps, the screen for one package's settings, which it gets as a
 * package name in Intent.EXTRA_TITLE. setUp installs two packages, start builds the screen for one
 * of them and drains the main looper, and tap clicks rows of the screen's list so the screen's own
 * click handling runs. Each test then reads the default shared preferences, where every per-app
 * setting is kept under its setting name, an underscore and the package name.
 */
package com.talvovex.notificationlightled;

import static com.talvovex.notificationlightled.AppsTestSupport.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsAppsTest {

    /**
     * The same store the screen reads and writes, so tests can seed it before start and check it
     * after each tap.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The label given here is what the screen is expected to show as its title, as the first
        // test checks with Alpha.
        installApp("org.alpha", "Alpha");
        installApp("com.whatsapp", "WhatsApp");
    }

    private SettingsApps start(String packageName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsApps.class)
                .putExtra(Intent.EXTRA_TITLE, packageName);
        // setup() runs the activity through create, start, resume and visible, and idling then
        // runs any work the screen posted, so its preferences are bound before the test reads
        // them.
        SettingsApps screen = Robolectric.buildActivity(SettingsApps.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Taps the row of the preference with this key in the screen's list. */
    private static void tap(SettingsApps screen, String key) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by the key of the adapter item, which is cast to Preference, so
            // every row of the list must hold a preference.
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                shadowOf(list).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A key with no row fails the test here rather than doing nothing, so a preference the
        // screen left out cannot pass unnoticed.
        throw new AssertionError("no row " + key);
    }

    @Test
    public void showsAndStoresThePerAppSettingsOfItsPackage() {
        // The global value is seeded first so the test can check that the per-app switch for
        // org.alpha starts unchecked from it.
        prefs.edit().putBoolean("prefIgnoreUnlocked", false).commit();
        SettingsApps screen = start("org.alpha");
        assertEquals("Alpha", screen.getTitle().toString());
        assertTrue(((SwitchPreference) screen.findPreference("prefAllowGlow_org.alpha")).isChecked());
        assertTrue(((SwitchPreference) screen.findPreference("prefAllowText_org.alpha")).isChecked());
        assertFalse(((SwitchPreference) screen.findPreference("prefIgnoreUnlocked_org.alpha")).isChecked());
        assertFalse(((SwitchPreference) screen.findPreference("prefIgnorePersistent_org.alpha")).isChecked());
        // org.alpha gets no channel options; the test expects them only for the other installed
        // package.
        assertNull(screen.findPreference("prefChannelGroup_org.alpha"));

        tap(screen, "prefAllowGlow_org.alpha");
        tap(screen, "prefIgnorePersistent_org.alpha");
        assertFalse(prefs.getBoolean("prefAllowGlow_org.alpha", true));
        assertTrue(prefs.getBoolean("prefIgnorePersistent_org.alpha", false));
        // prefAllowText was never tapped, so no key for it exists yet: only switches that were
        // changed get written.
        assertFalse(prefs.contains("prefAllowText_org.alpha"));

        // A second screen for the same package reads the stored false back, so the value outlives
        // the first screen.
        SettingsApps again = start("org.alpha");
        assertFalse(((SwitchPreference) again.findPreference("prefAllowGlow_org.alpha")).isChecked());
    }

    @Test
    public void whatsAppGetsChannelOptions() {
        SettingsApps screen = start("com.whatsapp");
        // The silent-channel switch starts checked and the group and person switches are read with
        // a default of true, so a single tap on each stores false.
        assertTrue(((SwitchPreference) screen.findPreference("prefChannelSilent_com.whatsapp")).isChecked());
        tap(screen, "prefChannelGroup_com.whatsapp");
        assertFalse(prefs.getBoolean("prefChannelGroup_com.whatsapp", true));
        tap(screen, "prefChannelPerson_com.whatsapp");
        assertFalse(prefs.getBoolean("prefChannelPerson_com.whatsapp", true));
    }

    @Test
    public void resetRemovesThePackagesOwnSettingsAndCloses() {
        // Both keys are seeded for org.alpha; the reset is expected to remove the first and keep
        // the second.
        prefs.edit().putBoolean("prefAllowGlow_org.alpha", false).putBoolean("prefChannelGroup_org.alpha", false).commit();
        SettingsApps screen = start("org.alpha");
        tap(screen, "resetApp");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button of the confirmation dialog runs the reset, and idling lets what it
        // posts finish before the preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("prefAllowGlow_org.alpha"));
        assertTrue(prefs.contains("prefChannelGroup_org.alpha"));
        assertTrue(screen.isFinishing());
    }
}
