/*
 * Runs a settings screen for a display feature: display-mode checkboxes, sleep times,
 * do-not-disturb, pocket detection, and shortcuts to system and helper screens. onCreate loads the
 * preference XML, fills in summaries and greys out locked entries. The activity listens for
 * preference changes only between onResume and onPause. Each change goes through
 * onSharedPreferenceChanged, which keeps exactly one mode selected, asks for permissions or a
 * battery-optimization exemption, or starts a helper-app install. Flows that leave the app
 * continue in onActivityResult by request code. Three CountDownTimers poll every 200 ms for up to
 * a minute and bring this screen back once the awaited condition holds.
 */
package com.talvovex.notificationlightled;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.aod.AodUtils;

import com.talvovex.notificationlightled.customclass.CustomCategory;
import com.talvovex.notificationlightled.customclass.CustomCheckBoxPreference;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

/**
 * The activity acts as its own SharedPreferences listener, so code that changes a preference from
 * inside the listener, such as setCustomCheckBoxChecked or setSwitchChecked, fires
 * onSharedPreferenceChanged again for that key.
 */
public class SettingsGeneral extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Comes from the Java package of this class, not from getPackageName(); proPackageName just
     * appends ".pro" to it.
     */
    public static final String packageName = SettingsGeneral.class.getPackage().getName();
    public static final String proPackageName = packageName + ".pro";
    /**
     * Read once when the class loads; onCreate compares it against LOLLIPOP, and the prefModeNever
     * branch compares it against 28.
     */
    private static final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Set to this in onCreate before any other method uses it; the dialogs, timers and AodUtils
     * calls rely on it being set.
     */
    private Context context;
    /**
     * Created once in onCreate and shared by every write in this class; each group of puts ends
     * with apply(), which updates the in-memory values at once.
     */
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    NotificationManager notificationManager;
    /**
     * Kept in fields so the delayed runnables posted by the test-notification click can re-post
     * the same notification after the outer runnable has returned.
     */
    NotificationManager testNotificationManager;
    Notification testNotification;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so its delayed runnables may call UI and dialog code.
     */
    final Handler handler = new Handler();

    String ownPackageName = SettingsGeneral.class.getPackage().getName();

    /**
     * Keys that disableLockedPreferences greys out while isProUnlocked() is false; the list touch
     * listener also checks this list before it opens AodUtils.openSettings for a tapped disabled
     * row.
     */
    List disabledPrefKeys = Arrays.asList("prefSleepDnd", "seekGlowBrightness", "prefSleepTimes");

    /**
     * These two codes tell the READ_PHONE_STATE request apart from the other permission request in
     * onRequestPermissionsResult.
     */
    int callPermissionRequestCode = 4422;
    int phonePermissionRequestCode = 4433;
    /**
     * Set just before the phone-state permission request, so the result handler can measure how
     * long the system prompt was open.
     */
    long permissionRequestTime = 0;

    /**
     * Walks down categories at any depth and gives each leaf to updateSummary, so lists nested
     * inside categories also get their entry shown.
     */
    private void applySummaries(Preference preference) {
        if (preference instanceof PreferenceCategory) {
            PreferenceCategory category = (PreferenceCategory) preference;
            for (int j = 0; j < category.getPreferenceCount(); j++)
                applySummaries(category.getPreference(j));
        } else
            updateSummary(preference);
    }

    /**
     * The result comes back in onActivityResult under the given code: 101 for sleep times and 102
     * for the sleep timeout. Any exception is swallowed, so if no activity can handle the intent,
     * no result arrives and the preference that asked stays as it is.
     */
    private void requestIgnoreBatteryOptimizations(int requestCode) {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, requestCode);
        } catch (Exception ignored) {
        }
    }

    /**
     * Chains two pickers. The start time is saved as soon as it is chosen, and only then does the
     * end picker open. Cancelling either picker turns the prefSleepTimes switch off. That fires
     * the listener, which refreshes the summary, but a start time chosen before cancelling the end
     * picker stays stored.
     */
    private void showSleepTimePicker() {
        // With nothing stored yet, both times default to 0:00.
        int lastHour = prefs.getInt("prefSleepStartHour", 0);
        int lastMinute = prefs.getInt("prefSleepStartMin", 0);
        TimePickerDialog mTimePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                prefsEditor.putInt("prefSleepStartHour", selectedHour);
                prefsEditor.putInt("prefSleepStartMin", selectedMinute);
                prefsEditor.apply();
                int lastHour = prefs.getInt("prefSleepEndHour", 0);
                int lastMinute = prefs.getInt("prefSleepEndMin", 0);
                TimePickerDialog mTimePicker = new TimePickerDialog(SettingsGeneral.this.context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        prefsEditor.putInt("prefSleepEndHour", selectedHour);
                        prefsEditor.putInt("prefSleepEndMin", selectedMinute);
                        prefsEditor.apply();
                        // The summary is rebuilt only here, after both times are stored, so it
                        // never shows a half-picked range.
                        updateSleepSummary();
                    }
                }, lastHour, lastMinute, android.text.format.DateFormat.is24HourFormat(context));
                mTimePicker.setTitle(R.string.prefSleepEndTitle);
                mTimePicker.getWindow().setWindowAnimations(R.style.DialogAnimation);
                mTimePicker.getWindow().getDecorView().setBackgroundResource(R.drawable.rounded_dialog);

                mTimePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Unchecking goes through the listener's prefSleepTimes false branch,
                        // which resets the summary text.
                        setSwitchChecked("prefSleepTimes", false);
                    }
                });

                mTimePicker.show();
            }
        }, lastHour, lastMinute, android.text.format.DateFormat.is24HourFormat(context));
        mTimePicker.setTitle(R.string.prefSleepTitle);
        mTimePicker.getWindow().setWindowAnimations(R.style.DialogAnimation);
        mTimePicker.getWindow().getDecorView().setBackgroundResource(R.drawable.rounded_dialog);

        mTimePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setSwitchChecked("prefSleepTimes", false);
            }
        });

        mTimePicker.show();
    }

    /**
     * Changes only ListPreferences; any other type, and a null preference, is left alone. If the
     * stored value is "h_11", the summary becomes the label of the package stored under the key
     * plus "_pkg". For example, key "prefX" set to "h_11" reads "prefX_pkg". Any other value shows
     * the selected entry, and an unset value counts as "1".
     */
    private void updateSummary(Preference preference) {
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            if (prefs.getString(preference.getKey(), "1").equals("h_11")) {
                preference.setSummary(getAppLabel(prefs.getString(preference.getKey() + "_pkg", "")));
            } else {
                preference.setSummary(listPreference.getEntry());
            }
        }
    }

    /**
     * With SINGLE_TOP and CLEAR_TOP, a running instance of this screen receives the intent instead
     * of a new one being made, and anything above it is cleared. Coming back to the front runs
     * onResume, which re-applies the mode defaults.
     */
    public void restart() {
        Intent mStartActivity = new Intent(context, SettingsGeneral.class);
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        startActivity(mStartActivity);
    }

    /**
     * Keys missing from the screen are skipped. Both seek-bar types and the custom checkbox swap
     * their whole layout and get the disabled icon; any other type only swaps its widget layout.
     */
    public void disableLockedPreferences() {
        for (Object disabledPrefKey : disabledPrefKeys) {
            Preference mPref = findPreference((String) disabledPrefKey);
            if (mPref != null) {
                mPref.setEnabled(false);
                if (mPref instanceof SeekBarPreference) {
                    mPref.setLayoutResource(R.layout.seekbar_dialog_disabled);
                    mPref.setIcon(R.drawable.disabled);
                } else if (mPref instanceof SeekBarPreferenceCustomDisabled) {
                    mPref.setLayoutResource(R.layout.seekbar_dialog_disabled);
                    mPref.setIcon(R.drawable.disabled);
                } else if (mPref instanceof CustomCheckBoxPreference) {
                    mPref.setLayoutResource(R.layout.custom_pref_layout_disabled);
                    mPref.setIcon(R.drawable.disabled);
                } else {
                    mPref.setWidgetLayoutResource(R.layout.checkbox_disabled);
                }
            }
        }
    }

    /**
     * Returns an empty string when the package is not installed, so a summary built from it is
     * blank rather than an error.
     */
    public String getAppLabel(String packageName) {
        final PackageManager pm = getPackageManager();
        String appLabel;
        try {
            appLabel = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appLabel = "";
        }
        return appLabel;
    }

    /**
     * The OK button checks whether this app may request installs. If not, it starts
     * unknownSourcesTimer and opens the system unknown-sources page under code 109. If it may, it
     * starts installFinishTimer and launches the installer. Dismissing the dialog any other way
     * starts nothing.
     */
    public void showInstallPermissionDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        View alertView = getLayoutInflater().inflate(R.layout.custom_dialog_widget, null);

        TextView dialog_title = alertView.findViewById(R.id.title);
        TextView dialog_message = alertView.findViewById(R.id.widget_dialog_message);
        dialog_title.setText(R.string.dialog_allow_install_title);
        dialog_message.setText(R.string.dialog_allow_install_description);

        Button btn = alertView.findViewById(R.id.buttonSpecial);
        btn.setText(android.R.string.ok);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getPackageManager().canRequestPackageInstalls()) {
                    // The timer starts before the system page opens, so it can notice the
                    // permission and bring this screen back even if no activity result is
                    // delivered.
                    unknownSourcesTimer.start();
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 109);
                } else {
                    installFinishTimer.start();
                    installApk();
                }
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(alertView);
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setCancelable(true);
        alertDialog.getWindow().getDecorView().setBackgroundResource(R.drawable.rounded_dialog_white);
        // Sets the width after setView but before show, so the custom view fills the screen width.
        alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        alertDialog.show();
    }

    /**
     * Runs 60 s with a tick every 200 ms, about 300 checks. The first tick on which
     * AodUtils.isAodSupported is true restarts the screen and cancels the timer, so that restart
     * happens only once. If support never shows up, onFinish restarts the screen after the full
     * minute anyway.
     */
    CountDownTimer installFinishTimer = new CountDownTimer(1000 * 60, 200) {
        public void onTick(long millisUntilFinished) {
            if (AodUtils.isAodSupported(context)) {
                restart();
                this.cancel();
            }
        }

        public void onFinish() {
            restart();
        }
    };

    /**
     * Same polling as installFinishTimer, but it waits for canRequestPackageInstalls to become
     * true, the state the 109 flow is waiting on.
     */
    CountDownTimer unknownSourcesTimer = new CountDownTimer(1000 * 60, 200) {
        public void onTick(long millisUntilFinished) {
            if (getPackageManager().canRequestPackageInstalls()) {
                restart();
                this.cancel();
            }
        }

        public void onFinish() {
            restart();
        }
    };

    /**
     * Expects a file named aod.apk in the app's data directory. The FileProvider authority must
     * match a provider that can serve that directory, or getUriForFile throws. The read-grant flag
     * lets the installer open the content URI, and the 106 result stops installFinishTimer.
     */
    public void installApk() {

        String dirpath = getDataDir().getPath();
        File folder = new File(dirpath);
        File apk = new File(folder, "aod.apk");
        Intent intentInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        Uri uri = FileProvider.getUriForFile(SettingsGeneral.this, "com.talvovex.notificationlightled.fileprovider", apk);
        intentInstall.setDataAndType(uri, "application/vnd.android.package-archive");
        intentInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intentInstall, 106);
    }

    /**
     * Reads the boolean under key "100", false when absent; every lock check in this class goes
     * through it.
     */
    public Boolean isProUnlocked() {
        return prefs.getBoolean("100", false);
    }

    /**
     * True when the system exempts this package from battery optimizations; the sleep features
     * check this before they turn on.
     */
    public boolean isIgnoringBatteryOptimizations() {
        String packageName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(packageName);
    }

    public boolean hasPreference(String key) {
        return findPreference(key) != null;
    }

    public void showPermissionDialog() {
        showInstallPermissionDialog();
    }

    /**
     * Both calls are needed: setChecked stores the value, and setRadioChecked updates the
     * custom widget.
     */
    public void setCustomCheckBoxChecked(String key, boolean checked) {
        CustomCheckBoxPreference customCheckBox = (CustomCheckBoxPreference) findPreference(key);
        if (customCheckBox != null) {
            customCheckBox.setChecked(checked);
            customCheckBox.setRadioChecked(checked);
        }
    }

    /**
     * Expects the key to exist on this screen as a SwitchPreference; setChecked(false) persists
     * the value and so fires the listener.
     */
    public void uncheckSwitch(String key) {
        SwitchPreference pref = (SwitchPreference) findPreference(key);
        pref.setChecked(false);
    }

    /**
     * Continues flows that left the screen. 101 (sleep times) opens the picker if the exemption
     * was granted, and otherwise turns the switch back off. 102 (sleep timeout) stores the enabled
     * flag to match the exemption. 105 and 109 follow the unknown-sources page. 106 follows the
     * installer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            if (isIgnoringBatteryOptimizations()) {
                showSleepTimePicker();
            } else {
                setSwitchChecked("prefSleepTimes", false);
            }
        } else if (requestCode == 102) {
            if (!isIgnoringBatteryOptimizations()) {
                setSleepTimeoutEnabled(false);
            } else {
                setSleepTimeoutEnabled(true);
            }
        } else if (requestCode == 105) {
            // For 105, polling stops whatever happened, and the install starts only if the
            // permission is now granted.
            unknownSourcesTimer.cancel();
            if (getPackageManager().canRequestPackageInstalls()) {
                installFinishTimer.start();
                installApk();
            }
        } else if (requestCode == 106) {
            installFinishTimer.cancel();
        } else if (requestCode == 109) {
            // For 109, polling stops only when permission was granted; otherwise
            // unknownSourcesTimer keeps running and restarts the screen when it finds the
            // permission or when the minute is up.
            if (getPackageManager().canRequestPackageInstalls()) {
                unknownSourcesTimer.cancel();
                installFinishTimer.start();
                installApk();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // prefs and context must be set before setupPreferences, which reads isProUnlocked, and
        // updatePreferenceStates must come after it because it looks up preferences loaded from
        // the XML.
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        context = this;

        setupPreferences();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Before Lollipop, the action bar gets the theme color and a transparent icon; later
        // versions keep the theme defaults.
        if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.settings_theme_material)));
            getActionBar().setIcon(android.R.color.transparent);
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);

        updateSleepSummary();
        updatePreferenceStates();

        int padding_in_dp = 25;
        int padding_in_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding_in_dp, getResources().getDisplayMetrics());

        // A disabled preference ignores its own clicks, so this listener spots a tap on one
        // itself: down, then up, with no move past the slop and no cancel. A tap on a disabled row
        // whose key is in disabledPrefKeys, while not unlocked, opens AodUtils.openSettings with
        // that row's title.
        ListView listView = getListView();
        if (listView != null) {
            listView.setDivider(getResources().getDrawable(R.drawable.settings_divider));
            // 10 dp in pixels; at a density of 3.0 that is 30 px of allowed finger drift.
            int touchSlopPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            listView.setOnTouchListener(new View.OnTouchListener() {
                float downX;
                float downY;
                int touchSlop = touchSlopPx;
                boolean isClick = true;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        isClick = true;
                        downX = event.getX();
                        downY = event.getY();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (isClick) {
                            int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
                            Preference selectedPref = (Preference) listView.getAdapter().getItem(position);
                            if (selectedPref != null && !selectedPref.isEnabled() && !isProUnlocked()) {
                                if (disabledPrefKeys.contains(selectedPref.getKey())) {
                                    AodUtils.openSettings(SettingsGeneral.this, context, selectedPref.getTitle().toString(), false);
                                }
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        float x = event.getX();
                        float y = event.getY();
                        // Moving past the slop on either axis turns the gesture into a scroll, so
                        // the next ACTION_UP does nothing.
                        if (Math.abs(y - downY) > touchSlop
                                || Math.abs(x - downX) > touchSlop) {
                            isClick = false;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        isClick = false;
                    }

                    // Returning false leaves normal scrolling and row clicks to the ListView.
                    return false;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action-bar up arrow closes the screen rather than going to a parent activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so preference changes made while this screen is
        // paused do not run the listener.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each branch acts only on a single-entry result, so an empty result array, as for an
        // interrupted request, leaves the switches as they are.
        if (requestCode == callPermissionRequestCode) {
            if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                uncheckSwitch("prefCallDisable");
            }
        } else if (requestCode == phonePermissionRequestCode) {
            if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                uncheckSwitch("prefHideCall");
                // permissionRequestTime is set in the delayed runnable right before the request,
                // so for example a denial 150 ms later counts as instant, while one after 2 s only
                // unchecks the switch.
                if (System.currentTimeMillis() - permissionRequestTime < 200) { // denied almost at once, so open the app's settings page
                    Intent viewIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                    viewIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // NO_HISTORY keeps the app-details page off the back stack after the user
                    // leaves it; NEW_TASK starts it in its own task.
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(viewIntent);
                }
            } else if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // granted, nothing more to do
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers before applyManualModeDefaults, so the checkbox changes it forces pass through
        // onSharedPreferenceChanged.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // Empty here; subclasses can override it to run code after the listener is registered and
        // before the mode defaults are forced.
        onResumeExtra();

        applyManualModeDefaults();
    }

    /**
     * Polls AodUtils.isOverlayServiceRunning every 200 ms for up to a minute and restarts the
     * screen on the first true tick or when the minute runs out.
     */
    CountDownTimer overlayPermissionTimer = new CountDownTimer(1000 * 60, 200) {
        public void onTick(long millisUntilFinished) {
            if (AodUtils.isOverlayServiceRunning(context)) {
                restart();
                this.cancel();
            }
        }

        public void onFinish() {
            restart();
        }
    };

    /**
     * Runs in three stages: a key-specific branch, then mode exclusivity, then a fallback so that
     * some mode stays selected. The checkbox changes made here call this method again for those
     * keys. Those nested calls see a value that became false, so they skip the exclusivity stage.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        if (key.equals("prefSleepTimeoutNew")) {
            if (!isIgnoringBatteryOptimizations()) {
                // The 102 result then stores whether the timeout is enabled; when already exempt,
                // nothing else happens.
                requestIgnoreBatteryOptimizations(102);
            }
        } else if (key.equals("prefHideCall")) {
            if (prefs.getBoolean(key, false)) {
                if (getApplicationContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getString(R.string.ask_for_phone_permission), Toast.LENGTH_LONG).show();
                    // The request waits 1.5 s so the explanatory toast can be read first.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            permissionRequestTime = System.currentTimeMillis();
                            ActivityCompat.requestPermissions(SettingsGeneral.this, new String[]{Manifest.permission.READ_PHONE_STATE}, phonePermissionRequestCode);
                        }
                    }, 1500);
                }
            }
        } else if (key.equals("prefModeNever")) {
            if (prefs.getBoolean(key, false)) {
                if (!AodUtils.isAodSupported(context)) {
                    // Unchecking here updates the stored value right away, so the exclusivity
                    // stage below reads false for this key and skips it.
                    setCustomCheckBoxChecked("prefModeNever", false);
                    showPermissionDialog();
                } else if (sdkVersion <= 28) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.samsung.android.app.aodservice", "com.samsung.android.app.clockpack.settings.AODClockStyleSetting"));
                    AodUtils.showConfirmDialog(SettingsGeneral.this, context, getString(R.string.prefModeGlance), getString(R.string.general_never_mode_text), intent);
                }
            }
        } else if (key.equals("prefModeTap")) {
            if (prefs.getBoolean(key, false)) {
                Toast.makeText(context, getString(R.string.prefModeGlance)+":\n\n"+getString(R.string.prefModeTapDescription)+"!", Toast.LENGTH_LONG).show();
            }
        } else if (key.equals("prefSleepTimes")) {
            // Three outcomes when turned on. Without support, the switch reverts and the install
            // dialog opens. Without the exemption, it is requested under 101 and the picker waits
            // for that result. Otherwise the picker opens now.
            if (prefs.getBoolean(key, false)) {
                if (!AodUtils.isAodSupported(context)) {
                    setSwitchChecked("prefSleepTimes", false);
                    showPermissionDialog();
                } else if (!isIgnoringBatteryOptimizations()) {
                    requestIgnoreBatteryOptimizations(101);
                } else {
                    showSleepTimePicker();
                }
            } else {
                updateSleepSummary();
            }
        } else if (key.equals("prefSleepDnd")) {
            if (prefs.getBoolean(key, false)) {
                if (!AodUtils.isAodSupported(context)) {
                    setSwitchChecked("prefSleepDnd", false);
                    showPermissionDialog();
                }
            }
        } else if (key.equals("prefAodPocket")) {
            if (prefs.getBoolean(key, false)) {
                if (!AodUtils.isAodSupported(context)) {
                    setSwitchChecked("prefAodPocket", false);
                    showPermissionDialog();
                }
            }
        }

        // the display modes are mutually exclusive
        if (key.equals("prefModeOnNotification") ||
                key.equals("prefModeTap") ||
                key.equals("prefModeAlways") ||
                key.equals("prefModeNever") ||
                key.equals("prefModeManual")) {
            // Only checking a mode clears the others; unchecking one leaves the rest for the
            // fallback below.
            if (prefs.getBoolean(key, false)) {
                // prefModeAlways is the one mode that does not need AodUtils.isAodSupported, so
                // choosing it never opens the install dialog.
                if (!(key.equals("prefModeAlways")) && !AodUtils.isAodSupported(context)) {
                    showPermissionDialog();
                }

                if (!key.equals("prefModeOnNotification")) {
                    setCustomCheckBoxChecked("prefModeOnNotification", false);
                }
                if (!key.equals("prefModeTap")) {
                    setCustomCheckBoxChecked("prefModeTap", false);
                }
                if (!key.equals("prefModeAlways")) {
                    setCustomCheckBoxChecked("prefModeAlways", false);
                }
                if (!key.equals("prefModeManual")) {
                    setCustomCheckBoxChecked("prefModeManual", false);
                }
                if (!key.equals("prefModeNever")) {
                    setCustomCheckBoxChecked("prefModeNever", false);
                }

                // Re-applies which sleep and pocket options are enabled for the newly selected
                // mode.
                updatePreferenceStates();
            }
        }

        // keep at least one mode selected
        if (!(prefs.getBoolean("prefModeOnNotification", true) ||
                prefs.getBoolean("prefModeTap", false) ||
                prefs.getBoolean("prefModeManual", false) ||
                prefs.getBoolean("prefModeNever", false) ||
                prefs.getBoolean("prefModeAlways", false))) {
            // prefModeOnNotification defaults to true, so when it was never stored it already
            // counts as selected. When all modes are off, Always is picked if support is missing,
            // and OnNotification otherwise.
            if (!AodUtils.isAodSupported(context)) {
                setCustomCheckBoxChecked("prefModeAlways", true);
            } else {
                setCustomCheckBoxChecked("prefModeOnNotification", true);
            }
        }

        // Runs for every key; keys with no preference on this screen give null, which
        // updateSummary ignores.
        updateSummary(findPreference(key));
    }

    /**
     * Null-safe: keys missing from this screen are skipped. Otherwise setChecked persists the
     * value and fires the listener.
     */
    public void setSwitchChecked(String key, boolean checked) {
        SwitchPreference pref = (SwitchPreference) findPreference(key);
        if (pref != null) {
            pref.setChecked(checked);
        }
    }

    /**
     * Writes only the stored flag; the preference's own enabled state is set separately in
     * updatePreferenceStates.
     */
    public void setSleepTimeoutEnabled(boolean enable) {
        prefsEditor.putBoolean("prefSleepTimeoutNewEnabled", enable);
        prefsEditor.apply();
    }

    public void runFrameTest() {
        MyApp.requestPreview(-1);
    }

    /**
     * When support is missing, forces Manual on and turns off OnNotification, Always and Tap. If
     * Manual was not already checked, the listener's exclusivity stage runs for it, which also
     * unchecks Never and opens the install dialog.
     */
    public void applyManualModeDefaults() {
        if (!AodUtils.isAodSupported(context)) {
            setCustomCheckBoxChecked("prefModeManual", true);
            setCustomCheckBoxChecked("prefModeOnNotification", false);
            setCustomCheckBoxChecked("prefModeAlways", false);
            setCustomCheckBoxChecked("prefModeTap", false);
        }
    }

    /**
     * Three cases. With Always or Never on, the sleep timeout is disabled and its flag cleared,
     * while pocket, sleep times and DND are enabled. With Manual on, all of them are disabled, the
     * switches are turned off and the flag is cleared. With OnNotification or Tap, all are enabled
     * and the flag is set.
     */
    public void updatePreferenceStates() {
        if (!(prefs.getBoolean("prefModeAlways", false) || prefs.getBoolean("prefModeNever", false))) {
            if (prefs.getBoolean("prefModeManual", false)) {
                if (hasPreference("prefSleepTimeoutNew")) {
                    findPreference("prefSleepTimeoutNew").setEnabled(false);
                }
                setSleepTimeoutEnabled(false);
                if (hasPreference("prefSleepTimes")) {
                    findPreference("prefSleepTimes").setEnabled(false);
                }
                findPreference("prefSleepDnd").setEnabled(false);
                // Turning sleep times off fires the listener, which resets its summary text.
                setSwitchChecked("prefSleepTimes", false);
                setSwitchChecked("prefSleepDnd", false);
                if (findPreference("prefAodPocket") != null) {
                    findPreference("prefAodPocket").setEnabled(false);
                }
                setSwitchChecked("prefAodPocket", false);
            } else {
                if (findPreference("prefAodPocket") != null) {
                    findPreference("prefAodPocket").setEnabled(true);
                }
                if (hasPreference("prefSleepTimeoutNew")) {
                    findPreference("prefSleepTimeoutNew").setEnabled(true);
                }
                setSleepTimeoutEnabled(true);
                findPreference("prefSleepTimes").setEnabled(true);
                findPreference("prefSleepDnd").setEnabled(true);
            }
        } else {
            if (hasPreference("prefSleepTimeoutNew")) {
                findPreference("prefSleepTimeoutNew").setEnabled(false);
            }
            setSleepTimeoutEnabled(false);
            if (findPreference("prefAodPocket") != null) {
                findPreference("prefAodPocket").setEnabled(true);
            }
            findPreference("prefSleepTimes").setEnabled(true);
            findPreference("prefSleepDnd").setEnabled(true);
        }

        // Runs last, so locked keys stay disabled even when a branch above has just enabled them.
        if (!isProUnlocked()) {
            disableLockedPreferences();
        }
    }

    public void setupPreferences() {
        // Summaries are filled and locks applied right after loading, before any click handler
        // exists; each shortcut below is wired only if its key is in the XML.
        addPreferencesFromResource(R.xml.general_settings);

        for (int j = 0; j < getPreferenceScreen().getPreferenceCount(); j++) {
            applySummaries(getPreferenceScreen().getPreference(j));
        }

        if (!isProUnlocked()) {
            disableLockedPreferences();
        }

        Preference selectAod = getPreferenceManager().findPreference("prefAodHide");
        if (selectAod != null) {
            selectAod.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // Opens a fixed web page with ACTION_VIEW; any exception, such as having no
                    // app that can view it, is swallowed and the click still counts as handled.
                    try {
                        String url = "http://apps.samsung.com/theme/ProductDetail.as?appId=minuhome.Starlight.aodonly";
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {

                    }
                    return true;
                }
            });
        }

        Preference notifApps = getPreferenceManager().findPreference("prefAodCharge");
        if (notifApps != null) {
            notifApps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // Opens SettingsNotificationApps with the title extra "prefNotifApps" under
                    // code 45; onActivityResult has no branch for 45, so the result changes
                    // nothing here.
                    Intent intent = new Intent(SettingsGeneral.this, SettingsNotificationApps.class);
                    intent.putExtra(Intent.EXTRA_TITLE, "prefNotifApps");
                    startActivityForResult(intent, 45);
                    return true;
                }
            });
        }

        Preference aodSettings = getPreferenceManager().findPreference("prefAodSettings");
        if (aodSettings != null) {
            aodSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();
                    // An explicit component for the system Settings lock-screen page; devices
                    // without it throw ActivityNotFoundException, which is ignored.
                    intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$LockscreenSettingsActivity"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                    return true;
                }
            });
        }

        Preference aodClock = getPreferenceManager().findPreference("prefAodClockSettings");
        if (aodClock != null) {
            aodClock.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();
                    // An explicit component in another package; if it is not installed, the click
                    // does nothing.
                    intent.setComponent(new ComponentName("com.samsung.android.app.aodservice", "com.samsung.android.app.clockpack.settings.AODClockStyleSetting"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                    return true;
                }
            });
        }

        Preference testNotif = getPreferenceManager().findPreference("prefTestNotif");
        if (testNotif != null) {
            testNotif.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // After a 5 s delay, posts ids 1111 and 1141 at once, 11415 (1141 × 10 + 5) 2
                    // s later, and 11414 at 2.4, 2.5, 3.5 and 3.52 s. The repeats use the same id,
                    // so they update one notification instead of adding more.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final String channelId = "Id_Screenshot_3";

                            final int firstId = 1111;
                            final int secondId = 1141;

                            testNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            NotificationChannel channel = new NotificationChannel(channelId, "Test", NotificationManager.IMPORTANCE_HIGH);

                            channel.enableVibration(true);
                            channel.setVibrationPattern(new long[]{0, 50});

                            // Creating a channel whose id already exists keeps the importance and
                            // vibration it was first created with, so later clicks reuse that
                            // setup.
                            testNotificationManager.createNotificationChannel(channel);

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                                    .setContentTitle("Test")
                                    .setContentText("Text")
                                    .setSmallIcon(R.drawable.ic_launcher_pro)
                                    .setAutoCancel(true);

                            testNotification = builder.build();

                            testNotificationManager.notify(firstId, testNotification);
                            testNotificationManager.notify(secondId, testNotification);

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    testNotificationManager.notify((secondId * 10) + 5, testNotification);
                                }
                            }, 2000);

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    testNotificationManager.notify((secondId * 10) + 4, testNotification);
                                }
                            }, 2400);

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    testNotificationManager.notify((secondId * 10) + 4, testNotification);
                                }
                            }, 2500);

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    testNotificationManager.notify((secondId * 10) + 4, testNotification);
                                }
                            }, 3500);

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    testNotificationManager.notify((secondId * 10) + 4, testNotification);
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
            testFrame.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    runFrameTest();
                    return true;
                }
            });
        }

        if (android.provider.Settings.System.getInt(getContentResolver(), "aod_tap_to_show_mode", -1) == -1) {
            CustomCategory modeCategory = (CustomCategory) findPreference("mode");
        }

        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager.getDefaultSensor(22) == null || !prefs.getBoolean("prefAodPocket", false)) {
            CustomCategory extraCategory = (CustomCategory) findPreference("extra");
        }
    }

    /**
     * Each time is set on today's Calendar, and the display format follows the system 12/24-hour
     * setting. For example, 22:30 to 7:00 shows "10:30 PM - 07:00 AM" in 12-hour mode or "22:30 -
     * 07:00" in 24-hour mode. When the switch is off, only the base text is shown.
     */
    public void updateSleepSummary() {
        if (prefs.getBoolean("prefSleepTimes", false)) {
            int startHour = prefs.getInt("prefSleepStartHour", 0);
            int startMin = prefs.getInt("prefSleepStartMin", 0);
            int endHour = prefs.getInt("prefSleepEndHour", 0);
            int endMin = prefs.getInt("prefSleepEndMin", 0);
            SimpleDateFormat timeFormat;
            if (!android.text.format.DateFormat.is24HourFormat(context)) {
                timeFormat = new SimpleDateFormat("hh:mm a");
            } else {
                timeFormat = new SimpleDateFormat("HH:mm");
            }

            Date startTime, endTime;
            Calendar tempTime = Calendar.getInstance();
            tempTime.set(Calendar.HOUR_OF_DAY, startHour);
            tempTime.set(Calendar.MINUTE, startMin);
            startTime = tempTime.getTime();

            tempTime = Calendar.getInstance();
            tempTime.set(Calendar.HOUR_OF_DAY, endHour);
            tempTime.set(Calendar.MINUTE, endMin);
            endTime = tempTime.getTime();

            findPreference("prefSleepTimes").setSummary(getString(R.string.prefSleepTimesSummary) + ": " + timeFormat.format(startTime) + " - " + timeFormat.format(endTime));
        } else {
            findPreference("prefSleepTimes").setSummary(getString(R.string.prefSleepTimesSummary));
        }
    }

    public void onResumeExtra() { ; }

}
