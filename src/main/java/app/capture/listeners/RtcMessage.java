/*
 * Messages are plain field bags: one class serves every MessageType. Fields that a message does
 * not set keep the defaults below.
 */
package app.capture.listeners;

/**
 * A command from the engine or an event for it, passed between RTCProcessImpl and CallManager.
 */
public class RtcMessage {

	public enum MessageType {
		// Commands
		CreateLocalStream, Connect, Receive, CloseStream, Mute, SDPOffer, SDPAnswer, ICECandidate, SetMediaInfo,
		SetVideoProfile, Shutdown, SetCaptureDevice, SetProximityState,
		// Events
		OnSDPOffer, OnSDPAnswer, OnIceCandidate, OnNewMediaStream, OnChangeStream, OnCloseStream, OnShutdown,
		SetQuality, OnMediaInfoChanged, OnChangeCaptureDevice
	}

	public enum CaptureDevice {
		FrontCamera, BackCamera, None
	}

	public enum DeviceStatus {
		Busy, Error, Unknown, Acquired, NotFound
	}

	public enum Quality {
		Good, Average, Bad
	}

	public enum QualityLevel {
		STUDIO, MEDIUM, LOW
	}

	public static class MediaInfo {
		/**
		 * The defaults describe a 640x480 picture at 30 frames per second, marked as the default
		 * profile.
		 */
		public int width = 640;
		public int height = 480;
		public int frameRate = 30;
		public boolean defaultProfile = true;
	}

	public MessageType type;
	/**
	 * Names the connection the message concerns; OfferObserver fills it from its own peer id.
	 */
	public int peerId;
	public String sdp;
	public String sdpMid;
	public int sdpMLineIndex;
	// -1: no video track
	public int videoTrack = -1;
	/**
	 * Both device statuses stay Unknown until a message sets them.
	 */
	public DeviceStatus micStatus = DeviceStatus.Unknown;
	public DeviceStatus webcamStatus = DeviceStatus.Unknown;
	public Quality quality;
	public MediaInfo mediaInfo;
	public CaptureDevice captureDevice = CaptureDevice.None;
}
