/*
 * Drives the edge-lighting style screen under Robolectric and checks that its style checkboxes
 * behave as two radio groups, one for the unlocked screen and one for the lock screen, by reading
 * the stored booleans back through checked. Each test gets a frame from PreferenceScreens before
 * start, and its previews list collects the values the screen sends while the clicks run. Tests
 * clear that list just before the step they check. The free-user test also walks the edge-position
 * dialog and the locked rows, while the pro test calls ProPurchase.buy before opening the screen.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsEdgeLightingStyleTest {

    /**
     * Resets the app-wide notify listener held statically by MyApp after each test, so nothing set
     * up in one test carries into the next.
     */
    @After
    public void noFrame() {
        MyApp.setNotifyListener(null);
    }

    /** The one checked style of a group, read as the service reads it. */
    private static String checked(String... keys) {
        String on = null;
        for (String key : keys) {
            if (prefs().getBoolean(key, false)) {
                // Fails as soon as a second key of the group reads true, so a group with two
                // checked styles can never pass; with cutout and edge both stored true, the
                // assertion fails on edge.
                assertEquals("one style only", null, on);
                on = key;
            }
        }
        // Null when no key in the group is stored true, because each read defaults to false.
        return on;
    }

    /**
     * The lock group has a finger style where the unlocked group has a disabled style; checked
     * scans every key, so the order inside each array does not matter.
     */
    private static final String[] UNLOCKED = {"prefStyleCutout", "prefStyleEdge", "prefStyleDot", "prefStyleDisabled"};
    private static final String[] LOCK_SCREEN = {"prefStyleCutoutLock", "prefStyleEdgeLock", "prefStyleDotLock", "prefStyleFingerLock"};

    @Test
    public void stylesActAsTwoRadioGroupsShowTheirFrameAndStoreTheEdges() {
        PreferenceScreens.Frame frame = frame();
        SettingsEdgeLightingStyle screen = start(SettingsEdgeLightingStyle.class);
        // Opening the screen alone sends exactly one value, -1, to the frame, and the cutout
        // styles are what both groups start with.
        assertEquals(Arrays.asList(-1), frame.previews);
        assertEquals("prefStyleCutout", checked(UNLOCKED));
        assertEquals("prefStyleCutoutLock", checked(LOCK_SCREEN));

        // Cleared so the next comparison holds only what the edge click sends.
        frame.previews.clear();
        click(screen, "prefStyleEdge");
        assertEquals("prefStyleEdge", checked(UNLOCKED));
        assertFalse(((CheckBoxPreference) screen.findPreference("prefStyleCutout")).isChecked());
        // Picking edge unchecks cutout in the same group, sends 3 to the frame and opens a dialog
        // listing the edge positions.
        assertEquals(Arrays.asList(3), frame.previews);
        AlertDialog edges = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(edges.isShowing());
        // Items 0 and 3 toggle the top and right edges off. Both are read back with true as the
        // default, so a false proves that each click wrote its key. Each toggle also sends -1,
        // which gives the sequence 3, -1, -1.
        shadowOf(edges).clickOnItem(0);
        shadowOf(edges).clickOnItem(3);
        assertFalse(prefs().getBoolean("prefStyleEdgePosTop", true));
        assertFalse(prefs().getBoolean("prefStyleEdgePosRight", true));
        assertEquals(Arrays.asList(3, -1, -1), frame.previews);

        // Turning the only style off leaves "no light" checked.
        click(screen, "prefStyleEdge");
        // Unchecking the only checked style falls back to prefStyleDisabled instead of leaving the
        // group empty.
        assertEquals("prefStyleDisabled", checked(UNLOCKED));
        frame.previews.clear();
        click(screen, "prefStyleCutout");
        assertEquals("prefStyleCutout", checked(UNLOCKED));
        assertEquals(Arrays.asList(1), frame.previews);

        frame.previews.clear();
        click(screen, "prefStyleEdgeLock");
        assertEquals("prefStyleEdgeLock", checked(LOCK_SCREEN));
        // Edge sends 3 in the lock group as well. Unchecking it falls back to the cutout lock
        // style, because the lock group has no disabled style.
        assertEquals(Arrays.asList(3), frame.previews);
        click(screen, "prefStyleEdgeLock");
        assertEquals("prefStyleCutoutLock", checked(LOCK_SCREEN));

        // Dot and finger are pro styles.
        for (String key : new String[]{"prefStyleDot", "prefStyleDotLock", "prefStyleFingerLock"}) {
            // Each locked row is disabled, yet a tap still reaches it and leads to
            // SettingsOptionsNew, and the lock selection checked after the loop stays unchanged.
            assertFalse(screen.findPreference(key).isEnabled());
            tap(screen, key);
            assertEquals("SettingsOptionsNew", nextScreen(screen));
        }
        assertEquals("prefStyleCutoutLock", checked(LOCK_SCREEN));
    }

    @Test
    public void proUserPicksTheDotAndFingerStyles() {
        ProPurchase.buy();
        PreferenceScreens.Frame frame = frame();
        SettingsEdgeLightingStyle screen = start(SettingsEdgeLightingStyle.class);
        frame.previews.clear();
        click(screen, "prefStyleDot");
        assertEquals("prefStyleDot", checked(UNLOCKED));
        click(screen, "prefStyleFingerLock");
        assertEquals("prefStyleFingerLock", checked(LOCK_SCREEN));
        assertEquals(screen.getString(R.string.pref_fingerprint_desc), ShadowToast.getTextOfLatestToast());
        click(screen, "prefStyleDotLock");
        assertEquals("prefStyleDotLock", checked(LOCK_SCREEN));
        // Dot sends 2 in either group and finger sends 4, which gives 2, 4, 2 for dot, finger, dot
        // lock; the finger pick also shows the fingerprint hint as a toast.
        assertEquals(Arrays.asList(2, 4, 2), frame.previews);
    }
}
