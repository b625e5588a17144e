/*
 * Robolectric tests of AodUtils: the rating dialog and what its buttons start, the confirmation
 * dialog for an intent, adding this app's accessibility service to the secure setting, and the
 * order in which glow colours are looked up. Results are checked through dialogs, started intents,
 * toasts and the app's default preferences.
 */
package com.talvovex.notificationlightled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import app.aod.AodUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AodUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Idling the main looper runs anything the dialog posted before the latest dialog is fetched.
     */
    private AlertDialog rate(Activity activity) {
        AodUtils.showRatingDialog(activity, activity, true);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Makes a fake activity of the package answer ACTION_VIEW for the scheme in the DEFAULT
     * category, so that an implicit view intent with that scheme resolves to it.
     */
    private void addViewer(String scheme, String pkg) throws Exception {
        ComponentName viewer = new ComponentName(pkg, pkg + ".View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void ratingDialogShowsStarsTipsAndOpensStoreOrFeedback() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With activity checks on, a start that no activity resolves throws, so the web and store
        // cases below depend on the viewers that addViewer adds.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With two stars stored, the new dialog shows 2 and offers the tips button, whose click
        // starts SettingsTips.
        prefs.edit().putInt("prefRatingValue", 2).commit();
        AlertDialog dialog = rate(activity);
        RatingBar stars = dialog.findViewById(R.id.ratingBar);
        View tips = dialog.findViewById(R.id.tips_btn);
        assertEquals(2f, stars.getRating(), 0f);
        assertEquals(View.VISIBLE, tips.getVisibility());
        tips.performClick();
        assertEquals(SettingsTips.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        dialog = rate(activity);
        // The rating is still 2, so yes shows the feedback link as a toast and stores mRate205.
        dialog.findViewById(R.id.yes_btn).performClick();
        assertEquals(context.getString(R.string.feedbackLink), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("mRate205", false));

        // Five stars: with no store app the web page opens; with one, the market page.
        addViewer("http", "com.example.browser");
        dialog = rate(activity);
        stars = dialog.findViewById(R.id.ratingBar);
        // Setting five stars writes prefRatingValue at once and hides the tips button.
        stars.setRating(5);
        assertEquals(5, prefs.getInt("prefRatingValue", 0));
        assertEquals(View.GONE, dialog.findViewById(R.id.tips_btn).getVisibility());
        dialog.findViewById(R.id.yes_btn).performClick();
        // Only the http viewer exists at this point, so the web page is what starts.
        assertEquals("http", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        addViewer("market", "com.android.vending");
        // The new dialog takes its five stars from the stored value, so a tap on yes alone now
        // opens the market page for this package.
        rate(activity).findViewById(R.id.yes_btn).performClick();
        assertEquals(Uri.parse("market://details?id=" + context.getPackageName()),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void confirmDialogShowsTitleAndTextAndStartsTheIntentForResult() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        AodUtils.showConfirmDialog(activity, activity, "Glance mode", "Allow writing settings", intent);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Glance mode", shadowOf(dialog).getTitle().toString());
        assertEquals("Allow writing settings", shadowOf(dialog).getMessage().toString());
        assertEquals(R.style.FadeAnim, dialog.getWindow().getAttributes().windowAnimations);
        TextView confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.btnConfirm), confirm.getText().toString());
        confirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirm button starts the intent for a result with request code 123 and closes the
        // dialog.
        assertEquals(123, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void accessibilityServiceIsAddedOnceAndGlowColorsFollowTheirRules() {
        String key = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES;
        String entry = context.getPackageName() + "/" + OverlayServicePlus.class.getName();
        // With the setting empty, the first call writes this app's package/class entry on its own.
        AodUtils.enableAccessibilityService(context);
        assertEquals(entry, Settings.Secure.getString(context.getContentResolver(), key));
        // With another service already in the list, the entry is appended after a colon, and the
        // second call adds no duplicate.
        Settings.Secure.putString(context.getContentResolver(), key, "a.b/a.b.Other");
        AodUtils.enableAccessibilityService(context);
        AodUtils.enableAccessibilityService(context);
        assertEquals("a.b/a.b.Other:" + entry, Settings.Secure.getString(context.getContentResolver(), key));

        String wa = "com.whatsapp";
        // With nothing stored, WhatsApp glows in lx_color.
        assertEquals(context.getColor(R.color.lx_color), AodUtils.getGlowColor(context, wa, prefs, "chat"));
        // A stored global default then replaces lx_color, checked here for the group_chat channel.
        prefs.edit().putInt("prefGlowScreenDefaultColor", 0xFF000001).commit();
        assertEquals(0xFF000001, AodUtils.getGlowColor(context, wa, prefs, "group_chat"));
        prefs.edit().putInt("prefGlowScreenDefaultColor_" + wa, 0xFF000002)
                .putInt("prefGlowScreenDefaultColor_" + wa + "_group", 0xFF000003)
                .putInt("prefGlowScreenDefaultColor_" + wa + "_silent", 0xFF000004).commit();
        // Per-app keys: channel chat takes the plain key, group_chat the _group key and
        // silent_chat the _silent key.
        assertEquals(0xFF000002, AodUtils.getGlowColor(context, wa, prefs, "chat"));
        assertEquals(0xFF000003, AodUtils.getGlowColor(context, wa, prefs, "group_chat"));
        assertEquals(0xFF000004, AodUtils.getGlowColor(context, wa, prefs, "silent_chat"));
        // Another package has no keys of its own, so it falls back to the global default.
        assertEquals(0xFF000001, AodUtils.getGlowColor(context, "com.example.other", prefs, "group_chat"));

        // With icon colours on, an app without its own colour glows in its icon's main colour.
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        shadowOf(context.getPackageManager()).setApplicationIcon("com.example.red", new BitmapDrawable(context.getResources(), icon));
        prefs.edit().putBoolean("prefGlowScreenColor", true).commit();
        // With icon colours on, an all-red 48x48 icon and an empty channel give exactly Color.RED.
        assertEquals(Color.RED, AodUtils.getGlowColor(context, "com.example.red", prefs, ""));
    }
}
