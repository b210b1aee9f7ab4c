/*
 * Event describing GPX track recording, used for both callbacks of IGpxRecordingChangedListener.
 * Each of the three constructors fills a different set of fields, and any field it leaves unset
 * keeps its default value.
 */
package pl.net.cylator.eremiza.events;

import java.util.EventObject;

import pl.net.cylator.eremiza.model.GeoPos;

public class GpxRecordingChangedEventObject extends EventObject {

	private static final long serialVersionUID = -3908246954618926651L;
	private GeoPos geoPos;
	/**
	 * Boxed Float, so a caller may pass null.
	 */
	private Float distance;
	private int recordingState;

	/**
	 * No position is given here, so getGeoPos returns null.
	 */
	public GpxRecordingChangedEventObject(Object source, int recordingState, Float distance)
	{
		super(source);
		this.distance = distance;
		this.recordingState = recordingState;
	}

	/**
	 * recordingState keeps its default of 0 with this constructor.
	 */
	public GpxRecordingChangedEventObject(Object source, GeoPos geoPos, Float distance)
	{
		super(source);
		this.geoPos = geoPos;
		this.distance = distance;
	}

	public GpxRecordingChangedEventObject(Object source, GeoPos geoPos, int recordingState, Float distance)
	{
		super(source);
		this.geoPos = geoPos;
		this.distance = distance;
		this.recordingState = recordingState;
	}

	public GeoPos getGeoPos() {
		return geoPos;
	}

	public int getRecordingState() {
		return recordingState;
	}

	public Float getDistance() {
		return distance;
	}
}
