/*
 * Starts the home settings screen as a returning user and checks its title, the master switch and
 * the rows that launch each section. The start helper stores tut_4 before building the activity,
 * then idles the main looper so that posted work finishes before any assertion.
 */
package com.talvovex.notificationlightled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingsHomeTest {

    private SettingsHome start() {
        // A returning user: the first-run wizard (Tutorial) has ended.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("tut_4", true).commit();
        // setup runs the activity through create, start and resume, so the list is built when the
        // helper returns.
        SettingsHome home = Robolectric.buildActivity(SettingsHome.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void showsTitleSwitchAndEntriesThatOpenTheirScreens() {
        SettingsHome home = start();
        assertEquals("Notification Light LED", home.getTitle().toString());
        assertTrue(home.findPreference("prefAlwaysOn") instanceof SwitchPreference);

        ListView list = home.getListView();
        String[] screens = {"SettingsGeneral", "SettingsNotification", "SettingsEdgeLighting",
                "SettingsTips", "SettingsOptionsNew"};
        // The list holds the master switch at position 0 followed by one row per screen, so row i
        // + 1 opens screens[i].
        assertEquals(1 + screens.length, list.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            shadowOf(list).performItemClick(i + 1);
            Intent started = shadowOf(home).getNextStartedActivity();
            // Each launched class sits in the app package, so the expected name is the package
            // name plus the simple name.
            assertEquals(home.getPackageName() + "." + screens[i], started.getComponent().getClassName());
        }
    }

    @Test
    public void masterSwitchStoresPrefAlwaysOn() {
        SettingsHome home = start();
        // Clicking row 0 twice turns the flag on and then off; each read uses the opposite
        // default, so every assertion proves a write.
        shadowOf(home.getListView()).performItemClick(0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("prefAlwaysOn", false));
        shadowOf(home.getListView()).performItemClick(0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("prefAlwaysOn", true));
    }
}
