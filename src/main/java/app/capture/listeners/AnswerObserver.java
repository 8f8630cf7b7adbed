package app.capture.listeners;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/**
 * Sets a created answer as the local description and passes it to the engine.
 */
public class AnswerObserver extends BaseSdpObserver {

	public final CallManager manager;
	public final PeerConnection connection;
	public final int peerId;

	public AnswerObserver(CallManager manager, PeerConnection connection, int peerId) {
		this.manager = manager;
		this.connection = connection;
		this.peerId = peerId;
	}

	@Override
	public void onCreateSuccess(SessionDescription sessionDescription) {
		super.onCreateSuccess(sessionDescription);
		connection.setLocalDescription(new BaseSdpObserver(), sessionDescription);
		RtcMessage event = new RtcMessage();
		event.type = RtcMessage.MessageType.OnSDPAnswer;
		event.peerId = peerId;
		event.sdp = sessionDescription.description;
		manager.postMessage(event);
	}
}
