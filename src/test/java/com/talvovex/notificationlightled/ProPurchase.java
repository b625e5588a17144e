package com.talvovex.notificationlightled;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingTestSeam;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Buys pro the way a user does, for tests of pro-only paths: call {@code ProPurchase.buy()} first in the
 * test, then start the screen under test. It opens SettingsOptionsNew, taps continue and lets the billing
 * stand-in pay (test seam); the app's own listener writes "100" and acknowledges. Never write "100" directly.
 */
public final class ProPurchase {

    private ProPurchase() {
    }

    /** Returns the pro screen the purchase was made on (finished by the app after the acknowledgement). */
    public static SettingsOptionsNew buy() {
        BillingTestSeam.reset();
        BillingTestSeam.payNextFlow(true);
        try {
            SettingsOptionsNew screen = Robolectric.buildActivity(SettingsOptionsNew.class).setup().get();
            screen.findViewById(R.id.continue_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (!PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .getBoolean("100", false)) {
                throw new AssertionError("the pro purchase did not go through");
            }
            return screen;
        } finally {
            BillingTestSeam.payNextFlow(false);
        }
    }
}
