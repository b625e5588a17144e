/*
 * Keeps a list of notification entries for an always-on display and switches that display through
 * Settings.System values written by writeSetting. A posted notification is filtered by
 * shouldSkipNotification, turned into a title, text and matched contact, merged into
 * pendingNotifications by addNotificationEntry, and then shown after short delays through
 * showGlowRunnable, showAod and flushRunnable. A removed notification starts a full reload from
 * getActiveNotifications. Battery broadcasts, screen events, sleep-hour alarms,
 * interruption-filter changes and pocket detection from the light, gravity and pickup sensors feed
 * the same flow through shared fields such as noNotifications, glowUntil, screenOn, pocketCovered
 * and batteryNotifState. restartAod is the common way out: it rewrites the mode settings,
 * schedules the shown entries to be hidden and cancels pending glow timeouts.
 */
package com.talvovex.notificationlightled;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.aod.AodUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements the notification listener callbacks and SensorEventListener, and registers itself as
 * a preference listener in onCreate. One object therefore receives notification, sensor,
 * preference and broadcast callbacks, and all of them read and write the same fields.
 */
@SuppressLint("NewApi")
public class NotificationObserverAodPlus extends NotificationListenerService implements SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {
    /**
     * Package names that may produce entries, plus the battery pseudo-names taken from
     * prefNotifBat and this app's own package. loadAllowedPackages rebuilds it whenever either
     * preference changes.
     */
    ArrayList allowedPackages;
    /**
     * Set by the listener connection callbacks. loadActiveNotifications returns false while it is
     * false, so a reload before connection counts as having no entries.
     */
    boolean listenerConnected = false;
    /**
     * AodUtils.GlowSettings entries handed to MyApp. queueNotification inserts at the front, so
     * the newest entry comes first. loadActiveNotifications clears the list and rebuilds it.
     */
    ArrayList pendingNotifications = new ArrayList();
    /**
     * Each action string serves both as the action of a scheduled alarm broadcast and as an entry
     * in the receiver's IntentFilter, so the alarm is delivered to ScreenReceiver.
     */
    String nightStartAction = "com.talvovex.notificationlightled.nightstart";
    String nightEndAction = "com.talvovex.notificationlightled.nightend";
    String aodTimeoutAction = "com.talvovex.notificationlightled.aodtimeout";
    /**
     * True while there is nothing to show. isAodSuppressed treats it as suppression.
     * loadActiveNotifications sets it from the size of the list, and resetNotificationState sets
     * it back to true.
     */
    boolean noNotifications = true;
    public String lastKey = "";
    /**
     * Milliseconds that most callbacks hold shortWakeLock. Because the lock is not reference
     * counted, a later acquire replaces the pending timed release, so a short acquire here can cut
     * a longer one that was taken earlier.
     */
    long wakeDuration = 850;
    /**
     * elapsedRealtime deadline read by isGlowActive. The value 0 set by resetNotificationState is
     * always in the past, so the glow counts as inactive.
     */
    long glowUntil = 0;
    /**
     * Posted 200 ms after each queueNotification, and removed before every repost, so a burst of
     * posted notifications leads to a single deadline update and showAod call.
     */
    Runnable showGlowRunnable = new Runnable() {
        @Override
        public void run() {
            glowUntil = computeGlowDeadline();
            noNotifications = false;
            showAod(true, true);
        }
    };
    /**
     * Posted 650 ms after a removal and reposted on each removal, so several removals in a row
     * trigger one reload.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshNotificationState();
        }
    };
    /**
     * True after setPocketState has decided the device is covered. showAod returns early while it
     * is set and prefAodPocket is on, and a pickup trigger clears it.
     */
    boolean pocketCovered = false;
    /**
     * Large starting readings. handleSensorEvents needs light at or below 0 and a negative tilt,
     * so these values can never signal a pocket before real readings arrive.
     */
    float lightLevel = 1000;
    float accelY = 1000;
    float accelZ = 1000;
    /**
     * Result of the latest handleSensorEvents call. pocketRunnable reads the field when it runs
     * rather than a captured value, so the newest reading decides.
     */
    boolean inPocket = false;
    Runnable pocketRunnable = new Runnable() {
        @Override
        public void run() {
            setPocketState(inPocket);
        }
    };
    /**
     * Events counted since resetSensorsRunnable last registered light and gravity. The fourth
     * event unregisters the sensor and is still processed.
     */
    int lightEventCount = 0;
    int gravityEventCount = 0;
    /**
     * Starts a fresh sampling round: clears the counters, restores the large readings and
     * registers light and gravity. setPocketState ends the round by unregistering both.
     */
    Runnable resetSensorsRunnable = new Runnable() {
        @Override
        public void run() {
            lightEventCount = 0;
            gravityEventCount = 0;
            resetSensorThresholds();
            registerSensor(lightSensor);
            registerSensor(gravitySensor);
        }
    };
    /**
     * Sensor type compared in registerSensor and onSensorChanged. Sensors of this type are
     * registered at the normal rate, and all others at the game rate.
     */
    int pickupSensorType = 22;
    /**
     * elapsedRealtime of the last accepted pickup event. onSensorChanged ignores events less than
     * 3000 ms later. Setting it to 0 lets the next event through at once.
     */
    long lastPickupTime = 0;
    private Sensor pickupSensor;
    private Sensor gestureSensor;
    private TriggerEventListener pickupListener = new PickupTriggerListener();
    /**
     * Reacts to a trigger event by treating the device as taken out. Both tilt readings become 0,
     * which is above the -3 and -5 pocket thresholds, and the pickup debounce is cleared. The
     * display is woken only when isAodSuppressed is false, meaning there are entries, DND is not
     * active and it is not inside sleep hours.
     */
    class PickupTriggerListener extends TriggerEventListener {
        @Override
        public void onTrigger(TriggerEvent event) {
            //One shot sensor event fired -> call callback
            Log.i("key_event", "pickupSensor onTrigger: " + event.values);
            pocketCovered = false;
            accelY = 0;
            accelZ = 0;
            lastPickupTime = 0;
            if (!isAodSuppressed()) {
                Log.i("key_event", "wake AOD!!: ");
                // Keeps the CPU running while the work that showAod posts to the handler is still
                // pending.
                shortWakeLock.acquire(wakeDuration);
                showAod(false, false);
            }
        }
    }

    /**
     * Created while the service is constructed, so it is bound to that thread's looper. Every
     * runnable and every writeSetting call below runs there, one at a time.
     */
    Handler handler = new Handler();
    /**
     * Starts true and is then kept up to date by ScreenReceiver. showAod, updatePickupSensor and
     * applyModeSettings check it.
     */
    boolean screenOn = true;
    Sensor lightSensor;
    Sensor gravitySensor;
    /**
     * Uses FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP, so acquiring it turns the screen on. showAod
     * takes it for seekWakeTime seconds, and restartAod releases it.
     */
    PowerManager.WakeLock screenWakeLock;
    private ScreenReceiver screenReceiver;
    AudioManager audioManager;
    SharedPreferences prefs;
    PowerManager powerManager;
    SensorManager sensorManager;
    PendingIntent nightStartIntent;
    PendingIntent nightEndIntent;
    PendingIntent timeoutIntent;
    NotificationManager notificationManager;
    Vibrator vibrator;
    PowerManager.WakeLock shortWakeLock;
    /**
     * Kept apart from shortWakeLock, so the frequent short acquires there do not replace the full
     * glow timeout that scheduleGlowTimeout holds on this lock.
     */
    PowerManager.WakeLock glowWakeLock;
    AlarmManager alarmManager;
    KeyguardManager keyguardManager;
    Context context;
    ArrayList contacts;
    private static final int sdkVersion = Build.VERSION.SDK_INT;
    Sensor proximitySensor;
    /**
     * Names of the Settings.System values that writeSetting writes. Mode changes write aodTapKey
     * before aodModeKey.
     */
    String aodModeKey = "aod_mode";
    String aodTapKey = "aod_tap_to_show_mode";
    String aodStartKey = "aod_mode_start_time";
    String aodEndKey = "aod_mode_end_time";
    String lockscreenOptionKey = "lockscreen_notifications_option";
    String aodCoverKey = "aod_s_view_cover";
    SharedPreferences.Editor editor;
    /**
     * Builds the allowed list from two pipe-separated preferences. The three battery pseudo-names
     * are dropped from prefNotifApps, so they only count when prefNotifBat lists them. For
     * example, prefNotifApps "a|b" with prefNotifBat holding only the charging name gives a, b,
     * the charging name and this package.
     */
    private void loadAllowedPackages() {
        allowedPackages = new ArrayList();
        // String.split takes a regular expression, so the pipe is escaped. An unescaped "|" would
        // split between every character.
        String[] notif = prefs.getString("prefNotifApps", "").split("\\|");
        for (int i = 0; i < notif.length; i++) if (!notif[i].equals(AodUtils.chargingAction) && !notif[i].equals(AodUtils.fullChargingAction) && !notif[i].equals(AodUtils.lowBatteryAction)) allowedPackages.add(notif[i]);
        notif = prefs.getString("prefNotifBat", "").split("\\|");
        for (int i = 0; i < notif.length; i++) allowedPackages.add(notif[i]);
        allowedPackages.add(getPackageName());
        // When no battery pseudo-name is allowed, any battery entry is dropped, and the display is
        // restarted if it is currently suppressed.
        if (!allowedPackages.contains(AodUtils.chargingAction) && !allowedPackages.contains(AodUtils.fullChargingAction) && !allowedPackages.contains(AodUtils.lowBatteryAction)) {
            batteryNotifState = 0;
            if (isAodSuppressed()) restartAod(false, false);
        }
    }
    private void loadContactFilters() {
        contacts = new ArrayList();
        String saved = prefs.getString("prefNotifContact", "none");
        // A saved value of "none" or an empty value leaves the list empty, and getMatchingContact
        // then returns an empty string for every notification.
        if (!saved.equals("none") && !TextUtils.isEmpty(saved)) for (String item : saved.split("\\|")) contacts.add(item);
    }
    /**
     * Posts the write even when the delay is 0, so it runs after the current callback returns.
     * Several writes with the same delay run in the order they were posted, which the mode
     * sequences rely on. Any exception from putInt is printed and the write is dropped.
     */
    private void writeSetting(String name, int value, long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Settings.System.putInt(getContentResolver(), name, value);
                } catch (Exception e) { e.printStackTrace(); }
            }
        }, delay);
    }
    /**
     * Prefixes the sender unless the title and the sender contain one another, or the text already
     * starts with the sender, all compared without case. For example, title "Family", sender "Ann"
     * and text "hi" give "Ann: hi", while title "Ann" gives just "hi".
     */
    public static String buildMessageText(Bundle bundle, String title) {
        String text = bundle.getCharSequence("text", "").toString();
        String sender = bundle.getCharSequence("sender", "").toString();
        if (TextUtils.isEmpty(sender)) sender = "";
        if (TextUtils.isEmpty(text)) text = "";
        if (!title.toLowerCase().contains(sender.toLowerCase()) && !sender.toLowerCase().contains(title.toLowerCase()) && !text.toLowerCase().startsWith(sender.toLowerCase())) return sender + ": " + text;
        return text;
    }
    /**
     * Returns the newest message that names a sender. When none names one, it returns the last
     * message, and it returns null for a null or empty array. Every element is cast to Bundle.
     */
    private static Bundle getLatestSenderBundle(Parcelable[] messages) {
        if (messages == null) return null;
        for (int i = messages.length - 1; i >= 0; i--) {
            Bundle b = (Bundle) messages[i];
            if (!TextUtils.isEmpty(b.getCharSequence("sender"))) return b;
        }
        // Reached only when no message has a sender, so the last message is used without one.
        if (messages.length != 0) return (Bundle) messages[messages.length - 1];
        return null;
    }
    /**
     * Applies only when prefSleepDnd is on. Any filter other than INTERRUPTION_FILTER_ALL, such as
     * priority-only or alarms-only, counts as DND.
     */
    public boolean isDndActive() {
        return prefs.getBoolean("prefSleepDnd", false) && getCurrentInterruptionFilter() != NotificationListenerService.INTERRUPTION_FILTER_ALL;
    }
    public boolean isGroupSummaryNotification(StatusBarNotification s) {
        return s.isGroup() && NotificationCompat.isGroupSummary(s.getNotification());
    }
    boolean isGlowActive() {
        return glowUntil > SystemClock.elapsedRealtime();
    }
    /**
     * Treats a notification as media when it carries a media session, uses one of the two media
     * templates, or comes from a fixed list of package names. Most names must match exactly, and
     * two are matched as substrings.
     */
    public boolean isMediaNotification(StatusBarNotification s) {
        String pName = s.getPackageName() != null ? s.getPackageName() : "";
        Parcelable mediaParcel = s.getNotification().extras.getParcelable("android.mediaSession");
        String template = s.getNotification().extras.getString(Notification.EXTRA_TEMPLATE);
        if (template == null || TextUtils.isEmpty(template)) template = "";
        return mediaParcel != null || template.equals(Notification.MediaStyle.class.getName()) || template.equals(Notification.DecoratedMediaCustomViewStyle.class.getName()) || pName.equals("com.sec.android.app.music") || pName.equals("com.google.android.music") || pName.equals("com.maxmpz.audioplayer") || pName.equals("com.sonyericsson.music") || pName.equals("com.spotify.music") || pName.equals("com.lge.music") || pName.equals("com.android.music") || pName.equals("com.amazon.mp3") || pName.equals("com.google.android.apps.youtube.music") || pName.equals("com.google.android.music") || pName.equals("tunein.player") || pName.equals("deezer.android.app") || pName.contains("com.tbig.") || pName.contains("com.jrtstudio.AnotherMusicPlayer") || pName.equals("com.netflix.mediaclient") || pName.equals("com.htc.music");
    }
    /**
     * Reads the sleep window from four preferences as minutes of the day and checks the current
     * local time against it. The result is false whenever prefSleepTimes is off.
     */
    public boolean isSleepTime() {
        if (prefs.getBoolean("prefSleepTimes", false)) {
            int startHour = prefs.getInt("prefSleepStartHour", 0);
            int startMin = prefs.getInt("prefSleepStartMin", 0);
            int endHour = prefs.getInt("prefSleepEndHour", 0);
            int endMin = prefs.getInt("prefSleepEndMin", 0);
            int start = startHour * 60 + startMin;
            int end = endHour * 60 + endMin;
            Calendar now = Calendar.getInstance();
            int nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            // A start later than the end means the window crosses midnight. For example 22:00 to
            // 07:00 gives start 1320 and end 420, so 23:30 (1410) and 06:00 (360) are inside. Both
            // bounds are exclusive, and equal start and end never match.
            if (start > end) {
                if (nowMin > start || nowMin < end) return true;
            } else if (nowMin < end && nowMin > start) return true;
        }
        return false;
    }
    /**
     * EXTRA_PROGRESS defaults to -1 when absent. The values 0, 1 and 100 are not treated as
     * progress, so 50 counts and 100 does not.
     */
    public boolean isProgressNotification(StatusBarNotification s) {
        int progress = s.getNotification().extras.getInt(Notification.EXTRA_PROGRESS, -1);
        return progress != -1 && progress != 0 && progress != 1 && progress != 100;
    }
    /**
     * Only one package, named in the code, is checked. Its channel id is matched by the substrings
     * "group" and "silent", and a third preference covers channels that contain neither. A false
     * result is passed on as channelBlocked, which marks the entry flagged, and
     * removeTransientEntries then drops it.
     */
    public boolean isChannelAllowed(StatusBarNotification s) {
        if (s.getPackageName().equals("com.whatsapp")) {
            if (!prefs.getBoolean("prefChannelGroup_com.whatsapp", true) && s.getNotification().getChannelId().contains("group")) return false;
            if (!prefs.getBoolean("prefChannelSilent_com.whatsapp", true) && s.getNotification().getChannelId().contains("silent")) return false;
            if (!prefs.getBoolean("prefChannelPerson_com.whatsapp", true) && !s.getNotification().getChannelId().contains("group") && !s.getNotification().getChannelId().contains("silent")) return false;
        }
        return true;
    }
    /**
     * A notification from the same package that the user cannot clear is skipped by
     * shouldSkipNotification, whatever the persistent-notification preferences say.
     */
    public boolean isWhatsAppOngoing(StatusBarNotification s) {
        if (s.getPackageName().equals("com.whatsapp") && !s.isClearable()) return true;
        return false;
    }
    /**
     * getDefaultSensor returns null when the device has no such sensor, so every register and
     * unregister call here checks for null.
     */
    public void registerSensor(Sensor sensor) {
        if (sensor != null) {
            if (sensor.getType() == pickupSensorType) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            } else {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }
    /**
     * Restores large positive readings, so handleSensorEvents cannot detect a pocket from values
     * left over from the previous round.
     */
    public void resetSensorThresholds() {
        accelY = 1000;
        accelZ = 10000;
        lightLevel = 1000;
    }
    /**
     * Acts only when the covered state actually changes. Becoming covered writes the same tap and
     * mode values as applyModeSettings chooses in tap mode or its last branch. Becoming uncovered
     * wakes the display if allowed. In every case the light and gravity sampling round ends.
     */
    public void setPocketState(boolean newCovered) {
        if (newCovered && !pocketCovered) {
            pocketCovered = true;
            // In tap mode, mode is written 0 and then 1 after tap is set. Because the posts share
            // one delay, they run in this order.
            if (prefs.getBoolean("prefModeTap", false)) {
                writeSetting(aodTapKey, 1, 0);
                writeSetting(aodModeKey, 0, 0);
                writeSetting(aodModeKey, 1, 0);
            } else {
                writeSetting(aodTapKey, 0, 0);
                writeSetting(aodModeKey, 0, 0);
            }
        } else if (!newCovered && pocketCovered) {
            pocketCovered = false;
            wakeAodIfAllowed();
        }
        // Runs even when the state did not change, so a round with no transition still stops
        // sampling until resetSensorsRunnable starts the next one.
        unregisterSensor(lightSensor);
        unregisterSensor(gravitySensor);
        resetSensorThresholds();
    }
    /**
     * Cancels the previous pair of alarms first, then sets the next start and end alarms. A time
     * already past today moves to tomorrow. For example, at 23:00 with a window from 22:00 to
     * 07:00, both alarms land tomorrow, at 22:00 and at 07:00.
     */
    public void scheduleNightAlarms() {
        cancelNightAlarms();
        if (prefs.getBoolean("prefSleepTimes", false)) {
            int startHour = prefs.getInt("prefSleepStartHour", 0);
            int startMin = prefs.getInt("prefSleepStartMin", 0);
            int endHour = prefs.getInt("prefSleepEndHour", 0);
            int endMin = prefs.getInt("prefSleepEndMin", 0);
            Calendar startTime = Calendar.getInstance();
            startTime.set(Calendar.HOUR_OF_DAY, startHour);
            startTime.set(Calendar.MINUTE, startMin);
            Calendar endTime = Calendar.getInstance();
            endTime.set(Calendar.HOUR_OF_DAY, endHour);
            endTime.set(Calendar.MINUTE, endMin);
            Calendar now = Calendar.getInstance();
            if (now.after(startTime)) startTime.add(Calendar.DAY_OF_YEAR, 1);
            if (now.after(endTime)) endTime.add(Calendar.DAY_OF_YEAR, 1);
            Intent start = new Intent();
            start.setAction(nightStartAction);
            // Request codes 100 and 200 keep the two PendingIntents distinct, and
            // FLAG_UPDATE_CURRENT reuses an existing intent with the same code.
            nightStartIntent = PendingIntent.getBroadcast(this, 100, start, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // setExactAndAllowWhileIdle also fires in idle mode. Each alarm fires once, so the
            // night-end branch of the receiver calls this method again to set the next pair.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), nightStartIntent);
            Intent end = new Intent();
            end.setAction(nightEndAction);
            nightEndIntent = PendingIntent.getBroadcast(this, 200, end, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endTime.getTimeInMillis(), nightEndIntent);
        }
    }
    /**
     * Cancels earlier timeouts, then keeps the CPU awake for the whole timeout and posts the reset
     * 750 ms before the lock ends, so the reset runs while the lock is still held. For example, a
     * timeout of 120000 ms posts the runnable at 119250 ms.
     */
    public void scheduleGlowTimeout() {
        cancelTimeouts();
        long timeout = getGlowTimeout();
        glowWakeLock.acquire(timeout);
        handler.postDelayed(glowTimeoutRunnable, timeout - 750);
    }
    /**
     * True when there are no entries, DND is active or it is inside sleep hours. The pickup
     * trigger and loadAllowedPackages use it.
     */
    public boolean isAodSuppressed() {
        if (noNotifications) return true;
        if (isDndActive()) return true;
        if (isSleepTime()) return true;
        return false;
    }
    /**
     * Returns without effect when always-on is off, when the device is covered with pocket mode
     * on, during DND or during sleep hours. Otherwise it cancels a pending hide, schedules the
     * flush to MyApp if asked, may turn the screen on and then starts the glow timeout.
     */
    public void showAod(boolean wakeScreen, boolean glows) {
        if (!prefs.getBoolean("prefAlwaysOn", false)) return;
        if (pocketCovered && prefs.getBoolean("prefAodPocket", false)) return;
        if (isDndActive()) return;
        if (isSleepTime()) return;
        // finishRunnable is posted by restartAod. Removing it here keeps an earlier restart from
        // hiding entries that are about to be shown.
        handler.removeCallbacks(finishRunnable);
        if (glows) scheduleFlush();
        // The screen is turned on only when the caller asks, the screen is off and prefWakeScreen
        // is set. The seekWakeTime default of 5 holds it for 5000 ms.
        if (wakeScreen && !screenOn && prefs.getBoolean("prefWakeScreen", false)) screenWakeLock.acquire(prefs.getInt("seekWakeTime", 5) * 1000);
        scheduleGlowTimeout();
    }
    public void unregisterSensor(Sensor sensor) {
        if (sensor != null) sensorManager.unregisterListener(this, sensor);
    }
    /**
     * Battery state shared with loadActiveNotifications. batteryNotifState is 0 for no battery
     * entry, 1 for charging, 2 for full and 3 for low, and it selects the pseudo-entry that a
     * reload puts first.
     */
    boolean aodCharging = false;
    boolean charging = false;
    boolean fullyCharged = false;
    boolean plugged = false;
    int batteryNotifState = 0;
    int lastState = 0;
    long lastPostTime = 0;
    /**
     * Turns a battery intent into one of the four batteryNotifState values. Each branch acts only
     * when the state changes, so repeated broadcasts with the same state do nothing. When the
     * matching entry is ignored while unlocked, the state becomes 0 but the list is still
     * reloaded.
     */
    public void handleBatteryIntent(Intent intent) {
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING;
        fullyCharged = status == BatteryManager.BATTERY_STATUS_FULL;
        // Percentage from EXTRA_LEVEL over EXTRA_SCALE in float, then truncated. For example,
        // level 45 with scale 50 gives 90, and 15 or less counts as low.
        int level = (int) (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100.0F / intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
        boolean low = level <= 15;
        SystemClock.elapsedRealtime();
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        plugged = chargePlug == BatteryManager.BATTERY_PLUGGED_USB || chargePlug == BatteryManager.BATTERY_PLUGGED_AC || chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        // Branch order matters. Charging is tested first, full charge second, and low battery only
        // while unplugged, so a low level while plugged never produces the low entry.
        if (plugged && charging && !fullyCharged && level < 100 && allowedPackages.contains(AodUtils.chargingAction)) {
            if (batteryNotifState != 1) {
                shortWakeLock.acquire(wakeDuration);
                if (!isIgnoredWhenUnlocked(AodUtils.chargingAction)) {
                    batteryNotifState = 1;
                    queueNotification(AodUtils.chargingAction, "", 0, getString(R.string.charging), "", "", false, "", "", R.drawable.ic_battery_charging_50_black_48dp, false);
                } else {
                    batteryNotifState = 0;
                }
                refreshNotificationState();
            }
        } else if (plugged && (fullyCharged || level == 100) && allowedPackages.contains(AodUtils.fullChargingAction)) {
            if (batteryNotifState != 2) {
                shortWakeLock.acquire(wakeDuration);
                if (!isIgnoredWhenUnlocked(AodUtils.fullChargingAction)) {
                    batteryNotifState = 2;
                    queueNotification(AodUtils.fullChargingAction, "", 0, getString(R.string.charged_full), "", "", false, "", "", R.drawable.ic_battery_full_black_48dp, false);
                } else {
                    batteryNotifState = 0;
                }
                refreshNotificationState();
            }
        } else if (!plugged && low && allowedPackages.contains(AodUtils.lowBatteryAction)) {
            if (batteryNotifState != 3) {
                shortWakeLock.acquire(wakeDuration);
                if (!isIgnoredWhenUnlocked(AodUtils.lowBatteryAction)) {
                    batteryNotifState = 3;
                    queueNotification(AodUtils.lowBatteryAction, "", 0, getString(R.string.low_battery_short), "", "", false, "", "", R.drawable.ic_battery_alert_black_48dp, false);
                } else {
                    batteryNotifState = 0;
                }
                refreshNotificationState();
            }
        } else {
            // No battery condition holds. If an entry was shown, it is cleared once and the list
            // is reloaded without it.
            if (batteryNotifState == 0) return;
            shortWakeLock.acquire(wakeDuration);
            batteryNotifState = 0;
            refreshNotificationState();
        }
    }
    /**
     * Sends the current list to MyApp after 50 ms. Unlike scheduleFlush, earlier posts are not
     * removed, so each call produces its own update.
     */
    public void flushNotificationsDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MyApp.updateNotifications(pendingNotifications);
            }
        }, 50);
    }
    /**
     * Acts only when prefSleepDnd is on. When DND has just become active, it restarts the display.
     * When DND has ended outside sleep hours and there are entries, or always mode is set, it sets
     * a new glow deadline and shows the display. It is called from the listener callback, the
     * broadcast and onCreate.
     */
    public void onInterruptionChanged() {
        if (prefs.getBoolean("prefSleepDnd", false)) {
            shortWakeLock.acquire(wakeDuration);
            if (isDndActive()) {
                restartAod(true, true);
            } else if (!isSleepTime() && (loadActiveNotifications() || prefs.getBoolean("prefModeAlways", false))) {
                glowUntil = computeGlowDeadline();
                showAod(false, true);
            }
        }
    }
    /**
     * One receiver for every action registered in onCreate, and it runs on the main thread.
     * Battery-changed broadcasts return early without taking shortWakeLock, and every other action
     * takes it first.
     */
    class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                    handleBatteryIntent(intent);
                    return;
                } else {
                    shortWakeLock.acquire(wakeDuration);
                }
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    screenOn = false;
                    boolean alwaysOn = prefs.getBoolean("prefAlwaysOn", true);
                    if (!alwaysOn) return;
                    // On screen off, DND or sleep hours restart the display with onlyStart set,
                    // and an empty list restarts it without. With entries and neither condition,
                    // the mode settings stay as they are.
                    if (isDndActive()) restartAod(true, false);
                    else if (isSleepTime()) restartAod(true, false);
                    else if (noNotifications) restartAod(false, false);
                    else isGlowActive();
                    // Screen off starts pocket detection. The pickup sensor is registered, the CPU
                    // is held for 8 s and the first light and gravity sampling round starts 4 s
                    // later.
                    pocketCovered = false;
                    if (prefs.getBoolean("prefAodPocket", false)) {
                        updatePickupSensor();
                        shortWakeLock.acquire(8000);
                        handler.removeCallbacks(resetSensorsRunnable);
                        handler.postDelayed(resetSensorsRunnable, 4000);
                    }
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    screenOn = true;
                    // With prefClearScreenOn, turning the screen on clears the state, but not the
                    // list itself, and restarts the display as if it were empty.
                    if (prefs.getBoolean("prefClearScreenOn", false)) {
                        resetNotificationState();
                        restartAod(false, false);
                    }
                    if (prefs.getBoolean("prefAodPocket", false)) {
                        resetSensorThresholds();
                        updatePickupSensor();
                        wakeAodIfAllowed();
                    }
                    // Because true is passed, the glow deadline is not checked, so only the
                    // preview preferences and prefAlwaysOn decide whether mode is written to 0
                    // when the screen turns on.
                    if (shouldShowPreview(true))
                        if (prefs.getBoolean("prefAlwaysOn", true))
                            writeSetting(aodModeKey, 0, 0);
                } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                    screenOn = true;
                    pocketCovered = false;
                    if (prefs.getBoolean("prefClearUnlock", false)) {
                        resetNotificationState();
                        restartAod(false, false);
                    }
                } else if (intent.getAction().equals("com.talvovex.notificationlightled.aodallowhide")) {
                } else if (intent.getAction().equals(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED)) {
                    onInterruptionChanged();
                } else if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                    handleBatteryIntent(intent);
                } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                    handleBatteryIntent(intent);
                } else if (intent.getAction().equals(nightStartAction)) {
                    restartAod(true, true);
                } else if (intent.getAction().equals(nightEndAction)) {
                    // Night end shows the display again only when DND is off and a reload finds
                    // entries, or always mode is set. The next pair of night alarms is always set
                    // after that.
                    boolean hasNotifications = !isDndActive() && (loadActiveNotifications() || prefs.getBoolean("prefModeAlways", false));
                    if (hasNotifications) {
                        glowUntil = computeGlowDeadline();
                        showAod(false, true);
                    }
                    scheduleNightAlarms();
                } else if (intent.getAction().equals(aodTimeoutAction)) {
                    resetNotificationState();
                    restartAod(false, true);
                }
            }
        }
    }
    /**
     * Merges one entry into pendingNotifications, with each rule applied to existing entries of
     * the same package. The same title replaces the old entry. An old summary of the same group is
     * removed. A new summary is dropped when a non-summary of that group exists. The same key
     * replaces the old entry. New entries go to the front, and reloaded ones go to the end in
     * system order.
     */
    public void addNotificationEntry(boolean isNew, String appName, String pName, String key, long postTime, String title, String msg, String groupName, boolean isGroup, String contact, String channelId, int iconRes, boolean flagged) {
        boolean glowPrefEnabled = prefs.getBoolean("prefAllowGlow_" + pName, true);
        boolean previewPrefEnabled = prefs.getBoolean("prefAllowText_" + pName, true);
        if (groupName == null) groupName = "";
        if (title == null) title = "";
        if (msg == null) msg = "";
        String customInfo = AodUtils.singlePressAction;
        // A matched contact takes the colour chosen for that contact instead of the package
        // colour.
        int chosenColor = contact.equals("") ? AodUtils.getGlowColor(context, pName, prefs, channelId) : AodUtils.getGlowColor(context, contact, prefs, channelId);
        AodUtils.GlowSettings ns = new AodUtils.GlowSettings();
        ns.flagged = flagged;
        // Walks backwards, so removing index i does not shift the entries still to be visited.
        for (int i = pendingNotifications.size() - 1; i >= 0; i--) {
            AodUtils.GlowSettings live = (AodUtils.GlowSettings) pendingNotifications.get(i);
            if (live.packageName.equals(pName)) {
                if (live.title.equals(title)) {
                    // For the one named package, a silent-channel post is dropped when an entry
                    // with the same title from a group channel already exists, and the group entry
                    // is kept.
                    if (pName.equals("com.whatsapp") && live.channelId.contains("group") && channelId.contains("silent")) {
                        return;
                    } else {
                        pendingNotifications.remove(i);
                    }
                } else if (live.groupSummary && live.groupKey.equals(groupName)) {
                    // For example, a summary for group G is replaced when a child of G arrives, so
                    // the list shows the child rather than the summary.
                    pendingNotifications.remove(i);
                } else if (isGroup && !live.groupSummary && live.groupKey.equals(groupName)) {
                    return;
                } else if (live.key.equals(key)) {
                    pendingNotifications.remove(i);
                }
            }
        }
        ns.updateExtras(title, msg, previewPrefEnabled);
        ns.update(appName, pName, key, postTime, chosenColor, groupName, isGroup, glowPrefEnabled, iconRes, channelId);
        // isNew is true only from queueNotification, so live posts appear first.
        // loadActiveNotifications passes false and keeps the order of getActiveNotifications.
        if (isNew) pendingNotifications.add(0, ns);
        else pendingNotifications.add(ns);
    }
    /**
     * The pickup sensor listens only while the screen is off and pocket mode is on. Otherwise all
     * three pocket sensors are unregistered.
     */
    public void updatePickupSensor() {
        if (!screenOn && prefs.getBoolean("prefAodPocket", false)) {
            registerSensor(pickupSensor);
        } else {
            unregisterSensor(pickupSensor);
            unregisterSensor(lightSensor);
            unregisterSensor(gravitySensor);
        }
    }
    /**
     * Clears the flag and the glow deadline but leaves pendingNotifications as it is. The next
     * reload or post replaces the list.
     */
    public void resetNotificationState() {
        noNotifications = true;
        glowUntil = 0;
    }
    public void cancelNightAlarms() {
        if (nightStartIntent != null) alarmManager.cancel(nightStartIntent);
        if (nightEndIntent != null) alarmManager.cancel(nightEndIntent);
    }
    /**
     * Removes both glow runnables and cancels the timeout alarm if one was ever created.
     */
    public void cancelTimeouts() {
        handler.removeCallbacks(glowTimeoutRunnable);
        handler.removeCallbacks(clearRunnable);
        if (timeoutIntent != null) alarmManager.cancel(timeoutIntent);
    }
    /**
     * Takes a light event or a gravity event, with the other one null. The readings are kept in
     * fields, so a decision combines the latest light value with the latest tilt. A pocket needs
     * light at or below 0 together with Z at or below -3 or Y at or below -5. For example, light 0
     * with Z -4 is a pocket, while light 0 with Z 9.8 and Y 0 is not.
     */
    public void handleSensorEvents(SensorEvent lightEvent, SensorEvent gravityEvent) {
        inPocket = false;
        if (lightEvent != null) {
            lightLevel = lightEvent.values[0];
        }
        if (gravityEvent != null) {
            accelY = gravityEvent.values[1];
            accelZ = gravityEvent.values[2];
        }
        if (lightLevel <= 0) {
            if (accelZ <= -3) inPocket = true;
            else if (accelY <= -5) inPocket = true;
        }
        // Leaving the pocket is applied at once. Entering it waits 250 ms, and each further pocket
        // reading restarts that wait.
        if (!inPocket && pocketCovered) {
            setPocketState(inPocket);
        } else if (inPocket && !pocketCovered) {
            handler.removeCallbacks(pocketRunnable);
            handler.postDelayed(pocketRunnable, 250);
        }
    }
    /**
     * Shows the display without turning the screen on, but only when there are entries or always
     * mode is set, outside sleep hours and with DND off.
     */
    public void wakeAodIfAllowed() {
        boolean canShow = !noNotifications || prefs.getBoolean("prefModeAlways", false);
        if (canShow && !isSleepTime() && !isDndActive()) {
            shortWakeLock.acquire(wakeDuration);
            showAod(false, false);
        }
    }
    /**
     * Drops entries flagged by a blocked channel. It runs after every add and reload, so such
     * entries never reach MyApp.
     */
    public void removeTransientEntries() {
        for (int i = pendingNotifications.size() - 1; i >= 0; i--) if (((AodUtils.GlowSettings) pendingNotifications.get(i)).flagged) pendingNotifications.remove(i);
    }
    /**
     * Removing before posting means only the last call within 1200 ms sends the list to MyApp.
     */
    public void scheduleFlush() {
        handler.removeCallbacks(flushRunnable);
        handler.postDelayed(flushRunnable, 1200);
    }
    /**
     * Hides the entries 250 ms after finishRunnable runs, so a restartAod hides them about 1250 ms
     * later unless showAod removes finishRunnable first.
     */
    public void scheduleAodClear() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MyApp.hideNotifications();
            }
        }, 250);
    }
    /**
     * Returns the installed label, or "System" when the package manager does not know the name.
     */
    public String getAppLabel(String packageName) {
        String application = "System";
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            application = (String) pm.getApplicationLabel(appInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return application;
    }
    /**
     * Returns now plus a 1000 ms grace period plus the larger of the enabled timeouts, where a
     * disabled timeout counts as 0. With both enabled at the defaults that is now plus 121000 ms,
     * and with neither it is now plus 1000 ms.
     */
    public long computeGlowDeadline() {
        long screenTimeout = prefs.getBoolean("prefGlowScreen", false) ? prefs.getInt("seekGlowTimeoutAllCount", 120) * 1000 : 0;
        long previewTimeout = prefs.getBoolean("prefMessagePreview", false) ? prefs.getInt("seekPreviewTimeoutCount", 10) * 1000 : 0;
        return SystemClock.elapsedRealtime() + (1000 /* grace */) + (screenTimeout >= previewTimeout ? screenTimeout : previewTimeout);
    }
    /**
     * Starts from the larger of the two timeouts. If exactly one of prefGlowScreen and
     * prefMessagePreview is on, that one's timeout is used instead. With 120 and 10 and only
     * preview on, the result is 10000 ms. With both on or both off, it is 120000 ms.
     */
    public long getGlowTimeout() {
        long timeout = prefs.getInt("seekGlowTimeoutAllCount", 120) * 1000;
        long previewTimeout = prefs.getInt("seekPreviewTimeoutCount", 10) * 1000;
        if (timeout <= previewTimeout) timeout = previewTimeout;
        if (!prefs.getBoolean("prefMessagePreview", false) && prefs.getBoolean("prefGlowScreen", false)) timeout = prefs.getInt("seekGlowTimeoutAllCount", 120) * 1000;
        else if (!prefs.getBoolean("prefGlowScreen", false) && prefs.getBoolean("prefMessagePreview", false)) timeout = prefs.getInt("seekPreviewTimeoutCount", 10) * 1000;
        return timeout;
    }
    /**
     * Chooses the text by template. Inbox style uses the last line. Messaging style uses the
     * newest message with a sender, formatted by buildMessageText. Any other template prefers the
     * big text over the plain text. A null result becomes an empty string.
     */
    public String getNotificationText(StatusBarNotification s, String title) {
        Notification n = s.getNotification();
        if (n.extras == null) return "";
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        CharSequence summary = n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
        CharSequence bigText = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        Parcelable[] messages = n.extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        String template = n.extras.getString(Notification.EXTRA_TEMPLATE, "");
        if (TextUtils.isEmpty(template)) template = "";
        CharSequence result = text;
        // EXTRA_TEMPLATE holds the class name of the style, so the comparison is made against
        // getName of each style class.
        if (template.equals(Notification.InboxStyle.class.getName())) {
            if (lines != null && lines.length > 0) result = lines[lines.length - 1];
            else result = "";
        } else if (template.equals(Notification.MessagingStyle.class.getName())) {
            Bundle b = getLatestSenderBundle(messages);
            if (b != null) {
                result = buildMessageText(b, title);
            }
            if (TextUtils.isEmpty(result)) result = "";
        } else {
            if (!TextUtils.isEmpty(bigText)) result = bigText;
        }
        return (result != null ? result : "").toString();
    }
    /**
     * Returns true for anything that must not become an entry: a null notification or package, a
     * package that is not allowed, progress, media, the named package's ongoing notification, a
     * persistent notification when ignored, and, when unlockCheck is set, packages ignored while
     * unlocked.
     */
    public boolean shouldSkipNotification(StatusBarNotification s, boolean unlockCheck) {
        if (s == null) return true;
        String packageName = s.getPackageName();
        if (packageName == null) return true;
        if (!allowedPackages.contains(packageName)) return true;
        if (isProgressNotification(s)) return true;
        if (isMediaNotification(s)) return true;
        if (isWhatsAppOngoing(s)) return true;
        if (!s.isClearable()) {
            // contains separates an unset per-package preference from one set to false, so an
            // explicit per-package value overrides the global prefIgnorePersistent.
            if (prefs.contains("prefIgnorePersistent_" + packageName)) {
                if (prefs.getBoolean("prefIgnorePersistent_" + packageName, true)) return true;
            } else {
                if (prefs.getBoolean("prefIgnorePersistent", true)) return true;
            }
        }
        // Reloads pass false here, so entries posted while locked survive a reload after
        // unlocking. Only new posts are held back while the device is unlocked.
        if (unlockCheck && isIgnoredWhenUnlocked(packageName)) return true;
        return false;
    }
    /**
     * Applies only while the keyguard is not locked. A per-package preference, when set, overrides
     * the global prefIgnoreUnlocked, and both default to false.
     */
    public boolean isIgnoredWhenUnlocked(String pack) {
        if (!keyguardManager.isKeyguardLocked()) {
            if (prefs.contains("prefIgnoreUnlocked_" + pack)) {
                if (prefs.getBoolean("prefIgnoreUnlocked_" + pack, false)) return true;
            } else {
                if (prefs.getBoolean("prefIgnoreUnlocked", false)) return true;
            }
        }
        return false;
    }
    public void applyDefaultSettings() {
        // Writes tap 0 and mode 1, 0, 1 first, and then the values for the selected mode. All of
        // them are posted with a delay of 0, so they run in exactly this order.
        writeSetting(aodTapKey, 0, 0);
        writeSetting(aodModeKey, 1, 0);
        writeSetting(aodModeKey, 0, 0);
        writeSetting(aodModeKey, 1, 0);
        if (prefs.getBoolean("prefModeTap", false)) {
            writeSetting(aodTapKey, 1, 0);
            writeSetting(aodModeKey, 0, 0);
            writeSetting(aodModeKey, 1, 0);
        } else if (prefs.getBoolean("prefModeAlways", false)) {
            writeSetting(aodTapKey, 0, 0);
            writeSetting(aodModeKey, 0, 0);
            writeSetting(aodModeKey, 1, 0);
        } else {
            writeSetting(aodTapKey, 0, 0);
            writeSetting(aodModeKey, 0, 0);
        }
        // Every call finishes by writing 0 to the lockscreen option and to both time settings.
        writeSetting(lockscreenOptionKey, 0, 0);
        writeSetting(aodStartKey, 0, 0);
        writeSetting(aodEndKey, 0, 0);
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    /**
     * Order matters here. prefs and the wake locks are created before loadAllowedPackages, because
     * it can call restartAod, which reads preferences and acquires the locks. context is set
     * before handleBatteryIntent, because it can queue an entry that needs it for the glow colour.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        prefs.registerOnSharedPreferenceChangeListener(this);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        shortWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.talvovex.aod.notificationlightled:cpup");
        shortWakeLock.setReferenceCounted(false);
        glowWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.talvovex.aod.notificationlightled:cpup2");
        glowWakeLock.setReferenceCounted(false);
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP makes showAod's acquire turn the screen on.
        // Like the two partial locks, it is not reference counted, so one release frees it.
        screenWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.talvovex.aod.notificationlightled:cpuf");
        screenWakeLock.setReferenceCounted(false);
        loadAllowedPackages();
        loadContactFilters();
        applyDefaultSettings();
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        gestureSensor = sensorManager.getDefaultSensor(25);

        pickupSensor = sensorManager.getDefaultSensor(pickupSensorType);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        context = this;
        screenReceiver = new ScreenReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction(nightStartAction);
        filter.addAction(nightEndAction);
        filter.addAction(aodTimeoutAction);
        filter.addAction("com.talvovex.notificationlightled.aodallowhide");
        filter.addAction("com.talvovex.notificationlightled");
        // Every broadcast action used by ScreenReceiver, including the alarm actions, is delivered
        // through this one registration.
        AodUtils.registerReceiverCompat(this, screenReceiver, filter);
        // The Intent returned when no receiver is given is passed straight to handleBatteryIntent,
        // so the battery entry matches the state at start.
        Intent battery = AodUtils.registerReceiverCompat(this, null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        handleBatteryIntent(battery);
        // Applies the current DND state and sets the night alarms at start instead of waiting for
        // the first change.
        onInterruptionChanged();
        scheduleNightAlarms();
    }
    /**
     * Posted by restartAod 1000 ms ahead and removed by showAod, so a new show inside that second
     * cancels the hide.
     */
    Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleAodClear();
        }
    };
    /**
     * Does nothing for an empty list. Otherwise it hands the list to MyApp.showNotifications.
     */
    Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            if (pendingNotifications.size() == 0) return;
            MyApp.showNotifications(pendingNotifications);
        }
    };
    /**
     * Undoes onCreate. removeCallbacksAndMessages(null) also drops every pending runnable,
     * including writeSetting writes that have not run yet.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(screenReceiver);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        sensorManager.unregisterListener(this);
        handler.removeCallbacksAndMessages(null);
        cancelNightAlarms();
        cancelTimeouts();
    }
    long lastNotifyTime = 0;
    long quickDelay = 150;
    @Override
    public void onInterruptionFilterChanged(int interruptionFilter) {
        onInterruptionChanged();
    }
    /**
     * Only after this callback can loadActiveNotifications read the active notifications.
     */
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        listenerConnected = true;
    }
    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        listenerConnected = false;
    }
    /**
     * Takes the wake lock first so the CPU stays up for the posted work. It extracts the fields,
     * takes a resource id only from a resource icon, and queues the entry. The time passed is
     * Notification.when, not the time the notification was posted.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification s) {
        shortWakeLock.acquire(wakeDuration);
        if (shouldSkipNotification(s, true)) return;
        if (s == null) return;
        String packageName = s.getPackageName();
        String contact = getMatchingContact(s).trim();
        String title = getNotificationTitle(s).trim();
        String msg = getNotificationText(s, title).trim();
        boolean isGroup = isGroupSummaryNotification(s);
        String gKey = s.getGroupKey();
        String channelId = s.getNotification().getChannelId();
        long postTime = s.getNotification().when;
        Icon icon = s.getNotification().getSmallIcon();
        boolean channelBlocked = !isChannelAllowed(s);
        int smallIconRes = -1;
        if (icon != null) {
            // getResId throws IllegalStateException for other icon types, so only TYPE_RESOURCE
            // icons are asked for it, and -1 stands for no resource.
            if (icon.getType() == Icon.TYPE_RESOURCE) {
                try {
                    smallIconRes = icon.getResId();
                } catch (java.lang.IllegalStateException ignored) {}
            }
        }
        // Records when the most recent post was handled.
        lastPostTime = SystemClock.elapsedRealtime();
        queueNotification(packageName, s.getKey(), postTime, title, msg, gKey, isGroup, contact, channelId, smallIconRes, channelBlocked);
    }
    /**
     * Does not look for the removed entry. It schedules a full reload 650 ms after the latest
     * removal instead.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification s) {
        shortWakeLock.acquire(wakeDuration);
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 650);
    }
    /**
     * A pickup event with value 1 is accepted at most once per 3000 ms. Uncovered, it starts a
     * sampling round after 4000 ms with a 6 s CPU hold. Covered, it starts one after 150 ms with a
     * 2350 ms hold. Light and gravity events go to handleSensorEvents.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == pickupSensorType) {
            long now = SystemClock.elapsedRealtime();
            // Pickup events are debounced to one per three seconds
            if (!pocketCovered && event.values[0] == 1 && now - lastPickupTime > 3000) {
                shortWakeLock.acquire(6000);
                handler.removeCallbacks(resetSensorsRunnable);
                handler.postDelayed(resetSensorsRunnable, 4000);
                lastPickupTime = now;
            } else if (pocketCovered && event.values[0] == 1 && now - lastPickupTime > 3000) {
                shortWakeLock.acquire(2350);
                handler.removeCallbacks(resetSensorsRunnable);
                handler.postDelayed(resetSensorsRunnable, 150);
                lastPickupTime = now;
            }
        } else if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            // Pre-increment counts this event before the test, so the fourth event unregisters the
            // sensor.
            if (++lightEventCount > 3) unregisterSensor(lightSensor);
            handleSensorEvents(event, null);
        } else if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            if (++gravityEventCount > 3) unregisterSensor(gravitySensor);
            handleSensorEvents(null, event);
        }
    }
    long prevTime = 0;
    float prevLightLevel = 0;
    float prevAccelLevel = 0;
    /**
     * Adds a live entry at the front and purges flagged entries. The show is scheduled only when
     * something remains, so a blocked entry on an empty list changes nothing.
     */
    public void queueNotification(String pname, String key, long postTime, String title, String msg, String groupName, boolean isGroup, String contact, String channelId, int iconRes, boolean channelBlocked) {
        addNotificationEntry(true, getAppLabel(pname), pname, key, postTime, title, msg, groupName, isGroup, contact, channelId, iconRes, channelBlocked);
        removeTransientEntries();
        if (pendingNotifications.size() < 1) return;
        handler.removeCallbacks(showGlowRunnable);
        // Reposting restarts the 200 ms wait, so the show happens after the last post of a burst.
        handler.postDelayed(showGlowRunnable, 200);
    }
    /**
     * When a reload finds nothing, it resets and restarts the display with peek. Otherwise it
     * marks entries present and sends the list to MyApp.
     */
    public void refreshNotificationState() {
        boolean loaded = loadActiveNotifications();
        if (!loaded) {
            resetNotificationState();
            restartAod(false, true);
        } else {
            noNotifications = false;
            flushNotificationsDelayed();
        }
    }
    /**
     * Rebuilds the list from the system's active notifications in their order, then puts the
     * battery pseudo-entry for the current batteryNotifState in front if that entry is still
     * allowed. Returns whether any entry remains, and sets noNotifications to match.
     */
    public boolean loadActiveNotifications() {
        // Returns before clearing, so an unconnected listener leaves the existing list untouched.
        if (!listenerConnected) return false;
        pendingNotifications.clear();
        try {
            StatusBarNotification[] notifications = getActiveNotifications();
            if (notifications != null && notifications.length > 0) {
                for (StatusBarNotification notification : notifications) {
                    if (shouldSkipNotification(notification, false)) continue;
                    String packageName = notification.getPackageName();
                    String title = getNotificationTitle(notification).trim();
                    String contact = getMatchingContact(notification).trim();
                    String msg = getNotificationText(notification, title).trim();
                    boolean isGroup = isGroupSummaryNotification(notification);
                    String gKey = notification.getGroupKey();
                    String channelId = notification.getNotification().getChannelId();
                    long postTime = notification.getNotification().when;
                    Icon smallIcon = notification.getNotification().getSmallIcon();
                    int iconRes = smallIcon != null && smallIcon.getType() == Icon.TYPE_RESOURCE ? smallIcon.getResId() : -1;
                    boolean channelBlocked = !isChannelAllowed(notification);
                    addNotificationEntry(false, getAppLabel(packageName), packageName, notification.getKey(), postTime, title, msg, gKey, isGroup, contact, channelId, iconRes, channelBlocked);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        // The three branches build the same kind of entry. Only the pseudo-name, the text resource
        // and the icon differ, and each has an empty key and a time of 0.
        if (batteryNotifState == 2) {
            if (allowedPackages.contains(AodUtils.fullChargingAction)) {
                int glowColor = AodUtils.getGlowColor(context, AodUtils.fullChargingAction, prefs, "");
                AodUtils.GlowSettings ns = new AodUtils.GlowSettings();
                boolean previewPrefEnabled = prefs.getBoolean("prefAllowText_" + AodUtils.fullChargingAction, true);
                boolean glowPrefEnabled = prefs.getBoolean("prefAllowGlow_" + AodUtils.fullChargingAction, true);
                ns.updateExtras(getString(R.string.charged_full), "", previewPrefEnabled);
                ns.update(getAppLabel(AodUtils.fullChargingAction), AodUtils.fullChargingAction, "", 0, glowColor, "", false, glowPrefEnabled, R.drawable.ic_battery_full_black_48dp, "");
                pendingNotifications.add(0, ns);
            }
        } else if (batteryNotifState == 1) {
            if (allowedPackages.contains(AodUtils.chargingAction)) {
                int glowColor = AodUtils.getGlowColor(context, AodUtils.chargingAction, prefs, "");
                AodUtils.GlowSettings ns = new AodUtils.GlowSettings();
                boolean previewPrefEnabled = prefs.getBoolean("prefAllowText_" + AodUtils.chargingAction, true);
                boolean glowPrefEnabled = prefs.getBoolean("prefAllowGlow_" + AodUtils.chargingAction, true);
                ns.updateExtras(getString(R.string.charging), "", previewPrefEnabled);
                ns.update(getAppLabel(AodUtils.chargingAction), AodUtils.chargingAction, "", 0, glowColor, "", false, glowPrefEnabled, R.drawable.ic_battery_charging_50_black_48dp, "");
                pendingNotifications.add(0, ns);
            }
        } else if (batteryNotifState == 3) {
            if (allowedPackages.contains(AodUtils.lowBatteryAction)) {
                int glowColor = AodUtils.getGlowColor(context, AodUtils.lowBatteryAction, prefs, "");
                AodUtils.GlowSettings ns = new AodUtils.GlowSettings();
                boolean previewPrefEnabled = prefs.getBoolean("prefAllowText_" + AodUtils.lowBatteryAction, true);
                boolean glowPrefEnabled = prefs.getBoolean("prefAllowGlow_" + AodUtils.lowBatteryAction, true);
                ns.updateExtras(getString(R.string.low_battery_short), "", previewPrefEnabled);
                ns.update(getAppLabel(AodUtils.lowBatteryAction), AodUtils.lowBatteryAction, "", 0, glowColor, "", false, glowPrefEnabled, R.drawable.ic_battery_alert_black_48dp, "");
                pendingNotifications.add(0, ns);
            }
        }
        // An exception from the loop is printed and the list keeps the entries added before it, so
        // the flag and the result still follow what is in the list.
        removeTransientEntries();
        if (pendingNotifications.size() < 1) {
            resetNotificationState();
        } else {
            noNotifications = false;
        }
        return pendingNotifications.size() > 0;
    }
    /**
     * Returns the first saved contact, in saved order, that appears in the notification, compared
     * without case. The title fields, message senders, sub text and summary match anywhere. Text,
     * big text and inbox lines must start with the contact. For example, "Ann" matches the text
     * "Ann: hi" but not "hi Ann".
     */
    public String getMatchingContact(StatusBarNotification s) {
        Notification n = s.getNotification();
        if (n.extras == null) return "";
        CharSequence subText = n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
        CharSequence summary = n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
        CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        CharSequence bigTitle = n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG);
        CharSequence bigText = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        CharSequence convoTitle = n.extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE);
        Parcelable[] messages = n.extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        String channelId = n.getChannelId();
        // contacts is a raw list, cast here to strings. loadContactFilters only ever adds strings
        // to it.
        for (String item : (ArrayList<String>) contacts) {
            if (!TextUtils.isEmpty(title) && title.toString().toLowerCase().contains(item.toLowerCase())) return item;
            if (!TextUtils.isEmpty(bigTitle) && bigTitle.toString().toLowerCase().contains(item.toLowerCase())) return item;
            if (!TextUtils.isEmpty(convoTitle) && convoTitle.toString().toLowerCase().contains(item.toLowerCase())) return item;
            if (!TextUtils.isEmpty(text) && text.toString().toLowerCase().startsWith(item.toLowerCase())) return item;
            if (!TextUtils.isEmpty(bigText) && bigText.toString().toLowerCase().startsWith(item.toLowerCase())) return item;
            if (lines != null) for (CharSequence line : lines) if (!TextUtils.isEmpty(line) && line.toString().toLowerCase().startsWith(item.toLowerCase())) return item;
            if (messages != null) for (Parcelable message : messages) {
                Bundle m = (Bundle) message;
                CharSequence sender = m.getCharSequence("sender");
                if (!TextUtils.isEmpty(sender) && sender.toString().toLowerCase().contains(item.toLowerCase())) return item;
            }
            if (!TextUtils.isEmpty(subText) && subText.toString().toLowerCase().contains(item.toLowerCase())) return item;
            if (!TextUtils.isEmpty(summary) && summary.toString().toLowerCase().contains(item.toLowerCase())) return item;
        }
        return "";
    }
    /**
     * Runs shortly before the glow lock expires. It clears the state and restarts with peek, which
     * in tap mode can send the screen-flash broadcast because noNotifications is now true.
     */
    Runnable glowTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            resetNotificationState();
            restartAod(false, true);
        }
    };
    /**
     * Same reset as glowTimeoutRunnable but without peek, so no screen-flash broadcast is sent.
     * cancelTimeouts also removes it.
     */
    Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            resetNotificationState();
            restartAod(false, false);
        }
    };
    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
    /**
     * Reacts to preference changes. Changes to the app lists or the contact list rebuild the
     * filters and reload. Toggling always-on restarts the display or reapplies the defaults.
     * Changes to the sleep window reschedule or cancel the night alarms. Turning on a mode
     * preference reapplies the defaults.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("prefNotifApps") || key.equals("prefNotifBat")) {
            loadAllowedPackages();
            loadActiveNotifications();
        } else if (key.equals("prefAlwaysOn")) {
            // Turning always-on off restarts with onlyStart set, which in non-tap mode writes tap
            // 0 and mode 0.
            boolean alwaysOn = prefs.getBoolean(key, true);
            if (!alwaysOn) restartAod(true, false);
            else applyDefaultSettings();
        } else if (key.equals("prefNotifContact")) {
            loadContactFilters();
            loadActiveNotifications();
        } else if (key.equals("prefAodPocket")) {
        } else if (key.equals("prefSleepTimes") || key.equals("prefSleepStartHour") || key.equals("prefSleepStartMin") || key.equals("prefSleepEndHour") || key.equals("prefSleepEndMin")) {
            if (prefs.getBoolean("prefSleepTimes", false)) scheduleNightAlarms();
            else cancelNightAlarms();
        } else {
            if (!key.equals("prefSleepTimeoutNew")) {
                if (key.equals("prefModeTap") || key.equals("prefModeOnNotification") || key.equals("prefModeAlways") || key.equals("prefAlwaysOn")) {
                    // Only a change to true reapplies the defaults. Switching a mode off changes
                    // no settings here.
                    if (prefs.getBoolean(key, false)) applyDefaultSettings();
                }
                else if (key.equals("prefAodCharging")) {
                    if (!prefs.getBoolean("prefAodCharging", false)) aodCharging = false;
                }
            } else if (!prefs.getBoolean("prefSleepTimes", false)) cancelTimeouts();
        }
    }
    /**
     * Picks the conversation title, then the big title, then the title, and falls back to the
     * new-message string when all three are empty.
     */
    public String getNotificationTitle(StatusBarNotification s) {
        Notification n = s.getNotification();
        if (n.extras == null) return "";
        CharSequence subText = n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
        CharSequence summary = n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
        CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        CharSequence bigTitle = n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG);
        CharSequence bigText = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        CharSequence convoTitle = n.extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE);
        Parcelable[] messages = n.extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        String channelId = n.getChannelId();
        String nText = "";
        if (!TextUtils.isEmpty(convoTitle)) nText = convoTitle.toString();
        else if (!TextUtils.isEmpty(bigTitle)) nText = bigTitle.toString();
        else if (!TextUtils.isEmpty(title)) nText = title.toString();
        // The last pair of parentheses is used. ")" must be the final character, and start != 0
        // keeps charAt(start - 1) in range. A digit must follow "(", so "Team (a)" stays as it is.
        int start = nText.lastIndexOf("(");
        int end = nText.lastIndexOf(")");
        // Removes a trailing count such as "Team (3)" or "Team(3)", which both become "Team"; the
        // character before the parenthesis is dropped only when it is a space.
        if (start != -1 && end != -1 && end == nText.length() - 1 && start != 0 && start < end) if (Character.isDigit(nText.charAt(start + 1))) nText = nText.substring(0, nText.charAt(start - 1) == ' ' ? start - 1 : start);
        return !TextUtils.isEmpty(nText) ? nText : getString(R.string.new_message);
    }
    /**
     * Holds both partial locks for 2 s, applies the mode settings, schedules the hide of entries
     * about 1250 ms later, cancels the glow timeouts and releases the screen lock. Callers reset
     * the state first when the entries should go away.
     */
    public void restartAod(boolean onlyStart, boolean peek) {
        shortWakeLock.acquire(2000);
        glowWakeLock.acquire(2000);
        applyModeSettings(onlyStart, peek);
        handler.removeCallbacks(finishRunnable);
        handler.postDelayed(finishRunnable, 1000);
        cancelTimeouts();
        // A lock that is not reference counted is freed by one release, but releasing a lock that
        // is not held throws, hence the isHeld check.
        if (screenWakeLock != null && screenWakeLock.isHeld()) screenWakeLock.release();
    }
    /**
     * Tap mode writes tap 1 and then mode 0 and 1. Always mode, unless onlyStart is set, turns
     * mode on and switches tap off first if it was on. Every other case writes tap 0 and mode 0.
     */
    public void applyModeSettings(boolean onlyStart, boolean peek) {
        if (prefs.getBoolean("prefModeTap", false)) {
            writeSetting(aodTapKey, 1, 0);
            writeSetting(aodModeKey, 0, 0);
            writeSetting(aodModeKey, 1, 0);
            // The screen-flash broadcast goes out only when the screen is off, the list is empty
            // and the caller asked for peek. FLAG_INCLUDE_STOPPED_PACKAGES lets it reach receivers
            // in packages that are in the stopped state.
            if (!screenOn && noNotifications && peek) sendBroadcast(new Intent().setAction("com.talvovex.notificationlightled.screenflash").addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES));
        } else if (!onlyStart && prefs.getBoolean("prefModeAlways", false)) {
            // Reads the stored value immediately, so any writes still queued by writeSetting are
            // not reflected yet.
            int tapOn = Settings.System.getInt(getContentResolver(), aodTapKey, -1);
            if (tapOn == 1) {
                writeSetting(aodTapKey, 0, 0);
                writeSetting(aodModeKey, 0, 0);
                writeSetting(aodModeKey, 1, 0);
            } else {
                writeSetting(aodModeKey, 1, 0);
            }
        } else {
            writeSetting(aodTapKey, 0, 0);
            writeSetting(aodModeKey, 0, 0);
        }
    }
    /**
     * True only when always-on is set, the preview preferences allow it (message preview on, or
     * glow screen in never mode), and either the glow deadline has not passed or the caller passes
     * true.
     */
    public boolean shouldShowPreview(boolean showGlowPreview) {
        if ((prefs.getBoolean("prefModeNever", false) && prefs.getBoolean("prefGlowScreen", false)) || prefs.getBoolean("prefMessagePreview", false)) {
            boolean alwaysOn = prefs.getBoolean("prefAlwaysOn", false);
            if (alwaysOn && (isGlowActive() || showGlowPreview)) return true;
        }
        return false;
    }
}
