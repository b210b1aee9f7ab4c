/*
 * Sets up process-wide state at launch: the mapsforge graphic factory, geocoder settings from
 * default preferences, a files directory and an HTTP user agent of the app name with underscores,
 * a slash and the versionName.
 */
package pl.net.cylator.eremiza;

import android.app.Application;
import android.preference.PreferenceManager;

import org.mapsforge.core.util.Parameters;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import pl.net.cylator.eremiza.framework.HttpConnection;
import pl.net.cylator.eremiza.framework.Utils;
import pl.net.cylator.eremiza.map.GeocoderCylator;

public class ERemizaApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidGraphicFactory.createInstance(this);
        Parameters.SQUARE_FRAME_BUFFER = false;
        GeocoderCylator.setSettings(PreferenceManager.getDefaultSharedPreferences(this), getString(R.string.GEO_SERVICE_URL_SETTING));

        try {
            Utils.setExternalFilesDir(getExternalFilesDir(null).getAbsolutePath());
        } catch (Exception e) {
            // Falls back to internal storage when the external directory fails, for example when
            // getExternalFilesDir returns null.
            Utils.setExternalFilesDir(getFilesDir().getAbsolutePath());
            Utils.log(e);
        }

        try {
            // If the package lookup fails, the error is logged and no user agent is set.
            String userAgent = getString(R.string.app_name).replace(' ', '_') + "/" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            HttpConnection.setUserAgentVersion(userAgent);
        } catch (Exception e) {
            Utils.log(e);
        }
    }
}
