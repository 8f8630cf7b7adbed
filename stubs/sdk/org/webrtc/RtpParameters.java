// Stand-in for WebRTC's org.webrtc.RtpParameters (libwebrtc Android SDK).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {

	public static class Encoding {
		// null: no cap
		public Integer maxBitrateBps;
	}

	public final List<Encoding> encodings = new ArrayList<>();
}
