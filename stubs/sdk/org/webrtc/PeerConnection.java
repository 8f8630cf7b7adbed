// Stand-in for WebRTC's org.webrtc.PeerConnection (libwebrtc Android SDK): a loopback joining the peer connections of
// this process. A description holds "o=- <id>" of its connection and one m= line per kind; a local description yields
// one host candidate naming the id; a remote one mirrors the sender's tracks as received tracks; a candidate (once a
// remote description is set) connects both sides, and from then on video frames flow from a sending track to its
// mirror. A candidate that comes before the remote description is dropped. All callbacks run in order on one daemon
// thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {

	/**
	 * There are fewer states than in the real enum, which also has CLOSED and the two
	 * provisional-answer states.
	 */
	public enum SignalingState {
		STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER
	}

	/**
	 * The real enum also has CHECKING, COMPLETED and FAILED, which this stub never reports.
	 */
	public enum IceConnectionState {
		NEW, CONNECTED, DISCONNECTED, CLOSED
	}

	public enum IceGatheringState {
		GATHERING, COMPLETE
	}

	public interface Observer {
		void onSignalingChange(SignalingState newState);

		void onIceConnectionChange(IceConnectionState newState);

		void onIceConnectionReceivingChange(boolean receiving);

		void onIceGatheringChange(IceGatheringState newState);

		void onIceCandidate(IceCandidate candidate);

		void onIceCandidatesRemoved(IceCandidate[] candidates);

		void onAddStream(MediaStream stream);

		void onRemoveStream(MediaStream stream);

		void onDataChannel(DataChannel dataChannel);

		void onRenegotiationNeeded();

		default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
		}
	}

	public static class IceServer {
	}

	public static class RTCConfiguration {
		/**
		 * The ICE server list is ignored, and no server is ever contacted.
		 */
		public RTCConfiguration(List<IceServer> iceServers) {
		}
	}

	static final Map<Integer, PeerConnection> connections = new ConcurrentHashMap<>();
	static final AtomicInteger lastId = new AtomicInteger();
	static final ExecutorService callbacks = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "PeerConnection loopback");
		thread.setDaemon(true);
		return thread;
	});

	final int id = lastId.incrementAndGet();
	final Observer observer;
	final List<RtpSender> senders = new CopyOnWriteArrayList<>();
	final List<RtpReceiver> receivers = new ArrayList<>();
	SessionDescription remoteDescription;
	int remoteId;
	volatile IceConnectionState iceState = IceConnectionState.NEW;

	PeerConnection(Observer observer) {
		this.observer = observer;
		connections.put(id, this);
	}

	static int parseId(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text == null ? "" : text);
		return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
	}

	/**
	 * Stream ids are ignored, so the far side gets each track in one new stream per remote
	 * description.
	 */
	public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
		RtpSender sender = new RtpSender(track);
		senders.add(sender);
		return sender;
	}

	public List<RtpSender> getSenders() {
		return new ArrayList<>(senders);
	}

	String describe(MediaConstraints constraints, String attributes) {
		StringBuilder sdp = new StringBuilder("v=0\r\no=- " + id + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" + attributes);
		for (String kind : new String[] {MediaStreamTrack.AUDIO_TRACK_KIND, MediaStreamTrack.VIDEO_TRACK_KIND}) {
			MediaStreamTrack track = null;
			for (RtpSender sender : senders)
				if (sender.track() != null && sender.track().kind().equals(kind))
					track = sender.track();
			String offerToReceive = "OfferToReceive" + Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
			boolean receive = constraints.mandatory.contains(new MediaConstraints.KeyValuePair(offerToReceive, "true"))
					|| (remoteDescription != null && remoteDescription.description.contains("m=" + kind + " "));
			if (track == null && !receive)
				continue;
			sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:").append(kind).append("\r\n");
			if (track != null)
				sdp.append("a=msid:stream").append(id).append(' ').append(track.id()).append("\r\n");
			sdp.append(track == null ? "a=recvonly" : receive ? "a=sendrecv" : "a=sendonly").append("\r\n");
		}
		return sdp.toString();
	}

	public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
		callbacks.execute(() -> sdpObserver.onCreateSuccess(
				new SessionDescription(SessionDescription.Type.OFFER, describe(constraints, "a=extmap-allow-mixed\r\n"))));
	}

	public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
		callbacks.execute(() -> {
			if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER)
				sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer");
			else
				sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe(constraints, "")));
		});
	}

	public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
		callbacks.execute(() -> {
			if (parseId(sdp.description, "o=- (\\d+) ") != id) {
				sdpObserver.onSetFailure("Description is not of this connection");
				return;
			}
			sdpObserver.onSetSuccess();
			observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
					? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
			Matcher mid = Pattern.compile("a=mid:(\\w+)").matcher(sdp.description);
			observer.onIceGatheringChange(IceGatheringState.GATHERING);
			observer.onIceCandidate(new IceCandidate(mid.find() ? mid.group(1) : "0", 0,
					"candidate:" + id + " 1 udp 2122260223 127.0.0.1 " + (50000 + id) + " typ host"));
			observer.onIceGatheringChange(IceGatheringState.COMPLETE);
		});
	}

	public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
		callbacks.execute(() -> {
			PeerConnection peer = connections.get(parseId(sdp.description, "o=- (\\d+) "));
			if (peer == null) {
				sdpObserver.onSetFailure("No peer connection for this description");
				return;
			}
			remoteDescription = sdp;
			remoteId = peer.id;
			sdpObserver.onSetSuccess();
			observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
					? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
			MediaStream stream = new MediaStream();
			for (RtpSender sender : peer.senders) {
				MediaStreamTrack sent = sender.track();
				if (sent == null || !sdp.description.contains(" " + sent.id() + "\r\n"))
					continue;
				MediaStreamTrack track;
				if (sent instanceof VideoTrack) {
					track = new VideoTrack(sent.id(), (VideoTrack) sent, this);
					stream.videoTracks.add((VideoTrack) track);
				} else {
					track = new AudioTrack(sent.id());
					stream.audioTracks.add((AudioTrack) track);
				}
				RtpReceiver receiver = new RtpReceiver(track);
				receivers.add(receiver);
				observer.onAddTrack(receiver, new MediaStream[] {stream});
			}
			observer.onAddStream(stream);
		});
	}

	/**
	 * Always returns true, even when the candidate is later dropped.
	 */
	public boolean addIceCandidate(IceCandidate candidate) {
		callbacks.execute(() -> connect(candidate));
		return true;
	}

	void connect(IceCandidate candidate) {
		PeerConnection peer = connections.get(parseId(candidate.sdp, "candidate:(\\d+) "));
		if (peer == null || peer.id != remoteId || iceState == IceConnectionState.CONNECTED)
			return;
		setIceState(IceConnectionState.CONNECTED);
		peer.setIceState(IceConnectionState.CONNECTED);
	}

	void setIceState(IceConnectionState state) {
		if (iceState == state || iceState == IceConnectionState.CLOSED)
			return;
		iceState = state;
		observer.onIceConnectionChange(state);
	}

	/**
	 * Only inbound video framesPerSecond is reported, counted from the frames since the previous
	 * call. The real report holds many more stats.
	 */
	public void getStats(RTCStatsCollectorCallback callback) {
		callbacks.execute(() -> {
			long now = System.nanoTime();
			Map<String, RTCStats> stats = new HashMap<>();
			for (RtpReceiver receiver : receivers) {
				if (!(receiver.track() instanceof VideoTrack))
					continue;
				VideoTrack track = (VideoTrack) receiver.track();
				long frames = track.frames;
				Map<String, Object> members = new HashMap<>();
				members.put("framesPerSecond", (frames - track.statsFrames) * 1e9 / Math.max(1, now - track.statsNs));
				track.statsFrames = frames;
				track.statsNs = now;
				stats.put("IT" + track.id(), new RTCStats("inbound-rtp", members));
			}
			callback.onStatsDelivered(new RTCStatsReport(stats));
		});
	}

	/**
	 * Unlike the real dispose, this one does not dispose senders or receivers.
	 */
	public void dispose() {
		connections.remove(id);
		callbacks.execute(() -> {
			iceState = IceConnectionState.CLOSED;
			for (RtpReceiver receiver : receivers)
				if (receiver.track() instanceof VideoTrack)
					((VideoTrack) receiver.track()).unlink();
			PeerConnection peer = connections.get(remoteId);
			if (peer != null && peer.remoteId == id)
				peer.setIceState(IceConnectionState.DISCONNECTED);
		});
	}
}
