/*
 * Callback asked to display the text carried by a ShowTextEventObject.
 */
package pl.net.cylator.eremiza.events;

import java.util.EventListener;

public interface IShowTextListener extends EventListener {
	void onShowText(ShowTextEventObject event);
}
