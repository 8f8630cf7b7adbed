/*
 * Holds one process-wide, lazily created registry with an EGL context and video tracks keyed by
 * integer id.
 */
package app.capture.listeners;

import android.util.SparseArray;

import org.webrtc.EglBase;
import org.webrtc.VideoTrack;

public class MediaStreamRegistry {

	public static MediaStreamRegistry instance;

	public static MediaStreamRegistry getInstance() {
		if (instance == null)
			instance = new MediaStreamRegistry();

		// The EGL context is created again whenever the field is null, even on an existing
		// instance.
		if (instance.eglBase == null)
			instance.eglBase = EglBase.create();
		return instance;
	}

	public EglBase eglBase;
	public SparseArray<VideoTrack> videoTracks = new SparseArray<>();
	public int selectedId = -1;

}
