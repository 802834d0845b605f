/*
 * Shows the settings screen built from the preferences XML resource, using the framework's
 * PreferenceActivity.
 */
package com.welnono.chatheadsforwhatsapp;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The default-preference keys the chat heads read, and the entry to ChatSettingsActivity. */
public class UserSettingActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
