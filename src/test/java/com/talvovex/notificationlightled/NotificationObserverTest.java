/*
 * Runs NotificationObserverAodPlus as a created service, told by hand that its listener is
 * connected and the interruption filter is ALL, and watches what it passes to MyApp's
 * NotifyListener. post registers each StatusBarNotification as active on the shadow and then calls
 * onNotificationPosted. The tests also send battery, screen and DND changes, and idle moves the
 * main looper clock so delayed work runs. setUp lists APP alone, enables prefAlwaysOn, installs
 * APP under the label "Chat" and leaves a sticky discharging battery state at 50 percent.
 */
package com.talvovex.notificationlightled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import app.aod.AodUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

/** The notification listener run as the system runs it, watched through MyApp's NotifyListener. */
@RunWith(RobolectricTestRunner.class)
public class NotificationObserverTest {

    private static final String APP = "com.example.chat";
    private Context context;
    private SharedPreferences prefs;
    /**
     * Each element is the list argument of one listener call, so the last element is the newest
     * state.
     */
    private final List<ArrayList> posted = new ArrayList<>();
    private final List<ArrayList> updated = new ArrayList<>();
    /**
     * Counts onNotificationsCleared calls across the whole test.
     */
    private int cleared;
    /**
     * Pre-incremented in post, so ids start at 1 and every notification in a test gets its own
     * key.
     */
    private int nextId;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("prefAlwaysOn", true).putString("prefNotifApps", APP).commit();
        PackageInfo info = new PackageInfo();
        info.packageName = APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = APP;
        info.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(context.getPackageManager()).installPackage(info);
        // The system's sticky battery state, which the listener reads when it starts.
        context.sendStickyBroadcast(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0));
    }

    @After
    public void tearDown() {
        // MyApp keeps the listener statically; clearing it stops later tests from writing into
        // this instance's lists.
        MyApp.setNotifyListener(null);
    }

    private NotificationObserverAodPlus start() {
        // onCreate runs through create, and onListenerConnected is called directly because the
        // service is only created, not bound.
        NotificationObserverAodPlus service = Robolectric.buildService(NotificationObserverAodPlus.class).create().get();
        service.onListenerConnected();
        service.requestInterruptionFilter(NotificationListenerService.INTERRUPTION_FILTER_ALL);
        // The listener is set after two seconds of idling, so anything the service reports while
        // starting is not recorded.
        idle(2);
        MyApp.setNotifyListener(new MyApp.NotifyListener() {
            public void onNotificationsUpdated(ArrayList list) { updated.add(list); }
            public void onPreviewRequested(int mode) { }
            public void onNotificationsPosted(ArrayList list) { posted.add(list); }
            public void onNotificationsCleared() { cleared++; }
        });
        return service;
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private StatusBarNotification post(NotificationObserverAodPlus service, String pkg, String title, String text, String group, boolean summary) {
        Notification n = new Notification.Builder(context, "chats").setSmallIcon(android.R.drawable.star_on)
                .setContentTitle(title).setContentText(text).setGroup(group).setGroupSummary(summary).build();
        // The arguments are the package, the op package, the id, a null tag, uid 10001, pid 0, the
        // notification, the current user, no group key override and the current time as post time.
        StatusBarNotification s = new StatusBarNotification(pkg, pkg, ++nextId, null, 10001, 0, n,
                Process.myUserHandle(), null, System.currentTimeMillis());
        // Adding to the active list first means the service finds the notification when it reads
        // the active notifications again, for example after DND ends.
        shadowOf(service).addActiveNotification(s);
        service.onNotificationPosted(s);
        return s;
    }

    /**
     * EXTRA_SCALE is 100, so the level is a percentage.
     */
    private static Intent battery(int level, int status, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    /**
     * Asserts that the newest call carried exactly one entry and returns it, cast to GlowSettings.
     */
    private static AodUtils.GlowSettings only(List<ArrayList> calls) {
        ArrayList last = calls.get(calls.size() - 1);
        assertEquals(1, last.size());
        return (AodUtils.GlowSettings) last.get(0);
    }

    private int system(String key) {
        // -1 marks a setting that was never written.
        return Settings.System.getInt(context.getContentResolver(), key, -1);
    }

    @Test
    public void listedAppReachesTheEdgeLightOthersAndSwitchedOffDoNot() {
        prefs.edit().putInt("prefGlowScreenDefaultColor_" + APP, 0xFF112233).commit();
        NotificationObserverAodPlus service = start();
        // A package missing from prefNotifApps causes no posted call.
        post(service, "com.example.other", "Other", "not listed", null, false);
        idle(3);
        assertEquals(0, posted.size());

        post(service, APP, "Ann", "Hello there", null, false);
        idle(3);
        AodUtils.GlowSettings entry = only(posted);
        assertEquals("Chat", entry.appName);
        assertEquals(APP, entry.packageName);
        assertEquals("Ann", entry.title);
        assertEquals("Hello there", entry.text);
        // The entry's colour must match both getGlowColor for APP on the "chats" channel and the
        // per-app colour stored above.
        assertEquals(AodUtils.getGlowColor(context, APP, prefs, "chats"), entry.color);
        assertEquals(0xFF112233, entry.color);

        // After prefAlwaysOn is turned off, the looper runs so the change takes effect before the
        // list is cleared and the next post is checked.
        prefs.edit().putBoolean("prefAlwaysOn", false).commit();
        idle(3);
        posted.clear();
        post(service, APP, "Bob", "Hi", null, false);
        idle(3);
        assertEquals(0, posted.size());
    }

    @Test
    public void whatsAppPersonalChatsSwitchedOffStayDark() {
        // The per-person switch for com.whatsapp is off, and a plain untagged post from it must
        // then produce nothing.
        prefs.edit().putString("prefNotifApps", "com.whatsapp").putBoolean("prefChannelPerson_com.whatsapp", false).commit();
        NotificationObserverAodPlus service = start();
        post(service, "com.whatsapp", "Ann", "Hello", null, false);
        idle(3);
        assertEquals(0, posted.size());
    }

    @Test
    public void removalsUpdateTheListAndTheLastOneClearsIt() {
        NotificationObserverAodPlus service = start();
        StatusBarNotification first = post(service, APP, "Ann", "one", null, false);
        StatusBarNotification second = post(service, APP, "Bob", "two", null, false);
        idle(3);
        // After two posts, the newest posted call lists both entries.
        assertEquals(2, posted.get(posted.size() - 1).size());

        // The notification is cancelled on the shadow before onNotificationRemoved, so a read of
        // active notifications then finds only Bob.
        service.cancelNotification(first.getKey());
        service.onNotificationRemoved(first);
        idle(1);
        assertEquals("Bob", only(updated).title);
        // Removing one of two entries gives an updated call, not a clear; the last removal gives
        // the one clear.
        assertEquals(0, cleared);

        service.cancelNotification(second.getKey());
        service.onNotificationRemoved(second);
        idle(3);
        assertEquals(1, cleared);
    }

    @Test
    public void batteryBroadcastsMakeChargingFullAndLowEntries() {
        prefs.edit().putString("prefNotifBat", AodUtils.chargingAction + "|" + AodUtils.fullChargingAction
                + "|" + AodUtils.lowBatteryAction).commit();
        start();
        // Each row holds the expected packageName (the action string), title and icon resource id,
        // as strings to fit one array.
        String[][] steps = {
                {AodUtils.chargingAction, "Charging", "" + R.drawable.ic_battery_charging_50_black_48dp},
                {AodUtils.fullChargingAction, "Fully charged", "" + R.drawable.ic_battery_full_black_48dp},
                {AodUtils.lowBatteryAction, "Low battery", "" + R.drawable.ic_battery_alert_black_48dp}};
        Intent[] broadcasts = {
                battery(60, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC),
                battery(100, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC),
                battery(12, BatteryManager.BATTERY_STATUS_DISCHARGING, 0)};
        // The broadcasts follow the table's order: 60 percent charging on AC gives "Charging", 100
        // percent full gives "Fully charged", and 12 percent discharging gives "Low battery".
        for (int i = 0; i < steps.length; i++) {
            context.sendStickyBroadcast(broadcasts[i]);
            idle(3);
            AodUtils.GlowSettings entry = only(posted);
            assertEquals(steps[i][0], entry.packageName);
            assertEquals(steps[i][1], entry.title);
            assertEquals(Integer.parseInt(steps[i][2]), entry.iconRes);
        }
    }

    @Test
    public void quietTimesAndDndHoldNotificationsBack() {
        Calendar now = Calendar.getInstance();
        // The quiet window runs from an hour before now to an hour after, in minutes since
        // midnight and wrapping at 1440. At 00:30 the minutes are 30, from is (30 + 1380) % 1440 =
        // 1410 (23:30) and to is 90 (01:30), so now is inside the window.
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int from = (minutes + 1440 - 60) % 1440, to = (minutes + 60) % 1440;
        prefs.edit().putBoolean("prefSleepTimes", true).putInt("prefSleepStartHour", from / 60)
                .putInt("prefSleepStartMin", from % 60).putInt("prefSleepEndHour", to / 60)
                .putInt("prefSleepEndMin", to % 60).commit();
        NotificationObserverAodPlus service = start();
        // Starting the service schedules alarms whose set of actions is exactly the night start
        // and end actions, each set for a future time.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
        HashSet<String> actions = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        }
        assertEquals(new HashSet<>(List.of(service.nightStartAction, service.nightEndAction)), actions);
        post(service, APP, "Ann", "at night", null, false);
        idle(3);
        assertEquals(0, posted.size());

        prefs.edit().putBoolean("prefSleepTimes", false).putBoolean("prefSleepDnd", true).commit();
        // The filter is set on the shadow and the callback is also fired by hand, so what the
        // service reads agrees with what it is told.
        service.requestInterruptionFilter(NotificationListenerService.INTERRUPTION_FILTER_PRIORITY);
        service.onInterruptionFilterChanged(NotificationListenerService.INTERRUPTION_FILTER_PRIORITY);
        post(service, APP, "Bob", "do not disturb", null, false);
        idle(3);
        assertEquals(0, posted.size());

        // When DND ends, what is still active is shown.
        service.requestInterruptionFilter(NotificationListenerService.INTERRUPTION_FILTER_ALL);
        service.onInterruptionFilterChanged(NotificationListenerService.INTERRUPTION_FILTER_ALL);
        idle(3);
        // Both held-back notifications, Ann and Bob, are posted together once the filter is ALL
        // again.
        assertEquals(2, posted.get(posted.size() - 1).size());
    }

    @Test
    public void screenOnAndUnlockClearWhenChosen() {
        NotificationObserverAodPlus service = start();
        post(service, APP, "Ann", "hi", null, false);
        idle(3);
        // With neither clear preference set, screen-on and unlock leave the count at zero.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(3);
        assertEquals(0, cleared);

        prefs.edit().putBoolean("prefClearScreenOn", true).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(3);
        assertEquals(1, cleared);

        // The switch moves clearing from screen-on to unlock; a fresh post gives the unlock
        // something to clear.
        prefs.edit().putBoolean("prefClearScreenOn", false).putBoolean("prefClearUnlock", true).commit();
        post(service, APP, "Bob", "hi", null, false);
        idle(3);
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(3);
        assertEquals(2, cleared);
    }

    @Test
    public void aodModeSwitchesWriteSystemSettings() {
        SensorManager sensors = context.getSystemService(SensorManager.class);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        // Light and gravity sensors are added before start so the service can find them.
        shadowOf(sensors).addSensor(light);
        shadowOf(sensors).addSensor(gravity);
        start();
        // Starting writes 0 to all three system settings.
        assertEquals(0, system("aod_mode"));
        assertEquals(0, system("aod_tap_to_show_mode"));
        assertEquals(0, system("lockscreen_notifications_option"));

        // Turning prefModeTap on sets both tap-to-show and aod_mode to 1; the idle lets the
        // preference change be handled.
        prefs.edit().putBoolean("prefModeTap", true).commit();
        idle(1);
        assertEquals(1, system("aod_tap_to_show_mode"));
        assertEquals(1, system("aod_mode"));

        // Always-on mode keeps aod_mode at 1 and sets tap-to-show back to 0.
        prefs.edit().putBoolean("prefModeTap", false).putBoolean("prefModeAlways", true).commit();
        idle(1);
        assertEquals(0, system("aod_tap_to_show_mode"));
        assertEquals(1, system("aod_mode"));

        // In a pocket (dark, face down) the always-on display is switched off.
        prefs.edit().putBoolean("prefAodPocket", true).commit();
        // The screen goes off and five seconds pass before the sensor events. A light of 0 with
        // gravity along negative z turns aod_mode back to 0.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(5);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{0}).build(), light);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{0, 0, -9.8f}).build(), gravity);
        idle(1);
        assertEquals(0, system("aod_mode"));
    }

    @Test
    public void groupSummaryOfAShownChildIsNotAddedAgain() {
        NotificationObserverAodPlus service = start();
        post(service, APP, "Ann", "child", "g1", false);
        // The summary of group g1 is posted after its child, and only the child's entry must
        // appear.
        post(service, APP, "2 messages", "summary", "g1", true);
        idle(3);
        assertEquals("Ann", only(posted).title);
    }
}
