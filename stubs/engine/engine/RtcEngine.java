/*
 * Engine stand-in for the engine's side of calls (com.e1c.mobile.RTCProcessImpl). start() makes the process and
 * reads its events on a thread of its own until onShutdown, writing each to the engine log as
 * "RTCProcessImpl.receiveMessage"; send() passes a command. link(a, b) makes peers a and b the two ends of one
 * call, as the engine's signalling does: an offer, answer or ICE candidate of one goes to the other as
 * setSDPOffer, setSDPAnswer or setIceCandidate. proximity() hands what App.NativeOnProximityStateChanged
 * reported on to the process as setProximityState.
 */
package engine;

import com.e1c.mobile.RTCProcessImpl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RtcEngine
{
	private static final Map<String, String> RELAY = Map.of("onSDPOffer", "setSDPOffer", "onSDPAnswer", "setSDPAnswer",
		"onIceCandidate", "setIceCandidate");
	private static final Map<Integer, Integer> links = new ConcurrentHashMap<>();
	public static RTCProcessImpl process;

	public static RTCProcessImpl start()
	{
		links.clear();
		final RTCProcessImpl p = process = new RTCProcessImpl();
		Thread reader = new Thread(() -> {
			String event = "";
			while (!event.contains("\"onShutdown\""))
			{
				event = p.receiveMessage();
				EngineLog.record("RTCProcessImpl.receiveMessage", new Object[] {event});
				try
				{
					JSONObject e = new JSONObject(event);
					Integer to = links.get(e.optInt("peerId"));
					if (to != null && RELAY.containsKey(e.optString("type")))
						p.sendMessage(e.put("type", RELAY.get(e.optString("type"))).put("peerId", to).toString());
				}
				catch (JSONException ignored)
				{
				}
			}
		}, "engine RTC");
		reader.setDaemon(true);
		reader.start();
		return p;
	}

	public static void send(String message)
	{
		process.sendMessage(message);
	}

	public static void link(int a, int b)
	{
		links.put(a, b);
		links.put(b, a);
	}

	/** Makes the proximity sensor read the distance (0 is near) and passes the app's report on to the process. */
	public static void proximity(float distance)
	{
		int before = EngineLog.calls("App.NativeOnProximityStateChanged").size();
		Devices.proximity(distance);
		List<EngineLog.Call> told = EngineLog.calls("App.NativeOnProximityStateChanged");
		if (told.size() > before)
			send("{\"type\":\"setProximityState\",\"proximityState\":" + ((Boolean) told.get(before).args[0] ? 1 : 0) + "}");
	}

	/** Waits 5 s at most for the n-th event (1 is the first) of the type for the peer; null if it does not come. */
	public static JSONObject await(String type, int peerId, int n) throws JSONException, InterruptedException
	{
		for (int i = 0; i < 500; i++)
		{
			int found = 0;
			for (EngineLog.Call call : EngineLog.calls("RTCProcessImpl.receiveMessage"))
			{
				JSONObject e = new JSONObject((String) call.args[0]);
				if (type.equals(e.optString("type")) && e.optInt("peerId") == peerId && ++found == n)
					return e;
			}
			Thread.sleep(10);
		}
		return null;
	}
}
