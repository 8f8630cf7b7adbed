/*
 * A peer connection observer that only writes debug log lines, all under one tag. Signaling
 * changes, ICE gathering, candidate removal, receiving changes, data channels, renegotiation and
 * added tracks are logged. ICE connection changes, new candidates and stream add or remove events
 * are received and dropped.
 */
package app.capture.listeners;

import android.util.Log;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

public class SdpLogObserver implements PeerConnection.Observer {

	/**
	 * Every log line from this observer uses this tag.
	 */
	private static final String TAG = "RTCSdpObserver";

	@Override
	public void onSignalingChange(PeerConnection.SignalingState signalingState) {
		Log.d(TAG, "onSignalingChange " + signalingState.name());
	}

	/**
	 * ICE connection state changes are not logged.
	 */
	@Override
	public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
	}

	@Override
	public void onIceConnectionReceivingChange(boolean receiving) {
		// Only the event name is logged; the receiving flag is not included.
		Log.d(TAG, "onIceConnectionReceivingChange");
	}

	@Override
	public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
		Log.d(TAG, "onIceGatheringChange " + iceGatheringState.name());
	}

	/**
	 * New candidates are neither logged nor passed on by this class.
	 */
	@Override
	public void onIceCandidate(IceCandidate iceCandidate) {
	}

	@Override
	public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
		Log.d(TAG, "onIceCandidatesRemoved");
	}

	/**
	 * Stream add and remove events are ignored entirely.
	 */
	@Override
	public void onAddStream(MediaStream mediaStream) {
	}

	@Override
	public void onRemoveStream(MediaStream mediaStream) {
	}

	@Override
	public void onDataChannel(DataChannel dataChannel) {
		Log.d(TAG, "onDataChannel");
	}

	@Override
	public void onRenegotiationNeeded() {
		Log.d(TAG, "onRenegotiationNeeded");
	}

	@Override
	public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
		// Only the event name is logged, not the receiver or its streams.
		Log.d(TAG, "onAddTrack");
	}

}
