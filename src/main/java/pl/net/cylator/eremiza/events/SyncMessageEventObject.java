/*
 * Event wrapping one SyncMessage for ISyncMessageReceivedListener. The message is held unchanged
 * and read back through getSyncMessage.
 */
package pl.net.cylator.eremiza.events;

import java.util.EventObject;

import pl.net.cylator.eremiza.model.SyncMessage;

public class SyncMessageEventObject extends EventObject {

	private static final long serialVersionUID = 6524088628861910882L;
	private SyncMessage syncMessage;

	public SyncMessageEventObject(Object source, SyncMessage syncMessage)
	{
		super(source);
		this.syncMessage = syncMessage;
	}

	public SyncMessage getSyncMessage() {
		return syncMessage;
	}
}
