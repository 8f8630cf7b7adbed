package app.capture.listeners;

import org.webrtc.PeerConnection;

/**
 * Sets a created answer as the local description and passes it to the engine.
 */
public class AnswerObserver extends OfferObserver {

	public AnswerObserver(CallManager manager, PeerConnection connection, int peerId) {
		// Only the posted message type, OnSDPAnswer, sets this apart from an offer.
		super(manager, connection, peerId, RtcMessage.MessageType.OnSDPAnswer);
	}
}
