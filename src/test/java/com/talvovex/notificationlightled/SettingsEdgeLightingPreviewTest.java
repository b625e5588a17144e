/*
 * Robolectric tests for the edge-light preview screen, whose card lists sample notification rows
 * and whose settings also switch the message preview that OverlayServicePlus draws. start keeps
 * the ActivityController in a static field so a test can pause the free screen before buying pro
 * and starting another. connectService brings up the real accessibility service on a proxy
 * connection, and post sends one notification through MyApp and waits, so the service's
 * previewSurface visibility can be checked after each change. The free-user test checks the capped
 * timeout and the locked entries, then repeats the steps after ProPurchase.
 */
package com.talvovex.notificationlightled;

import static com.talvovex.notificationlightled.PreferenceScreens.click;
import static com.talvovex.notificationlightled.PreferenceScreens.drainStarted;
import static com.talvovex.notificationlightled.PreferenceScreens.idle;
import static com.talvovex.notificationlightled.PreferenceScreens.nextStarted;
import static com.talvovex.notificationlightled.PreferenceScreens.prefs;
import static com.talvovex.notificationlightled.PreferenceScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.aod.AodUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingsEdgeLightingPreviewTest {

    /**
     * Static so a test can pause the screen from start; each call to start replaces it.
     */
    private static ActivityController<SettingsEdgeLightingPreview> controller;

    private static SettingsEdgeLightingPreview start() {
        controller = Robolectric.buildActivity(SettingsEdgeLightingPreview.class).setup();
        idle();
        return controller.get();
    }

    private static LinearLayout rows(SettingsEdgeLightingPreview screen) {
        // Samples sit in snippet_rows inside cardView4, and each sample and each divider is one
        // child of it.
        return ((CardView) screen.findViewById(R.id.cardView4)).findViewById(R.id.snippet_rows);
    }

    private static String rowTitle(SettingsEdgeLightingPreview screen, int child) {
        return ((TextView) rows(screen).getChildAt(child).findViewById(R.id.snippet_title)).getText().toString();
    }

    @Test
    public void cardShowsTheSamplesAndIsRedrawnWhenAPreviewSettingChanges() {
        SettingsEdgeLightingPreview screen = start();
        CardView card = screen.findViewById(R.id.cardView4);
        // CHANGING transitions are enabled on the card, so its size animates as the rows change.
        assertTrue(card.getLayoutTransition().isTransitionTypeEnabled(LayoutTransition.CHANGING));
        // With no stored count the card shows a single sample, titled with the app's long name.
        assertEquals(1, rows(screen).getChildCount());
        assertEquals(screen.getString(R.string.app_name_long), rowTitle(screen, 0));

        ((SeekBarPreference) screen.findPreference("seekPreviewItems")).setProgress(3);
        // Three samples with a divider between each neighbouring pair make 3 + 2 = 5 children, the
        // last being the newest message.
        idle();
        // Three samples with a divider between each two.
        assertEquals(5, rows(screen).getChildCount());
        assertEquals("New message", rowTitle(screen, 4));

        // The preview styles are one group: choosing "separate" drops the dividers.
        click(screen, "prefStylePrevSeparate");
        assertFalse(((CheckBoxPreference) screen.findPreference("prefStylePrevDivide")).isChecked());
        // The separate style has no dividers, so three samples are exactly three children.
        assertEquals(3, rows(screen).getChildCount());
        // Turning "latest only" off adds the older WhatsApp message.
        click(screen, "prefGlowPrevLatest");
        assertEquals("WhatsApp", rowTitle(screen, 2));
        // Unchecking the only chosen style brings "divide" back.
        click(screen, "prefStylePrevSeparate");
        assertTrue(prefs().getBoolean("prefStylePrevDivide", false));
        // Back on divide, the two dividers return and the card again has five children.
        assertEquals(5, rows(screen).getChildCount());
    }

    /** The edge-light service as the system runs it: created, bound, connected, its start delay run. */
    private static OverlayServicePlus connectService() throws Exception {
        OverlayServicePlus service = Robolectric.buildService(OverlayServicePlus.class).create().get();
        Binder binder = new Binder();
        // The proxy answers asBinder with one fixed Binder and any other call with the default of
        // its return type: zero or false for primitives, read from a fresh one-element array, and
        // null for objects or void.
        IAccessibilityServiceConnection connection = (IAccessibilityServiceConnection) Proxy.newProxyInstance(
                IAccessibilityServiceConnection.class.getClassLoader(), new Class<?>[]{IAccessibilityServiceConnection.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) return binder;
                    Class<?> type = method.getReturnType();
                    return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                });
        // init hands the proxy connection to the service through its client stub, as the system
        // does when it connects an accessibility service.
        IAccessibilityServiceClient.Stub.asInterface(service.onBind(new Intent())).init(connection, 7, new Binder());
        // A second of looper time covers the start delay before the service is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return service;
    }

    private static void post(Context context) {
        AodUtils.GlowSettings entry = new AodUtils.GlowSettings();
        entry.updateExtras("Anna", "Lunch at noon?", true);
        // The entry is posted under this app's own package name with the app's notification icon.
        entry.update("Mail", context.getPackageName(), "Anna", System.currentTimeMillis(), 0xFFF44336, "", false,
                true, R.drawable.ic_notif, "");
        MyApp.showNotifications(new ArrayList<>(List.of(entry)));
        // 600 ms of looper time lets the service handle the posted list before its visibility is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void messagePreviewSwitchesTheServicesBlackLayerPreviewAndContactsOpenTheirList() throws Exception {
        SettingsEdgeLightingPreview screen = start();
        OverlayServicePlus service = connectService();
        try {
            post(screen);
            // With message preview off the posted notification leaves previewSurface GONE.
            assertEquals(View.GONE, service.previewSurface.getVisibility());

            click(screen, "prefMessagePreview");
            assertTrue(prefs().getBoolean("prefMessagePreview", false));
            post(screen);
            assertEquals(View.VISIBLE, service.previewSurface.getVisibility());
            // Turning the preview off hides the surface at once, without a new post.
            click(screen, "prefMessagePreview");
            assertEquals(View.GONE, service.previewSurface.getVisibility());
        } finally {
            // Both MyApp listeners are cleared even when an assertion fails, so nothing set while
            // the service ran stays registered for later tests.
            MyApp.setNotifyListener(null);
            MyApp.setScreenListener(null);
        }

        drainStarted();
        click(screen, "prefGlowContactColor");
        Intent contacts = nextStarted();
        // On this screen the contact entry opens SettingsNotificationContacts, whereas the colour
        // screen opens SettingsNotificationContactOrder.
        assertEquals(SettingsNotificationContacts.class.getName(), contacts.getComponent().getClassName());
        assertEquals("prefNotifContact", contacts.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void freeUserPreviewTimeoutIsCappedAndLockedEntriesOpenTheProScreen() {
        SettingsEdgeLightingPreview screen = start();
        SeekBarPreferenceCustom timeout = (SeekBarPreferenceCustom) screen.findPreference("seekPreviewTimeout");
        // A free user starts with a timeout count of 10.
        assertEquals(10, prefs().getInt("seekPreviewTimeoutCount", 0));
        drainStarted();
        // Called directly with fromUser true; for a free user step 3 opens the pro screen, and
        // both the stored timeout and the bar fall back to 1 while the count stays 10.
        timeout.onProgressChanged(null, 3, true);
        idle();
        assertEquals(SettingsOptionsNew.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(1, prefs().getInt("seekPreviewTimeout", 0));
        assertEquals(10, prefs().getInt("seekPreviewTimeoutCount", 0));
        assertEquals(1, timeout.getProgress());

        for (String key : new String[]{"prefGlowPrevLeft", "prefGlowPrevText", "prefGlowPrevTime"}) {
            assertFalse(screen.findPreference(key).isEnabled());
            tap(screen, key);
            assertEquals(SettingsOptionsNew.class.getName(), nextStarted().getComponent().getClassName());
        }

        controller.pause();
        ProPurchase.buy();
        drainStarted();
        screen = start();
        assertTrue(screen.findPreference("prefGlowPrevLeft").isEnabled());
        timeout = (SeekBarPreferenceCustom) screen.findPreference("seekPreviewTimeout");
        timeout.onProgressChanged(null, 3, true);
        idle();
        // After the purchase the same step 3 opens nothing and stores a count of 20.
        assertNull(nextStarted());
        assertEquals(20, prefs().getInt("seekPreviewTimeoutCount", 0));
        // A long preview warns once about the battery.
        timeout.onProgressChanged(null, 10, true);
        idle();
        // Step 10 shows the battery warning toast.
        assertEquals(screen.getString(R.string.alert_notif_preview_delay), ShadowToast.getTextOfLatestToast());
    }
}
