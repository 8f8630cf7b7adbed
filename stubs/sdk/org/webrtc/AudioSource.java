// Stand-in for WebRTC's org.webrtc.AudioSource (libwebrtc Android SDK); no audio is carried here.
package org.webrtc;

public class AudioSource {
}
