/*
 * Map marker that follows the device location. enableMyLocation subscribes this object to every
 * enabled location provider. Each fix in onLocationChanged moves the marker, recenters the map
 * when asked to and requests a redraw. Recentering happens once after enabling if centerAtFirstFix
 * was set, or on every fix while snapping is on. Updates continue until disableMyLocation is
 * called.
 */
package pl.net.cylator.eremiza.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.model.IMapViewPosition;

import pl.net.cylator.eremiza.R;
import pl.net.cylator.eremiza.framework.Utils;

/**
 * Warstwa z lokalizacją urządzenia: znacznik w ostatniej pozycji; przy włączonym śledzeniu mapa podąża za nią.
 */
public class LocationOverlay extends Marker implements LocationListener {
    private final LocationManager locationManager;
    private final IMapViewPosition mapViewPosition;
    private Location lastLocation;
    private boolean myLocationEnabled, snapToLocationEnabled, centerAtNextFix;

    public LocationOverlay(Context context, IMapViewPosition mapViewPosition) {
        // The marker starts with a null position and zero offsets; the first fix gives it a place.
        super(null, AndroidGraphicFactory.convertToBitmap(ContextCompat.getDrawable(context, R.drawable.gps)), 0, 0);
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.mapViewPosition = mapViewPosition;
    }

    /**
     * LatLong takes latitude first, the reverse of the longitude-first order in GeoPoint's
     * constructor.
     */
    public static LatLong locationToLatLong(Location location) {
        return new LatLong(location.getLatitude(), location.getLongitude());
    }

    public void enableMyLocation(boolean centerAtFirstFix) {
        // Existing updates are removed first, so each call starts from a fresh registration with
        // the flags reset.
        disableMyLocation();
        centerAtNextFix = centerAtFirstFix;
        try {
            for (String provider : locationManager.getProviders(true)) {
                // Minimum interval of 1000 ms and a minimum distance of 0 m, so fixes are
                // delivered even when the device does not move.
                locationManager.requestLocationUpdates(provider, 1000, 0, this);
            }
            myLocationEnabled = true;
        } catch (SecurityException e) {
            // Without location permission the exception is only logged and myLocationEnabled stays
            // false.
            Utils.log(e);
        }
    }

    public void disableMyLocation() {
        locationManager.removeUpdates(this);
        myLocationEnabled = false;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setSnapToLocationEnabled(boolean snapToLocationEnabled) {
        this.snapToLocationEnabled = snapToLocationEnabled;
    }

    public boolean isSnapToLocationEnabled() {
        return snapToLocationEnabled;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        setLatLong(locationToLatLong(location));
        // centerAtNextFix is cleared on the first fix, so a one-time centering does not repeat;
        // snapToLocationEnabled keeps recentering on every fix.
        if (centerAtNextFix || snapToLocationEnabled) {
            centerAtNextFix = false;
            mapViewPosition.setCenter(getLatLong());
        }
        requestRedraw();
    }

    // wymagane przed Androidem 11 (minSdk 24)
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
