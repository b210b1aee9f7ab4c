/*
 * Callback notified with a MediaEntryEventObject when a media entry changes.
 */
package pl.net.cylator.eremiza.events;

import java.util.EventListener;

public interface IMediaEntryChangedListener extends EventListener {
	void onMediaEntryChanged(MediaEntryEventObject event);
}
