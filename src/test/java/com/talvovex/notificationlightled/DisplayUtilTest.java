/*
 * Checks DisplayUtil's cutout scaling and its preview card filling on a 360x640 dp mdpi
 * configuration, where one dp is one pixel. Cutout edges are stored in preferences together with
 * the resolution they were measured at, and getCutoutRect rescales them to the current screen.
 * fillPreviewCard receives three GlowSettings and the preview preferences, and the test checks how
 * many rows it builds and which parts of each row show.
 */
package com.talvovex.notificationlightled;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

import app.aod.AodUtils;

import com.talvovex.notificationlightled.customclass.DisplayUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The cutout the cam glow sits on, and the card rows as the preview settings say. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class DisplayUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void cutoutIsScaledFromTheResolutionItWasStoredAtAndEmptyWhenNoneWas() {
        // At mdpi the screen resolution equals the dp size, 360x640.
        assertEquals(new Point(360, 640), DisplayUtil.getScreenResolution(context));
        // With no cutout preferences stored, the result is an empty rect.
        assertEquals(new Rect(), DisplayUtil.getCutoutRect(context, prefs, false));

        prefs.edit().putInt("pref_cutout_left", 300).putInt("pref_cutout_top", 0).putInt("pref_cutout_right", 420)
                .putInt("pref_cutout_bottom", 96).putInt("pref_cutout_res_width", 720)
                .putInt("pref_cutout_res_height", 1280).commit();
        // Measured at 720x1280, the cutout scales by 0.5 on both axes: 300 becomes 150, 420
        // becomes 210 and 96 becomes 48.
        assertEquals(new Rect(150, 0, 210, 48), DisplayUtil.getCutoutRect(context, prefs, false));
        // the fingerprint rects are given upside down (top below bottom) and stay so
        assertEquals(new Rect(0, 320, 60, 240), DisplayUtil.scaleRect(context, new Rect(0, 1280, 240, 960), new Point(1440, 2560)));
    }

    @Test
    public void cardShowsAtMostMaxItemsRowsWithTheirPartsAsThePreviewSettingsSay() {
        // Turning prefGlowPrevText off hides the text line of every row.
        prefs.edit().putBoolean("prefGlowPrevText", false).commit();
        CardView card = (CardView) LayoutInflater.from(context).inflate(R.layout.notification_snippet, null);
        AodUtils.GlowSettings first = new AodUtils.GlowSettings(), second = new AodUtils.GlowSettings(),
                third = new AodUtils.GlowSettings();
        first.updateExtras("Anna", "Lunch?", true);
        // The first entry's post time of 0 leaves its row with no time shown; the second uses the
        // current time, so its time shows.
        first.update("Mail", context.getPackageName(), "", 0L, 0xFFF44336, "", false, true, -1, "");
        second.updateExtras("Ben", "Here", true);
        second.update("Chat", context.getPackageName(), "", System.currentTimeMillis(), 0xFF2196F3, "", false, true, -1, "");
        third.updateExtras("Cleo", "", true);

        // Three entries go in, but only two rows come out, with one divider between them.
        DisplayUtil.fillPreviewCard(card, context, prefs, Arrays.asList(first, second, third), 360, 240, 2, 3);
        ViewGroup rows = card.findViewById(R.id.snippet_rows);
        assertEquals(3, rows.getChildCount()); // row, divider, row
        View row = rows.getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.snippet_text).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.snippet_time).getVisibility()); // no post time
        assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.snippet_time).getVisibility());
        // The card's width is set to the first size passed in, 360.
        assertEquals(360, card.getWidth());
    }
}
