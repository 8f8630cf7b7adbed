// Stand-in for WebRTC's org.webrtc.MediaConstraints (libwebrtc Android SDK).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {

	public static class KeyValuePair {
		final String key;
		final String value;

		public KeyValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof KeyValuePair && key.equals(((KeyValuePair) other).key)
					&& value.equals(((KeyValuePair) other).value);
		}

		@Override
		public int hashCode() {
			return key.hashCode() * 31 + value.hashCode();
		}
	}

	/**
	 * Only mandatory exists in this stub; WebRTC's class also holds an optional list.
	 */
	public final List<KeyValuePair> mandatory = new ArrayList<>();
}
