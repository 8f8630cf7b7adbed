/*
 * Runs the media side of an RTC process and turns WebRTC callbacks into RtcMessage events.
 * startAudio and createLocalStream lock devices through native code and create local tracks, and
 * startVideoCapture feeds a camera into videoSource. createConnection builds a peer connection
 * that carries those tracks and reports ICE candidates and remote streams, and a daemon timer
 * rates incoming video every 5 s. Every event goes through postMessage. createLocalStream must run
 * before createConnection for local tracks to be attached, and before startVideoCapture finds a
 * camera, since it creates videoSource.
 */
package app.capture.listeners;

import com.e1c.mobile.App;
import com.e1c.mobile.MultimediaToolsImpl;

import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RtpReceiver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * Local media, peer connections and the event queue of one RTC process. Events are posted to
 * messageQueue and released through messageSemaphore for RTCProcessImpl.receiveMessage.
 */
public class CallManager {

	/**
	 * Both local tracks are added under this one stream id.
	 */
	private static final List<String> STREAM_IDS = Collections.singletonList("local");

	/**
	 * Starts with no permits, and each postMessage adds one, so the permits follow the queued
	 * messages.
	 */
	public Semaphore messageSemaphore = new Semaphore(0);
	public final Queue<RtcMessage> messageQueue = new LinkedList<>();

	// -1: no local stream
	public int localPeerId = -1;
	public boolean audioEnabled;
	public boolean videoEnabled;
	public boolean streamCreated;
	public boolean proximityNear;
	public boolean videoEnabledBeforeProximity;

	public VideoTrack localVideoTrack;
	public AudioTrack localAudioTrack;
	public VideoCapturer videoCapturer;
	public VideoSource videoSource;

	/**
	 * connections is a plain HashMap guarded by synchronized blocks. The other maps are concurrent
	 * because WebRTC callbacks read or write them.
	 */
	public final Map<Integer, PeerConnection> connections = new HashMap<>();
	public final Map<Integer, MediaStream> peerStreams = new ConcurrentHashMap<>();
	public final Map<Integer, RtcMessage.MediaInfo> mediaInfos = new ConcurrentHashMap<>();
	// Last video quality reported for each peer
	public final Map<Integer, RtcMessage.Quality> peerStates = new ConcurrentHashMap<>();

	public RtcMessage.CaptureDevice captureDevice = RtcMessage.CaptureDevice.None;
	/**
	 * true makes the timer thread a daemon.
	 */
	public Timer timer = new Timer("RTCQuality", true);
	public AudioRouter audioRouter;
	public PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();

	public CallManager() {
		audioRouter = new AudioRouter();
		// The first check runs 5 s after construction, then every 5 s on the timer thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkQuality();
			}
		}, 5000, 5000);
	}

	public void postMessage(RtcMessage message) {
		// The queue is a LinkedList filled from the timer, WebRTC callback and caller threads, so
		// each add holds its lock.
		synchronized (messageQueue) {
			messageQueue.add(message);
		}
		// The permit is released only after the message is queued, so a thread woken by it finds
		// that message.
		messageSemaphore.release();
	}

	public void startAudio() {
		// Device 1 is the microphone; without it no audio track is made
		audioEnabled = MultimediaToolsImpl.NativeTryLockDevices(1);
		if (audioEnabled)
			audioRouter.start();
	}

	public void createLocalStream(int peerId) {
		// Only made when startAudio locked the microphone, for example with track id "audio3" for
		// peer 3.
		if (audioEnabled)
			localAudioTrack = factory.createAudioTrack("audio" + peerId, factory.createAudioSource(new MediaConstraints()));
		// Device 2 is the camera
		videoEnabled = MultimediaToolsImpl.NativeTryLockDevices(2);
		if (videoEnabled) {
			videoSource = factory.createVideoSource(false);
			localVideoTrack = factory.createVideoTrack("video" + peerId, videoSource);
		}
		streamCreated = true;
	}

	public void startVideoCapture(RtcMessage.CaptureDevice device) {
		videoCapturer = null;
		Camera2Enumerator enumerator = new Camera2Enumerator(App.sActivity);
		for (String name : enumerator.getDeviceNames()) {
			// FrontCamera takes the first front-facing name and BackCamera the first back-facing
			// one. Any other device, such as None, matches nothing and leaves videoCapturer null.
			if (device == RtcMessage.CaptureDevice.FrontCamera ? enumerator.isFrontFacing(name)
					: device == RtcMessage.CaptureDevice.BackCamera && enumerator.isBackFacing(name)) {
				videoCapturer = enumerator.createCapturer(name, null);
				break;
			}
		}
		// Without media info for the local peer, a default MediaInfo supplies the capture size and
		// frame rate.
		RtcMessage.MediaInfo info = mediaInfos.get(localPeerId);
		if (info == null)
			info = new RtcMessage.MediaInfo();
		if (videoCapturer != null) {
			// Frames are captured on a "CaptureThread" texture helper that shares the registry's
			// EGL context, and are delivered to videoSource's capturer observer.
			videoCapturer.initialize(SurfaceTextureHelper.create("CaptureThread",
					MediaStreamRegistry.getInstance().eglBase.getEglBaseContext()),
					App.sActivity.getApplicationContext(), videoSource.getCapturerObserver());
			videoCapturer.startCapture(info.width, info.height, info.frameRate);
		}
		// A device that is not found leaves no capture device
		captureDevice = videoCapturer != null ? device : RtcMessage.CaptureDevice.None;

		// Both events are posted even when no camera was found, then with CaptureDevice None.
		RtcMessage event = new RtcMessage();
		event.type = RtcMessage.MessageType.OnChangeCaptureDevice;
		event.peerId = localPeerId;
		event.captureDevice = captureDevice;
		postMessage(event);

		event = new RtcMessage();
		event.type = RtcMessage.MessageType.OnMediaInfoChanged;
		event.peerId = localPeerId;
		event.mediaInfo = info;
		postMessage(event);
	}

	public void createConnection(final int peerId) {
		// An empty server list is passed to the configuration.
		PeerConnection connection = factory.createPeerConnection(
				new PeerConnection.RTCConfiguration(new ArrayList<>()), new SdpLogObserver() {
					@Override
					public void onIceCandidate(IceCandidate iceCandidate) {
						RtcMessage event = new RtcMessage();
						event.type = RtcMessage.MessageType.OnIceCandidate;
						event.peerId = peerId;
						event.sdp = iceCandidate.sdp;
						event.sdpMid = iceCandidate.sdpMid;
						event.sdpMLineIndex = iceCandidate.sdpMLineIndex;
						postMessage(event);
					}

					@Override
					public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
						super.onAddTrack(rtpReceiver, mediaStreams);
						// Remote video tracks are registered in MediaStreamRegistry under the peer
						// id from this callback, separately from onAddStream.
						if (rtpReceiver.track() instanceof VideoTrack)
							MediaStreamRegistry.getInstance().videoTracks.put(peerId, (VideoTrack) rtpReceiver.track());
					}

					@Override
					public void onAddStream(MediaStream mediaStream) {
						peerStreams.put(peerId, mediaStream);
						RtcMessage event = new RtcMessage();
						event.type = RtcMessage.MessageType.OnNewMediaStream;
						event.peerId = peerId;
						postMessage(event);

						// The remote video track is registered under the peer id
						event = new RtcMessage();
						event.type = RtcMessage.MessageType.OnChangeStream;
						event.peerId = peerId;
						// The peer id doubles as the video track's key; without video tracks the
						// field is not set.
						if (!mediaStream.videoTracks.isEmpty())
							event.videoTrack = peerId;
						event.micStatus = mediaStream.audioTracks.isEmpty()
								? RtcMessage.DeviceStatus.NotFound : RtcMessage.DeviceStatus.Acquired;
						event.webcamStatus = mediaStream.videoTracks.isEmpty()
								? RtcMessage.DeviceStatus.NotFound : RtcMessage.DeviceStatus.Acquired;
						postMessage(event);
					}
				});
		// Only tracks that exist when the connection is built are attached; later local tracks are
		// not added here.
		if (localAudioTrack != null)
			connection.addTrack(localAudioTrack, STREAM_IDS);
		if (localVideoTrack != null)
			connection.addTrack(localVideoTrack, STREAM_IDS);
		synchronized (connections) {
			connections.put(peerId, connection);
		}
	}

	/**
	 * Only posts the event; the connection stays in connections.
	 */
	public void closeStream(int peerId) {
		RtcMessage event = new RtcMessage();
		event.type = RtcMessage.MessageType.OnCloseStream;
		event.peerId = peerId;
		postMessage(event);
	}

	/**
	 * Rates each peer's incoming video by its frame rate against the peer's media info: at least
	 * two thirds is good, at least a third average, less bad. A change is posted as SetQuality.
	 */
	public void checkQuality() {
		synchronized (connections) {
			for (final Map.Entry<Integer, PeerConnection> entry : connections.entrySet()) {
				// getStats is asynchronous, so the callback may run on a WebRTC thread after the
				// lock is released.
				entry.getValue().getStats(report -> {
					for (RTCStats stats : report.getStatsMap().values()) {
						Object fps = stats.getMembers().get("framesPerSecond");
						// Only inbound-rtp entries with a numeric framesPerSecond are rated.
						if (!stats.getType().equals("inbound-rtp") || !(fps instanceof Number))
							continue;
						RtcMessage.MediaInfo info = mediaInfos.get(entry.getKey());
						// With frameRate 30, 24 fps gives 0.8 and is Good, 12 fps gives 0.4 and is
						// Average, and 9 fps gives 0.3 and is Bad.
						double ratio = ((Number) fps).doubleValue() / (info != null ? info.frameRate : new RtcMessage.MediaInfo().frameRate);
						RtcMessage.Quality quality = ratio >= 2 / 3.0 ? RtcMessage.Quality.Good
								: ratio >= 1 / 3.0 ? RtcMessage.Quality.Average : RtcMessage.Quality.Bad;
						// put returns the previous quality, so the first rating of a peer (null
						// before) and every change post SetQuality, while a repeat does not.
						if (peerStates.put(entry.getKey(), quality) != quality) {
							RtcMessage event = new RtcMessage();
							event.type = RtcMessage.MessageType.SetQuality;
							event.peerId = entry.getKey();
							event.quality = quality;
							postMessage(event);
						}
					}
				});
			}
		}
	}
}
