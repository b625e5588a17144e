/*
 * Robolectric tests that start the accessibility overlay service the way the system would, then
 * drive it through MyApp's static calls (preview requests and shown, updated or cleared
 * notifications) and through preference edits. They check the attached windows, layout params,
 * pulse animator and paint colour. connect() is the shared setup: it creates the service, binds
 * it, hands its client stub a proxy connection that records each call in connectionCalls, then
 * advances the looper one second. idle() moves time in frame-sized steps so animations progress as
 * on a device. Screen-off tests reset DisplayStateHelper's static display, switch the shadow
 * display off and broadcast ACTION_SCREEN_OFF before posting notifications.
 */
package com.talvovex.notificationlightled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.aod.AodUtils;
import app.aod.DisplayStateHelper;

import com.talvovex.notificationlightled.customclass.GlowAnimator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The edge-light service as the system runs it: created, bound and connected through its client
 * interface, its one-second start delay run on the main looper; then driven through MyApp.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayServicePlusTest {
    /**
     * Opaque ARGB colours; assertions compare them through rgb(), so the paint's alpha never
     * affects a check.
     */
    private static final int PINK = 0xFFE91E63, RED = 0xFFF44336, BLUE = 0xFF2196F3;
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Method names the service calls on the proxied connection, in call order; the last test looks
     * for disableSelf here.
     */
    private final List<String> connectionCalls = new ArrayList<>();

    @Before
    public void framesFollowTheClock() {
        // frames only when the clock moves (see idle), else they run back to back and a glow ends at once
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void forgetService() {
        // The listeners are static on MyApp, so clearing them keeps a later test's MyApp calls
        // from reaching a service built by an earlier test.
        MyApp.setNotifyListener(null);
        MyApp.setScreenListener(null);
    }

    private OverlayServicePlus connect() throws Exception {
        // create() runs only onCreate; the service gets no connection until init below.
        OverlayServicePlus service = Robolectric.buildService(OverlayServicePlus.class).create().get();
        Binder binder = new Binder();
        // The proxy answers every call: it records the name, returns the binder for asBinder, and
        // otherwise returns the zero value of a primitive return type or null.
        IAccessibilityServiceConnection connection = (IAccessibilityServiceConnection) Proxy.newProxyInstance(
                IAccessibilityServiceConnection.class.getClassLoader(), new Class<?>[]{IAccessibilityServiceConnection.class},
                (proxy, method, args) -> {
                    connectionCalls.add(method.getName());
                    if (method.getName().equals("asBinder")) return binder;
                    Class<?> type = method.getReturnType();
                    // A one-element primitive array holds that type's default (0 for int, false
                    // for boolean); void is excluded because no array of void can be made.
                    return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                });
        // onBind's binder is wrapped as the client interface, and init(connection, id, window
        // token) connects the service as the system does.
        IAccessibilityServiceClient.Stub.asInterface(service.onBind(new Intent())).init(connection, 7, new Binder());
        // Runs the looper past the delayed start, in frame steps, before a test drives the
        // service.
        idle(1000);
        return service;
    }

    /** Runs the main looper for a while, one animation frame after the other. */
    private static void idle(long millis) {
        // For 100 ms this runs six 16 ms steps and a last 4 ms step, so the paused choreographer
        // gets one frame per step.
        for (long step; millis > 0; millis -= step) {
            step = Math.min(16, millis);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
    }

    private static List<View> windows(OverlayServicePlus service) {
        // The shadow window manager lists the views currently added, which shows whether an
        // overlay layout is attached.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static void displayOff() {
        // Set to null before the shadow display's state changes, so the helper sees the display as
        // off.
        ReflectionHelpers.setStaticField(DisplayStateHelper.class, "defaultDisplay", null);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
    }

    /** An entry as the notification listener makes it. */
    private AodUtils.GlowSettings entry(String app, String title, String text, int color, boolean glowAllowed) {
        AodUtils.GlowSettings entry = new AodUtils.GlowSettings();
        entry.updateExtras(title, text, true);
        // Posted five minutes before now, which is why the card is expected to read "5 minutes
        // ago"; glowAllowed decides whether this entry may light the glow.
        entry.update(app, context.getPackageName(), title, System.currentTimeMillis() - 5 * 60000, color, "", false,
                glowAllowed, R.drawable.ic_pref_lock, "");
        return entry;
    }

    private static int rgb(int color) {
        // PINK 0xFFE91E63 gives 0xE91E63.
        return color & 0xFFFFFF;
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void testFrameShowsEachStyleWithTheChosenAnimationAndStopsWhenTheScreenLeaves() throws Exception {
        // commit() writes synchronously, so the service reads these values when it starts in
        // connect().
        prefs.edit().putInt("prefGlowScreenDefaultColor", PINK).putBoolean("prefStyleEdge", true)
                .putBoolean("prefAnimShot", true).commit();
        OverlayServicePlus service = connect();
        assertTrue(windows(service).containsAll(Arrays.asList(service.glowLayout, service.previewLayout)));

        // Modes pair with the styles below by index; -1 and 3 both expect the screen style and
        // screenParams.
        int[] modes = {-1, 1, 2, 3, 4};
        String[] styles = {"screen", "cam", "dot", "screen", "finger"};
        for (int i = 0; i < modes.length; i++) {
            MyApp.requestPreview(modes[i]);
            idle(100);
            WindowManager.LayoutParams[] params =
                    {service.screenParams, service.camParams, service.dotParams, service.screenParams, service.fingerParams};
            assertEquals(styles[i], service.styleName);
            assertTrue(windows(service).contains(service.glowLayout));
            // assertSame: the glow layout must carry exactly that style's params object, not an
            // equal copy.
            assertSame(params[i], service.glowLayout.getLayoutParams());
            assertEquals(View.VISIBLE, service.glowLayout.getVisibility());
            assertTrue(service.pulseAnimator.isRunning());
            // prefAnimShot restarts each round (the default pulse reverses) and runs in the test entry's colour
            assertEquals(ValueAnimator.RESTART, service.pulseAnimator.getRepeatMode());
            assertEquals(rgb(PINK), rgb(service.primaryPaint.getColor()));
        }

        // Clearing notifications must stop the pulse and hide the glow layout, not just change its
        // colour.
        MyApp.hideNotifications();
        idle(100);
        assertFalse(service.pulseAnimator.isRunning());
        assertEquals(View.GONE, service.glowLayout.getVisibility());
    }

    @Test
    public void notificationsLightTheGlowInTheirColourAndShowTheirCardOnTheBlackLayer() throws Exception {
        // With cycling on and latest off, the glow starts in the first entry's colour (RED) and
        // later moves to the second (BLUE).
        prefs.edit().putBoolean("prefGlowScreen", true).putBoolean("prefMessagePreview", true)
                .putBoolean("prefGlowColorCycle", true).putBoolean("prefGlowColorLatest", false).commit();
        OverlayServicePlus service = connect();
        // Display off plus the broadcast put the service in its screen-off state, where posted
        // notifications glow and the card layer shows.
        displayOff();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);

        // The entries are passed in a mutable ArrayList, the type MyApp's listener receives.
        MyApp.showNotifications(new ArrayList<>(Arrays.asList(entry("Mail", "Anna", "Lunch at noon?", RED, true),
                entry("Chat", "Ben", "On my way", BLUE, true))));
        // 600 ms lets the glow start and the card be measured and laid out, so its height is above
        // zero.
        idle(600);
        assertTrue(service.pulseAnimator.isRunning());
        assertEquals(rgb(RED), rgb(service.primaryPaint.getColor()));
        assertEquals(View.VISIBLE, service.previewLayout.getVisibility());
        assertEquals(OverlayServicePlus.OverlayMode.UPDATE, service.overlayMode);
        View card = service.notificationCard;
        assertTrue(card.getHeight() > 0);
        assertEquals("Mail", text(card, R.id.snippet_app));
        assertEquals("Anna", text(card, R.id.snippet_title));
        assertEquals("Lunch at noon?", text(card, R.id.snippet_text));
        assertEquals("5 minutes ago", text(card, R.id.snippet_time));
        assertNotNull(((ImageView) card.findViewById(R.id.snippet_icon)).getDrawable());
        // colour cycling moves on to the next entry's colour after a full pulse
        idle(2000);
        assertEquals(rgb(BLUE), rgb(service.primaryPaint.getColor()));

        // An update, not a new post: the card already on screen is refilled from the remaining
        // entry.
        MyApp.updateNotifications(new ArrayList<>(Arrays.asList(entry("Chat", "Ben", "On my way", BLUE, true))));
        idle(10);
        assertEquals("Ben", text(card, R.id.snippet_title));

        // A single entry whose glow is not allowed must switch the glow off and hide its layout.
        MyApp.showNotifications(new ArrayList<>(Arrays.asList(entry("Chat", "Ben", "Here", BLUE, false))));
        idle(600);
        assertFalse(service.pulseAnimator.isRunning());
        assertEquals(View.GONE, service.glowLayout.getVisibility());
    }

    @Test
    public void afterAFreeUserOpensEdgeLightingAGlowRunsOnceForTheTimeoutWithoutBursts() throws Exception {
        // Opening the edge-lighting screen as a free user stores zero repeat and pause counts,
        // which the checks below rely on.
        PreferenceScreens.start(SettingsEdgeLighting.class);
        assertEquals(0, prefs.getInt("seekGlowTimeoutRepeatCount", -1));
        assertEquals(0, prefs.getInt("seekGlowTimeoutPauseCount", -1));
        prefs.edit().putBoolean("prefGlowScreen", true).commit();
        OverlayServicePlus service = connect();
        displayOff();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);

        MyApp.showNotifications(new ArrayList<>(Arrays.asList(entry("Mail", "Anna", "Lunch at noon?", RED, true))));
        idle(600);
        GlowAnimator glow = service.pulseAnimator;
        // Each second the same animator must still run: a restart would swap the instance, and a
        // pause burst would stop it.
        for (int second = 1; second <= 20; second++) {
            idle(1000);
            assertSame(glow, service.pulseAnimator);
            assertTrue("glow off at " + second + " s", glow.isRunning());
        }
    }

    @Test
    public void withTheDisplayOffItOpensAppScreenWhoseReportsShowAndHideTheBlackLayer() throws Exception {
        // A glow timeout of 5 s, short enough that its end falls inside the 5500 ms idle below.
        prefs.edit().putBoolean("prefGlowScreen", true).putInt("seekGlowTimeoutAllCount", 5).commit();
        OverlayServicePlus service = connect();
        displayOff();

        MyApp.showNotifications(new ArrayList<>(Arrays.asList(entry("Mail", "Anna", "Hi", RED, true))));
        idle(10);
        Intent opened = null;
        // Drains every started activity and keeps the last one, which must be the black AppScreen.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            opened = next;
        assertEquals(AppScreen.class.getName(), opened.getComponent().getClassName());
        // endTime is on the elapsedRealtime clock and must match the service's own end time.
        assertEquals(service.endTimeMillis, opened.getLongExtra("endTime", 0));
        assertTrue(service.endTimeMillis > SystemClock.elapsedRealtime());
        assertEquals(View.VISIBLE, service.previewLayout.getVisibility());

        // a tap dismisses the black screen: the layer goes and the screen is woken
        ActivityController<AppScreen> screen = Robolectric.buildActivity(AppScreen.class, opened).setup();
        assertTrue(service.aodActive);
        ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertFalse(service.aodActive);
        assertEquals(View.GONE, service.previewLayout.getVisibility());
        // The wake lock held after the tap is what turns the screen back on.
        assertTrue(service.unlockWakeLock.isHeld());
        screen.pause().stop().destroy();

        // shown again, the glow's end (5 s, 6 pulses of 0.9 s) sends hideblack and locks; the screen's stop hides the layer
        screen = Robolectric.buildActivity(AppScreen.class, opened).setup();
        assertEquals(View.VISIBLE, service.previewLayout.getVisibility());
        idle(5500);
        // The hideblack broadcast is the first one sent, and it makes the screen finish itself.
        assertEquals("com.talvovex.notificationlightled.hideblack",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(screen.get().isFinishing());
        // The lock-screen global action is performed exactly once.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(service).getGlobalActionsPerformed());
        screen.pause().stop().destroy();
        // Gives the service 300 ms to handle the screen's stop before the layer is checked.
        idle(300);
        assertFalse(service.aodActive);
        assertEquals(View.GONE, service.previewLayout.getVisibility());
    }

    @Test
    public void settingsChangesStopRerunOrDisableTheService() throws Exception {
        // No preferences set, so the service runs with its defaults.
        OverlayServicePlus service = connect();
        MyApp.requestPreview(1);
        idle(100);
        assertTrue(service.pulseAnimator.isRunning());

        // Checked with no idle, so the service must react inside the preference-change callback
        // itself.
        prefs.edit().putBoolean("prefAlwaysOn", false).apply();
        assertFalse(service.pulseAnimator.isRunning());
        assertEquals(View.GONE, service.glowLayout.getVisibility());

        // The width before the change; with seekGlowSizeX 40 a camera width W must become exactly
        // W + 40.
        int width = service.camParams.width;
        prefs.edit().putInt("seekGlowSizeX", 40).apply();
        // The size change reruns the running preview, so the pulse is expected to run again.
        idle(100);
        assertTrue(service.pulseAnimator.isRunning());
        assertEquals(width + 40, service.glowLayout.getLayoutParams().width);

        assertFalse(connectionCalls.contains("disableSelf"));
        // With both the glow and the message preview off, the service disables itself through the
        // connection, seen in the recorded calls.
        prefs.edit().putBoolean("prefGlowScreen", false).putBoolean("prefMessagePreview", false).apply();
        assertTrue(connectionCalls.contains("disableSelf"));
    }
}
