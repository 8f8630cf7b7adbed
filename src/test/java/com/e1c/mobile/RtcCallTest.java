/*
 * Drives the WebRTC call handling through JSON messages that RtcEngine.send passes into the
 * process, and the per-peer events RtcEngine.await collects coming back. The call helper builds
 * the common case: a local stream on peer 1 and two linked peers, 2 and 3, of one process, so
 * media flows between them without a network. Tests then check SDP and ICE events, muting,
 * shutdown, capture devices, video profiles, proximity and the video view that renders a track,
 * reading state through RTCProcessImpl's peer manager and MediaStreamRegistry.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.media.AudioManager;

import app.capture.listeners.CallManager;
import app.capture.listeners.MediaStreamRegistry;
import app.capture.listeners.SizeAwareVideoView;

import engine.Devices;
import engine.Engine;
import engine.EngineLog;
import engine.Host;
import engine.Media;
import engine.RtcEngine;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.RtpSender;
import org.webrtc.Size;
import org.webrtc.VideoTrack;

@RunWith(RobolectricTestRunner.class)
public class RtcCallTest
{
	private static void send(String json)
	{
		// Lets test JSON use single quotes: every ' becomes " before sending, so no value here can
		// hold an apostrophe.
		RtcEngine.send(json.replace('\'', '"'));
	}

	private static JSONObject event(String type, int peerId) throws Exception
	{
		JSONObject e = RtcEngine.await(type, peerId, 1);
		// Fails with the event type and peer id in the message when the event does not arrive.
		assertNotNull(type + " " + peerId, e);
		return e;
	}

	/** Starts the app and a call: local stream 1 (1280x720), peer 2 calls peer 3 of the same process. */
	private static RTCProcessImpl call() throws Exception
	{
		Host.start();
		Media.camera2("1", true, 1, "640x480", "1280x720");
		RTCProcessImpl process = RtcEngine.start();
		RtcEngine.link(2, 3);
		send("{'type':'setMediaInfo','peerId':1,'width':1280,'height':720,'frameRate':30}");
		send("{'type':'makeLocalStream','peerId':1}");
		// Peer 3 is set to receive before peer 2 connects to it; the helper returns only once both
		// peers report a changed media stream.
		send("{'type':'receive','peerId':3}");
		send("{'type':'connect','peerId':2}");
		event("onChangeMediaStream", 2);
		event("onChangeMediaStream", 3);
		return process;
	}

	@Test
	public void twoPeersOfTheProcessReachACallAndCloseIt() throws Exception
	{
		RTCProcessImpl process = call();
		JSONObject local = event("onChangeMediaStream", 1);
		// The local stream reports video track id 1, with microphone and camera both acquired.
		assertEquals(1, local.getInt("videoTrack"));
		assertEquals("acquired", local.getString("micStatus"));
		assertEquals("acquired", local.getString("webcamStatus"));
		assertEquals("frontCamera", event("onChangeCaptureDevice", 1).getString("captureDevice"));
		assertEquals(1280, event("onMediaInfoChanged", 1).getInt("width"));
		String offer = event("onSDPOffer", 2).getString("sdp");
		// The offer carries both an audio and a video section because the local stream has both
		// tracks.
		assertTrue(offer.contains("m=audio") && offer.contains("m=video"));
		assertTrue(event("onSDPAnswer", 3).getString("sdp").contains("m=video"));
		assertTrue(event("onIceCandidate", 2).getString("sdp").startsWith("candidate:"));
		event("onIceCandidate", 3);
		event("onNewMediaStream", 2);
		event("onNewMediaStream", 3);
		// The received stream on peer 3 has video track 3, which MediaStreamRegistry also holds
		// under that id.
		assertEquals(3, event("onChangeMediaStream", 3).getInt("videoTrack"));
		assertNotNull(MediaStreamRegistry.getInstance().videoTracks.get(3));
		// Muting audio alone disables only the local audio track; video stays enabled.
		send("{'type':'mute','audio':true}");
		assertFalse(process.peerManager.localAudioTrack.enabled());
		assertTrue(process.peerManager.localVideoTrack.enabled());

		send("{'type':'closeMediaStream','peerId':2}");
		send("{'type':'closeMediaStream','peerId':3}");
		send("{'type':'closeMediaStream','peerId':1}");
		send("{'type':'shutdown'}");
		event("onCloseMediaStream", 1);
		event("onCloseMediaStream", 2);
		event("onCloseMediaStream", 3);
		assertNotNull(RtcEngine.await("onShutdown", 0, 1));
		// Devices are unlocked with 2 and then 1, the same values the later tests lock to hold the
		// camera and the microphone.
		assertEquals(2, EngineLog.calls("MultimediaToolsImpl.NativeUnlockDevices").get(0).args[0]);
		assertEquals(1, EngineLog.calls("MultimediaToolsImpl.NativeUnlockDevices").get(1).args[0]);
		// Closing removes the received video track from the registry.
		assertNull(MediaStreamRegistry.getInstance().videoTracks.get(3));
	}

	@Test
	public void badMessagesAreDroppedAndABusyCameraLeavesAnAudioStream() throws Exception
	{
		Host.start();
		RtcEngine.start();
		// another part of the engine holds the camera
		assertTrue(MultimediaToolsImpl.NativeTryLockDevices(2));
		// Three messages that must be dropped: broken JSON, one with no type, and a type the
		// process does not handle.
		send("{'type':'makeLocalStream'");
		send("{'peerId':1}");
		send("{'type':'dial','peerId':1}");
		send("{'type':'makeLocalStream','peerId':1}");
		JSONObject e = event("onChangeMediaStream", 1);
		// With the camera held elsewhere the stream gets no video track (-1) and reports the
		// camera as notFound, while the microphone is still acquired.
		assertEquals(-1, e.getInt("videoTrack"));
		assertEquals("acquired", e.getString("micStatus"));
		assertEquals("notFound", e.getString("webcamStatus"));
		// Only the one valid message reached receiveMessage, so the bad ones are dropped before
		// it.
		assertEquals(1, EngineLog.calls("RTCProcessImpl.receiveMessage").size());
	}

	@Test
	public void muteNeedsNoMicrophoneNorAnOpenStream() throws Exception
	{
		Host.start();
		CallManager manager = RtcEngine.start().peerManager;
		// another part of the engine holds the microphone
		assertTrue(MultimediaToolsImpl.NativeTryLockDevices(1));
		send("{'type':'makeLocalStream','peerId':1}");
		assertEquals("notFound", event("onChangeMediaStream", 1).getString("micStatus"));
		// Muting video works on a stream that got no microphone.
		send("{'type':'mute','video':true}");
		assertFalse(manager.localVideoTrack.enabled());
		send("{'type':'closeMediaStream','peerId':1}");
		// A mute after the stream is closed must not fail; the close event still arrives.
		send("{'type':'mute','audio':true}");
		event("onCloseMediaStream", 1);
	}

	@Test
	public void shutdownEndsTheConnectionsOfThePeers() throws Exception
	{
		call();
		VideoTrack received = MediaStreamRegistry.getInstance().videoTracks.get(3);
		AtomicInteger frames = new AtomicInteger();
		received.addSink(frame -> frames.incrementAndGet());
		// Waits up to five seconds for the first received frame.
		for (int i = 0; i < 100 && frames.get() == 0; i++)
			Host.idle(50);
		assertTrue(frames.get() > 0);
		send("{'type':'shutdown'}");
		assertNotNull(RtcEngine.await("onShutdown", 0, 1));
		// Frames already under way get 200 ms to drain; after that none may arrive in the next 300
		// ms.
		Host.idle(200);
		int shown = frames.get();
		Host.idle(300);
		assertEquals(shown, frames.get());
	}

	@Test
	public void captureDeviceChangesWithAndWithoutACamera() throws Exception
	{
		Host.start();
		Media.camera2("0", false, 1, "640x480", "1280x720");
		RtcEngine.start();
		send("{'type':'makeLocalStream','peerId':1}");
		// no front camera: no capture
		assertEquals("none", RtcEngine.await("onChangeCaptureDevice", 1, 1).getString("captureDevice"));
		send("{'type':'setCaptureDevice','captureDevice':'backCamera'}");
		assertEquals("backCamera", RtcEngine.await("onChangeCaptureDevice", 1, 2).getString("captureDevice"));
		send("{'type':'setCaptureDevice','captureDevice':'none'}");
		assertEquals("none", RtcEngine.await("onChangeCaptureDevice", 1, 3).getString("captureDevice"));
		send("{'type':'closeMediaStream','peerId':1}");
		event("onCloseMediaStream", 1);
		// Closing the stream after the switches makes two unlock calls in all.
		assertEquals(2, EngineLog.calls("MultimediaToolsImpl.NativeUnlockDevices").size());
	}

	@Test
	public void videoProfileCapsTheVideoSendersOfThePeer() throws Exception
	{
		RTCProcessImpl process = call();
		send("{'type':'setVideoProfile','peerId':2,'profile':1}");
		// Profile 1 caps only the video senders of peer 2, at 125000 bps in their first encoding;
		// audio senders keep no cap (null).
		for (RtpSender sender : process.peerManager.connections.get(2).getSenders())
			assertEquals(sender.track().kind().equals("video") ? (Integer) 125000 : null,
				sender.getParameters().encodings.get(0).maxBitrateBps);
	}

	@Test
	public void nearEarTurnsTheCameraOffAndTakesTheEarpiece() throws Exception
	{
		// The telephony and proximity sensor simulations are set up before the call starts.
		Devices.telephony();
		Devices.proximitySensor();
		CallManager manager = call().peerManager;
		App.makeProximitySensorActive(true);
		AudioManager audio = Devices.audioManager();
		// During the call, with nothing near, sound goes to the speakerphone.
		assertTrue(audio.isSpeakerphoneOn());

		// A reading of 0 counts as near: the engine is told true, the earpiece takes the sound and
		// the camera track is disabled.
		RtcEngine.proximity(0f);
		assertEquals(true, EngineLog.calls("App.NativeOnProximityStateChanged").get(0).args[0]);
		assertFalse(audio.isSpeakerphoneOn());
		assertFalse(manager.localVideoTrack.enabled());
		// a second "near" keeps the camera state saved by the first
		RtcEngine.proximity(0f);
		// A reading of 5 counts as far: the speakerphone and the camera come back, the camera on
		// because the second near kept the state the first one saved.
		RtcEngine.proximity(5f);
		assertTrue(audio.isSpeakerphoneOn());
		assertTrue(manager.localVideoTrack.enabled());
	}

	@Test
	public void videoViewFitsTheFramesOfThePeer() throws Exception
	{
		call();
		// no frames reach the peer while the camera is muted
		send("{'type':'mute','video':true}");
		UIVideoRenderer view = (UIVideoRenderer) UIVideoRenderer.create(9);
		// The view is first sized 400x300, then resized to 400x400 after the track is added.
		Engine.sync(view, "bounds=0,0,400,300 position=200,150");
		Engine.root.doSyncChildren(new IView[] {view});
		view.addVideoTrack(3);
		Engine.sync(view, "bounds=0,0,400,400 position=200,200");
		// no frame yet: the whole view
		assertEquals(new Rect(0, 0, 400, 400), bounds(view));
		// A mute with neither flag turns the camera back on, so frames start to reach peer 3.
		send("{'type':'mute'}");
		// Waits up to five seconds for the first frame to move the renderer off the top edge.
		for (int i = 0; i < 100 && view.renderer.getTop() == 0; i++)
			Host.idle(50);
		// A 1280x720 frame fitted to 400 wide is 225 high; centred in 400 that is top (400 - 225)
		// / 2 = 87.5, shown as 88, and bottom 88 + 225 = 313.
		assertEquals(new Rect(0, 88, 400, 313), bounds(view));
		// Video mode 1 fills the whole view again, whatever the frame's shape.
		view.setVideoMode(1);
		assertEquals(new Rect(0, 0, 400, 400), bounds(view));
		view.setVisible(false);
		// Hiding the view takes its renderer out of it.
		assertEquals(0, view.getChildCount());
	}

	@Test
	public void videoViewTakesTheFramesOfItsOneTrackWhileShown() throws Exception
	{
		call();
		UIVideoRenderer view = (UIVideoRenderer) UIVideoRenderer.create(9);
		Engine.sync(view, "bounds=0,0,400,300 position=200,150");
		Engine.root.doSyncChildren(new IView[] {view});
		view.addVideoTrack(1);
		SizeAwareVideoView renderer = view.renderer;
		// Track 1 is the local camera stream, sending 1280-wide frames.
		assertEquals(1280, frameWidth(renderer));
		// no frames reach peer 3 while the camera is muted: its view shows none of the camera's
		send("{'type':'mute','video':true}");
		view.addVideoTrack(3);
		assertEquals(0, frameWidth(renderer));
		// a hidden or detached view takes no frames
		view.addVideoTrack(1);
		view.setVisible(false);
		assertEquals(0, frameWidth(renderer));
		view.setVisible(true);
		// The renderer is read again after showing the view, so the detach check looks at the one
		// now in use.
		renderer = view.renderer;
		view.detachNative();
		assertEquals(0, frameWidth(renderer));
	}

	/** Forgets the frame size the renderer has taken and returns the width of the frames it takes in the next 300 ms. */
	private static int frameWidth(SizeAwareVideoView renderer)
	{
		// Idles first so frames already queued are drawn before the size is reset; a width of 0
		// then means no frame arrived in the 300 ms.
		Host.idle(100);
		renderer.frameSize = new Size(0, 0);
		Host.idle(300);
		return renderer.frameSize.width;
	}

	private static Rect bounds(UIVideoRenderer view)
	{
		// The renderer's placement inside the video view.
		return new Rect(view.renderer.getLeft(), view.renderer.getTop(), view.renderer.getRight(), view.renderer.getBottom());
	}
}
