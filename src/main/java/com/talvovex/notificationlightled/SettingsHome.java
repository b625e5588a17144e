package com.talvovex.notificationlightled;

import android.os.Bundle;
import android.preference.PreferenceActivity;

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
    }
}
