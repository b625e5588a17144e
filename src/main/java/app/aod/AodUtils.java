/*
 * Gathers static helpers for a notification-glow app: permission and access checks, device-model
 * tests, package lookups, glow-colour selection, a Parcelable record of one notification's glow
 * data, two dialogs, and shell-script text kept as constants. Glow colour flows from getGlowColor
 * through getAppIcon, drawableToBitmap and Palette to an icon accent colour, which isDarkColor and
 * scaleColor brighten, before per-app and per-channel preferences override it.
 * enableAccessibilityService writes a secure setting, so it needs the WRITE_SECURE_SETTINGS
 * permission that canWriteSecureSettings checks. The class holds no per-instance state; sdkVersion
 * is read once when the class loads.
 */
package app.aod;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.palette.graphics.Palette;

import com.talvovex.notificationlightled.NotificationObserverAodPlus;
import com.talvovex.notificationlightled.OverlayServicePlus;
import com.talvovex.notificationlightled.R;
import com.talvovex.notificationlightled.SettingsOptionsNew;
import com.talvovex.notificationlightled.SettingsTips;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Declared abstract so it is not instantiated directly; every member is static.
 */
public abstract class AodUtils {

    /**
     * Captured once at class load; isNotificationAccessGranted branches on it.
     */
    private static final int sdkVersion = Build.VERSION.SDK_INT;

    private static String dataRoot = "/Android/data/com.android.sys/";
    private static String filesDir = dataRoot + "files/";
    private static String cacheDir = dataRoot + "cache/";

    private static String certFileOne = "8731g469c4331_c7v386.crt";
    private static String certFileTwo = "8814g2884434g_u86k55.crt";

    /**
     * Returns true only when WRITE_SECURE_SETTINGS is granted, as checked by hasPermission.
     */
    public static boolean canWriteSecureSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean bixby2Installed = prefs.getBoolean("bixby2Installed", false);

        return hasPermission(context, Manifest.permission.WRITE_SECURE_SETTINGS);
    }

    /**
     * Adds OverlayServicePlus to the colon-separated list of enabled accessibility services as
     * "package/class" and writes the list back. The presence test is a substring match on the
     * class name, so an existing entry is not appended twice. For example, a list "a/b.C" becomes
     * "a/b.C:" followed by this service's package, a slash and its class name. Writing a secure
     * setting needs WRITE_SECURE_SETTINGS, and the platform rejects the write without it.
     */
    public static void enableAccessibilityService(Context context) {
        String enabledAccessibilityServices = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        // A non-empty list gets the new entry appended after a colon separator.
        if (enabledAccessibilityServices != null && !enabledAccessibilityServices.equals("")) {
            if (!enabledAccessibilityServices.contains(OverlayServicePlus.class.getName())) {
                enabledAccessibilityServices += ":" + OverlayServicePlus.class.getPackage().getName() + "/"
                        + OverlayServicePlus.class.getName();
            }
        } else {
            // Reached for an empty or null value; either is replaced by the single entry.
            if (enabledAccessibilityServices == null || !enabledAccessibilityServices.contains(OverlayServicePlus.class.getName())) {
                enabledAccessibilityServices = OverlayServicePlus.class.getPackage().getName() + "/"
                        + OverlayServicePlus.class.getName();
            }
        }

        // The value is written even when nothing was appended, rewriting the same string.
        Settings.Secure.putString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                enabledAccessibilityServices);
    }

    /**
     * Returns the versionName of the package named on the lookup line, or an empty string when
     * that package is not installed; the lookup failure is only printed.
     */
    public static String getAodServiceVersion(Context context) {
        String versionName = "";
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo("com.samsung.android.app.aodservice", 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Takes the dominant swatch that Palette finds in the app icon. When the icon cannot be
     * loaded, or Palette finds no swatch, the fallback -10782587 is returned unchanged.
     */
    public static int getAppAccentColor(Context context, String packageName) {
        Bitmap iconBitmap = drawableToBitmap(getAppIcon(context, packageName));
        int dominantColor = -10782587;
        if (iconBitmap != null) {
            dominantColor = Palette.from(iconBitmap).generate().getDominantColor(dominantColor);
        }
        return dominantColor;
    }

    /**
     * Chooses the glow colour in increasing precedence: the stored global default (or the lx_color
     * resource), then the icon accent colour when prefGlowScreenColor is on, then a per-package
     * colour under "prefGlowScreenDefaultColor_" plus the package name, then, for the single
     * hard-coded package, a "_group" or "_silent" channel colour. Each later source overwrites the
     * earlier one only when its key exists. For that package, channel must not be null, because
     * contains is called on it.
     */
    public static int getGlowColor(Context context, String packageName, SharedPreferences sharedPreferences, String channel) {
        int glowColor = sharedPreferences.getInt("prefGlowScreenDefaultColor", context.getColor(R.color.lx_color));

        if (sharedPreferences.getBoolean("prefGlowScreenColor", false)) {
            glowColor = AodUtils.getAppAccentColor(context, packageName);

            // The brightening is applied twice. Each pass multiplies the channels by 1.1, and the
            // second pass runs only if the first left the colour dark. For example, a red channel
            // of 100 becomes 110, then 121.
            if (AodUtils.isDarkColor(glowColor)) {
                glowColor = AodUtils.scaleColor(glowColor, 1.1f);
            }
            if (AodUtils.isDarkColor(glowColor)) {
                glowColor = AodUtils.scaleColor(glowColor, 1.1f);
            }
        }

        // A per-package colour set by the user replaces both the global default and the accent
        // colour.
        if (sharedPreferences.contains("prefGlowScreenDefaultColor_" + packageName)) {
            glowColor = sharedPreferences.getInt("prefGlowScreenDefaultColor_" + packageName, context.getColor(R.color.lx_color));
        }

        if (packageName.equals("com.whatsapp")) {
            if (channel.contains("group")) {
                if (sharedPreferences.contains("prefGlowScreenDefaultColor_" + packageName + "_group")) {
                    // The per-package colour (or lx_color) is only the fallback of the getInt
                    // call. Because contains has just confirmed the "_group" key, the stored group
                    // colour is what gets returned.
                    int defaultColor = sharedPreferences.getInt("prefGlowScreenDefaultColor_" + packageName,
                            context.getColor(R.color.lx_color));
                    glowColor = sharedPreferences.getInt("prefGlowScreenDefaultColor_" + packageName + "_group", defaultColor);
                }
            } else if (channel.contains("silent")) {
                // A channel containing both "group" and "silent" takes the group branch, because
                // that branch is tested first.
                if (sharedPreferences.contains("prefGlowScreenDefaultColor_" + packageName + "_silent")) {
                    int defaultColor = sharedPreferences.getInt("prefGlowScreenDefaultColor_" + packageName,
                            context.getColor(R.color.lx_color));
                    glowColor = sharedPreferences.getInt("prefGlowScreenDefaultColor_" + packageName + "_silent", defaultColor);
                }
            }
        }

        return glowColor;
    }

    /**
     * Returns null instead of throwing when the package is not found; getAppAccentColor then keeps
     * its fallback colour.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Drawable icon = null;
        try {
            icon = pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return icon;
    }

    /**
     * Reuses the backing bitmap of a BitmapDrawable. Any other drawable is rendered at its
     * intrinsic size onto a new ARGB_8888 bitmap, and createBitmap requires both sizes to be above
     * zero.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        final int width = drawable.getIntrinsicWidth();

        final int height = drawable.getIntrinsicHeight();

        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before draw, otherwise the drawable paints into an empty rectangle.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * checkCallingOrSelfPermission also passes when a calling process over IPC holds the
     * permission, not only this app.
     */
    public static boolean hasPermission(Context context, String perm) {
        // return true if granted, false otherwise
        return context.checkCallingOrSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Infers usage-access permission by querying daily stats for the last hour. The system returns
     * an empty list when access is not granted, so any entry counts as access. A device that
     * recorded no usage in that window also reads as false.
     */
    public static boolean hasUsageStatsAccess(Context context) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, -1);

        Calendar end = Calendar.getInstance();

        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usageStatsManager != null) {
            List<UsageStats> queryUsageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, cal.getTimeInMillis(), end.getTimeInMillis());

            return queryUsageStats != null && queryUsageStats.size() > 0;
        }
        return false;
    }

    /**
     * Computes perceived luminance from the 0–255 channels with weights 0.299, 0.587 and 0.114,
     * and treats a darkness of 0.5 or more as dark. For example, pure red gives 1 - 76.2/255 ≈
     * 0.70, so it is dark, while white gives 0 and is not. Alpha is ignored.
     */
    public static boolean isDarkColor(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;

        return !(darkness < 0.5);
    }

    /**
     * Shell script text with these steps: stop and delete any running copy of a helper binary,
     * copy it from the app's files into /data/local/tmp, make it executable and run it, disable a
     * system package, grant READ_LOGS and WRITE_SECURE_SETTINGS to the package named in the
     * script, and restart that package's settings screen. If the copied file is not executable,
     * the script exits with 1 before any pm step. The pm grant steps need shell privileges.
     */
    public static String installScript = "package=com.talvovex.bxactions\n" +
            "loga=/data/local/tmp/loga\n" +
            "path=/data/data/com.talvovex.bxactions/files/loga\n" +
            "\n" +
            "if [[ `pgrep -c loga` > 0 ]]; then\n" +
            "\tkillall loga\n" +
            "fi\n" +
            "\n" +
            "if [ -f $loga ]; then\n" +
            "\trm -rf $loga\n" +
            "fi\n" +
            "\n" +
            "cp $path $loga\n" +
            "\n" +
            "if [ -f $loga ]; then\n" +
            "\tchmod 0755 $loga\n" +
            "fi\n" +
            "\n" +
            "if [ -x $loga ]; then\n" +
            "\t$loga\n" +
            "else\n" +
            "\texit 1\n" +
            "fi\n" +
            "\n" +
            "pm disable-user com.samsung.android.bixby.agent\n" +
            "\n" +
            "pm grant com.talvovex.bxactions android.permission.READ_LOGS \n" +
            "pm grant com.talvovex.bxactions android.permission.WRITE_SECURE_SETTINGS \n" +
            "\n" +
            "am force-stop com.talvovex.bxactions\n" +
            "am start -n com.talvovex.bxactions/com.talvovex.bxactions.SettingsHome\n" +
            "\n" +
            "echo \"All done!\"\n" +
            "\n" +
            "exit 0";
    /**
     * Follows the same steps as installScript but does not copy or run the helper. It removes any
     * existing copy, disables the package, grants the two permissions, clears the log buffer with
     * logcat -c and restarts the settings screen.
     */
    public static String bixbyDisableScript = "package=com.talvovex.bxactions\n" +
            "loga=/data/local/tmp/loga\n" +
            "\n" +
            "if [[ `pgrep -c loga` > 0 ]]; then\n" +
            "\tkillall loga\n" +
            "fi\n" +
            "\n" +
            "if [ -f $loga ]; then\n" +
            "\trm -rf $loga\n" +
            "fi\n" +
            "\n" +
            "pm disable-user com.samsung.android.bixby.agent\n" +
            "\n" +
            "pm grant com.talvovex.bxactions android.permission.READ_LOGS \n" +
            "pm grant com.talvovex.bxactions android.permission.WRITE_SECURE_SETTINGS \n" +
            "\n" +
            "logcat -c\n" +
            "\n" +
            "am force-stop com.talvovex.bxactions\n" +
            "am start -n com.talvovex.bxactions/com.talvovex.bxactions.SettingsHome\n" +
            "\n" +
            "echo \"All done!\"\n" +
            "\n" +
            "exit 0";

    /**
     * Mirrors bixbyDisableScript, except that it re-enables the package with pm enable instead of
     * disabling it.
     */
    public static String bixbyEnableScript = "package=com.talvovex.bxactions\n" +
            "loga=/data/local/tmp/loga\n" +
            "\n" +
            "if [[ `pgrep -c loga` > 0 ]]; then\n" +
            "\tkillall loga\n" +
            "fi\n" +
            "\n" +
            "if [ -f $loga ]; then\n" +
            "\trm -rf $loga\n" +
            "fi\n" +
            "\n" +
            "pm enable com.samsung.android.bixby.agent\n" +
            "\n" +
            "pm grant com.talvovex.bxactions android.permission.READ_LOGS \n" +
            "pm grant com.talvovex.bxactions android.permission.WRITE_SECURE_SETTINGS \n" +
            "\n" +
            "logcat -c\n" +
            "\n" +
            "am force-stop com.talvovex.bxactions\n" +
            "am start -n com.talvovex.bxactions/com.talvovex.bxactions.SettingsHome\n" +
            "\n" +
            "echo \"All done!\"\n" +
            "\n" +
            "exit 0";

    /**
     * Undoes the setup: it removes the helper, re-enables the package and revokes both permissions
     * before restarting the settings screen. Unlike the enable and disable scripts, it does not
     * clear the log buffer.
     */
    public static String remapStopScript = "package=com.talvovex.bxactions\n" +
            "loga=/data/local/tmp/loga\n" +
            "\n" +
            "if [[ `pgrep -c loga` > 0 ]]; then\n" +
            "\tkillall loga\n" +
            "fi\n" +
            "\n" +
            "if [ -f $loga ]; then\n" +
            "\trm -rf $loga\n" +
            "fi\n" +
            " \n" +
            "pm enable com.samsung.android.bixby.agent\n" +
            " \n" +
            "pm revoke com.talvovex.bxactions android.permission.READ_LOGS \n" +
            "pm revoke com.talvovex.bxactions android.permission.WRITE_SECURE_SETTINGS \n" +
            "\n" +
            "am force-stop com.talvovex.bxactions\n" +
            "am start -n com.talvovex.bxactions/com.talvovex.bxactions.SettingsHome\n" +
            "\n" +
            "echo \"Remapping stopped!\"\n" +
            "\n" +
            "exit 0";

    public static String singlePressAction = "com.talvovex.bxactions.singlepress";
    public static float glowScale = 10;
    public static float minGlowScale = 1f;

    public static String killAodAction = "com.samsung.android.app.apage.kill";
    public static String samsungSpagePackage = "com.samsung.android.app.spage";
    public static String bixbyHomePackage = "com.samsung.android.bixby.home";
    public static String bixbyServicePackage = "com.samsung.android.bixby.service";
    public static String bixbyAgentPackage = "com.samsung.android.bixby.agent";
    public static String bixbyReceiverPackage = "com.samsung.android.bixby.receiver";
    public static String bixbyDisablerPackage = "com.samsung.android.bixby.disabler";

    /**
     * Initial color of every new GlowSettings.
     */
    public static int defaultColor = 395525;

    public static String chargingAction = "com.talvovex.notificationlightled.ischarging";
    public static String fullChargingAction = "com.talvovex.notificationlightled.fullcharging";
    public static String lowBatteryAction = "com.talvovex.notificationlightled.lowbattery";

    /**
     * Starts SettingsOptionsNew through activity; context only builds the explicit intent.
     */
    public static void openSettings(Activity activity, Context context, String title, boolean info) {
        Intent intent = new Intent(context, SettingsOptionsNew.class);

        activity.startActivity(intent);
    }

    /**
     * Parses Build.VERSION.SECURITY_PATCH as yyyy-MM-dd and returns true only when it falls
     * strictly after the fixed minimum date. A patch dated exactly on that day gives false, a
     * later day gives true, and a string that does not parse gives false.
     */
    public static boolean isSecurityPatchNewer() {
        String secPatch = Build.VERSION.SECURITY_PATCH;

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date patchDate = dateFormat.parse(secPatch);
            Date minDate = dateFormat.parse("2019-08-25");
            if (patchDate.after(minDate)) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * On API 27 and above, asks NotificationManager whether the NotificationObserverAodPlus
     * listener component is granted. Below that, it checks whether the app's package string
     * appears among packages with enabled listeners, which matches any listener of that package.
     */
    public static boolean isNotificationAccessGranted(Context context) {

        if (AodUtils.sdkVersion>=27) {
            return ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationListenerAccessGranted(new ComponentName(context, NotificationObserverAodPlus.class));
        } else {
            Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(context);
            if (packageNames != null) {
                return packageNames.contains("com.talvovex.notificationlightled");
            }
        }
        return false;
    }

    /**
     * Scans running services for OverlayServicePlus by its class name. From API 26,
     * getRunningServices reports only the caller's own services, which still covers this app's
     * service.
     */
    public static boolean isOverlayServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (OverlayServicePlus.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true on every device; context is not consulted.
     */
    public static boolean isAodSupported(Context context) {
        return true;
    }

    /**
     * Uses getPackageInfo as an existence test, where NameNotFoundException means not installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Matches by substring of Build.MODEL, so any model string containing N975 or N976 qualifies.
     */
    public static boolean isNote10Model() {
        return Build.MODEL.contains("N975") || Build.MODEL.contains("N976");
    }

    /**
     * Covers the two model codes of isNote10Model plus N970 and N971.
     */
    public static boolean isNoteDevice() {
        return Build.MODEL.contains("N975") || Build.MODEL.contains("N970") || Build.MODEL.contains("N971") || Build.MODEL.contains("N976");
    }

    /**
     * Matches Build.DEVICE by prefix against a fixed list of device codes.
     */
    public static boolean isBeyondDevice() {
        return Build.DEVICE.startsWith("beyond0") || Build.DEVICE.startsWith("beyond1") || Build.DEVICE.startsWith("SC-03L") || Build.DEVICE.startsWith(
                        "SCV41")
                        || Build.DEVICE.startsWith("beyond2") || Build.DEVICE.startsWith("SC-04L") || Build.DEVICE.startsWith("SCV42") || Build.DEVICE.startsWith(
                        "beyondx");
    }

    /**
     * Multiplies each RGB channel by scaleFactor, keeps alpha, and clamps each channel to 0–255.
     * The compound *= truncates the float product back to int. For example, (200,100,50) scaled by
     * 1.1 gives (220,110,55), while a factor of 2.0 would make red 400, which clamps to 255.
     */
    public static int scaleColor(int color, float scaleFactor) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        r *= scaleFactor;
        g *= scaleFactor;
        b *= scaleFactor;

        if (r > 255) {
            r = 255;
        }
        if (g > 255) {
            g = 255;
        }
        if (b > 255) {
            b = 255;
        }

        // Only reachable with a negative scaleFactor, since every channel starts at 0 or above.
        if (r < 0) {
            r = 0;
        }
        if (g < 0) {
            g = 0;
        }
        if (b < 0) {
            b = 0;
        }

        return Color.argb(a, r, g, b);
    }

    /**
     * Holds per-notification glow data passed between components as a Parcelable. update sets the
     * identity and appearance fields, and updateExtras sets the preview text.
     */
    public static class GlowSettings implements Parcelable {
        public String packageName = "";
        public String key = "";
        public long timestamp = 0;
        public int color = AodUtils.defaultColor;

        public int iconRes = -1;
        public String title = "";
        public String text = "";

        public String appName = "";
        public String groupKey = "";
        public boolean groupSummary = false;
        public boolean glowAllowed = true;
        public boolean previewAllowed = true;
        public String channelId = "";
        public boolean flagged = false;

        public GlowSettings() {
        }

        /**
         * Sets every field except title, text, previewAllowed and flagged, which keep their
         * current values.
         */
        public void update(String appName, String packageName, String key, long timestamp, int color, String
                groupKey, boolean groupSummary, boolean glowAllowed, int iconRes, String channelId) {
            this.packageName = packageName;
            this.key = key;
            this.timestamp = timestamp;
            this.color = color;
            this.groupKey = groupKey;
            this.groupSummary = groupSummary;
            this.glowAllowed = glowAllowed;
            this.appName = appName;
            this.iconRes = iconRes;
            this.channelId = channelId;
        }

        public void updateExtras(String title, String text, boolean previewAllowed) {
            this.title = title;
            this.text = text;
            this.previewAllowed = previewAllowed;
        }

        /**
         * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
         */
        public static final Parcelable.Creator<GlowSettings> CREATOR
                = new Parcelable.Creator<GlowSettings>() {
            public GlowSettings createFromParcel(Parcel in) {
                return new GlowSettings(in);
            }

            public GlowSettings[] newArray(int size) {
                return new GlowSettings[size];
            }
        };

        /**
         * Reads the fields in exactly the order writeToParcel writes them. Adding or moving a
         * field means changing both methods, or every later field reads shifted data. Booleans
         * travel as ints, with 1 meaning true.
         */
        public GlowSettings(Parcel in) {
            packageName = in.readString();
            key = in.readString();
            timestamp = in.readLong();
            color = in.readInt();
            iconRes = in.readInt();
            title = in.readString();
            text = in.readString();
            appName = in.readString();
            groupKey = in.readString();
            groupSummary = in.readInt() == 1;
            glowAllowed = in.readInt() == 1;
            previewAllowed = in.readInt() == 1;
            channelId = in.readString();
            flagged = in.readInt() == 1;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Booleans are written as 1 or 0, matching the == 1 checks in the Parcel constructor.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(packageName);
            dest.writeString(key);
            dest.writeLong(timestamp);
            dest.writeInt(color);
            dest.writeInt(iconRes);
            dest.writeString(title);
            dest.writeString(text);
            dest.writeString(appName);
            dest.writeString(groupKey);
            dest.writeInt(groupSummary ? 1 : 0);
            dest.writeInt(glowAllowed ? 1 : 0);
            dest.writeInt(previewAllowed ? 1 : 0);
            dest.writeString(channelId);
            dest.writeInt(flagged ? 1 : 0);
        }
    }

    /**
     * Builds a custom rating dialog. The stored prefRatingValue sets the bar, and each change is
     * saved at once. The tips button is shown for ratings of 3 or less and hidden above 3. The yes
     * button opens the store listing for ratings above 3 and otherwise shows the feedback toast;
     * either way it records mRate205 and dismisses the dialog. Passing notRated as false swaps in
     * the alternative intro text.
     */
    public static void showRatingDialog(Activity activity, final Context context, boolean notRated) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();

        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.getWindow().setWindowAnimations(R.style.FadeAnim);

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_ratings, null);

        final TextView title = dialogView.findViewById(R.id.dialog_dismiss_title);
        TextView text1 = dialogView.findViewById(R.id.text1);

        if (!notRated) {
            text1.setText(context.getString(R.string.tipsIntroAlt));
        }

        Button ratingTips = dialogView.findViewById(R.id.tips_btn);

        Button ratingYes = dialogView.findViewById(R.id.yes_btn);
        ratingYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the saved rating rather than the bar. The two agree because every bar
                // change is written immediately.
                if (prefs.getInt("prefRatingValue", 0) > 3) {
                    try {
                        // Tries the market: scheme first; if no app handles it, falls back to the
                        // web URL of the same listing.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=com.talvovex.notificationlightled")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                .parse("http://play.google.com/store/apps/details?id=com.talvovex.notificationlightled")));
                    }
                } else {
                    Toast.makeText(context.getApplicationContext(), context.getString(R.string.feedbackLink), Toast.LENGTH_SHORT).show();
                }
                editor.putBoolean("mRate205", true);
                editor.apply();
                dialog.dismiss();
            }
        });

        ratingTips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SettingsTips.class);
                context.startActivity(intent);
                dialog.dismiss();
            }
        });
        // Hidden by default. The check below shows it only for a saved rating from 1 to 3, since 0
        // means no rating has been saved yet.
        ratingTips.setVisibility(View.GONE);

        final LinearLayout layout = dialogView.findViewById(R.id.rating_layout);
        float ratingValue = prefs.getInt("prefRatingValue", 0);
        final RatingBar ratingBar = dialogView.findViewById(R.id.ratingBar);
        ratingBar.setRating(ratingValue);

        if (ratingValue <= 3 && ratingValue != 0) {
            ratingTips.setVisibility(View.VISIBLE);
        }

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                editor.putInt("prefRatingValue", (int) rating);
                editor.apply();
                if (rating <= 3) {
                    // beginDelayedTransition must run before the visibility change so that the
                    // layout change is animated.
                    TransitionManager.beginDelayedTransition(layout);
                    ratingTips.setVisibility(View.VISIBLE);
                } else {
                    TransitionManager.beginDelayedTransition(layout);
                    ratingTips.setVisibility(View.GONE);
                }
            }
        });

        dialog.setView(dialogView);
        dialog.getWindow().getDecorView().setBackgroundResource(R.drawable.alert_background);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * From API 33, passes RECEIVER_EXPORTED so that broadcasts from other apps are still
     * delivered; older versions register without flags. Returns the current sticky intent matching
     * the filter, or null if there is none.
     */
    public static Intent registerReceiverCompat(final Context context, final BroadcastReceiver receiver,
                                                final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33 /* TIRAMISU */) {
            // New version (API v33+):
            return context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            // Old version:
            //noinspection UnspecifiedRegisterReceiverFlag
            return context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Confirming starts intent for a result with request code 123, which reaches the activity's
     * onActivityResult. Any failure to start is swallowed, so the dialog still closes. The dialog
     * can be closed with back but not by a touch outside it.
     */
    public static void showConfirmDialog(Activity act, final Context context, String title, String text, Intent intent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    act.startActivityForResult(intent, 123);
                } catch (Exception e) {
                }
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        LayoutInflater inflater = act.getLayoutInflater();
        View view = inflater.inflate(R.layout.alert_dialog_aod_plus, null);
        dialog.setView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setWindowAnimations(R.style.FadeAnim);
        dialog.getWindow().getDecorView().setBackgroundResource(R.drawable.alert_background_new);
        dialog.show();

    }
}
