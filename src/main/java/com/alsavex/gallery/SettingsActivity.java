/*
 * Shows the app's preferences from an XML resource as the whole content of the activity. The debug
 * category is removed from the screen unless debug mode is enabled.
 */
package com.alsavex.gallery;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

import com.alsavex.common.library.CommonApplicationDelegate;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            // Looked up by key before the check so it can be detached from the root preference
            // screen below; removePreference on the screen only removes its direct children.
            Preference pref = findPreference("pref_key_category_debug");

            if (!CommonApplicationDelegate.isDebugEnabled()) {
                getPreferenceScreen().removePreference(pref);
            }
        }

    }
}
