/*
 * Checks the reorderable contact list opened for the prefNotifContact key, whose value is a
 * pipe-separated list of names. setUp stores "Ann|Bob|Cid" in the default shared preferences and
 * starts SettingsNotificationContactOrder with that key passed as EXTRA_TITLE. The tests then
 * drag, long-press or tap rows of the RecyclerView and read the stored string back. The screen
 * writes to the same preferences that the assertions read.
 */
package com.talvovex.notificationlightled;

import static com.talvovex.notificationlightled.AppsTestSupport.swatch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactOrderTest {

    private SharedPreferences prefs;
    private SettingsNotificationContactOrder screen;
    private RecyclerView list;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes at once, so the list is stored before the activity reads it during setup.
        prefs.edit().putString("prefNotifContact", "Ann|Bob|Cid").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsNotificationContactOrder.class)
                .putExtra(Intent.EXTRA_TITLE, "prefNotifContact");
        screen = Robolectric.buildActivity(SettingsNotificationContactOrder.class, intent).setup().get();
        idle();
        list = screen.findViewById(R.id.contactListView);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Every event of one gesture shares the same down time. Each event is recycled after dispatch,
     * and the looper is idled so the list's posted drag work runs before the next event.
     */
    private void touch(long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    @Test
    public void aRowDraggedByItsHandleMovesAndTheOrderIsStored() {
        View ann = row(0);
        View handle = ann.findViewById(R.id.drag_handle);
        // The handle's centre in list coordinates is the row's offset plus the handle's offset
        // inside the row.
        float x = ann.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = ann.getTop() + handle.getTop() + handle.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        // Six even moves end 1.5 row heights lower; with 100 px rows they land 25, 50, up to 150
        // px below the start. The assertions expect that distance to put Ann below Bob but not
        // below Cid.
        for (int step = 1; step <= 6; step++) {
            touch(down, MotionEvent.ACTION_MOVE, x, y + ann.getHeight() * 1.5f * step / 6);
        }
        touch(down, MotionEvent.ACTION_UP, x, y + ann.getHeight() * 1.5f);
        assertEquals("Bob|Ann|Cid", prefs.getString("prefNotifContact", null));
        assertEquals("Ann", ((TextView) row(1).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void aLongPressRemovesTheRow() {
        // A long press on Bob's row removes him from both the stored string and the adapter.
        row(1).performLongClick();
        idle();
        assertEquals("Ann|Cid", prefs.getString("prefNotifContact", null));
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void aTapOpensTheProScreenForAFreeUserAndThePickerAfterAPurchase() {
        // Without a purchase, a tap starts SettingsOptionsNew rather than opening the picker.
        row(2).performClick();
        assertEquals(SettingsOptionsNew.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        ProPurchase.buy();
        row(2).performClick();
        idle();
        // The sixth default colour is stored under prefGlowScreenDefaultColor_ followed by the
        // contact's name, and the picker must close after the pick.
        int blue = screen.getResources().getIntArray(R.array.default_colors)[5];
        swatch(blue).performClick();
        idle();
        assertEquals(blue, prefs.getInt("prefGlowScreenDefaultColor_Cid", 0));
        assertNull(swatch(blue));
    }
}
