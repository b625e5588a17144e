/*
 * Shows the per-app settings screen for the package passed in the launch intent, building its
 * switches in code and storing each one under a key that ends with that package name. onCreate
 * builds the categories and switches, gives unset switches their starting state from the global
 * settings or a fixed default, and wires a reset dialog that removes the per-app keys. A touch
 * listener on the list turns a plain tap on a locked row into a call to AodUtils.openSettings.
 * onResume re-locks the rows named in disabledKeys while the unlock flag is off, and leaving with
 * back marks the app as customised when any of its per-app keys exist.
 */
package com.talvovex.notificationlightled;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import app.aod.AodUtils;

import com.talvovex.notificationlightled.customclass.CustomCategory;
import com.talvovex.notificationlightled.customclass.CustomCheckBoxPreference;

import java.util.Arrays;
import java.util.List;

public class SettingsApps extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Read once when the class loads.
     */
    private static final int sdkVersion = android.os.Build.VERSION.SDK_INT;
    int listItemCount;
    int defaultColor = Color.BLUE;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * The Java package of this activity.
     */
    String ownPackageName = SettingsApps.class.getPackage().getName();
    private Context context;
    SwitchPreference ignoreUnlockedPref, ignorePersistentPref;

    String subject = "", appPackage, appLabel;
    String codeB = "b";
    String codeK = "k";
    String codeO = "o";
    String codeG = "g";
    String codeP = "p";
    String codeF = "f";
    String codeR = "r";
    String codeI = "i";
    String codeH = "h";

    String nullString = "null";
    boolean flag = true;
    /**
     * Keys of rows that stay disabled until isProUnlocked returns true. It is built in onCreate,
     * which runs before onResume and before any touch, so both can read it.
     */
    List disabledKeys;

    /**
     * Walks the tree depth-first: a CustomCategory is opened and each child is visited in turn,
     * and anything else goes to updateSummary. This lets rows nested inside categories get
     * summaries too.
     */
    private void summarizeAll(Preference preference) {
        if (preference instanceof CustomCategory) {
            CustomCategory category = (CustomCategory) preference;
            int size = category.getPreferenceCount();

            for (int i = 0; i < size; i++) {
                summarizeAll(category.getPreference(i));
            }
        } else {
            updateSummary(preference);
        }
    }

    /**
     * Only ListPreference rows get a summary, taken from the selected entry's label. Any other
     * type, and null, is left alone because instanceof is false for them. This is why
     * onSharedPreferenceChanged can pass the result of findPreference straight in.
     */
    private void updateSummary(Preference preference) {
        if (preference instanceof ListPreference) {
            preference.setSummary(((ListPreference) preference).getEntry());
        }
    }

    /**
     * A key that findPreference cannot resolve is skipped. Seek bars and custom check boxes get a
     * full disabled layout and icon, and any other row only gets a disabled widget area.
     */
    public void disableLockedPreferences() {
        for (Object object : disabledKeys) {
            Preference preference = findPreference((String) object);
            if (preference != null) {
                preference.setEnabled(false);
                if (preference instanceof SeekBarPreference) {
                    preference.setLayoutResource(R.layout.custom_disabled_seekbar);
                    preference.setIcon(R.drawable.custom_disabled_icon);
                } else if (preference instanceof CustomCheckBoxPreference) {
                    preference.setLayoutResource(R.layout.custom_disabled_checkbox);
                    preference.setIcon(R.drawable.custom_disabled_icon);
                } else
                    preference.setWidgetLayoutResource(R.layout.disabled_layout);
            }
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The XML hierarchy must be loaded first, because getPreferenceScreen later in this method
        // adds the code-built categories to it.
        addPreferencesFromResource(R.xml.settings_apps_v2);
        context = this;

        // This is the same default store the preference rows persist into, so the contains checks
        // below see the values those rows saved.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        // Number of items for seekbar
        listItemCount = prefs.getInt("seekListItems", 8);

        // get app info
        appPackage = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        appLabel = getAppLabel(appPackage);

        getIntent().getBooleanExtra("displayMode", false);
        subject = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
        setTitle(appLabel);

        final PackageManager packageManager = this.getPackageManager();
        try {
            packageManager.getApplicationIcon(appPackage);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        final ListView listView = getListView();
        if (listView != null) {
            listView.setDivider(getResources().getDrawable(R.drawable.custom_list_divider));
            // Converts 10 dp to pixels, and the cast drops the fraction. For example, at a density
            // of 2.0 this gives 20 px, and at 1.5 it gives 15 px.
            int touchSlop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            // The listener tracks one gesture at a time. DOWN starts a candidate tap, MOVE beyond
            // the slop or CANCEL voids it, and UP acts only if it is still valid.
            listView.setOnTouchListener(new View.OnTouchListener() {
                float startX;
                float startY;
                boolean tapValid = true;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        tapValid = true;
                        startX = motionEvent.getX();
                        startY = motionEvent.getY();

                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        if (tapValid) {
                            // Finds the row under the finger where it was lifted, which is not
                            // always the row first touched.
                            int position = listView.pointToPosition((int) motionEvent.getX(), (int) motionEvent.getY());

                            Preference preference = (Preference) listView.getAdapter().getItem(position);

                            if (preference != null) {
                                // A tap on a locked preference offers the upgrade
                                if (!preference.isEnabled() && !isProUnlocked() && disabledKeys.contains(preference.getKey())) {
                                    AodUtils.openSettings(SettingsApps.this, context, preference.getTitle().toString(), false);
                                }
                            }
                        }
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        // Either axis alone is enough to void the tap. For example, with a 20 px
                        // slop, a drag of 25 px sideways and 0 px vertically is no longer a tap.
                        if (Math.abs(motionEvent.getY() - startY) > touchSlop ||
                                Math.abs(motionEvent.getX() - startX) > touchSlop)
                            tapValid = false;

                    } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        tapValid = false;
                    }

                    // Returning false leaves the event to the list, so normal scrolling and clicks
                    // on enabled rows still happen.
                    return false;
                }
            });
        }

        // Only one key is locked. If no row with that key is on the screen, the lock loop simply
        // finds nothing to disable.
        disabledKeys = Arrays.asList("prefGlowScreenDefaultColor_" + appPackage);
        SwitchPreference switchPreference = new SwitchPreference(this);
        switchPreference.setTitle(getString(R.string.setting_glowscreen_title));
        switchPreference.setSummary(getString(R.string.setting_glowscreen_desc));
        switchPreference.setKey("prefAllowGlow_" + appPackage);
        // A switch with no stored value starts checked. When a value is stored, attaching the
        // switch to the screen loads it instead, so a saved "off" wins.
        if (!prefs.contains("prefAllowGlow_" + appPackage)) {
            switchPreference.setChecked(true);
        }
        SwitchPreference textPreference = new SwitchPreference(this);
        textPreference.setTitle(getString(R.string.setting_textled_title));
        textPreference.setSummary(getString(R.string.setting_textled_desc));
        textPreference.setKey("prefAllowText_" + appPackage);
        if (!prefs.contains("prefAllowText_" + appPackage)) {
            textPreference.setChecked(true);
        }


        CustomCategory generalCat = new CustomCategory(this);
        generalCat.setTitle(R.string.title_general_settings);

        CustomCategory behavioralCat = new CustomCategory(this);
        behavioralCat.setTitle(R.string.title_behavioral_settings);

        CustomCategory customCat = new CustomCategory(this);
        customCat.setTitle(R.string.setting_other);

        CustomCategory channelCat = new CustomCategory(this);
        channelCat.setTitle(R.string.title_channel_settings);

        // The categories are added to the screen before they receive children. That way each
        // switch added to them is attached to the screen's preference manager, which is where its
        // stored value is read.
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        preferenceScreen.addPreference(generalCat);
        preferenceScreen.addPreference(behavioralCat);
        // The channel category is shown only for this one package name, and its three switches are
        // built only under the same check below.
        if (appPackage.equals("com.whatsapp"))
            preferenceScreen.addPreference(channelCat);
        preferenceScreen.addPreference(customCat);

        generalCat.addPreference(switchPreference);
        generalCat.addPreference(textPreference);

        if (appPackage.equals("com.whatsapp")) {
            SwitchPreference channelPersonPreference = new SwitchPreference(this);
            channelPersonPreference.setTitle(getString(R.string.title_channel_allow_person));
            channelPersonPreference.setKey("prefChannelPerson_" + appPackage);
            if (!prefs.contains("prefChannelPerson_" + appPackage)) {
                channelPersonPreference.setChecked(true);
            }
            SwitchPreference channelGroupPreference = new SwitchPreference(this);
            channelGroupPreference.setTitle(getString(R.string.title_channel_allow_group));
            channelGroupPreference.setKey("prefChannelGroup_" + appPackage);
            if (!prefs.contains("prefChannelGroup_" + appPackage)) {
                channelGroupPreference.setChecked(true);
            }
            SwitchPreference channelSilentPreference = new SwitchPreference(this);
            channelSilentPreference.setTitle(getString(R.string.title_channel_allow_silent));
            channelSilentPreference.setKey("prefChannelSilent_" + appPackage);
            if (!prefs.contains("prefChannelSilent_" + appPackage)) {
                channelSilentPreference.setChecked(true);
            }

            channelCat.addPreference(channelPersonPreference);
            channelCat.addPreference(channelGroupPreference);
            channelCat.addPreference(channelSilentPreference);
        }

        ignoreUnlockedPref = new SwitchPreference(this);
        ignoreUnlockedPref.setTitle(getString(R.string.setting_ignoreunlocked_title));
        ignoreUnlockedPref.setSummary(getString(R.string.setting_ignoreunlocked_desc));
        ignoreUnlockedPref.setKey("prefIgnoreUnlocked_" + appPackage);
        // A per-app value that has not been set yet follows the global setting, which is true when
        // absent. For example, if the global value is false and there is no per-app key, the
        // switch starts off.
        boolean ignoreUnlock = prefs.getBoolean("prefIgnoreUnlocked", true);
        if (!prefs.contains("prefIgnoreUnlocked_" + appPackage)) {
            ignoreUnlockedPref.setChecked(ignoreUnlock);
        }
        ignorePersistentPref = new SwitchPreference(this);
        ignorePersistentPref.setTitle(getString(R.string.setting_ignorepersistent_title));
        ignorePersistentPref.setSummary(getString(R.string.setting_ignorepersistent_desc));
        ignorePersistentPref.setKey("prefIgnorePersistent_" + appPackage);
        // Same fallback as above, except the global default is false when unset.
        boolean ignorePersistent = prefs.getBoolean("prefIgnorePersistent", false);
        if (!prefs.contains("prefIgnorePersistent_" + appPackage)) {
            ignorePersistentPref.setChecked(ignorePersistent);
        }

        behavioralCat.addPreference(ignoreUnlockedPref);
        behavioralCat.addPreference(ignorePersistentPref);

        Preference reset = new Preference(this);
        reset.setTitle(getString(R.string.setting_reset));
        reset.setSummary(getString(R.string.setting_reset_desc));
        // This key is what the findPreference call below uses to find this row again.
        reset.setKey("resetApp");
        customCat.addPreference(reset);

        Preference preference = getPreferenceManager().findPreference("resetApp");
        if (preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    // Not cancelable, so the dialog closes only through one of its two buttons.
                    builder.setCancelable(false);
                    builder.setTitle(getString(R.string.setting_reset));
                    builder.setMessage(getString(R.string.setting_reset_desc) + "?");
                    builder.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Remove this app's own settings
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("prefGlowScreenDefaultColor_" + appPackage);
                            editor.remove("prefIgnoreUnlocked_" + appPackage);
                            editor.remove("prefIgnorePersistent_" + appPackage);
                            editor.remove("prefAllowGlow_" + appPackage);
                            editor.remove("prefAllowText_" + appPackage);
                            // commit writes synchronously, so the keys are gone before finish
                            // closes the screen. On the next open, the contains checks in onCreate
                            // then apply the starting defaults again.
                            editor.commit();

                            Toast.makeText(context,"All settings reset to default!",Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            finish();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    // The window exists only after create, so the animation and background are set
                    // between create and show.
                    dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
                    dialog.getWindow().getDecorView().setBackgroundResource(R.drawable.custom_dialog_background);
                    dialog.show();
                    return true;
                }
            });
        }

        // Visits each top-level item so that summarizeAll can go into the categories.
        int count = getPreferenceScreen().getPreferenceCount();
        for (int i = 0; i < count; i++) {
            Preference p = getPreferenceScreen().getPreference(i);
            summarizeAll(p);
        }
    }

    /**
     * The flag is read from the key "100", and an absent value counts as locked.
     */
    public Boolean isProUnlocked() {
        return prefs.getBoolean("100", false);
    }

    /**
     * Tries loadLabel first and falls back to getApplicationLabel if that returns an empty string.
     * A package that is not installed is matched against the three AodUtils action constants to
     * get a fixed label. Anything else stays empty, which then becomes an empty title.
     */
    public String getAppLabel(String appPackage) {
        String none = "";
        String appName = none;
        PackageManager packageManager = getPackageManager();
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(appPackage, 0);
            // Both label calls need an ApplicationInfo, so they run only when the lookup returned
            // one.
            if(appInfo!=null) {
                appName = appInfo.loadLabel(packageManager).toString();
                if (appName.equals(none)) appName = (String)packageManager.getApplicationLabel(appInfo);
            }
        } catch (final PackageManager.NameNotFoundException e) {
            if (appPackage.equals(AodUtils.chargingAction))
                appName = getString(R.string.notification_item_charging);
            else if (appPackage.equals(AodUtils.fullChargingAction))
                appName = getString(R.string.notification_item_charged);
            else if (appPackage.equals(AodUtils.lowBatteryAction))
                appName = getString(R.string.notification_item_low);
            e.printStackTrace();
        }
        return appName;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop listening for preference changes while paused
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listen for preference changes
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // This runs on every resume, so the lock state is applied again each time the screen comes
        // back.
        if (!isProUnlocked()) {
            disableLockedPreferences();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("prefAllowGlow_" + appPackage)) {

        } else if (key.equals(appPackage + "_colorApp")) {

        }

        // Refreshes the summary of the changed row. Keys with no row on this screen reach
        // updateSummary as null and are ignored.
        updateSummary(findPreference(key));
    }

    @Override
    public void onBackPressed() {

            // The checks stop at the first key found. Any one stored key, including a bare key
            // equal to the package name, marks the app as customised. This method only ever sets
            // the flag to true and never clears it.
            if (prefs.contains(appPackage) || prefs.contains(appPackage + "_filterApp") || prefs.contains(appPackage + "_wakeApp") || prefs.contains(appPackage + "_musicApp")
                    || prefs.contains(appPackage + "_separateApp") || prefs.contains(appPackage + "_prefGroup") || prefs.contains(appPackage + "_samApp") || prefs.contains(appPackage + "_whenApp")
                    || prefs.contains(appPackage + "_prioApp") || prefs.contains(appPackage + "_notOnLock") || prefs.contains(appPackage + "_readApp") || prefs.contains(appPackage + "_actionAppList")
                    || prefs.contains(appPackage + "_hideLockApp") || prefs.contains(appPackage + "_prefCustomColor_int") || prefs.contains(appPackage + "_hideApp") || prefs.contains(appPackage + "_privateApp")
                    || prefs.contains(appPackage + "_iconApp") || prefs.contains(appPackage + "_orderApp") || prefs.contains(appPackage + "_colorApp")) {
                editor.putBoolean(appPackage + "_custom", true);
                editor.commit();
            }

        // Closes the screen whether or not the flag was written.
        finish();
    }

}
