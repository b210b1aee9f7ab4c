/*
 * Event for IStatusSentListener that pairs a Status with the ApiSendStatus from sending it. A
 * listener therefore sees both what was sent and how the send went, and neither value can change
 * after construction.
 */
package pl.net.cylator.eremiza.events;

import java.util.EventObject;

import pl.net.cylator.eremiza.framework.ApiSendStatus;
import pl.net.cylator.eremiza.model.Status;

public class StatusEventObject extends EventObject {

	private static final long serialVersionUID = -862621178292041629L;
	private Status status;
	private ApiSendStatus sendStatus;

	public StatusEventObject(Object source, Status status, ApiSendStatus sendStatus)
	{
		super(source);
		this.status = status;
		this.sendStatus = sendStatus;
	}

	public Status getStatus() {
		return status;
	}

	public ApiSendStatus getSendStatus() {
		return sendStatus;
	}
}
