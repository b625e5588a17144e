/*
 * Runs the edge-lighting color settings screen. It inflates a preference tree from XML, fills in
 * list summaries, and locks some entries unless a stored flag is set. It wires entry clicks to
 * other settings screens, external activities, a delayed test notification or an overlay refresh.
 * While the screen is resumed it listens for preference changes: these keep the two color-source
 * checkboxes exclusive with one always on, toggle the default screen color entry and refresh the
 * overlay. onCreate must assign prefs and context before setupPreferences, since setup and the
 * click listeners read both.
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
import android.net.Uri;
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
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import app.aod.AodUtils;

import com.talvovex.notificationlightled.customclass.CustomCheckBoxPreference;

import java.util.Arrays;
import java.util.List;

import androidx.core.app.NotificationCompat;

public class SettingsEdgeLightingColor extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Derived from the Java package of this class; proPackageName just appends ".pro" to it.
     */
    public static final String packageName = SettingsEdgeLightingColor.class.getPackage().getName();
    public static final String proPackageName = packageName + ".pro";

    /**
     * Assigned to this activity in onCreate and read by the timer and listeners, so it is null
     * before onCreate runs.
     */
    private Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    NotificationManager notificationManager;
    NotificationManager testNotificationManager;
    Notification testNotification;

    final Handler handler = new Handler();

    /**
     * These codes are matched in onRequestPermissionsResult to decide which switch to turn off
     * when the permission is denied.
     */
    int callDisableRequestCode = 4422;
    int acceptCallRequestCode = 4433;


    String ownPackageName = SettingsEdgeLightingColor.class.getPackage().getName();

    /**
     * Keys locked when the pro flag is off; the list touch listener also checks membership here.
     * The list is raw, so elements come out as Object and are turned into keys with
     * String.valueOf.
     */
    List lockedPrefKeys = Arrays.asList("prefGlowScreenColor");

    /**
     * Polls every 200 ms for up to 60 s (about 300 ticks). The first tick that sees the overlay
     * service running brings this screen back and cancels the timer; if that never happens,
     * onFinish brings the screen back at the 60 s mark anyway.
     */
    CountDownTimer overlayPermissionTimer = new CountDownTimer(60000, 200) {
        public void onTick(long millisUntilFinished) {
            if (AodUtils.isOverlayServiceRunning(context)) {
                restartActivity();
                this.cancel();
            }
        }

        public void onFinish() {
            restartActivity();
        }
    };

    // Brings this settings screen back to the front
    public void restartActivity() {
        final Intent i = new Intent(context, SettingsEdgeLightingColor.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    /**
     * Disables every listed preference that exists on this screen and silently skips keys that are
     * absent.
     */
    public void lockDisabledPrefs() {
        Preference pref;
        for (Object key : lockedPrefKeys) {
            pref = findPreference(String.valueOf(key));
            if (pref != null) {
                pref.setEnabled(false);
                // Seek bars and custom checkboxes get a whole locked layout plus a lock icon; any
                // other type keeps its layout and only swaps its widget area for the lock widget.
                if (pref instanceof SeekBarPreference) {
                    pref.setLayoutResource(R.layout.pref_seekbar_locked);
                    pref.setIcon(R.drawable.ic_lock);
                } else if (pref instanceof CustomCheckBoxPreference) {
                    pref.setLayoutResource(R.layout.pref_checkbox_default_locked);
                    pref.setIcon(R.drawable.ic_lock);
                } else
                    pref.setWidgetLayoutResource(R.layout.lock_pref);

            }

        }
    }


    /**
     * Resolves a package name to its display label. If the package is not installed, it logs the
     * stack trace and returns the initial label unchanged.
     */
    public String getAppLabel(String packageName) {
        final PackageManager pm = getPackageManager();
        String label = "";
        try {
            label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }
        return label;
    }

    /**
     * The flag defaults to false, so a device that never stored it sees the locked entries.
     */
    public Boolean isProUnlocked() {
        return prefs.getBoolean("100", false);

    }

    public void initOptionalViews() {

    }

    /**
     * Registers a high-importance channel with a vibration pattern of 0 ms delay then 50 ms on,
     * and posts an auto-cancelling notification. The fixed id 1111 makes each new test replace the
     * previous one.
     */
    public void showTestNotification() {
        testNotificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        NotificationChannel channel = new NotificationChannel("Id_Screenshot_3", "Test", NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{0, 50});
        testNotificationManager.createNotificationChannel(channel);
        testNotification = new NotificationCompat.Builder(
                context, "Id_Screenshot_3")
                .setContentTitle("Test")
                .setContentText("Text")
                .setSmallIcon(R.drawable.ic_stat_notifications_off_filled)
                .setAutoCancel(true)
                .build();
        testNotificationManager.notify(1111, testNotification);
    }

    /**
     * Sets both the checked and the radio state so the custom checkbox shows one consistent look.
     * A missing key is skipped; a key bound to another preference type would fail the cast.
     */
    public void setCheckBoxChecked(String keyPref, boolean checked) {
        CustomCheckBoxPreference pref;
        pref = (CustomCheckBoxPreference) findPreference(keyPref);

        if (pref != null) {
            pref.setChecked(checked);
            pref.setRadioChecked(checked);
        }
    }

    /**
     * Called when a runtime permission request for the matching switch comes back denied.
     */
    public void uncheckSwitch(String keyPref) {
        SwitchPreference pref;
        pref = (SwitchPreference) findPreference(keyPref);
        pref.setChecked(false);
    }

    public void refreshEdgeFrame() {
        MyApp.requestPreview(-1);
    }

    public void resetPendingState() {

    }

    /**
     * The default screen color applies only when per-app screen color is off. For example,
     * prefGlowScreenColor true leaves the default color entry disabled.
     */
    public void updateScreenColorDefault() {
        boolean screenAppColor = prefs.getBoolean("prefGlowScreenColor", false);
        Preference screenColorDefault = findPreference("prefGlowScreenDefaultColor");
        screenColorDefault.setEnabled(!screenAppColor);
    }

    /**
     * Inflates the XML first, because summaries, locking and the listeners below all look
     * preferences up by key.
     */
    public void setupPreferences() {
        addPreferencesFromResource(R.xml.pref_edge_lighting_color);

        // Walks only the top-level entries here; categories are descended by
        // updateSummariesRecursive.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            updateSummariesRecursive((getPreferenceScreen().getPreference(i)));
        }

        if (!isProUnlocked())
            lockDisabledPrefs();

        updateScreenColorDefault();

        // Each listener returns true so the click counts as handled. The app, battery and contact
        // pickers all use request code 45, which onActivityResult passes on to super without
        // further handling.
        Preference btNotifApps = getPreferenceManager().findPreference("prefGlowAppColor");
        if (btNotifApps != null) {
            btNotifApps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(SettingsEdgeLightingColor.this, SettingsNotificationApps.class);
                    intent.putExtra(Intent.EXTRA_TITLE, "prefNotifApps");
                    intent.putExtra("ColorMode", true);
                    startActivityForResult(intent, 45);
                    return true;
                }
            });
        }


        Preference btNotifBat = getPreferenceManager().findPreference("prefGlowBatteryColor");
        if (btNotifBat != null) {
            btNotifBat.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(SettingsEdgeLightingColor.this, SettingsNotificationApps.class);
                    intent.putExtra(Intent.EXTRA_TITLE, "prefNotifBat");
                    intent.putExtra("ColorMode", true);
                    // The battery picker reuses the app-list screen with both ColorMode and
                    // BatteryMode extras set.
                    intent.putExtra("BatteryMode", true);
                    startActivityForResult(intent, 45);
                    return true;
                }
            });
        }


        Preference btNotifContact = getPreferenceManager().findPreference("prefGlowContactColor");
        if (btNotifContact != null) {
            btNotifContact.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(SettingsEdgeLightingColor.this, SettingsNotificationContactOrder.class);
                    intent.putExtra(Intent.EXTRA_TITLE, "prefNotifContact");

                    startActivityForResult(intent, 45);
                    return true;
                }
            });
        }

        Preference btAodTheme = getPreferenceManager().findPreference("prefAodSettings");
        if (btAodTheme != null) {
            btAodTheme.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intentAOD = new Intent();
                    // Targets an explicit activity in the system settings app.
                    // ActivityNotFoundException is swallowed, so on a device without it the click
                    // does nothing.
                    intentAOD.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$LockscreenSettingsActivity"));
                    try {
                        startActivity(intentAOD);
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;
                }
            });
        }

        Preference btAodHide = getPreferenceManager().findPreference("prefAodHide");
        if (btAodHide != null) {
            btAodHide.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        // Any exception from launching the link is swallowed, so a device with no
                        // handler for it just ignores the click.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.samsung.com/theme/ProductDetail.as?appId=minuhome.Starlight.aodonly"));
                        startActivity(i);
                    } catch (Exception e) {
                    }
                    return true;
                }
            });
        }

        Preference btGlowAnimation = getPreferenceManager().findPreference("prefGlowAnimation");
        if (btGlowAnimation != null) {
            btGlowAnimation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, SettingsEdgeLightingAnim.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

        Preference btGlowSize = getPreferenceManager().findPreference("prefGlowSize");
        if (btGlowSize != null) {
            btGlowSize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, SettingsEdgeLightingSize.class);
                    startActivity(intent);
                    return true;
                }
            });
        }
        Preference btClockTheme = getPreferenceManager().findPreference("prefAodClockSettings");
        if (btClockTheme != null) {
            btClockTheme.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intentAOD = new Intent();
                    // Explicit component in another package; if it is absent, the swallowed
                    // exception leaves the click without effect.
                    intentAOD.setComponent(new ComponentName("com.samsung.android.app.aodservice", "com.samsung.android.app.clockpack.settings.AODClockStyleSetting"));
                    try {
                        startActivity(intentAOD);
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;
                }
            });
        }

        Preference btTestNotif = getPreferenceManager().findPreference("prefTestNotif");
        if (btTestNotif != null) {
            btTestNotif.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Posts to the activity's handler 5000 ms later. No callback is removed on
                    // pause, so the notification still fires after the user leaves this screen.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showTestNotification();
                        }
                    }, 5 * 1000);
                    return true;
                }
            });
        }
        Preference btTestFrame = getPreferenceManager().findPreference("prefTestFrame");
        if (btTestFrame != null) {
            btTestFrame.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    refreshEdgeFrame();
                    return true;
                }
            });
        }

        // Builds the title from two string resources joined by a space. The entry must exist in
        // the XML, because the result is not null-checked.
        Preference colorMode = findPreference("colormode");
        colorMode.setTitle(getString(R.string.app_color_mode) + " " + getString(R.string.uniform));

    }

    /**
     * Descends into categories and sends every other node to updateSummary. That includes nested
     * screens, which updateSummary ignores because they are not list preferences.
     */
    private void updateSummariesRecursive(Preference preference) {
        if (preference instanceof PreferenceCategory) {
            PreferenceCategory category = (PreferenceCategory) preference;
            for (int i = 0; i < category.getPreferenceCount(); i++) {
                updateSummariesRecursive(category.getPreference(i));
            }
        } else {
            updateSummary(preference);
        }
    }

    /**
     * Only list preferences change. A stored value of "h_11" means an app was picked, so the
     * summary becomes that app's label read from key + "_pkg". For example, prefX = "h_11" with
     * prefX_pkg = "com.a" shows the label of com.a. Any other value, including the "1" default,
     * shows the selected entry. A null argument falls through the instanceof check.
     */
    private void updateSummary(Preference preference) {
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            if (prefs.getString(preference.getKey(), "1").equals("h_11")) {
                preference.setSummary(getAppLabel(prefs.getString(preference.getKey() + "_pkg", "")));
            } else
                preference.setSummary(listPreference.getEntry());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // prefs and context must be set before setupPreferences, because setup reads the pro flag
        // and stored values and the click listeners use context.
        super.onCreate(savedInstanceState);
        getWindow().setNavigationBarColor(getColor(R.color.color7));
        getWindow().setStatusBarColor(getColor(R.color.color8));
        getActionBar().setBackgroundDrawable(new ColorDrawable(getColor(R.color.color7)));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        context = this;

        setupPreferences();

        notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));

        if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            getActionBar().setIcon(android.R.color.transparent);
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);


        initOptionalViews();


        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
        ListView listView = getListView();
        if (listView != null) {
            listView.setDivider(getResources().getDrawable(R.drawable.drawable_divider_important_item));
            // Movement allowed before a tap stops counting. For example, 10 dp becomes 30 px at a
            // density of 3.0.
            final int touchSlop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            // Tapping a locked preference opens the upgrade prompt
            listView.setOnTouchListener(new View.OnTouchListener() {
                // Per-gesture state: DOWN resets it, and MOVE or CANCEL can invalidate the tap
                // before UP.
                boolean clickValid = true;
                float startX = 0;
                float startY = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        clickValid = true;
                        startX = event.getX();
                        startY = event.getY();
                    } else if (event.getAction() == MotionEvent.ACTION_UP && clickValid) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        // Maps the release point to a list row, so the preference under the finger
                        // is the one checked.
                        int position = listView.pointToPosition(x, y);
                        Preference pref = (Preference) listView.getAdapter().getItem(position);
                        if (pref != null) {
                            String key = pref.getKey();
                            // All three conditions must hold, so a disabled entry that is not in
                            // lockedPrefKeys, or any entry once pro is unlocked, gives no prompt.
                            if (!pref.isEnabled() && !isProUnlocked() && lockedPrefKeys.contains(key))
                                AodUtils.openSettings(SettingsEdgeLightingColor.this, context, pref.getTitle().toString(), false);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Movement past the slop on either axis marks the gesture as a scroll, not
                        // a tap.
                        if (Math.abs(event.getY() - startY) > touchSlop || Math.abs(event.getX() - startX) > touchSlop)
                            clickValid = false;
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        clickValid = false;
                    }
                    // Returning false leaves normal scrolling and clicks to the ListView; the
                    // listener only observes the gesture.
                    return false;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up button closes this screen and returns to whatever launched it.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registration in onResume, so preference changes are acted on only while
        // the screen is in front.
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

        MyApp.hideNotifications();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Acts only on a single-permission result; a denial turns the matching switch back off.
        if (requestCode == callDisableRequestCode) {
            if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
                uncheckSwitch("prefCallDisable");
        } else if (requestCode == acceptCallRequestCode) {
            if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
                uncheckSwitch("prefAcceptCall");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();
        // Registers before refreshing the overlay, so changes made from here on are handled.
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        resetPendingState();
        refreshEdgeFrame();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          final String key) {
        // Turning cycle on clears latest, and the reverse also holds. Clearing the other box can
        // fire this listener again with that box's key; it now reads false, so only the fallback
        // below runs.
        if (key.equals("prefGlowColorCycle")) {
            if (prefs.getBoolean(key, false)) {
                setCheckBoxChecked("prefGlowColorLatest", false);
            }
        } else if (key.equals("prefGlowColorLatest")) {
            if (prefs.getBoolean(key, false)) {
                setCheckBoxChecked("prefGlowColorCycle", false);
            }
        } else if (key.equals("prefGlowScreenColor")) {
            updateScreenColorDefault();
            refreshEdgeFrame();
        } else if (key.equals("prefGlowScreenDefaultColor")) {
            refreshEdgeFrame();
        } else if (key.equals("prefGlowColorCycle")) {
            if (prefs.getBoolean(key, false)) {
                setCheckBoxChecked("prefGlowColorLatest", false);
            }
        } else if (key.equals("prefGlowColorLatest")) {
            if (prefs.getBoolean(key, false)) {
                setCheckBoxChecked("prefGlowColorCycle", false);
            }
        }


        // Keeps at least one color source on. For example, if the user unchecks latest while cycle
        // is off, latest is checked again.
        if (!prefs.getBoolean("prefGlowColorCycle", false) &&
                !prefs.getBoolean("prefGlowColorLatest", false)) {
            setCheckBoxChecked("prefGlowColorLatest", true);
        }


        if (!prefs.getBoolean("prefGlowColorCycle", false) &&
                !prefs.getBoolean("prefGlowColorLatest", false)) {
            setCheckBoxChecked("prefGlowColorLatest", true);
        }

        // findPreference returns null for keys not on this screen, and updateSummary ignores null,
        // so changes made elsewhere are harmless here.
        updateSummary(findPreference(key));
    }
}
