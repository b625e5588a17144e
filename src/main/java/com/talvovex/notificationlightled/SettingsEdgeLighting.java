/*
 * Hosts the main edge-lighting settings screen: it inflates the preference XML, fills list
 * summaries, locks pro-only entries and wires clicks to sub-screens, system settings and test
 * actions. Because locked entries are disabled and receive no clicks, a touch listener on the list
 * catches taps on them and opens the unlock prompt. While the screen is resumed it listens for
 * preference changes to enforce value rules and refresh summaries. On pause it stops listening and
 * calls MyApp.hideNotifications, so changes are applied each time the screen leaves the foreground.
 */
package com.talvovex.notificationlightled;

import android.animation.LayoutTransition;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;

import app.aod.AodUtils;

import com.talvovex.notificationlightled.customclass.CustomCategory;
import com.talvovex.notificationlightled.customclass.CustomCheckBoxPreference;

import java.util.Arrays;
import java.util.List;

public class SettingsEdgeLighting extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	private Context context;
	SharedPreferences.Editor editor;
	private static final int sdkVersion = Build.VERSION.SDK_INT;
	SharedPreferences preferences;
	public static final String packageName = SettingsEdgeLighting.class.getPackage().getName();
	public static final String proPackageName = packageName + ".pro";
	String ownPackageName = SettingsEdgeLighting.class.getPackage().getName();
	/**
	 * Keys that disableLockedPreferences disables and that the touch listener treats as unlock
	 * triggers; keys missing from the inflated screen are skipped in both places.
	 */
	List proOnlyKeys = Arrays.asList("prefGlowScreenColor", "seekGlowTimeoutRepeat", "seekGlowTimeoutPause", "seekGlowBrightness", "prefGlowBatterySave",  "seekGlowTimeoutBase");

	NotificationManager notificationManager;
	NotificationManager channelManager;
	Notification testNotification;
	final Handler handler = new Handler();

	/**
	 * Request codes matched in onRequestPermissionsResult to decide which switch to revert when a
	 * permission is denied.
	 */
	int callDisableRequestCode = 4422;
	int callAcceptRequestCode  = 4433;

	/**
	 * Per-instance flag, so the long-timeout hint below is shown at most once while this activity
	 * lives.
	 */
	boolean toastShown = false;
	/**
	 * Runs for up to 60 s, polling every 200 ms; as soon as AodUtils reports the overlay service
	 * running it relaunches this screen and stops, and if that never happens it relaunches once
	 * when the minute ends.
	 */
	CountDownTimer restartTimer = new CountDownTimer(60*1000,200) {
		public void onTick(long millisUntilFinished) {
			if(AodUtils.isOverlayServiceRunning(context))
			{
				restartSelf();
				this.cancel();
			}
		}
		public void onFinish() {
			restartSelf();
		}
	};


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_custom_settings);
		// preferences and context must be set before setupPreferences, since isProUnlocked and the
		// click listeners read them.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();
		context = this;


		setupPreferences();

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
			getActionBar().setIcon(android.R.color.transparent);
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ViewGroup transitionsContainer = findViewById(R.id.container);
		// getLayoutTransition returns a transition only if the container enables layout animations
		// in its XML; CHANGING then animates size changes of the container's children.
		LayoutTransition layoutTransition = transitionsContainer.getLayoutTransition();
		layoutTransition.enableTransitionType(LayoutTransition.CHANGING);


		onSetupLayout();
		flattenCardView();

		int topPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());

		final ListView listView = getListView();
		if (listView != null) {
			listView.setDivider(getResources().getDrawable(R.drawable.menu_divider));

			final int touchSlop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			// Taps on disabled pro-only preferences open the unlock prompt
			listView.setOnTouchListener(new View.OnTouchListener() {
				float startX, startY;
				// A gesture counts as a tap until it moves more than touchSlop (10 dp) on either
				// axis or is cancelled.
				boolean isTap = true;
				@Override
				public boolean onTouch(View v, MotionEvent evt) {

					if (evt.getAction() == MotionEvent.ACTION_DOWN) {
						isTap = true;
						startX = evt.getX();
						startY = evt.getY();
					} else if (evt.getAction() == MotionEvent.ACTION_UP && isTap) {
						// Maps the lift point to a list row; the adapter item there is taken as
						// the Preference for that row.
						int position = listView.pointToPosition((int) evt.getX(), (int) evt.getY());
						Preference pref = (Preference) listView.getAdapter().getItem(position);
						if (pref != null) {
							if (!pref.isEnabled() && !isProUnlocked()) {
								if (proOnlyKeys.contains(pref.getKey())) {
									AodUtils.openSettings(SettingsEdgeLighting.this, context, pref.getTitle().toString(), false);
								}
							}
						}
					} else if (evt.getAction() == MotionEvent.ACTION_MOVE) {
						if (Math.abs(evt.getY() - startY) > touchSlop || Math.abs(evt.getX() - startX) > touchSlop) {
							isTap = false;
						}
					} else if (evt.getAction() == MotionEvent.ACTION_CANCEL) {
						isTap = false;
					}
					// Returning false leaves scrolling and normal clicks to the ListView; this
					// listener only observes.
					return false;
				}
			});
		}

	}

		@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

		// Runs on every pause, so edits made on this screen are handed over even if the activity
		// is never destroyed.
		MyApp.hideNotifications();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == callDisableRequestCode){
			// Only a single-entry result that is denied reverts the switch; an empty result leaves
			// it checked.
			if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				uncheckSwitch("prefCallDisable");
			}
		}
		else if (requestCode == callAcceptRequestCode){
			if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				uncheckSwitch("prefAcceptCall");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only between onResume and onPause, so preference writes made while the screen
		// is hidden do not run onSharedPreferenceChanged.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		onResumeExtra();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences p, String key) {

		if(key.equals("seekGlowTimeoutAll")) {
			int timeoutCount = preferences.getInt("seekGlowTimeoutAllCount",60);
			long value = preferences.getInt("seekGlowTimeoutAll",5);
			// Without unlock the timeout is capped: any value above 6 opens the unlock prompt and
			// is written back as 7 with a count of 300, and the seek bar is moved to 7 to match.
			if(!isProUnlocked() && value>6) {
				SeekBarPreferenceCustom seek = (SeekBarPreferenceCustom) findPreference("seekGlowTimeoutAll");
				AodUtils.openSettings(this, context, seek.getTitle().toString(), false);
				editor.putInt(key, 7);
				editor.putInt(key + "Count", 300);
				editor.apply();
				seek.setProgress(7);

			} else if(value>9 && !toastShown) {
				toastShown = true;
				Toast.makeText(context, getString(R.string.aodrun_tooltip), Toast.LENGTH_LONG).show();
				handler.postDelayed(new Runnable() {


					public void run() {
						Toast.makeText(context, getString(R.string.aodrun_tooltip), Toast.LENGTH_LONG).show();
					}
				}, 2500);
			}
		} else if(key.equals("prefGlowBatterySave")) {
		} else if(key.equals("prefGlowColorCycle")) {
			if(preferences.getBoolean(key,false))
			setCheckBoxChecked("prefGlowColorLatest", false);
		} else if(key.equals("prefGlowColorLatest")) {
			if(preferences.getBoolean(key,false))
				setCheckBoxChecked("prefGlowColorCycle", false);
		}


		// At least one mode always ends up checked. Example: unchecking prefGlowColorLatest while
		// prefGlowColorCycle is false leaves both false, so Latest is checked again here.
		if(!preferences.getBoolean("prefGlowColorCycle", false) && !preferences.getBoolean("prefGlowColorLatest", false)) {
			setCheckBoxChecked("prefGlowColorLatest", true);
		}

		// findPreference may return null for keys not on this screen; updateSummary then does
		// nothing because the instanceof test fails.
		updateSummary(findPreference(key));
	}

	public void setupPreferences() {
		addPreferencesFromResource(R.xml.settings);
		// Only top-level entries are walked here; updateSummaries descends into categories itself.
		for(int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			updateSummaries(getPreferenceScreen().getPreference(i));
		}



		// Locking runs after summaries are filled, so locked list entries still show their current
		// value.
		if(!isProUnlocked()) {
			disableLockedPreferences();
		}

		Preference myPref = getPreferenceManager().findPreference("prefGlowStyle");
		if (myPref != null) {
			myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent myIntent = new Intent(context, SettingsEdgeLightingStyle.class);
					startActivity(myIntent);
					return true;
				}
			});
		}


		Preference myPrefPreview = getPreferenceManager().findPreference("prefGlowPreview");
		if (myPrefPreview != null) {
			myPrefPreview.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent myIntent = new Intent(SettingsEdgeLighting.this, SettingsEdgeLightingPreview.class);
					// Started for a result with code 47; onActivityResult only passes results to
					// the superclass.
					startActivityForResult(myIntent, 47);
					return true;
				}
			});
		}


		Preference myPrefAod = getPreferenceManager().findPreference("prefAodSettings");
		if (myPrefAod != null) {
			myPrefAod.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent();
					// Opens the system lock-screen settings by explicit component; on devices
					// without it the ActivityNotFoundException is swallowed and the click does
					// nothing.
					intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$LockscreenSettingsActivity"));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException ex) {
					}
					return true;
				}
			});
		}


		Preference myPrefAnim = getPreferenceManager().findPreference("prefGlowAnimation");
		if (myPrefAnim != null) {
			myPrefAnim.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent myIntent = new Intent(context, SettingsEdgeLightingAnim.class);
					startActivity(myIntent);
					return true;
				}
			});
		}
		Preference myPrefSize = getPreferenceManager().findPreference("prefGlowSize");
		if (myPrefSize != null) {
			myPrefSize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent myIntent = new Intent(context, SettingsEdgeLightingSize.class);
					startActivity(myIntent);
					return true;
				}
			});
		}
		Preference myPrefClockSettings = getPreferenceManager().findPreference("prefAodClockSettings");
		if (myPrefClockSettings != null) {
			myPrefClockSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent();
					intent.setComponent(new ComponentName("com.samsung.android.app.aodservice", "com.samsung.android.app.clockpack.settings.AODClockStyleSetting"));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException ex) {
					}
					return true;
				}
			});
		}

		Preference testPref = getPreferenceManager().findPreference("prefTestNotif");
		if (testPref != null) {
			testPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {

					// The test notification is posted 5 s after the click, through the activity's
					// main-thread handler.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							sendTestNotification();
						}
					}, 5000);
					return true;
				}
			});
		}

		Preference frameTestPref = getPreferenceManager().findPreference("prefTestFrame");
		if (frameTestPref != null) {
			frameTestPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					runFrameTest();
					return true;
				}
			});
		}

		// The "fix" category stays only when the patch check is false and isNote10Model is true;
		// in every other case it is removed from the screen.
		if(!AodUtils.isSecurityPatchNewer() && AodUtils.isNote10Model()) {

		} else {
			PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preference_screen");
			preferenceScreen.removePreference(findPreference("fix"));
		}

		// Once prefGlowAutoHide is false the entry is removed from the display category, so it no
		// longer appears the next time the screen is built.
		if (!preferences.getBoolean("prefGlowAutoHide", false)) {
			CustomCategory displayCategory = (CustomCategory) findPreference("display");
			displayCategory.removePreference(findPreference("prefGlowAutoHide"));
		}
	}

	/**
	 * NotificationChannel exists only from API 26, so this method needs that level. The channel is
	 * created before posting so the post has a channel with high importance and a short vibration.
	 * The fixed id 1111 means a repeated test replaces the previous notification.
	 */
	public void sendTestNotification() {
		channelManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel channel = new NotificationChannel("Id_Screenshot_3", "Test", NotificationManager.IMPORTANCE_HIGH);
		channel.enableVibration(true);
		channel.setVibrationPattern(new long[]{0,50});
		channelManager.createNotificationChannel(channel);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Id_Screenshot_3")
				.setContentTitle("Test")
				.setContentText("Text")
				.setSmallIcon(R.drawable.notifications)
				.setAutoCancel(true);
		testNotification = builder.build();
		channelManager.notify(1111,testNotification);
	}

	/**
	 * Sets both the preference state and the custom widget state; does nothing if the key is not
	 * on this screen.
	 */
	public void setCheckBoxChecked(String key, boolean checked) {
		CustomCheckBoxPreference pref = (CustomCheckBoxPreference) findPreference(key);
		if(pref!=null) {
			pref.setChecked(checked);
			pref.setRadioChecked(checked);
		}
	}

	/**
	 * Requires the switch to exist on this screen; unlike setCheckBoxChecked there is no null
	 * check.
	 */
	public void uncheckSwitch(String switchKey) {
		SwitchPreference pref = (SwitchPreference) findPreference(switchKey);
		pref.setChecked(false);
	}

	public void runFrameTest() {
		MyApp.requestPreview(-1);
	}

	/**
	 * Does nothing here; being public and non-final it can be overridden to add work after resume.
	 */
	public void onResumeExtra() {

	}



	/**
	 * Removes the card's corner radius and margins so the card fills its container edge to edge.
	 */
	public void flattenCardView() {
		int rounding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
		CardView cardview = findViewById(R.id.container_cardview);
		cardview.setRadius(0);
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) cardview.getLayoutParams();
		layoutParams.setMargins(0, 0, 0, 0);
		cardview.requestLayout();
	}

	/**
	 * Called in onCreate before flattenCardView; empty here so overriding classes can adjust the
	 * layout first.
	 */
	public void onSetupLayout() {

	}

	public Boolean isProUnlocked() {
		// Unlock state is the boolean stored under key "100", false when absent.
		return preferences.getBoolean("100", false);
	}

	/**
	 * Returns the installed app's label, or an empty string when the package is not found.
	 */
	public String getAppLabel(String pkg)
	{
		PackageManager packageManager = this.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packageManager.getApplicationInfo(pkg, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "").toString();
	}

	public void disableLockedPreferences() {
		for(int i = 0; i < proOnlyKeys.size(); i++) {
			String key = (String)proOnlyKeys.get(i);
			Preference pref = findPreference(key);
			if(pref!=null) {
				pref.setEnabled(false);

				// Seek bars and check boxes get a locked layout plus lock icon, the two disabled
				// seek-bar types keep their own look, and any other type gets an arrow widget.
				if(pref instanceof SeekBarPreference) {
					pref.setLayoutResource(R.layout.custom_pref_seekbar_locked);
					pref.setIcon(R.drawable.lock);
				} else if((pref instanceof SeekBarPreferenceCustomDisabled) || (pref instanceof SeekBarPreferenceCustomDisabledCount)) {

				} else if(pref instanceof CustomCheckBoxPreference) {
					pref.setLayoutResource(R.layout.custom_pref_checkbox_locked);
					pref.setIcon(R.drawable.lock);
				} else {
					//Generic disabling
					pref.setWidgetLayoutResource(R.layout.custom_pref_widget_arrow);
				}

			}
		}
	}

	/**
	 * Recurses through PreferenceCategory children only; any other preference, including a nested
	 * group that is not a category, is summarised as a single item.
	 */
	private void updateSummaries(Preference preference) {
		if (preference instanceof PreferenceCategory) {
			PreferenceCategory category = (PreferenceCategory) preference;
			for (int i = 0; i < category.getPreferenceCount(); i++) {
				updateSummaries(category.getPreference(i));
			}
		} else {
			updateSummary(preference);
		}
	}

	/**
	 * Only list preferences get a summary: normally the selected entry text, but when the stored
	 * value is "h_11" the summary is the label of the app whose package is stored under key +
	 * "_pkg". A missing value reads as "1" and so shows the entry text.
	 */
	private void updateSummary(Preference aPreference) {
		if (aPreference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) aPreference;
			if(preferences.getString(aPreference.getKey(),"1").equals("h_11")) {
				aPreference.setSummary(getAppLabel(preferences.getString(aPreference.getKey() +"_pkg","")));
			} else {
				aPreference.setSummary(listPreference.getEntry());
			}
		}

	}

	/**
	 * CLEAR_TOP with SINGLE_TOP returns to the existing instance of this screen, removing
	 * activities above it, instead of stacking a new copy.
	 */
	public void restartSelf() {
		Intent i = new Intent(context, SettingsEdgeLighting.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(i);
	}
}
