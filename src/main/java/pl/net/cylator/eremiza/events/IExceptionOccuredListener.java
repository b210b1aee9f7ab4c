/*
 * Callback invoked with an ExceptionEventObject when an error is reported.
 */
package pl.net.cylator.eremiza.events;

import java.util.EventListener;

public interface IExceptionOccuredListener extends EventListener {
	void onExceptionOccured(ExceptionEventObject event);
}
