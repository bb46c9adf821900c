package com.talbefen.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.welretia.R;
import com.talbefen.utils.SettingsHelper;

/**
 * The settings screen; its values are kept in the app settings store.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(SettingsHelper.SETTINGS_NAME);
		addPreferencesFromResource(R.xml.settings_pref);
	}
}
