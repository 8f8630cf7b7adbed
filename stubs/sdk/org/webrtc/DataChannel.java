// Stand-in for WebRTC's org.webrtc.DataChannel (libwebrtc Android SDK); this process opens none.
package org.webrtc;

public class DataChannel {
}
