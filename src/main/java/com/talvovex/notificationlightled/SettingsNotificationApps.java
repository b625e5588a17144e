/*
 * Shows a list of launcher apps or battery events. Depending on intent extras, the user either
 * checks entries or gives each entry a glow color. onCreate reads the extras (preference key,
 * ColorMode, BatteryMode, TutMode) and installs the adapter. loadApps then builds the rows, hands
 * them to the adapter on the UI thread and re-checks the rows stored under the key. onPause writes
 * the checked rows back as a "|"-joined string. The selectionSaved flag is shared state: toggling
 * rows clears it, and restoring or saving sets it, so only changed selections are written. Color
 * mode reloads on every onResume, while the other modes load once in onCreate.
 */
package com.talvovex.notificationlightled;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.aod.AodUtils;

import com.talvovex.notificationlightled.customclass.colorpicker.ColorPickerCallbacks;
import com.talvovex.notificationlightled.customclass.colorpicker.ColorPickerDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsNotificationApps extends ListActivity implements MenuItem.OnMenuItemClickListener {
    /**
     * Derived from this class's own Java package, with proPackage adding a ".pro" suffix to it.
     */
    public static final String packageName = SettingsNotificationApps.class.getPackage().getName(),
    proPackage = packageName + ".pro";
    
    private AppAdapter adapter;
    /**
     * items is rebuilt from scratch by each loadApps call and then copied wholesale into the
     * adapter.
     */
    private ArrayList cachedItems = null, items = null;
    private PackageManager packageManager;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    
    Boolean noneChecked = true;
    /**
     * selectionSaved false means the check marks on screen differ from the stored string, and only
     * then does saveSelection write.
     */
    boolean colorMode = false, tutorialMode = false, batteryMode = false, selectionSaved;
    /**
     * Tokens parsed from the stored string; a missing key yields the single token "none", and an
     * empty stored string yields one empty token.
     */
    List selectedPackages;
    String prefKey;
    int viewMode;
    
    /**
     * Clearing selectionSaved makes the next onPause persist the new all-checked state.
     */
    private void checkAll() {
        for (int i = 0; i < getListView().getCount(); i++) {
            getListView().setItemChecked(i, true);
        }
        selectionSaved = false;
    }
    
    private void uncheckAll() {
        for (int i = 0; i < getListView().getCount(); i++) {
            getListView().setItemChecked(i, false);
        }
        selectionSaved = false;
    }
    
    private void loadSelectedPackages() {
        selectedPackages = new ArrayList();
        // split takes a regex, so the pipe must be escaped; "com.a|com.b" becomes [com.a, com.b].
        for (String packageName : prefs.getString(prefKey, "none").split("\\|")) {
            selectedPackages.add(packageName);
        }
    }
    
    private void loadApps() {
        items = new ArrayList<AppItem>();
        loadSelectedPackages();
        // Battery mode skips the package query and lists only the three battery rows from
        // addSpecialItems.
        if (batteryMode) {
            // Adapter changes must happen on the UI thread; since loadApps is called from onCreate
            // or onResume, runOnUiThread runs the block at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addSpecialItems();
                    adapter.clear();
                    adapter.addAll(items);
                    restoreChecked();
                }
            });
        } else {
            try {
                Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // Every activity in the launcher category is listed, sorted by display label, so
                // an app with several launcher activities yields several rows.
                final List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(mainIntent, 0);
                Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(packageManager));

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This first pass adds the selected apps, so stored entries lead the list
                        // in label order.
                        for (ResolveInfo resolveInfo : resolveInfos) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            if (selectedPackages.contains(packageName)) {
                                items.add(new AppItem(resolveInfo.loadLabel(packageManager).toString(), packageName, resolveInfo.loadIcon(packageManager), getGlowColor(packageName)));
                                // In color mode WhatsApp gets extra rows for groups and silent
                                // notifications, each keyed by a suffixed package name so it gets
                                // its own color preference; each row is added unless its channel
                                // preference is false.
                                if (colorMode && packageName.equals("com.whatsapp")) {
                                    if (prefs.getBoolean("prefChannelGroup_com.whatsapp", true)) {
                                        items.add(new AppItem(resolveInfo.loadLabel(packageManager).toString() + " " + getString(R.string.settingsGroups), "com.whatsapp_group", resolveInfo.loadIcon(packageManager), getGlowColor("com.whatsapp_group")));
                                    }
                                    if (prefs.getBoolean("prefChannelSilent_com.whatsapp", true)) {
                                        items.add(new AppItem(resolveInfo.loadLabel(packageManager).toString() + " " + getString(R.string.categorySilent), "com.whatsapp_silent", resolveInfo.loadIcon(packageManager), getGlowColor("com.whatsapp_silent")));
                                    }
                                }
                            }
                        }
                        // Only the non-color list appends the unselected apps; color mode shows
                        // just the selected ones.
                        if (!colorMode) {
                            for (ResolveInfo resolveInfo : resolveInfos) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                if (!selectedPackages.contains(packageName)) {
                                    items.add(new AppItem(resolveInfo.loadLabel(packageManager).toString(), packageName, resolveInfo.loadIcon(packageManager), getGlowColor(packageName)));
                                }
                            }
                        }
                        adapter.clear();
                        adapter.addAll(items);
                        // Runs after addAll because it reads rows back from the list adapter.
                        restoreChecked();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Only sets checks to true for rows whose key is in selectedPackages and never clears any,
     * then marks the view as matching storage.
     */
    private void restoreChecked() {
        int count = getListAdapter().getCount();
        for (int i = 0; i < count; i++) {
            AppItem app = (AppItem) getListAdapter().getItem(i);
            if (selectedPackages.contains(app.packageName)) {
                getListView().setItemChecked(i, true);
            }
        }
        selectionSaved = true;
    }
    
    private void saveSelection() {
        // Color mode hides the checkboxes, so its list never overwrites the stored selection.
        if (!selectionSaved && !colorMode) {
            StringBuilder selected = new StringBuilder("");
            int count = getListView().getCount();
            // Checked rows are joined in list order; rows 0 and 2 holding com.a and com.c give
            // "com.a|com.c", and no checked rows store an empty string.
            for (int i = 0; i < count; i++) {
                if (getListView().isItemChecked(i)) {
                    AppItem item = (AppItem) getListView().getItemAtPosition(i);
                    if (selected.length() > 0) {
                        selected.append("|");
                    }
                    selected.append(item.packageName);
                }
            }
            prefsEditor.putString(prefKey, selected.toString());
            // commit writes synchronously, so the value is on disk before the activity goes
            // further into the background.
            prefsEditor.commit();
            selectionSaved = true;
        }
    }
    
    /**
     * Builds three battery rows keyed by AodUtils action strings; without the pro unlock all three
     * show the pro icon instead. In color mode only selected rows are inserted, each at index 0,
     * so with all three selected the order ends as low battery, charging, full charge. Otherwise
     * they are appended as full charge, charging, low battery.
     */
    public void addSpecialItems() {
        int chargingIcon = R.drawable.ic_charging, fullChargingIcon = R.drawable.ic_fullbattery, lowBatteryIcon = R.drawable.ic_batterylow;
        if (!isProUnlocked()) {
            lowBatteryIcon = chargingIcon = fullChargingIcon = R.drawable.ic_pro;
        }
        final AppItem chargingItem = new AppItem(getString(R.string.settingsBatteryCharging), AodUtils.chargingAction, getDrawable(chargingIcon), getGlowColor(AodUtils.chargingAction));
        final AppItem fullChargingItem = new AppItem(getString(R.string.settingsBatteryCharged), AodUtils.fullChargingAction, getDrawable(fullChargingIcon), getGlowColor(AodUtils.fullChargingAction));
        final AppItem lowBatteryItem = new AppItem(getString(R.string.settingsAlarmLowBattery) + " (15%)", AodUtils.lowBatteryAction, getDrawable(lowBatteryIcon), getGlowColor(AodUtils.lowBatteryAction));
        if (colorMode && selectedPackages.contains(AodUtils.fullChargingAction)) {
            items.add(0, fullChargingItem);
        } else if (!colorMode) {
            items.add(fullChargingItem);
        }
        if (colorMode && selectedPackages.contains(AodUtils.chargingAction)) {
            items.add(0, chargingItem);
        } else if (!colorMode) {
            items.add(chargingItem);
        }
        if (colorMode && selectedPackages.contains(AodUtils.lowBatteryAction)) {
            items.add(0, lowBatteryItem);
        } else if (!colorMode) {
            items.add(lowBatteryItem);
        }
    }
    
    /**
     * In color mode a per-key override "prefGlowScreenDefaultColor_<key>" wins over the shared
     * default color, which itself falls back to R.color.defaultColor; outside color mode every row
     * gets 0.
     */
    public int getGlowColor(String packageName) {
        if (colorMode) {
            int glowColor = prefs.getInt("prefGlowScreenDefaultColor", getColor(R.color.defaultColor));
            if (prefs.contains("prefGlowScreenDefaultColor_" + packageName)) {
                glowColor = prefs.getInt("prefGlowScreenDefaultColor_" + packageName, getColor(R.color.defaultColor));
            }
            return glowColor;
        }
        return 0;
    }
    
    // The pro unlock state is stored under the preference key "100"
    public Boolean isProUnlocked() {
        return prefs.getBoolean("100", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, hence before super.onCreate
        // and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        // Preference key under which the "|"-joined selection is read and written.
        prefKey = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        colorMode = getIntent().getBooleanExtra("ColorMode", false);
        batteryMode = getIntent().getBooleanExtra("BatteryMode", false);
        tutorialMode = getIntent().getBooleanExtra("TutMode", false);
        if (colorMode) {
            setTitle(getString(R.string.apps));
            setContentView(R.layout.listview_notificationapps_color);
            // Battery color mode overrides the title set just above.
            if (batteryMode) {
                setTitle(getString(R.string.allAppsColors));
            }
        } else {
            setTitle(getString(R.string.pref_led_apps_off));
            setContentView(R.layout.listview_notificationapps);
        }
        viewMode = 2;
        getListView().setDivider(getResources().getDrawable(R.drawable.solid_line));
        packageManager = getPackageManager();
        adapter = new AppAdapter(this, R.layout.listview_notificationapps_item);
        adapter.setNotifyOnChange(true);
        setListAdapter(adapter);
        // Color mode defers loading to onResume, so colors are re-read each time the screen
        // returns to the front.
        if (!colorMode) {
            loadApps();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu item id 0 is the select-all toggle handled in onMenuItemClick; color mode has no
        // checkboxes, so it gets no item.
        if (!colorMode) {
            menu.add(0, 0, 0, getString(R.string.selectAll)).setOnMenuItemClickListener(this).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean returnValue = super.onMenuItemSelected(featureId, item);
        // The action bar's up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            returnValue = true;
        }
        return returnValue;
    }
    
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                // The toggle checks everything only when nothing is checked; with 1 of 10 rows
                // checked it unchecks all instead.
                noneChecked = getListView().getCheckedItemCount() == 0;
                if (!colorMode) {
                    if (noneChecked) {
                        checkAll();
                    } else {
                        uncheckAll();
                    }
                }
                return true;
        }
        return false;
    }
    
    @Override
    public void onPause() {        
        super.onPause();
        // Saving on pause persists the selection on every exit path, including back and home.
        saveSelection();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (colorMode) {
            loadApps();
        }
    }
    
    /**
     * packageName is either a real package, a suffixed WhatsApp key or a battery action string; it
     * serves both as the selection token and as the color preference suffix.
     */
    public class AppItem {
        public String label, packageName;
        public Drawable icon;
        public int glowColor;

        public AppItem(String label, String packageName, Drawable icon, int glowColor) {
            this.label = label;
            this.packageName = packageName;
            this.icon = icon;
            this.glowColor = glowColor;
        }
    }
    
    /**
     * Set to the activity by the AppAdapter constructor and used when opening settings or
     * SettingsApps.
     */
    Context context;
    
    class AppAdapter extends ArrayAdapter<AppItem> {
        private final LayoutInflater inflater;

       public AppAdapter(Context context, int resId) {
            super(context, resId);
            inflater = LayoutInflater.from(context);
            SettingsNotificationApps.this.context = context;
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they hold only while the list contents stay unchanged.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final AppItem item = getItem(position);
            final View row;
            // Recycles convertView when the list offers one, inflating a new row only otherwise.
            if (convertView == null) {
                row = inflater.inflate(R.layout.listview_notificationapps_item, parent, false);
            } else {
                row = convertView;
            }
            final ImageView glowIcon = (ImageView) row.findViewById(R.id.appIconGlowColor);
            ImageView colorIcon = (ImageView) row.findViewById(R.id.appIconColor);
            ImageView appIcon = (ImageView) row.findViewById(R.id.appIcon);
            TextView appLabel = (TextView) row.findViewById(R.id.appLabel);
            LinearLayout appNotificationLayout = (LinearLayout) row.findViewById(R.id.appNotificationLayout);
            LinearLayout appCheckBoxLayout = (LinearLayout) row.findViewById(R.id.appCheckBoxLayout);
            LinearLayout appLayout = (LinearLayout) row.findViewById(R.id.appLayout);
            // Color mode hides the checkbox area and tints the glow icon; tutorial mode hides both
            // color icons; the default mode hides only the glow icon.
            if (colorMode) {
                colorIcon.setVisibility(ImageView.GONE);
                appCheckBoxLayout.setVisibility(LinearLayout.GONE);
                glowIcon.setColorFilter(item.glowColor);
            } else if (tutorialMode) {
                colorIcon.setVisibility(ImageView.GONE);
                glowIcon.setVisibility(ImageView.GONE);
            } else {
                glowIcon.setVisibility(ImageView.GONE);
            }
            appIcon.setImageDrawable(item.icon);
            appLabel.setText(item.label);
            appLabel.setTextColor(0xFF737373);
            row.setTag(item.packageName);
            // Battery rows stay locked without the pro unlock: the label is greyed, and a tap goes
            // to AodUtils.openSettings with the row label instead of the normal actions.
            if (!isProUnlocked() && (item.packageName.equals(AodUtils.chargingAction) || item.packageName.equals(AodUtils.fullChargingAction) || item.packageName.equals(AodUtils.lowBatteryAction))) {
                appLabel.setTextColor(0xFFAFAFAF);
                appLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AodUtils.openSettings(SettingsNotificationApps.this, context, item.label, false);
                    }
                });
            } else {
                appLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (colorMode) {
                            // Color mode still requires the pro unlock for ordinary app rows
                            // before the picker opens.
                            if (!isProUnlocked()) {
                                AodUtils.openSettings(SettingsNotificationApps.this, context, getString(R.string.apps), false);
                            } else {
                                // The picker opens on the row's current color, using the palette
                                // from R.array.ledColors.
                                ColorPickerDialog colorPickerDialog = ColorPickerDialog.newInstance(
                                        R.string.ledLightColor,
                                        getResources().getIntArray(R.array.ledColors),
                                        item.glowColor,
                                        5,
                                        ColorPickerDialog.SIZE_SMALL,
                                        false,
                                        0, 0
                                );
                                colorPickerDialog.setColorChangeCallback(new ColorPickerCallbacks.ColorChangeCallback() {
                                    @Override
                                    public void onColorChanged(int color, boolean newSelection) {
                                        // The new color is stored as a per-key override and
                                        // applied to the row and its icon at once, without
                                        // reloading the list.
                                        item.glowColor = color;
                                        prefsEditor.putInt("prefGlowScreenDefaultColor_" + item.packageName, color);
                                        prefsEditor.apply();
                                        glowIcon.setColorFilter(color);
                                    }
                                });
                                colorPickerDialog.show(((Activity) getContext()).getFragmentManager(), null);
                            }
                        } else if (tutorialMode) {
                            // In tutorial mode a tap anywhere on the row flips its check, which
                            // relies on the inflated row being Checkable.
                            getListView().setItemChecked(position, !((Checkable) row).isChecked());
                            selectionSaved = false;
                        } else {
                            // The default mode opens SettingsApps for this row's package, passing
                            // it under EXTRA_TITLE; single-top avoids stacking duplicates.
                            Intent intent =  new Intent(context, SettingsApps.class);
                            intent.putExtra(Intent.EXTRA_TITLE, item.packageName);
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivityForResult(intent, 0);
                        }
                    }
                });
                appLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (colorMode) {
                            // A long press removes the override, so getGlowColor falls back to the
                            // shared default color.
                            prefsEditor.remove("prefGlowScreenDefaultColor_" + item.packageName);
                            prefsEditor.apply();
                            item.glowColor = getGlowColor(item.packageName);
                            glowIcon.setColorFilter(getGlowColor(item.packageName));
                        }
                        return true;
                    }
                });
                appCheckBoxLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Flips the row's check and marks the selection dirty so onPause saves it.
                        getListView().setItemChecked(position, !((Checkable) row).isChecked());
                        selectionSaved = false;
                    }
                });
            }
            return row;
        }
    }
}
