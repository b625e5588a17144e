/*
 * Shows an ordered, editable list of contact names for the preference key passed in the launching
 * intent's EXTRA_TITLE. The user can reorder rows by dragging a handle, add a name through a
 * dialog, remove one with a long press, and, when the premium flag is set, pick a color per name.
 * The list lives in contactItems and is stored as one '|'-joined string under prefKey, while each
 * name's color is kept separately under "prefGlowScreenDefaultColor_" plus the name. onCreate must
 * run first to set up prefs, editor and the touch helper. onResume then rebuilds the list and a
 * new adapter from preferences, and adapter edits and onPause write the list back.
 */
package com.talvovex.notificationlightled;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.aod.AodUtils;
import com.talvovex.notificationlightled.customclass.colorpicker.ColorPickerCallbacks;
import com.talvovex.notificationlightled.customclass.colorpicker.ColorPickerDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SettingsNotificationContactOrder extends Activity {
    /**
     * Names parsed from the stored string by loadNames, which loadContacts then turns into one
     * ContactItem each.
     */
    List savedNames;
    RecyclerView recyclerView;
    EditText nameInput;
    /**
     * Preference key holding the joined names, read from the intent in onCreate, so every read and
     * write of the list depends on the caller supplying it.
     */
    String prefKey;
    private Context context;
    SharedPreferences prefs;
    /**
     * One editor shared by list saving and per-name color writes, with each write followed by
     * apply().
     */
    SharedPreferences.Editor editor;
    private PackageManager packageManager;
    ContactAdapter adapter;
    /**
     * Created and attached in onCreate, and the row handle's touch listener calls startDrag on it,
     * so a row can be dragged only after onCreate has run.
     */
    ItemTouchHelper touchHelper;
    String chargingKey = "com.talvovex.notificationlightled.ischarging";
    String fullChargingKey = "com.talvovex.notificationlightled.fullcharging";
    int lastCount = 0;
    /**
     * Backing list that the adapter reads directly rather than through its constructor argument;
     * it is replaced with a new list on every onResume.
     */
    private List contactItems;
    /**
     * Set true right after loading and false by edits, but saveContacts in this class writes
     * regardless of it.
     */
    boolean saved;
    private ArrayList unusedList = null;
    int dragMode = 0;
    int selectedIndex = -1;

    /**
     * One row: label and key both hold the typed or stored name, icon is passed null everywhere
     * here, and color is the resolved ARGB value.
     */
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
     * RecyclerView adapter over the activity's contactItems, where every add, remove and move
     * persists the whole list at once through saveContacts.
     */
    public class ContactAdapter extends RecyclerView.Adapter {
        Context context;
        RecyclerView recyclerView;

        int TYPE_ITEM = 0;
        int TYPE_FOOTER = 1;

        public ContactAdapter(Context context, List<ContactItem> items) {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.notification_contact_drag_item, parent, false);
            return new ContactViewHolder(v);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);

            this.recyclerView = recyclerView;

        }

        @Override
        public int getItemViewType(int pos) {
            if (pos == contactItems.size())
                return TYPE_FOOTER;
            return TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            // A null list yields an empty view instead of a NullPointerException before
            // loadContacts has filled it.
            if (contactItems == null)
                return 0;
            return contactItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ContactViewHolder) {
                if (contactItems == null)
                    return;

                final ContactItem item = (ContactItem) contactItems.get(position);
                ((ContactViewHolder) holder).bind(item, position);
            }
        }


        /**
         * Looks up the row's views once per inflation, so bind only sets values and listeners.
         */
        public class ContactViewHolder extends RecyclerView.ViewHolder {
            ImageView colorDot;
            private TextView nameText;
            private LinearLayout rowLayout;
            private ImageView iconImage;
            private ImageView dragHandle;

            public ContactViewHolder(View v) {
                super(v);
                rowLayout = (LinearLayout) v.findViewById(R.id.item_layout);
                nameText = (TextView) v.findViewById(R.id.name);
                iconImage = (ImageView) v.findViewById(R.id.iconImage);
                dragHandle = (ImageView) v.findViewById(R.id.drag_handle);
                colorDot = (ImageView) v.findViewById(R.id.color_dot_drag);
            }

            /**
             * Listeners are set again on every bind because holders are recycled between items,
             * and each listener captures the current item and holder.
             */
            public void bind(final ContactItem item, int position) {
                // Touching the handle starts dragging this row
                dragHandle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Only the initial press starts the drag, and returning false leaves the
                        // event unconsumed.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            touchHelper.startDrag(ContactViewHolder.this);
                        }
                        return false;
                    }
                });

                iconImage.setImageResource(R.drawable.ic_access_time_black_36dp);

                nameText.setText(item.label);
                nameText.setTextColor(0xff737373);
                // Tints the dot with the item's resolved color, meaning the per-name override if
                // one exists and otherwise the global default.
                colorDot.setColorFilter(item.color);

                rowLayout.setOnClickListener(new ColorPickClickListener(this, item));

                // Long press deletes the row: it drops that name's color override, then removes
                // the entry at the holder's current adapter position, which stays correct after
                // drags, unlike the position passed to bind.
                rowLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        editor.remove("prefGlowScreenDefaultColor_" + item.key);
                        editor.apply();
                        ContactAdapter.this.removeItem(ContactViewHolder.this.getAdapterPosition());
                        saved = false;
                        return true;
                    }
                });
            }
        }

        /**
         * Opens a color picker for one row, or for non-premium users calls AodUtils.openSettings
         * with the pro-feature-required message instead.
         */
        private class ColorPickClickListener implements View.OnClickListener {

            private final ContactViewHolder holder;
            private final ContactItem item;

            private ColorPickClickListener(final ContactViewHolder holder, final ContactItem item) {
                this.holder = holder;
                this.item = item;
            }

            @Override
            public void onClick(View v) {

                if (!SettingsNotificationContactOrder.this.isPremium()) {
                    AodUtils.openSettings(SettingsNotificationContactOrder.this, ContactAdapter.this.context,
                            SettingsNotificationContactOrder.this.getString(R.string.pro_feature_required), false);
                } else {
                    // Passes the title string, the default_colors palette and the item's current
                    // color to the picker.
                    final ColorPickerDialog colors = ColorPickerDialog.newInstance(R.string.default_color,
                            SettingsNotificationContactOrder.this.getResources().getIntArray(R.array.default_colors), item.color, 5, ColorPickerDialog.SIZE_SMALL
                    , false, 0, 0);
                    colors.setColorChangeCallback(new ColorChangedListener());
                    colors.show(SettingsNotificationContactOrder.this.getFragmentManager(), null);

                    // The screen is marked unsaved as soon as the picker is shown, before any
                    // color is chosen.
                    SettingsNotificationContactOrder.this.saved = false;
                }
            }

            private class ColorChangedListener implements ColorPickerCallbacks.ColorChangeCallback {

                @Override
                public void onColorChanged(int newColor, boolean dismissAction) {

                    // Updates the model, the stored per-name color and the visible dot together,
                    // so a later rebind shows the same color the preference holds.
                    item.color = newColor;
                    SettingsNotificationContactOrder.this.editor.putInt("prefGlowScreenDefaultColor_" + item.key, newColor);
                    SettingsNotificationContactOrder.this.editor.apply();

                    holder.colorDot.setColorFilter(newColor);
                }
            }
        }

        /**
         * Appends at the end, saves, then notifies only the new last index; with 3 items the new
         * one is inserted at index 3.
         */
        public void addItem(ContactItem item) {
            contactItems.add(item);
            saveContacts();
            notifyItemInserted(contactItems.size()-1);
            Log.i("bindWidget", "add");
        }
        /**
         * The entry is removed from the list before notifying, so RecyclerView sees the new size,
         * and then the list is persisted.
         */
        public void removeItem(int position) {
            contactItems.remove(position);
            notifyItemRemoved(position);
            saveContacts();
        }
        /**
         * Swaps the two entries instead of shifting the ones between them, and saves after every
         * step of a drag. A target at or beyond the list size is ignored, yet true is returned
         * either way.
         */
        public boolean moveItem(int from, int to) {
            if (to < contactItems.size()) {
                Collections.swap(contactItems, from, to);
                notifyItemMoved(from, to);
                saveContacts();
            }
            return true;
        }

    }

    // Contact names are stored as one '|'-separated preference value
    private void loadNames() {
        savedNames = new ArrayList<String>();
        // A missing key reads as "none", and that value or an empty string gives an empty list;
        // "Anna|Ben" splits on the regex-escaped pipe into [Anna, Ben].
        String val = prefs.getString(prefKey, "none");
        if (!val.equals("none") && !TextUtils.isEmpty(val)) {
            String[] names = val.split("\\|");
            for (String name : names) {
                savedNames.add(name);
            }
        }
    }

    /**
     * Builds a fresh list and adapter, and because onResume calls it, returning to the screen
     * reloads everything from preferences.
     */
    private void loadContacts() {
        contactItems = new ArrayList<ContactItem>();

        loadNames();

        // runOnUiThread runs the block immediately when called on the UI thread, as it is from
        // onResume.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final String name : (List<String>) savedNames) {
                    contactItems.add(new ContactItem(name, name, null, getColorFor(name)));
                }

                markSaved();

                // A new adapter and a new LinearLayoutManager are attached on each resume.
                adapter = new ContactAdapter(context, contactItems);
                recyclerView.setAdapter(adapter);
                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                recyclerView.setLayoutManager(layoutManager);
            }
        });
    }

    private void markSaved() {
        saved = true;
    }

    /**
     * Joins non-empty keys with '|', adding the separator only after the first written key, so
     * [Anna, "", Ben] becomes "Anna|Ben". An empty list stores "", which loadNames reads back as
     * no names.
     */
    private void saveContacts() {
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
        editor.putString(prefKey, val.toString());
        editor.apply();
    }

    // Per-contact color if set, otherwise the global default color
    public int getColorFor(String key) {
        int color = prefs.getInt("prefGlowScreenDefaultColor", getColor(R.color.pref_default_led_color_value));
        // contains() is checked so that a stored override is used even when it equals the default.
        if (prefs.contains("prefGlowScreenDefaultColor_" + key)) {
            color = prefs.getInt("prefGlowScreenDefaultColor_" + key, getColor(R.color.pref_default_led_color_value));
        }
        return color;
    }

    /**
     * Premium status comes from a boolean preference and is false when absent.
     */
    public Boolean isPremium() {
        return prefs.getBoolean("100", false);
    }

    @Override
    public void onActivityResult(final int requestCode, final int
            resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Sets fields in the order later code needs: context, prefs and editor first, then prefKey
     * from EXTRA_TITLE, then the list view, divider and touch helper. No data is loaded here;
     * onResume does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_settings_notification_contacts_order);

        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();

        prefKey = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        packageManager = this.getPackageManager();

        TextView colorWarning = (TextView) findViewById(R.id.identifier);
        colorWarning.setText(getString(R.string.ultraOn) + ". " + getString(R.string.pro_feature));

        getActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.contactListView);

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.lines);
        DividerItemDecoration itemDecor = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecor.setDrawable(drawable);
        recyclerView.addItemDecoration(itemDecor);


        // The movement flags returned below allow dragging up and down and no swipe direction, so
        // swiping is turned off and the swipe handler is not reached by the gesture.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean isLongPressDragEnabled() {
                // Long press on a row is already bound to deletion, so drags start only from the
                // handle through startDrag.
                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Positions are read when the move happens because earlier swaps in the same drag
                // change them.
                adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;

            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                adapter.removeItem(viewHolder.getAdapterPosition());
            }
        };

        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

        ImageView addButton = (ImageView) findViewById(R.id.addContactButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the dialog and then a new EditText stored in nameInput, so the OK handler
                // reads the field of the dialog currently shown.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Contact name:");
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = nameInput.getText().toString();
                        // Empty input adds nothing, and any other text becomes both label and key;
                        // addItem saves the list at once.
                        if (!TextUtils.isEmpty(value)) {
                            adapter.addItem(new ContactItem(value, value, null, getColorFor(value)));
                            saved = false;
                        }
                        dialog.cancel();

                    }
                });
                AlertDialog alert = builder.create();
                nameInput = new EditText(context);
                nameInput.setMaxLines(1);
                nameInput.requestFocus();
                // Converts 24dp to pixels for the current screen density.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
                nameInput.setPadding(padding, padding, padding, padding);
                alert.setView(nameInput);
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
        // Writes the current order on every pause, whether or not anything changed.
        saveContacts();
    }

    @Override
    public void onResume() {
        super.onResume();

        loadContacts();


    }

}
