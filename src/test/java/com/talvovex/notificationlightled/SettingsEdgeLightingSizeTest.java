/*
 * Robolectric tests for the edge-light size screen, whose categories follow the styles stored by
 * SettingsEdgeLightingStyle and whose seek bars redraw the frame preview. Each category, such as
 * cam, tune, dot, edge or finger, is present only when the stored styles call for it, and
 * assertRange reads the min and max fields of a SeekBarPreferenceManual bar. Tests seed shared
 * preferences or set styles on the style screen before starting the size screen, and collect
 * preview requests through the Frame from PreferenceScreens.
 */
package com.talvovex.notificationlightled;

import static com.talvovex.notificationlightled.PreferenceScreens.click;
import static com.talvovex.notificationlightled.PreferenceScreens.frame;
import static com.talvovex.notificationlightled.PreferenceScreens.nextScreen;
import static com.talvovex.notificationlightled.PreferenceScreens.prefs;
import static com.talvovex.notificationlightled.PreferenceScreens.slide;
import static com.talvovex.notificationlightled.PreferenceScreens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsEdgeLightingSizeTest {

    @After
    public void noFrame() {
        // Clears the MyApp notify listener so one test's listener does not outlast it.
        MyApp.setNotifyListener(null);
    }

    private static void assertRange(SettingsEdgeLightingSize screen, String key, int min, int max) {
        SeekBarPreferenceManual bar = (SeekBarPreferenceManual) screen.findPreference(key);
        // Both bounds are compared as one list, so a failure shows min and max together, labelled
        // with the key.
        assertEquals(key, Arrays.asList(min, max), Arrays.asList(bar.min, bar.max));
    }

    @Test
    public void categoriesFollowTheStylesChosenOnTheStyleScreen() {
        ActivityController<SettingsEdgeLightingStyle> style = Robolectric.buildActivity(SettingsEdgeLightingStyle.class).setup();
        click(style.get(), "prefStyleEdge");
        // Choosing the edge style opens a list dialog, and item 0 is picked before the lock-screen
        // edge style is also clicked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        click(style.get(), "prefStyleEdgeLock");
        click(style.get(), "prefGlowSize");
        assertEquals("SettingsEdgeLightingSize", nextScreen(style.get()));
        // The style screen is paused and stopped so only the size screen is active when it reads
        // the stored styles.
        style.pause().stop();

        SettingsEdgeLightingSize screen = start(SettingsEdgeLightingSize.class);
        PreferenceGroup edge = (PreferenceGroup) screen.findPreference("edge");
        assertNotNull(edge.findPreference("seekGlowWidthScreen"));
        assertNotNull(edge.findPreference("seekGlowEdgeScreen"));
        // With an edge left out the screen is not scaled.
        assertNull(edge.findPreference("seekGlowScaleScreen"));
        // Only the edge category is present: cam, tune, dot and finger are all absent.
        for (String gone : new String[]{"cam", "tune", "dot", "finger"}) assertNull(gone, screen.findPreference(gone));
    }

    @Test
    public void cutoutBarsTakeTheirRangesFromTheScreenResetToZeroAndShowTheFrame() {
        // Nonzero cutout values are stored first so the reset below has something to clear.
        prefs().edit().putInt("seekGlowOffX", 40).putInt("seekGlowSizeY", -30).commit();
        PreferenceScreens.Frame frame = frame();
        SettingsEdgeLightingSize screen = start(SettingsEdgeLightingSize.class);
        // With no style stored the cutout tuning category shows, while dot, finger and edge do
        // not.
        for (String gone : new String[]{"dot", "finger", "edge"}) assertNull(gone, screen.findPreference(gone));
        assertEquals("Size - Camera cutout fine tuning", screen.findPreference("tune").getTitle().toString());
        // Robolectric's screen is 320 x 470 px: the shorter side is 320.
        assertRange(screen, "seekGlowOffX", -160, 160);
        // The bounds work out from the 320 px side with integer division: 320 / 2 = 160, 320 / 3 =
        // 106 and 320 / 5 = 64.
        assertRange(screen, "seekGlowOffY", -106, 106);
        assertRange(screen, "seekGlowSizeX", -64, 106);
        assertRange(screen, "seekGlowSizeY", -64, 160);

        // Reset sets all four cutout bars to 0, both in the preferences and on the bars
        // themselves.
        click(screen, "reset");
        for (String key : new String[]{"seekGlowOffX", "seekGlowOffY", "seekGlowSizeX", "seekGlowSizeY"}) {
            assertEquals(key, 0, prefs().getInt(key, 99));
            assertEquals(key, 0, ((SeekBarPreferenceManual) screen.findPreference(key)).getProgress());
        }

        frame.previews.clear();
        slide(screen, "seekGlowWidthCam", 70);
        slide(screen, "seekGlowScaleCam", 20);
        click(screen, "prefTestFrame");
        assertEquals(70, prefs().getInt("seekGlowWidthCam", 0));
        assertEquals(20, prefs().getInt("seekGlowScaleCam", 0));
        // Each slide asks for one preview with mode 1, and the test frame entry then asks for one
        // with mode -1.
        assertEquals(Arrays.asList(1, 1, -1), frame.previews);
    }

    @Test
    public void eachStyleHasTheSettingsTheServiceReadsAndShowsItsFrame() {
        // Turns on the lock-screen dot style, the edge style and the lock-screen finger style, so
        // the dot, edge and finger categories all show.
        prefs().edit().putBoolean("prefStyleDotLock", true).putBoolean("prefStyleEdge", true)
                .putBoolean("prefStyleFingerLock", true).commit();
        PreferenceScreens.Frame frame = frame();
        SettingsEdgeLightingSize screen = start(SettingsEdgeLightingSize.class);
        // The finger position bar also spans 160 each way, half the 320 px side.
        assertRange(screen, "seekGlowYFinger", -160, 160);
        frame.previews.clear();
        // Each row holds a category key, a bar key and a value; the bar must sit in that category,
        // and the slid value must be stored unchanged.
        Object[][] bars = {{"dot", "seekGlowWidthDot", 60}, {"dot", "seekGlowDotScale", 10}, {"dot", "seekGlowDotPos", 80},
                {"dot", "seekGlowYDot", -20}, {"edge", "seekGlowWidthScreen", 60}, {"edge", "seekGlowEdgeScreen", 20},
                {"edge", "seekGlowScaleScreen", -10}, {"finger", "seekGlowWidthFinger", 60}, {"finger", "seekGlowYFinger", 30}};
        for (Object[] bar : bars) {
            String key = (String) bar[1];
            assertNotNull(key, ((PreferenceGroup) screen.findPreference((String) bar[0])).findPreference(key));
            slide(screen, key, (Integer) bar[2]);
            assertEquals(key, bar[2], prefs().getInt(key, 99));
        }
        // One preview per slide, with the mode set by the category: 2 for dot, 3 for edge and 4
        // for finger.
        assertEquals(Arrays.asList(2, 2, 2, 2, 3, 3, 3, 4, 4), frame.previews);
        assertNotNull(((PreferenceGroup) screen.findPreference("dot")).findPreference("pref_dot_move"));
    }
}
