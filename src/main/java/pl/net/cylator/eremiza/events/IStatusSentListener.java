/*
 * Callback invoked with a StatusEventObject after a status is sent, together with its send result.
 */
package pl.net.cylator.eremiza.events;

import java.util.EventListener;

public interface IStatusSentListener extends EventListener {
	void onNewStatusSent(StatusEventObject event);
}
