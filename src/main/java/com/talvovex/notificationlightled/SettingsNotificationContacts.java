/*
 * Shows the contact names stored under the preference key from the launching intent's EXTRA_TITLE
 * in a ListActivity. The user can add a name through a dialog, remove one by long-pressing its
 * color dot, and, when the premium flag is set, choose a per-name color. contactItems holds the
 * working list, and the ArrayAdapter is refilled from it with clear() and addAll() after each
 * change. The name list is written back as one '|'-joined string only on pause and only when an
 * edit cleared the saved flag, while colors go to their own per-name keys immediately.
 */
package com.talvovex.notificationlightled;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.aod.AodUtils;
import com.talvovex.notificationlightled.customclass.colorpicker.ColorPickerCallbacks;
import com.talvovex.notificationlightled.customclass.colorpicker.ColorPickerDialog;

import java.util.ArrayList;
import java.util.List;

public class SettingsNotificationContacts extends ListActivity implements MenuItem.OnMenuItemClickListener {
    List savedNames;
    EditText inputField;
    String prefKey;
    /**
     * Assigned in the adapter's constructor, which onCreate runs before the add button can be
     * clicked; the add dialog is built on it.
     */
    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private PackageManager packageManager;
    int type;
    private ContactArrayAdapter adapter;
    String chargingKey = "com.talvovex.notificationlightled.ischarging";
    String fullChargingKey = "com.talvovex.notificationlightled.fullcharging";

    private ArrayList unusedList = null;
    /**
     * Working list the adapter is refilled from; it is null until the first onResume.
     */
    private ArrayList contactItems = null;
    /**
     * Taken from this class's package at class load, with PRO_PACKAGE_NAME appending ".pro" to it.
     */
    public static final String PACKAGE_NAME = com.talvovex.notificationlightled.SettingsNotificationContacts.class.getPackage().getName();
    public static final String PRO_PACKAGE_NAME = PACKAGE_NAME + ".pro";
    Boolean unusedFlag = true;
    /**
     * Read from the intent's "ColorMode" extra in onCreate.
     */
    boolean colorMode = false;

    /**
     * Cleared by add and remove and set after a load or a write; saveContacts writes only while it
     * is false.
     */
    private boolean saved;

    public class ContactItem {
        public String label;
        public String key;
        public Drawable icon;
        public int color;

        public ContactItem(String label, String key, Drawable icon, int color) {
            this.label = label;
            this.key = key;
            this.icon = icon;
            this.color = color;
        }
    }

    /**
     * ArrayAdapter holding the same ContactItem objects as contactItems, with ids equal to
     * positions and declared stable.
     */
    class ContactArrayAdapter extends ArrayAdapter {
        private final LayoutInflater inflater;

        public long getItemId(int position) {
            return position;
        }

        public boolean hasStableIds() {
            return true;
        }

        public ContactArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            inflater = LayoutInflater.from(context);
            SettingsNotificationContacts.this.context = context;
        }

        /**
         * Click handler for a row's color area that keeps the dot view, so a picked color can
         * recolor it without a list refresh.
         */
        private class ContactClickListener implements View.OnClickListener {
            final ImageView colorDot;
            private final SettingsNotificationContacts.ContactArrayAdapter adapter;
            private final ContactItem item;

            private ContactClickListener(final SettingsNotificationContacts.ContactArrayAdapter adapter,
                                         final ContactItem item,
                                         final ImageView colorDot) {
                this.adapter = adapter;
                this.item = item;
                this.colorDot = colorDot;
            }

            @Override
            public void onClick(View v) {
                if (!SettingsNotificationContacts.this.isPremium()) {
                    AodUtils.openSettings(SettingsNotificationContacts.this,
                            SettingsNotificationContacts.this.context,
                            SettingsNotificationContacts.this.getString(R.string.pro_feature_required), false);
                } else {
                    final ColorPickerDialog colors = ColorPickerDialog
                            .newInstance(R.string.default_color, SettingsNotificationContacts.this.
                            getResources().getIntArray(R.array.default_colors), item.color,
                                    5, ColorPickerDialog.SIZE_SMALL, false, 0, 0);
                    colors.setColorChangeCallback(new ColorChangedListener());
                    // The fragment manager comes from the adapter's context, which is the activity
                    // passed in onCreate.
                    colors.show(((Activity) this.adapter.getContext()).getFragmentManager(), null);
                }
            }

            private class ColorChangedListener implements ColorPickerCallbacks.ColorChangeCallback {

                @Override
                public void onColorChanged(int newColor, boolean dismissAction) {

                    // Color changes are written to prefs at once and do not clear saved, since the
                    // name list itself is unchanged.
                    item.color = newColor;
                    SettingsNotificationContacts.this.prefsEditor.putInt(
                            "prefGlowScreenDefaultColor_" + item.key, newColor);
                    SettingsNotificationContacts.this.prefsEditor.apply();
                    colorDot.setColorFilter(newColor);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ContactItem item = (ContactItem) this.getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.notification_contact_item, parent, false);
            }

            ImageView colorDot = (ImageView) convertView.findViewById(R.id.color_dot);
            ImageView checkBox = (ImageView) convertView.findViewById(R.id.checkbox);
            ImageView iconImage = (ImageView) convertView.findViewById(R.id.iconImage);
            TextView nameText = (TextView) convertView.findViewById(R.id.name);
            LinearLayout rowLayout = (LinearLayout) convertView.findViewById(R.id.item_layout);
            LinearLayout checkboxLayout = (LinearLayout) convertView.findViewById(R.id.checkbox_layout);
            LinearLayout colorLayout = (LinearLayout) convertView.findViewById(R.id.color_dot_layout);

            // The checkbox and its container are hidden on every row of this screen.
            checkBox.setVisibility(View.GONE);
            checkboxLayout.setVisibility(View.GONE);
            colorDot.setColorFilter(item.color);


            iconImage.setImageResource(R.drawable.ic_access_time_black_36dp);


            nameText.setText(item.label);
            nameText.setTextColor(0xff737373);
            convertView.setTag(item.key);


            colorLayout.setOnClickListener(new ContactArrayAdapter.ContactClickListener(this, item, colorDot));
            // Long press drops the name's color override and removes the item; ContactItem does
            // not override equals, so remove matches this exact object. The adapter is then
            // refilled, and the list is saved on the next pause.
            colorLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    prefsEditor.remove("prefGlowScreenDefaultColor_" + item.key);
                    prefsEditor.apply();
                    contactItems.remove(item);
                    adapter.clear();
                    adapter.addAll(contactItems);
                    saved = false;
                    return true;
                }
            });
            return convertView;
        }
    }


    // Contact names are stored as one '|'-separated preference value
    private void loadNames() {
        savedNames = new ArrayList<String>();
        String val = prefs.getString(prefKey, "none");
        // A missing key reads as "none", and that value or "" yields no names; otherwise the value
        // is split on a regex-escaped '|', e.g. "Anna|Ben" gives [Anna, Ben].
        if (!val.equals("none") && !TextUtils.isEmpty(val)) {
            String[] names = val.split("\\|");
            for (String name : names) {
                savedNames.add(name);
            }
        }
    }

    /**
     * Replaces contactItems and refills the existing adapter; onResume calls it, so stored changes
     * show up when the screen returns.
     */
    private void loadContacts() {
        contactItems = new ArrayList<ContactItem>();

        loadNames();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final String name : (List<String>) savedNames) {
                    contactItems.add(new ContactItem(name, name, null, getColorFor(name)));
                }
                adapter.clear();
                adapter.addAll(contactItems);

                // Marked saved after the refill, so an untouched screen writes nothing on pause.
                markSaved();
            }
        });
    }

    private void markSaved() {
        saved = true;
    }

    /**
     * Skips the write when nothing changed. Otherwise non-empty keys are joined with '|', so
     * [Anna, Ben] gives "Anna|Ben", and commit() writes synchronously before saved is set.
     */
    private void saveContacts() {
        if (!saved) {
            StringBuilder val = new StringBuilder();
            val.append("");
            int count = contactItems.size();
            for (int p = 0; p < count; p++) {
                ContactItem item = (ContactItem) contactItems.get(p);
                if (!TextUtils.isEmpty(item.key)) {
                    if (val.length() > 0) {
                        val.append("|");
                    }
                    val.append(item.key);
                }
            }
            prefsEditor.putString(prefKey, val.toString());
            prefsEditor.commit();
            saved = true;
        }
    }

    // Per-contact color if set, otherwise the global default color
    public int getColorFor(String key) {
        // Reads the global default first, then contains() lets a stored per-name value win even if
        // it equals that default.
        int color = prefs.getInt("prefGlowScreenDefaultColor", getColor(R.color.pref_default_led_color_value));
        if (prefs.contains("prefGlowScreenDefaultColor_" + key)) {
            color = prefs.getInt("prefGlowScreenDefaultColor_" + key, getColor(R.color.pref_default_led_color_value));
        }
        return color;
    }

    public Boolean isPremium() {
        return prefs.getBoolean("100", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, so it runs ahead of the layout.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_settings_notification_contacts);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();


        prefKey = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        colorMode = getIntent().getBooleanExtra("ColorMode", false);

        type = 2;

        this.getListView().setDivider(getResources().getDrawable(R.drawable.lines));

        TextView colorWarning = (TextView) findViewById(R.id.identifier);
        colorWarning.setText(getString(R.string.ultraOn) + ". " + getString(R.string.pro_feature));

        packageManager = this.getPackageManager();
        // Creating the adapter also sets the context field that the add dialog uses.
        adapter = new ContactArrayAdapter(this, R.layout.notification_contact_item);
        // With notify-on-change on, clear() and addAll() refresh the list view themselves.
        adapter.setNotifyOnChange(true);
        setListAdapter(adapter);

        ImageView addButton = (ImageView) findViewById(R.id.addContactButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Contact name:");
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // inputField is reassigned for each dialog before it is shown, so this
                        // reads the text of the dialog currently open.
                        String value = inputField.getText().toString();
                        if (!TextUtils.isEmpty(value)) {
                            // Typed text becomes both label and key; empty input is ignored, and
                            // the dialog closes either way.
                            contactItems.add(new ContactItem(value, value, null, getColorFor(value)));
                            adapter.clear();
                            adapter.addAll(contactItems);
                            adapter.notifyDataSetChanged();
                            saved = false;
                        }
                        dialog.cancel();

                    }
                });
                AlertDialog alert = builder.create();
                inputField = new EditText(context);
                inputField.setMaxLines(1);
                inputField.requestFocus();
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
                inputField.setPadding(padding, padding, padding, padding);
                alert.setView(inputField);
                alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                alert.setCancelable(true);
                alert.setCanceledOnTouchOutside(false);
                alert.getWindow().setWindowAnimations(R.style.AppTheme_Fade);
                alert.getWindow().getDecorView().setBackgroundResource(R.drawable.dialog_layout_bg);

                alert.show();
            }
        });
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Always returns false, leaving menu item clicks unhandled here.
        boolean result = false;

        return result;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Calls the superclass first, then treats the home/up item as finish and reports it
        // handled.
        boolean result = super.onMenuItemSelected(featureId, item);

        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the list only if an add or remove left saved false.
        saveContacts();
    }

    @Override
    public void onResume() {
        super.onResume();

        loadContacts();

    }

}
