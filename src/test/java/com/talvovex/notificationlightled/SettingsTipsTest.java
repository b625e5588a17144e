/*
 * Runs the tips screen, reached from the home screen, together with the two app services as the
 * system would run them. openTips marks the wizard done and follows the home "homeTips" entry into
 * SettingsTips. runOverlay creates and connects OverlayServicePlus and lets its start delay pass.
 * The tests then check the intents, broadcasts and toasts each entry produces. They also check the
 * backup path: settings copied to the clipboard as JSON, then restored from there after a confirm
 * dialog. The services must pick up the restored values while they run. forgetServices clears both
 * MyApp listeners after each test.
 */
package com.talvovex.notificationlightled;

import static com.talvovex.notificationlightled.PreferenceScreens.click;
import static com.talvovex.notificationlightled.PreferenceScreens.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingsTipsTest {

    /**
     * This is the store that copy reads and restore rewrites.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void forgetServices() {
        // Both services register with MyApp through static setters. Clearing them keeps a service
        // from one test out of the next.
        MyApp.setNotifyListener(null);
        MyApp.setScreenListener(null);
    }

    /** A returning user (the wizard done) opens the tips entry on the home screen. */
    private SettingsTips openTips() {
        // With "tut_4" set, the home screen stays open instead of handing on to Tutorial, the way
        // TutorialTest's final test shows. The click on "homeTips" then has a home screen to act
        // on.
        prefs.edit().putBoolean("tut_4", true).commit();
        SettingsHome home = Robolectric.buildActivity(SettingsHome.class).setup().get();
        idle();
        click(home, "homeTips");
        SettingsTips tips = Robolectric.buildActivity(SettingsTips.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        return tips;
    }

    /** The accessibility service as the system runs it: created, connected, its start delay run. */
    private static OverlayServicePlus runOverlay() {
        // Connecting the service and letting 2 s pass runs its start delay, so the overlay is
        // already reacting to broadcasts and preference changes when the test acts.
        OverlayServicePlus overlay = Robolectric.buildService(OverlayServicePlus.class).create().get();
        overlay.onServiceConnected();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return overlay;
    }

    private static Intent next(SettingsTips tips) {
        return shadowOf(tips).getNextStartedActivity();
    }

    private ClipboardManager clipboard() {
        // The clipboard is the only channel between copy and restore, so every test reads and
        // writes it directly.
        return (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Test
    public void entriesStartMailTestGlowBatteryRequestAndLinks() {
        OverlayServicePlus overlay = runOverlay();
        SettingsTips tips = openTips();
        // The list shows 12 entries, and the bloe view is hidden.
        assertEquals(12, tips.getListView().getAdapter().getCount());
        assertEquals(View.GONE, tips.findViewById(R.id.bloe).getVisibility());

        click(tips, "prefSend");
        Intent chooser = next(tips);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The support mail goes out wrapped in a chooser. Its body carries the phone model and a
        // dump of the preferences, which includes the "tut_4=true" set by openTips.
        assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Phone: " + Build.MODEL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("tut_4=true"));

        click(tips, "prefTest");
        // The test entry sends a broadcast rather than starting an activity. The last broadcast
        // sent is the one it produced.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent test = sent.get(sent.size() - 1);
        assertEquals("com.talvovex.notificationlightled.testsetup", test.getAction());
        assertEquals(tips.getPackageName(), test.getStringExtra("pkg"));
        // Only works because runOverlay ran first: the running overlay picks up the test broadcast
        // and adds a notification.
        assertFalse("the overlay answers with a test glow", overlay.notifications.isEmpty());

        click(tips, "prefClose");
        Intent battery = next(tips);
        // "prefClose" asks to exempt this package from battery optimisation, with the package
        // passed as a "package:" URI.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + tips.getPackageName(), battery.getDataString());

        String[][] links = {{"prefSupport", "fb://group/000000000000000"},
                {"prefSupportTranslate", "https://localazy.com/p/example-project"},
                {"prefTheme", "http://apps.samsung.com/theme/ProductDetail.as?appId=minuhome.Starlight.aodonly"},
                {"prefPurchase", "https://support.google.com/googleplay/answer/1050566"}};
        // Each link entry starts a view intent whose data string is exactly the given address.
        for (String[] link : links) {
            click(tips, link[0]);
            assertEquals(link[1], next(tips).getDataString());
        }
        click(tips, "prefFinger");
        assertEquals("com.samsung.android.settings.biometrics.fingerprint.FingerprintEntry",
                next(tips).getComponent().getClassName());
        click(tips, "prefBright");
        assertEquals("com.android.settings.Settings$LockscreenSettingsActivity", next(tips).getComponent().getClassName());
        click(tips, "prefSupportNews");
        // The news entry starts nothing and only shows a toast.
        assertEquals("Coming soon...", ShadowToast.getTextOfLatestToast());

        tips.findViewById(R.id.fb).performClick();
        // Only the prefix of the share address is checked, since the shared URL follows it.
        assertTrue(next(tips).getDataString().startsWith("https://www.facebook.com/sharer/sharer.php?u="));
    }

    private static void agreeToRestore() {
        // Clicks the positive button of the latest dialog, then idles so the restore it starts can
        // finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void copyPutsJsonOnClipboardAndRestoreReadsItBackWithServicesRunning() {
        // These two values are what the copied JSON must carry back.
        prefs.edit().putInt("seekGlowSizeX", 40).putString("prefNotifApps", "com.example.mail").commit();
        SettingsTips tips = openTips();

        click(tips, "prefCopy");
        assertEquals("Settings copied to clipboard!", ShadowToast.getTextOfLatestToast());
        // Gson reads untyped JSON numbers as Double, so the stored int 40 comes back as 40.0.
        Map backup = new Gson().fromJson(clipboard().getPrimaryClip().getItemAt(0).getText().toString(), Map.class);
        assertEquals(40.0, backup.get("seekGlowSizeX"));
        assertEquals("com.example.mail", backup.get("prefNotifApps"));
        assertEquals(Build.MODEL, backup.get("data_device"));

        // Both services run, as the system runs them, and listen to the preferences during the restore.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The notification listener is created and connected here, so allowedPackages holds its
        // app list before the restore.
        NotificationObserverAodPlus observer = Robolectric.buildService(NotificationObserverAodPlus.class).create().get();
        observer.onListenerConnected();
        OverlayServicePlus overlay = runOverlay();
        assertFalse(observer.allowedPackages.contains("com.example.chat"));
        assertTrue("no test frame yet", overlay.notifications.isEmpty());

        backup.put("seekGlowSizeX", 55);
        backup.put("prefNotifApps", "com.example.chat");
        // Sneaks the "100" flag into the backup to check that a restore does not grant it.
        backup.put("100", true);
        // This key is not in the backup, so its removal shows that restore replaces the whole
        // store instead of merging into it.
        prefs.edit().putBoolean("notInBackup", true).commit();
        // The JSON follows a line of plain text in the clip. The test expects the restore to find
        // the backup anyway.
        clipboard().setPrimaryClip(ClipData.newPlainText("aodn", "Jawo Mo\n" + new Gson().toJson(backup)));
        click(tips, "prefHint");

        // The hint entry opens Tutorial and asks before restoring. The next assertion checks that
        // the value is still 40 at that point.
        assertEquals(Tutorial.class.getName(), shadowOf(tips).getNextStartedActivity().getComponent().getClassName());
        assertEquals("nothing is restored before the user agrees", 40, prefs.getInt("seekGlowSizeX", 0));
        agreeToRestore();
        assertEquals("Backup restored!", ShadowToast.getTextOfLatestToast());
        assertEquals(55, prefs.getInt("seekGlowSizeX", 0));
        // "notInBackup" was set before the restore and is gone afterwards, so the restore does not
        // keep keys the backup lacks.
        assertFalse(prefs.contains("notInBackup"));
        assertFalse("a backup grants no pro", prefs.getBoolean("100", false));
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(info).getMessage().toString().contains("Device: " + Build.MODEL));

        // The services go on: the listener took the restored apps, the overlay answers the next change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After 100 ms the running listener has taken "com.example.chat" from the restored app
        // list, without a restart.
        assertTrue(observer.allowedPackages.contains("com.example.chat"));
        // A change after the restore must still reach the overlay, which answers by showing a test
        // frame.
        prefs.edit().putInt("seekGlowSizeY", 30).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse("a test frame", overlay.notifications.isEmpty());
    }

    @Test
    public void restoreKeepsProAndIgnoresAClipThatIsNoBackup() {
        ProPurchase.buy();
        prefs.edit().putInt("seekGlowSizeX", 40).commit();
        SettingsTips tips = openTips();

        // A clip that is not a backup leaves the stored value at 40, even after the user agrees.
        clipboard().setPrimaryClip(ClipData.newPlainText("note", "not a backup {"));
        click(tips, "prefHint");
        agreeToRestore();
        assertEquals(40, prefs.getInt("seekGlowSizeX", 0));

        // A bare JSON object with no leading text is accepted too. Its 12.0 is stored back as the
        // int 12.
        clipboard().setPrimaryClip(ClipData.newPlainText("aodn", "{\"seekGlowSizeX\":12.0,\"100\":false}"));
        click(tips, "prefHint");
        agreeToRestore();
        assertEquals(12, prefs.getInt("seekGlowSizeX", 0));
        assertTrue("the pro flag stays as it was", prefs.getBoolean("100", false));
    }

    @Test
    public void menuHelpOpensHelpDialogThatClosesWithItsButton() {
        SettingsTips tips = openTips();
        // Rebuilding the menu and idling makes sure the shadow has an options menu before the item
        // is invoked.
        tips.invalidateOptionsMenu();
        idle();
        // The help item is invoked by id 0.
        shadowOf(tips).getOptionsMenu().performIdentifierAction(0, 0);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        assertEquals(tips.getString(R.string.help_title), shadowOf(help).getTitle().toString());
        assertEquals(tips.getString(R.string.help_text), shadowOf(help).getMessage().toString());
        // The help dialog's positive button only closes it.
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(help.isShowing());
    }
}
