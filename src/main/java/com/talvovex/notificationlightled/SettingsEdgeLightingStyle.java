/*
 * Hosts the edge-lighting style settings screen. It loads the preference XML, fills list
 * summaries, and locks pro-only items when the pro flag is off. It also sends clicks to
 * sub-screens, external settings screens and test actions. onCreate must assign preferences,
 * editor and context before setupPreferences runs, because summary filling, the pro check and the
 * click listeners read them. Between onResume and onPause the activity listens for preference
 * changes. It keeps each group of style checkboxes mutually exclusive, falls back to a default
 * when a group is left empty, and asks MyApp for an overlay preview that matches the style just
 * turned on.
 */
package com.talvovex.notificationlightled;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;

import app.aod.AodUtils;

import com.talvovex.notificationlightled.customclass.CustomCheckBoxPreference;

import java.util.Arrays;
import java.util.List;

public class SettingsEdgeLightingStyle extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Cached platform level, compared in onCreate against Lollipop to decide whether the action
     * bar icon is blanked.
     */
    private static final int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Derived from this class's own package when the class loads, so it follows the package
     * declaration.
     */
    public static final String packageName = SettingsEdgeLightingStyle.class
            .getPackage().getName();
    public static final String proPackageName = packageName + ".pro";

    /**
     * Default shared preferences and one editor over them, both assigned in onCreate; the
     * edge-position dialog writes through this editor and applies after every toggle.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    /**
     * Set to this activity in onCreate before setupPreferences, so the click listeners, the timer
     * and the touch listener all use it as their Context.
     */
    private Context context;

    NotificationManager notificationManager;
    NotificationManager testNotificationManager;
    Notification testNotification;

    final Handler handler = new Handler();
    String ownPackageName = SettingsEdgeLightingStyle.class.getPackage()
            .getName();

    /**
     * Keys that are disabled and shown with a lock while isProUnlocked is false; the list-view
     * touch listener also checks membership here, comparing against each tapped preference's key
     * string.
     */
    List lockedPreferenceKeys = Arrays.asList(
            "prefGlowScreenColor",
            "seekGlowTimeoutRepeat",
            "seekGlowTimeoutAll",
            "seekGlowTimeoutPause",
            "prefStyleFingerLock",
            "prefStyleDot",
            "prefStyleDotLock",
            "prefStylePreviewLock"
    );

    /**
     * Request codes matched in onRequestPermissionsResult to decide which switch to turn back off
     * on denial.
     */
    int callDisablePermissionRequest = 4422;
    int acceptCallPermissionRequest = 4433;

    boolean pendingUpdate = false;

    /**
     * Ticks every 200 ms for up to 60 s. The first tick that finds the overlay service running
     * restarts the activity and cancels the timer, so no later ticks or onFinish follow. If no
     * tick ever sees the service, onFinish restarts once after the full minute.
     */
    CountDownTimer restartTimer = new CountDownTimer(60000, 200) {

        @Override
        public void onTick(long millisUntilFinished) {
            if (AodUtils.isOverlayServiceRunning(context)) {
                restartActivity();
                cancel();
            }
        }

        @Override
        public void onFinish() {
            restartActivity();
        }
    };

    /**
     * Walks a preference tree depth-first: categories recurse into each child, and everything else
     * goes to updateSummary. A nested PreferenceScreen is not a PreferenceCategory, so it is
     * passed to updateSummary, which ignores it.
     */
    private void updateSummaries(Preference pref) {
        if (pref instanceof PreferenceCategory) {
            PreferenceCategory pCat = (PreferenceCategory) pref;
            for (int i = 0; i < pCat.getPreferenceCount(); i++) {
                updateSummaries(pCat.getPreference(i));
            }
        } else {
            updateSummary(pref);
        }
    }

    /**
     * Only ListPreferences get a summary; a null pref, for example from findPreference on a key
     * not on this screen, fails instanceof and is ignored. The stored value defaults to "1". When
     * it equals "h_11", the summary becomes an app label read from the sibling key, e.g. key
     * "prefX" reads "prefX_pkg". Otherwise it is the entry shown for the current value.
     */
    private void updateSummary(Preference pref) {
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            String value = preferences.getString(pref.getKey(), "1");

            if (value.equals("h_11")) {
                pref.setSummary(getAppLabel(preferences.getString(pref.getKey() + "_pkg", "")));
            } else {
                pref.setSummary(listPref.getEntry());
            }
        }
    }

    /**
     * setFlags replaces any earlier flags before the two addFlags add theirs. With SINGLE_TOP and
     * CLEAR_TOP, an existing instance of this activity is brought forward instead of a second copy
     * being stacked.
     */
    public void restartActivity() {

        Intent intent = new Intent(context, SettingsEdgeLightingStyle.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        startActivity(intent);
    }

    /**
     * Keys missing from the loaded XML are skipped. SeekBarPreference is tested before
     * CustomCheckBoxPreference: both types get their whole layout swapped and a lock icon, while
     * any other type keeps its layout and only gets a lock in its widget area.
     */
    public void disableLockedPreferences() {

        for (Object key : lockedPreferenceKeys) {

            Preference pref = findPreference((String) key);

            if (pref != null) {
                pref.setEnabled(false);

                if (pref instanceof SeekBarPreference) {
                    pref.setLayoutResource(R.layout.custom_preference_locked);
                    pref.setIcon(R.drawable.ic_lock_open_white_24dp);
                } else if (pref instanceof CustomCheckBoxPreference) {
                    pref.setLayoutResource(R.layout.custom_preference_checkbox);
                    pref.setIcon(R.drawable.ic_lock_open_white_24dp);
                } else {
                    pref.setWidgetLayoutResource(R.layout.widget_lock);
                }
            }
        }
    }

    /**
     * Seeds four checkboxes from booleans that default to true. Each toggle is written and applied
     * at once, so OK adds nothing and dismissing the dialog does not undo earlier toggles. While
     * the change listener is registered, each write arrives as a prefStyleEdgePos key and
     * refreshes the overlay.
     */
    public void showEdgePositionDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.pref_display_position_desc);

        boolean[] values = {
                preferences.getBoolean("prefStyleEdgePosTop", true),
                preferences.getBoolean("prefStyleEdgePosBottom", true),
                preferences.getBoolean("prefStyleEdgePosLeft", true),
                preferences.getBoolean("prefStyleEdgePosRight", true)};

        String[] descriptions = {
                getString(R.string.pos_top),
                getString(R.string.pos_bottom),
                getString(R.string.pos_left),
                getString(R.string.pos_right)
        };

        builder.setMultiChoiceItems(descriptions, values, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // The index order here must match the descriptions array: 0 top, 1 bottom, 2 left,
                // 3 right.
                if (which == 0)
                    editor.putBoolean("prefStyleEdgePosTop", isChecked);
                else if (which == 1)
                    editor.putBoolean("prefStyleEdgePosBottom", isChecked);
                else if (which == 2)
                    editor.putBoolean("prefStyleEdgePosLeft", isChecked);
                else if (which == 3)
                    editor.putBoolean("prefStyleEdgePosRight", isChecked);

                editor.apply();
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final Dialog alert = builder.create();

        // Only outside touches are blocked from dismissing; the dialog stays cancelable otherwise.
        alert.setCanceledOnTouchOutside(false);
        alert.getWindow().setWindowAnimations(R.style.DialogAnimationFade);
        alert.getWindow().getDecorView().setBackgroundResource(R.drawable.rounded_dialogs_bg);
        alert.show();
    }

    /**
     * Returns the empty string when the package is not installed, which also covers the empty
     * default read by updateSummary.
     */
    public String getAppLabel(String packageName) {

        PackageManager pm = this.getPackageManager();

        String packageLabel = "";

        try {
            packageLabel = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageLabel;
    }

    /**
     * Pro state is a plain boolean preference that reads false when the key was never written.
     */
    public Boolean isProUnlocked() {
        return preferences.getBoolean("100", false);
    }

    /**
     * Creates the channel on every call and posts under fixed id 1111, so repeated tests replace
     * the previous test notification rather than adding more. The vibration pattern is zero delay,
     * then a 50 ms buzz.
     */
    public void postTestNotification() {

        testNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String channelId = "Id_Screenshot_3";

        String channelName = "Test";
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{0, 50});

        testNotificationManager.createNotificationChannel(channel);

        testNotification = new NotificationCompat
                .Builder(this.context, channelId)
                .setContentTitle("Test")
                .setContentText("Text")
                .setSmallIcon(R.drawable.ic_stat_acb)
                .setAutoCancel(true)
                .build();

        testNotificationManager.notify(1111, testNotification);
    }

    /**
     * Sets both the checked and the radio state so the two stay in step; does nothing when the key
     * is not on this screen.
     */
    public void setCheckBoxChecked(String key, boolean checked) {

        CustomCheckBoxPreference cbp = (CustomCheckBoxPreference) findPreference(key);

        if (cbp != null) {
            cbp.setChecked(checked);
            cbp.setRadioChecked(checked);
        }
    }

    /**
     * Expects the key to name a SwitchPreference on this screen, because the result of
     * findPreference is used directly.
     */
    public void uncheckSwitch(String key) {

        SwitchPreference sp = (SwitchPreference) findPreference(key);

        sp.setChecked(false);
    }

    /**
     * Requests a preview with mode -1, the same value onSharedPreferenceChanged keeps when no
     * style keyword matches.
     */
    public void refreshOverlay() {
        MyApp.requestPreview(-1);
    }

    /**
     * Called from onResume with an empty body, so resuming only re-registers the listener and
     * refreshes the overlay.
     */
    public void resetState() {
    }

    /**
     * Zeroes the card's corner radius and margins. The margins are changed on the existing
     * LayoutParams object in place, so requestLayout is needed for the new values to take effect.
     * Runs from onCreate and after every primary style change.
     */
    public void resetCardLayout() {

        float dp8 = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics()
        );

        float dp15 = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 15,
                getResources().getDisplayMetrics()
        );

        CardView cardView = findViewById(R.id.cardview);

        cardView.setRadius(0);

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);

        cardView.requestLayout();
    }

    @SuppressWarnings("deprecation")
    public void setupPreferences() {

        // Must come first: findPreference, the summary pass and the lock pass all need the
        // inflated hierarchy.
        addPreferencesFromResource(R.xml.prefs_edge_light_style);

        // Only top-level children are visited here; updateSummaries handles the recursion into
        // categories.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++)
            updateSummaries(getPreferenceScreen().getPreference(i));

        if (!isProUnlocked()) {
            disableLockedPreferences();
        }

        // Each listener below is attached only if its key exists in the XML, so a layout without
        // that key just skips it.
        Preference glowColors = getPreferenceManager().findPreference("prefGlowColors");

        if (glowColors != null) {
            glowColors.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(SettingsEdgeLightingStyle.this, SettingsEdgeLightingColor.class);
                    startActivityForResult(intent, 45);
                    return true;
                }
            });
        }

        Preference aodSettings = getPreferenceManager().findPreference("prefAodSettings");

        if (aodSettings != null) {
            aodSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens a screen of the system settings app by explicit component. If the
                    // device lacks it, the exception is swallowed and the click still counts as
                    // handled.
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.android.settings",
                            "com.android.settings.Settings$LockscreenSettingsActivity"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Settings screen not available on this device
                    }

                    return true;
                }
            });
        }

        Preference glowAnim = getPreferenceManager().findPreference("prefGlowAnimation");

        if (glowAnim != null) {
            glowAnim.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, SettingsEdgeLightingAnim.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

        Preference glowSize = getPreferenceManager().findPreference("prefGlowSize");

        if (glowSize != null) {
            glowSize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, SettingsEdgeLightingSize.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

        Preference aodClockSettings = getPreferenceManager().findPreference("prefAodClockSettings");

        if (aodClockSettings != null) {
            aodClockSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens an external clock-style screen by explicit component, with the same
                    // swallow-on-missing rule as the lockscreen entry above.
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.samsung.android.app.aodservice",
                            "com.samsung.android.app.clockpack.settings.AODClockStyleSetting"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Settings screen not available on this device
                    }
                    return true;
                }
            });
        }

        Preference prefTestNotif = getPreferenceManager().findPreference("prefTestNotif");

        if (prefTestNotif != null) {
            prefTestNotif.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The shared handler posts the notification 5000 ms after the click. Several
                    // quick taps queue several posts, but the fixed notification id makes each
                    // replace the last.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            postTestNotification();
                        }
                    }, 5000);
                    return true;
                }
            });
        }

        Preference prefTestFrame = getPreferenceManager().findPreference("prefTestFrame");

        if (prefTestFrame != null) {
            prefTestFrame.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    refreshOverlay();
                    return true;
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // Order matters here: the layout is set before window and action bar styling, preferences
        // and editor exist before setupPreferences reads them, and context is set before any
        // listener can fire.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);

        final Window window = getWindow();
        window.setNavigationBarColor(this.getColor(R.color.colorBackground));
        window.setStatusBarColor(this.getColor(R.color.colorStatusBar));

        getActionBar().setBackgroundDrawable(new ColorDrawable(this.getColor(R.color.colorBackground)));

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();

        context = this;

        setupPreferences();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            getActionBar().setIcon(android.R.color.transparent);
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);

        final ViewGroup rootView = findViewById(R.id.activity_settings_root);
        // The root view must already have a LayoutTransition, for example from
        // animateLayoutChanges in the layout. Enabling CHANGING animates size changes such as
        // those from resetCardLayout.
        rootView.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        resetCardLayout();

        float margin = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 25,
                getResources().getDisplayMetrics()
        );

        final ListView listView = getListView();
        if (listView != null) {

            listView.setDivider(this.getResources().getDrawable(R.drawable.rounded_list_divider));

            // Tap tolerance converted to pixels and truncated; at density 2.0, 10 dp becomes 20
            // px.
            final int touchSlop = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10,
                    getResources().getDisplayMetrics()
            );

            // Detect plain taps on disabled locked preferences
            listView.setOnTouchListener(new View.OnTouchListener() {
                // Per-gesture state that persists across events, since onTouch sees DOWN, MOVE and
                // UP as separate calls.
                boolean isTap = true;
                float touchDownX;
                float touchDownY;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        isTap = true;
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (isTap) {
                            // The touched row is mapped back to its Preference; touches that land
                            // outside any row give INVALID_POSITION and a null pref.
                            int index = listView.pointToPosition((int) event.getX(), (int) event.getY());
                            Preference pref = index != ListView.INVALID_POSITION
                                    ? (Preference) listView.getAdapter().getItem(index) : null;
                            // All four conditions must hold, so taps on enabled rows, on other
                            // disabled rows, or after unlocking leave AodUtils.openSettings
                            // uncalled.
                            if (pref != null && !pref.isEnabled() && !isProUnlocked() && lockedPreferenceKeys.contains(pref.getKey())) {
                                AodUtils.openSettings(SettingsEdgeLightingStyle.this, context, pref.getTitle().toString(), false);
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Moving past the slop on either axis turns the gesture into a drag; with
                        // a 20 px slop, a 25 px vertical move means no tap fires on UP.
                        if (Math.abs(event.getY() - touchDownY) > touchSlop || Math.abs(event.getX() - touchDownX) > touchSlop) {
                            isTap = false;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        isTap = false;
                    }
                    // Never consumes the event, so the ListView still scrolls and handles clicks
                    // on enabled rows as usual.
                    return false;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            // The action-bar up arrow just finishes this activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so preference writes made while paused do not
        // run onSharedPreferenceChanged.
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);

        MyApp.hideNotifications();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {

        if (requestCode == callDisablePermissionRequest) {
            // Only a single-result denial turns the switch back off; an empty result array, as
            // when the request is interrupted, leaves it on.
            if (grantResults.length == 1
                    && grantResults[0] != PackageManager.PERMISSION_GRANTED)
                uncheckSwitch("prefCallDisable");
        } else if (requestCode == acceptCallPermissionRequest) {
            if (grantResults.length == 1
                    && grantResults[0] != PackageManager.PERMISSION_GRANTED)
                uncheckSwitch("prefAcceptCall");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on every resume to pair with onPause, then the overlay preview is refreshed.
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        resetState();


        refreshOverlay();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        // Stays -1 unless the changed key is now true and contains one of the style keywords
        // below.
        int previewMode = -1;

        // Each primary style key clears the other three when it turns on, making the four behave
        // like radio buttons. Turning one off changes nothing in this branch, and the card layout
        // is reset either way.
        if (key.equals("prefStyleCutout")) {

            if (preferences.getBoolean(key, false)) {
                setCheckBoxChecked("prefStyleEdge", false);
                setCheckBoxChecked("prefStyleDot", false);
                setCheckBoxChecked("prefStyleDisabled", false);
            }

            resetCardLayout();

        } else if (key.equals("prefStyleEdge")) {

            if (preferences.getBoolean(key, false)) {
                // The position dialog opens only when Edge turns on, before the other styles are
                // cleared.
                showEdgePositionDialog();
                setCheckBoxChecked("prefStyleCutout", false);
                setCheckBoxChecked("prefStyleDot", false);
                setCheckBoxChecked("prefStyleDisabled", false);
            }

            resetCardLayout();

        } else if (key.equals("prefStyleDot")) {

            if (preferences.getBoolean(key, false)) {
                setCheckBoxChecked("prefStyleCutout", false);
                setCheckBoxChecked("prefStyleEdge", false);
                setCheckBoxChecked("prefStyleDisabled", false);
            }

            resetCardLayout();

        } else if (key.equals("prefStyleDisabled")) {

            if (preferences.getBoolean(key, false)) {
                setCheckBoxChecked("prefStyleCutout", false);
                setCheckBoxChecked("prefStyleEdge", false);
                setCheckBoxChecked("prefStyleDot", false);
            }

            resetCardLayout();

        } else if (key.equals("prefStyleCutoutLock")) {

            // Lock-screen styles form a second radio-like group of four keys. It is handled apart
            // from the primary group and without a card reset.
            if (preferences.getBoolean(key, false)) {
                setCheckBoxChecked("prefStyleEdgeLock", false);
                setCheckBoxChecked("prefStyleFingerLock", false);
                setCheckBoxChecked("prefStyleDotLock", false);
            }

        } else if (key.equals("prefStyleEdgeLock")) {

            if (preferences.getBoolean(key, false)) {

                showEdgePositionDialog();

                setCheckBoxChecked("prefStyleCutoutLock", false);
                setCheckBoxChecked("prefStyleFingerLock", false);
                setCheckBoxChecked("prefStyleDotLock", false);
            }

        } else if (key.equals("prefStyleDotLock")) {

            if (preferences.getBoolean(key, false)) {
                setCheckBoxChecked("prefStyleCutoutLock", false);
                setCheckBoxChecked("prefStyleFingerLock", false);
                setCheckBoxChecked("prefStyleEdgeLock", false);
            }

        } else if (key.equals("prefStyleFingerLock")) {

            if (preferences.getBoolean(key, false)) {
                Toast.makeText(context, this.getString(R.string.pref_fingerprint_desc), Toast.LENGTH_LONG).show();
                setCheckBoxChecked("prefStyleEdgeLock", false);
                setCheckBoxChecked("prefStyleCutoutLock", false);
                setCheckBoxChecked("prefStyleDotLock", false);
            }

        }

        // Runs after every change, whatever the key. If no primary style is on, Disabled gets
        // checked, e.g. turning Edge off while Dot and Cutout are off checks Disabled.
        if (!preferences.getBoolean("prefStyleEdge", false)
                && !preferences.getBoolean("prefStyleDot", false)
                && !preferences.getBoolean("prefStyleCutout", false)) {

            setCheckBoxChecked("prefStyleDisabled", true);
        }

        // Same fallback for the lock-screen group: with all four off, CutoutLock becomes checked.
        if (!preferences.getBoolean("prefStyleEdgeLock", false)
                && !preferences.getBoolean("prefStyleCutoutLock", false)
                && !preferences.getBoolean("prefStyleDotLock", false)
                && !preferences.getBoolean("prefStyleFingerLock", false)) {

            setCheckBoxChecked("prefStyleCutoutLock", true);
        }

        // Checked before keyword matching because a key like "prefStyleEdgePosTop" contains "Edge"
        // and would otherwise request mode 3.
        if (key.contains("prefStyleEdgePos")) {

            refreshOverlay();

        } else {

            if (preferences.getBoolean(key, false)) {

                // The keyword is matched as a substring in this order, so "prefStyleCutoutLock"
                // gives 1, "prefStyleDotLock" 2, "prefStyleEdgeLock" 3 and "prefStyleFingerLock"
                // 4. "prefStyleDisabled" matches none and requests -1.
                if (key.contains("Cutout"))
                    previewMode = 1;
                else if (key.contains("Dot"))
                    previewMode = 2;
                else if (key.contains("Edge"))
                    previewMode = 3;
                else if (key.contains("Finger"))
                    previewMode = 4;

                MyApp.requestPreview(previewMode);
            }
        }

        // Refreshes only the changed key's summary; keys not on this screen yield null, which
        // updateSummary ignores.
        updateSummary(findPreference(key));
    }
}
