/*
 * Runs a settings screen for choosing an edge-lighting animation, where the animation checkboxes
 * act as a single-choice group. onCreate loads the preferences from XML and fills in list
 * summaries, and unless the "100" flag is set it locks the entries in lockedPrefKeys. Between
 * onResume and onPause the activity listens for preference changes: turning on any "prefAnim" key
 * unchecks the other animations and restarts the preview through MyApp. For the two mid animations
 * it also asks for a vertical position, and if every listed animation ends up off, Pulse is
 * checked again. A touch listener on the list turns taps on locked, disabled entries into a call
 * to AodUtils.openSettings.
 */
package com.talvovex.notificationlightled;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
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
import android.widget.ListView;

import androidx.cardview.widget.CardView;

import app.aod.AodUtils;

import com.talvovex.notificationlightled.customclass.CustomCheckBoxPreference;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings("deprecation")
public class SettingsEdgeLightingAnim extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Assigned to this in onCreate; the dialog builder, the timer and the touch listener read it,
     * so it is null before onCreate runs.
     */
    private Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    NotificationManager notificationManager;
    final Handler handler = new Handler();
    private static final int sdkLevel = Build.VERSION.SDK_INT;

    String appPackage = SettingsEdgeLightingAnim.class.getPackage().getName();

    public static final String packageName = SettingsEdgeLightingAnim.class.getPackage().getName();
    public static final String proPackageName = packageName + ".pro";

    /**
     * Raw list of keys that are disabled when not unlocked; the touch listener also checks it to
     * decide whether a tap on a disabled entry opens the prompt.
     */
    List lockedPrefKeys= Arrays.asList(
            "prefGlowScreenColor",
            "prefAnimZoomRing",
            "prefAnimZoom",
            "seekGlowTimeout",
            "prefAnimMidEco",
            "prefAnimMid",
            "prefAnimSwirl",
            "prefAnimHeart",
            "prefAnimFlash",
            "prefAnimShimmer",
            "prefAnimSwirlSplit",
            "prefAnimOnOff",
            "prefAnimShot",
            "prefAnimBeat"
    );

    /**
     * These two codes are compared in onRequestPermissionsResult to choose which switch to uncheck
     * when the permission is denied.
     */
    int callDisableRequestCode = 4422;
    int acceptCallRequestCode = 4433;

    /**
     * Polls every 200 ms for up to 60 s and relaunches the screen as soon as the overlay service
     * reports running, cancelling itself so the relaunch happens once; if the service never
     * starts, onFinish relaunches anyway.
     */
    CountDownTimer restartTimer = new CountDownTimer(60000, 200) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (AodUtils.isOverlayServiceRunning(context)){
                restartActivity();
                cancel();
            }
        }
        @Override
        public void onFinish() {
            restartActivity();
        }
    };

    @SuppressWarnings("deprecation")
    private void checkMatchingPreference(Preference pref,String input)
    {
        if (pref instanceof PreferenceCategory)
        {
            PreferenceCategory cat = (PreferenceCategory) pref;
            for (int i = 0; i < cat.getPreferenceCount(); i++)
                checkMatchingPreference(cat.getPreference(i),input);
        }
        else {
            if (pref.getKey().equals(input)) {
                setAnimChecked(pref,true);
            } else {
                setAnimChecked(pref,false);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void updateSummaries(Preference pref)
    {
        if (pref instanceof PreferenceCategory)
        {
            PreferenceCategory cat = (PreferenceCategory) pref;
            for (int i = 0; i < cat.getPreferenceCount(); i++)
                updateSummaries(cat.getPreference(i));
        }
        else updateSummary(pref);
    }

    @SuppressWarnings("deprecation")
    private void updateSummary(Preference pref)
    {
        // Only list preferences change; every other type, and a null from findPreference, fails
        // the instanceof test and is left as is.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            // An unset value reads as "1". The value "h_11" shows the label of the app whose
            // package is stored under the key plus "_pkg"; for example key "x" with "x_pkg"
            // holding an installed package shows that app's name, while an unknown package gives
            // an empty summary.
            String value = prefs.getString(pref.getKey(),"1");
            if(value.equals("h_11")){
                pref.setSummary(getAppLabel(prefs.getString(pref.getKey() + "_pkg","")));
            }else{
                pref.setSummary(listPref.getEntry());
            }
        }

    }

    // Relaunches this screen
    public void restartActivity() {
        Intent i = new Intent(context,SettingsEdgeLightingAnim.class);
        // SINGLE_TOP together with CLEAR_TOP makes an existing instance on top of the task receive
        // the intent instead of a new copy being stacked.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    public void showMidVertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.prefAnimMidHeightPref);
        // Item 0 is preselected when prefAnimMidVert is true, which is also the default, and item
        // 1 otherwise. Each choice is saved at once as which == 0.
        builder.setSingleChoiceItems(new String[]{getString(R.string.select_at_center),
                        getString(R.string.select_at_bottom)},
                prefs.getBoolean("prefAnimMidVert",true) ? 0:1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefsEditor.putBoolean("prefAnimMidVert",which == 0);
                        prefsEditor.apply();
                    }
                });

        // The OK button only closes the dialog, because the choice was already saved when it was
        // tapped.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final Dialog dlg = builder.create();
        // Touching outside does not close the dialog, so the user has to confirm with OK.
        dlg.setCanceledOnTouchOutside(false);
        dlg.getWindow().setWindowAnimations(R.style.dialog_modal_in_out);
        dlg.getWindow().getDecorView().setBackgroundResource(R.drawable.dialog_background);

        dlg.show();
    }

    public void disableLockedPrefs(){
        // Seek bars and custom checkboxes get a full locked layout with a lock icon, while other
        // types only get the pro widget. Because disabled entries receive no clicks, the list's
        // touch listener handles taps on them.
        for (String key: (List<String>)lockedPrefKeys
        ) {
            Preference pref = findPreference(key);
            if(pref != null){
                pref.setEnabled(false);
                if (pref instanceof SeekBarPreference) {
                    pref.setLayoutResource(R.layout.custom_preference_seek_locked);
                    pref.setIcon(R.drawable.vector_lock_24dp);
                }else if (pref instanceof CustomCheckBoxPreference) {
                    pref.setLayoutResource(R.layout.custom_preference_check_locked);
                    pref.setIcon(R.drawable.vector_lock_24dp);
                }else{
                    pref.setWidgetLayoutResource(R.layout.custom_preference_pro);
                }
            }
        }
    }

    /**
     * Returns an empty string when the package is not installed; the exception is only printed.
     */
    public String getAppLabel(String pkg){
        String label = "";
        final PackageManager pm = getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            label = pm.getApplicationLabel(ai).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return label;
    }

    @SuppressWarnings("deprecation")
    public Boolean isProUnlocked(){
        return prefs.getBoolean("100",false);
    }

    @SuppressWarnings("deprecation")
    public void setCheckedPref(String key,boolean checked){
        // A key that is not on this screen yields null and is skipped. Both the checkbox state and
        // the radio look are set so they stay in step.
        CustomCheckBoxPreference pref = ((CustomCheckBoxPreference)findPreference(key));
        if(pref != null) {
            pref.setChecked(checked);
            pref.setRadioChecked(checked);
        }
    }

    @SuppressWarnings("deprecation")
    public void uncheckSwitch(String key){((SwitchPreference)findPreference(key)).setChecked(false);}

    @SuppressWarnings("deprecation")
    public void setAnimChecked(Preference pref, boolean checked){
        // Limited to custom checkboxes whose key contains "prefAnim", so other entries are never
        // touched by the single-choice logic.
        if(pref instanceof CustomCheckBoxPreference && pref.getKey().contains("prefAnim")){
            ((CustomCheckBoxPreference)pref).setChecked(checked);
            ((CustomCheckBoxPreference)pref).setRadioChecked(checked);
        }
    }

    @SuppressWarnings("deprecation")
    public void refreshAnimation() {
        // Called on resume, from the preview button and after changes that affect the look, so the
        // preview always matches the stored settings.
        MyApp.requestPreview(-1);
    }

    @SuppressWarnings("deprecation")
    public void resetCardLayout() {
        int cardMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        int elevation = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        CardView card = findViewById(R.id.card_view);
        // The card loses its rounded corners and margins so it sits flush with the screen;
        // requestLayout applies the changed margins.
        card.setRadius(0);

        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) card.getLayoutParams();
        p.setMargins(0, 0, 0, 0);
        card.requestLayout();
    }
    @SuppressWarnings("deprecation")
    public void updateAnimSelection (String input) {
        // Walks the top-level entries; categories are expanded by checkMatchingPreference.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            checkMatchingPreference(getPreferenceScreen().getPreference(i),input);
        }
    }

    @SuppressWarnings("deprecation")
    public void initPreferences(){

        // Must run first, because findPreference and getPreferenceScreen below only see entries
        // after the XML is loaded.
        addPreferencesFromResource(R.xml.settings_anim);

        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++)
        {
            updateSummaries(getPreferenceScreen().getPreference(i));
        }

        if(!isProUnlocked()){
            disableLockedPrefs();
        }

        final Preference previewButton = getPreferenceManager().findPreference("prefTestFrame");
        if (previewButton != null) {
            previewButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    refreshAnimation();
                    return true;
                }
            });
        }

        Preference animEcoButton = findPreference("animeco");
        // The title joins two strings with a single space.
        animEcoButton.setTitle(getString(R.string.prefEntertainerModeVert) + " " + getString(R.string.prefEntertainerModeVertText));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_settings_anim);
        getWindow().setNavigationBarColor(getColor(R.color.dark4));
        getWindow().setStatusBarColor(getColor(R.color.dark5));
        getActionBar().setBackgroundDrawable(new ColorDrawable(getColor(R.color.dark4)));
        // prefs and context are set before initPreferences, because updateSummary and
        // isProUnlocked read prefs.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.prefsEditor = prefs.edit();
        context = this;

        initPreferences();
        resetCardLayout();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        int marginDps = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25,
                getResources().getDisplayMetrics());

        final ListView listView = getListView();
        if (listView != null) {
            listView.setDivider(getResources().getDrawable(R.drawable.divider));
            // Converts 10 dp to pixels; at a density of 2 the slop is 20 px.
            final int touchSlop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            // A tap on a locked entry (finger not moved past the slop) opens the locked-feature prompt
            listView.setOnTouchListener(new View.OnTouchListener() {
                // Reset on every ACTION_DOWN, so each gesture starts out as a possible tap.
                boolean tapPending = true;
                float startX;
                float startY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        tapPending = true;
                        startX = event.getX();
                        startY = event.getY();
                    } else if (event.getAction() == MotionEvent.ACTION_UP && tapPending) {
                        int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
                        final Preference preference = (Preference) listView.getAdapter().getItem(position);
                        // The prompt opens only for an entry that is disabled, on a screen that is
                        // not unlocked, and whose key is in lockedPrefKeys.
                        if (preference != null && !preference.isEnabled() && !isProUnlocked() && lockedPrefKeys.contains(preference.getKey())) {
                            AodUtils.openSettings(SettingsEdgeLightingAnim.this, context, preference.getTitle().toString(), false);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Movement beyond the slop on either axis turns the gesture into a scroll;
                        // at a 20 px slop, a finger that moves 25 px down produces no prompt.
                        if (Math.abs(event.getY() - startY) > touchSlop || Math.abs(event.getX() - startX) > touchSlop)
                            tapPending = false;
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        tapPending = false;
                    }
                    // Returns false so the list still scrolls and handles the touch normally.
                    return false;
                }
            });
        }
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @SuppressWarnings("deprecation")
    public void onPause() {
        super.onPause();
        // Change events are handled only while the screen is in front, and the preview is stopped
        // when it leaves.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        MyApp.hideNotifications();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == callDisableRequestCode){
            // Only a result with exactly one denied grant unchecks the switch; other results leave
            // it on.
            if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED){
                uncheckSwitch("prefCallDisable");
            }
        }else if (requestCode == acceptCallRequestCode){
            if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED){
                uncheckSwitch("prefAcceptCall");
            }
        }
    }

    @SuppressWarnings("deprecation")
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        refreshAnimation();
    }

    public void onSharedPreferenceChanged(SharedPreferences prefs, final String key) {
        // Tested before the general "prefAnim" branch, because this key also contains "prefAnim"
        // and would otherwise be treated as an animation choice.
        if (key.equals("prefAnimMidVert")) {
            refreshAnimation();
        }else if (key.contains("prefAnim")){
            // Only turning an animation on updates the selection. Turning one off only reaches the
            // fallback check below.
            if(this.prefs.getBoolean(key,false)){
                updateAnimSelection(key);
                refreshAnimation();
                // Both mid animations can be drawn at the center or the bottom, so choosing either
                // one asks for the position.
                if(key.equals("prefAnimMid") || key.equals("prefAnimMidEco")) {
                    showMidVertDialog();
                }
            }
            // Keeps at least one listed animation active: if all of these keys read false, Pulse
            // is checked again through its preference.
            if (
                    !this.prefs.getBoolean("prefAnimPulse",false) &&
                            !this.prefs.getBoolean("prefAnimRotate",false) &&
                            !this.prefs.getBoolean("prefAnimSwirl",false) &&
                            !this.prefs.getBoolean("prefAnimSwirlSplit",false) &&
                            !this.prefs.getBoolean("prefAnimStatic",false) &&
                            !this.prefs.getBoolean("prefAnimGravity",false) &&
                            !this.prefs.getBoolean("prefAnimFlash",false) &&
                            !this.prefs.getBoolean("prefAnimOnOff",false) &&
                            !this.prefs.getBoolean("prefAnimMid",false) &&
                            !this.prefs.getBoolean("prefAnimMidEco",false) &&
                            !this.prefs.getBoolean("prefAnimShot",false) &&
                            !this.prefs.getBoolean("prefAnimBeat",false) &&
                            !this.prefs.getBoolean("prefAnimZoom",false) &&
                            !this.prefs.getBoolean("prefAnimZoomRing",false) &&
                            !this.prefs.getBoolean("prefAnimShimmer",false)
            )
            {
                setCheckedPref("prefAnimPulse",true);
            }

        } else if (key.equals("prefGlowScreenDefaultColor") || key.equals("seekGlowSpeedNew") || key.equals("prefGlowScreenColor") || key.equals("seekGlowEdge")) {
            refreshAnimation();
        }
        // Runs for every key; a key with no entry on this screen gives null, which updateSummary
        // ignores.
        updateSummary(findPreference(key));
    }
}
