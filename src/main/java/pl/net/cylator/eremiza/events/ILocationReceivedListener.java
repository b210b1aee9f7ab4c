/*
 * Callback receiving a LocationEventObject with a location and its reporting state.
 */
package pl.net.cylator.eremiza.events;

import java.util.EventListener;

public interface ILocationReceivedListener extends EventListener {
	void onLocationReceived(LocationEventObject event);
}
