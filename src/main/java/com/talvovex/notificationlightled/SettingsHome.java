package com.talvovex.notificationlightled;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The launcher screen: the master switch prefAlwaysOn, which both services follow, and one entry
 * for each settings screen and for the pro screen. The entries carry their intents in the XML.
 */
@SuppressWarnings("deprecation")
public class SettingsHome extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_home);
        // Until the wizard has ended (it writes tut_4), a start goes to Tutorial instead.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("tut_4", false)) {
            startActivity(new Intent(this, Tutorial.class));
            finish();
        }
    }
}
