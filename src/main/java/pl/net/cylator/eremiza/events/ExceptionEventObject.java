/*
 * Event pairing a caught exception with an extra message for IExceptionOccuredListener. Both
 * values are stored as given, with no null check.
 */
package pl.net.cylator.eremiza.events;

import java.util.EventObject;

public class ExceptionEventObject extends EventObject {

	private static final long serialVersionUID = 4565489733200682853L;
	private Exception ex;
	private String customMessage;

	public ExceptionEventObject(Object source, Exception ex, String customMessage)
	{
		super(source);
		this.ex = ex;
		this.customMessage = customMessage;
	}

	public Exception getException() {
		return ex;
	}

	public String getCustomMessage() {
		return customMessage;
	}
}
