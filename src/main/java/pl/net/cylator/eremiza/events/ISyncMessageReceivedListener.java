/*
 * Callback receiving a SyncMessageEventObject when a sync message arrives.
 */
package pl.net.cylator.eremiza.events;

import java.util.EventListener;

public interface ISyncMessageReceivedListener extends EventListener {
	void onNewSyncMessageReceived(SyncMessageEventObject event);
}
