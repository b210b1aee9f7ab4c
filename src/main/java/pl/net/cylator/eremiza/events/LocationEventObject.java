/*
 * Event pairing an Android Location with an integer reporting state for ILocationReceivedListener.
 * Both are fixed at construction and stored unchanged.
 */
package pl.net.cylator.eremiza.events;

import android.location.Location;

import java.util.EventObject;

public class LocationEventObject extends EventObject {
	private static final long serialVersionUID = 2712265519452150561L;
	private Location gpsData;
	private int reportingState;

	public LocationEventObject(Object source, Location gpsData, int reportingState)
	{
		super(source);
		this.gpsData = gpsData;
		this.reportingState = reportingState;
	}

	public Location getGpsData() {
		return gpsData;
	}

	public int getReportingState() {
		return reportingState;
	}
}
