/*
 * Runs as an accessibility service that draws a notification glow in overlay windows: around the
 * camera cutout, as a dot, along the screen edges or around a fingerprint area, plus an optional
 * preview card on a black full-screen overlay. Notification lists arrive through broadcasts and
 * MyApp listener callbacks. startNotifications picks a colour, computeLayoutParams and
 * updateGlowLayout size the window and build paths, and startAnimation launches the animator or
 * timer chosen by the animation preferences. Each frame stores progress in animProgress or
 * animPhase, and refreshGlow redraws either through GlowLayout.onDraw (API 31 and later) or by
 * locking a SurfaceView canvas. Windows exist only after the delayed setup in onServiceConnected
 * sets started, and timers plus timed wake locks bound how long glow and preview run.
 */
package com.talvovex.notificationlightled;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import app.aod.AodUtils;
import app.aod.DisplayStateHelper;

import com.talvovex.notificationlightled.customclass.DisplayUtil;
import com.talvovex.notificationlightled.customclass.GlowAnimator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers itself as a preference listener in onCreate, so preference edits made anywhere in the
 * app reach onSharedPreferenceChanged while the service lives; onDestroy unregisters it. State is
 * kept in plain fields that handler tasks, animator callbacks and broadcast receivers all read and
 * write.
 */
public class OverlayServicePlus extends AccessibilityService implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Read once; refreshGlow and refreshPreview compare it with 31 to choose between invalidating
     * a custom layout and drawing straight into a SurfaceView.
     */
    private static final int sdkLevel = Build.VERSION.SDK_INT;
    public static final String packageName = OverlayServicePlus.class.getPackage().getName();
    public static final String proPackageName = packageName + ".pro";
    AlarmManager alarmManager;
    SensorManager sensorManager;
    CountDownTimer animTimer;
    ScreenReceiver screenReceiver;
    Sensor proximitySensor;
    /**
     * Filled from the display's real size and swapped so screenShortSide is never larger than
     * screenLongSide, whatever the current rotation; dot, screen-edge and preview placement are
     * all computed from these two values.
     */
    int screenShortSide;
    int screenLongSide;
    Bitmap neonBitmap;
    Bitmap neonBitmap2;
    Bitmap neonBitmap3;
    /**
     * Full-screen black overlay holding the preview SurfaceView; through PreviewLayout.onDraw it
     * also draws the notification card, and openAppScreen shows it on its own before launching
     * AppScreen.
     */
    RelativeLayout previewLayout;
    Rect neonBounds;
    /**
     * Red overlay built and attached by createTestWindow and kept GONE.
     */
    RelativeLayout testLayout;
    RelativeLayout glowLayout;
    WindowManager.LayoutParams testParams;
    CountDownTimer screenTimer;
    LinearGradient glowGradient;
    CountDownTimer previewTimer;
    PathMeasure pathMeasure;
    WindowManager.LayoutParams fingerParams;
    Paint shimmerPaintA;
    WindowManager.LayoutParams screenParams;
    Paint shimmerPaintB;
    WindowManager.LayoutParams camParams;
    /**
     * Sampled from DisplayStateHelper just before deciding whether AppScreen must be opened; any
     * state other than ON triggers the launch when AOD is not active.
     */
    DisplayStateHelper.PowerState displayState;
    Paint shimmerPaintC;
    WindowManager.LayoutParams dotParams;
    TextView firstText;
    WindowManager.LayoutParams hiddenParams;
    TextView secondText;
    LinearLayout container;
    TextView thirdText;
    SurfaceView glowSurface;
    ImageView firstIcon;
    SurfaceView previewSurface;
    ImageView secondIcon;
    /**
     * Main glow paint. Every start*Anim method replaces it with a new Paint, so a shader, dash
     * effect or stroke width left by the previous style does not carry over; secondaryPaint is
     * replaced only by the two swirl styles and tertiaryPaint by the swirl and gravity styles.
     */
    Paint primaryPaint;
    CardView notificationCard;
    Paint tertiaryPaint;
    PhoneStateReceiver phoneReceiver;
    Paint neonPaint;
    KeyguardManager keyguardManager;
    Paint neonPaint2;
    /**
     * Card placement captured by showUpdate and read by drawPreview: whether the card hangs from
     * the jittered top point or sits below the preview bounds, the card height and the vertical
     * offset.
     */
    boolean updateFromTop;
    Path glowPath;
    boolean updateAlternate;
    Path mirrorPath;
    int updateHeight;
    Path outlinePath;
    int updateOffset;
    Paint secondaryPaint;
    /**
     * Colour stops handed to LinearGradient; each gradient built from it must pass a positions
     * array of the same length, which is why the flash style resets it to three entries and the
     * mid styles to four.
     */
    int[] gradientColors;
    SharedPreferences prefs;
    /**
     * Four-stop colour array used by the mid styles; drawGlow's mid branch rebuilds its gradient
     * from it on every frame, and pickGlowColor refreshes it whenever the glow colour changes.
     */
    int[] midGradientColors;
    SharedPreferences.Editor prefsEditor;
    WindowManager windowManager;
    Context appContext;
    /**
     * Cutout rectangle from DisplayUtil; the cam and dot window sizes and positions in
     * computeLayoutParams are derived from it.
     */
    Rect glowRect;
    Rect fingerRect;
    /**
     * Longer display side as a double; computeFingerY scales it to place the fingerprint glow
     * window.
     */
    double maxScreenSize;
    String launcherPackage;
    /**
     * Longer side at the last window build; onConfigurationChanged rebuilds the glow window only
     * when the new longer side differs from it.
     */
    int lastScreenSize;
    Intent home;
    WindowManager.LayoutParams previewParams;
    Intent dialogs;
    UsageStatsManager usageStats;
    AudioManager audioManager;
    TelephonyManager telephonyManager;
    NotificationManager notificationManager;
    Vibrator vibrator;
    PowerManager.WakeLock wakeLock;
    int animProgress;
    PowerManager.WakeLock screenOnWakeLock;
    float animPhase;
    PowerManager.WakeLock unlockWakeLock;
    PowerManager.WakeLock glowWakeLock;
    PowerManager.WakeLock drawWakeLock;
    PowerManager.WakeLock previewWakeLock;
    PowerManager.WakeLock keepAwakeLock;
    AudioManager audio;
    PowerManager.WakeLock previewDrawWakeLock;
    PowerManager powerManager;
    CameraManager cameraManager;
    CountDownTimer timeoutTimer;
    /**
     * Created while the service is constructed, so every runnable posted through it runs on that
     * same thread, in posting order.
     */
    final Handler handler = new Handler();
    Boolean trueFlag = Boolean.TRUE;
    public boolean active = false;
    boolean needsInit = false;
    public boolean keepOn = false;
    String pendingTag = "";
    boolean notifyPending = false;
    boolean offSwitch = false;
    boolean showingLock = false;
    boolean hidePending = false;
    String toast = "";
    int longPressTime = 800;
    int retryCount = 0;
    public boolean offHook = false;
    public boolean ringing = false;
    public boolean forceShow = false;
    boolean wakeEnabled = false;
    boolean wakePending = false;
    String lastAction = "";
    boolean screenOn = true;
    boolean ready = true;
    int retryIndex = 0;
    boolean allowRetry = true;
    boolean wasShown = false;
    boolean wasHidden = false;
    boolean wasLocked = false;
    long startTime = 0L;
    long lastTick = 0L;
    long lastSound = 0L;
    String lastPackage = "";
    boolean pendingStop = false;
    String lastText = "";
    boolean soundEnabled = true;
    String lastKeyA = "";
    String lastKeyB = "";
    String lastKeyC = "";
    String lastKeyD = "";
    int counter = 0;
    String lastLabel = "";
    String lastState = "";
    /**
     * Raw list of AodUtils.GlowSettings replaced wholesale by broadcasts and MyApp callbacks.
     * getParcelableArrayListExtra yields null when the extra is absent, which is why
     * selectGlowColor, buildNotificationList and startAnimation return early on null.
     */
    ArrayList notifications = new ArrayList<>();
    String previewUpdateAction = "com.talvovex.notificationlightled.preview_update";
    boolean hideLock = false;
    /**
     * True only if the timed probe acquire of drawWakeLock in onCreate succeeded; every acquire or
     * release of the two draw-level locks is gated on it.
     */
    boolean hasDrawLock = false;
    /**
     * Token read reflectively from the service and copied into each overlay's LayoutParams that
     * has no token yet.
     */
    IBinder windowToken = null;
    /**
     * Set at the end of the delayed setup in onServiceConnected; the receivers, startNotifications
     * and the glow rebuild methods return at once before it, when no windows exist yet.
     */
    boolean started = false;
    /**
     * Replaced in onCreate by the stored press time plus 200 ms.
     */
    int doublePressTime = 550;
    long lastPressTime = 0L;
    long lastScreenOff = 0L;
    long lastCheck = 0L;
    int minWidth = 500;
    /**
     * Preview area; the -1 corners stand until updatePreviewBounds first sets it to a square as
     * wide as the short side.
     */
    Rect bounds = new Rect(-1, -1, -1, -1);
    /**
     * Length of glowPath as measured by PathMeasure; dash intervals, dash phases and shimmer
     * positions in drawGlow are all expressed as multiples of it.
     */
    float glowLength = 0.0F;
    /**
     * Set and cleared by surfaceCallback as the holder's surface is created and destroyed.
     */
    boolean surfaceReady = false;
    boolean surfaceReady2 = false;
    /**
     * Logs each surface lifecycle event and keeps surfaceReady in step with whether the surface
     * currently exists.
     */
    private SurfaceHolder.Callback2 surfaceCallback = new SurfaceHolder.Callback2() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.i("Key_event", holder.toString() + " surfaceChanged");
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i("Key_event", holder.toString() + " surfaceCreated");
            surfaceReady = true;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i("Key_event", holder.toString() + " surfaceDestroyed");
            surfaceReady = false;
        }

        @Override
        public void surfaceRedrawNeeded(SurfaceHolder holder) {
            Log.i("Key_event", holder.toString() + " surfaceRedrawNeeded");
        }
    };
    /**
     * Posted task that opens AppScreen with the same single-top, clear-top, reorder-to-front and
     * no-animation flags as openAppScreen, passing endTimeMillis as the endTime extra;
     * hideAndLock, onUserPresent and the screen-on branch remove it before it runs.
     */
    Runnable launchTask = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(appContext, AppScreen.class);
            intent.putExtra("endTime", endTimeMillis);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityPending(intent);
        }
    };
    /**
     * Posted 200 ms after AOD stops, so the preview layout is hidden only if AOD does not start
     * again first; onAodStarted and openAppScreen remove it.
     */
    Runnable hideLayoutTask = new Runnable() {
        @Override
        public void run() {
            hidePreviewLayout();
        }
    };
    long lastRun = 0L;
    long lastFireTime = 0L;
    long pulseOffset = 0L;
    boolean filledStyle = false;
    int dimensionMode = -1;
    String styleName = "";
    /**
     * Default until startNotifications replaces it with computeAnimDuration.
     */
    long pulseDuration = 750L;
    long endTimeMillis = 0L;
    long lastPulseTime = 0L;
    int repeatCount = Integer.MAX_VALUE;
    long idleTimeout = 1000L;
    long previewDelay = 200L;
    GlowAnimator shotAnimator = GlowAnimator.ofFloat(1.0F, 0.0F);
    GlowAnimator beatAnimator = GlowAnimator.ofFloat(1.0F, 0.0F);
    GlowAnimator glowAnimator = GlowAnimator.ofFloat(1.0F, 0.0F);
    /**
     * The animator field every animator-driven start*Anim method reassigns; isAnimating and
     * stopAllAnimations read it, so a new animator style must store its animator here for stop and
     * cancel to reach it.
     */
    GlowAnimator pulseAnimator = GlowAnimator.ofFloat(1.0F, 0.0F);
    GlowAnimator flashAnimator = GlowAnimator.ofFloat(1.0F, 0.0F);
    /**
     * Stroke width in pixels, converted from the width preference of the style selected in
     * updateGlowLayout.
     */
    float glowWidth = 15.0F;
    /**
     * Corner radius in pixels for the rounded paths; computeGlowRadius overrides it for the
     * finger, dot and cam windows.
     */
    int glowRadius = 5;
    int animSpeed = 0;
    /**
     * AodUtils.defaultColor marks "no colour": selectGlowColor falls back to it when no
     * notification supplies a colour, and startNotifications then skips the glow unless testing.
     */
    int glowColor = AodUtils.defaultColor;
    boolean showingPreview = false;
    boolean previewReset = false;
    /**
     * Preview entries built by buildNotificationList: at most one per package name, with charging
     * and low-battery entries moved to the front.
     */
    ArrayList activeNotifs = new ArrayList<>();
    /**
     * Posted for the preview duration in showPreview, so the preview closes when it expires even
     * without further ticks.
     */
    Runnable closeTask = new Runnable() {
        @Override
        public void run() {
            hidePreview();
        }
    };
    OverlayMode overlayMode = OverlayMode.NONE;
    /**
     * elapsedRealtime deadline of the current preview; updatePreviewBounds hides the preview once
     * it has passed, and hidePreview resets it to 0.
     */
    long previewEnd = 0L;
    Runnable previewTickTask = new Runnable() {
        @Override
        public void run() {
            tickPreview();
        }
    };
    /**
     * Time of the first preview placement in the current five-minute cycle; zero means unset, and
     * resetPreviewTimes and the screen-off branch clear it together with lastScreenCheck.
     */
    long firstScreenTime = 0L;
    long lastScreenCheck = 0L;
    ArrayList pendingShapes = new ArrayList<>();
    /**
     * Vertical shift added to the preview origin by getJitteredPoint; it starts at -1 and after
     * the first change cycles through 0, plus a fifth of the long side, and minus that.
     */
    float jitterOffset = -1.0F;
    long lastAlternate = 0L;
    Point tap = new Point(0, 0);
    /**
     * Offsets in dp that getDotCenter steps through, one step at most every 58 s, so the preview
     * card origin moves a little over time.
     */
    List dotPoints = Arrays.asList(
            new Point(0, 0),
            new Point(12, 0),
            new Point(12, 8),
            new Point(0, 8),
            new Point(-12, 8),
            new Point(-12, 0)
    );
    int dotIndex = -1;
    long dotTimestamp = 0L;
    Point currentDot = new Point(0, 0);
    /**
     * drawGlow draws only while this is ANIMATE; setAnimProgress sets it on every frame and
     * clearAnimation switches it to CLEAR so the next draw leaves the canvas empty.
     */
    AnimState animState = AnimState.NONE;
    /**
     * Output buffers reused on every shimmer frame by PathMeasure.getPosTan, so no arrays are
     * allocated per frame.
     */
    float[] posA = new float[2];
    float[] tanA = new float[2];
    float[] posB = new float[2];
    float[] tanB = new float[2];
    float swirlPhase = 0.0F;
    /**
     * Peak alpha of the tertiary outline in the swirl and gravity styles; drawGlow ramps the
     * outline in and out from this value.
     */
    float dotAlpha = 85.0F;
    /**
     * Set by animator repeat callbacks, timer ticks and clearAnimation; flushRedraw sends one
     * window layout update when it is set and then clears it, so ordinary frames do not touch the
     * window manager.
     */
    boolean needsRedraw = true;
    /**
     * Closes the black screen and locks the device when run.
     */
    Runnable delayedLock = new Runnable() {
        @Override
        public void run() {
            hideAndLock(true, false);
        }
    };
    /**
     * Raised for 2200 ms after each startNotifications, so maybeHideAndLock does not lock the
     * screen while the previous glow is being stopped and the new one started.
     */
    boolean skipHide = false;
    Runnable clearSkipTask = new Runnable() {
        @Override
        public void run() {
            skipHide = false;
        }
    };
    /**
     * Re-shows the glow window; scheduleIdle posts it 650 ms after screen-off while an animation
     * runs.
     */
    Runnable idleTask = new Runnable() {
        @Override
        public void run() {
            showGlow();
        }
    };
    /**
     * True while a CountDownTimer-driven style (on/off or mid eco) runs; those styles leave
     * pulseAnimator alone, so isAnimating checks this flag as well.
     */
    boolean shimmerActive = false;
    long lastAnimEnd = 0L;
    int neonRotation = 0;
    float neonScale = 1.0F;
    int shimmerRadius = 50;
    int rotateCount = 0;
    /**
     * When the service last locked the screen or AOD ended; the screen-off branch waits until 1200
     * ms past it before reopening AppScreen.
     */
    long lastUnlockTime = 0L;
    /**
     * Set and cleared by ScreenCallback; while true the start paths skip launching AppScreen and
     * maybeHideAndLock is allowed to lock.
     */
    boolean aodActive = false;
    Runnable noopTask = new Runnable() {
        @Override
        public void run() {}
    };
    boolean stateFlag = false;

    /**
     * Builds one open half of a rounded rectangle. Both halves start at (left + radius, top): the
     * clockwise one runs along the top, round the top-right corner, down the right side and round
     * the bottom-right corner; the other runs round the top-left corner, down the left side, round
     * the bottom-left corner and along the bottom. Both end at (right - radius, bottom), so
     * together they cover the whole outline. Example: 0,0,100,60 with radius 10 gives two halves
     * from (10,0) to (90,60).
     */
    public static Path swirlPath(float left, float top, float right, float bottom, float radius, boolean clockwise) {
        final Path path = new Path();
        final RectF bounds = new RectF(left, top, right, bottom);
        final RectF topLeft = new RectF();
        final RectF topRight = new RectF();
        final RectF bottomLeft = new RectF();
        final RectF bottomRight = new RectF();
        // Each corner box is a square of side two radii tucked into its corner, so arcTo traces a
        // quarter circle of that radius.
        final float diameter = radius * 2;
        topRight.set(bounds.right - diameter, bounds.top, bounds.right, bounds.top + diameter);
        bottomRight.set(bounds.right - diameter, bounds.bottom - diameter, bounds.right, bounds.bottom);
        bottomLeft.set(bounds.left, bounds.bottom - diameter, bounds.left + diameter, bounds.bottom);
        topLeft.set(bounds.left, bounds.top, bounds.left + diameter, bounds.top + diameter);
        if (clockwise) {
            path.moveTo(bounds.left + radius, bounds.top);
            path.lineTo(bounds.right - radius, bounds.top);
            // arcTo without forceMoveTo joins the current point to the arc start with a line, so
            // each half stays one continuous contour for PathMeasure and dash effects.
            path.arcTo(topRight, -90, 90);

            path.lineTo(bounds.right, bounds.bottom - radius);
            path.arcTo(bottomRight, 0, 90);
        } else {
            path.moveTo(bounds.left + radius, bounds.top);
            path.arcTo(topLeft, -90, -90);

            path.lineTo(bounds.left, bounds.bottom - radius);
            path.arcTo(bottomLeft, 180, -90);

            path.lineTo(bounds.right - radius, bounds.bottom);
        }
        return path;
    }

    /**
     * Traces a closed rounded rectangle clockwise by hand, starting at (left + radius, top), so
     * dash phases and PathMeasure distances in drawGlow are counted from a known point. Example:
     * 0,0,100,60 with radius 10 gives a length of 2 × 80 + 2 × 40 + 2π × 10 ≈ 302.8.
     */
    public static Path roundRectPath(float left, float top, float right, float bottom, float radius) {
        final Path path = new Path();
        final RectF bounds = new RectF(left, top, right, bottom);
        final RectF topLeft = new RectF();
        final RectF topRight = new RectF();
        final RectF bottomLeft = new RectF();
        final RectF bottomRight = new RectF();
        final float diameter = radius * 2;

        topRight.set(bounds.right - diameter, bounds.top, bounds.right, bounds.top + diameter);
        bottomRight.set(bounds.right - diameter, bounds.bottom - diameter, bounds.right, bounds.bottom);
        bottomLeft.set(bounds.left, bounds.bottom - diameter, bounds.left + diameter, bounds.bottom);
        topLeft.set(bounds.left, bounds.top, bounds.left + diameter, bounds.top + diameter);

        path.moveTo(bounds.left + radius, bounds.top);
        path.lineTo(bounds.right - radius, bounds.top);
        path.arcTo(topRight, -90, 90);

        path.lineTo(bounds.right, bounds.bottom - radius);
        path.arcTo(bottomRight, 0, 90);

        path.lineTo(bounds.left + radius, bounds.bottom);
        path.arcTo(bottomLeft, 90, 90);

        path.lineTo(bounds.left, bounds.top + radius);
        path.arcTo(topLeft, 180, 90);

        // Closing the contour makes the stroke meet itself with a join at the start point instead
        // of two caps.
        path.close();
        return path;
    }

    /**
     * Physical height of the display in inches: real pixel height divided by the vertical dpi.
     * Example: 2280 px at 400 dpi gives 5.7; computeFingerY divides by this value.
     */
    public double getScreenHeightInches() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        double screenWidthInches = (double) size.x / displayMetrics.xdpi;
        double screenHeightInches = (double) size.y / displayMetrics.ydpi;

        double diagonalInches = Math.sqrt(Math.pow(screenWidthInches, 2) + Math.pow(screenHeightInches, 2));
        return screenHeightInches;
    }

    /**
     * Cancels any pending AppScreen launch, broadcasts the hideblack action and, when lock is
     * true, stamps lastUnlockTime and asks the system to lock the screen through the accessibility
     * global action.
     */
    public void hideAndLock(final boolean lock, final boolean immediate) {
        handler.removeCallbacks(launchTask);
        Intent intent = new Intent();
        intent.setAction("com.talvovex.notificationlightled.hideblack");
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in packages that are in
        // the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent);
        if (lock) {
            // Stamped before locking, so the screen-off broadcast that follows sees a recent time
            // and does not reopen AppScreen within 1200 ms.
            lastUnlockTime = SystemClock.elapsedRealtime();
            performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
        }
    }

    /**
     * Reads the private mWindowToken field reflectively, first from AccessibilityService's
     * superclass and, if that leaves it null, from AccessibilityService itself. Failures are
     * printed and swallowed; when both attempts fail the token stays null and callers leave
     * LayoutParams.token unset.
     */
    void retrieveWindowToken() {
        try {
            Class<?> serviceClass = AccessibilityService.class.getSuperclass();
            if (serviceClass != null) {
                Field field = serviceClass.getDeclaredField("mWindowToken");
                field.setAccessible(true);
                windowToken = (IBinder) field.get(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (windowToken == null) {
            try {
                Field field = AccessibilityService.class.getDeclaredField("mWindowToken");
                field.setAccessible(true);
                windowToken = (IBinder) field.get(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops both kinds of animation driver (the CountDownTimer and pulseAnimator), hides the glow
     * window, zeroes every paint's alpha and redraws an empty canvas. releaseWakeLocks then frees
     * the glow locks if no repeat timer is pending, and maybeHideAndLock may lock the screen when
     * nothing else is on show. Each animator's onAnimationEnd calls this, so a style that runs out
     * cleans up the same way as an explicit stop.
     */
    public void stopAllAnimations() {
        animTimer.cancel();
        // Cleared together with the timer cancel, so isAnimating reports false for timer-driven
        // styles from here on.
        shimmerActive = false;
        pulseAnimator.cancel();
        hideGlow();
        primaryPaint.setAlpha(0);
        secondaryPaint.setAlpha(0);
        tertiaryPaint.setAlpha(0);
        shimmerPaintA.setAlpha(0);
        shimmerPaintB.setAlpha(0);
        shimmerPaintC.setAlpha(0);
        clearAnimation();
        releaseWakeLocks();
        maybeHideAndLock();
    }

    /**
     * Checked on create and on every screen-off, so the phone receiver is registered as soon as
     * the permission is granted, without restarting the service.
     */
    public boolean hasPhonePermission() {
        return getApplicationContext().checkSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Ends the whole notification session: repeat timer, animation, deadline and forced style.
     */
    public void stopTimeout() {
        // The timer is cancelled and nulled before stopAllAnimations, because releaseWakeLocks
        // frees the locks only while timeoutTimer is null; in the other order the glow locks would
        // stay held until their own timeout.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        stopAllAnimations();
        // endTimeMillis 0 and dimensionMode -1 return to the idle defaults, so the next
        // updateGlowLayout picks the style from preferences again.
        endTimeMillis = 0L;
        previewReset = false;
        dimensionMode = -1;
    }

    /**
     * Linear scan by package name; buildNotificationList relies on it to keep a single preview
     * entry per package.
     */
    public boolean isInActiveList(String key) {
        for (AodUtils.GlowSettings item : (ArrayList<AodUtils.GlowSettings>) activeNotifs) {
            if (item.packageName.equals(key))
                return true;
        }
        return false;
    }

    /**
     * previewSurface is created in createPreviewWindow, so before the delayed setup has run this
     * returns at once.
     */
    public void hidePreview() {
        if (previewSurface == null)
            return;
        // Stops the preview timers, hides the surface and blanks the drawn card, then may lock the
        // screen and releases the preview wake locks; showingPreview false makes tickPreview stop
        // placing the card.
        previewTimer.cancel();
        screenTimer.cancel();
        previewSurface.setVisibility(View.GONE);
        showingPreview = false;
        previewEnd = 0L;
        clearPreview();
        maybeHideAndLock();
        releaseDrawLock();
    }

    /**
     * Hides the whole black preview window, not only its surface, and pushes the change to the
     * window manager.
     */
    public void hidePreviewLayout() {
        previewLayout.setVisibility(View.GONE);
        updatePreviewWindow();
    }

    /**
     * Runs only when no repeat timer exists, so during a paused repeat schedule the glow locks
     * stay held between bursts. The draw lock is touched only if the probe in onCreate succeeded,
     * and release errors are ignored.
     */
    public void releaseWakeLocks() {
        if (timeoutTimer == null) {
            try {
                if (glowWakeLock.isHeld())
                    glowWakeLock.release();
                if (hasDrawLock && drawWakeLock.isHeld())
                    drawWakeLock.release();
            } catch (Exception e) {

            }
        }
    }

    /**
     * On API 31 and later the glow is drawn by GlowLayout.onDraw after invalidate; earlier
     * versions lock the SurfaceView canvas and draw synchronously. flushRedraw then sends at most
     * one window layout update.
     */
    public void refreshGlow() {
        if (sdkLevel >= 31)
            glowLayout.invalidate();
        else
            drawOnSurface();
        flushRedraw();
    }

    /**
     * Counterpart of acquireDrawWakeLocks for the preview; both locks are not reference counted,
     * so one release frees each however often it was acquired.
     */
    public void releaseDrawLock() {
        try {
            if (previewWakeLock.isHeld())
                previewWakeLock.release();
            if (hasDrawLock && previewDrawWakeLock.isHeld())
                previewDrawWakeLock.release();
        } catch (Exception e) {

        }
    }

    /**
     * Same version split as refreshGlow, applied to the preview, followed by an unconditional
     * window update.
     */
    public void refreshPreview() {
        if (sdkLevel >= 31) {
            previewLayout.invalidate();
        } else {
            drawPreviewSurface();
        }
        updatePreviewWindow();
    }

    /**
     * Single entry point for every animation frame: integer styles pass an alpha-like progress
     * with phase 0, float styles pass 0 with the phase, and drawGlow reads whichever field its
     * branch needs.
     */
    public void setAnimProgress(int progress, float phase) {
        animState = AnimState.ANIMATE;
        this.animProgress = progress;
        this.animPhase = phase;
        refreshGlow();
    }

    /**
     * Rebuilds the glow overlay from scratch: display size, window params, layout, surface, paints
     * and paths, then attaches the window hidden.
     */
    public void createGlowWindow() {
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        screenShortSide = size.x;
        screenLongSide = size.y;
        maxScreenSize = screenLongSide;
        if (screenShortSide > screenLongSide) {
            screenShortSide = size.y;
            screenLongSide = size.x;
            maxScreenSize = screenLongSide;
        }
        // Recorded so onConfigurationChanged can tell a size change from a plain rotation.
        lastScreenSize = screenLongSide;
        // Must run before the layout is built, because the new layout starts with the hiddenParams
        // computed here.
        computeLayoutParams();
        // An attached old layout is removed immediately, so two glow windows do not coexist when
        // this runs again from restartGlowWindow or startNotifications.
        if (glowLayout != null && glowLayout.isAttachedToWindow())
            windowManager.removeViewImmediate(glowLayout);

        // On API 31 and later a GlowLayout draws through its own onDraw; earlier versions use a
        // plain layout and draw into glowSurface.
        if (sdkLevel >= 31)
            glowLayout = new GlowLayout(this);
        else
            glowLayout = new RelativeLayout(this);
        glowLayout.setBackgroundColor(Color.TRANSPARENT);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        glowSurface = new SurfaceView(this);
        // Z-ordering the surface on top places it above its window, so the glow is not covered by
        // the layout.
        glowSurface.setZOrderOnTop(true);
        glowSurface.getHolder().setFormat(PixelFormat.RGBA_8888);

        glowSurface.setLayoutParams(new RelativeLayout.LayoutParams(layoutParams));
        glowSurface.setVisibility(View.VISIBLE);
        glowSurface.setBackgroundColor(Color.TRANSPARENT);

        // Paints start transparent with zero alpha, and the paths empty, so nothing from the old
        // window is drawn until a style is started.
        primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primaryPaint.setColor(Color.TRANSPARENT);
        primaryPaint.setAlpha(0);

        secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        secondaryPaint.setColor(Color.TRANSPARENT);
        secondaryPaint.setAlpha(0);
        tertiaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tertiaryPaint.setColor(Color.TRANSPARENT);
        tertiaryPaint.setAlpha(0);

        shimmerPaintA = new Paint(Paint.ANTI_ALIAS_FLAG);
        shimmerPaintA.setAlpha(0);
        shimmerPaintB = new Paint(Paint.ANTI_ALIAS_FLAG);
        shimmerPaintB.setAlpha(0);
        shimmerPaintC = new Paint(Paint.ANTI_ALIAS_FLAG);
        shimmerPaintC.setAlpha(0);

        gradientColors = new int[]{Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT};

        glowPath = new Path();
        mirrorPath = new Path();
        outlinePath = new Path();
        glowLayout.addView(glowSurface);
        // Starts with the 0×0 hidden params and GONE; updateGlowLayout then applies the params of
        // the selected style.
        glowLayout.setLayoutParams(hiddenParams);
        hideGlow();
        updateGlowLayout(false);
        glowLayout.bringToFront();
        // addView failures are swallowed; the layout then stays detached, and startNotifications
        // rebuilds it on its next call because isAttachedToWindow is false.
        try {
            windowManager.addView(glowLayout, glowLayout.getLayoutParams());
        } catch (Exception e) {

        }
    }

    /**
     * Chooses the colour through selectGlowColor and repaints only paints that already have a
     * colour, so paints a style keeps transparent stay hidden. When no colour is found the paints
     * keep their old colour, but selectGlowColor has already stopped the session.
     */
    public void pickGlowColor(boolean single) {
        selectGlowColor(single);
        if (glowColor != AodUtils.defaultColor) {
            if (primaryPaint.getColor() != Color.TRANSPARENT)
                primaryPaint.setColor(glowColor);
            if (secondaryPaint.getColor() != Color.TRANSPARENT)
                secondaryPaint.setColor(glowColor);
            if (tertiaryPaint.getColor() != Color.TRANSPARENT)
                tertiaryPaint.setColor(glowColor);

            // Gradient arrays are rebuilt with the new colour; styles that rebuild their shader
            // read them on the next frame or tick.
            gradientColors = new int[]{Color.TRANSPARENT, glowColor, Color.TRANSPARENT};
            midGradientColors = new int[]{Color.TRANSPARENT, glowColor, glowColor, Color.TRANSPARENT};
        }
    }

    /**
     * Builds the black full-width preview overlay, 500 px taller than the long side, with a hidden
     * SurfaceView and a freshly inflated notification card. The window is added hidden;
     * showScreenLayout and showPreview make it and its surface visible later.
     */
    public void createPreviewWindow() {
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int shortSide = size.x;
        int longSide = size.y;
        if (shortSide > longSide) {
            int temp = shortSide;
            shortSide = longSide;
            longSide = temp;
        }

        if (sdkLevel >= 31) {
            previewLayout = new PreviewLayout(this);
        } else {
            previewLayout = new RelativeLayout(this);
        }
        // Opaque black, so the preview window covers everything behind it while shown.
        previewLayout.setBackgroundColor(Color.BLACK);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        previewSurface = new SurfaceView(this);
        previewSurface.setZOrderOnTop(true);
        previewSurface.getHolder().setFormat(PixelFormat.RGBA_8888);

        previewSurface.setLayoutParams(new RelativeLayout.LayoutParams(layoutParams));
        previewSurface.setVisibility(View.GONE);

        LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and never added to the layout; drawPreview draws it onto the
        // canvas directly.
        notificationCard = (CardView) inflater.inflate(R.layout.notification_snippet, null);

        previewLayout.addView(previewSurface);

        previewParams = new WindowManager.LayoutParams(
                shortSide, longSide + 500,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);

        // The token is attached only if reflection found one and the params have none yet.
        if (windowToken == null)
            retrieveWindowToken();
        if (windowToken != null && previewParams.token == null)
            previewParams.token = windowToken;

        // Top-left gravity makes x and y absolute offsets from the screen's top-left corner.
        previewParams.gravity = Gravity.TOP | Gravity.LEFT;
        previewParams.y = 0;
        previewParams.x = 0;
        previewLayout.setLayoutParams(previewParams);
        previewLayout.setVisibility(View.GONE);
        try {
            windowManager.addView(previewLayout, previewLayout.getLayoutParams());
        } catch (Exception e) {

        }
    }

    /**
     * Chooses the glow style, applies its window params and rebuilds the paths and paint styles
     * the chosen animation draws. recalc true adds the lock-screen fallback, so test and dimension
     * requests still get a style. It ends by redrawing an empty canvas and pushing the new layout.
     */
    public void updateGlowLayout(boolean recalc) {
        // A visible window is hidden while its size changes and shown again 500 ms later; the
        // delayed task re-checks the disabled preference, since an unlocked device with the glow
        // disabled must stay hidden.
        if (glowLayout.getVisibility() == View.VISIBLE) {
            glowLayout.setVisibility(View.GONE);
            updateGlowWindow();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!keyguardManager.isKeyguardLocked()) {
                        if (dimensionMode == -1 && prefs.getBoolean("prefStyleDisabled", false)) {
                            hideGlow();
                            return;
                        }
                    }
                    showGlow();
                }
            }, 500);
        }
        // The corner and shimmer radii are given in dp and converted here; computeGlowRadius later
        // overrides both for the cam, dot and finger styles.
        glowRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, prefs.getInt("seekGlowEdgeScreen", 36), getResources().getDisplayMetrics());
        shimmerRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());
        filledStyle = false;

        // dimensionMode comes from the dimension broadcast or a preview request and forces one
        // style: 1 cam, 2 dot, 3 screen, 4 finger; any other value leaves styleName as it was.
        if (dimensionMode != -1) {
            if (dimensionMode == 1)
                styleName = "cam";
            else if (dimensionMode == 2)
                styleName = "dot";
            else if (dimensionMode == 3)
                styleName = "screen";
            else if (dimensionMode == 4)
                styleName = "finger";
        } else {
            // Locked and unlocked devices read different preference sets in a fixed priority, and
            // only the lock-screen set offers the finger style. Example: locked with only the
            // default cutout preference on gives "cam".
            if (keyguardManager.isKeyguardLocked()) {
                if (prefs.getBoolean("prefStyleEdgeLock", false)) {
                    styleName = "screen";
                } else if (prefs.getBoolean("prefStyleFingerLock", false)) {
                    styleName = "finger";
                } else if (prefs.getBoolean("prefStyleDotLock", false)) {
                    styleName = "dot";
                } else if (prefs.getBoolean("prefStyleCutoutLock", true)) {
                    styleName = "cam";
                } else
                    styleName = "";
            } else {
                if (prefs.getBoolean("prefStyleDot", false)) {
                    styleName = "dot";
                } else if (prefs.getBoolean("prefStyleEdge", false)) {
                    styleName = "screen";
                } else if (prefs.getBoolean("prefStyleCutout", true)) {
                    styleName = "cam";
                } else {
                    styleName = "";
                }
            }
        }

        // fall back to the lock screen style when a recalculation finds no style
        if (recalc && styleName.equals("")) {
            if (prefs.getBoolean("prefStyleEdgeLock", false)) {
                styleName = "screen";
            } else if (prefs.getBoolean("prefStyleFingerLock", false)) {
                styleName = "finger";
            } else if (prefs.getBoolean("prefStyleDotLock", false)) {
                styleName = "dot";
            } else if (prefs.getBoolean("prefStyleCutoutLock", true)) {
                styleName = "cam";
            } else {
                styleName = "";
            }
        }

        // The width preference is scaled by 8/100 into dp: the default 50 gives 4 dp, which is 11
        // px at density 2.75.
        if (styleName.equals("screen")) {
            glowWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, prefs.getInt("seekGlowWidthScreen", 50) * 8.0F / 100.0F, getResources().getDisplayMetrics());
            glowLayout.setLayoutParams(screenParams);
        } else if (styleName.equals("finger")) {
            glowWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, prefs.getInt("seekGlowWidthFinger", 50) * 8.0F / 100.0F, getResources().getDisplayMetrics());
            glowLayout.setLayoutParams(fingerParams);
            computeGlowRadius(fingerParams);
        } else if (styleName.equals("dot")) {
            glowWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, prefs.getInt("seekGlowWidthDot", 50) * 8.0F / 100.0F, getResources().getDisplayMetrics());
            // Left edge of the dot window: half its size left of short side × position / 150. The
            // default position 75 is half of 150, so on a 1080 px side a 40 px dot starts at 520
            // and is centred at 540.
            dotParams.x = (int) (-dotParams.height / 2.0F + (float) screenShortSide * prefs.getInt("seekGlowDotPos", 75) / 150.0F);
            glowLayout.setLayoutParams(dotParams);
            computeGlowRadius(dotParams);
            // filledStyle makes the later paint setup fill the shape, so the dot is drawn solid
            // rather than as a ring.
            filledStyle = true;
        } else if (styleName.equals("cam")) {
            glowWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, prefs.getInt("seekGlowWidthCam", 50) * 8.0F / 100.0F, getResources().getDisplayMetrics());
            glowLayout.setLayoutParams(camParams);
            computeGlowRadius(camParams);
        } else {
            // No style selected: the 0×0 hidden params keep the window empty, and its width 0
            // makes the animator listeners skip their frames.
            glowLayout.setLayoutParams(hiddenParams);
        }

        // Paths are inset by half the stroke width so a stroke drawn on them stays inside the
        // window.
        float pad = glowWidth / 2;
        int width = glowLayout.getLayoutParams().width;
        int height = glowLayout.getLayoutParams().height;

        // Pulse, shot and beat all draw a plain rounded rectangle, handled by the final else; the
        // other styles need their own path and paint setup below.
        if (!prefs.getBoolean("prefAnimPulse", false) && !prefs.getBoolean("prefAnimShot", false) && !prefs.getBoolean("prefAnimBeat", false)) {
            if (prefs.getBoolean("prefAnimZoom", false)) {
                // Zoom scales this path about its centre on each frame; the screen style is
                // stroked, the smaller windows are filled.
                glowPath = roundRectPath(pad, pad, width - pad, height - pad, glowRadius);
                mirrorPath = new Path();
                outlinePath = new Path();
                glowLength = new PathMeasure(glowPath, false).getLength();
                if (styleName.equals("screen")) {
                    primaryPaint.setStyle(Paint.Style.STROKE);
                    secondaryPaint.setStyle(Paint.Style.STROKE);
                    tertiaryPaint.setStyle(Paint.Style.STROKE);
                    secondaryPaint.setStrokeWidth(glowWidth);
                    primaryPaint.setStrokeWidth(glowWidth);
                } else {
                    primaryPaint.setStyle(Paint.Style.FILL);
                    secondaryPaint.setStyle(Paint.Style.FILL);
                    tertiaryPaint.setStyle(Paint.Style.FILL);
                    secondaryPaint.setStrokeWidth(0);
                    primaryPaint.setStrokeWidth(0);
                }
            } else if (prefs.getBoolean("prefAnimZoomRing", false)) {
                glowPath = roundRectPath(pad, pad, width - pad, height - pad, glowRadius);
                mirrorPath = new Path();
                outlinePath = new Path();
                glowLength = new PathMeasure(glowPath, false).getLength();
                primaryPaint.setStyle(Paint.Style.STROKE);
                secondaryPaint.setStyle(Paint.Style.STROKE);
            } else if (prefs.getBoolean("prefAnimMidEco", false)) {
                glowPath = roundRectPath(pad, pad, width - pad, height - pad, glowRadius);
                mirrorPath = new Path();
                outlinePath = new Path();
                glowLength = new PathMeasure(glowPath, false).getLength();
                // Gradient with transparent ends and a solid middle, stops 0.07 to 0.93,
                // horizontal by default or vertical when prefAnimMidVert is false.
                gradientColors = new int[]{Color.TRANSPARENT, glowColor, glowColor, Color.TRANSPARENT};

                if (prefs.getBoolean("prefAnimMidVert", true)) {
                    glowGradient = new LinearGradient(
                            0, 0, glowLayout.getLayoutParams().width, 0,
                            gradientColors,
                            new float[]{0.07f, 0.4f, 0.6f, 0.93f},
                            Shader.TileMode.CLAMP
                    );
                } else {
                    glowGradient = new LinearGradient(
                            0, 0, 0, glowLayout.getLayoutParams().height,
                            gradientColors,
                            new float[]{0.07f, 0.4f, 0.6f, 0.93f},
                            Shader.TileMode.CLAMP
                    );
                }
                primaryPaint.setShader(glowGradient);
                primaryPaint.setStyle(Paint.Style.STROKE);
                if (filledStyle)
                    primaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            } else if (prefs.getBoolean("prefAnimMid", false)) {
                // Same static shader setup as mid eco; drawGlow replaces the shader on every frame
                // with a widening gradient built from midGradientColors.
                glowPath = roundRectPath(pad, pad, width - pad, height - pad, glowRadius);
                mirrorPath = new Path();
                outlinePath = new Path();
                glowLength = new PathMeasure(glowPath, false).getLength();
                gradientColors = new int[]{Color.TRANSPARENT, glowColor, glowColor, Color.TRANSPARENT};

                if (prefs.getBoolean("prefAnimMidVert", true)) {
                    glowGradient = new LinearGradient(
                            0, 0, glowLayout.getLayoutParams().width, 0,
                            gradientColors,
                            new float[]{0.07f, 0.4f, 0.6f, 0.93f},
                            Shader.TileMode.CLAMP
                    );
                } else {
                    glowGradient = new LinearGradient(
                            0, 0, 0, glowLayout.getLayoutParams().height,
                            gradientColors,
                            new float[]{0.07f, 0.4f, 0.6f, 0.93f},
                            Shader.TileMode.CLAMP
                    );
                }
                primaryPaint.setShader(glowGradient);
                primaryPaint.setStyle(Paint.Style.STROKE);
                if (filledStyle)
                    primaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else if (prefs.getBoolean("prefAnimRotate", false)) {
                // Rotate dashes this path in drawGlow, so it has to stay stroked.
                glowPath = roundRectPath(pad, pad, width - pad, height - pad, glowRadius);
                mirrorPath = new Path();
                outlinePath = new Path();
                glowLength = new PathMeasure(glowPath, false).getLength();
                primaryPaint.setStyle(Paint.Style.STROKE);
            } else if (prefs.getBoolean("prefAnimSwirl", false)) {
                // Two open halves from swirlPath grow from their shared top point, and outlinePath
                // is the full rectangle drawn faintly behind them by tertiaryPaint.
                float right = width - pad;
                float bottom = height - pad;
                glowPath = swirlPath(pad, pad, right, bottom, glowRadius, true);
                mirrorPath = swirlPath(pad, pad, right, bottom, glowRadius, false);
                outlinePath = roundRectPath(pad, pad, right, bottom, glowRadius);
                glowLength = new PathMeasure(glowPath, false).getLength();
                // When the window is within 4% of square, both halves are rotated -45 degrees
                // about the window centre; outlinePath is left unrotated.
                if (isSquareScreen()) {
                    final Matrix matrix = new Matrix();
                    matrix.postRotate(-45, glowLayout.getLayoutParams().width / 2, glowLayout.getLayoutParams().height / 2);
                    glowPath.transform(matrix);
                    mirrorPath.transform(matrix);
                }
                if (filledStyle)
                    tertiaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                else
                    tertiaryPaint.setStyle(Paint.Style.STROKE);
            } else if (prefs.getBoolean("prefAnimSwirlSplit", false)) {
                float right = width - pad;
                float bottom = height - pad;
                glowPath = swirlPath(pad, pad, right, bottom, glowRadius, true);
                mirrorPath = swirlPath(pad, pad, right, bottom, glowRadius, false);
                outlinePath = roundRectPath(pad, pad, right, bottom, glowRadius);
                glowLength = new PathMeasure(glowPath, false).getLength();
                if (isSquareScreen()) {
                    final Matrix matrix = new Matrix();
                    matrix.postRotate(-45, glowLayout.getLayoutParams().width / 2, glowLayout.getLayoutParams().height / 2);
                    glowPath.transform(matrix);
                    mirrorPath.transform(matrix);
                }
                if (filledStyle)
                    tertiaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                else
                    tertiaryPaint.setStyle(Paint.Style.STROKE);
            } else if (prefs.getBoolean("prefAnimShimmer", false)) {
                // pathMeasure is kept as a field because the shimmer animator asks it for
                // positions on every frame.
                glowPath = roundRectPath(pad, pad, width - pad, height - pad, glowRadius);
                mirrorPath = new Path();
                outlinePath = new Path();
                if (filledStyle)
                    primaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                else
                    primaryPaint.setStyle(Paint.Style.STROKE);
                pathMeasure = new PathMeasure(glowPath, false);
                glowLength = pathMeasure.getLength();
            } else if (prefs.getBoolean("prefAnimGravity", false)) {
                // One full rectangle serves as both the dashed glow and the faint outline; on
                // square windows only glowPath is rotated.
                float right = width - pad;
                float bottom = height - pad;
                glowPath = roundRectPath(pad, pad, right, bottom, glowRadius);
                mirrorPath = new Path();
                outlinePath = roundRectPath(pad, pad, right, bottom, glowRadius);
                glowLength = new PathMeasure(glowPath, false).getLength();
                if (filledStyle)
                    tertiaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                else
                    tertiaryPaint.setStyle(Paint.Style.STROKE);
                if (isSquareScreen()) {
                    final Matrix matrix = new Matrix();
                    matrix.postRotate(-45, glowLayout.getLayoutParams().width / 2, glowLayout.getLayoutParams().height / 2);
                    glowPath.transform(matrix);
                }
            } else if (prefs.getBoolean("prefAnimFlash", false)) {
                // Three stops for the sliding band; they match the three positions used by
                // drawGlow's flash branch.
                glowPath = roundRectPath(pad, pad, width - pad, height - pad, glowRadius);
                mirrorPath = new Path();
                outlinePath = new Path();
                glowLength = new PathMeasure(glowPath, false).getLength();
                gradientColors = new int[]{Color.TRANSPARENT, glowColor, Color.TRANSPARENT};
                if (filledStyle)
                    primaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                else
                    primaryPaint.setStyle(Paint.Style.STROKE);
            } else {
                // Default path for on/off and any style not listed above.
                glowPath = roundRectPath(pad, pad, width - pad, height - pad, glowRadius);
                mirrorPath = new Path();
                outlinePath = new Path();
                glowLength = new PathMeasure(glowPath, false).getLength();
                if (filledStyle)
                    primaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                else
                    primaryPaint.setStyle(Paint.Style.STROKE);
            }
        } else {
            glowPath = roundRectPath(pad, pad, width - pad, height - pad, glowRadius);
            mirrorPath = new Path();
            outlinePath = new Path();
            glowLength = new PathMeasure(glowPath, false).getLength();
            if (filledStyle)
                primaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            else
                primaryPaint.setStyle(Paint.Style.STROKE);
        }

        // All three paints finish with the selected style's stroke width.
        primaryPaint.setStrokeWidth(glowWidth);
        secondaryPaint.setStrokeWidth(glowWidth);
        tertiaryPaint.setStrokeWidth(glowWidth);

        // clearAnimation leaves the canvas empty until the next style frame, and bringToFront plus
        // updateGlowWindow apply the new params.
        clearAnimation();
        glowLayout.bringToFront();
        updateGlowWindow();
    }

    /**
     * Builds a red overlay a third of the short side wide and 50 dp taller than the long side,
     * anchored top-left, attached with the reflected token and left GONE.
     */
    public void createTestWindow() {
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        int shortSide = size.x;
        int longSide = size.y;
        if (shortSide > longSide) {
            int temp = shortSide;
            shortSide = longSide;
            longSide = temp;
        }

        testLayout = new RelativeLayout(this);
        testLayout.setBackgroundColor(Color.RED);
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        testParams = new WindowManager.LayoutParams(
                shortSide / 3, longSide + dpToPx(50),
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);

        if (windowToken == null)
            retrieveWindowToken();
        if (windowToken != null && testParams.token == null)
            testParams.token = windowToken;

        testParams.gravity = Gravity.TOP | Gravity.LEFT;
        testParams.x = 0;
        testLayout.setLayoutParams(testParams);
        testLayout.setVisibility(View.GONE);
        try {
            windowManager.addView(testLayout, testLayout.getLayoutParams());
        } catch (Exception e) {

        }
    }

    /**
     * Requests layout on both the layout and its surface and raises the surface to the front, so a
     * re-shown window picks up its current size.
     */
    public void relayoutGlow() {
        glowLayout.requestLayout();
        glowSurface.bringToFront();
        glowSurface.requestLayout();
    }

    /**
     * True when width / height lies strictly between 0.96 and 1.04: 100×100 gives 1.0 and counts,
     * 100×110 gives 0.909 and does not. The division is in float, so a zero-height window gives
     * NaN or infinity and counts as not square.
     */
    public boolean isSquareScreen() {
        float aspectRatio = (float) glowLayout.getLayoutParams().width / glowLayout.getLayoutParams().height;
        return aspectRatio < 1.04f && aspectRatio > 0.96f;
    }

    /**
     * Stores the card placement and switches the preview to UPDATE, so drawPreview draws the card
     * on the refresh that follows.
     */
    public void showUpdate(boolean fromTop, boolean alternate, int height, int offset) {
        overlayMode = OverlayMode.UPDATE;
        updateFromTop = fromTop;
        updateAlternate = alternate;
        updateHeight = height;
        updateOffset = offset;
        refreshPreview();
    }

    /**
     * Covers both drivers: animator styles through pulseAnimator and timer styles through
     * shimmerActive.
     */
    public boolean isAnimating() {
        return pulseAnimator.isStarted() || shimmerActive;
    }

    /**
     * Driven by TIME_TICK, previewTickTask and notification updates; passes a square with left 0
     * so updatePreviewBounds takes its placement branch.
     */
    public void tickPreview() {
        if (!showingPreview)
            return;
        updatePreviewBounds(new Rect(0, 0, screenShortSide, screenShortSide));
    }

    /**
     * Makes the corners as round as the window allows: the radius is half the smaller side less
     * the stroke width, so a wide window gets semicircular ends. Example: 120×60 with an 11 px
     * stroke gives (60 - 11) / 2 = 24. The shimmer radius becomes half the height.
     */
    public void computeGlowRadius(WindowManager.LayoutParams params) {
        int width = params.width;
        int height = params.height;
        shimmerRadius = (int) (height / 2f);
        if (height < width) {
            glowRadius = (int) ((height - glowWidth) / 2f);
        } else {
            glowRadius = (int) ((width - glowWidth) / 2f);
        }
    }

    /**
     * Rebuilds activeNotifs from notifications: an entry needs preview permission and a non-empty
     * title, and only the first entry per package name is kept. Returns false and hides the
     * preview when the source list is null or nothing qualifies.
     */
    public boolean buildNotificationList() {
        if (notifications == null) {
            hidePreview();
            return false;
        }
        activeNotifs = new ArrayList();
        for (AodUtils.GlowSettings notification : (ArrayList<AodUtils.GlowSettings>) notifications) {
            // Charging and low-battery entries are left out here so the second pass can place them
            // at the front.
            if (notification.previewAllowed && !notification.title.equals("") && !isInActiveList(notification.packageName)
                    && !notification.packageName.equals(AodUtils.chargingAction) && !notification.packageName.equals(AodUtils.lowBatteryAction))
                activeNotifs.add(notification);
        }
        // charging and low battery entries go to the front
        for (AodUtils.GlowSettings notification : (ArrayList<AodUtils.GlowSettings>) notifications) {
            if (!notification.previewAllowed || notification.title.equals("") || isInActiveList(notification.packageName))
                continue;
            // Each match is inserted at index 0, so a later match ends up ahead of an earlier one.
            if (notification.packageName.equals(AodUtils.chargingAction))
                activeNotifs.add(0, notification);
            else if (notification.packageName.equals(AodUtils.lowBatteryAction))
                activeNotifs.add(0, notification);
        }
        // An empty result hides the preview, which showPreview and the callers rely on to avoid
        // drawing a blank card.
        if (activeNotifs.size() == 0) {
            hidePreview();
            return false;
        }
        return true;
    }

    /**
     * Called on screen-off. A running animation gets the glow re-shown 650 ms later, reposting
     * replacing any pending show, and a showing preview gets its next placement tick in 500 ms.
     */
    public void scheduleIdle() {
        if (isAnimating()) {
            handler.removeCallbacks(idleTask);
            handler.postDelayed(idleTask, 650);
        }
        if (showingPreview) {
            schedulePreviewTick();
        }
    }

    /**
     * Errors are ignored, for example when the preview layout is not attached to the window
     * manager.
     */
    public void updatePreviewWindow() {
        try {
            windowManager.updateViewLayout(previewLayout, previewLayout.getLayoutParams());
        } catch (Exception e) {

        }
    }

    /**
     * Sends a window layout update only when needsRedraw is set, which repeat callbacks, timer
     * ticks and clearAnimation do; ordinary animation frames skip it.
     */
    public void flushRedraw() {
        if (needsRedraw)
            updateGlowWindow();
        needsRedraw = false;
    }

    /**
     * Pushes whatever params object glowLayout currently holds; errors such as a detached view are
     * ignored.
     */
    public void updateGlowWindow() {
        try {
            windowManager.updateViewLayout(glowLayout, glowLayout.getLayoutParams());
        } catch (Exception e) {

        }
    }

    /**
     * Zeroes the placement times so the next updatePreviewBounds counts as a first placement, and
     * drops pending tick and idle tasks.
     */
    public void resetPreviewTimes() {
        firstScreenTime = 0L;
        lastScreenCheck = 0L;
        lastPressTime = 0L;
        handler.removeCallbacks(previewTickTask);
        handler.removeCallbacks(idleTask);
    }

    /**
     * Rebuilds the glow window after a display size change. A running animation is stopped first
     * and the rebuild waits 400 ms; otherwise it is posted with no delay, still running after the
     * current message.
     */
    public void restartGlowWindow() {
        if (!started)
            return;
        int milliseconds;
        if (!pulseAnimator.isStarted() && !shimmerActive) {
            milliseconds = 0;
        } else {
            stopAllAnimations();
            milliseconds = 400;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                createGlowWindow();
            }
        }, milliseconds);
    }

    /**
     * Recomputes every style's params and reselects the style with the lock-screen fallback,
     * without recreating the window.
     */
    public void resetGlowLayout() {
        if (!started)
            return;
        computeLayoutParams();
        updateGlowLayout(true);
    }

    /**
     * Runs on unlock: applies the unlocked style or hides the glow if disabled, cancels a pending
     * AppScreen launch, hides the preview layout and broadcasts hideblack without locking.
     */
    public void onUserPresent() {
        if (prefs.getBoolean("prefStyleDisabled", false))
            hideGlow();
        else
            updateGlowLayout(false);
        handler.removeCallbacks(launchTask);
        hidePreviewLayout();
        hideAndLock(false, false);
    }

    /**
     * Shifts the dot sideways by one dot size at most every 300000 ms while the screen is off;
     * pulseOffset steps 1, -1, 0 and repeats. Example: 40 px dot, 1080 px side, position 75: x
     * goes from 520 to 560, 480, 520.
     */
    public void movePulseDot() {
        if (styleName.equals("dot") && prefs.getBoolean("pref_dot_move", false)) {
            long now = SystemClock.elapsedRealtime();
            if (!screenOn && now - lastFireTime > 300000L) {
                lastFireTime = now;
                pulseOffset += 1;
                if (pulseOffset > 1) {
                    pulseOffset = -1;
                }
                int height = dotParams.height;
                // dotParams is the object glowLayout holds once updateGlowLayout applied the dot
                // style, so the next flushRedraw window update carries the new x.
                dotParams.x = (int) (pulseOffset * height + -height / 2.0F + (float) screenShortSide * prefs.getInt("seekGlowDotPos", 75) / 150.0F);
            }
        }
    }

    /**
     * GONE also makes the animator listeners skip their frames until the window is shown again.
     */
    public void hideGlow() {
        glowLayout.setVisibility(View.GONE);
        updateGlowWindow();
    }

    /**
     * Hides the glow whenever the display is rotated away from its natural orientation, hides it
     * when the device is unlocked and the glow is disabled, and shows it otherwise. Does nothing
     * until windowManager is set in onServiceConnected.
     */
    public void refreshVisibility() {
        if (windowManager != null) {
            if (windowManager.getDefaultDisplay().getRotation() != Surface.ROTATION_0) {
                hideGlow();
            } else if (!keyguardManager.isKeyguardLocked() && prefs.getBoolean("prefStyleDisabled", false)) {
                hideGlow();
            } else {
                showGlow();
            }
        }
    }

    /**
     * Narrows event delivery to window changes from the single package name xyz, with a 600000 ms
     * notification timeout; onAccessibilityEvent does nothing with events in any case.
     */
    public void configureService() {
        AccessibilityServiceInfo info = getServiceInfo();
        if (info == null)
            return;
        info.notificationTimeout = 600000L;
        info.eventTypes = AccessibilityEvent.TYPE_WINDOWS_CHANGED;
        info.packageNames = new String[]{"xyz"};
        setServiceInfo(info);
    }

    /**
     * Past the deadline the preview is hidden. Otherwise, for a rect with left 0, the card is
     * repositioned at most once every 59 s inside a five-minute cycle that starts at the first
     * placement; after five minutes a new cycle starts with alternate set, which lets
     * getJitteredPoint move the card. Example: placed at T, again at about T+60 s, and a new cycle
     * at T+300 s.
     */
    public void updatePreviewBounds(Rect rect) {
        long now = SystemClock.elapsedRealtime();
        if (now > previewEnd) {
            hidePreview();
        } else if (rect.left == 0) {
            if (now - firstScreenTime <= 300000L && firstScreenTime != 0L) {
                if (now - lastScreenCheck > 59000L || lastScreenCheck == 0L) {
                    lastScreenCheck = now;
                    bounds.set(new Rect(0, 0, screenShortSide, screenShortSide));
                    updatePreviewPosition(false, true);
                }
            } else {
                firstScreenTime = now;
                lastScreenCheck = now;
                bounds.set(new Rect(0, 0, screenShortSide, screenShortSide));
                updatePreviewPosition(true, true);
            }
        }
    }

    public void showGlow() {
        glowLayout.setVisibility(View.VISIBLE);
        relayoutGlow();
        updateGlowWindow();
    }

    /**
     * Recomputes window params for the cam, dot, screen and finger styles and the hidden state
     * from the cutout rect, the fingerprint rect and size preferences, then attaches the window
     * token.
     */
    public void computeLayoutParams() {
        glowRect = DisplayUtil.getCutoutRect(appContext, prefs, hideLock);
        int stroke = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, prefs.getInt("seekGlowWidthCam", 50) * 8.0F / 100.0F, getResources().getDisplayMetrics());
        // Cam window: cutout plus one stroke on each side. Example: a 60×60 cutout with an 11 px
        // stroke gives 82×82.
        int camWidth = glowRect.right - glowRect.left + stroke + stroke;
        int camHeight = glowRect.bottom - glowRect.top + stroke + stroke;
        // Scale is the preference divided by 100; the zoom styles add 2.0, so with the default 0
        // the window grows to three times its base: 82 becomes 82 + 164 = 246.
        float scale = prefs.getInt("seekGlowScaleCam", 0) / 100.0F;
        if (prefs.getBoolean("prefAnimZoom", false) || prefs.getBoolean("prefAnimZoomRing", false))
            scale += 2.0F;
        int newWidth = (int) (camWidth * scale);
        int newHeight = (int) (camHeight * scale);
        // The growth is added only for a non-zero scale; a negative preference shrinks the window
        // instead.
        if (scale != 0) {
            camWidth += newWidth;
            camHeight += newHeight;
        }

        camWidth = camWidth + prefs.getInt("seekGlowSizeX", 0);
        camHeight = camHeight + prefs.getInt("seekGlowSizeY", 0);
        // Size offsets can drive a dimension below zero, so both are clamped at 0.
        if (camWidth < 0)
            camWidth = 0;
        if (camHeight < 0)
            camHeight = 0;
        camParams = new WindowManager.LayoutParams(camWidth, camHeight,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);

        // A cutout rect at the origin gets no horizontal offset and is pulled up by a third of its
        // height plus one stroke.
        if (glowRect.left == 0 && glowRect.top == 0) {
            camParams.x = 0;
            camParams.y = (int) -(camHeight / 3f) - stroke;
        } else if (glowRect.left == 0) {
            if (scale != 0) {
                camParams.x = 0;
                camParams.y = glowRect.top - stroke - (int) (newHeight / 2f);
            } else {
                camParams.x = 0;
                camParams.y = glowRect.top - stroke;
            }
        } else {
            // Otherwise x and y are absolute, and half the growth is subtracted on both axes to
            // keep the enlarged window centred on the cutout.
            if (scale != 0) {
                camParams.x = glowRect.left - stroke - (int) (newWidth / 2f);
                camParams.y = glowRect.top - stroke - (int) (newHeight / 2f);
            } else {
                camParams.x = glowRect.left - stroke;
                camParams.y = glowRect.top - stroke;
            }
        }
        camParams.y += prefs.getInt("seekGlowOffY", 0);
        camParams.x += prefs.getInt("seekGlowOffX", 0);
        // With a left edge of 0 the x offset counts from the horizontal centre, otherwise from the
        // left edge.
        if (glowRect.left != 0) {
            camParams.gravity = Gravity.TOP | Gravity.LEFT;
        } else {
            camParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }

        int dotWidth = 0;
        // Dot window: a square sized from the cutout height, since the extra margin here is 0.
        int dotSize = glowRect.bottom - glowRect.top + dotWidth + dotWidth;
        // Preference / 100 minus 0.4, so the default 0 shrinks the dot to 60%: a 60 px cutout
        // gives 60 - 24 = 36. The zoom styles add 0.7, giving 60 + 18 = 78.
        float dotScale = prefs.getInt("seekGlowDotScale", 0) / 100.0F + -0.4F;
        if (prefs.getBoolean("prefAnimZoom", false) || prefs.getBoolean("prefAnimZoomRing", false))
            dotScale += 0.7F;
        int dotExtra = (int) (dotSize * dotScale);
        if (dotScale != 0)
            dotSize += dotExtra;
        if (dotSize < 0)
            dotSize = 0;
        dotParams = new WindowManager.LayoutParams(dotSize, dotSize,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);

        // At the origin the dot sits 6 dp below the top; otherwise at the cutout top less half its
        // growth.
        if (glowRect.left == 0 && glowRect.top == 0) {
            dotParams.y = dpToPx(6);
        } else if (glowRect.left == 0) {
            if (dotScale != 0) {
                dotParams.y = glowRect.top - dotWidth - (int) (dotExtra / 2f);
            } else {
                dotParams.y = glowRect.top - dotWidth;
            }
        } else {
            if (dotScale != 0) {
                dotParams.y = glowRect.top - dotWidth - (int) (dotExtra / 2f);
            } else {
                dotParams.y = glowRect.top - dotWidth;
            }
        }

        dotParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Same centring formula as updateGlowLayout: the default position 75 of 150 centres the
        // dot on the short side.
        dotParams.x = (int) (-dotSize / 2f + (float) screenShortSide * prefs.getInt("seekGlowDotPos", 75) / 150f);
        dotParams.y += prefs.getInt("seekGlowYDot", 0);

        int screenWidth = screenShortSide;
        int screenHeight = screenLongSide;
        boolean marginTop = prefs.getBoolean("prefStyleEdgePosTop", true);
        boolean marginBottom = prefs.getBoolean("prefStyleEdgePosBottom", true);
        boolean marginLeft = prefs.getBoolean("prefStyleEdgePosLeft", true);
        boolean marginRight = prefs.getBoolean("prefStyleEdgePosRight", true);
        // Twice the screen-style stroke, truncated to whole pixels before doubling: 4 dp at
        // density 2.75 gives 11 × 2 = 22.
        int extra = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, prefs.getInt("seekGlowWidthScreen", 50) * 8.0F / 100.0F, getResources().getDisplayMetrics()) * 2;
        // Each edge without a margin makes the window one extra longer along its axis, so both top
        // and bottom off add 2 × extra; the window is later shifted by -extra when the top or left
        // edge is off.
        if (!marginTop && !marginBottom) {
            screenHeight += extra;
            screenHeight += extra;
        } else if (marginTop && !marginBottom || !marginTop && marginBottom) {
            screenHeight += extra;
        }

        if (!marginLeft && !marginRight) {
            screenWidth += extra;
            screenWidth += extra;
        } else if (marginLeft && !marginRight || !marginLeft && marginRight) {
            screenWidth += extra;
        }
        // Scaling applies only while all four edges keep their margins, and only a negative value
        // changes the size, shrinking both dimensions by the same number of pixels. Example: -10
        // on a 1080 px short side gives -108, so width 972 and height long side - 108.
        float screenScale = prefs.getInt("seekGlowScaleScreen", 0) / 100f;
        if (!marginTop || !marginBottom || !marginLeft || !marginRight)
            screenScale = 0;
        int scaledExtra = (int) (screenShortSide * screenScale);
        if (screenScale < 0) {
            screenWidth = screenShortSide + scaledExtra;
            screenHeight = screenLongSide + scaledExtra;
        }
        prefs.getInt("seekGlowSizeX", 0);
        prefs.getInt("seekGlowSizeY", 0);
        // A large negative scale could make the size negative, so both are clamped at 0.
        if (screenWidth < 0)
            screenWidth = 0;
        if (screenHeight < 0)
            screenHeight = 0;
        screenParams = new WindowManager.LayoutParams(screenWidth, screenHeight,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);

        // A shrunk window is moved down by half the shrink, 54 px in the example; otherwise edges
        // without a margin push the window out by -extra.
        if (screenScale < 0) {
            screenParams.x = 0;
            screenParams.y = -(int) (scaledExtra / 2f);
        } else {
            screenParams.x = 0;
            screenParams.y = 0;
            if (!marginTop)
                screenParams.y = -extra;
            if (!marginLeft)
                screenParams.x = -extra;
        }
        screenParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Any edge without a margin switches to left gravity, so the -extra x shift counts from
        // the left edge.
        if (!marginTop || !marginBottom || !marginLeft || !marginRight) {
            screenParams.gravity = Gravity.TOP | Gravity.LEFT;
        }

        float fingerGlowWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, prefs.getInt("seekGlowWidthFinger", 50) * 8.0F / 100.0F, getResources().getDisplayMetrics());
        // The fingerprint rect comes from per-model reference rects stored with top greater than
        // bottom, so top - bottom is the positive height: 180 reference pixels before DisplayUtil
        // scaling, plus one stroke above and below.
        fingerRect = getFingerprintRect();
        int fingerStroke = (int) fingerGlowWidth;
        int fingerWidth = fingerRect.right - fingerRect.left;
        int fingerHeight = fingerRect.top - fingerRect.bottom + fingerStroke + fingerStroke;

        fingerParams = new WindowManager.LayoutParams(fingerWidth + fingerStroke + fingerStroke, fingerHeight,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
        fingerParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // The window's bottom edge is placed at computeFingerY, then the user's vertical offset is
        // added.
        fingerParams.y = computeFingerY() - fingerHeight;
        fingerParams.y += prefs.getInt("seekGlowYFinger", 0);

        // 0×0 params applied when no style is selected.
        hiddenParams = new WindowManager.LayoutParams(0, 0,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);

        // Each params object receives the token only if it has none, so later calls keep whatever
        // token is already set.
        if (windowToken == null)
            retrieveWindowToken();
        if (windowToken != null && camParams.token == null)
            camParams.token = windowToken;
        if (windowToken != null && dotParams.token == null)
            dotParams.token = windowToken;
        if (windowToken != null && screenParams.token == null)
            screenParams.token = windowToken;
        if (windowToken != null && fingerParams.token == null)
            fingerParams.token = windowToken;
        if (windowToken != null && hiddenParams.token == null)
            hiddenParams.token = windowToken;
    }

    /**
     * Gates colour cycling on repeats: allowed whenever the screen is off, and with the screen on
     * only if the stored screen-on time preference is above 12.
     */
    public boolean canPlayAnim() {
        return !screenOn || prefs.getInt("seekScreenOnTimeCount", 120) > 12;
    }

    /**
     * The receiver is stored before registering, so the screen-off check does not try again even
     * if registration throws.
     */
    public void registerPhoneReceiver() {
        phoneReceiver = new PhoneStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        try {
            AodUtils.registerReceiverCompat(this, phoneReceiver, filter);
        } catch (Exception e) {

        }
    }

    /**
     * CLEAR makes drawGlow stop after clearing the canvas, and needsRedraw forces the window
     * update that follows the redraw.
     */
    public void clearAnimation() {
        animState = AnimState.CLEAR;
        needsRedraw = true;
        refreshGlow();
    }

    /**
     * Shows the black preview window first and cancels its pending hide, then launches AppScreen
     * through a PendingIntent with endTimeMillis as the endTime extra.
     */
    public void openAppScreen() {
        showScreenLayout();
        handler.removeCallbacks(hideLayoutTask);
        Intent intent = new Intent(appContext, AppScreen.class);
        intent.putExtra("endTime", endTimeMillis);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityPending(intent);
    }

    /**
     * CLEAR makes drawPreview paint only black, removing the card on the refresh that follows.
     */
    public void clearPreview() {
        overlayMode = OverlayMode.CLEAR;
        refreshPreview();
    }

    /**
     * Shows the black preview window and pushes the change to the window manager.
     */
    public void showScreenLayout() {
        previewLayout.setVisibility(View.VISIBLE);
        updatePreviewWindow();
    }

    /**
     * Replaces the list with three fixed entries for tests and previews. All share the app's own
     * package name, so buildNotificationList keeps only the first for the preview, while each
     * still carries its own colour: one from AodUtils.getGlowColor and two fixed resources.
     */
    public void addTestNotifications() {
        notifications.clear();
        AodUtils.GlowSettings notification = new AodUtils.GlowSettings();
        notification.updateExtras("Test1", "Text1", true);
        notification.update("aodNotify 1", "com.talvovex.notificationlightled", "", 0L, AodUtils.getGlowColor(appContext, "com.talvovex.notificationlightled", prefs, ""), "", false, true, -1, "");
        AodUtils.GlowSettings notification2 = new AodUtils.GlowSettings();
        notification2.updateExtras("Test2", "Text2", true);
        notification2.update("aodNotify 2", "com.talvovex.notificationlightled", "", 0L, getColor(R.color.material_Green), "", false, true, -1, "");
        AodUtils.GlowSettings notification3 = new AodUtils.GlowSettings();
        notification3.updateExtras("Test3", "Text3", true);
        notification3.update("aodNotify 3", "com.talvovex.notificationlightled", "", 0L, getColor(R.color.material_Blue), "", false, true, -1, "");
        notifications.add(notification);
        notifications.add(notification2);
        notifications.add(notification3);
    }

    /**
     * Launches through a PendingIntent. Request code 0 with FLAG_UPDATE_CURRENT reuses one
     * PendingIntent and replaces its extras each time, and FLAG_IMMUTABLE is required on API 31
     * and later. A cancelled intent is only logged.
     */
    public void startActivityPending(Intent intent) {
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Truncates toward zero, so a value of 1.5 px becomes 1.
     */
    public int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Starts one style for the current notifications. updateGlowLayout runs first so params and
     * paths match the style; test uses the lock-screen fallback and forces 5000 repeats. Visible
     * paints are recoloured, the first enabled animation preference wins with pulse as the
     * default, and the glow is then shown for tests or put through refreshVisibility.
     */
    public void startAnimation(boolean test, int repeats, long duration) {
        if (notifications == null)
            return;
        updateGlowLayout(test);
        // AppScreen is opened only when the glow or preview feature is on, AOD is not active and
        // the display is not fully on.
        if (prefs.getBoolean("prefGlowScreen", false) || prefs.getBoolean("prefMessagePreview", false)) {
            displayState = DisplayStateHelper.getPowerState(appContext);
            if (!aodActive && displayState != DisplayStateHelper.PowerState.ON) {
                openAppScreen();
            }
        }
        if (primaryPaint.getColor() != Color.TRANSPARENT)
            primaryPaint.setColor(glowColor);
        if (secondaryPaint.getColor() != Color.TRANSPARENT)
            secondaryPaint.setColor(glowColor);
        if (tertiaryPaint.getColor() != Color.TRANSPARENT)
            tertiaryPaint.setColor(glowColor);
        if (test)
            repeats = 5000;
        if (prefs.getBoolean("prefAnimPulse", false)) {
            startPulseAnim(repeats, duration);
        } else if (prefs.getBoolean("prefAnimShot", false)) {
            startShotAnim(repeats, duration);
        } else if (prefs.getBoolean("prefAnimZoom", false)) {
            startZoomAnim(repeats, duration);
        } else if (prefs.getBoolean("prefAnimZoomRing", false)) {
            startZoomRingAnim(repeats, duration);
        } else if (prefs.getBoolean("prefAnimBeat", false)) {
            startBeatAnim(repeats, duration);
        } else if (prefs.getBoolean("prefAnimOnOff", false)) {
            startOnOffAnim(repeats, duration);
        } else if (prefs.getBoolean("prefAnimMidEco", false)) {
            startMidEcoAnim(repeats, duration);
        } else if (prefs.getBoolean("prefAnimMid", false)) {
            startMidGradientAnim(repeats, duration);
        } else if (prefs.getBoolean("prefAnimRotate", false)) {
            startRotateAnim(repeats, duration);
        } else if (prefs.getBoolean("prefAnimSwirl", false)) {
            startSwirlAnim(repeats, duration);
        } else if (prefs.getBoolean("prefAnimSwirlSplit", false)) {
            startSwirlSplitAnim(repeats, duration);
        } else if (prefs.getBoolean("prefAnimShimmer", false)) {
            startShimmerAnim(repeats, duration);
        } else if (prefs.getBoolean("prefAnimGravity", false)) {
            startGravityAnim(repeats, duration);
        } else if (prefs.getBoolean("prefAnimFlash", false)) {
            startFlashAnim(repeats, duration);
        } else {
            startPulseAnim(repeats, duration);
        }
        if (test)
            showGlow();
        else
            refreshVisibility();
    }

    /**
     * Paints one frame of the current style from animProgress or animPhase. The branches follow
     * the animation preferences in order, so only the first enabled one draws; with animState
     * other than ANIMATE the frame stays empty.
     */
    public void drawGlow(Canvas canvas) {
        if (canvas == null)
            return;
        // MULTIPLY with a fully transparent colour yields zero alpha and colour everywhere,
        // clearing the previous frame.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
        if (animState == AnimState.ANIMATE) {
            // Pulse: progress 0..255 is the alpha of each paint that has a colour; transparent
            // paints are skipped.
            if (prefs.getBoolean("prefAnimPulse", false)) {
                int alpha = animProgress;
                if (primaryPaint.getColor() != Color.TRANSPARENT) {
                    primaryPaint.setAlpha(alpha);
                    canvas.drawPath(glowPath, primaryPaint);
                }
                if (secondaryPaint.getColor() != Color.TRANSPARENT) {
                    secondaryPaint.setAlpha(alpha);
                    canvas.drawPath(mirrorPath, secondaryPaint);
                }
                if (tertiaryPaint.getColor() != Color.TRANSPARENT) {
                    tertiaryPaint.setAlpha(alpha);
                    canvas.drawPath(outlinePath, tertiaryPaint);
                }
            } else if (prefs.getBoolean("prefAnimShot", false)) {
                int alpha = animProgress;
                if (primaryPaint.getColor() != Color.TRANSPARENT) {
                    primaryPaint.setAlpha(alpha);
                    canvas.drawPath(glowPath, primaryPaint);
                }
                // Stroke width follows the fading alpha; it is set after drawing, so it applies to
                // the next frame. Example: progress 128 with an 11 px stroke gives 11 × 128 / 255
                // ≈ 5.5 px.
                primaryPaint.setStrokeWidth(glowWidth * animProgress / 255);
            } else if (prefs.getBoolean("prefAnimZoom", false)) {
                // Zoom runs progress 600 → 0 with two shapes. The first grows from scale 0 at
                // progress 600 to full size at 200 while its alpha falls to 0. Example: progress
                // 300 gives delayed 100, scale 0.75 and alpha 120.
                int delayedProgress = Math.max(animProgress - 200, 0);
                Matrix scaleMatrix = new Matrix();
                float scale = 1 - (float) delayedProgress / 400;
                // The screen style scales only between 0.96 (delayed 400) and 1.02 (delayed 0), so
                // the edge glow stays close to the display edge.
                if (styleName.equals("screen"))
                    scale = 0.06f - ((float) delayedProgress / 400) * 0.06f + 0.96f;
                Path scaledPath = new Path();
                scaledPath.addPath(glowPath);
                RectF bounds = new RectF();
                glowPath.computeBounds(bounds, true);
                scaleMatrix.setScale(scale, scale, bounds.centerX(), bounds.centerY());
                scaledPath.transform(scaleMatrix);
                if (primaryPaint.getColor() != Color.TRANSPARENT) {
                    primaryPaint.setAlpha(Math.min((int) (delayedProgress * 1.2f), 255));
                    canvas.drawPath(scaledPath, primaryPaint);
                }
                // The second shape appears once progress reaches 400, growing from scale 0 toward
                // 0.8 while fading: at 300 its scale is 0.2 and its alpha is capped at 255.
                if (animProgress <= 400) {
                    float scale2 = (1 - animProgress / 400f) * 0.8f;
                    if (styleName.equals("screen"))
                        scale2 = 0.08f - animProgress / 400f * 0.08f + 0.96f;
                    Matrix scaleMatrix2 = new Matrix();
                    Path scaledPath2 = new Path();
                    scaledPath2.addPath(glowPath);
                    scaleMatrix2.setScale(scale2, scale2, bounds.centerX(), bounds.centerY());
                    scaledPath2.transform(scaleMatrix2);
                    if (secondaryPaint.getColor() != Color.TRANSPARENT) {
                        secondaryPaint.setAlpha(Math.min((int) (animProgress * 1.2f), 255));
                        canvas.drawPath(scaledPath2, secondaryPaint);
                    }
                }
            } else if (prefs.getBoolean("prefAnimZoomRing", false)) {
                // Zoom ring uses the same geometry with alpha factor 1.7, and its first ring is
                // left out while progress is above 590.
                int delayedProgress = Math.max(animProgress - 200, 0);
                Matrix scaleMatrix = new Matrix();
                float scale = 1 - (float) delayedProgress / 400;
                if (styleName.equals("screen"))
                    scale = 0.06f - ((float) delayedProgress / 400) * 0.06f + 0.96f;
                Path scaledPath = new Path();
                scaledPath.addPath(glowPath);
                RectF bounds = new RectF();
                glowPath.computeBounds(bounds, true);
                scaleMatrix.setScale(scale, scale, bounds.centerX(), bounds.centerY());
                scaledPath.transform(scaleMatrix);
                if (animProgress <= 590 && primaryPaint.getColor() != Color.TRANSPARENT) {
                    primaryPaint.setAlpha(Math.min((int) (delayedProgress * 1.7f), 255));
                    canvas.drawPath(scaledPath, primaryPaint);
                }
                if (animProgress <= 400) {
                    float scale2 = (1 - animProgress / 400f) * 0.8f;
                    if (styleName.equals("screen"))
                        scale2 = 0.08f - animProgress / 400f * 0.08f + 0.96f;
                    Matrix scaleMatrix2 = new Matrix();
                    Path scaledPath2 = new Path();
                    scaledPath2.addPath(glowPath);
                    scaleMatrix2.setScale(scale2, scale2, bounds.centerX(), bounds.centerY());
                    scaledPath2.transform(scaleMatrix2);
                    if (secondaryPaint.getColor() != Color.TRANSPARENT) {
                        secondaryPaint.setAlpha(Math.min((int) (animProgress * 1.7f), 255));
                        canvas.drawPath(scaledPath2, secondaryPaint);
                    }
                }
            } else if (prefs.getBoolean("prefAnimBeat", false)) {
                // Beat: alpha and stroke width follow progress as in shot, but driven by a fade in
                // and out.
                int alpha = animProgress;
                if (primaryPaint.getColor() != Color.TRANSPARENT) {
                    primaryPaint.setAlpha(alpha);
                    canvas.drawPath(glowPath, primaryPaint);
                }
                primaryPaint.setStrokeWidth(glowWidth * animProgress / 255);
            } else if (prefs.getBoolean("prefAnimOnOff", false)) {
                // On/off: progress is 0 or 255 from the timer ticks, so the glow simply switches.
                int alpha = animProgress;
                if (primaryPaint.getColor() != Color.TRANSPARENT) {
                    primaryPaint.setAlpha(alpha);
                    canvas.drawPath(glowPath, primaryPaint);
                }
                if (secondaryPaint.getColor() != Color.TRANSPARENT) {
                    secondaryPaint.setAlpha(alpha);
                    canvas.drawPath(mirrorPath, secondaryPaint);
                }
                if (tertiaryPaint.getColor() != Color.TRANSPARENT) {
                    tertiaryPaint.setAlpha(alpha);
                    canvas.drawPath(outlinePath, tertiaryPaint);
                }
            } else if (prefs.getBoolean("prefAnimMidEco", false)) {
                int alpha = animProgress;
                if (primaryPaint.getColor() != Color.TRANSPARENT) {
                    primaryPaint.setAlpha(alpha);
                    canvas.drawPath(glowPath, primaryPaint);
                }
                if (secondaryPaint.getColor() != Color.TRANSPARENT) {
                    secondaryPaint.setAlpha(alpha);
                    canvas.drawPath(mirrorPath, secondaryPaint);
                }
                if (tertiaryPaint.getColor() != Color.TRANSPARENT) {
                    tertiaryPaint.setAlpha(alpha);
                    canvas.drawPath(outlinePath, tertiaryPaint);
                }
            } else if (prefs.getBoolean("prefAnimMid", false)) {
                // The gradient ends open out as progress rises: 0 gives stops 0.3/0.4/0.6/0.7, 255
                // gives 0.05/0.4/0.6/0.95.
                float lightShift = animProgress * 0.25f / 255;
                if (prefs.getBoolean("prefAnimMidVert", true)) {
                    glowGradient = new LinearGradient(
                            0, 0, glowLayout.getLayoutParams().width, 0,
                            midGradientColors,
                            new float[]{0.3f - lightShift, 0.4f, 0.6f, lightShift + 0.7f},
                            Shader.TileMode.CLAMP);
                } else {
                    glowGradient = new LinearGradient(
                            0, 0, 0, glowLayout.getLayoutParams().height,
                            midGradientColors,
                            new float[]{0.3f - lightShift, 0.4f, 0.6f, lightShift + 0.7f},
                            Shader.TileMode.CLAMP);
                }
                primaryPaint.setShader(glowGradient);
                int alpha = animProgress;
                if (primaryPaint.getColor() != Color.TRANSPARENT) {
                    primaryPaint.setAlpha(alpha);
                    canvas.drawPath(glowPath, primaryPaint);
                }
                if (secondaryPaint.getColor() != Color.TRANSPARENT) {
                    secondaryPaint.setAlpha(alpha);
                    canvas.drawPath(mirrorPath, secondaryPaint);
                }
                if (tertiaryPaint.getColor() != Color.TRANSPARENT) {
                    tertiaryPaint.setAlpha(alpha);
                    canvas.drawPath(outlinePath, tertiaryPaint);
                }
            } else if (prefs.getBoolean("prefAnimRotate", false)) {
                // Rotate: dashes half a path long light one half, and the phase animPhase ×
                // glowLength moves it one full length per unit of animPhase, which counts down
                // from rotateCount.
                primaryPaint.setPathEffect(new DashPathEffect(new float[]{glowLength / 2, glowLength / 2, glowLength / 2}, animPhase * glowLength));
                if (animPhase >= 0) {
                    // Fade-in: alpha (rotateCount - animPhase) × 600, clamped to 0..255, reaches
                    // full after 0.425 of the first lap; 0.2 into it gives 120.
                    int alpha = (int) Math.min(255.0F, Math.max(0.0F, (rotateCount - animPhase) * 600.0F));
                    primaryPaint.setAlpha(alpha);
                }
                canvas.drawPath(glowPath, primaryPaint);
            } else if (prefs.getBoolean("prefAnimSwirl", false)) {
                // Swirl, animPhase 2 → 0. From 2 to 1 the dash phase (animPhase - 1) × glowLength
                // falls to 0 and the lit stretch grows along both halves from their shared start;
                // below 1 the lit length animPhase × glowLength shrinks toward 0.
                if (animPhase >= 1) {
                    swirlPhase = animPhase - 1;
                    primaryPaint.setPathEffect(new DashPathEffect(new float[]{glowLength, glowLength}, swirlPhase * glowLength));
                    secondaryPaint.setPathEffect(new DashPathEffect(new float[]{glowLength, glowLength}, swirlPhase * glowLength));
                } else {
                    swirlPhase = animPhase - 1;

                    primaryPaint.setPathEffect(new DashPathEffect(new float[]{(swirlPhase + 1) * glowLength, glowLength},
                            swirlPhase * glowLength));
                    secondaryPaint.setPathEffect(new DashPathEffect(new float[]{(swirlPhase + 1) * glowLength, glowLength},
                            swirlPhase * glowLength));
                }

                // Stroke ramps from 0 at 2 to full at 1.65, stays full down to 0.65, then thins to
                // 0 at 0. Example: 1.8 gives ratio 0.43 and about 57% of the width.
                if (animPhase >= 1.65) {
                    float ratio = (animPhase - 1.65f) / 0.35f;
                    primaryPaint.setStrokeWidth(glowWidth * (1 - ratio));
                    secondaryPaint.setStrokeWidth(glowWidth * (1 - ratio));
                    tertiaryPaint.setStrokeWidth(glowWidth * (1 - ratio));
                } else if (animPhase >= 0.65) {
                    primaryPaint.setStrokeWidth(glowWidth);
                    secondaryPaint.setStrokeWidth(glowWidth);
                    tertiaryPaint.setStrokeWidth(glowWidth);
                } else {
                    float ratio = animPhase / 0.65f;
                    primaryPaint.setStrokeWidth(glowWidth * ratio);
                    secondaryPaint.setStrokeWidth(glowWidth * ratio);
                    tertiaryPaint.setStrokeWidth(glowWidth * ratio);
                }

                // Outline alpha rises from 0 to dotAlpha over 2..1.65 and falls back to 0 over
                // 0.35..0; in between it keeps the last value set.
                if (animPhase >= 1.65) {
                    float ratio = (animPhase - 1.65f) / 0.35f;
                    tertiaryPaint.setAlpha((int) (dotAlpha * (1 - ratio)));
                } else if (animPhase <= 0.35) {
                    float ratio = animPhase / 0.35f;
                    tertiaryPaint.setAlpha((int) (dotAlpha * ratio));
                }

                // Both halves are drawn fully opaque; only the outline's alpha varies.
                primaryPaint.setAlpha(255);
                secondaryPaint.setAlpha(255);

                canvas.drawPath(outlinePath, tertiaryPaint);
                canvas.drawPath(glowPath, primaryPaint);
                canvas.drawPath(mirrorPath, secondaryPaint);
            } else if (prefs.getBoolean("prefAnimSwirlSplit", false)) {
                // Split swirl runs 3 → 0 in three stages split at 2 and 1, each with its own dash
                // phase; every lit dash is half a path long with a full path length of gap.
                if (animPhase >= 2) {
                    swirlPhase = animPhase - 2;
                    primaryPaint.setPathEffect(new DashPathEffect(new float[]{glowLength / 2, glowLength}, swirlPhase * glowLength / 2));
                    secondaryPaint.setPathEffect(new DashPathEffect(new float[]{glowLength / 2, glowLength}, swirlPhase * glowLength / 2));
                } else if (animPhase >= 1) {
                    swirlPhase = 2 - animPhase;
                    primaryPaint.setPathEffect(new DashPathEffect(new float[]{glowLength / 2, glowLength}, -swirlPhase * glowLength / 2));
                    secondaryPaint.setPathEffect(new DashPathEffect(new float[]{glowLength / 2, glowLength}, -swirlPhase * glowLength / 2));
                } else {
                    swirlPhase = 1 - animPhase;

                    primaryPaint.setPathEffect(new DashPathEffect(new float[]{glowLength / 2, glowLength},
                            (-swirlPhase - 1) * glowLength / 2));
                    secondaryPaint.setPathEffect(new DashPathEffect(new float[]{glowLength / 2, glowLength},
                            (-swirlPhase - 1) * glowLength / 2));
                }

                // Stroke grows over 3..2.5, stays full down to 1, then thins linearly as glowWidth
                // × animPhase to 0.
                if (animPhase >= 2.5) {
                    float ratio = (animPhase - 2.5f) / (3f - 2.5f);
                    primaryPaint.setStrokeWidth(glowWidth * (1 - ratio));
                    secondaryPaint.setStrokeWidth(glowWidth * (1 - ratio));
                    tertiaryPaint.setStrokeWidth(glowWidth * (1 - ratio));
                } else if (animPhase >= 1) {
                    primaryPaint.setStrokeWidth(glowWidth);
                    secondaryPaint.setStrokeWidth(glowWidth);
                    tertiaryPaint.setStrokeWidth(glowWidth);
                } else {
                    primaryPaint.setStrokeWidth(glowWidth * animPhase);
                    secondaryPaint.setStrokeWidth(glowWidth * animPhase);
                    tertiaryPaint.setStrokeWidth(glowWidth * animPhase);
                }

                // Outline alpha rises over 3..2.5 and fades over 0.5..0, keeping its last value in
                // between.
                if (animPhase >= 2.5) {
                    float ratio = (animPhase - 2.5f) / (3f - 2.5f);
                    tertiaryPaint.setAlpha((int) (dotAlpha * (1 - ratio)));
                } else if (animPhase <= 0.5) {
                    float ratio = animPhase / 0.5f;
                    tertiaryPaint.setAlpha((int) (dotAlpha * ratio));
                }
                primaryPaint.setAlpha(255);
                secondaryPaint.setAlpha(255);

                canvas.drawPath(outlinePath, tertiaryPaint);
                canvas.drawPath(glowPath, primaryPaint);
                canvas.drawPath(mirrorPath, secondaryPaint);
            } else if (prefs.getBoolean("prefAnimShimmer", false)) {
                // Shimmer: the full path, then two dark radial spots at the positions the animator
                // computed; their SRC_ATOP paints only darken pixels the path already covers.
                canvas.drawPath(glowPath, primaryPaint);
                canvas.drawCircle(posA[0], posA[1], shimmerRadius, shimmerPaintA);
                canvas.drawCircle(posB[0], posB[1], shimmerRadius, shimmerPaintB);
            } else if (prefs.getBoolean("prefAnimGravity", false)) {
                // Gravity uses the swirl dash and width timing on one full rectangle, with the
                // faint outline behind it.
                if (animPhase >= 1) {
                    swirlPhase = animPhase - 1;
                    primaryPaint.setPathEffect(new DashPathEffect(new float[]{glowLength, glowLength}, swirlPhase * glowLength));
                } else {
                    swirlPhase = animPhase - 1;
                    primaryPaint.setPathEffect(new DashPathEffect(new float[]{(swirlPhase + 1) * glowLength, glowLength},
                            swirlPhase * glowLength));
                }

                if (animPhase >= 1.65) {
                    float ratio = (animPhase - 1.65f) / 0.35f;
                    primaryPaint.setStrokeWidth(glowWidth * (1 - ratio));
                    tertiaryPaint.setStrokeWidth(glowWidth * (1 - ratio));
                } else if (animPhase >= 0.65) {
                    primaryPaint.setStrokeWidth(glowWidth);
                    tertiaryPaint.setStrokeWidth(glowWidth);
                } else {
                    float ratio = animPhase / 0.65f;
                    primaryPaint.setStrokeWidth(glowWidth * ratio);
                    tertiaryPaint.setStrokeWidth(glowWidth * ratio);
                }

                if (animPhase >= 1.65) {
                    float ratio = (animPhase - 1.65f) / 0.35f;
                    tertiaryPaint.setAlpha((int) (dotAlpha * (1 - ratio)));
                } else if (animPhase <= 0.35) {
                    float ratio = animPhase / 0.35f;
                    tertiaryPaint.setAlpha((int) (dotAlpha * ratio));
                }

                primaryPaint.setAlpha(255);

                canvas.drawPath(outlinePath, tertiaryPaint);
                canvas.drawPath(glowPath, primaryPaint);
            } else if (prefs.getBoolean("prefAnimFlash", false)) {
                double angleRad = (float) Math.toRadians(-45);
                float dx = (float) Math.cos(angleRad);
                float dy = (float) Math.sin(angleRad);
                // Flash: a band as wide as the window slides from -width to +width as animPhase
                // runs -1..1, and the gradient is rotated -20 degrees about the window centre.
                float left = glowLayout.getLayoutParams().width * animPhase;
                float right = left + glowLayout.getLayoutParams().width;
                glowGradient = new LinearGradient(left, 0, right, 0,
                        gradientColors, new float[]{0.2f, 0.5f, 0.8f}, Shader.TileMode.CLAMP);

                Matrix matrix = new Matrix();
                matrix.postRotate(-20, glowLayout.getLayoutParams().width / 2, glowLayout.getLayoutParams().height / 2);
                glowGradient.setLocalMatrix(matrix);
                primaryPaint.setShader(glowGradient);
                canvas.drawPath(glowPath, primaryPaint);
            } else if (prefs.getBoolean("prefAnimNeonRotate", false)) {
                // Neon rotate: the bitmap is offset by half of neonRotation, rotated by
                // animProgress degrees, moved to the centre of neonBounds and scaled by neonScale.
                Matrix matrix = new Matrix();
                float cx = neonBounds.exactCenterX();
                float cy = neonBounds.exactCenterY();
                matrix.postTranslate(-neonRotation / 2, -neonRotation / 2);
                matrix.postRotate(animProgress);
                matrix.postTranslate(cx, cy);
                matrix.postScale(neonScale, neonScale);
                canvas.drawBitmap(neonBitmap, matrix, primaryPaint);
                canvas.drawBitmap(neonBitmap2, matrix, neonPaint);
                matrix.reset();
            } else if (prefs.getBoolean("prefAnimNeonBlink", false)) {
                Matrix matrix = new Matrix();
                float cx = neonBounds.exactCenterX();
                float cy = neonBounds.exactCenterY();
                matrix.postScale(neonScale, neonScale);
                // Neon blink switches alpha by progress band: above 260 on, 221..260 off, 181..220
                // on, 141..180 off, then the third bitmap lights at 121..140 and the second at
                // 101..120.
                if (animProgress > 260) {
                    neonPaint.setAlpha(255);
                    neonPaint2.setAlpha(255);
                } else if (animProgress > 220) {
                    neonPaint.setAlpha(0);
                    neonPaint2.setAlpha(0);
                } else if (animProgress > 180) {
                    neonPaint.setAlpha(255);
                    neonPaint2.setAlpha(255);
                } else if (animProgress > 140) {
                    neonPaint.setAlpha(0);
                    neonPaint2.setAlpha(0);
                } else if (animProgress > 120) {
                    neonPaint2.setAlpha(255);
                } else if (animProgress > 100) {
                    neonPaint.setAlpha(255);
                }
                // The base bitmap fades in while progress is below 255; above 745 all three alphas
                // follow 1100 - progress.
                if (animProgress < 255) {
                    primaryPaint.setAlpha(animProgress);
                } else if (animProgress > 745) {
                    primaryPaint.setAlpha(1100 - animProgress);
                    neonPaint.setAlpha(1100 - animProgress);
                    neonPaint2.setAlpha(1100 - animProgress);
                }
                canvas.drawBitmap(neonBitmap, matrix, primaryPaint);
                canvas.drawBitmap(neonBitmap2, matrix, neonPaint);
                canvas.drawBitmap(neonBitmap3, matrix, neonPaint2);
                matrix.reset();
            } else if (!prefs.getBoolean("prefAnimNeonExpand", false)) {
                int alpha = animProgress;
                if (primaryPaint.getColor() != Color.TRANSPARENT) {
                    primaryPaint.setAlpha(alpha);
                    canvas.drawPath(glowPath, primaryPaint);
                }
                if (secondaryPaint.getColor() != Color.TRANSPARENT) {
                    secondaryPaint.setAlpha(alpha);
                    canvas.drawPath(mirrorPath, secondaryPaint);
                }
                if (tertiaryPaint.getColor() != Color.TRANSPARENT) {
                    tertiaryPaint.setAlpha(alpha);
                    canvas.drawPath(outlinePath, tertiaryPaint);
                }
            }
        }
    }

    /**
     * Fades the glow in and out: ints 0 → 255 played in REVERSE, each pass half the duration.
     * Secondary and tertiary paints are left transparent, so only glowPath is drawn; the colour
     * cycles every second repeat, once per in-out pair, and the dot moves on every repeat.
     */
    public void startPulseAnim(int repeatCount, long duration) {
        primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primaryPaint.setStrokeWidth(glowWidth);
        primaryPaint.setPathEffect(null);
        primaryPaint.setColor(Color.WHITE);
        primaryPaint.setStrokeCap(Paint.Cap.ROUND);
        primaryPaint.setStrokeJoin(Paint.Join.ROUND);
        primaryPaint.setStyle(Paint.Style.STROKE);
        if (filledStyle)
            primaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        else
            primaryPaint.setStyle(Paint.Style.STROKE);
        if (filledStyle)
            secondaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        else
            secondaryPaint.setStyle(Paint.Style.STROKE);
        if (filledStyle)
            tertiaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        else
            tertiaryPaint.setStyle(Paint.Style.STROKE);

        primaryPaint.setAlpha(0);
        secondaryPaint.setColor(Color.TRANSPARENT);
        secondaryPaint.setAlpha(0);
        tertiaryPaint.setColor(Color.TRANSPARENT);
        tertiaryPaint.setAlpha(0);
        primaryPaint.setColor(glowColor);

        pulseAnimator = GlowAnimator.ofInt(0, 255);
        pulseAnimator.addUpdateListener(new GlowAnimator.GlowUpdateListener() {
            @Override
            public void onUpdate(GlowAnimator animator) {
                int value = (Integer) animator.getAnimatedValue();
                // Frames are dropped while the window has zero width or is hidden.
                if (glowLayout.getLayoutParams().width != 0 && glowLayout.getVisibility() != View.GONE)
                    setAnimProgress(value, 0f);
            }
        });

        // Cancel only frees wake locks; a natural end runs the full stopAllAnimations.
        pulseAnimator.addListener(new AnimatorListenerAdapter() {
            int counter = 0;

            @Override
            public void onAnimationCancel(Animator animator) {
                super.onAnimationCancel(animator);
                releaseWakeLocks();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                stopAllAnimations();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                super.onAnimationRepeat(animator);
                needsRedraw = true;
                counter++;
                if (counter % 2 == 0 && prefs.getBoolean("prefGlowColorCycle", false) && canPlayAnim())
                    pickGlowColor(false);
                movePulseDot();
            }

            @Override
            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
            }
        });

        // The repeat limit counts half-passes: twice the requested pulses plus one, each taking
        // duration / 2. Example: 3 pulses of 1500 ms give a limit of 7 and 750 ms passes.
        pulseAnimator.setRepeatLimit(repeatCount * 2 + 1);
        pulseAnimator.setDuration(duration / 2);
        pulseAnimator.setInterpolator(new FastOutSlowInInterpolator());
        pulseAnimator.setRepeatStyle(GlowAnimator.REVERSE);
        pulseAnimator.setStartDelay(0);
        pulseAnimator.start();
    }

    /**
     * Probes the draw-level lock with a 100 ms timed acquire; any exception, for example for a
     * level the platform rejects, returns false and disables both draw locks.
     */
    public boolean tryAcquireDrawLock() {
        try {
            drawWakeLock.acquire(100);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same setup and timing as startPulseAnim; drawGlow's beat branch additionally scales the
     * stroke width with progress.
     */
    public void startBeatAnim(int repeatCount, long duration) {
        primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primaryPaint.setStrokeWidth(glowWidth);
        primaryPaint.setPathEffect(null);
        primaryPaint.setColor(Color.WHITE);
        primaryPaint.setStrokeCap(Paint.Cap.ROUND);
        primaryPaint.setStrokeJoin(Paint.Join.ROUND);
        primaryPaint.setStyle(Paint.Style.STROKE);
        if (filledStyle)
            primaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        else
            primaryPaint.setStyle(Paint.Style.STROKE);
        if (filledStyle)
            secondaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        else
            secondaryPaint.setStyle(Paint.Style.STROKE);
        if (filledStyle)
            tertiaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        else
            tertiaryPaint.setStyle(Paint.Style.STROKE);
        primaryPaint.setAlpha(0);
        secondaryPaint.setColor(Color.TRANSPARENT);
        secondaryPaint.setAlpha(0);
        tertiaryPaint.setColor(Color.TRANSPARENT);
        tertiaryPaint.setAlpha(0);
        primaryPaint.setColor(glowColor);

        pulseAnimator = GlowAnimator.ofInt(0, 255);
        pulseAnimator.addUpdateListener(new GlowAnimator.GlowUpdateListener() {
            @Override
            public void onUpdate(GlowAnimator animator) {
                int value = (Integer) animator.getAnimatedValue();
                if (glowLayout.getLayoutParams().width != 0 && glowLayout.getVisibility() != View.GONE)
                    setAnimProgress(value, 0f);
            }
        });

        pulseAnimator.addListener(new AnimatorListenerAdapter() {
            int counter = 0;

            @Override
            public void onAnimationCancel(Animator animator) {
                super.onAnimationCancel(animator);
                releaseWakeLocks();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                stopAllAnimations();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                needsRedraw = true;
                counter++;
                if (counter % 2 == 0 && prefs.getBoolean("prefGlowColorCycle", false) && canPlayAnim())
                    pickGlowColor(false);
                movePulseDot();
            }

            @Override
            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
            }
        });

        pulseAnimator.setRepeatLimit(repeatCount * 2 + 1);
        pulseAnimator.setDuration(duration / 2);
        pulseAnimator.setInterpolator(new FastOutSlowInInterpolator());
        pulseAnimator.setRepeatStyle(GlowAnimator.REVERSE);
        pulseAnimator.setStartDelay(0);
        pulseAnimator.start();
    }

    /**
     * Draws synchronously into glowSurface. lockCanvas returns null when no surface exists and the
     * frame is skipped; unlocking in finally posts the frame even if drawGlow throws, and unlock
     * errors from a surface torn down meanwhile are ignored.
     */
    public void drawOnSurface() {
        synchronized (glowSurface.getHolder()) {
            Canvas canvas = glowSurface.getHolder().lockCanvas();
            if (canvas != null) {
                try {
                    drawGlow(canvas);
                } finally {
                    try {
                        glowSurface.getHolder().unlockCanvasAndPost(canvas);
                    } catch (IllegalStateException | IllegalArgumentException e) {
                    }
                }
            }
        }
    }

    /**
     * Single fade-out 255 → 0 restarted on each repeat with the full duration per pass; the colour
     * may change on every repeat.
     */
    public void startShotAnim(int repeatCount, long duration) {
        primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primaryPaint.setStrokeWidth(glowWidth);
        primaryPaint.setPathEffect(null);
        primaryPaint.setColor(Color.WHITE);
        primaryPaint.setStrokeCap(Paint.Cap.ROUND);
        primaryPaint.setStrokeJoin(Paint.Join.ROUND);
        primaryPaint.setStyle(Paint.Style.STROKE);
        if (filledStyle)
            primaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        primaryPaint.setAlpha(0);
        secondaryPaint.setColor(Color.TRANSPARENT);
        secondaryPaint.setAlpha(0);
        tertiaryPaint.setColor(Color.TRANSPARENT);
        tertiaryPaint.setAlpha(0);
        primaryPaint.setColor(glowColor);

        pulseAnimator = GlowAnimator.ofInt(255, 0);
        pulseAnimator.addUpdateListener(new GlowAnimator.GlowUpdateListener() {
            @Override
            public void onUpdate(GlowAnimator animator) {
                int value = (Integer) animator.getAnimatedValue();
                if (glowLayout.getLayoutParams().width != 0 && glowLayout.getVisibility() != View.GONE)
                    setAnimProgress(value, 0f);
            }
        });

        pulseAnimator.addListener(new AnimatorListenerAdapter() {
            int counter = 0;

            @Override
            public void onAnimationCancel(Animator animator) {
                super.onAnimationCancel(animator);
                releaseWakeLocks();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                stopAllAnimations();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                needsRedraw = true;
                if (prefs.getBoolean("prefGlowColorCycle", false) && canPlayAnim())
                    pickGlowColor(false);
                movePulseDot();
            }

            @Override
            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
            }
        });

        pulseAnimator.setRepeatLimit(repeatCount);
        pulseAnimator.setDuration(duration);
        pulseAnimator.setInterpolator(new FastOutSlowInInterpolator());
        pulseAnimator.setRepeatStyle(GlowAnimator.RESTART);
        pulseAnimator.setStartDelay(0);
        pulseAnimator.start();
    }

    /**
     * Same locking and posting pattern as drawOnSurface, for the preview surface and drawPreview.
     */
    public void drawPreviewSurface() {
        synchronized (previewSurface.getHolder()) {
            Canvas canvas = previewSurface.getHolder().lockCanvas();
            if (canvas != null) {
                try {
                    drawPreview(canvas);
                } finally {
                    try {
                        previewSurface.getHolder().unlockCanvasAndPost(canvas);
                    } catch (IllegalStateException | IllegalArgumentException e) {
                    }
                }
            }
        }
    }

    /**
     * Progress 600 → 0 drives the two staggered shapes in drawGlow. The screen style is stroked
     * and the others filled; secondaryPaint receives the glow colour because the second shape is
     * drawn with it.
     */
    public void startZoomAnim(int repeatCount, long duration) {
        primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primaryPaint.setStrokeWidth(0);
        primaryPaint.setPathEffect(null);
        primaryPaint.setColor(Color.WHITE);
        primaryPaint.setStrokeCap(Paint.Cap.ROUND);
        primaryPaint.setStrokeJoin(Paint.Join.ROUND);
        if (styleName.equals("screen")) {
            primaryPaint.setStyle(Paint.Style.STROKE);
            secondaryPaint.setStyle(Paint.Style.STROKE);
            tertiaryPaint.setStyle(Paint.Style.STROKE);
            secondaryPaint.setStrokeWidth(glowWidth);
            primaryPaint.setStrokeWidth(glowWidth);
        } else {
            primaryPaint.setStyle(Paint.Style.FILL);
            secondaryPaint.setStyle(Paint.Style.FILL);
            tertiaryPaint.setStyle(Paint.Style.FILL);
            secondaryPaint.setStrokeWidth(0);
            primaryPaint.setStrokeWidth(0);
        }
        primaryPaint.setAlpha(0);
        secondaryPaint.setColor(Color.TRANSPARENT);
        secondaryPaint.setAlpha(0);
        tertiaryPaint.setColor(Color.TRANSPARENT);
        tertiaryPaint.setAlpha(0);
        primaryPaint.setColor(glowColor);
        secondaryPaint.setColor(glowColor);
        pulseAnimator = GlowAnimator.ofInt(600, 0);
        pulseAnimator.addUpdateListener(new GlowAnimator.GlowUpdateListener() {
            @Override
            public void onUpdate(GlowAnimator animator) {
                int value = (Integer) animator.getAnimatedValue();
                if (glowLayout.getLayoutParams().width != 0 && glowLayout.getVisibility() != View.GONE)
                    setAnimProgress(value, 0f);
            }
        });

        pulseAnimator.addListener(new AnimatorListenerAdapter() {
            int counter = 0;

            @Override
            public void onAnimationCancel(Animator animator) {
                super.onAnimationCancel(animator);
                releaseWakeLocks();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                stopAllAnimations();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // Alphas are zeroed on repeat so the next cycle starts from invisible paints.
                primaryPaint.setAlpha(0);
                secondaryPaint.setAlpha(0);
                needsRedraw = true;
                if (prefs.getBoolean("prefGlowColorCycle", false) && canPlayAnim())
                    pickGlowColor(false);
                movePulseDot();
            }

            @Override
            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
            }
        });

        pulseAnimator.setRepeatLimit(repeatCount);
        pulseAnimator.setDuration(duration);
        pulseAnimator.setInterpolator(new FastOutSlowInInterpolator());
        pulseAnimator.setRepeatStyle(GlowAnimator.RESTART);
        pulseAnimator.setStartDelay(0);
        pulseAnimator.start();
    }

    /**
     * MULTIPLY with opaque black zeroes every colour channel while keeping existing alpha, so the
     * previous card turns black; in UPDATE mode the new card is then translated and drawn, in
     * other modes the surface stays blank.
     */
    public void drawPreview(Canvas canvas) {
        if (canvas == null)
            return;
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        if (overlayMode == OverlayMode.UPDATE) {
            canvas.save();
            // From the top: the card's vertical centre goes to the jittered point. Otherwise it
            // sits below the preview bounds' top by the offset plus the dot's y.
            if (updateFromTop) {
                Point origin = getJitteredPoint(updateAlternate);
                canvas.translate(origin.x, origin.y - updateHeight / 2);
            } else {
                Point origin = getDotCenter();
                canvas.translate(origin.x, bounds.top + updateOffset + origin.y);
            }
            notificationCard.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Like startZoomAnim, but every style is stroked, giving rings rather than filled shapes.
     */
    public void startZoomRingAnim(int repeatCount, long duration) {
        primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primaryPaint.setStrokeWidth(glowWidth);
        primaryPaint.setPathEffect(null);
        primaryPaint.setColor(Color.WHITE);
        primaryPaint.setStrokeCap(Paint.Cap.ROUND);
        primaryPaint.setStrokeJoin(Paint.Join.ROUND);
        primaryPaint.setStyle(Paint.Style.STROKE);
        secondaryPaint.setStyle(Paint.Style.STROKE);
        tertiaryPaint.setStyle(Paint.Style.STROKE);
        primaryPaint.setAlpha(0);
        secondaryPaint.setColor(Color.TRANSPARENT);
        secondaryPaint.setAlpha(0);
        secondaryPaint.setStrokeWidth(glowWidth);
        tertiaryPaint.setColor(Color.TRANSPARENT);
        tertiaryPaint.setAlpha(0);

        primaryPaint.setColor(glowColor);
        secondaryPaint.setColor(glowColor);
        pulseAnimator = GlowAnimator.ofInt(600, 0);
        pulseAnimator.addUpdateListener(new GlowAnimator.GlowUpdateListener() {
            @Override
            public void onUpdate(GlowAnimator animator) {
                int value = (Integer) animator.getAnimatedValue();
                if (glowLayout.getLayoutParams().width != 0 && glowLayout.getVisibility() != View.GONE)
                    setAnimProgress(value, 0f);
            }
        });

        pulseAnimator.addListener(new AnimatorListenerAdapter() {
            int counter = 0;

            @Override
            public void onAnimationCancel(Animator animator) {
                super.onAnimationCancel(animator);
                releaseWakeLocks();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                stopAllAnimations();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                primaryPaint.setAlpha(0);
                secondaryPaint.setAlpha(0);
                needsRedraw = true;
                if (prefs.getBoolean("prefGlowColorCycle", false) && canPlayAnim())
                    pickGlowColor(false);
                movePulseDot();
            }

            @Override
            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
            }
        });

        pulseAnimator.setRepeatLimit(repeatCount);
        pulseAnimator.setDuration(duration);
        pulseAnimator.setInterpolator(new FastOutSlowInInterpolator());
        pulseAnimator.setRepeatStyle(GlowAnimator.RESTART);
        pulseAnimator.setStartDelay(0);
        pulseAnimator.start();
    }

    /**
     * Fills the card for an area 60 dp taller than the bounds, then places it two thirds of the
     * way down the spare space. Example: 1080 px bounds at density 3 give 1260, and a 400 px card
     * an offset of 573; a card taller than the area gets 0.
     */
    public void updatePreviewPosition(boolean alternate, boolean fromTop) {
        int height = bounds.bottom - bounds.top + dpToPx(60);
        DisplayUtil.fillPreviewCard(notificationCard, appContext, prefs, activeNotifs, screenShortSide, height, 1, 3);
        int cardHeight = notificationCard.getHeight();
        int offset = (int) ((height - cardHeight) * 2.0F / 3.0F);
        showUpdate(fromTop, alternate, cardHeight, offset < 0 ? 0 : offset);
    }

    /**
     * Linear float -1 → 1 slides the flash band across the window; the glow paint starts at full
     * alpha because the band gradient supplies the fade.
     */
    public void startFlashAnim(int repeatCount, long duration) {
        primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primaryPaint.setStrokeWidth(glowWidth);
        primaryPaint.setPathEffect(null);
        primaryPaint.setColor(Color.WHITE);
        primaryPaint.setStrokeCap(Paint.Cap.ROUND);
        primaryPaint.setStrokeJoin(Paint.Join.ROUND);
        primaryPaint.setStyle(Paint.Style.STROKE);
        if (filledStyle)
            primaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        else
            primaryPaint.setStyle(Paint.Style.STROKE);
        if (filledStyle)
            secondaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        else
            secondaryPaint.setStyle(Paint.Style.STROKE);
        if (filledStyle)
            tertiaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        else
            tertiaryPaint.setStyle(Paint.Style.STROKE);
        primaryPaint.setAlpha(0);
        secondaryPaint.setColor(Color.TRANSPARENT);
        secondaryPaint.setAlpha(0);
        tertiaryPaint.setColor(Color.TRANSPARENT);
        tertiaryPaint.setAlpha(0);
        gradientColors = new int[]{Color.TRANSPARENT, glowColor, Color.TRANSPARENT};
        primaryPaint.setColor(glowColor);
        primaryPaint.setAlpha(255);

        pulseAnimator = GlowAnimator.ofFloat(-1f, 1f);
        pulseAnimator.addUpdateListener(new GlowAnimator.GlowUpdateListener() {
            @Override
            public void onUpdate(GlowAnimator animator) {
                float value = (Float) animator.getAnimatedValue();
                if (glowLayout.getLayoutParams().width != 0 && glowLayout.getVisibility() != View.GONE)
                    setAnimProgress(0, value);
            }
        });

        pulseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animator) {
                super.onAnimationCancel(animator);
                releaseWakeLocks();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                stopAllAnimations();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                needsRedraw = true;
                movePulseDot();
                if (prefs.getBoolean("prefGlowColorCycle", false) && canPlayAnim())
                    pickGlowColor(false);
            }

            @Override
            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
            }
        });

        pulseAnimator.setRepeatLimit(repeatCount);
        pulseAnimator.setDuration(duration);
        pulseAnimator.setInterpolator(new LinearInterpolator());
        pulseAnimator.setStartDelay(0);
        pulseAnimator.start();
    }

    /**
     * Keeps a single pending tick: removing before posting means repeated calls only push the tick
     * back to 500 ms from now.
     */
    public void schedulePreviewTick() {
        handler.removeCallbacks(previewTickTask);
        handler.postDelayed(previewTickTask, 500);
    }

    /**
     * Float 2 → 0 with an accelerate-decelerate curve; tertiaryPaint is rebuilt as a glow-coloured
     * outline starting invisible, which drawGlow fades in and out.
     */
    public void startGravityAnim(int repeatCount, long duration) {
        primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primaryPaint.setStrokeWidth(glowWidth);
        primaryPaint.setPathEffect(null);
        primaryPaint.setColor(Color.WHITE);
        primaryPaint.setStrokeCap(Paint.Cap.ROUND);
        primaryPaint.setStrokeJoin(Paint.Join.ROUND);
        primaryPaint.setStyle(Paint.Style.STROKE);
        primaryPaint.setAlpha(0);
        secondaryPaint.setColor(Color.TRANSPARENT);
        secondaryPaint.setAlpha(0);
        tertiaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tertiaryPaint.setStrokeWidth(glowWidth);
        tertiaryPaint.setPathEffect(null);
        tertiaryPaint.setColor(glowColor);
        tertiaryPaint.setStrokeCap(Paint.Cap.ROUND);
        tertiaryPaint.setStrokeJoin(Paint.Join.ROUND);
        tertiaryPaint.setStyle(Paint.Style.STROKE);
        if (filledStyle)
            tertiaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        tertiaryPaint.setAlpha(0);

        primaryPaint.setColor(glowColor);
        secondaryPaint.setColor(glowColor);
        pulseAnimator = GlowAnimator.ofFloat(2f, 0f);
        pulseAnimator.addUpdateListener(new GlowAnimator.GlowUpdateListener() {
            float lastUpdate = 0;

            @Override
            public void onUpdate(GlowAnimator animator) {
                float value = (Float) animator.getAnimatedValue();
                if (glowLayout.getLayoutParams().width != 0 && glowLayout.getVisibility() != View.GONE)
                    setAnimProgress(0, value);
            }
        });

        pulseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animator) {
                super.onAnimationCancel(animator);
                releaseWakeLocks();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                stopAllAnimations();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                needsRedraw = true;
                movePulseDot();
                if (prefs.getBoolean("prefGlowColorCycle", false) && canPlayAnim())
                    pickGlowColor(false);
            }
        });

        pulseAnimator.setRepeatLimit(repeatCount);
        pulseAnimator.setDuration(duration);
        pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        pulseAnimator.setRepeatStyle(GlowAnimator.RESTART);
        pulseAnimator.setStartDelay(0);
        pulseAnimator.start();
    }

    /**
     * Reference rect in a 1080×2280 space scaled to the device by DisplayUtil; stored with top
     * greater than bottom, matching computeLayoutParams, which takes top - bottom as the height.
     */
    public Rect getNote10FingerRect() {
        return DisplayUtil.scaleRect(appContext, new Rect(0, 637, 180, 457), new Point(1080, 2280));
    }

    /**
     * Gradient starts at stops 0.3..0.7 and widens in drawGlow with progress; timing matches
     * pulse, but colour cycling and the dot move both happen only every second repeat, once per
     * in-out pair.
     */
    public void startMidGradientAnim(int repeatCount, long duration) {
        primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primaryPaint.setStrokeWidth(glowWidth);
        primaryPaint.setPathEffect(null);
        primaryPaint.setColor(Color.WHITE);
        primaryPaint.setStrokeCap(Paint.Cap.ROUND);
        primaryPaint.setStrokeJoin(Paint.Join.ROUND);
        primaryPaint.setStyle(Paint.Style.STROKE);
        if (filledStyle)
            primaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        else
            primaryPaint.setStyle(Paint.Style.STROKE);
        if (filledStyle)
            secondaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        else
            secondaryPaint.setStyle(Paint.Style.STROKE);
        if (filledStyle)
            tertiaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        else
            tertiaryPaint.setStyle(Paint.Style.STROKE);
        primaryPaint.setAlpha(0);
        secondaryPaint.setColor(Color.TRANSPARENT);
        secondaryPaint.setAlpha(0);
        tertiaryPaint.setColor(Color.TRANSPARENT);
        tertiaryPaint.setAlpha(0);
        primaryPaint.setColor(glowColor);

        midGradientColors = new int[]{Color.TRANSPARENT, glowColor, glowColor, Color.TRANSPARENT};

        if (prefs.getBoolean("prefAnimMidVert", true)) {
            glowGradient = new LinearGradient(
                    0, 0, glowLayout.getLayoutParams().width, 0,
                    midGradientColors,
                    new float[]{0.3f, 0.4f, 0.6f, 0.7f},
                    Shader.TileMode.CLAMP
            );
        } else {
            glowGradient = new LinearGradient(
                    0, 0, 0, glowLayout.getLayoutParams().height,
                    midGradientColors,
                    new float[]{0.3f, 0.4f, 0.6f, 0.7f},
                    Shader.TileMode.CLAMP
            );
        }

        primaryPaint.setShader(glowGradient);

        pulseAnimator = GlowAnimator.ofInt(0, 255);
        pulseAnimator.addUpdateListener(new GlowAnimator.GlowUpdateListener() {
            @Override
            public void onUpdate(GlowAnimator animator) {
                int value = (Integer) animator.getAnimatedValue();
                if (glowLayout.getLayoutParams().width != 0 && glowLayout.getVisibility() != View.GONE)
                    setAnimProgress(value, 0f);
            }
        });

        pulseAnimator.addListener(new AnimatorListenerAdapter() {
            int counter = 0;

            @Override
            public void onAnimationCancel(Animator animator) {
                super.onAnimationCancel(animator);
                releaseWakeLocks();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                stopAllAnimations();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                needsRedraw = true;
                counter++;
                if (counter % 2 == 0) {
                    if (prefs.getBoolean("prefGlowColorCycle", false) && canPlayAnim())
                        pickGlowColor(false);
                    movePulseDot();
                }
            }

            @Override
            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
            }
        });

        pulseAnimator.setRepeatLimit(repeatCount * 2 + 1);
        pulseAnimator.setDuration(duration / 2);
        pulseAnimator.setInterpolator(new FastOutSlowInInterpolator());
        pulseAnimator.setRepeatStyle(GlowAnimator.REVERSE);
        pulseAnimator.setStartDelay(0);
        pulseAnimator.start();
    }

    /**
     * Nothing is done with events; the service's work is driven by broadcasts and MyApp callbacks.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {}

    /**
     * Reapplies visibility on every change, because a rotation must hide the glow. The window is
     * rebuilt only when the longer side changes: rotating 1080×2400 to 2400×1080 keeps 2400 and
     * only toggles visibility, while a resolution change rebuilds.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int eventOrientation = newConfig.orientation;
        refreshVisibility();
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getRealSize(size);
            int screenSize = size.y;
            if (size.x > screenSize)
                screenSize = size.x;
            if (lastScreenSize != screenSize) {
                lastScreenSize = screenSize;
                restartGlowWindow();
            }
        }
    }

    /**
     * Prepares placeholder views, paints and timers so methods reached before onServiceConnected
     * find non-null objects; the real windows are built later. Then acquires system services,
     * registers the preference listener, creates the wake locks, registers the receivers and
     * resolves the home launcher.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        glowLayout = new GlowLayout(this);
        previewLayout = new PreviewLayout(this);
        glowSurface = new SurfaceView(this);

        container = new LinearLayout(this);
        firstText = new TextView(this);
        secondText = new TextView(this);
        thirdText = new TextView(this);
        firstIcon = new ImageView(this);
        secondIcon = new ImageView(this);

        notificationCard = (CardView) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.notification_snippet, null);
        primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primaryPaint.setColor(Color.TRANSPARENT);
        primaryPaint.setAlpha(0);

        secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        secondaryPaint.setColor(Color.TRANSPARENT);
        secondaryPaint.setAlpha(0);

        tertiaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tertiaryPaint.setColor(Color.TRANSPARENT);
        tertiaryPaint.setAlpha(0);

        shimmerPaintA = new Paint(Paint.ANTI_ALIAS_FLAG);
        shimmerPaintA.setAlpha(0);
        shimmerPaintB = new Paint(Paint.ANTI_ALIAS_FLAG);
        shimmerPaintB.setAlpha(0);
        shimmerPaintC = new Paint(Paint.ANTI_ALIAS_FLAG);
        shimmerPaintC.setAlpha(0);

        gradientColors = new int[]{Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT};
        glowPath = new Path();
        mirrorPath = new Path();
        outlinePath = new Path();

        // Zero-length timers that are never started; they make the cancel calls in
        // stopAllAnimations and hidePreview harmless before a real timer replaces them.
        animTimer = new CountDownTimer(0, 0) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {

            }
        };

        screenTimer = new CountDownTimer(0, 0) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {

            }
        };

        previewTimer = new CountDownTimer(0, 0) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {

            }
        };

        timeoutTimer = new CountDownTimer(0, 0) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {

            }
        };

        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        appContext = this;
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        prefsEditor = prefs.edit();

        usageStats = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The screen-level locks wake the display when acquired; the first also keeps it on for a
        // while after release.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "com.talvovex.aod.notificationlightled:bx");
        screenOnWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.talvovex.aod.notificationlightled:bxs");
        glowWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.talvovex.aod.notificationlightled:bx2");
        // hidden doze and draw wake lock levels
        drawWakeLock = pm.newWakeLock(1073741952, "com.talvovex.aod.notificationlightled:draw");
        // Not reference counted: a single release frees the lock however many times it was
        // acquired.
        glowWakeLock.setReferenceCounted(false);
        drawWakeLock.setReferenceCounted(false);

        previewWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.talvovex.aod.notificationlightled:bx2");
        previewDrawWakeLock = pm.newWakeLock(1073741952, "com.talvovex.aod.notificationlightled:draw");
        previewWakeLock.setReferenceCounted(false);
        previewDrawWakeLock.setReferenceCounted(false);

        keepAwakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.talvovex.aod.notificationlightled:bx3");
        keepAwakeLock.setReferenceCounted(false);
        unlockWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.talvovex.aod.notificationlightled:bxu");
        unlockWakeLock.setReferenceCounted(false);

        if (drawWakeLock != null)
            drawWakeLock.setReferenceCounted(false);
        if (previewDrawWakeLock != null)
            previewDrawWakeLock.setReferenceCounted(false);
        // The probe runs once here, and its result decides for the service's lifetime whether the
        // draw locks are used.
        hasDrawLock = tryAcquireDrawLock();
        showingLock = false;
        // Example: the default 350 gives 550 ms.
        doublePressTime = prefs.getInt("seekDoublePressTime", 350) + 200;

        // Only registered with the permission; the screen-off branch retries later once it is
        // granted.
        if (hasPhonePermission() && phoneReceiver == null)
            registerPhoneReceiver();
        // One receiver handles screen, unlock, time-tick and call state broadcasts as well as this
        // app's own control actions.
        screenReceiver = new ScreenReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction("android.intent.action.PHONE_STATE");
        filter.addAction("com.talvovex.notificationlightled.animstart");
        filter.addAction("com.talvovex.notificationlightled.color");
        filter.addAction("com.talvovex.notificationlightled.dimension");
        filter.addAction("com.talvovex.notificationlightled.dimensionreset");
        filter.addAction("com.talvovex.notificationlightled.reset");
        filter.addAction("com.talvovex.notificationlightled.animforce");
        filter.addAction("com.talvovex.notificationlightled.animstop");
        filter.addAction("com.talvovex.notificationlightled.animdemo");
        filter.addAction("com.talvovex.notificationlightled.testsetup");
        filter.addAction("com.talvovex.notificationlightled.back");
        filter.addAction(previewUpdateAction);
        filter.addAction("com.talvovex.notificationlightled.aodhideshow");
        filter.addAction("com.talvovex.notificationlightled.aodhidehide");
        filter.addAction("com.talvovex.notificationlightled.screenflash");
        try {
            AodUtils.registerReceiverCompat(this, screenReceiver, filter);
        } catch (Exception e) {

        }

        longPressTime = prefs.getInt("seekLongPressTime", 750);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // With no default launcher set, resolving the home intent returns the system chooser from
        // package "android", so that case keeps the fallback name.
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, 0);
        launcherPackage = "com.android.launcher";
        if (resolveInfo != null) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            if (activityInfo != null && !activityInfo.packageName.equals("android")) {
                launcherPackage = resolveInfo.activityInfo.packageName;
            }
        }
        home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        dialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        dialogs.putExtra("reason", "recentapps");
        // Raises the priority of the thread running onCreate, which is the main thread.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    }

    /**
     * unregisterReceiver throws for a receiver that is not registered, so both calls sit in one
     * try and errors are ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(screenReceiver);
            if (phoneReceiver != null)
                unregisterReceiver(phoneReceiver);
        } catch (Exception e) {

        }
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onInterrupt() {}

    /**
     * Window setup waits 1 s after connection. windowManager and screen sizes come first because
     * every window builder uses them; listeners are installed next, started is set only after all
     * windows exist, and MyApp is told last.
     */
    @Override
    public void onServiceConnected() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                Point size = new Point();
                display.getRealSize(size);
                screenShortSide = size.x;
                screenLongSide = size.y;
                if (screenShortSide > screenLongSide) {
                    screenShortSide = size.y;
                    screenLongSide = size.x;
                }
                configureService();
                createPreviewWindow();
                createTestWindow();
                createGlowWindow();

                MyApp.setNotifyListener(new NotifyListener());
                MyApp.setScreenListener(new ScreenCallback());
                started = true;
                MyApp.onOverlayReady(appContext);
            }
        }, 1000);
    }

    /**
     * Size and offset keys ask MyApp for preview mode -1. Turning off always-on stops both glow
     * and preview, turning off the glow stops the session, and turning off message preview hides
     * the preview. When both features are off the service disables itself and runs its own
     * teardown.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("seekGlowSizeX") || key.equals("seekGlowSizeY") || key.equals("seekGlowOffY") || key.equals("seekGlowOffX"))
            MyApp.requestPreview(-1);
        else if (key.equals("prefAlwaysOn")) {
            if (!prefs.getBoolean(key, true)) {
                stopTimeout();
                hidePreview();
            }
        } else if (key.equals("prefGlowScreen")) {
            if (!prefs.getBoolean(key, true)) {
                stopTimeout();
            }
        } else if (key.equals("prefMessagePreview")) {
            if (!prefs.getBoolean(key, true)) {
                hidePreview();
            }
        }
        if (!prefs.getBoolean("prefGlowScreen", true) && !prefs.getBoolean("prefMessagePreview", false)) {
            disableSelf();
            onDestroy();
        }
    }

    /**
     * START_STICKY asks the system to restart the service if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Reference rect in a 1080×2280 space scaled to the device by DisplayUtil, stored with top
     * greater than bottom like the other fingerprint rects.
     */
    public Rect getNote10PlusFingerRect() {
        return DisplayUtil.scaleRect(appContext, new Rect(0, 600, 180, 420), new Point(1080, 2280));
    }

    /**
     * Timer-driven blink: a CountDownTimer ticking every half duration flips alpha between 255 and
     * 0 for (2n + 1) half-durations. Example: 2 repeats of 1500 ms run 3750 ms, flipping every 750
     * ms. CountDownTimer ticks once at start, so the glow turns on immediately.
     */
    public void startMidEcoAnim(int repeatCount, long duration) {
        primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primaryPaint.setStrokeWidth(glowWidth);
        primaryPaint.setPathEffect(null);
        primaryPaint.setColor(Color.WHITE);
        primaryPaint.setStrokeCap(Paint.Cap.ROUND);
        primaryPaint.setStrokeJoin(Paint.Join.ROUND);
        primaryPaint.setStyle(Paint.Style.STROKE);
        if (filledStyle)
            primaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        else
            primaryPaint.setStyle(Paint.Style.STROKE);
        if (filledStyle)
            secondaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        else
            secondaryPaint.setStyle(Paint.Style.STROKE);
        if (filledStyle)
            tertiaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        else
            tertiaryPaint.setStyle(Paint.Style.STROKE);
        primaryPaint.setAlpha(0);
        secondaryPaint.setColor(Color.TRANSPARENT);
        secondaryPaint.setAlpha(0);
        tertiaryPaint.setColor(Color.TRANSPARENT);
        tertiaryPaint.setAlpha(0);
        primaryPaint.setColor(glowColor);

        midGradientColors = new int[]{Color.TRANSPARENT, glowColor, glowColor, Color.TRANSPARENT};
        if (prefs.getBoolean("prefAnimMidVert", true)) {
            glowGradient = new LinearGradient(0, 0, glowLayout.getLayoutParams().width, 0, midGradientColors,
                    new float[]{0.07f, 0.4f, 0.6f, 0.93f}, Shader.TileMode.CLAMP);
        } else {
            glowGradient = new LinearGradient(0, 0, 0, glowLayout.getLayoutParams().height, midGradientColors,
                    new float[]{0.07f, 0.4f, 0.6f, 0.93f}, Shader.TileMode.CLAMP);
        }
        primaryPaint.setShader(glowGradient);
        long halfDuration = duration / 2;
        // Marks a timer style so isAnimating and stopAllAnimations account for it.
        shimmerActive = true;
        animTimer.cancel();
        animTimer = new CountDownTimer((repeatCount * 2 + 1) * halfDuration, halfDuration) {
            int alphaLevel = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                alphaLevel = alphaLevel == 0 ? 255 : 0;
                needsRedraw = true;

                if (glowLayout.getLayoutParams().width != 0 && glowLayout.getVisibility() != View.GONE) {
                    if (alphaLevel != 0) {
                        // On 'on' ticks only: a colour change needs the shader rebuilt, since the
                        // old gradient still holds the old colours.
                        if (prefs.getBoolean("prefGlowColorCycle", false) && canPlayAnim()) {
                            pickGlowColor(false);
                            if (prefs.getBoolean("prefAnimMidVert", true)) {
                                glowGradient = new LinearGradient(0, 0, glowLayout.getLayoutParams().width, 0, midGradientColors,
                                        new float[]{0.07f, 0.4f, 0.6f, 0.93f}, Shader.TileMode.CLAMP);
                            } else {
                                glowGradient = new LinearGradient(0, 0, 0, glowLayout.getLayoutParams().height, midGradientColors,
                                        new float[]{0.07f, 0.4f, 0.6f, 0.93f}, Shader.TileMode.CLAMP);
                            }
                            primaryPaint.setShader(glowGradient);
                        }
                        movePulseDot();
                    }
                    setAnimProgress(alphaLevel, 0);
                }
            }

            @Override
            public void onFinish() {
                stopAllAnimations();
            }
        }.start();
    }

    /**
     * Reference rect for all other models, in the same 1080×2280 space and top-greater-than-bottom
     * form.
     */
    public Rect getDefaultFingerRect() {
        return DisplayUtil.scaleRect(appContext, new Rect(0, 348, 180, 168), new Point(1080, 2280));
    }

    /**
     * Same timer blink as startMidEcoAnim without the gradient shader; colour and dot change only
     * on the 'on' ticks.
     */
    public void startOnOffAnim(int repeatCount, long duration) {
        primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primaryPaint.setStrokeWidth(glowWidth);
        primaryPaint.setPathEffect(null);
        primaryPaint.setColor(Color.WHITE);
        primaryPaint.setStrokeCap(Paint.Cap.ROUND);
        primaryPaint.setStrokeJoin(Paint.Join.ROUND);
        primaryPaint.setStyle(Paint.Style.STROKE);
        if (filledStyle)
            primaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        else
            primaryPaint.setStyle(Paint.Style.STROKE);
        if (filledStyle)
            secondaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        else
            secondaryPaint.setStyle(Paint.Style.STROKE);
        if (filledStyle)
            tertiaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        else
            tertiaryPaint.setStyle(Paint.Style.STROKE);
        primaryPaint.setAlpha(0);
        secondaryPaint.setColor(Color.TRANSPARENT);
        secondaryPaint.setAlpha(0);
        tertiaryPaint.setColor(Color.TRANSPARENT);
        tertiaryPaint.setAlpha(0);
        primaryPaint.setColor(glowColor);
        long halfDuration = duration / 2;
        shimmerActive = true;
        animTimer.cancel();
        animTimer = new CountDownTimer((repeatCount * 2 + 1) * halfDuration, halfDuration) {
            int alphaLevel = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                alphaLevel = alphaLevel == 0 ? 255 : 0;
                needsRedraw = true;

                if (glowLayout.getLayoutParams().width != 0 && glowLayout.getVisibility() != View.GONE) {
                    if (alphaLevel != 0) {
                        if (prefs.getBoolean("prefGlowColorCycle", false) && canPlayAnim())
                            pickGlowColor(false);
                        movePulseDot();
                    }
                    setAnimProgress(alphaLevel, 0);
                }
            }

            @Override
            public void onFinish() {
                stopAllAnimations();
            }
        }.start();
    }

    /**
     * Collects distinct non-default colours from entries allowed to glow, in list order. Picks the
     * first when single is set, when there is one colour, when the current colour is absent, or
     * when prefGlowColorLatest is on; otherwise the colour after the current one, wrapping.
     * Example: [red, green, blue] with green gives blue, with blue gives red. With no colours the
     * default marker is set and the session stopped.
     */
    public void selectGlowColor(boolean single) {
        if (notifications == null)
            return;
        ArrayList<Integer> colors = new ArrayList<>();
        for (AodUtils.GlowSettings notification : (ArrayList<AodUtils.GlowSettings>) notifications) {
            if (notification.glowAllowed) {
                int color = notification.color;
                if (color != AodUtils.defaultColor && !colors.contains(color)) {
                    colors.add(color);
                }
            }
        }
        if (colors.size() > 0) {
            int index = 0;
            // cycle to the next color after the current one
            if (!single && colors.size() != 1 && colors.contains(glowColor) && !prefs.getBoolean("prefGlowColorLatest", true)) {
                int size = colors.size();
                int next;
                while (true) {
                    if (index >= size) {
                        next = -1;
                        break;
                    }
                    if (colors.get(index).intValue() == glowColor) {
                        next = index + 1;
                        break;
                    }
                    index++;
                }
                if (size > next) {
                    for (; next < size; next++) {
                        int color = colors.get(next);
                        if (color != glowColor) {
                            glowColor = color;
                            return;
                        }
                    }
                }
                for (Integer integer : colors) {
                    int color = integer;
                    if (color != glowColor) {
                        glowColor = color;
                        return;
                    }
                }
                return;
            }
            glowColor = colors.get(0);
        } else {
            glowColor = AodUtils.defaultColor;
            stopTimeout();
        }
    }

    /**
     * Float rotateCount → 0 over duration × rotateCount, linear, in a single pass; each lap ends
     * when the value drops below the next lower whole number.
     */
    public void startRotateAnim(final int repeatCount, long duration) {
        primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primaryPaint.setStrokeWidth(glowWidth);
        primaryPaint.setPathEffect(null);
        primaryPaint.setColor(Color.WHITE);
        primaryPaint.setStrokeCap(Paint.Cap.ROUND);
        primaryPaint.setStrokeJoin(Paint.Join.ROUND);
        primaryPaint.setStyle(Paint.Style.STROKE);
        secondaryPaint.setStyle(Paint.Style.STROKE);
        tertiaryPaint.setStyle(Paint.Style.STROKE);
        primaryPaint.setAlpha(0);
        secondaryPaint.setColor(Color.TRANSPARENT);
        secondaryPaint.setAlpha(0);
        tertiaryPaint.setColor(Color.TRANSPARENT);
        tertiaryPaint.setAlpha(0);
        primaryPaint.setColor(glowColor);
        rotateCount = repeatCount;
        primaryPaint.setAlpha(255);

        pulseAnimator = GlowAnimator.ofFloat(repeatCount, 0f);
        pulseAnimator.addUpdateListener(new GlowAnimator.GlowUpdateListener() {
            // Example with 3 laps: the first boundary is 2, so 1.99 triggers a colour change and
            // the next boundary becomes 1.
            int nextCycle = repeatCount - 1;

            @Override
            public void onUpdate(GlowAnimator animator) {
                float value = (Float) animator.getAnimatedValue();
                if (glowLayout.getLayoutParams().width != 0 && glowLayout.getVisibility() != View.GONE) {
                    // a full rotation has completed
                    if (value < nextCycle) {
                        nextCycle = nextCycle - 1;
                        needsRedraw = true;
                        if (prefs.getBoolean("prefGlowColorCycle", false) && canPlayAnim())
                            pickGlowColor(false);
                        movePulseDot();
                    }
                    setAnimProgress(0, value);
                }
            }
        });

        pulseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animator) {
                super.onAnimationCancel(animator);
                releaseWakeLocks();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                stopAllAnimations();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {}
        });

        // The whole run is one animation of all laps, so no repeat callback fires; lap work
        // happens in the update listener.
        pulseAnimator.setDuration(duration * repeatCount);
        pulseAnimator.setInterpolator(new LinearInterpolator());
        pulseAnimator.setRepeatStyle(GlowAnimator.RESTART);
        pulseAnimator.setStartDelay(0);
        pulseAnimator.start();
    }

    /**
     * Milliseconds = (210 - speed preference) × factor / 50. Example: the default 150 with pulse
     * gives 60 × 1500 / 50 = 1800; rotate gives 4800. A speed of 210 gives 0 and larger values go
     * negative.
     */
    public long computeAnimDuration() {
        animSpeed = 210 - prefs.getInt("seekGlowSpeedNew", 150);
        float factor;
        if (prefs.getBoolean("prefAnimPulse", false)) {
            factor = 1500.0F;
        } else if (prefs.getBoolean("prefAnimOnOff", false)) {
            factor = 1500.0F;
        } else if (prefs.getBoolean("prefAnimMidEco", false)) {
            factor = 1500.0F;
        } else if (prefs.getBoolean("prefAnimMid", false)) {
            factor = 1500.0F;
        } else if (prefs.getBoolean("prefAnimRotate", false)) {
            factor = 4000.0F;
        } else if (prefs.getBoolean("prefAnimSwirl", false)) {
            factor = 2000.0F;
        } else if (prefs.getBoolean("prefAnimSwirlSplit", false)) {
            factor = 2000.0F;
        } else if (prefs.getBoolean("prefAnimShimmer", false)) {
            factor = 3500.0F;
        } else if (prefs.getBoolean("prefAnimGravity", false)) {
            factor = 2000.0F;
        } else if (prefs.getBoolean("prefAnimFlash", false)) {
            factor = 1700.0F;
        } else if (prefs.getBoolean("prefAnimZoom", false) || prefs.getBoolean("prefAnimZoomRing", false)) {
            factor = 2000.0F;
        } else {
            factor = 1500.0F;
        }
        float total = animSpeed * factor;
        return (int) (total / 50.0F);
    }

    /**
     * Dark shimmer spots travel round the lit path: float 0 → 1 per lap, linear. It uses the
     * pathMeasure built by updateGlowLayout's shimmer branch.
     */
    public void startShimmerAnim(int repeatCount, long duration) {
        primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primaryPaint.setStrokeWidth(glowWidth);
        primaryPaint.setPathEffect(null);
        primaryPaint.setColor(Color.WHITE);
        primaryPaint.setStrokeCap(Paint.Cap.ROUND);
        primaryPaint.setStrokeJoin(Paint.Join.ROUND);
        primaryPaint.setStyle(Paint.Style.STROKE);
        if (filledStyle)
            primaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        else
            primaryPaint.setStyle(Paint.Style.STROKE);
        if (filledStyle)
            secondaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        else
            secondaryPaint.setStyle(Paint.Style.STROKE);
        if (filledStyle)
            tertiaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        else
            tertiaryPaint.setStyle(Paint.Style.STROKE);
        primaryPaint.setAlpha(0);
        secondaryPaint.setColor(Color.TRANSPARENT);
        secondaryPaint.setAlpha(0);
        tertiaryPaint.setColor(Color.TRANSPARENT);
        tertiaryPaint.setAlpha(0);
        shimmerPaintA = createShimmerPaint();
        shimmerPaintB = createShimmerPaint();
        shimmerPaintC = createShimmerPaint();
        primaryPaint.setColor(glowColor);
        primaryPaint.setAlpha(255);
        shimmerPaintA.setAlpha(255);
        shimmerPaintB.setAlpha(255);
        shimmerPaintC.setAlpha(255);

        pulseAnimator = GlowAnimator.ofFloat(0f, 1f);
        pulseAnimator.addUpdateListener(new GlowAnimator.GlowUpdateListener() {
            @Override
            public void onUpdate(GlowAnimator animator) {
                float value = (Float) animator.getAnimatedValue();
                if (glowLayout.getLayoutParams().width != 0 && glowLayout.getVisibility() != View.GONE) {
                    // The two spots sit half a lap apart and wrap past the end. Example: length
                    // 300 at 0.8 puts A at 240 and B at 150 + 240 = 390, wrapped to 90.
                    float distance = glowLength * value;
                    float posOnPath = distance > glowLength ? distance - glowLength : distance;
                    pathMeasure.getPosTan(posOnPath, posA, tanA);
                    float distance2 = glowLength / 2.0F + glowLength * value;
                    float posOnPath2 = distance2 > glowLength ? distance2 - glowLength : distance2;
                    pathMeasure.getPosTan(posOnPath2, posB, tanB);
                    // A zero radius, possible when computeGlowRadius ran on a zero-height window,
                    // falls back to half the window width.
                    if (shimmerRadius <= 0) {
                        shimmerRadius = (int) (glowLayout.getLayoutParams().width / 2.0F);
                    }
                    // Each spot fades from a dark colour at its centre to transparent at
                    // shimmerRadius.
                    shimmerPaintA.setShader(new RadialGradient(posA[0], posA[1], shimmerRadius, 0xCC000000, Color.TRANSPARENT, Shader.TileMode.CLAMP));
                    shimmerPaintB.setShader(new RadialGradient(posB[0], posB[1], shimmerRadius, 0xCC000000, Color.TRANSPARENT, Shader.TileMode.CLAMP));
                    setAnimProgress(0, value);
                }
            }
        });

        pulseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animator) {
                super.onAnimationCancel(animator);
                releaseWakeLocks();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                stopAllAnimations();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                needsRedraw = true;
                movePulseDot();
                if (prefs.getBoolean("prefGlowColorCycle", false) && canPlayAnim())
                    pickGlowColor(false);
            }

            @Override
            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
            }
        });

        pulseAnimator.setRepeatLimit(repeatCount);
        pulseAnimator.setDuration(duration);
        pulseAnimator.setInterpolator(new LinearInterpolator());
        pulseAnimator.setRepeatStyle(GlowAnimator.RESTART);
        pulseAnimator.setStartDelay(0);
        pulseAnimator.start();
    }

    /**
     * Chooses a reference rect by model-name substrings; every other model gets the default rect.
     */
    public Rect getFingerprintRect() {
        String model = Build.MODEL;
        if (model.contains("N970") || model.contains("N971"))
            return getNote10FingerRect();
        if (model.contains("N975") || model.contains("N976"))
            return getNote10PlusFingerRect();
        return getDefaultFingerRect();
    }

    /**
     * Fresh secondary and tertiary paints carry the mirrored half and the faint outline; the float
     * runs 2 → 0 with an accelerate-decelerate curve.
     */
    public void startSwirlAnim(int repeatCount, long duration) {
        primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primaryPaint.setStrokeWidth(glowWidth);
        primaryPaint.setPathEffect(null);
        primaryPaint.setColor(Color.WHITE);
        primaryPaint.setStrokeCap(Paint.Cap.ROUND);
        primaryPaint.setStrokeJoin(Paint.Join.ROUND);
        primaryPaint.setStyle(Paint.Style.STROKE);
        primaryPaint.setAlpha(0);
        secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        secondaryPaint.setStrokeWidth(glowWidth);
        secondaryPaint.setPathEffect(null);
        secondaryPaint.setColor(Color.WHITE);
        secondaryPaint.setStrokeCap(Paint.Cap.ROUND);
        secondaryPaint.setStrokeJoin(Paint.Join.ROUND);
        secondaryPaint.setStyle(Paint.Style.STROKE);
        secondaryPaint.setAlpha(0);
        tertiaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tertiaryPaint.setStrokeWidth(glowWidth);
        tertiaryPaint.setPathEffect(null);
        tertiaryPaint.setColor(glowColor);
        tertiaryPaint.setStrokeCap(Paint.Cap.ROUND);
        tertiaryPaint.setStrokeJoin(Paint.Join.ROUND);
        tertiaryPaint.setStyle(Paint.Style.STROKE);
        if (filledStyle)
            tertiaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        tertiaryPaint.setAlpha(0);
        primaryPaint.setColor(glowColor);
        secondaryPaint.setColor(glowColor);

        pulseAnimator = GlowAnimator.ofFloat(2f, 0f);
        pulseAnimator.addUpdateListener(new GlowAnimator.GlowUpdateListener() {
            float lastUpdate = 0;

            @Override
            public void onUpdate(GlowAnimator animator) {
                float value = (Float) animator.getAnimatedValue();
                if (glowLayout.getLayoutParams().width != 0 && glowLayout.getVisibility() != View.GONE)
                    setAnimProgress(0, value);
            }
        });

        pulseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animator) {
                super.onAnimationCancel(animator);
                releaseWakeLocks();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                stopAllAnimations();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                needsRedraw = true;
                movePulseDot();
                if (prefs.getBoolean("prefGlowColorCycle", false) && canPlayAnim())
                    pickGlowColor(false);
            }
        });

        pulseAnimator.setRepeatLimit(repeatCount);
        pulseAnimator.setDuration(duration);
        pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        pulseAnimator.setRepeatStyle(GlowAnimator.RESTART);
        pulseAnimator.setStartDelay(0);
        pulseAnimator.start();
    }

    /**
     * y = longer side - longer side × ratio / height in inches, with the ratio chosen by
     * model-name substrings. Example: 2280 px, 5.7 in and 0.4061340807643343 give 2280 - 162 =
     * 2118.
     */
    public int computeFingerY() {
        String model = Build.MODEL;
        double heightInches = getScreenHeightInches();
        double ratio = 1.1241210453165216;
        if (!model.contains("N970") && !model.contains("N971") && !model.contains("N975") && !model.contains("N976")) {
            if (model.contains("G98")) {
                ratio = 1.1041210453165216;
            } else {
                ratio = 0.4061340807643343;
            }
        }
        return (int) maxScreenSize - (int) (maxScreenSize * ratio / heightInches);
    }

    /**
     * Same paint setup as startSwirlAnim, but the float runs 3 → 0 to feed drawGlow's three-stage
     * split swirl.
     */
    public void startSwirlSplitAnim(int repeatCount, long duration) {
        primaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primaryPaint.setStrokeWidth(glowWidth);
        primaryPaint.setPathEffect(null);
        primaryPaint.setColor(Color.WHITE);
        primaryPaint.setStrokeCap(Paint.Cap.ROUND);
        primaryPaint.setStrokeJoin(Paint.Join.ROUND);
        primaryPaint.setStyle(Paint.Style.STROKE);
        primaryPaint.setAlpha(0);
        secondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        secondaryPaint.setStrokeWidth(glowWidth);
        secondaryPaint.setPathEffect(null);
        secondaryPaint.setColor(Color.WHITE);
        secondaryPaint.setStrokeCap(Paint.Cap.ROUND);
        secondaryPaint.setStrokeJoin(Paint.Join.ROUND);
        secondaryPaint.setStyle(Paint.Style.STROKE);
        secondaryPaint.setAlpha(0);
        tertiaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tertiaryPaint.setStrokeWidth(glowWidth);
        tertiaryPaint.setPathEffect(null);
        tertiaryPaint.setColor(glowColor);
        tertiaryPaint.setStrokeCap(Paint.Cap.ROUND);
        tertiaryPaint.setStrokeJoin(Paint.Join.ROUND);
        tertiaryPaint.setStyle(Paint.Style.STROKE);
        if (filledStyle)
            tertiaryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        tertiaryPaint.setAlpha(0);
        primaryPaint.setColor(glowColor);
        secondaryPaint.setColor(glowColor);

        pulseAnimator = GlowAnimator.ofFloat(3f, 0f);
        pulseAnimator.addUpdateListener(new GlowAnimator.GlowUpdateListener() {
            float lastUpdate = 0;

            @Override
            public void onUpdate(GlowAnimator animator) {
                float value = (Float) animator.getAnimatedValue();
                if (glowLayout.getLayoutParams().width != 0 && glowLayout.getVisibility() != View.GONE)
                    setAnimProgress(0, value);
            }
        });

        pulseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animator) {
                super.onAnimationCancel(animator);
                releaseWakeLocks();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                stopAllAnimations();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                needsRedraw = true;
                movePulseDot();
                if (prefs.getBoolean("prefGlowColorCycle", false) && canPlayAnim())
                    pickGlowColor(false);
            }
        });

        pulseAnimator.setRepeatLimit(repeatCount);
        pulseAnimator.setDuration(duration);
        pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        pulseAnimator.setRepeatStyle(GlowAnimator.RESTART);
        pulseAnimator.setStartDelay(0);
        pulseAnimator.start();
    }

    /**
     * Returns the preview origin: the dot offset plus a vertical position around the middle of the
     * long side. Every 295 s at most, with alternate set, the shift cycles; starting from -1 it
     * goes 0, then +L/5, then -L/5, then 0. Example: on a 2400 px long side that is 0, 480, -480
     * around 1200.
     */
    public Point getJitteredPoint(boolean alternate) {
        long now = SystemClock.elapsedRealtime();
        float shift = screenLongSide / 5.0F;
        float center = screenLongSide / 2.0F;
        // move the preview between positions every few minutes
        if (alternate && now - lastAlternate > 295000L) {
            lastAlternate = now;
            float current = jitterOffset;
            if (current > 0.0F) {
                shift = -shift;
            } else if (current != 0.0F) {
                if (current < 0.0F) {
                    shift = 0.0F;
                } else {
                    shift = -1.0F;
                }
            }
            jitterOffset = shift == current ? -current : shift;
        }
        // The dot offset is added on both axes, so the card also drifts through dotPoints.
        Point dot = getDotCenter();
        return new Point(dot.x, (int) (jitterOffset + center + dot.y));
    }

    /**
     * Main entry for posted notifications. Restarts the glow window if detached, shows the
     * preview, stops the previous animation, then either starts a paused repeat schedule or one
     * continuous run, both bounded by the overall timeout.
     */
    public void startNotifications(ArrayList list, boolean test) {
        if (!started)
            return;
        if (!glowLayout.isAttachedToWindow())
            createGlowWindow();
        // Resets the animator duration scale to 1.
        GlowAnimator.setGlobalDurationScale(1f);
        // skipHide covers the stop-and-restart below, so maybeHideAndLock does not lock the screen
        // in between.
        skipHide = true;
        handler.removeCallbacks(clearSkipTask);
        handler.postDelayed(clearSkipTask, 2200);

        showPreview();
        stopAllAnimations();

        // Default 120 s gives 120000 ms; repeatCount and pulseDuration feed the schedule below.
        long timeoutAll = prefs.getInt("seekGlowTimeoutAllCount", 120) * 1000;
        repeatCount = prefs.getInt("seekGlowTimeoutRepeatCount", 0);
        pulseDuration = computeAnimDuration();
        long customDuration = repeatCount * pulseDuration;
        long customPauseTime = prefs.getInt("seekGlowTimeoutPauseCount", 0) * 1000;

        // The old repeat timer is cancelled and nulled before a new session so its ticks do not
        // restart the animation.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        // single picks the first available colour for a new session rather than cycling.
        selectGlowColor(true);
        long now = SystemClock.elapsedRealtime();
        if (prefs.getBoolean("prefGlowScreen", false) || prefs.getBoolean("prefMessagePreview", false)) {
            displayState = DisplayStateHelper.getPowerState(appContext);
            if (!aodActive && displayState != DisplayStateHelper.PowerState.ON) {
                openAppScreen();
            }
        }

        // The glow runs only when enabled and a colour was found, or in test mode.
        if (prefs.getBoolean("prefGlowScreen", false) && glowColor != AodUtils.defaultColor || test) {
            long timeout = getTimeoutAll();
            // Wake locks cover the whole timeout plus 4 s.
            acquireWakeLocks(4000L + timeout);
            // Paused schedule: each burst of repeatCount pulses is followed by the pause. Example:
            // 3 pulses of 1800 ms and a 10 s pause give a 15400 ms period, under 120000, so the
            // timer fires at start and every 15.4 s for 120 s.
            if (!test && customDuration != 0 && customPauseTime != 0) {
                long period = customPauseTime + customDuration;
                if (period < timeoutAll) {
                    endTimeMillis = now + timeout;
                    timeoutTimer = new CountDownTimer(timeout, period) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            startAnimation(false, repeatCount - 1, pulseDuration);
                        }

                        @Override
                        public void onFinish() {
                            timeoutTimer = null;
                            releaseWakeLocks();
                        }
                    }.start();
                    return;
                }
            }
            // Continuous run: repeats fill the whole timeout, e.g. 120000 / 1800 = 66 pulses.
            endTimeMillis = now + timeoutAll;
            startAnimation(test, (int) (timeoutAll / pulseDuration), pulseDuration);
        }
    }

    /**
     * Advances to the next entry of dotPoints at most every 58 s, wrapping to the first, and
     * converts dp to px. The index starts at -1, so the first call selects entry 0.
     */
    public Point getDotCenter() {
        long now = SystemClock.elapsedRealtime();
        if (now - dotTimestamp > 58000) {
            dotTimestamp = now;
            dotIndex += 1;
            if (dotPoints.size() > dotIndex) {
                currentDot = (Point) dotPoints.get(dotIndex);
            } else {
                dotIndex = 0;
                currentDot = (Point) dotPoints.get(0);
            }
        }
        return new Point(dpToPx(currentDot.x), dpToPx(currentDot.y));
    }

    /**
     * Shows the preview only when enabled and buildNotificationList found entries. The lifetime is
     * the preview timeout plus 2 s (12 s by default); closeTask and the deadline both end it, and
     * the draw locks are held one second longer.
     */
    public void showPreview() {
        if (prefs.getBoolean("prefMessagePreview", false) && buildNotificationList()) {
            long duration = getPreviewTimeout() + 2000L;
            previewEnd = SystemClock.elapsedRealtime() + duration;
            resetPreviewTimes();
            previewSurface.setVisibility(View.VISIBLE);
            handler.removeCallbacks(closeTask);
            handler.postDelayed(closeTask, duration);
            acquireDrawWakeLocks(duration);
            showingPreview = true;
            // With the screen on and no AOD, placement ticks come from TIME_TICK only.
            if (!screenOn || aodActive)
                schedulePreviewTick();
        }
    }

    /**
     * SRC_ATOP draws the spot only where the canvas already has pixels, so it darkens the glow
     * without painting empty areas.
     */
    public Paint createShimmerPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(glowWidth);
        paint.setPathEffect(null);
        paint.setColor(Color.BLACK);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        return paint;
    }

    /**
     * Timed acquires release on their own after timeout; the draw lock is used only if the
     * onCreate probe succeeded, and acquire errors are ignored.
     */
    public void acquireWakeLocks(long timeout) {
        try {
            glowWakeLock.acquire(timeout);
            if (hasDrawLock)
                drawWakeLock.acquire(timeout);
        } catch (Exception e) {

        }
    }

    public long getTimeoutAll() {
        return prefs.getInt("seekGlowTimeoutAllCount", 120) * 1000;
    }

    /**
     * Adds one second on top of timeout so the locks outlast the preview's closeTask.
     */
    public void acquireDrawWakeLocks(long timeout) {
        try {
            long lockTime = timeout + 1000L;
            previewWakeLock.acquire(lockTime);
            if (hasDrawLock)
                previewDrawWakeLock.acquire(lockTime);
        } catch (Exception e) {

        }
    }

    /**
     * Default 10 s gives 10000 ms.
     */
    public long getPreviewTimeout() {
        return prefs.getInt("seekPreviewTimeoutCount", 10) * 1000;
    }

    /**
     * Locks the screen only when nothing is on show, AOD is active and the startNotifications skip
     * window has passed.
     */
    public void maybeHideAndLock() {
        if (!isAnimating() && !showingPreview && aodActive && !skipHide)
            hideAndLock(true, false);
    }

    /**
     * drawPreview draws the card only in UPDATE; CLEAR and NONE leave the preview black.
     */
    public enum OverlayMode {
        CLEAR,
        UPDATE,
        NONE
    }

    /**
     * drawGlow draws only in ANIMATE; CLEAR and NONE leave the glow canvas empty.
     */
    public enum AnimState {
        CLEAR,
        ANIMATE,
        NONE
    }

    /**
     * Used on API 31 and later: invalidate leads to onDraw, which draws the glow into the layout
     * itself. createGlowWindow gives it a background, and a ViewGroup with a background runs
     * onDraw.
     */
    public class GlowLayout extends RelativeLayout {
        public GlowLayout(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawGlow(canvas);
        }
    }

    /**
     * Counterpart of GlowLayout for the preview, drawing the card in onDraw on API 31 and later.
     */
    public class PreviewLayout extends RelativeLayout {
        public PreviewLayout(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawPreview(canvas);
        }
    }

    /**
     * Tracks call state in offHook and ringing; with prefHideCall set, ringing or an active call
     * broadcasts hideblack and hides the preview window. The state extra is matched with contains,
     * and a missing extra leaves the flags unchanged.
     */
    class PhoneStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            if (!started)
                return;
            if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
                String callState = intent.getStringExtra("state");

                if (callState != null && callState.contains(TelephonyManager.EXTRA_STATE_RINGING)) {
                    offHook = false;
                    ringing = true;
                    if (prefs.getBoolean("prefHideCall", false)) {
                        hideAndLock(false, false);
                        hidePreviewLayout();
                    }
                } else if (callState != null && callState.contains(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    offHook = true;
                    ringing = false;
                    if (prefs.getBoolean("prefHideCall", false)) {
                        hideAndLock(false, false);
                        hidePreviewLayout();
                    }
                } else if (callState != null && callState.contains(TelephonyManager.EXTRA_STATE_IDLE)) {
                    offHook = false;
                    ringing = false;
                }
            }
        }
    }

    /**
     * Dispatches screen, unlock, time-tick and the app's own control actions; everything is
     * ignored until started is set.
     */
    class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            if (!started)
                return;
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // Screen-off resets the placement times, drops any forced style and reselects the
                // glow for the new lock state.
                screenOn = false;
                firstScreenTime = 0L;
                lastScreenCheck = 0L;
                lastPressTime = 0L;
                lastScreenOff = SystemClock.elapsedRealtime();
                dimensionMode = -1;
                updateGlowLayout(false);
                hidePreviewLayout();
                if (hasPhonePermission() && phoneReceiver == null)
                    registerPhoneReceiver();
                // During a call with prefHideCall set, nothing more is shown.
                if (prefs.getBoolean("prefHideCall", false) && (offHook || ringing))
                    return;
                // A running glow or preview brings up AppScreen when AOD is not active, unless the
                // screen was locked by the service or AOD ended within the last 1200 ms.
                if ((isAnimating() || showingPreview) && !aodActive) {
                    if (SystemClock.elapsedRealtime() - lastUnlockTime > 1200L)
                        openAppScreen();
                }
                scheduleIdle();
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // Screen-on cancels a pending AppScreen launch; with AOD active and nothing
                // running, the black screen is hidden without locking.
                screenOn = true;
                handler.removeCallbacks(launchTask);
                if (!isAnimating() && !showingPreview && aodActive) {
                    hidePreviewLayout();
                    hideAndLock(false, false);
                }
                if (!aodActive)
                    resetPreviewTimes();
            } else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (reason != null) {
                    reason.equals("dream");
                }
            } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                onUserPresent();
            } else if (action.equals(Intent.ACTION_TIME_TICK)) {
                tickPreview();
            } else if (action.equals("com.talvovex.notificationlightled.back")) {
                performGlobalAction(GLOBAL_ACTION_BACK);
            } else if (action.equals("com.talvovex.notificationlightled.screenflash")
                    || action.equals(Intent.ACTION_CONFIGURATION_CHANGED)
                    || action.equals("com.talvovex.notificationlightled.aodhideshow")) {
                // nothing to do for these actions
            } else if (action.equals("com.talvovex.notificationlightled.aodhidehide")) {
                hidePreviewLayout();
            } else if (action.equals("com.talvovex.notificationlightled.animstart")) {
                lastScreenOff = SystemClock.elapsedRealtime();
                // The list comes from the NotificationItem extra and replaces the current one; a
                // missing extra makes it null.
                notifications = intent.getParcelableArrayListExtra("NotificationItem");
                startNotifications(notifications, false);
            } else if (action.equals("com.talvovex.notificationlightled.color")) {
                notifications = intent.getParcelableArrayListExtra("NotificationItem");
                pickGlowColor(true);
                buildNotificationList();
            } else if (action.equals("com.talvovex.notificationlightled.animdemo")) {
                // nothing to do for the demo action
            } else if (action.equals("com.talvovex.notificationlightled.animstop")) {
                notifications.clear();
                stopTimeout();
                hidePreview();
            } else if (action.equals("com.talvovex.notificationlightled.dimension")) {
                // Forces a style by mode, 1 cam, 2 dot, 3 screen, 4 finger, and rebuilds the
                // layout with the lock-screen fallback.
                dimensionMode = intent.getIntExtra("mode", -1);
                updateGlowLayout(true);
            } else if (action.equals("com.talvovex.notificationlightled.dimensionreset")) {
                // Loads the test entries so a glow is available, then recomputes params with the
                // forced mode.
                addTestNotifications();
                dimensionMode = intent.getIntExtra("mode", -1);
                resetGlowLayout();
            } else if (action.equals("com.talvovex.notificationlightled.reset")) {
                addTestNotifications();
                resetGlowLayout();
            } else if (action.equals("com.talvovex.notificationlightled.animforce")) {
                // Recomputes params before starting, so an immediate test run sees the latest size
                // preferences.
                addTestNotifications();
                computeLayoutParams();
                startNotifications(notifications, true);
            } else if (action.equals("com.talvovex.notificationlightled.testsetup")) {
                addTestNotifications();
                startNotifications(notifications, true);
                // The second toast shows the toast field 5 s later.
                Toast.makeText(appContext, "Starting test... \nplease wait", Toast.LENGTH_LONG).show();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(appContext, toast, Toast.LENGTH_LONG).show();
                    }
                }, 5000L);
            }
        }
    }

    /**
     * Receives notification updates from MyApp: list changes refresh colour and preview entries,
     * posts start a session, preview requests run a test glow in a forced style, and clears stop
     * everything.
     */
    class NotifyListener implements MyApp.NotifyListener {
        @Override
        public void onNotificationsUpdated(ArrayList list) {
            notifications = list;
            pickGlowColor(true);
            buildNotificationList();
            // Zeroing lastScreenCheck lets the tick reposition the card at once instead of waiting
            // 59 s.
            lastScreenCheck = 0L;
            tickPreview();
        }

        @Override
        public void onPreviewRequested(int mode) {
            notifications.clear();
            stopTimeout();
            hidePreview();
            addTestNotifications();
            // The glow window is rebuilt before the forced mode is set and the test started, so
            // the preview uses current display metrics.
            createGlowWindow();
            dimensionMode = mode;
            startNotifications(notifications, true);
        }

        @Override
        public void onNotificationsPosted(ArrayList list) {
            lastScreenOff = SystemClock.elapsedRealtime();
            notifications = list;
            startNotifications(list, false);
        }

        @Override
        public void onNotificationsCleared() {
            notifications.clear();
            stopTimeout();
            hidePreview();
            hidePreviewLayout();
        }
    }

    /**
     * Receives AOD state from MyApp: start shows the black window at once, stop hides it after 200
     * ms, dismiss hides it immediately and wakes the screen for 2 s.
     */
    class ScreenCallback implements MyApp.ScreenListener {
        @Override
        public void onAodStarted() {
            aodActive = true;
            handler.removeCallbacks(hideLayoutTask);
            showScreenLayout();
        }

        @Override
        public void onAodStopped() {
            aodActive = false;
            // Stamped so a screen-off arriving within 1200 ms does not reopen AppScreen.
            lastUnlockTime = SystemClock.elapsedRealtime();
            handler.removeCallbacks(hideLayoutTask);
            handler.postDelayed(hideLayoutTask, 200L);
        }

        @Override
        public void onAodDismissed() {
            aodActive = false;
            lastUnlockTime = SystemClock.elapsedRealtime();
            hidePreviewLayout();
            unlockWakeLock.acquire(2000L);
        }
    }
}
