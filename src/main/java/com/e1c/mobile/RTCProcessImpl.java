/*
 * Connects a JSON string protocol to a WebRTC call manager. receiveMessage blocks until the shared
 * CallManager queue holds an RtcMessage and turns it into a JSON event string. sendMessage parses
 * a JSON command into local values and maps its "type" to a MessageType. It then acts on the
 * manager's connections, local tracks, camera capturer, audio router and the MediaStreamRegistry
 * singleton, and some commands post events back into that same queue. Calls depend on order:
 * makeLocalStream comes before mute, camera or proximity commands that use the local tracks.
 * connect or receive must create a peer's connection before its SDP, ICE or profile messages,
 * which do nothing when the map has no entry for that peer.
 */
package com.e1c.mobile;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.support.annotation.Keep;
import android.util.Log;

import app.capture.listeners.AnswerObserver;
import app.capture.listeners.AudioRouter;
import app.capture.listeners.BaseSdpObserver;
import app.capture.listeners.CallManager;
import app.capture.listeners.MediaStreamRegistry;
import app.capture.listeners.OfferObserver;
import app.capture.listeners.RtcBluetoothManager;
import app.capture.listeners.RtcMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.SessionDescription;

public class RTCProcessImpl {

    /**
     * The one manager that both methods use. sendMessage changes its state and posts events
     * through postMessage, and receiveMessage later takes those events from its messageQueue.
     */
    public CallManager peerManager = new CallManager();

    @Keep
    public RTCProcessImpl() {

    }

    /*
        Receive next event
        Will block until event received

        Sending / Receiving message format:
        {
            "type": "eventName",
            "propertyName": propertyValue
        }
     */
    @Keep
    public String receiveMessage() {

        CallManager manager = peerManager;
        // The first pass polls without blocking. The semaphore is acquired only after a pass has
        // found the queue empty, and from then on before every later poll.
        boolean waitForMessage = false;
        RtcMessage message;

        // Poll the queue; when it is empty, wait on the semaphore before polling again
        while (true) {

            if (waitForMessage) {
                try {
                    // An interrupt is only printed. The loop then polls again and, if the queue is
                    // still empty, blocks on the semaphore once more, so this method returns only
                    // with a dequeued message.
                    manager.messageSemaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Locking the queue makes the emptiness check and the poll one step for threads that
            // also lock it. The acquire above runs outside this block, so the queue's lock is
            // never held while waiting.
            synchronized (manager.messageQueue) {
                if (manager.messageQueue.isEmpty()) {
                    waitForMessage = true;
                    continue;
                }
                message = manager.messageQueue.poll();
            }
            break;
        }

        // The switch below has no default, so a type not listed here, such as a command type,
        // returns "{}". A JSONException is only printed, and the event built up to that point is
        // still returned.
        JSONObject event = new JSONObject();

        try {

            switch (message.type) {

                case OnSDPOffer:
                    event.put("type", "onSDPOffer");
                    event.put("peerId", message.peerId);
                    event.put("sdp", message.sdp);
                    break;

                case OnSDPAnswer:
                    event.put("type", "onSDPAnswer");
                    event.put("peerId", message.peerId);
                    event.put("sdp", message.sdp);
                    break;

                case OnIceCandidate:
                    event.put("type", "onIceCandidate");
                    event.put("peerId", message.peerId);
                    event.put("sdp", message.sdp);
                    event.put("sdpMid", message.sdpMid);
                    event.put("sdpMLineIndex", message.sdpMLineIndex);
                    break;

                case OnNewMediaStream:
                    event.put("type", "onNewMediaStream");
                    event.put("peerId", message.peerId);
                    break;

                // videoTrack carries the peer id under which the video track is registered;
                // CreateLocalStream sets it to the local peer id. Device statuses are rendered as
                // strings by statusToString.
                case OnChangeStream:
                    event.put("type", "onChangeMediaStream");
                    event.put("peerId", message.peerId);
                    event.put("videoTrack", message.videoTrack);
                    event.put("micStatus", statusToString(message.micStatus));
                    event.put("webcamStatus", statusToString(message.webcamStatus));
                    break;

                case OnCloseStream:
                    event.put("type", "onCloseMediaStream");
                    event.put("peerId", message.peerId);
                    break;

                case OnShutdown:
                    event.put("type", "onShutdown");
                    break;

                // The "quality" key is written only for the three listed levels; any other value
                // leaves the event with just type and peerId.
                case SetQuality:
                    event.put("type", "onVideoQualityChanged");
                    event.put("peerId", message.peerId);
                    switch (message.quality) {

                        case Good:
                            event.put("quality", "good");
                            break;

                        case Average:
                            event.put("quality", "average");
                            break;

                        case Bad:
                            event.put("quality", "bad");
                            break;

                    }
                    break;

                // The size, frame rate and default-profile flag are copied from the message's
                // MediaInfo, which therefore must be present for this type.
                case OnMediaInfoChanged:
                    event.put("type", "onMediaInfoChanged");
                    event.put("peerId", message.peerId);
                    event.put("width", message.mediaInfo.width);
                    event.put("height", message.mediaInfo.height);
                    event.put("frameRate", message.mediaInfo.frameRate);
                    event.put("defaultProfile", message.mediaInfo.defaultProfile);
                    break;

                // The captureDevice key is added only for the three listed devices.
                case OnChangeCaptureDevice:
                    event.put("type", "onChangeCaptureDevice");
                    event.put("peerId", message.peerId);
                    switch (message.captureDevice) {

                        case FrontCamera:
                            event.put("captureDevice", "frontCamera");
                            break;

                        case BackCamera:
                            event.put("captureDevice", "backCamera");
                            break;

                        case None:
                            event.put("captureDevice", "none");
                            break;
                    }
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return event.toString();
    }

    /**
     * Runs in two phases: parsing fills the local values declared below, then the switch on the
     * parsed type performs the command. Keys missing from the message leave their defaults: peerId
     * and sdpMLineIndex 0, strings null, camera None, flags and profile 0.
     */
    @Keep
    public void sendMessage(String message) {

        // Stays None when captureDevice is missing or has an unlisted value, and SetCaptureDevice
        // compares against it as it stands.
        RtcMessage.CaptureDevice cameraType = RtcMessage.CaptureDevice.None;

        RtcMessage.MessageType type = null;
        int peerId = 0;
        String sdp = null;
        String sdpMid = null;
        int sdpMLineIndex = 0;
        // Holds the mute flags (1 - video, 2 - audio) or the proximity state
        int streamFlags = 0;
        // Index of the video profile in QualityLevel (0 studio, 1 medium, 2 low)
        int videoProfile = 0;

        // Fields whose keys are missing keep MediaInfo's own defaults; SetMediaInfo stores this
        // object as it is.
        RtcMessage.MediaInfo info = new RtcMessage.MediaInfo();

        try {

            JSONObject parsedMessage = new JSONObject(message);

            // A missing type, a malformed string or an unknown type string all end in the catch
            // below with type still null, so the method returns without acting.
            if (!parsedMessage.has("type"))
                throw new Exception("deserialize");

            String messageTypeString = parsedMessage.optString("type");
            switch (messageTypeString) {
                case "makeLocalStream":
                    type = RtcMessage.MessageType.CreateLocalStream;
                    break;
                case "connect":
                    type = RtcMessage.MessageType.Connect;
                    break;
                case "receive":
                    type = RtcMessage.MessageType.Receive;
                    break;
                case "closeMediaStream":
                    type = RtcMessage.MessageType.CloseStream;
                    break;
                case "mute":
                    type = RtcMessage.MessageType.Mute;
                    break;
                case "setSDPOffer":
                    type = RtcMessage.MessageType.SDPOffer;
                    break;
                case "setSDPAnswer":
                    type = RtcMessage.MessageType.SDPAnswer;
                    break;
                case "setIceCandidate":
                    type = RtcMessage.MessageType.ICECandidate;
                    break;
                case "setMediaInfo":
                    type = RtcMessage.MessageType.SetMediaInfo;
                    break;
                case "setVideoProfile":
                    type = RtcMessage.MessageType.SetVideoProfile;
                    break;
                case "shutdown":
                    type = RtcMessage.MessageType.Shutdown;
                    break;
                case "setCaptureDevice":
                    type = RtcMessage.MessageType.SetCaptureDevice;
                    break;
                case "setProximityState":
                    type = RtcMessage.MessageType.SetProximityState;
                    break;
                default:
                    throw new IllegalStateException("Deserialize message: Unexpected value: " + messageTypeString);
            }

            if (parsedMessage.has("peerId"))
                peerId = parsedMessage.optInt("peerId");

            if (parsedMessage.has("sdp"))
                sdp = parsedMessage.optString("sdp");

            if (parsedMessage.has("sdpMid"))
                sdpMid = parsedMessage.optString("sdpMid");

            if (parsedMessage.has("sdpMLineIndex"))
                sdpMLineIndex = parsedMessage.optInt("sdpMLineIndex");

            // Each flag is set only when its key holds true; for example
            // {"video":true,"audio":true} gives 3 and {"audio":true} gives 2.
            if (parsedMessage.has("video") && parsedMessage.optBoolean("video"))
                streamFlags |= 1;

            if (parsedMessage.has("audio") && parsedMessage.optBoolean("audio"))
                streamFlags |= 2;

            if (parsedMessage.has("width"))
                info.width = parsedMessage.optInt("width");

            if (parsedMessage.has("height"))
                info.height = parsedMessage.optInt("height");

            if (parsedMessage.has("frameRate"))
                info.frameRate = parsedMessage.optInt("frameRate");

            if (parsedMessage.has("defaultProfile"))
                info.defaultProfile = parsedMessage.optBoolean("defaultProfile");

            if (parsedMessage.has("captureDevice")) {

                switch (parsedMessage.optString("captureDevice")) {

                    case "frontCamera":
                        cameraType = RtcMessage.CaptureDevice.FrontCamera;
                        break;

                    case "backCamera":
                        cameraType = RtcMessage.CaptureDevice.BackCamera;
                        break;

                    case "none":
                        cameraType = RtcMessage.CaptureDevice.None;
                        break;
                }
            }

            if (parsedMessage.has("profile"))
                videoProfile = parsedMessage.optInt("profile");

            // This overwrites the mute flags, so a message carrying both keys keeps only the
            // proximity value. Each command type reads only one of the two meanings.
            if (parsedMessage.has("proximityState"))
                streamFlags = parsedMessage.optInt("proximityState");

        } catch (Exception e) {

            // Parse errors are printed together with the raw message, and execution falls through
            // to the type check.
            System.out.println("Deserialize exception in " + message);
        }

        if (type == null)
            return;

        switch (type) {

            // localPeerId is set before audio and stream creation, and the camera starts only when
            // the manager reports video enabled, always with the front camera. An OnChangeStream
            // event then reports the outcome to receiveMessage.
            case CreateLocalStream: {
                CallManager manager = peerManager;
                manager.localPeerId = peerId;
                manager.startAudio();
                manager.createLocalStream(peerId);
                if (manager.videoEnabled)
                    manager.startVideoCapture(RtcMessage.CaptureDevice.FrontCamera);

                RtcMessage event = new RtcMessage();
                event.type = RtcMessage.MessageType.OnChangeStream;
                event.peerId = peerId;
                if (manager.videoEnabled) {
                    // The local video track is registered in the registry under the peer id and
                    // made the selected one. The event's videoTrack holds that same id.
                    event.videoTrack = peerId;
                    MediaStreamRegistry registry = MediaStreamRegistry.getInstance();
                    registry.selectedId = peerId;
                    registry.videoTracks.put(peerId, manager.localVideoTrack);
                    event.webcamStatus = RtcMessage.DeviceStatus.Acquired;
                } else {
                    event.webcamStatus = RtcMessage.DeviceStatus.NotFound;
                }
                // The mic status depends only on whether stream creation produced a local audio
                // track.
                event.micStatus = manager.localAudioTrack == null
                        ? RtcMessage.DeviceStatus.NotFound
                        : RtcMessage.DeviceStatus.Acquired;
                manager.postMessage(event);
                break;
            }

            // The offer constraints ask to receive both audio and video. OfferObserver gets the
            // result of createOffer along with the manager, connection and peer id.
            case Connect: {
                peerManager.createConnection(peerId);
                CallManager manager = peerManager;
                PeerConnection conn = manager.connections.get(peerId);
                if (conn == null)
                    break;

                MediaConstraints constraints = new MediaConstraints();
                constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
                conn.createOffer(new OfferObserver(manager, conn, peerId), constraints);
                break;
            }

            // Only prepares a connection; the remote side's offer arrives later through
            // setSDPOffer.
            case Receive:
                peerManager.createConnection(peerId);
                break;

            case CloseStream: {
                CallManager manager = peerManager;
                // The local peer id tears down capture and audio routing, and any other id closes
                // that peer's connection.
                if (peerId == manager.localPeerId) {

                    // The capturer is nulled even if stopCapture was interrupted. Video resources
                    // are released before the native unlock call with argument 2, and the call
                    // with argument 1 follows after the audio teardown.
                    if (manager.videoEnabled) {
                        try {
                            if (manager.videoCapturer != null) {
                                manager.videoCapturer.stopCapture();
                                manager.videoCapturer.dispose();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        manager.videoCapturer = null;
                        manager.videoSource.dispose();
                        manager.videoSource = null;
                        MultimediaToolsImpl.NativeUnlockDevices(2);
                    }
                    manager.localAudioTrack = null;
                    manager.localVideoTrack = null;
                    manager.videoEnabled = false;
                    manager.streamCreated = false;
                    // -1 marks that no local stream exists, so a later close with a real peer id
                    // takes the remote branch.
                    manager.localPeerId = -1;

                    AudioRouter audioRouter = manager.audioRouter;
                    // Audio teardown runs only if routing was started, and started is cleared at
                    // the end so a second close skips it.
                    if (audioRouter.started) {
                        App.sActivity.getApplicationContext().unregisterReceiver(audioRouter.headsetReceiver);
                        audioRouter.headsetReceiver = null;

                        RtcBluetoothManager bluetooth = audioRouter.bluetoothManager;
                        // Bluetooth is torn down in order: stop SCO, unregister the receiver,
                        // cancel the pending timeout, close the headset proxy, then clear the
                        // adapter and reset the state to NONE.
                        if (bluetooth.adapter != null) {
                            bluetooth.stopScoAudio();
                            if (bluetooth.state != RtcBluetoothManager.State.NONE) {
                                App.sActivity.getApplicationContext().unregisterReceiver(bluetooth.receiver);
                                bluetooth.receiver = null;
                                Log.d("RTCBluetoothManager", "cancelTimer");
                                bluetooth.handler.removeCallbacks(bluetooth.timeoutRunnable);
                                BluetoothHeadset headset = bluetooth.headset;
                                if (headset != null) {
                                    bluetooth.adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                                    bluetooth.headset = null;
                                }
                                bluetooth.adapter = null;
                                bluetooth.state = RtcBluetoothManager.State.NONE;
                            }
                        }

                        // Restore the audio settings saved when routing started
                        audioRouter.setSpeakerphoneOn(audioRouter.savedSpeakerphoneOn);
                        boolean microphoneMute = audioRouter.savedMicMute;
                        // The mute state is written only when it differs from the saved value.
                        if (audioRouter.audioManager.isMicrophoneMute() != microphoneMute)
                            audioRouter.audioManager.setMicrophoneMute(microphoneMute);
                        audioRouter.audioManager.setMode(audioRouter.savedMode);
                        audioRouter.audioManager.abandonAudioFocus(null);
                        audioRouter.started = false;
                    }
                    MultimediaToolsImpl.NativeUnlockDevices(1);
                } else {
                    // The connection is disposed and the peer's entries in all four maps are
                    // removed under the connections lock. An unknown peer id changes nothing here.
                    synchronized (manager.connections) {
                        PeerConnection conn = manager.connections.get(peerId);
                        if (conn != null) {
                            conn.dispose();
                            manager.connections.remove(peerId);
                            manager.peerStreams.remove(peerId);
                            manager.mediaInfos.remove(peerId);
                            manager.peerStates.remove(peerId);
                        }
                    }
                }
                // Both branches drop the peer's registered video track and let the manager close
                // the stream.
                MediaStreamRegistry.getInstance().videoTracks.remove(peerId);
                manager.closeStream(peerId);
                break;
            }

            case Mute: {
                CallManager manager = peerManager;
                // The flags mean muted, so a set bit disables the track; for example streamFlags 2
                // disables audio and keeps video enabled. Audio is touched only if a track exists,
                // and video only when video is enabled.
                boolean audioMuted = (streamFlags & 2) != 0;
                boolean videoMuted = (streamFlags & 1) != 0;
                if (manager.localAudioTrack != null)
                    manager.localAudioTrack.setEnabled(!audioMuted);
                if (manager.videoEnabled)
                    manager.localVideoTrack.setEnabled(!videoMuted);
                break;
            }

            case SDPOffer: {
                PeerConnection conn = peerManager.connections.get(peerId);
                if (conn != null) {

                    // Only this exact line with its CRLF ending is removed from the offer before
                    // it is applied as the remote description.
                    sdp = sdp.replace("a=extmap-allow-mixed\r\n", "");
                    SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, sdp);
                    conn.setRemoteDescription(new BaseSdpObserver(), offer);
                }

                CallManager manager = peerManager;
                // The answer is created on the connection for the same peer. When no connection
                // exists, both the remote description and the answer are skipped.
                PeerConnection answerConn = manager.connections.get(peerId);
                if (answerConn == null)
                    break;

                // These are the same receive-audio and receive-video constraints used for offers.
                // AnswerObserver gets the created answer.
                MediaConstraints constraints = new MediaConstraints();
                constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
                answerConn.createAnswer(new AnswerObserver(manager, answerConn, peerId), constraints);
                break;
            }

            case SDPAnswer: {
                PeerConnection conn = peerManager.connections.get(peerId);
                if (conn != null) {

                    // The answer SDP is applied unchanged. A peer without a connection is ignored.
                    SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
                    conn.setRemoteDescription(new BaseSdpObserver(), answer);
                }
                break;
            }

            case ICECandidate: {

                PeerConnection conn = peerManager.connections.get(peerId);
                if (conn == null)
                    break;

                // The sdp field carries the candidate line itself, and sdpMid and sdpMLineIndex
                // locate the media section it belongs to.
                IceCandidate candidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
                conn.addIceCandidate(candidate);
                break;
            }

            case SetMediaInfo:
                // Replaces any earlier info for this peer.
                peerManager.mediaInfos.put(peerId, info);
                break;

            case SetVideoProfile: {

                int maxBitrateKbps;

                PeerConnection connection = peerManager.connections.get(peerId);
                if (connection == null)
                    break;

                // The message's profile indexes the enum's declaration order, so reordering
                // QualityLevel changes which bitrate applies.
                switch (RtcMessage.QualityLevel.values()[videoProfile]) {

                    // The chosen cap is in kbps and later multiplied by 1000; for example MEDIUM
                    // gives 125 × 1000 = 125000 bps per encoding.
                    case STUDIO:
                        maxBitrateKbps = 250;
                        break;

                    case MEDIUM:
                        maxBitrateKbps = 125;
                        break;

                    case LOW:
                        maxBitrateKbps = 1;
                        break;

                    // Any QualityLevel constant not listed gives 0.
                    default:
                        maxBitrateKbps = 0;
                        break;
                }

                // Only senders with a non-null video track are capped; audio senders keep their
                // parameters.
                for (RtpSender sender : connection.getSenders()) {

                    if (sender.track() != null) {

                        if (sender.track().kind().equals("video")) {

                            RtpParameters params = sender.getParameters();
                            for (RtpParameters.Encoding encoding: params.encodings) {

                                encoding.maxBitrateBps = maxBitrateKbps * 1000;
                            }

                            // Changes to the parameters object take effect only once it is passed
                            // back through setParameters.
                            sender.setParameters(params);
                        }
                    }
                }
                break;
            }

            case Shutdown: {
                CallManager manager = peerManager;
                MediaStreamRegistry registry = MediaStreamRegistry.getInstance();
                // The registry tracks are cleared before eglBase is released and nulled. The
                // connections are disposed and the maps cleared under the connections lock, and
                // OnShutdown is posted last so that a receiver sees shutdown after the state is gone.
                registry.videoTracks.clear();
                registry.eglBase.release();
                registry.eglBase = null;
                // The manager's timer is cancelled before the connections are disposed.
                manager.timer.cancel();
                synchronized (manager.connections) {
                    for (PeerConnection connection : manager.connections.values())
                        connection.dispose();
                    manager.connections.clear();
                    manager.peerStates.clear();
                    manager.mediaInfos.clear();
                    manager.peerStreams.clear();
                }
                RtcMessage event = new RtcMessage();
                event.type = RtcMessage.MessageType.OnShutdown;
                manager.postMessage(event);
                break;
            }

            case SetCaptureDevice: {
                CallManager manager = peerManager;
                // Switching happens only while video is on and the requested device differs. For
                // example, the front camera running and "backCamera" requested stops and disposes
                // the current capturer, then starts the back camera.
                if (manager.videoEnabled && manager.captureDevice != cameraType) {
                    try {
                        if (manager.videoCapturer != null) {
                            manager.videoCapturer.stopCapture();
                            manager.videoCapturer.dispose();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    manager.startVideoCapture(cameraType);
                }
                break;
            }

            case SetProximityState: {
                CallManager manager = peerManager;
                // Any nonzero proximityState means near. A message matching the current state
                // returns at once, so the steps below run only on a change.
                boolean near = streamFlags != 0;
                if (manager.proximityNear == near)
                    break;

                manager.proximityNear = near;
                // The router's device choice is reset before the new proximity flag is stored, and
                // only then is the device updated.
                manager.audioRouter.resetAudioDevice();
                AudioRouter audioRouter = manager.audioRouter;
                audioRouter.proximityNear = near;
                audioRouter.updateAudioDevice();
                if (!manager.videoEnabled)
                    break;

                // Disable the camera while the device is near, restore its previous state afterwards
                if (near) {
                    // The track's state is saved only on the change to near. Repeated near
                    // messages return early, so the saved value is never overwritten by the
                    // disabled state.
                    manager.videoEnabledBeforeProximity = manager.localVideoTrack.enabled();
                    manager.localVideoTrack.setEnabled(false);
                } else {
                    manager.localVideoTrack.setEnabled(manager.videoEnabledBeforeProximity);
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Maps a device status to its event string. The default returns "notFound" for NotFound and
     * for any constant not listed.
     */
    public final String statusToString(RtcMessage.DeviceStatus status) {

        switch (status) {

            case Busy:
                return "busy";

            case Error:
                return "Error";

            case Unknown:
                return "unknown";

            case Acquired:
                return "acquired";

            default:
                return "notFound";
        }
    }
}
