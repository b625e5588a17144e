/*
 * Builds a preference screen for sizing, offsetting and tuning the glow effects, and asks MyApp
 * for a matching preview as values change. onCreate loads the shared preferences first, then
 * setupPreferences inflates settings_size, fills list summaries, locks selected entries unless the
 * "100" flag is set, sizes the seek ranges from the screen, and removes categories whose style
 * flags are off. The change listener is registered in onResume and removed in onPause, so previews
 * are only requested while the screen is in front. A touch listener on the list turns taps on
 * locked entries into a call to AodUtils.openSettings.
 */
package com.talvovex.notificationlightled;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.cardview.widget.CardView;

import app.aod.AodUtils;

import com.talvovex.notificationlightled.customclass.CustomCategory;
import com.talvovex.notificationlightled.customclass.CustomCheckBoxPreference;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SettingsEdgeLightingSize
        extends PreferenceActivity
        implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String proPackageName;
    private static final int sdkVersion;
    public static final String packageName = SettingsEdgeLightingSize.class.getPackage().getName();

    static {
        sdkVersion = android.os.Build.VERSION.SDK_INT;

        // Static fields and blocks run in source order, so packageName is already set when this
        // line runs because its declaration comes before this block; moving the block above it
        // would leave packageName null here.
        proPackageName = SettingsEdgeLightingSize.packageName + ".pro";
    }

    /**
     * Assigned to this in onCreate; the timer and the touch listener read it later, so neither may
     * run before onCreate.
     */
    private android.content.Context context;
    SharedPreferences.Editor prefsEditor;
    /**
     * Both are assigned in onCreate before setupPreferences, which reads prefs through isPurchased
     * and updateSummary and writes through prefsEditor in the reset handler.
     */
    SharedPreferences prefs;
    NotificationManager notificationManager;
    final Handler handler = new Handler();
    String ownPackageName = SettingsEdgeLightingSize.class.getPackage().getName();

    // Preferences that stay locked until the "100" purchase flag is set
    List lockedPrefKeys =
            Arrays.asList(
                    "prefGlowScreenColor",
                    "seekGlowTimeout",
                    "prefAnimSwirl",
                    "prefAnimHeart",
                    "prefAnimShimmer",
                    "prefAnimSwirlSplit");
    /**
     * Matched in onRequestPermissionsResult to tell which switch to turn off when a permission is
     * denied.
     */
    int callPermissionRequestCode = 4422;
    int acceptCallRequestCode = 4433;
    /**
     * Polls every 200 ms for up to 60 s: the activity is restarted as soon as AodUtils reports the
     * overlay service running, or when the minute runs out, whichever comes first.
     */
    CountDownTimer overlayPermissionTimer = new CountDownTimer(60000, 200) {
        @Override
        public void onFinish() {
            restartActivity();  // Restart or refresh the activity
        }
        @Override
        public void onTick(long millisUntilFinished) {
            if (AodUtils.isOverlayServiceRunning(context)) {
                restartActivity();
                this.cancel();  // Stop the timer
            }
        }
    };
    /**
     * Walks categories recursively, so leaves nested at any depth get a summary; only non-category
     * preferences reach updateSummary.
     */
    private void setSummaries(Preference p) {
        if (p instanceof PreferenceCategory) {
            PreferenceCategory cat = (PreferenceCategory) p;
            for (int i = 0; i < cat.getPreferenceCount(); i++) {
                setSummaries(cat.getPreference(i));
            }
        } else {
            updateSummary(p);
        }
    }

    /**
     * A null or non-list preference falls through the instanceof test and is left alone. A missing
     * value reads as "1", which takes the list-entry branch.
     */
    private void updateSummary(Preference p) {
        if (p instanceof ListPreference) {
            ListPreference list = (ListPreference) p;
            // The value "h_11" means a package name is stored under the same key plus "_pkg"; the
            // summary then shows that app's label instead of the list entry.
            if (prefs.getString(p.getKey(), "1").equals("h_11")) {
                p.setSummary(getAppLabel(prefs.getString(p.getKey()+"_pkg", "")));
            } else {
                p.setSummary(list.getEntry());
            }
        }
    }

    /**
     * SINGLE_TOP with CLEAR_TOP makes an existing instance receive the intent through onNewIntent
     * instead of a second copy being stacked.
     */
    public void restartActivity() {
        android.content.Intent intent = new android.content.Intent(context, SettingsEdgeLightingSize.class);
        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Keys not present on this screen are skipped. Seek bars and checkboxes get a full locked
     * layout and icon, other types only a lock widget. The disabled state set here is what the
     * list touch listener checks.
     */
    public void lockPreferences() {
        Iterator iterator = lockedPrefKeys.iterator();
        while (iterator.hasNext()) {
            Preference preference = this.findPreference((String) iterator.next());
            if (preference != null) {
                preference.setEnabled(false);
                if (preference instanceof SeekBarPreferenceManual) {
                    preference.setLayoutResource(R.layout.size_locked_seekbar);
                    preference.setIcon(R.drawable.size_lock_icon);
                } else if (preference instanceof CustomCheckBoxPreference) {
                    preference.setLayoutResource(R.layout.size_locked_checkbox);
                    preference.setIcon(R.drawable.size_lock_icon);
                } else {
                    preference.setWidgetLayoutResource(R.layout.size_lock_widget);
                }

            }
        }
    }

    /**
     * Returns "" when the package is not installed, so the summary becomes blank instead of the
     * call failing.
     */
    public String getAppLabel(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public Boolean isPurchased() {
        // The flag defaults to false, so the locked entries stay locked until "100" has been
        // stored as true.
        return this.prefs.getBoolean("100", false);
    }

    /**
     * The key must name a SwitchPreference on this screen; a null or differently typed preference
     * would throw here.
     */
    public void uncheckSwitch(String key) {
        ((SwitchPreference) findPreference(key)).setChecked(false);
    }

    /**
     * Called on resume and from the test-frame entry; the change listener passes 1 to 4 instead.
     */
    public void resetEdgeLighting() {
        MyApp.requestPreview(-1);
    }

    /**
     * Must run after setContentView, since it looks up size_cardview in the inflated layout. The
     * radius and all four margins are zeroed, and requestLayout makes the new margins take effect.
     */
    public void styleCardView() {
        int cardViewMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        int cardViewPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        View cardView = this.findViewById(R.id.size_cardview);
        ((CardView) cardView).setRadius(0);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        cardView.requestLayout();

    }

    /**
     * Order matters: summaries and locking come first, and the seek ranges and the reset handler's
     * lookups rely on the preferences still being present, because the removals at the end would
     * make findPreference return null for preferences in removed categories.
     */
    public void setupPreferences() {
        addPreferencesFromResource(R.xml.settings_size);

        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
            setSummaries(getPreferenceScreen().getPreference(i));
        }
        if (!isPurchased()) {
            lockPreferences();
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);

        int width = screenSize.x;
        int height = screenSize.y;

        // The seek ranges scale with the shorter screen side so they stay usable in either
        // orientation. On a 1080x2400 screen, the short side is 1080, so the X offset runs -540..540
        // and the X size runs -216..360.
        int shortSide = (width > height) ? height : width;
        // Java integer division truncates toward zero, so an odd side of 1081 still gives
        // -540..540 for the X offset.
        int negShortSide = -shortSide;

        ((SeekBarPreferenceManual) findPreference("seekGlowOffX")).setRange(negShortSide / 2, shortSide / 2);
        ((SeekBarPreferenceManual) findPreference("seekGlowOffY")).setRange(negShortSide / 3, shortSide / 3);
        ((SeekBarPreferenceManual) findPreference("seekGlowSizeX")).setRange(negShortSide / 5, shortSide / 3);
        ((SeekBarPreferenceManual) findPreference("seekGlowSizeY")).setRange(negShortSide / 5, shortSide / 2);
        ((SeekBarPreferenceManual) findPreference("seekGlowYFinger")).setRange(negShortSide / 2, shortSide / 2);

        Preference framePreference = this.getPreferenceManager().findPreference("prefTestFrame");
        if (framePreference != null) {
            // Requests a fresh preview and returns true to mark the click as handled.
            framePreference.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(android.preference.Preference preference) {
                    resetEdgeLighting();
                    return true;
                }
            });
        }

        // Resets only the two offsets and the two sizes; seekGlowYFinger keeps its value. The
        // widgets are zeroed first so the screen shows 0 at once, then the four keys are written
        // with apply, which saves asynchronously.
        Preference preference = this.getPreferenceManager().findPreference("reset");
        if (preference != null) {
            preference.setOnPreferenceClickListener(new android.preference.Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(android.preference.Preference preference) {
                    ((SeekBarPreferenceManual) findPreference("seekGlowOffX")).resetToZero();
                    ((SeekBarPreferenceManual) findPreference("seekGlowOffY")).resetToZero();
                    ((SeekBarPreferenceManual) findPreference("seekGlowSizeX")).resetToZero();
                    ((SeekBarPreferenceManual) findPreference("seekGlowSizeY")).resetToZero();
                    prefsEditor.putInt("seekGlowOffX", 0);
                    prefsEditor.putInt("seekGlowOffY", 0);
                    prefsEditor.putInt("seekGlowSizeX", 0);
                    prefsEditor.putInt("seekGlowSizeY", 0);
                    prefsEditor.apply();
                    return true;
                }
            });
        }
        // Set before the cutout check below, which may remove "tune" entirely.
        findPreference("tune").setTitle(getString(R.string.category_tune_and_size) + " - " + getString(R.string.category_tune));

        // Both dot flags default to false, so the dot category is shown only when one of them has
        // been stored as true.
        if (!prefs.getBoolean("prefStyleDot", false) && !prefs.getBoolean("prefStyleDotLock", false)) {
            CustomCategory dot = (CustomCategory) findPreference("dot");
            getPreferenceScreen().removePreference(dot);
        }

        // The cutout flags default to true, so cam and tune stay unless both have been stored as
        // false; removing cam also removes the tune category.
        if (!prefs.getBoolean("prefStyleCutout", true) && !prefs.getBoolean("prefStyleCutoutLock", true)) {
            CustomCategory cam = (CustomCategory) findPreference("cam");
            getPreferenceScreen().removePreference(cam);
            getPreferenceScreen().removePreference(this.findPreference("tune"));
        }

        // Only the lock flag decides here; a missing value hides the finger category.
        if (!prefs.getBoolean("prefStyleFingerLock", false)) {
            CustomCategory finger = (CustomCategory) findPreference("finger");
            getPreferenceScreen().removePreference(finger);
        }

        // Each side defaults to on, so a fresh install shows all four edges.
        boolean pos1 = prefs.getBoolean("prefStyleEdgePosTop", true);
        boolean pos2 = prefs.getBoolean("prefStyleEdgePosBottom", true);
        boolean pos3 = prefs.getBoolean("prefStyleEdgePosLeft", true);
        boolean pos4 = prefs.getBoolean("prefStyleEdgePosRight", true);
        // The edge category is hidden when neither edge flag is on. When it is shown but any one
        // of the four sides is off, the full-screen scale slider is removed from it.
        if ((!prefs.getBoolean("prefStyleEdge", false) && !prefs.getBoolean("prefStyleEdgeLock", false))) {
            CustomCategory edge = (CustomCategory) findPreference("edge");
            getPreferenceScreen().removePreference(edge);
        } else {
            if (!pos1 || !pos2 || !pos3 || !pos4) {
                if ((prefs.getBoolean("prefStyleEdge", false) || prefs.getBoolean("prefStyleEdgeLock", false))) {
                    CustomCategory edge = (CustomCategory) findPreference("edge");
                    edge.removePreference(findPreference("seekGlowScaleScreen"));
                }
            }
        }
    }

    /**
     * Only delegates to the superclass; no request code is handled here.
     */
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * setContentView must come before styleCardView, and prefs must be loaded before
     * setupPreferences, since both depend on them.
     */
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_size);
        getWindow().setNavigationBarColor(getColor(R.color.colorPrimary));
        getWindow().setStatusBarColor(getColor(R.color.colorPrimaryDark));
        getActionBar().setBackgroundDrawable(new ColorDrawable(getColor(R.color.colorPrimary)));

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        context = this;
        setupPreferences();
        styleCardView();
        notificationManager = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        int val = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());

        final ListView listView = getListView();
        if (listView != null) {
            listView.setDivider(getResources().getDrawable(R.drawable.ic_adv_line));

            // Movement allowed before a touch stops counting as a tap: 10 dp, which is 30 px on a
            // screen with density 3.0.
            final int touchSlop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

            // Taps on locked preferences open the purchase prompt
            listView.setOnTouchListener(new View.OnTouchListener() {
                // Per-gesture state: the down position and whether the finger has stayed within
                // the slop since ACTION_DOWN.
                private float downX;
                private float downY;
                private boolean isTap = true;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A down starts a new gesture and records its start; a move beyond the slop or
                    // a cancel clears isTap, so scrolls never count as taps.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        isTap = true;
                        downX = event.getX();
                        downY = event.getY();
                    } else if (event.getAction() == MotionEvent.ACTION_UP && isTap) {
                        // The release point is mapped to a list row and its Preference, using the
                        // release coordinates rather than the down ones.
                        int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
                        Preference preference = (Preference) listView.getAdapter().getItem(position);
                        if (preference != null) {
                            // All three checks must pass: disabled entries outside lockedPrefKeys,
                            // or any entry once purchased, are ignored.
                            if (!preference.isEnabled()) {
                                if (!isPurchased()) {
                                    if (lockedPrefKeys.contains(preference.getKey())) {
                                        AodUtils.openSettings(SettingsEdgeLightingSize.this, context, preference.getTitle().toString(), false);
                                    }
                                }
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (Math.abs(event.getY() - downY) > touchSlop || Math.abs(event.getX() - downX) > touchSlop) {
                            isTap = false;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        isTap = false;
                    }
                    // Returning false lets the list keep handling scrolling and normal clicks.
                    return false;
                }
            });
        }
    }

    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The action-bar up arrow closes this screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregistering here pairs with the registration in onResume, so background changes do not
     * trigger previews.
     */
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        MyApp.hideNotifications();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a single denied result unchecks the matching switch; an empty result array leaves
        // both switches as they are.
        if (requestCode == callPermissionRequestCode) {
            if ((grantResults.length == 1) && (grantResults[0] != PackageManager.PERMISSION_GRANTED))
                uncheckSwitch("prefCallDisable");
        } else {
            if (requestCode == acceptCallRequestCode) {
                if ((grantResults.length == 1) && (grantResults[0] != PackageManager.PERMISSION_GRANTED))
                    uncheckSwitch("prefAcceptCall");
            }
        }
    }

    /**
     * Listening starts here and stops in onPause; a preview is requested each time the screen
     * returns.
     */
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        resetEdgeLighting();
    }

    public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences, String prefKey) {
        if (prefKey.equals("prefGlowScreenDefaultColor") || prefKey.equals("seekGlowSpeedNew") || prefKey.equals("prefGlowScreenColor") || prefKey.equals("seekGlowEdge")) {

        }
        // The first matching substring wins, checked case-sensitively in this order:
        // "prefGlowScreenColor" contains "Screen" and gives 3, a key with both "Dot" and "Screen"
        // gives 2, and "seekGlowOffX" matches none and requests no preview.
        int previewMode = 0;

        if (prefKey.contains("Cam")) {
            previewMode = 1;
        } else if (prefKey.contains("Dot")) {
            previewMode = 2;
        } else if (prefKey.contains("Screen")) {
            previewMode = 3;
        } else if (prefKey.contains("Finger")) {
            previewMode = 4;
        }
        if (previewMode != 0) {
            MyApp.requestPreview(previewMode);
        }

        // findPreference returns null for keys not on this screen, and updateSummary ignores null
        // and non-list preferences.
        updateSummary(findPreference(prefKey));
    }
}
