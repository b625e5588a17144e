/*
 * Hosts the settings screen for a notification preview, with a live sample of preview cards drawn
 * into a CardView above the preference list. onCreate sets up the shared preferences and context
 * before building the sample cards and wiring the preferences. Later, every preference change seen
 * while the activity is resumed rebuilds the cards and refreshes that preference's summary. Some
 * preview keys are disabled when the premium flag is off, and a touch listener on the list passes
 * taps on those disabled rows to AodUtils.openSettings. Three preview-style checkboxes are kept
 * mutually exclusive, and at least one of them always stays selected.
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
import android.graphics.Point;
import android.net.Uri;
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
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import app.aod.AodUtils;

import com.talvovex.notificationlightled.customclass.CustomCheckBoxPreference;
import com.talvovex.notificationlightled.customclass.DisplayUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsEdgeLightingPreview extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Taken from the package of SettingsEdgeLightingColor rather than a literal; proPackageName
     * adds ".pro" to it.
     */
    public static final String packageName = SettingsEdgeLightingColor.class.getPackage().getName();
    public static final String proPackageName = packageName + ".pro";
    /**
     * Read once when the class loads; onCreate compares it with Lollipop to decide how to set up
     * the action bar icon.
     */
    private static final int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Set to this in onCreate and used by listeners, the timer and the card builder, so it is null
     * until onCreate runs.
     */
    private Context context;
    SharedPreferences prefs;
    /**
     * One editor, created in onCreate, is reused for the writes made in onSharedPreferenceChanged.
     */
    SharedPreferences.Editor prefsEditor;
    NotificationManager notificationManager;
	/**
	 * Refilled on every postTestNotification call, together with testNotification.
	 */
	NotificationManager testNotificationManager;
	Notification testNotification;
	CardView previewCard;

	/**
	 * Runs the delayed test notification and the second delay toast on the thread that created the
	 * activity.
	 */
	final Handler handler = new Handler();
	String appPackageName = SettingsEdgeLightingColor.class.getPackage().getName();

    /**
     * Keys locked for non-premium users; the touch listener checks the same list so only these
     * rows react to taps while disabled.
     */
    List previewPrefKeys = Arrays.asList
            (
                    "prefGlowPrevLeft",
                    "prefGlowPrevText",
                    "prefGlowPrevTime"
            );
	/**
	 * Matched in onRequestPermissionsResult to decide which switch to turn off after a denied
	 * permission.
	 */
	int callDisableRequestCode = 4422;
	int acceptCallRequestCode = 4433;

	/**
	 * Keeps the long-delay warning to one showing per activity instance.
	 */
	boolean toastShown = false;

	/**
	 * Uses the real display size, which includes system bars, and returns the shorter side; for
	 * example 1080x2400 gives 1080.
	 */
	private int getScreenMinDimension(){
		// get screen minimum dimension
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
		int screenWidth = size.x;
		int screenHeight = size.y;
		if(screenWidth>screenHeight){
            screenWidth = screenHeight;
		}
        return screenWidth;
	}

    /**
     * Walks into categories recursively so only leaf preferences reach updateSummary; anything
     * that is not a PreferenceCategory is treated as a leaf.
     */
    private void updateSummaries(Preference p) {
        if (p instanceof PreferenceCategory) {
            PreferenceCategory cat = (PreferenceCategory) p;
            for (int i = 0; i < cat.getPreferenceCount(); i++) {
                updateSummaries(cat.getPreference(i));
            }
        }
        else {
            updateSummary(p);
        }
    }

    /**
     * Only ListPreferences are changed, and a null preference fails the instanceof check and is
     * ignored. The value "h_11" shows the label of the app whose package is stored under key +
     * "_pkg"; any other value shows the list entry. When the value is unset, the default "1" is
     * used.
     */
    private void updateSummary(Preference p) {
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;

            String value = prefs.getString(p.getKey(), "1");
            if(value.equals("h_11")){
                p.setSummary(getAppLabel(prefs.getString(p.getKey() + "_pkg", "")));
            }
            else{
                // getEntry looks up the entry for the list's own current value, not the string
                // read above.
                p.setSummary(listPref.getEntry());
            }
        }
    }

	/**
	 * SINGLE_TOP together with CLEAR_TOP reuses an instance already in the task and drops the
	 * activities above it, instead of stacking a new copy.
	 */
	public void openColorSettings() {
		Intent colorIntent = new Intent(context, SettingsEdgeLightingColor.class);
		colorIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		colorIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		colorIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(colorIntent);
	}

    /**
     * Keys with no matching preference are skipped. Each type gets its own locked layout plus the
     * lock icon; any other type only has its widget area swapped for the lock widget.
     */
    public void disablePreviewPrefs(){
        for (Object key : previewPrefKeys) {
            Preference preference = findPreference((String)key);
            if(preference != null){
                preference.setEnabled(false);
                if(preference instanceof SeekBarPreference){
                    preference.setLayoutResource(R.layout.preference_ln_seekbar);
                    preference.setIcon(R.drawable.ic_pref_locked);
                }
                else if(preference instanceof SeekBarPreferenceCustom){
                    preference.setLayoutResource(R.layout.preference_ln_seekbar);
                    preference.setIcon(R.drawable.ic_pref_locked);
                }
                else if(preference instanceof CustomCheckBoxPreference){
                    preference.setLayoutResource(R.layout.preference_ln_checkbox);
                    preference.setIcon(R.drawable.ic_pref_locked);
                }
                else {
                    preference.setWidgetLayoutResource(R.layout.preference_pref_locked);
                }
            }
        }
    }

	/**
	 * Returns an empty string when the package is not installed, after printing the stack trace,
	 * so callers never get null.
	 */
	public String getAppLabel(String packageName){
		String appName = "";
		PackageManager pm = getPackageManager();
		try {
			ApplicationInfo ai = pm.getApplicationInfo( packageName, 0);
			appName = pm.getApplicationLabel(ai).toString();
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appName;
	}

	/**
	 * Read from preferences on every call with a default of false, so a change to the flag takes
	 * effect on the next check without caching.
	 */
	public Boolean isPremium(){
		return prefs.getBoolean("100", false);
	}

	/**
	 * The channel is registered before the builder refers to its id. Vibration pattern {0, 50}
	 * means no delay, then 50 ms of vibration.
	 */
	public void postTestNotification(){
    	// Notification channels API
	    testNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    NotificationChannel notificationChannel = new NotificationChannel("Id_Screenshot_3", "Test",  NotificationManager.IMPORTANCE_HIGH);
	    notificationChannel.enableVibration(true);
	    notificationChannel.setVibrationPattern(new long[]{0, 50});
	    testNotificationManager.createNotificationChannel(notificationChannel);

	    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Id_Screenshot_3");
	    testNotification = builder.setContentTitle("Test")
	                        .setContentText("Text")
	                        .setSmallIcon(R.drawable.ic_notif)
	                        .setAutoCancel(true).build();
	    // The fixed id 1111 makes a repeated test replace the earlier notification rather than add
	    // another; auto-cancel removes it when tapped.
	    testNotificationManager.notify(1111, testNotification);
	}

	/**
	 * Sets both the checked and the radio state so the row looks selected either way; a missing
	 * key is ignored.
	 */
	public void setCheckBoxChecked(String key, boolean checked){
		CustomCheckBoxPreference check = (CustomCheckBoxPreference) findPreference(key);
		if(check != null){
			check.setChecked(checked);
			check.setRadioChecked(checked);
		}
	}

	/**
	 * Used after a denied permission to turn the related switch back off.
	 */
	public void uncheckSwitch(String key){
		SwitchPreference switchPreference = (SwitchPreference) findPreference(key);
		switchPreference.setChecked(false);
	}

	/**
	 * Builds sample entries with fixed texts, colors and icons. Time offsets: 300300 ms is about 5
	 * minutes ago, 10810800 ms is about 3 hours ago, and two cards pass 0 as their time.
	 */
	public void setupPreviewCards(){
        List notifList = new ArrayList<AodUtils.GlowSettings>();

        AodUtils.GlowSettings smsCard = new AodUtils.GlowSettings();
        smsCard.updateExtras("New message", "", true);
        smsCard.update("SMS", "com.talvovex.notificationlightled", "", System.currentTimeMillis()-300300, getColor(R.color.theme_ln_orange), "", false, true, R.drawable.ic_sms, "");

        AodUtils.GlowSettings appCard = new AodUtils.GlowSettings();
        appCard.updateExtras(getString(R.string.app_name_long), getString(R.string.pref_aod_default), true);
        appCard.update("aodNotify", "com.talvovex.notificationlightled", "", System.currentTimeMillis(), getColor(R.color.notif_background), "", false, true, R.drawable.ic_icon, "");

        AodUtils.GlowSettings whatsAppCard = new AodUtils.GlowSettings();
        whatsAppCard.updateExtras("Sam Rivers", "", true);
        whatsAppCard.update("WhatsApp", "com.talvovex.notificationlightled", "", System.currentTimeMillis()-10810800, getColor(R.color.pref_amber), "", false, true, R.drawable.ic_whatsapp, "");

        AodUtils.GlowSettings extraWhatsAppCard = new AodUtils.GlowSettings();
        extraWhatsAppCard.updateExtras("WhatsApp", "", true);
        extraWhatsAppCard.update("aodNotify", "com.talvovex.notificationlightled", "", 0, getColor(R.color.notif_preview_1), "", false, true, R.drawable.ic_whatsapp, "");

        AodUtils.GlowSettings tweetCard = new AodUtils.GlowSettings();
        tweetCard.updateExtras("New tweet", "", true);
        tweetCard.update("Twitter", "com.talvovex.notificationlightled", "", System.currentTimeMillis(), getColor(R.color.theme_ln_dark_brown), "", false, true, R.drawable.ic_twitter, "");

        AodUtils.GlowSettings messageCard = new AodUtils.GlowSettings();
        messageCard.updateExtras("WhatsApp", "", true);
        messageCard.update("aodNotify", "com.talvovex.notificationlightled", "", 0, getColor(R.color.notif_background_2), "", false, true, R.drawable.ic_msg, "");

        notifList.add(appCard);
        notifList.add(whatsAppCard);
        // With the default true the list holds five cards in the order app, WhatsApp, SMS, tweet,
        // message; turning the preference off adds a sixth card after WhatsApp.
        if(!prefs.getBoolean("prefGlowPrevLatest", true)) notifList.add(extraWhatsAppCard);
        notifList.add(smsCard);
        notifList.add(tweetCard);
        notifList.add(messageCard);

		// Turning on CHANGING lets the card's own layout transition animate size changes, not only
		// child additions and removals.
		previewCard.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
		Transition transition = new AutoTransition();
		transition.setDuration(350);
		transition.setInterpolator(new FastOutSlowInInterpolator());
		// Must come before fillPreviewCard: it records the current layout so that the changes made
		// next animate over 350 ms.
		TransitionManager.beginDelayedTransition(previewCard, transition);

        // Width is the short screen side and height is two thirds of it, for example 1080 gives
        // 720; the item count comes from seekPreviewItems, with a default of 1.
        DisplayUtil.fillPreviewCard( previewCard, context, prefs, notifList, getScreenMinDimension(), (getScreenMinDimension()*2)/3, prefs.getInt("seekPreviewItems", 1), 3);
	}

	/**
	 * Empty hook called at the end of onResume.
	 */
	public void onResumeExtra() {
	}

	/**
	 * Empty hook called in onCreate after the preferences and action bar are set up.
	 */
	public void afterLayoutSetup() {
	}

	/**
	 * Inflates the preference XML, fills in the initial summaries, locks the preview preferences
	 * for non-premium users and then attaches the click handlers. Each handler is attached only if
	 * its key exists in the inflated screen.
	 */
	public void setupPreferences() {
		addPreferencesFromResource(R.xml.xml_preference_preview);

		// analyze prefs on startup
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			updateSummaries(getPreferenceScreen().getPreference(i));
		}

		// disable preview prefs if not premium
		if (!isPremium()) disablePreviewPrefs();

		// Tapping the hint removes its row from this screen instance; nothing here stores that the
		// hint was dismissed.
		SwitchPreference tapPrev = (SwitchPreference) getPreferenceManager().findPreference("prefPreviewHint3");
		if (tapPrev != null) {
            tapPrev.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    PreferenceScreen prefScreen = getPreferenceScreen();
                    prefScreen.removePreference(findPreference("prefPreviewHint3"));
                    return true;
                }
            });
        }

        // Opens the app list in color mode with request code 45; onActivityResult only forwards
        // the result to super.
        Preference appColor = getPreferenceManager().findPreference("prefGlowAppColor");
        if (appColor != null) {
            appColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(SettingsEdgeLightingPreview.this, SettingsNotificationApps.class);
                    intent.putExtra(Intent.EXTRA_TITLE, "prefNotifApps");
                    intent.putExtra("ColorMode", true);
                    startActivityForResult(intent, 45);
                    return true;
                }
            });
        }

        // Uses the same request code 45 as the app color screen, so the two results cannot be told
        // apart by code.
        Preference contactColor = getPreferenceManager().findPreference("prefGlowContactColor");
        if (contactColor != null) {
            contactColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(SettingsEdgeLightingPreview.this, SettingsNotificationContacts.class);
                    intent.putExtra(Intent.EXTRA_TITLE, "prefNotifContact");
                    startActivityForResult(intent, 45);
                    return true;
                }
            });
        }

		// Targets a system settings activity by explicit component; if the device lacks it, the
		// ActivityNotFoundException is caught and the tap does nothing.
		Preference lockscreenSettings = getPreferenceManager().findPreference("prefAodSettings");
		if (lockscreenSettings != null) {
            lockscreenSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent settings = new Intent();
                    settings.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$LockscreenSettingsActivity"));
                    try {
                        startActivity(settings);
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;
                }
            });
        }

		// Opens a web page with ACTION_VIEW; any exception, including a missing browser, is caught
		// and the tap does nothing.
		Preference aodHide = getPreferenceManager().findPreference("prefAodHide");
		if (aodHide != null) {
            aodHide.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.samsung.com/theme/ProductDetail.as?appId=minuhome.Starlight.aodonly"));
                        startActivity(i);
                    } catch (Exception e) {
                    }
                    return true;
                }
            });
        }

        Preference ledAnim = getPreferenceManager().findPreference("prefGlowAnimation");
        if (ledAnim != null) {
            ledAnim.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent animIntent = new Intent(context, SettingsEdgeLightingAnim.class);
                    startActivity(animIntent);
                    return true;
                }
            });
        }

        Preference animSize = getPreferenceManager().findPreference("prefGlowSize");
        if (animSize != null){
            animSize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent sizeIntent = new Intent(context, SettingsEdgeLightingSize.class);
                    startActivity(sizeIntent);
                    return true;
                }
            });
        }

        // Explicit component in a vendor package; devices without it just ignore the tap through
        // the caught exception.
        Preference clockSettings = getPreferenceManager().findPreference("prefAodClockSettings");
        if (clockSettings != null) {
            clockSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent settings = new Intent();
                    settings.setComponent(new ComponentName("com.samsung.android.app.aodservice", "com.samsung.android.app.clockpack.settings.AODClockStyleSetting"));
                    try {
                        startActivity(settings);
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;
                }
            });
        }

		// Schedules the test notification 5000 ms after the tap; each tap queues its own post.
		Preference notif = getPreferenceManager().findPreference("prefTestNotif");
		if (notif != null) {
            notif.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            postTestNotification();
                        }
                    }, 5000);
                    return true;
                }
            });
        }

		// Consumes the click and does nothing else.
		Preference frame = getPreferenceManager().findPreference("prefTestFrame");
		if (frame != null) {
            frame.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    return true;
                }
            });
        }
	}

    /**
     * Polls every 200 ms for up to 60 s, which is about 300 checks. It opens the color settings
     * and stops as soon as the overlay service is running; otherwise it opens them when the time
     * runs out.
     */
    CountDownTimer returnTimer = new CountDownTimer(60000, 200) {
        public void onTick(long millisUntilFinished) {
            if(AodUtils.isOverlayServiceRunning(context)){
                openColorSettings();
                cancel();
            }
        }

        public void onFinish() {
            openColorSettings();
        }
    };

	/**
	 * Results from the app and contact screens are not inspected; they are only passed to super.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters: the content view must exist before the card is looked up, and prefs and
     * context must be set before setupPreviewCards reads them.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        previewCard = findViewById(R.id.cardView4);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		context = this;

		setupPreviewCards();

        // layout setup
		setupPreferences();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Below Lollipop the action bar icon is replaced with a transparent color; the up arrow is
		// enabled on every version.
		if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
			getActionBar().setIcon(android.R.color.transparent);
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);

		afterLayoutSetup();

		// detect taps on locked preview preferences
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
		final ListView listView = getListView();
		if (listView != null) {
            listView.setDivider(getResources().getDrawable(R.drawable.divider));

            // Movement allowed before a touch stops counting as a tap: 10 dp, which is 30 px at a
            // density of 3.0.
            final int tapLimit = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            // Disabled preferences get no click events, so raw touches are watched instead. A tap
            // that stays within tapLimit on both axes and lifts on a locked preview row, while not
            // premium, goes to AodUtils.openSettings with the row's title. The listener returns
            // false, so the list still scrolls and handles clicks normally.
            listView.setOnTouchListener(new View.OnTouchListener() {
                boolean tapValid = true;
                float startX, startY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        tapValid = true;
                        startX = event.getX();
                        startY = event.getY();
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (tapValid) {
                            int rowPosition = listView.pointToPosition((int) event.getX(), (int) event.getY());
                            Preference activityName = (Preference) listView.getAdapter().getItem(rowPosition);
                            if (activityName != null) {
                                if (!activityName.isEnabled() && !isPremium()) {
                                    if (previewPrefKeys.contains(activityName.getKey()))
                                        AodUtils.openSettings(SettingsEdgeLightingPreview.this, context, activityName.getTitle().toString(), false);
                                }
                            }
                        }
                    }
                    else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Moving past the limit on either axis turns the gesture into a scroll
                        // until the next ACTION_DOWN.
                        if (Math.abs(event.getY() - startY) > tapLimit || Math.abs(event.getX() - startX) > tapLimit) {
                            tapValid = false;
                        }
                    }
                    else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // A cancelled gesture, such as one taken over by the list for scrolling,
                        // never counts as a tap.
                        tapValid = false;
                    }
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

	/**
	 * Paired with the registration in onResume, so preference changes are only handled while the
	 * activity is in the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a single-result answer is checked; if it is not granted, the matching switch is
		// turned back off.
		if (requestCode == callDisableRequestCode) {
			if (grantResults.length == 1) {
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
					uncheckSwitch("prefCallDisable");
			}
		}
		else if (requestCode == acceptCallRequestCode) {
			if (grantResults.length == 1) {
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
					uncheckSwitch("prefAcceptCall");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		onResumeExtra();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(key.equals("prefStylePrevDivide")){
			if(prefs.getBoolean(key, false)){
			    setCheckBoxChecked("prefStylePrevSeparate", false);
			    setCheckBoxChecked("prefStylePrevOne", false);
            }
		}
		else if(key.equals("prefStylePrevSeparate")){
			if(prefs.getBoolean(key, false)){
                setCheckBoxChecked("prefStylePrevDivide", false);
                setCheckBoxChecked("prefStylePrevOne", false);
            }
		}
		else if(key.equals("prefStylePrevOne")){
			if(prefs.getBoolean(key, false)){
                setCheckBoxChecked("prefStylePrevSeparate", false);
                setCheckBoxChecked("prefStylePrevDivide", false);
            }
		}
		else if(key.equals("seekPreviewTimeout")){
			int progressCount = prefs.getInt("seekPreviewTimeoutCount", 60);
			long sec = (prefs.getInt("seekPreviewTimeout", 5));
			// For non-premium users any timeout above 1 is reset to 1 after AodUtils.openSettings
			// is called. The write sets off this callback again with 1, which then matches neither
			// branch.
			if(!isPremium() && sec>1){
                SeekBarPreferenceCustom seek = (SeekBarPreferenceCustom) findPreference("seekPreviewTimeout");
                AodUtils.openSettings(SettingsEdgeLightingPreview.this, context, seek.getTitle().toString(), false);
                prefsEditor.putInt("seekPreviewTimeout", 1);
                prefsEditor.putInt("seekPreviewTimeoutCount", 10);
                prefsEditor.apply();
                seek.setProgress(1);
            }
			else if(sec>9 && !toastShown) {
				toastShown = true;
				Toast.makeText(context, getString(R.string.alert_notif_preview_delay), Toast.LENGTH_LONG).show();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, getString(R.string.alert_notif_preview_delay), Toast.LENGTH_LONG).show();
					}
				}, 2500);
			}
		}

		// keep at least one preview style selected
		if(!prefs.getBoolean("prefStylePrevDivide", false) && !prefs.getBoolean("prefStylePrevOne", false) && !prefs.getBoolean("prefStylePrevSeparate", false)){
			setCheckBoxChecked("prefStylePrevDivide", true);
		}

		setupPreviewCards();
		// Keys with no preference on this screen give null, which updateSummary ignores.
		updateSummary(findPreference(key));
    }
}
