/*
 * Event carrying a flag telling whether the connection is now up, passed to
 * IConnectionStateChangedListener.
 */
package pl.net.cylator.eremiza.events;

import java.util.EventObject;

public class ConnectionStateChangedEventObject extends EventObject {

	private static final long serialVersionUID = -8178383471428878950L;
	private boolean connected;

	public ConnectionStateChangedEventObject(Object source, boolean connected)
	{
		super(source);
		this.connected = connected;
	}

	public boolean isConnected() {
		return connected;
	}
}
