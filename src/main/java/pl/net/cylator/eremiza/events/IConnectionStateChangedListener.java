/*
 * Callback for objects that need to hear about connection state changes.
 */
package pl.net.cylator.eremiza.events;

import java.util.EventListener;

public interface IConnectionStateChangedListener extends EventListener{
	void onConnectionStateChanged(ConnectionStateChangedEventObject event);
}
