package pl.net.cylator.eremiza.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import pl.net.cylator.eremiza.R;
import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.model.User;
import pl.net.cylator.eremiza.model.enums.BsisKind;
import pl.net.cylator.eremiza.model.enums.Permission;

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
        User user = Operations.getInstance().getCurrentUser();
        if (user != null) {
            Operations.getInstance().setUp(Utils.createConfig(preferences, getResources(), user.getLogin(), user.getPasswordHash(),
                    user.getCcOrgId(), user.getBsisId(), user.getBsisOuId(), user.getBsisKind() == BsisKind.VEHICLE,
                    user.hasPermission(Permission.SHOW_DESCRIPTION)), false);
        }
    }
}
