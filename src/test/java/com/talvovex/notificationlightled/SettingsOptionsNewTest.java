package com.talvovex.notificationlightled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import app.aod.AodUtils;

import com.android.billingclient.api.BillingTestSeam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsOptionsNewTest {

    /**
     * Assigned in setUp after the billing reset, so each test reads the one default store.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Clears the recorded flows, acknowledgements and purchase state, so one test's purchase
        // does not show up in the next.
        BillingTestSeam.reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private SettingsOptionsNew start(Intent intent) {
        // The intent may be null, and then the screen starts without extras. Idling the main
        // looper afterwards lets posted billing callbacks, such as the price lookup, run before
        // any assertion.
        SettingsOptionsNew screen = Robolectric.buildActivity(SettingsOptionsNew.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private String text(SettingsOptionsNew screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean marked(SettingsOptionsNew screen, int id) {
        // Two drawables from the same resource share a ConstantState. Comparing by reference
        // therefore tells whether the layout's background is the selected-plan drawable.
        return screen.findViewById(id).getBackground().getConstantState()
                == screen.getDrawable(R.drawable.pro_plan_selected).getConstantState();
    }

    private void continueAndIdle(SettingsOptionsNew screen) {
        // Idling after the click lets the billing flow and its result callback finish before
        // lastFlow is read.
        screen.findViewById(R.id.continue_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensFromHomeAndLockedEntryShowsAndStoresTheThreePlansPricesWeeklyPreselectedTapMarksAndCloseFinishes() {
        SettingsHome home = Robolectric.buildActivity(SettingsHome.class).setup().get();
        // Item 5 of the home list opens the pro screen.
        shadowOf(home.getListView()).performItemClick(5);
        assertEquals(SettingsOptionsNew.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The locked-entry path. It reaches the same SettingsOptionsNew activity, and that intent
        // is the one used to start the screen.
        AodUtils.openSettings(home, home, "", false);
        Intent fromLock = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsOptionsNew.class.getName(), fromLock.getComponent().getClassName());
        SettingsOptionsNew screen = start(fromLock);

        assertEquals("$1.99 / week", text(screen, R.id.weekly_price_text));
        assertEquals("$19.99 / year", text(screen, R.id.yearly_price_text));
        assertEquals("$9.99", text(screen, R.id.one_time_price_text));
        // All three prices are stored as well as shown, each under its own preference key.
        assertEquals("$1.99 $19.99 $9.99", prefs.getString("prefProPriceWeekly", "") + " "
                + prefs.getString("prefProPriceYearly", "") + " " + prefs.getString("prefProPriceOnetime", ""));
        // Weekly starts out chosen, and its action text is the subscription wording.
        assertTrue(marked(screen, R.id.weekly_option_layout));
        assertFalse(marked(screen, R.id.one_time_option_layout));
        String subscription = screen.getString(R.string.pro_action_subscription);
        assertEquals(subscription, text(screen, R.id.action_text));

        // Choosing one plan unmarks the others. The action text switches to the one-time wording
        // for the one-time plan and back to the subscription wording for yearly.
        screen.findViewById(R.id.one_time_option_layout).performClick();
        assertTrue(marked(screen, R.id.one_time_option_layout));
        assertFalse(marked(screen, R.id.weekly_option_layout));
        assertEquals(screen.getString(R.string.pro_action_onetime), text(screen, R.id.action_text));
        screen.findViewById(R.id.yearly_option_layout).performClick();
        assertTrue(marked(screen, R.id.yearly_option_layout));
        assertEquals(subscription, text(screen, R.id.action_text));

        // The close icon finishes the screen without buying anything.
        screen.findViewById(R.id.close_icon).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void continueRunsTheChosenPlansFlowAndEndsUnpaid() {
        // With a null intent, weekly is the default choice, so the first Continue runs the weekly
        // flow.
        SettingsOptionsNew screen = start(null);
        continueAndIdle(screen);
        // Each lastFlow string pairs a product id with a second part. That part is null for the
        // one-time products ("aod_onetime", "aod_coffee").
        assertEquals("sub_weekly sub_weekly:weekly", BillingTestSeam.lastFlow());
        screen.findViewById(R.id.yearly_option_layout).performClick();
        continueAndIdle(screen);
        assertEquals("sub_yearly sub_yearly:base", BillingTestSeam.lastFlow());
        screen.findViewById(R.id.one_time_option_layout).performClick();
        continueAndIdle(screen);
        assertEquals("aod_onetime null", BillingTestSeam.lastFlow());

        // None of the three flows pays, so the pro flag stays off, nothing is acknowledged and the
        // screen stays open.
        assertFalse(prefs.getBoolean("100", false));
        assertNull(BillingTestSeam.lastAcknowledged());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void discountShowsTheDiscountPriceAndSellsTheDiscountProduct() {
        // The isDiscount extra replaces the one-time price and product with the discount ones.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsOptionsNew.class)
                .putExtra("isDiscount", true);
        SettingsOptionsNew screen = start(intent);
        assertEquals("$4.99", text(screen, R.id.one_time_price_text));
        screen.findViewById(R.id.one_time_option_layout).performClick();
        continueAndIdle(screen);
        assertEquals("aod_coffee null", BillingTestSeam.lastFlow());
        assertFalse(prefs.getBoolean("100", false));
    }

    @Test
    public void paidPurchaseSetsProAcknowledgesAndCloses() {
        assertFalse(prefs.getBoolean("100", false));
        // ProPurchase.buy returns the purchase screen after a paid run.
        SettingsOptionsNew screen = ProPurchase.buy();
        assertTrue(prefs.getBoolean("100", false));
        // The acknowledged token is the paid purchase's token. The non-null check keeps the
        // equality from passing with two nulls.
        assertEquals(BillingTestSeam.paidToken(), BillingTestSeam.lastAcknowledged());
        assertTrue(BillingTestSeam.paidToken() != null);
        assertTrue(screen.isFinishing());
    }
}
