/*
 * Checks the older purchase screen, SettingsOptions. Started on its own, it runs its billing flow
 * at once and stays open after a canceled purchase. Once pro is bought, it finishes during
 * creation.
 */
package com.talvovex.notificationlightled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingTestSeam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsOptionsTest {

    @Before
    public void setUp() {
        BillingTestSeam.reset();
    }

    private SettingsOptions start() {
        SettingsOptions screen = Robolectric.buildActivity(SettingsOptions.class).setup().get();
        // The flow starts as the activity comes up. Idling the main looper lets its result, the
        // cancel toast here, arrive before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void startedDirectlyRunsItsOwnFlowAndEndsUnpaid() {
        SettingsOptions screen = start();
        // The screen sells "aod_coffee" on its own. The unpaid result shows the "Purchase
        // Canceled" toast and leaves the "100" flag off.
        assertEquals("aod_coffee null", BillingTestSeam.lastFlow());
        assertEquals("Purchase Canceled", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("100", false));
        assertNull(BillingTestSeam.lastAcknowledged());
        assertFalse(screen.isFinishing());

        // The cutsetting layout acts as the close control.
        screen.findViewById(R.id.cutsetting_layout).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void afterAPurchaseItClosesAtOnce() {
        ProPurchase.buy();
        // Only create() runs. The screen already finishes there once the purchase is recorded,
        // without reaching resume.
        SettingsOptions screen = Robolectric.buildActivity(SettingsOptions.class).create().get();
        assertTrue(screen.isFinishing());
    }
}
