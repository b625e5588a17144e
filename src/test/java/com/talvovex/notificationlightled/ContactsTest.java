/*
 * Checks SettingsNotificationContacts, the contact list for the prefNotifContact key. setUp stores
 * "Ann|Bob" and a red colour for Ann only. Rows are found with AppsTestSupport.withTag, which
 * returns the first view whose tag equals the contact's name. The first test covers the colour
 * dots and the picker behind the purchase; the second covers removal by long press and a name
 * added through a dialog, which is stored when the activity pauses.
 */
package com.talvovex.notificationlightled;

import static com.talvovex.notificationlightled.AppsTestSupport.find;
import static com.talvovex.notificationlightled.AppsTestSupport.swatch;
import static com.talvovex.notificationlightled.AppsTestSupport.withTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Only Ann gets a per-contact colour, so Bob's row shows the default.
        prefs.edit().putString("prefNotifContact", "Ann|Bob").putInt("prefGlowScreenDefaultColor_Ann", Color.RED).commit();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the contact list for prefNotifContact, as SettingsEdgeLightingPreview does. */
    private static ActivityController<SettingsNotificationContacts> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsNotificationContacts.class)
                .putExtra(Intent.EXTRA_TITLE, "prefNotifContact");
        // setup creates, starts and resumes the activity; the following idle runs posted list work
        // before rows are searched.
        ActivityController<SettingsNotificationContacts> controller =
                Robolectric.buildActivity(SettingsNotificationContacts.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * PorterDuffColorFilter equality compares both colour and mode, so a dot tinted with the right
     * colour in another mode still fails.
     */
    private static void assertDot(int color, ImageView dot) {
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP), dot.getColorFilter());
    }

    @Test
    public void listsTheContactsWithTheirColoursAndThePickerChangesOneAfterAPurchase() {
        ActivityController<SettingsNotificationContacts> controller = start();
        SettingsNotificationContacts screen = controller.get();
        View ann = withTag(screen.getListView(), "Ann");
        View bob = withTag(screen.getListView(), "Bob");
        assertEquals("Ann", ((TextView) ann.findViewById(R.id.name)).getText().toString());
        assertDot(Color.RED, (ImageView) ann.findViewById(R.id.color_dot));
        // A contact with no stored colour shows the pref_default_led_color_value resource colour.
        assertDot(screen.getColor(R.color.pref_default_led_color_value), (ImageView) bob.findViewById(R.id.color_dot));

        // The tap goes to color_dot_layout, the dot's container, not to the dot itself.
        bob.findViewById(R.id.color_dot_layout).performClick();
        assertEquals(SettingsOptionsNew.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        ProPurchase.buy();
        bob.findViewById(R.id.color_dot_layout).performClick();
        idle();
        // The fourth entry of default_colors is picked and must be stored under Bob's key.
        int green = screen.getResources().getIntArray(R.array.default_colors)[3];
        swatch(green).performClick();
        idle();
        assertEquals(green, prefs.getInt("prefGlowScreenDefaultColor_Bob", 0));
        // The same row view found before the pick is checked, so the dot must be retinted in
        // place.
        assertDot(green, (ImageView) bob.findViewById(R.id.color_dot));
        assertNull(swatch(green));
    }

    @Test
    public void longPressRemovesAContactAndAddedNamesAreStoredOnPause() {
        ActivityController<SettingsNotificationContacts> controller = start();
        SettingsNotificationContacts screen = controller.get();
        // A long press on Ann's dot layout removes her colour key as well as her row.
        withTag(screen.getListView(), "Ann").findViewById(R.id.color_dot_layout).performLongClick();
        idle();
        assertFalse(prefs.contains("prefGlowScreenDefaultColor_Ann"));

        screen.findViewById(R.id.addContactButton).performClick();
        // The add button shows an AlertDialog; its text field is found by type because it has no
        // tag.
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(add.getWindow().getDecorView(), view -> view instanceof EditText)).setText("Cid");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The stored string is read only after pause, since added names are written then.
        // "Bob|Cid" shows that Ann is gone and Cid is appended at the end.
        controller.pause();
        assertEquals("Bob|Cid", prefs.getString("prefNotifContact", null));
    }
}
