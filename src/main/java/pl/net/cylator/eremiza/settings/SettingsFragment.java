/*
 * Shows the preference screen from R.xml.preferences and, while visible, pushes the whole
 * preference set into the shared Operations object after each change. The listener is registered
 * in onResume and removed in onPause. Changes made while the fragment is paused are therefore not
 * forwarded from here.
 */
package pl.net.cylator.eremiza.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import pl.net.cylator.eremiza.R;
import pl.net.cylator.eremiza.framework.Operations;

/**
 * Ustawienia programu; zmieniona konfiguracja trafia do usługi.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // The key is ignored: every change re-applies all preferences, not just the changed one.
        Operations.getInstance().setUpFromPreferences(preferences, getResources());
    }
}
