/*
 * Event for IMediaEntryChangedListener carrying a MediaEntry and a processed flag. Both are fixed
 * at construction and exposed only through getters, with no setters.
 */
package pl.net.cylator.eremiza.events;

import java.util.EventObject;

import pl.net.cylator.eremiza.model.MediaEntry;

public class MediaEntryEventObject extends EventObject {

	private static final long serialVersionUID = -4662187592439248440L;
	private MediaEntry mediaEntry;
	private boolean processed;

	public MediaEntryEventObject(Object source, MediaEntry mediaEntry, boolean processed)
	{
		super(source);
		this.mediaEntry = mediaEntry;
		this.processed = processed;
	}

	public MediaEntry getMediaEntry() {
		return mediaEntry;
	}

	public boolean isProcessed() {
		return processed;
	}
}
