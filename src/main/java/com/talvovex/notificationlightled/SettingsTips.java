/*
 * Settings screen of tips and support actions, built from a preference XML. onCreate inflates the
 * list, caches the default SharedPreferences and one shared editor, and attaches a click handler
 * to each preference key it finds; most handlers open another app or a system screen and ignore a
 * missing target. Settings travel as text through the clipboard. copySettingsToClipboard stamps
 * data_* keys into the preferences and copies every entry, while restoreBackup reads a clip back,
 * wipes the preferences and rewrites them, keeping the pro flag under key "100". List summaries
 * are refreshed on resume and, while the screen is visible, on each preference change.
 */
package com.talvovex.notificationlightled;

import app.aod.AodUtils;
import app.styles.HelpDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.Locale;
import java.util.Map;

/**
 * Acts as both the activity and its own preference-change listener. Registration is tied to
 * onResume and onPause, so onSharedPreferenceChanged only runs while the screen is in the
 * foreground.
 */
@SuppressWarnings("deprecation")
public class SettingsTips extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Read once when the class loads. It is only compared against Lollipop in onCreate, to decide
     * whether the action bar needs manual colouring.
     */
    private static final int sdkInt = Build.VERSION.SDK_INT;
    /**
     * Taken from the Java package of this class, not from the installed application id.
     */
    public static final String appPackageName = SettingsTips.class.getPackage().getName();
    /**
     * Appends ".pro" to the class package, giving "com.talvovex.notificationlightled.pro".
     */
    public static final String proPackageName = SettingsTips.appPackageName + ".pro";
    /**
     * Set to this activity at the start of onCreate. The dialog, toast and preference-file code
     * all use it, so none of it may run before onCreate.
     */
    private Context context;
    /**
     * Created once in onCreate and shared by restoreBackup and copySettingsToClipboard. Edits
     * queued by one method are written by whichever apply or commit comes next.
     */
    SharedPreferences.Editor prefEditor;
    SharedPreferences prefs;
    NotificationManager notificationManager;
    private Menu menu;
    Handler handler = new Handler();
    String packageName = SettingsTips.class.getPackage().getName();
    boolean fromTutorial = false;
    String promoTag = "alphaPromo15";

    /**
     * Walks a preference tree depth first. Categories are opened and each child is visited, so
     * nested categories at any depth are reached. Every other preference goes to updateSummary,
     * which ignores anything that is not a ListPreference.
     */
    private void updateSummaries(Preference preferenceInQuestion) {
        if (preferenceInQuestion instanceof PreferenceCategory) {
            PreferenceCategory preferenceCategory = (PreferenceCategory) preferenceInQuestion;
            for (int i = 0; i < preferenceCategory.getPreferenceCount(); i++) {
                updateSummaries(preferenceCategory.getPreference(i));
            }
        } else {
            updateSummary(preferenceInQuestion);
        }
    }

    /**
     * Asks the package manager for the package info with no flags. Only a NameNotFoundException
     * counts as not installed, so any package the system can see returns true.
     */
    private boolean isPackageInstalled(String packagename) {
        try {
            getPackageManager().getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Replaces all settings with ones read from the clipboard and returns whether that happened.
     * It returns false without touching preferences when there is no plain-text clip, when Gson.fromJson
     * yields null, or when it throws JsonSyntaxException. Once a map is obtained, the stored preferences are
     * removed and the new values written in one edit.
     */
    private boolean restoreBackup() {

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // An absent clip or one that is not plain text is rejected here, so getItemAt(0).getText()
        // below is only reached for text clips.
        if (!(clipboard.hasPrimaryClip()) || !clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            return false;
        }

        String settingsFromClipboard = clipboard.getPrimaryClip().getItemAt(0).getText().toString();

        // Drop the introduction text that may precede the settings
        if (settingsFromClipboard.startsWith("Jawo Mo")) {
            // Text starting with the marker splits into an empty first piece and the rest. For
            // example, "Jawo Mo\n{...}" gives "" and "\n{...}", and trim leaves "{...}". If the
            // marker occurs again, only the text between the first and second occurrences is kept.
            String[] split = settingsFromClipboard.split("Jawo Mo");
            settingsFromClipboard = split[1].trim();
        }

        try {
            Gson jsonHelper = new Gson();
            // The anonymous TypeToken subclass exists so its getType() result can be passed to fromJson along
            // with the clip text. The result is used as a map from preference key to value.
            Map settingsDataMap = jsonHelper.fromJson(settingsFromClipboard, new TypeToken<Map>() {}.getType());
            if (settingsDataMap == null)
                return false;

            // The pro flag is read before the removal because afterwards key "100" is gone and isPro
            // would return false.
            boolean pro = isPro();
            // Removing every stored key means keys missing from the backup end up unset. They
            // then return their defaults instead of keeping their old values. Not clear(): since
            // API 30 it calls every listener, the running services' too, with a null key.
            for (String oldKey : prefs.getAll().keySet()) prefEditor.remove(oldKey);

            for (Map.Entry<String, Object> entry : ((Map<String, Object>) settingsDataMap).entrySet()) {
                Object value = entry.getValue();
                String Key= entry.getKey();
                // "prefBackup" is never restored and "100" is never taken from the clip, so a
                // backup can neither grant nor remove the pro flag. The flag is rewritten below
                // from the value read earlier.
                if (Key.equals("prefBackup") || Key.equals("100"))
                    continue;

                // Values of any type not listed, such as nested maps, lists or nulls, match no
                // branch and are dropped. A Double is stored as an int truncated toward zero:
                // 255.0 becomes 255 and 2.9 becomes 2.
                if (value instanceof Boolean)
                    prefEditor.putBoolean(Key, (Boolean)value);
                else if (value instanceof Integer)
                    prefEditor.putInt(Key, (Integer)value);
                else if (value instanceof Double)
                    prefEditor.putInt(Key, ((Double)value).intValue());
                else if (value instanceof Float)
                    prefEditor.putFloat(Key, ((Float)value).intValue());
                else if (value instanceof Long)
                    prefEditor.putLong(Key, (Long)value);
                else if (value instanceof String)
                    prefEditor.putString(Key, (String)value);

            }
            // Only ever writes true. A non-pro install leaves the key absent after the removal,
            // which isPro reads as false.
            if (pro)
                prefEditor.putBoolean("100", true);
            prefEditor.apply();
        } catch (JsonSyntaxException e) {
            return false;
        }

        // Shown only on success. The data_* keys are restored along with everything else, so the
        // dialog shows whatever device values the backup carried, not the current device's.
        Toast.makeText(context, "Backup restored!", Toast.LENGTH_SHORT).show();
        showDeviceInfo();
        return true;
    }

    /**
     * Opens the system prompt asking the user to exempt this package from battery optimization.
     * Any exception from building or starting the intent is swallowed, so the call then has no
     * visible effect. The request code comes back to onActivityResult, which only passes it to
     * super.
     */
    private void requestIgnoreBatteryOptimization(int requestCode) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, requestCode);
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds diagnostic data_* entries to the preferences, then copies the whole default preference
     * file to the clipboard as text. It always returns true. The data_* keys stay stored
     * afterwards and are what showDeviceInfo reads.
     */
    private boolean copySettingsToClipboard() {
        prefEditor.putBoolean("data_pro", isPro());
        prefEditor.putString("data_samsung_aod", AodUtils.getAodServiceVersion(context));
        prefEditor.putString("data_device", Build.MODEL);
        prefEditor.putInt("data_app", 2769);
        prefEditor.putInt("data_android", Build.VERSION.SDK_INT);
        prefEditor.putBoolean("data_manager", AodUtils.isPackageInstalled(context, "com.talvovex.notificationlightled.helper"));
        prefEditor.putBoolean("data_battery", isBatteryOptimizationDisabled());
        // commit returns only after the edits are stored, so the map read below already contains
        // the data_* entries.
        prefEditor.commit();

        // "<package>_preferences" is the file name PreferenceManager uses for default preferences,
        // so this reads the same entries as prefs.
        String sharedPrefName = context.getPackageName() + "_preferences";
        SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);
        Map<String, ?> preferencesMap = sharedPreferences.getAll();

        // Gson.toJson turns the map into text. The clip label "aodn" is only a description;
        // restoreBackup reads the text back from item 0.
        String settingsJson = new Gson().toJson(preferencesMap);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("aodn", settingsJson);
        clipboard.setPrimaryClip(clip);
        return true;
    }

    /**
     * Only ListPreferences get a summary. The current value is read with default "1". A null
     * preference fails the instanceof test and is ignored.
     */
    private void updateSummary(Preference preference) {
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            String value = prefs.getString(preference.getKey(), "1");
            if (value.equals("h_11")) {
                // For a list with key k set to "h_11", the package name is read from "k_pkg" and
                // its app label becomes the summary. An empty or unknown package gives an empty
                // summary through getAppLabel.
                String pkg = prefs.getString(preference.getKey() + "_pkg", "");
                preference.setSummary(getAppLabel(pkg));
            } else {
                preference.setSummary(listPreference.getEntry());
            }
        }
    }

    /**
     * Resolves a package name to its user-visible label. On NameNotFoundException it prints the
     * stack trace and returns "", so this path never yields null.
     */
    public String getAppLabel(String packageName) {
        String appLabel = "";
        PackageManager packageManager = getPackageManager();
        try {
            appLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appLabel;
    }

    /**
     * Looks views up by id, so it must run after setContentView. Facebook and Twitter always get a
     * listener. The WhatsApp row (view bloe) is hidden when the app is absent; otherwise its icon
     * shares with type 3.
     */
    public void setupShareButtons() {
        ImageView facebookbutton = findViewById(R.id.fb);
        facebookbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareWith("com.facebook.katana", 0);
            }
        });

        ImageView twitterbutton = findViewById(R.id.tw);
        twitterbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareWith("com.twitter.android", 1);
            }
        });

        ImageView whatsappButton = findViewById(R.id.wp);
        if (!isPackageInstalled("com.whatsapp")) {
            View whatsappRow = findViewById(R.id.bloe);
            whatsappRow.setVisibility(View.GONE);
        } else {
            whatsappButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareWith("com.whatsapp", 3);
                }
            });
        }
    }

    /**
     * Pro status is the boolean under key "100", false when absent. restoreBackup preserves it
     * across a restore.
     */
    public Boolean isPro() {
        return prefs.getBoolean("100", false);
    }

    /**
     * Asks PowerManager whether this package is exempt from battery optimization. Used by the
     * prefClose handler and by copySettingsToClipboard.
     */
    public boolean isBatteryOptimizationDisabled() {
        String packageName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(packageName);
    }

    /**
     * Tries the named app first. If it has a launch intent, a plain-text ACTION_SEND carrying the
     * store link goes directly to it and the method returns. If the app is absent or starting it
     * throws, type selects a web share page. Types 0, 1 and 2 open a browser URL; any other type,
     * such as the 3 used for WhatsApp, does nothing further.
     */
    public void shareWith(String packagename, int type) {

        if (getPackageManager().getLaunchIntentForPackage(packagename) != null) {

            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "aodNotify - Notification light around camera!");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + getApplication().getPackageName());
            intent.setPackage(packagename);
            try {
                startActivity(intent);
                return;
            } catch (Exception ignored) {
            }
        }
        if (type == 0) {//facebook
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=http://play.google.com/store/apps/details?id=" + getApplication().getPackageName())));
        } else if (type == 1) {//twitter
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?url=http://play.google.com/store/apps/details?id=" + getApplication().getPackageName())));
        } else if (type == 2) {//gplus
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/share?url=http://play.google.com/store/apps/details?id=" + getApplication().getPackageName())));
        }
    }

    /**
     * Builds the dialog from data_* preference keys, each with a default when absent (0, "" or
     * false). Before any copy or restore it therefore shows zeros and blanks. It is not
     * cancelable, so only OK closes it.
     */
    public void showDeviceInfo() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);

        builder.setTitle("Device Info:");

        String infoText = "Android: " + prefs.getInt("data_android", 0) + "\n";
        infoText += "Device: " + prefs.getString("data_device", "") + "\n";
        infoText += "App: " + prefs.getInt("data_app", 0) + "\n";
        infoText += "Pro : " + prefs.getBoolean("data_pro", false) + "\n";
        infoText += "Helper installed: " + prefs.getBoolean("data_manager", false) + "\n";
        infoText += "Optimize disabled: " + prefs.getBoolean("data_battery", false) + "\n";
        infoText += "OnePlus AOD: " + prefs.getString("data_samsung_aod", "");
        builder.setMessage(infoText);

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        Dialog dialog = builder.create();

        // Window styling is applied between create and show, before the dialog is first drawn.
        dialog.getWindow().setWindowAnimations(R.style.AppThemeWindowAnimation);
        dialog.getWindow().getDecorView().setBackgroundResource(R.drawable.background_dialog);
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        addPreferencesFromResource(R.xml.tips);
        setContentView(R.layout.preference_list_content);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefEditor = prefs.edit();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Defaults to false when the launching intent has no "fromTut" extra.
        fromTutorial = getIntent().getBooleanExtra("fromTut", false);

        ListView list = this.getListView();
        if (null != list) {
            list.setDivider(getResources().getDrawable(R.drawable.list_divider));
        }

        // Only below Lollipop are the action bar colour and a transparent icon set by hand.
        if (sdkInt < Build.VERSION_CODES.LOLLIPOP) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimaryDark)));
            getActionBar().setIcon(android.R.color.transparent);
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Capitalises the first letter of the manufacturer and substitutes it for every "OnePlus"
        // in the hint. For example, "samsung" becomes "Samsung".
        StringBuilder sb = new StringBuilder(Build.MANUFACTURER);
        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        String hint = getString(R.string.hint);
        hint = hint.replace("OnePlus", sb.toString());
        Preference tweaksPreference = findPreference("prefHint");
        tweaksPreference.setSummary(hint);

        Preference sendPreference = getPreferenceManager().findPreference("prefSend");
        if (sendPreference != null) {
            sendPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // The mail body is the API level, the phone model and the preference map's
                    // toString, in the form "{key=value, ...}". Any failure, including having no
                    // app to send it with, is swallowed, and the click is always reported as
                    // handled.
                    String sharedPrefName = context.getPackageName() + "_preferences";
                    SharedPreferences sharedPreferences = context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE);

                    try {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        String body = "";
                        body += ("Android API " + Build.VERSION.SDK_INT + "\n");

                        String androidDevice = "";
                        androidDevice += ("\nPhone: "+android.os.Build.MODEL+"\n");

                        body += androidDevice;

                        Map<String,?> settings = sharedPreferences.getAll();
                        body += "\n"+settings.toString();

                        intent.putExtra(Intent.EXTRA_EMAIL,
                                new String[]{"support@mail.example"});
                        intent.putExtra(Intent.EXTRA_TEXT, body);
                        intent.putExtra(Intent.EXTRA_SUBJECT, "aodNotify - App setup");
                        intent.setType("message/rfc822");
                        startActivity(Intent.createChooser(intent,
                                "aodNotify setup \nPlease send per e-mail:"));
                    } catch (Exception e) {
                    }
                    return true;
                }
            });
        }

        Preference copyPreference = getPreferenceManager().findPreference("prefCopy");
        if (copyPreference != null) {
            copyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // copySettingsToClipboard always returns true, so the toast always appears.
                    if (copySettingsToClipboard())
                        Toast.makeText(getApplication(), "Settings copied to clipboard!", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }

        Preference closePreference = getPreferenceManager().findPreference("prefClose");
        if (closePreference != null) {
            closePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // If the package is not yet exempt, the system prompt opens with request code
                    // 102; otherwise only a toast is shown.
                    if (!isBatteryOptimizationDisabled()) {
                        requestIgnoreBatteryOptimization(102);
                    }else{
                        Toast.makeText(getApplication(), getString(R.string.aod_apply_optimize), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
        }

        Preference testPreference = getPreferenceManager().findPreference("prefTest");
        if (testPreference != null) {
            testPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The broadcast carries this package name under "pkg".
                    // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in stopped packages receive it
                    // as well.
                    final Intent testIntent = new Intent();
                    testIntent.setAction("com.talvovex.notificationlightled.testsetup");
                    testIntent.putExtra("pkg", getPackageName());
                    testIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    sendBroadcast(testIntent);
                    return true;
                }
            });
        }

        Preference facebookPreference = getPreferenceManager().findPreference("prefSupport");
        if (facebookPreference != null) {
            facebookPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://group/000000000000000")));
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/groups/000000000000000/")));
                    }
                    return true;
                }
            });
        }

        Preference telegramNewsPreference = getPreferenceManager().findPreference("prefSupportNews");
        if (telegramNewsPreference != null) {
            telegramNewsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Shows a toast and nothing else.
                    Toast.makeText(getApplication(), "Coming soon...", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }

        boolean translation = Locale.getDefault().getLanguage().startsWith("es") ||
                              Locale.getDefault().getLanguage().startsWith("ko") ||
                              Locale.getDefault().getLanguage().startsWith("ru") ||
                              Locale.getDefault().getLanguage().startsWith("it");
        Preference translatePreference = getPreferenceManager().findPreference("prefSupportTranslate");
        if (translatePreference != null) {
            translatePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A failure to open the page is ignored.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localazy.com/p/example-project")));
                    } catch (Exception ignored) {

                    }
                    return true;
                }
            });
        }

        Preference closeFingerprint = getPreferenceManager().findPreference("prefFinger");
        if (closeFingerprint != null) {
            closeFingerprint.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Targets an explicit activity inside the system settings app. Only
                    // ActivityNotFoundException is caught, so on devices without that activity the
                    // click does nothing.
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.android.settings", "com.samsung.android.settings.biometrics.fingerprint.FingerprintEntry"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {

                    }
                    return true;
                }
            });
        }

        Preference gesture = getPreferenceManager().findPreference("prefHint");
        if (gesture != null) {
            gesture.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Starts Tutorial for result 144, then asks whether to restore. Only on OK is
                    // a plain-text clip passed to restoreBackup and, if Gson accepts it, replaces
                    // all settings.
                    Intent intent = new Intent(context, Tutorial.class);
                    startActivityForResult(intent,144);

                    new AlertDialog.Builder(context)
                            .setMessage(R.string.tips_restore_ask)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    restoreBackup();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                    return true;
                }
            });
        }

        Preference themePreference = getPreferenceManager().findPreference("prefTheme");
        if (themePreference != null) {
            themePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        // Opening failures are ignored.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.samsung.com/theme/ProductDetail.as?appId=minuhome.Starlight.aodonly")));
                    } catch (Exception ignored) {

                    }
                    return true;
                }
            });
        }

        Preference purchasePreference = getPreferenceManager().findPreference("prefPurchase");
        if (purchasePreference != null) {
            purchasePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        // Opening failures are ignored.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/googleplay/answer/1050566")));
                    } catch (Exception ignored) {

                    }
                    return true;
                }
            });
        }

        Preference lockscreenPreference = getPreferenceManager().findPreference("prefBright");
        if (lockscreenPreference != null) {
            lockscreenPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();
                    // Same pattern as prefFinger: an explicit settings activity, with a missing
                    // one ignored.
                    intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$LockscreenSettingsActivity"));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {

                    }
                    return true;
                }
            });
        }


        // Runs last, after setContentView, because it looks up the share icons by id.
        setupShareButtons();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.menu = menu;

        MenuItem menuItem = menu.add(0, 0, 0, "Help")
            .setIcon(android.R.drawable.ic_menu_help)
            .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch(item.getItemId()) {
                        case 0:
                            HelpDialog dialog = new HelpDialog(SettingsTips.this);
                            dialog.show(true);
                            break;

                        default:
                            // Do nothing...
                            break;
                    }
                    return false;
                }
            });
            menuItem.setShowAsActionFlags(
                MenuItem.SHOW_AS_ACTION_IF_ROOM
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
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
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        // Re-registers, then refreshes every summary, because changes made while paused were not
        // delivered to onSharedPreferenceChanged.
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference preference = getPreferenceScreen().getPreference(i);
            updateSummaries(preference);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);
        updateSummary(preference);
    }
}
