/*
 * Robolectric tests for the edge-light animation chooser, whose checkboxes are expected to act as
 * one group with a single animation stored as true. PreferenceScreens helpers start the screen,
 * click or tap preferences, name the next started screen and collect preview requests through a
 * Frame; chosen cross-checks each stored flag against its checkbox. The second test buys pro
 * through ProPurchase before opening the screen, because locked animations cannot be chosen by a
 * free user.
 */
package com.talvovex.notificationlightled;

import static com.talvovex.notificationlightled.PreferenceScreens.click;
import static com.talvovex.notificationlightled.PreferenceScreens.frame;
import static com.talvovex.notificationlightled.PreferenceScreens.nextScreen;
import static com.talvovex.notificationlightled.PreferenceScreens.prefs;
import static com.talvovex.notificationlightled.PreferenceScreens.start;
import static com.talvovex.notificationlightled.PreferenceScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsEdgeLightingAnimTest {

    /** The animations OverlayServicePlus.startAnimation draws. */
    private static final String[] ANIMATIONS = {"prefAnimPulse", "prefAnimShot", "prefAnimZoom", "prefAnimZoomRing",
            "prefAnimBeat", "prefAnimOnOff", "prefAnimMidEco", "prefAnimMid", "prefAnimRotate", "prefAnimSwirl",
            "prefAnimSwirlSplit", "prefAnimShimmer", "prefAnimGravity", "prefAnimFlash"};

    @After
    public void noFrame() {
        // Clears the MyApp notify listener after each test so a listener set during one test does
        // not keep receiving calls in the next.
        MyApp.setNotifyListener(null);
    }

    /**
     * Fails on the first animation whose checkbox and stored value differ, labelled with its key;
     * absent keys read as false, so the returned list holds only the keys stored as true.
     */
    private static List<String> chosen(SettingsEdgeLightingAnim screen) {
        List<String> on = new ArrayList<>();
        for (String key : ANIMATIONS) {
            boolean stored = prefs().getBoolean(key, false);
            assertEquals(key, stored, ((CheckBoxPreference) screen.findPreference(key)).isChecked());
            if (stored) on.add(key);
        }
        return on;
    }

    @Test
    public void choosingAnAnimationUnchecksTheOthersShowsItAndLockedOnesOpenThePro() {
        PreferenceScreens.Frame frame = frame();
        SettingsEdgeLightingAnim screen = start(SettingsEdgeLightingAnim.class);
        for (String key : ANIMATIONS) assertNotNull(key, screen.findPreference(key));
        // With nothing stored the screen starts with Pulse as the only chosen animation.
        assertEquals(Arrays.asList("prefAnimPulse"), chosen(screen));

        // Cleared so only the click below is counted: choosing Rotate is expected to ask for
        // exactly one preview, with mode -1.
        frame.previews.clear();
        click(screen, "prefAnimRotate");
        assertEquals(Arrays.asList("prefAnimRotate"), chosen(screen));
        assertEquals(Arrays.asList(-1), frame.previews);
        // Unchecking the chosen one brings Pulse back.
        click(screen, "prefAnimRotate");
        assertEquals(Arrays.asList("prefAnimPulse"), chosen(screen));

        // Shot and Mid are disabled for a free user, yet a tap on their row still opens
        // SettingsOptionsNew and leaves Pulse chosen.
        for (String key : new String[]{"prefAnimShot", "prefAnimMid"}) {
            assertFalse(screen.findPreference(key).isEnabled());
            tap(screen, key);
            assertEquals("SettingsOptionsNew", nextScreen(screen));
        }
        assertEquals(Arrays.asList("prefAnimPulse"), chosen(screen));
    }

    @Test
    public void proUserMidAnimationsAskForTheVerticalPosition() {
        // Bought before the screen is built, as ProPurchase requires for screens under test.
        ProPurchase.buy();
        PreferenceScreens.Frame frame = frame();
        SettingsEdgeLightingAnim screen = start(SettingsEdgeLightingAnim.class);
        frame.previews.clear();
        click(screen, "prefAnimMidEco");
        assertEquals(Arrays.asList("prefAnimMidEco"), chosen(screen));
        // Choosing a Mid animation opens a list dialog for its vertical position; item 1 stores
        // prefAnimMidVert as false, and two previews with mode -1 are expected in all.
        AlertDialog position = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(position.isShowing());
        shadowOf(position).clickOnItem(1);
        assertFalse(prefs().getBoolean("prefAnimMidVert", true));
        assertEquals(Arrays.asList(-1, -1), frame.previews);

        // Choosing another animation after a Mid one still leaves only the new one set.
        click(screen, "prefAnimShimmer");
        assertEquals(Arrays.asList("prefAnimShimmer"), chosen(screen));
    }
}
