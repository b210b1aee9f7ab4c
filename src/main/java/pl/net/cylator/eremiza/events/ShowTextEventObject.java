/*
 * Event carrying a single string for IShowTextListener to display. The text is stored as passed,
 * including null.
 */
package pl.net.cylator.eremiza.events;

import java.util.EventObject;

public class ShowTextEventObject extends EventObject {

	private static final long serialVersionUID = 2555695908893741578L;
	private String textToShow;

	public ShowTextEventObject(Object source, String textToShow)
	{
		super(source);
		this.textToShow = textToShow;
	}

	public String getTextToShow() {
		return textToShow;
	}
}
