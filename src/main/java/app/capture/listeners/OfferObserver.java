/*
 * Turns a created offer or answer into two effects: the description becomes the connection's local
 * description, and an RtcMessage with its SDP text, the peer id and this observer's event type is
 * posted to CallManager.
 */
package app.capture.listeners;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Sets a created offer (or, for AnswerObserver, answer) as the local description and passes it to the engine.
 */
public class OfferObserver extends BaseSdpObserver {

	public final CallManager manager;
	public final PeerConnection connection;
	public final int peerId;
	public final RtcMessage.MessageType type;

	/**
	 * The public constructor fixes the event type to OnSDPOffer; subclasses pass their own type
	 * through the protected constructor.
	 */
	public OfferObserver(CallManager manager, PeerConnection connection, int peerId) {
		this(manager, connection, peerId, RtcMessage.MessageType.OnSDPOffer);
	}

	protected OfferObserver(CallManager manager, PeerConnection connection, int peerId, RtcMessage.MessageType type) {
		this.manager = manager;
		this.connection = connection;
		this.peerId = peerId;
		this.type = type;
	}

	@Override
	public void onCreateSuccess(SessionDescription sessionDescription) {
		super.onCreateSuccess(sessionDescription);
		// The event is posted at once, without waiting for this call's result.
		connection.setLocalDescription(new BaseSdpObserver(), sessionDescription);
		RtcMessage event = new RtcMessage();
		event.type = type;
		event.peerId = peerId;
		event.sdp = sessionDescription.description;
		manager.postMessage(event);
	}
}
