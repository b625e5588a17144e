/*
 * Builds the notification-light settings screen from an XML preference resource, fills in list
 * summaries, and locks a fixed set of pro-only keys unless a stored flag unlocks them. onCreate
 * loads the shared preferences before setupPreferences, because summary filling and the lock check
 * both read them. Click listeners open app pickers, a color screen, external system settings, a
 * delayed burst of test notifications or a test frame. A touch listener on the list catches taps
 * on disabled pro items, since disabled preferences get no click. While resumed, the activity
 * listens for preference changes and keeps the two clear-mode checkboxes exclusive, with one of
 * them always on after a change.
 */
package com.talvovex.notificationlightled;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import app.aod.AodUtils;

import com.talvovex.notificationlightled.customclass.CustomCheckBoxPreference;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import androidx.core.app.NotificationCompat;

public class SettingsNotification extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Read once when the class loads; onCreate compares it to 21 to decide whether to color the
     * action bar itself.
     */
    private static final int sdkVersion = Build.VERSION.SDK_INT;

    public static final String packageName = SettingsNotification.class.getPackage().getName();
    /**
     * Both values come from this class's Java package, so packageName is
     * com.talvovex.notificationlightled and proPackageName is
     * com.talvovex.notificationlightled.pro.
     */
    public static final String proPackageName = packageName+".pro";

    /**
     * Set to this activity in onCreate; the timer, the test notification builder and the touch
     * listener all read it, so they work only after onCreate has run.
     */
    private Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    NotificationManager notificationManager;
    /**
     * Filled only when a test notification runs; the delayed re-posts reuse it together with
     * testNotification.
     */
    NotificationManager testNotificationManager;

    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, so the
     * delayed test posts run on that thread.
     */
    final Handler handler = new Handler();
    Notification testNotification;

    String appPackage = SettingsNotification.class.getPackage().getName();

    /**
     * Keys locked while pro is not unlocked; the touch listener checks the same list, so a key
     * added here is both disabled and opens the pro prompt when tapped.
     */
    List proOnlyKeys = Arrays.asList("prefSleepDnd","prefClearUnlock","prefAodCharging","prefAodPocket","prefSleepTimes","prefSleepTimeoutNew","seekWakeTime");

    /**
     * onRequestPermissionsResult compares against these to tell which switch a permission answer
     * belongs to; each code maps to exactly one switch key.
     */
    int callDisableRequestCode = 4422;
    int acceptCallRequestCode = 4433;

    /**
     * Recurses through categories so nested preferences also get summaries; anything that is not a
     * category goes to updateSummary, which changes only ListPreference items.
     */
    private void updateSummaries(Preference p) {
        if (p instanceof PreferenceCategory)
        {
            PreferenceCategory cat = (PreferenceCategory) p;
            for (int i = 0; i < cat.getPreferenceCount(); i++) {
                updateSummaries(cat.getPreference(i));
            }
        }
        else
        {
            updateSummary(p);
        }

    }

    private void updateSummary(Preference p) {
        if (p instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference) p;
            // An unset key reads as "1". The stored value "h_11" takes the summary from a package
            // saved under the key plus "_pkg": for key prefX the package comes from prefX_pkg and
            // its app label is shown. Any other value shows the list's own entry text.
            if(prefs.getString(p.getKey(), "1").equals("h_11"))
            {
                String pkg = prefs.getString(p.getKey() + "_pkg", "");
                // When the package cannot be found, getAppLabel returns an empty label and the
                // summary is left blank.
                p.setSummary(getAppLabel(pkg));
            }
            else
            {
                p.setSummary(listPref.getEntry());
            }
        }
    }

    // Restarts this screen once the overlay service is running, or when the timer runs out
    CountDownTimer restartTimer = new CountDownTimer(60000, 200) {

        // Polls every 200 ms, so the 60 s span allows up to 300 checks.
        public void onTick(long millisUntilFinished) {
            if (AodUtils.isOverlayServiceRunning(context)) {
                restartActivity();
                // Cancelling right after the restart keeps onFinish from restarting the screen a
                // second time.
                this.cancel();
            }
        }

        public void onFinish() {
            // Reached only if the service never showed up within 60 s; the screen restarts anyway.
            restartActivity();
        }
    };

    public void restartActivity()
    {
        Intent intent = new Intent(context, SettingsNotification.class);
        // SINGLE_TOP together with CLEAR_TOP reuses a running instance of this screen instead of
        // stacking a new copy on top of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Each locked key is disabled and restyled by type: seek bars and custom checkboxes get a
     * locked layout plus a lock icon, while other types keep their layout and get a pro widget.
     * Keys absent from the loaded screen are skipped.
     */
    public void disableLockedPreferences()
    {
        Iterator<String> it = proOnlyKeys.iterator();
        while (it.hasNext())
        {
            Preference p = findPreference(it.next());
            if(p!=null)
            {
                p.setEnabled(false);
                if(p instanceof SeekBarPreference)
                {
                    p.setLayoutResource(R.layout.preference_custom_seekbar_locked);
                    p.setIcon(R.drawable.ic_locked);
                }
                else if(p instanceof CustomCheckBoxPreference)
                {
                    p.setLayoutResource(R.layout.preference_custom_checkbox_pro);
                    p.setIcon(R.drawable.ic_locked);

                }
                else
                {
                    p.setWidgetLayoutResource(R.layout.preference_custom_pro);
                }
            }
        }
    }

    public  String getAppLabel(String pkg)
    {
        String appName="";
        PackageManager pm = this.getPackageManager();
        try
        {
            // A missing package throws NameNotFoundException, which is printed; the method then
            // returns the empty initial label instead of failing.
            appName=pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        }
        catch(PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return appName;
    }

    public Boolean isProUnlocked()
    {
        // Pro state is a boolean stored under key "100" and counts as locked when that key is
        // absent.
        return prefs.getBoolean("100",false);
    }

    public void setCheckBoxChecked(String key, boolean checked)
    {
        // The cast assumes the key holds a CustomCheckBoxPreference; a key missing from the screen
        // is skipped. Setting both the checked and the radio state keeps the two in step.
        CustomCheckBoxPreference p = (CustomCheckBoxPreference) findPreference(key);
        if(p!=null)
        {
            p.setChecked(checked);
            p.setRadioChecked(checked);
        }
    }

    public void uncheckSwitch(String key)
    {
        ((SwitchPreference) findPreference(key)).setChecked(false);
    }

    public void showTestFrame()
    {
        MyApp.requestPreview(-1);
    }

    public void setupPreferences()
    {
        // Must run before any findPreference call in this method. The summary loop covers
        // top-level items and, through recursion, the items inside categories.
        addPreferencesFromResource(R.xml.settings_notification);
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference p = getPreferenceScreen().getPreference(i);
            updateSummaries(p);
        }

        // Checked only while the screen is built; no shown handler re-enables the items if the
        // flag changes later.
        if(!isProUnlocked())
            disableLockedPreferences();

        Preference selectApps = getPreferenceManager().findPreference("prefAppSelect");
        if (selectApps != null) {
            selectApps.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(android.preference.Preference preference) {
                    Intent setIntent = new Intent(SettingsNotification.this, SettingsNotificationApps.class);
                    // Both pickers open the same activity: the title extra tells it which list to
                    // show, and the battery variant also sets BatteryMode to true. Request code 45
                    // is shared, and onActivityResult does not inspect it.
                    setIntent.putExtra(Intent.EXTRA_TITLE,"prefNotifApps");
                    startActivityForResult(setIntent, 45);

                    return true;
                }
            });
        }

        Preference selectAppsBat = getPreferenceManager().findPreference("prefBatSelect");
        if (selectAppsBat != null) {
            selectAppsBat.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(android.preference.Preference preference) {
                    Intent setIntent = new Intent(SettingsNotification.this, SettingsNotificationApps.class);
                    setIntent.putExtra(Intent.EXTRA_TITLE,"prefNotifBat");
                    setIntent.putExtra("BatteryMode", true);
                    startActivityForResult(setIntent, 45);
                    return true;
                }
            });
        }

        Preference glowColors = getPreferenceManager().findPreference("prefGlowColors");
        if (glowColors != null) {
            glowColors.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(android.preference.Preference preference) {
                    Intent setIntent = new Intent(SettingsNotification.this, SettingsEdgeLightingColor.class);
                    startActivityForResult(setIntent, 45);
                    return true;
                }
            });
        }

        Preference aodSettings = getPreferenceManager().findPreference("prefAodSettings");
        if (aodSettings != null) {
            aodSettings.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(android.preference.Preference preference) {
                    Intent intent = new Intent();
                    // Opens the system lock screen settings by explicit component; if the device
                    // lacks that activity, ActivityNotFoundException is swallowed and the click
                    // still counts as handled.
                    intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$LockscreenSettingsActivity"));
                    try {
                        startActivity(intent);
                    }
                    catch(ActivityNotFoundException e)
                    {

                    }
                    return true;
                }
            });
        }

        Preference aodClock = getPreferenceManager().findPreference("prefAodClockSettings");
        if (aodClock != null) {
            aodClock.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(android.preference.Preference preference) {
                    Intent intent = new Intent();
                    // Same pattern for an external clock style settings screen; a missing app is
                    // silently ignored.
                    intent.setComponent(new ComponentName("com.samsung.android.app.aodservice", "com.samsung.android.app.clockpack.settings.AODClockStyleSetting"));
                    try {
                        startActivity(intent);
                    }
                    catch(ActivityNotFoundException e)
                    {

                    }
                    return true;
                }
            });
        }

        Preference testNotif = getPreferenceManager().findPreference("prefTestNotif");
        if (testNotif != null) {
            testNotif.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(android.preference.Preference preference) {
                    // Posts a burst of test notifications after a short delay
                    handler.postDelayed(new Runnable() {

                        public void run() {
                            // The first posts happen 5 s after the click, and the follow-ups are
                            // timed from then, so the last one lands 8.52 s after the click.
                            testNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            int id = 1111;
                            String NOTIFICATION_CHANNEL_ID = "Id_Screenshot_3";

                            // The channel ID is fixed, so repeated test runs reuse the same
                            // channel. The vibration pattern has no delay before a 50 ms buzz.
                            NotificationChannel testChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Test", NotificationManager.IMPORTANCE_HIGH);
                            testChannel.enableVibration(true);
                            testChannel.setVibrationPattern(new long[]{0, 50});
                            testNotificationManager.createNotificationChannel(testChannel);

                            // Built on the channel created just above, so the notification takes
                            // that channel's high importance and vibration.
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                                    .setContentTitle("Test")
                                    .setContentText("Text")
                                    .setSmallIcon(R.drawable.stat_notify_i)
                                    .setAutoCancel(true);

                            testNotification = builder.build();

                            // Two different IDs, so two separate notifications appear at the same
                            // moment.
                            testNotificationManager.notify(id, testNotification);
                            testNotificationManager.notify(1141, testNotification);

                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run() {
                                    // Posted 2000 ms after the first pair under a third ID, so it
                                    // adds one more separate entry.
                                    testNotificationManager.notify(11415, testNotification);
                                }
                            }, 2000);

                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run() {
                                    // ID 11414 is posted at 2400 ms and again at 2500, 3500 and
                                    // 3520 ms. Posting an ID that is still shown replaces that
                                    // notification instead of adding one, so the later posts
                                    // update a single entry.
                                    testNotificationManager.notify(11414, testNotification);
                                }
                            }, 2400);


                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run() {
                                    testNotificationManager.notify(11414, testNotification);
                                }
                            }, 2500);

                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run() {
                                    testNotificationManager.notify(11414, testNotification);
                                }
                            }, 3500);

                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run() {
                                    testNotificationManager.notify(11414, testNotification);
                                }
                            }, 3520);
                        }
                    }, 5000);

                    return true;
                }
            });
        }

        Preference testFrame = getPreferenceManager().findPreference("prefTestFrame");
        if (testFrame != null) {
            testFrame.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(android.preference.Preference preference) {
                    showTestFrame();
                    return true;
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the pickers and the color screen, all sent with code 45, are only passed to
        // the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before setupPreferences, whose summary and pro checks read prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        // Assigned after setupPreferences; this is enough because only callbacks that fire later
        // read context.
        context = this;

        setupPreferences();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Below API 21 the action bar gets an explicit color and a transparent icon. The up arrow
        // is enabled on every version and handled in onOptionsItemSelected.
        if(sdkVersion<21) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar)));
            getActionBar().setIcon(android.R.color.transparent);
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);

        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        float dp = 25f;
        float fpixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);

        final ListView listView = getListView();
        if (listView != null)
        {
            listView.setDivider(getResources().getDrawable(R.drawable.list_div));
            // Converts 10 dp to pixels; at a density of 2.0 that is 20 px, so a finger that drifts
            // more than 20 px on either axis no longer counts as a tap.
            int touchSlop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

            // A tap on a locked pro-only preference opens the pro prompt
            listView.setOnTouchListener(new View.OnTouchListener() {
                // Kept across the events of one gesture: ACTION_DOWN starts a possible tap, and a
                // large move or a cancel rules it out.
                boolean isTap;
                float startX, startY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        isTap = true;
                        startX = event.getX();
                        startY = event.getY();
                    } else if (event.getAction() == MotionEvent.ACTION_UP && isTap) {
                        int touchPosition = listView.pointToPosition((int) event.getX(), (int) event.getY());
                        // The list adapter of a PreferenceActivity holds Preference objects, so
                        // the touched row maps straight to its preference.
                        final Preference p = (Preference) listView.getAdapter().getItem(touchPosition);
                        if (p != null) {
                            // Only a disabled item opens the prompt, and only while pro is locked
                            // and its key is in proOnlyKeys; any other disabled item ignores the
                            // tap.
                            if (!p.isEnabled()) {
                                if (!isProUnlocked()) {
                                    if (proOnlyKeys.contains(p.getKey()))
                                        AodUtils.openSettings(SettingsNotification.this, context, p.getTitle().toString(), false);
                                }
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (Math.abs(event.getY() - startY) > touchSlop || Math.abs(event.getX() - startX) > touchSlop) {
                            isTap = false;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        isTap = false;
                    }
                    // Returns false so list scrolling and normal clicks on enabled items still go
                    // through.
                    return false;
                }
            });
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow simply finishes this screen and returns to whatever was below it.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The change listener is registered only between onResume and onPause, so changes made
        // while the screen is hidden are not handled here.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == callDisableRequestCode)
        {
            // Only a single denied result unchecks the switch; an empty result array, as when the
            // request is cancelled, leaves it as it is.
            if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                uncheckSwitch("prefCallDisable");
            }
        }
        else if(requestCode == acceptCallRequestCode)
        {
            if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                uncheckSwitch("prefAcceptCall");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Turning on either clear mode turns the other one off, so they never end up both checked.
        if(key.equals("prefClearUnlock"))
        {
            if(prefs.getBoolean(key,false))
            {
                setCheckBoxChecked("prefClearRemove",false);
            }
        }
        else if(key.equals("prefClearRemove"))
        {
            if(prefs.getBoolean(key,false))
            {
                setCheckBoxChecked("prefClearUnlock",false);
            }
        }

        // Runs after every change, whatever the key. If prefClearUnlock is off, prefClearRemove is
        // forced on: unchecking prefClearRemove while unlock is off turns it straight back on, and
        // unchecking unlock turns remove on.
        if(!prefs.getBoolean("prefClearUnlock",false))
        {
           setCheckBoxChecked("prefClearRemove",true);
        }

        // Refreshes the changed key's summary; only list preferences are altered by it.
        updateSummary (findPreference(key));
    }
}
