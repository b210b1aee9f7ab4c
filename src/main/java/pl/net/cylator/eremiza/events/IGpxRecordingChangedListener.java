/*
 * Callbacks for GPX recording: one for each added track point, one for each state change.
 */
package pl.net.cylator.eremiza.events;

import java.util.EventListener;

public interface IGpxRecordingChangedListener extends EventListener {
	void onGpxTrackPointAdded(GpxRecordingChangedEventObject event);
	void onGpxRecordingStateChanged(GpxRecordingChangedEventObject event);
}
