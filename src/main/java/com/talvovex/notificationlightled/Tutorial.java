/*
 * Runs a first-run setup screen: an intro animation plays, then the first continue tap slides in
 * five setup cards that each track one requirement. refreshStepStatus reads the current system and
 * preference state and switches each card's hint text and status icon. Most cards open a settings
 * page or activity and start a CountDownTimer that polls every 200 ms for up to 60 s, relaunching
 * this activity once the requirement is met or the time runs out. onActivityResult cancels the
 * matching timer by request code. The continue button's touch listener shakes the first unmet
 * card, or writes the completion preferences and opens SettingsHome.
 */
package com.talvovex.notificationlightled;

import app.styles.HelpDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import app.aod.AodUtils;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.talvovex.notificationlightled.customclass.DisplayUtil;

import java.io.File;
import java.util.List;

/**
 * Registers itself as a SharedPreferences change listener in onCreate and again in onResume, but
 * its onSharedPreferenceChanged body is empty, so preference writes made here cause no callback
 * work.
 */
public class Tutorial extends Activity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Created during activity construction on the main thread, so posted runnables run on the UI
     * thread; onDestroy removes every pending callback.
     */
    final Handler handler = new Handler();

    /**
     * Assigned only by scaleDimenByScreen; getScreenSize and getLargestDisplayMode read this
     * field, so one of them called before scaleDimenByScreen has run would see null.
     */
    Display display;

    ImageView imageAppIcon = null;
    ImageView imageGlow = null;
    TextView textTitleAod = null;
    TextView textAodOn;
    TextView textSubtitle = null;
    TextView textHelpLink = null;
    /**
     * Filled in onCreate from the default display size and swapped if needed so the short side is
     * never larger than the long side; the short side plus 50 px is the off-screen start offset of
     * the setup cards.
     */
    int screenShortSide;
    int screenLongSide;
    /**
     * The 100 default is replaced in onCreate by 250 dp in pixels, e.g. 750 px at density 3.0; the
     * intro and the first-step slide-out offsets are derived from it.
     */
    int slideDistance = 100;
    Boolean trueFlag = true;
    SharedPreferences prefs;
    /**
     * One editor shared by the whole activity; routine writes use apply, while the final
     * completion step uses commit.
     */
    SharedPreferences.Editor prefEditor;

    CardView cardNotifApps;
    CardView cardNotifListener;
    CardView cardAccessibility;
    CardView cardLockscreen;
    CardView cardInstall;

    TextView textNotifAppsHint;
    TextView textNotifListenerHint;
    TextView textAccessibilityHint;
    TextView textInstallHint;
    TextView textLockscreenHint;
    TextView textAodHint;

    TextView aodLabelText;
    TextView accessLabelText;
    TextView lockscreenLabelText;

    ImageView imageNotifAppsStatus;
    ImageView imageAodStatus;
    ImageView imageInstallStatus;
    ImageView imageLockscreenStatus;
    ImageView imageAccessibilityStatus;
    RadioGroup radioGroupMode;
    ImageView imageModeAlways;
    ImageView imageModeNotification;

    RelativeLayout layoutAod;
    RelativeLayout layoutModeAlways;
    RelativeLayout layoutModeNotification;
    RelativeLayout layoutCutout;

    Button continueButton;
    LinearLayout rootLayout;

    Context context;

    /**
     * Stays true until the first continue release; it picks the button label and decides whether a
     * tap reveals the cards or validates them.
     */
    boolean isFirstStep = true;

    /**
     * Looks up a platform (android package) dimen by name and scales it by how the current real
     * screen height compares with the tallest supported display mode; returns -1 when the name is
     * unknown. It also stores the default display in the display field, which the two size helpers
     * below depend on.
     */
    private int scaleDimenByScreen(Resources res, String dimen) {
        DisplayManager dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        display = dm.getDisplay(Display.DEFAULT_DISPLAY);
        // Get integer resource ID
        int resId = res.getIdentifier(dimen, "dimen", "android");
        // Get the value if it exist
        if (resId > 0) {
            int px = res.getDimensionPixelSize(resId);

            Point screenSize = getLargestDisplayMode();
            Point currentScreenSize = getScreenSize();

            // Example: real height 2340 and largest mode height 3120 give a ratio of 0.75, so a 40
            // px dimen becomes 30; the int cast truncates any fraction.
            float ratio = (float) currentScreenSize.y / (float) screenSize.y;

            return (int) (px * ratio);
        } else {
            return -1;
        }
    }

    /**
     * Returns null when the package lookup throws; the exception is only printed.
     */
    private PackageInfo getOwnPackageInfo() {
        PackageInfo info = null;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info;
    }


    /**
     * Opens the system prompt that lets the user exempt this package from battery optimization;
     * any exception from starting it is swallowed, so on devices without that screen nothing
     * visible happens.
     */
    private void requestBatteryOptimizationExemption(int requestCode) {
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, requestCode);
        } catch (Exception e) {
        }
    }

    /**
     * Brings this activity back to the front from a settings page; with SINGLE_TOP and CLEAR_TOP
     * an instance already in the task is reused and anything above it is finished, so onResume
     * runs again and refreshes the step icons.
     */
    public void relaunch() {
        Intent reLaunch = new Intent(context, Tutorial.class);
        reLaunch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        reLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        reLaunch.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(reLaunch);
    }

    public void showHelpDialog() {
        HelpDialog helpDialog = new HelpDialog(this);
        helpDialog.show();
    }

    /**
     * Builds a fresh rounded rectangle in the given color with a 14 dp corner radius, e.g. 38 px
     * at density 2.75 after the int cast.
     */
    public GradientDrawable createRoundedBackground(int color) {
        int radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // Eight values are needed because each of the four corners takes an x and a y radius.
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        drawable.setColor(color);
        return drawable;
    }

    public Point getScreenSize() {
        Point size = new Point();
        display.getRealSize(size); // includes system UI

        return size;
    }

    /**
     * Walks the supported display modes and keeps a mode whenever its width or height exceeds the
     * one kept so far. Example: modes 1080x2340, 1440x3120, 720x1560 yield 1440x3120, since the
     * third is larger in neither dimension.
     */
    public Point getLargestDisplayMode() {
        Display display = this.display;

        Display.Mode[] modes = display.getSupportedModes();

        Point largest = null;

        for (Display.Mode mode : modes) {
            if (largest == null || mode.getPhysicalWidth() > largest.x || mode.getPhysicalHeight() > largest.y) {
                largest = new Point(mode.getPhysicalWidth(), mode.getPhysicalHeight());
            }
        }

        return largest;
    }


    public void releaseApp() {

        MyApp.hideNotifications();
    }

    /**
     * Expects a file named aod.apk directly inside the app's data directory and hands it to the
     * system installer. FileProvider turns it into a content URI under the given authority, which
     * must match a provider declared for this app; the read grant lets the installer open it.
     */
    public void installApk() {
        String rootPath = this.getDataDir().getPath();

        File rootdir = new File(rootPath);
        File apkFile = new File(rootdir, "aod.apk");
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);

        // Set data URI and MIME type
        Uri apkUri = FileProvider.getUriForFile(this,
                "com.talvovex.notificationlightled.fileprovider", apkFile);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // setFlags replaces any flags on the intent; only the read grant is needed here. The
        // result returns as request 103.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, 103);

    }

    /**
     * Reads four system settings keys, each defaulting to -1 when absent. The result is true only
     * when tap-to-show is not 1, aod_mode is 1, and both start and end times are exactly 0; a
     * missing time key reads as -1 and so makes the result false.
     */
    public boolean isAodModeEnabled() {
        boolean startUnset = (Settings.System.getInt(this.getContentResolver(),
                "aod_mode_start_time", -1)) == 0;
        boolean endUnset = (Settings.System.getInt(this.getContentResolver(),
                "aod_mode_end_time", -1)) == 0;
        return (Settings.System.getInt(this.getContentResolver(),
                "aod_tap_to_show_mode", -1) != 1) && (Settings.System.getInt(this.getContentResolver(),
                "aod_mode", -1) == 1) && startUnset && endUnset;
    }

    /**
     * Runs five independent checks and, for each, either shows the hint with the x icon or hides
     * the hint with the badge icon. It needs prefs, context and all hint and status views
     * assigned, so it runs only after onCreate has bound them.
     */
    public void refreshStepStatus() {

        if (!AodUtils.isNotificationAccessGranted(context)) {
            textNotifListenerHint.setVisibility(View.VISIBLE);
            imageAodStatus.setImageResource(R.drawable.x);
        } else {
            textNotifListenerHint.setVisibility(View.GONE);
            imageAodStatus.setImageResource(R.drawable.onesignal_bell_launcher_badge_color);
        }

        // The install step counts as done only when the helper package is present and this app may
        // also request package installs.
        if (isHelperInstalled() && getPackageManager().canRequestPackageInstalls()) {
            textInstallHint.setVisibility(View.GONE);
            imageInstallStatus.setImageResource(R.drawable.onesignal_bell_launcher_badge_color);
        } else {
            textInstallHint.setVisibility(View.VISIBLE);
            imageInstallStatus.setImageResource(R.drawable.x);
        }

        // An empty string and a missing key are treated alike: no app list has been chosen yet.
        if (prefs.getString("prefNotifApps", "").equals("")) {
            textNotifAppsHint.setVisibility(View.VISIBLE);
            imageNotifAppsStatus.setImageResource(R.drawable.x);
        } else {
            textNotifAppsHint.setVisibility(View.GONE);
            imageNotifAppsStatus.setImageResource(R.drawable.onesignal_bell_launcher_badge_color);
        }

        if (!isAodModeEnabled()) {
            textLockscreenHint.setVisibility(View.VISIBLE);
            imageLockscreenStatus.setImageResource(R.drawable.x);
        } else {
            textLockscreenHint.setVisibility(View.GONE);
            imageLockscreenStatus.setImageResource(R.drawable.onesignal_bell_launcher_badge_color);
        }

        if (!AodUtils.isOverlayServiceRunning(context)) {
            textAccessibilityHint.setVisibility(View.VISIBLE);
            imageAccessibilityStatus.setImageResource(R.drawable.x);
        } else {
            textAccessibilityHint.setVisibility(View.GONE);
            imageAccessibilityStatus.setImageResource(R.drawable.onesignal_bell_launcher_badge_color);
        }

    }

    public boolean isHelperInstalled() {
        return AodUtils.isPackageInstalled(context, "com.talvovex.notificationlightled.helper");
    }

    public boolean isBatteryOptimizationIgnored() {
        String packageName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return pm.isIgnoringBatteryOptimizations(packageName);
    }

    /**
     * Polls every 200 ms for up to 60 s, about 300 checks. The first tick that sees notification
     * access relaunches this screen and cancels the timer, which also skips onFinish; if access
     * never appears, onFinish still relaunches after 60 s. Started from the notification-listener
     * card, cancelled on result 101 and in onDestroy.
     */
    CountDownTimer timerNotifListener = new CountDownTimer(60000, 200) {
        public void onTick(long millisUntilFinished) {
            if (AodUtils.isNotificationAccessGranted(context)) {
                Tutorial.this.relaunch();
                this.cancel();
            }
        }

        public void onFinish() {
            relaunch();
        }
    };

    /**
     * Same polling pattern, waiting for the helper package to be installed; started before
     * installApk and cancelled on result 103.
     */
    CountDownTimer timerHelperInstall = new CountDownTimer(60000, 200) {
        public void onTick(long millisUntilFinished) {
            if (isHelperInstalled()) {
                Tutorial.this.relaunch();
                this.cancel();
            }
        }

        public void onFinish() {
            relaunch();
        }
    };

    /**
     * Same polling pattern, waiting for the overlay service to run; started from the accessibility
     * disclosure dialog and cancelled on result 108.
     */
    CountDownTimer timerAccessibility = new CountDownTimer(60000, 200) {
        public void onTick(long millisUntilFinished) {
            if (AodUtils.isOverlayServiceRunning(context)) {
                Tutorial.this.relaunch();
                this.cancel();
            }
        }

        public void onFinish() {
            relaunch();
        }
    };

    /**
     * Same polling pattern, waiting for permission to request package installs; started from the
     * notification-mode layout and cancelled on result 102.
     */
    CountDownTimer timerUnknownSources = new CountDownTimer(60000, 200) {
        public void onTick(long millisUntilFinished) {
            if (getPackageManager().canRequestPackageInstalls()) {
                Tutorial.this.relaunch();
                this.cancel();
            }
        }

        public void onFinish() {
            relaunch();
        }
    };

    /**
     * Same polling pattern, waiting for isAodModeEnabled to turn true; started from the always-on
     * layout and cancelled on result 105.
     */
    CountDownTimer timerLockscreen = new CountDownTimer(60000, 200) {
        public void onTick(long millisUntilFinished) {
            if (isAodModeEnabled()) {
                Tutorial.this.relaunch();
                this.cancel();
            }
        }

        public void onFinish() {
            relaunch();
        }
    };

    public void updateContinueText() {
        if (isFirstStep)
            continueButton.setText(R.string.ok_got_it);
        else
            continueButton.setText(R.string.tutorial_continue);
    }

    /**
     * Maps request codes back to the step that launched them and ignores resultCode, since each
     * step rechecks its real state. Codes 45 and 12345 match no branch; their outcome shows up
     * through refreshStepStatus in onResume.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == 101) {
            timerNotifListener.cancel();
        } else if (requestCode == 102) {
            timerUnknownSources.cancel();

            // After returning from the unknown-sources page with the permission granted, the flow
            // goes straight on to installing the helper without another tap.
            if (getPackageManager().canRequestPackageInstalls()) {
                timerHelperInstall.start();
                installApk();
            }
        } else if (requestCode == 103) {
            timerHelperInstall.cancel();
        } else if (requestCode == 105) {
            timerLockscreen.cancel();
        } else if (requestCode == 108) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 1500);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 3000);

            timerAccessibility.cancel();
        }
    }

    /**
     * Plays the intro as one chain: each step starts in the previous step's end action. The
     * continue button is enabled only at the very end, so a tap cannot start the card reveal while
     * the intro is still running.
     */
    public void playIntroAnimation() {
        // Guards against being called before onCreate has bound these views.
        if (imageAppIcon == null || textSubtitle == null)
            return;

        imageAppIcon.animate().alpha(1f).setDuration(250).setInterpolator(new DecelerateInterpolator()).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Icon drops by a sixth of slideDistance with a bounce over 2050 ms, e.g. 750 / 6
                // = 125 px (integer division).
                imageAppIcon.animate().translationY(slideDistance / 6).setDuration(2050).setInterpolator(new BounceInterpolator()).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        imageAppIcon.animate().setStartDelay(300).translationY(0).translationY(0).scaleX(1.1f).scaleY(1.1f).setDuration(350).setInterpolator(new OvershootInterpolator()).withEndAction(new Runnable() {
                            @Override
                            public void run() {

                                textSubtitle.animate().setStartDelay(300).alpha(1f).translationX(0).setDuration(650).setInterpolator(new OvershootInterpolator()).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        textSubtitle.animate().setStartDelay(150).scaleX(1f).scaleY(1f).setDuration(450).setInterpolator(new OvershootInterpolator()).withEndAction(new Runnable() {
                                            @Override
                                            public void run() {


                                                // The link was made INVISIBLE and transparent in
                                                // onCreate; it becomes visible here so its fade-in
                                                // can be seen.
                                                textHelpLink.setVisibility(View.VISIBLE);

                                                // Start delays, durations and interpolators set on a
                                                // view's ViewPropertyAnimator carry over to that
                                                // view's later animations, which is why the
                                                // first-step code resets the delay to 0 on these
                                                // views.
                                                continueButton.animate().setStartDelay(600).alpha(1f).setDuration(450).setInterpolator(new DecelerateInterpolator());

                                                textHelpLink.animate().setStartDelay(900).alpha(1f).setDuration(350).setInterpolator(new DecelerateInterpolator())
                                                        .withEndAction(new Runnable() {
                                                            @Override
                                                            public void run() {

                                                                // CycleInterpolator(10) over 20 s makes the glow
                                                                // pulse in ten sine cycles, one every 2 s, rather
                                                                // than fade in once.
                                                                imageGlow.animate().setStartDelay(600).alpha(1f).setInterpolator(new CycleInterpolator(10)).setDuration(20000);
                                                                continueButton.setEnabled(true);
                                                            }
                                                        });
                                            }
                                        });
                                    }
                                });

                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * State 0 gives the pressed accent and any other value the normal accent; each call allocates
     * a new drawable.
     */
    public void setContinueButtonColor(int state) {
        if (state == 0) {
            continueButton.setBackground(createRoundedBackground(getColor(R.color.tutorialEnabledPressAccent)));
        } else
            continueButton.setBackground(createRoundedBackground(getColor(R.color.tutorialEnabledAccent)));

    }

    /**
     * Shows a bottom-anchored dialog offering to install a separate always-on display app. Install
     * opens the store listing and closes the dialog; Nevermind clears aodServiceInstalled so the
     * next continue tap follows the normal flow.
     */
    public void showAodInstallDialog() {

        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimation2);
        LayoutInflater inflater = this.getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_aod, null);

        TextView textViewTitle = view.findViewById(R.id.textViewTitle);
        TextView textViewMessage = view.findViewById(R.id.textViewMessage);
        Button buttonInstall = view.findViewById(R.id.buttonInstall);
        Button buttonNevermind = view.findViewById(R.id.buttonNevermind);


        buttonInstall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talvovex.alwaysondisplay")));

                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.talvovex.alwaysondisplay")));

                }
                dialog.dismiss();
            }
        });

        buttonNevermind.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                aodServiceInstalled = false;
                dialog.dismiss();
            }
        });

        dialog.setView(view);
        // The window background and bottom gravity are set before show so the dialog appears in
        // its final style and position.
        dialog.getWindow().getDecorView().setBackgroundResource(R.drawable.rounded_background_bottom);
        dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        dialog.show();

    }

    /**
     * Set in onCreate when the named package is installed; while true, every continue release
     * opens the install dialog instead of advancing.
     */
    boolean aodServiceInstalled = false;

    /**
     * Handles raw touches instead of clicks so the button can show a pressed color on DOWN and act
     * on UP. The platform passes touches to this listener only while the view is enabled, so
     * setEnabled(false) blocks taps during animations.
     */
    View.OnTouchListener continueTouchListener = new View.OnTouchListener() {
        long touchStartTime = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // The release is where all the logic runs; DOWN only changes the color.
            if (event.getAction() == MotionEvent.ACTION_UP) {

                if (aodServiceInstalled) {
                    showAodInstallDialog();
                    return false;
                }
                // Completion needs only notification access, a running overlay service and a
                // non-empty app list; otherwise, or on the very first tap, the button either
                // reveals the cards or shakes one.
                if (isFirstStep || !AodUtils.isNotificationAccessGranted(context) || !AodUtils.isOverlayServiceRunning(context) || prefs.getString("prefNotifApps", "").equals("")) {
                    if (isFirstStep) {
                        // Disabled for the whole reveal chain and re-enabled by the last card's
                        // end action; flipping isFirstStep first makes every later tap take the
                        // validation path.
                        continueButton.setEnabled(false);
                        isFirstStep = false;
                        int pixelsToDisappear = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());

                        textHelpLink.animate().setStartDelay(0).alpha(0f).setDuration(250).setInterpolator(new DecelerateInterpolator());
                        // The 150 ms settle to translationY 0 acts as a short pause before the
                        // chain: the link is hidden, the intro glow pulse is stopped, and the
                        // intro layout slides out.
                        continueButton.animate().setStartDelay(0).translationY(0).setDuration(150).setInterpolator(new OvershootInterpolator(0.85f)).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                textHelpLink.setVisibility(View.GONE);
                                imageGlow.animate().cancel();

                                // Moves the intro block one slideDistance to the left while fading
                                // it, clearing room for the title and cards.
                                layoutAod.animate().translationX(-slideDistance).alpha(0f).setDuration(350).setInterpolator(new AccelerateInterpolator()).withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        int pixelsToAppear = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

                                        // The title was hidden in onCreate; it fades in before the
                                        // cards arrive.
                                        textAodOn.animate().setStartDelay(150).alpha(1f).setDuration(550).setInterpolator(new OvershootInterpolator(0.8f)).withEndAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Slide the setup cards in one after another

                                                cardNotifApps.animate().setStartDelay(0).translationX(0).alpha(1f).setDuration(650).setInterpolator(new OvershootInterpolator(0.8f));
                                                // translationX(0) undoes the screenShortSide + 50 px
                                                // offset from onCreate; the 300 ms staggered delays
                                                // bring the cards in one by one.
                                                cardNotifListener.animate().setStartDelay(300).translationX(0).alpha(1f).setDuration(650).setInterpolator(new OvershootInterpolator(0.8f));
                                                cardAccessibility.animate().setStartDelay(600).translationX(0).alpha(1f).setDuration(650).setInterpolator(new OvershootInterpolator(0.8f));
                                                cardLockscreen.animate().setStartDelay(900).translationX(0).alpha(1f).setDuration(650).setInterpolator(new OvershootInterpolator(0.8f));
                                                // The last card starts after 1200 ms and runs 650
                                                // ms, so the button is re-enabled about 1.85 s after
                                                // the cards begin.
                                                cardInstall.animate().setStartDelay(1200).translationX(0).alpha(1f).setDuration(650).setInterpolator(new OvershootInterpolator(0.8f)).withEndAction(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        continueButton.setEnabled(true);
                                                    }
                                                });

                                            }
                                        });
                                    }
                                });
                            }
                        });
                    } else {
                        // Disabled while a card shakes; each branch below re-enables it in its end
                        // action, and the outer check ensures one of them always runs.
                        continueButton.setEnabled(false);

                        // 2 dp is about 6 px at density 3.0; CycleInterpolator(2f) swings the card
                        // back and forth twice in 300 ms and ends at zero offset, so it returns to
                        // its place.
                        int pixelsToShake = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

                        // Shake the first card that's missing setup
                        if (prefs.getString("prefNotifApps", "").equals("")) {
                            // The checks run in card order: app list, then notification access,
                            // then accessibility, so only the earliest unmet step is shaken.
                            cardNotifApps.animate().setStartDelay(0).translationX(-pixelsToShake).setInterpolator(new CycleInterpolator(2f)).setDuration(300).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    continueButton.setEnabled(true);
                                }
                            });
                        } else if (!AodUtils.isNotificationAccessGranted(context)) { //Notification Listener
                            cardNotifListener.animate().setStartDelay(0).translationX(-pixelsToShake).setInterpolator(new CycleInterpolator(2f)).setDuration(300).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    continueButton.setEnabled(true);
                                }
                            });
                        } else if (!AodUtils.isOverlayServiceRunning(context)) { //Accessibility
                            cardAccessibility.animate().setStartDelay(0).translationX(-pixelsToShake).setInterpolator(new CycleInterpolator(2f)).setDuration(300).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    continueButton.setEnabled(true);
                                }
                            });
                        } else if ((!isHelperInstalled() && radioGroupMode.getCheckedRadioButtonId() == R.id.radioModeNotification)
                                || (!isAodModeEnabled() && radioGroupMode.getCheckedRadioButtonId() == R.id.radioModeAlways)) { //Install Helper / AOD mode
                            cardLockscreen.animate().setStartDelay(0).translationX(-pixelsToShake).setInterpolator(new CycleInterpolator(2f)).setDuration(300).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    continueButton.setEnabled(true);
                                }
                            });
                        } else if (radioGroupMode.getCheckedRadioButtonId() != R.id.relLayoutModeAlways && radioGroupMode.getCheckedRadioButtonId() != R.id.relLayoutModeNotification) {
                            cardLockscreen.animate().setStartDelay(0).translationX(-pixelsToShake).setInterpolator(new CycleInterpolator(2f)).setDuration(300).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    continueButton.setEnabled(true);
                                }
                            });
                        }
                    }
                } else { //This is last stage, must be having all permission, finish!

                    // Disabling prevents a second release from writing the preferences or starting
                    // SettingsHome twice.
                    continueButton.setEnabled(false);

                    prefEditor.putBoolean("tut_4", true);
                    prefEditor.putBoolean("prefAlwaysOn", true);
                    prefEditor.putBoolean("prefGlowScreen", true);
                    // The mode preferences are written only for the always-on choice; otherwise
                    // they keep their stored values.
                    if (radioGroupMode.getCheckedRadioButtonId() == R.id.radioModeAlways) {
                        prefEditor.putBoolean("prefModeAlways", true);
                        prefEditor.putBoolean("prefModeOnNotification", false);
                    }
                    // commit writes synchronously, so the flags are stored before this screen
                    // finishes and the next activity starts.
                    prefEditor.commit();

                    // finish only schedules the close, so the startActivity below still runs.
                    finish();
                    Intent intent = new Intent(context, SettingsHome.class);
                    startActivity(intent);
                }

                // After any release the label follows isFirstStep, now false after the first tap,
                // and the normal color replaces the pressed one.
                updateContinueText();
                setContinueButtonColor(1);


            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // DOWN is the only other action that changes anything; MOVE and CANCEL leave the
                // pressed color in place.
                setContinueButtonColor(0);
            }
            // Returning true consumes the event, so the button's own click and press handling does
            // not run.
            return true;
        }
    };

    @Override
    public void onAttachedToWindow() {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //will hide the title
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); // hide the status bar

        setContentView(R.layout.activity_tutorial);


        imageAppIcon = findViewById(R.id.imageAppIcon);
        imageGlow = findViewById(R.id.imageGlow);


        // prefs and prefEditor must exist before refreshStepStatus and the click handlers below
        // use them.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefEditor = prefs.edit();
        prefs.registerOnSharedPreferenceChangeListener(this);

        // context is read by the timers, dialogs and AodUtils checks, so it is set before any of
        // them can run.
        context = this;

        // getApplicationInfo throws NameNotFoundException when the package is absent, leaving the
        // flag false.
        try {
            if (getPackageManager().getApplicationInfo("com.samsung.android.app.aodservice", 0) != null) {
                aodServiceInstalled = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Lays content out behind the status bar and keeps the layout stable when system bars
        // change.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_FULLSCREEN);

        // getSize reports the app-usable area, not the real size; the swap below makes the sides
        // independent of orientation, e.g. 2220x1080 in landscape still gives short 1080 and long
        // 2220.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenShortSide = size.x;
        screenLongSide = size.y;
        if (screenShortSide > screenLongSide) {
            screenShortSide = size.y;
            screenLongSide = size.x;
        }


        // Example: 250 dp at density 3.0 is 750 px.
        slideDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());

        rootLayout = findViewById(R.id.rootLayout);

        textAodOn = findViewById(R.id.textViewTitleAodOn);
        // Animations lasting 5 ms are used throughout onCreate to set near-instant starting states
        // before the intro runs.
        textAodOn.animate().alpha(0f).setDuration(5).setInterpolator(new OvershootInterpolator(0.8f));
        imageAodStatus = findViewById(R.id.imageAodStatus);
        imageInstallStatus = findViewById(R.id.imageInstallStatus);
        imageLockscreenStatus = findViewById(R.id.imageLockscreenStatus);
        imageNotifAppsStatus = findViewById(R.id.imageNotifAppsStatus);
        imageAccessibilityStatus = findViewById(R.id.imageAccessibilityStatus);

        cardNotifApps = findViewById(R.id.cardNotifApps);
        cardNotifListener = findViewById(R.id.cardNotifListener);
        cardAccessibility = findViewById(R.id.cardAccessibility);
        cardLockscreen = findViewById(R.id.cardLockscreen);
        cardInstall = findViewById(R.id.cardInstall);

        textNotifAppsHint = findViewById(R.id.textViewNotifAppsHint);
        textNotifListenerHint = findViewById(R.id.textViewNotifListenerHint);
        textAccessibilityHint = findViewById(R.id.textViewAccessibilityHint);
        textInstallHint = findViewById(R.id.textViewInstallHint);
        textLockscreenHint = findViewById(R.id.textViewLockscreenHint);
        textAodHint = findViewById(R.id.textViewAodHint);

        aodLabelText = findViewById(R.id.aodLabelText);
        accessLabelText = findViewById(R.id.accessLabelText);
        lockscreenLabelText = findViewById(R.id.lockscreenLabelText);

        MaterialRadioButton radioButton = findViewById(R.id.radioModeNotification);
        radioButton.setText(getString(R.string.mode_notification) + " / " + getString(R.string.mode_after_unlock));


        imageModeAlways = findViewById(R.id.imageModeAlways);
        imageModeNotification = findViewById(R.id.imageModeNotification);

        layoutModeAlways = findViewById(R.id.relLayoutModeAlways);
        layoutModeNotification = findViewById(R.id.relLayoutModeNotification);
        layoutCutout = findViewById(R.id.relLayoutCutout);

        // When the window reports exactly one display cutout, saves its bounding rect and the
        // screen resolution into prefs under the pref_cutout_* keys, then consumes the cutout so
        // child views do not receive it.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.relLayoutCutout), new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, final WindowInsetsCompat insets) {
                if (insets != null)
                    if (insets.getDisplayCutout() != null) {
                        List<Rect> cutouts = insets.getDisplayCutout().getBoundingRects();
                        // Zero or several cutouts leave the insets untouched and store nothing.
                        if (cutouts.size() != 1) return insets;


                        // This call also assigns the display field that getScreenSize and
                        // getLargestDisplayMode read.
                        int defaultPadding = scaleDimenByScreen(getResources(),
                                "status_bar_camera_top_margin");

                        prefEditor.putInt("pref_cutout_left", cutouts.get(0).left);
                        prefEditor.putInt("pref_cutout_top", cutouts.get(0).top);
                        prefEditor.putInt("pref_cutout_right", cutouts.get(0).right);
                        prefEditor.putInt("pref_cutout_bottom", cutouts.get(0).bottom);

                        Point size = DisplayUtil.getScreenResolution(context);
                        prefEditor.putInt("pref_cutout_res_width", size.x);
                        prefEditor.putInt("pref_cutout_res_height", size.y);

                        prefEditor.apply();
                        return insets.consumeDisplayCutout();
                    }
                return insets;
            }
        });


        radioGroupMode = findViewById(R.id.radioGroupMode);
        // Preselects the always-on mode when the system AOD settings already match; otherwise the
        // radio group keeps the state defined in the layout.
        if (isAodModeEnabled()) {
            radioGroupMode.check(R.id.radioModeAlways);

            layoutModeAlways.setVisibility(View.VISIBLE);
            imageModeAlways.setVisibility(View.VISIBLE);

            layoutModeNotification.setVisibility(View.GONE);
            imageModeNotification.setVisibility(View.GONE);
        }


        // Shows only the layout and image that belong to the checked mode and asks AutoTransition
        // to animate the root layout's changes.
        radioGroupMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioModeAlways) {
                    layoutModeAlways.setVisibility(View.VISIBLE);
                    imageModeAlways.setVisibility(View.VISIBLE);

                    layoutModeNotification.setVisibility(View.GONE);
                    imageModeNotification.setVisibility(View.GONE);
                } else if (checkedId == R.id.radioModeNotification) {
                    layoutModeNotification.setVisibility(View.VISIBLE);
                    imageModeNotification.setVisibility(View.VISIBLE);

                    layoutModeAlways.setVisibility(View.GONE);
                    imageModeAlways.setVisibility(View.GONE);
                }

                AutoTransition transition = new AutoTransition();
                TransitionManager.beginDelayedTransition(rootLayout, transition);
            }
        });

        // Opens the app picker with the preference key and a tutorial-mode flag; its result (45)
        // is picked up through refreshStepStatus in onResume.
        cardNotifApps.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                Intent intent = new Intent(Tutorial.this, SettingsNotificationApps.class);
                intent.putExtra(Intent.EXTRA_TITLE, "prefNotifApps");
                intent.putExtra("TutMode", true);
                startActivityForResult(intent, 45);
            }
        });

        cardNotifListener.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                // The battery exemption is asked for only once, tracked by
                // prefAskDisableOptimize3; that tap returns early, so the user taps the card again
                // to reach the listener settings.
                if (!isBatteryOptimizationIgnored() && !prefs.getBoolean("prefAskDisableOptimize3", false)) {
                    requestBatteryOptimizationExemption(12345);
                    prefEditor.putBoolean("prefAskDisableOptimize3", true);
                    prefEditor.apply();
                    return;
                }

                if (!AodUtils.isNotificationAccessGranted(context)) {

                    // The timer starts before the settings page opens, so access granted there
                    // brings this screen back automatically.
                    timerNotifListener.start();

                    Toast.makeText(context, getString(R.string.required_permissions) + " " + getString(R.string.allow), Toast.LENGTH_LONG).show();
                    // The 1 s delay gives the toast time to show before the settings page covers
                    // it.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                            startActivityForResult(intent, 101);
                        }
                    }, 1000);
                }
            }
        });

        cardAccessibility.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {

                // Shows a disclosure dialog first; only the positive button starts the timer and
                // opens settings.
                if (!AodUtils.isOverlayServiceRunning(context)) {
                    androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(context);
                    alertDialog.setCancelable(true);
                    alertDialog.setTitle(getString(R.string.accessibility_disclosure_title));
                    alertDialog.setMessage(getString(R.string.accessibility_disclosure_message));
                    alertDialog.setCancelable(true);
                    alertDialog.setPositiveButton(getString(R.string.ok_got_it), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            timerAccessibility.start();

                            Toast.makeText(context, getString(R.string.required_permissions) + " " + getString(R.string.pref_AODMode) + " - " + getString(R.string.allow), Toast.LENGTH_LONG).show();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, getString(R.string.required_permissions) + " " + getString(R.string.pref_AODMode) + " - " + getString(R.string.allow), Toast.LENGTH_LONG).show();

                                    // A vendor-specific accessibility screen is tried first; if no
                                    // activity resolves it, the standard accessibility settings
                                    // open instead.
                                    Intent intent = new Intent("com.samsung.accessibility.installed_service");

                                    if (intent.resolveActivity(getPackageManager()) == null) {
                                        intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                    }

                                    // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings page
                                    // out of the back stack and the recents list once the user
                                    // leaves it.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    startActivityForResult(intent, 108);
                                }
                            }, 1000);

                        }
                    });
                    alertDialog.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    Dialog dialog = alertDialog.create();
                    dialog.getWindow().getDecorView().setBackgroundResource(R.drawable.rounded_background_button);
                    dialog.show();
                }
            }
        });

        layoutModeNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A two-step flow: first the permission to install unknown apps (102), which
                // onActivityResult follows with the install; if that permission is already
                // granted, the helper install starts here.
                if (!getPackageManager().canRequestPackageInstalls()) {
                    timerUnknownSources.start();

                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 102);
                } else if (!isHelperInstalled()) {
                    // The timer starts before installApk, so installing brings this screen back
                    // even if no result arrives.
                    timerHelperInstall.start();
                    installApk();
                }
            }
        });

        layoutModeAlways.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the lockscreen settings screen by explicit component; taps do nothing once
                // AOD mode is already enabled.
                if (!isAodModeEnabled()) {
                    timerLockscreen.start();
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$LockscreenSettingsActivity"));
                    startActivityForResult(intent, 105);
                }
            }
        });

        // Run once here so the icons are correct before the cards are revealed; onResume repeats
        // it after each return.
        refreshStepStatus();
        isFirstStep = true;
        // Parks each card one short side plus 50 px to the right, off-screen, for the staggered
        // slide-in on the first continue tap.
        cardNotifApps.animate().translationX(screenShortSide + 50).setDuration(5).setInterpolator(new OvershootInterpolator(0.8f));
        cardNotifListener.animate().translationX(screenShortSide + 50).setDuration(5).setInterpolator(new OvershootInterpolator(0.8f));
        cardAccessibility.animate().translationX(screenShortSide + 50).setDuration(5).setInterpolator(new OvershootInterpolator(0.8f));
        cardLockscreen.animate().translationX(screenShortSide + 50).setDuration(5).setInterpolator(new OvershootInterpolator(0.8f));
        cardInstall.animate().translationX(screenShortSide + 50).setDuration(5).setInterpolator(new OvershootInterpolator(0.8f));

        layoutAod = findViewById(R.id.relLayoutAod);


        textTitleAod = findViewById(R.id.textViewTitleAod);
        textTitleAod.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 45);
        TextView textTitleAod2 = findViewById(R.id.textViewTitleAod2);
        textTitleAod2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 45);
        textSubtitle = findViewById(R.id.textViewSubtitle);
        textSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        textHelpLink = findViewById(R.id.textViewHelpLink);
        // The link starts transparent and INVISIBLE; the intro makes it visible and fades it in.
        textHelpLink.animate().alpha(0f).setDuration(5);
        textHelpLink.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        textHelpLink.setVisibility(View.INVISIBLE);
        textHelpLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                showHelpDialog();
            }
        });

        // Turns the resource's markers into underline tags, e.g. "Need +u help -u?" becomes "Need
        // <u>help</u>?", since each replacement also takes up its adjacent space.
        String helpLinkText = getString(R.string.tutorial_help).replace("+u ", "<u>").replace(" -u", "</u>");

        textHelpLink.setText(Html.fromHtml(helpLinkText, Html.FROM_HTML_MODE_LEGACY));

        // Mark this version as seen
        PackageInfo info = getOwnPackageInfo();
        // Records a per-version flag, e.g. versionCode 57 writes "log_57" = true.
        prefEditor.putBoolean("log_" + info.versionCode, true);
        prefEditor.apply();

        // Starting states for the intro: the subtitle is shifted half a slideDistance left and
        // shrunk, the icon is raised by a slideDistance and shrunk, and the glow is hidden.
        textSubtitle.animate().alpha(0f).scaleY(0.75f).scaleX(0.75f).translationX(-slideDistance / 2).setDuration(5);
        imageAppIcon.animate().alpha(0f).scaleY(0.7f).scaleX(0.7f).translationY(-slideDistance).setDuration(5);
        imageGlow.animate().alpha(0f).scaleX(1.1f).scaleY(1.1f).setDuration(5);

        continueButton = findViewById(R.id.buttonContinue);
        continueButton.animate().alpha(0f).setDuration(5);
        // Stays disabled until the intro chain's last end action enables it.
        continueButton.setEnabled(false);

        continueButton.setOnTouchListener(continueTouchListener);

        // The intro starts half a second after creation.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playIntroAnimation();
            }
        }, 500);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // A setup step left running would reopen the settings page or relaunch this screen.
        timerNotifListener.cancel();
        timerHelperInstall.cancel();
        timerAccessibility.cancel();
        timerUnknownSources.cancel();
        timerLockscreen.cancel();
        // Drops every pending runnable, including delayed settings launches and the intro start,
        // so none runs after destruction.
        handler.removeCallbacksAndMessages(null);
        System.gc();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing this screen calls MyApp.hideNotifications().
        releaseApp();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering the same listener again is harmless because SharedPreferences keeps
        // listeners in a map.
        prefs.registerOnSharedPreferenceChangeListener(this);
        updateContinueText();
        setContinueButtonColor(1);
        refreshStepStatus();

        context = this;

        // The button is disabled during the intro and the reveal, so the nudge only happens once
        // the user can act; when all three core steps are met, the button shakes after 1 s to
        // prompt finishing.
        if (continueButton.isEnabled()) {

            if (AodUtils.isNotificationAccessGranted(context) && AodUtils.isOverlayServiceRunning(context) && !prefs.getString("prefNotifApps", "").equals("")) {
                int pixelsToShake = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                continueButton.animate().setStartDelay(1000).xBy(-pixelsToShake).setInterpolator(new CycleInterpolator(2f)).setDuration(300);
            }
        }

    }

    /**
     * Empty: registration has no effect beyond holding this listener.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {


    }

}
