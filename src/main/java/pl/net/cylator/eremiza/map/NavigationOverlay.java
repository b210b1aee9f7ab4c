/*
 * Draws a two-point line from a start point to a destination on the map and shows the
 * straight-line distance in a text view, with a travel time fetched in the background. As a
 * location listener it moves the start point to each new fix, so the line follows the device while
 * navigation is enabled. enableNavigation registers for GPS updates, or network updates when GPS
 * is off, and disableNavigation unregisters; the provider on/off callbacks re-run the same
 * selection. Point 0 of the polyline is the start and point 1 the destination, so the start has to
 * be set before the destination.
 */
package pl.net.cylator.eremiza.map;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Polyline;

import pl.net.cylator.eremiza.framework.Operations;
import pl.net.cylator.eremiza.framework.Utils;

public class NavigationOverlay extends Polyline implements LocationListener {

	// text view witch shows distance between starting & destination point
	private TextView distanceTextView;
	// estimated travel time fetched from the geocoder
	private String timeCost;
	// next time when the travel time should be fetched again
	private long nextTimeCostMillis;
	// location manager providing the current position
	private LocationManager locationManager;
	// distance between begin point and end point in meters
	private int distance;

	/**
	 * Both provider flags come from the last provider selection; navigationEnabled is true when
	 * either provider was enabled at that moment, and it decides whether the time task may update
	 * the label.
	 */
	private boolean navigationEnabled, gpsEnabled, networkEnabled;

	// ACCESS_FINE_LOCATION permission is granted
	private boolean hasLocationPermission;

	public NavigationOverlay(Context context, Paint paint, GraphicFactory graphicFactory, TextView distanceTextView) {
		super(paint, graphicFactory);
		this.distanceTextView = distanceTextView;
		this.distanceTextView.setTextColor(Color.RED);
		this.distanceTextView.setShadowLayer(2, 1, 1, Color.WHITE);
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Checked once here; enableBestAvailableProvider and disableNavigation skip the location
		// manager when it is false, so a permission granted later is not seen by this instance.
		this.hasLocationPermission = ContextCompat.checkSelfPermission(context,
				android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	public void setStartPoint(LatLong startLatLong) {

		// An empty list gets the start appended, which puts it at index 0; otherwise the previous
		// start is replaced.
		if (getLatLongs().size() > 0)
			getLatLongs().set(0, startLatLong);
		else
			getLatLongs().add(startLatLong);

		// The label is filled only when both points exist and differ; equal points or a lone point
		// clear it.
		if (getLatLongs().size() == 2 && getLatLongs().get(0).compareTo(getLatLongs().get(1)) != 0) {
			distance = Utils.calculateDistance(getLatLongs().get(0), getLatLongs().get(1));
			// Above 1000 m the value is shown in kilometres with two decimals, e.g. 1534 m gives
			// "1.53km" (decimal mark from the default locale); 1000 m and below are shown as whole
			// metres, e.g. "1000m". A known travel time goes on a second line.
			if (distance > 1000)
				distanceTextView.setText(String.format(Locale.getDefault(), "%.2f", ((float) distance / 1000)) + "km"
						+ (!Utils.isStringNullOrEmpty(timeCost) ? "\n" + timeCost : ""));
			else
				distanceTextView
						.setText(Integer.toString(distance) + "m"
								+ (!Utils.isStringNullOrEmpty(timeCost) ? "\n" + timeCost : ""));

			requestRedraw();

			// nextTimeCostMillis starts at 0, so the first valid pair triggers a fetch at once;
			// later fetches wait a random 40 to 60 seconds, however often the position changes.
			if (System.currentTimeMillis() > nextTimeCostMillis) {
				nextTimeCostMillis = System.currentTimeMillis() + getRandom(40, 60);
				new GetTimeCostTask().execute();
			}
		} else
			distanceTextView.setText("");
	}

	public void setDestinationPoint(LatLong endLatLong) {

		// With an empty list the destination is appended at index 0, the start slot; with one
		// point it becomes index 1.
		if (getLatLongs().size() > 1)
			getLatLongs().set(1, endLatLong);
		else
			getLatLongs().add(endLatLong);
		if (getLatLongs().size() == 2 && getLatLongs().get(0).compareTo(getLatLongs().get(1)) != 0) {
			distance = Utils.calculateDistance(getLatLongs().get(0), getLatLongs().get(1));
			if (distance > 1000)
				distanceTextView.setText(String.format(Locale.getDefault(), "%.2f", ((float) distance / 1000)) + "km"
						+ (!Utils.isStringNullOrEmpty(timeCost) ? "\n" + timeCost : ""));
			else
				distanceTextView
						.setText(Integer.toString(distance) + "m"
								+ (!Utils.isStringNullOrEmpty(timeCost) ? "\n" + timeCost : ""));

			requestRedraw();

			if (System.currentTimeMillis() > nextTimeCostMillis) {
				nextTimeCostMillis = System.currentTimeMillis() + getRandom(40, 60);
				new GetTimeCostTask().execute();
			}
		} else
			distanceTextView.setText("");
	}

	public synchronized void disableNavigation() {
		// nasłuch jest zgłoszony także przy wyłączonych dostawcach (czeka na ich włączenie)
		if (hasLocationPermission) {
			try {
				locationManager.removeUpdates(this);
			} catch (SecurityException e) {
				Utils.log(e);
			}
		}
		// The label is cleared only when navigation was actually on, so calling this while already
		// disabled leaves the text alone.
		if (navigationEnabled) {
			navigationEnabled = false;
			distanceTextView.setText("");
		}
	}

	public synchronized boolean enableNavigation() {
		return enableBestAvailableProvider();
	}

	/**
	 * Asks the geocoder for the travel time between the two current points off the main thread and
	 * stores the formatted result in timeCost; the label is refreshed when it completes.
	 */
	private class GetTimeCostTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... voids) {
			if (getLatLongs() != null && getLatLongs().size() == 2)
				try {
					final GeocoderCylator geocoderCylator = new GeocoderCylator(Operations.getInstance()
							.getCurrentUser());
					final Long timeCost = geocoderCylator.getTimeCost(getLatLongs().get(0).latitude,
							getLatLongs().get(0).longitude, getLatLongs().get(1).latitude, getLatLongs().get(1).longitude);
					// The value is treated as seconds: under an hour gives whole minutes, e.g.
					// 1500 gives "25 min."; otherwise hours and remaining minutes, e.g. 3900 gives
					// "1 godz.\n5 min.". Zero, negative, null or any exception yields null, which
					// hides the time line.
					if (timeCost != null && timeCost > 0)
						if (timeCost / 60 < 60)
							return timeCost / 60 + " min.";
						else
							return timeCost / 3600 + " godz.\n" + (timeCost % 3600) / 60 + " min.";
				} catch (Exception e) {
					Utils.log(e);
				}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			timeCost = result;
			// Runs on the main thread; if navigation was turned off meanwhile, the result is kept
			// but not displayed.
			if (navigationEnabled)
				if (distance > 1000)
					distanceTextView.setText(String.format(Locale.getDefault(), "%.2f", ((float) distance / 1000))
							+ "km"
							+ (!Utils.isStringNullOrEmpty(timeCost) ? "\n" + timeCost : ""));
				else
					distanceTextView.setText(Integer.toString(distance) + "m"
							+ (!Utils.isStringNullOrEmpty(timeCost) ? "\n" + timeCost : ""));
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Each fix replaces point 0, which recomputes the distance and may start a new time fetch.
		setStartPoint(LocationOverlay.locationToLatLong(location));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {
		enableBestAvailableProvider();
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Re-selection happens only when the disabled provider is the one currently marked
		// enabled; turning off an unused provider changes nothing.
		if (!(LocationManager.GPS_PROVIDER.equals(provider) && gpsEnabled || LocationManager.NETWORK_PROVIDER.equals(provider)
				&& networkEnabled))
			return;
		enableBestAvailableProvider();
	}

	private synchronized boolean enableBestAvailableProvider() {

		// Unregisters first so a repeated selection never leaves this listener registered twice;
		// this also clears the label if navigation was on.
		disableNavigation();

		if (hasLocationPermission) {

			// false lists disabled providers too, so the listener can be registered on a provider
			// that is off and receive onProviderEnabled when it comes on.
			List<String> providers = locationManager.getProviders(false);

			try {

				// sprawdzamy, czy jest nawigacja gps
				if (providers.contains(LocationManager.GPS_PROVIDER)) {
					gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					// Zero minimum time and distance mean every fix is delivered.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
				}

				// sprawdzamy, czy jest nawigacja z sieci
				if (!gpsEnabled && providers.contains(LocationManager.NETWORK_PROVIDER)) {
					networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
				}

			} catch (SecurityException e) {
				Utils.log(e);
			}

		} else {
			gpsEnabled = false;
			networkEnabled = false;
		}

		// Assigns and returns the combined state, e.g. GPS off and network on gives true.
		return navigationEnabled = gpsEnabled || networkEnabled;
	}

	/**
	 * Draws from 0 to max and redraws until the value reaches min, so the result is min to max
	 * seconds in milliseconds; getRandom(40, 60) returns 40000 to 60000.
	 */
	private int getRandom(int min, int max) {
		Random rand = new Random();
		int random = rand.nextInt(max + 1);
		while (random < min)
			random = rand.nextInt(max + 1);
		return random * 1000; // to milliseconds
	}

}
