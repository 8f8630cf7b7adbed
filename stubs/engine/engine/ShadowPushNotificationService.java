/*
 * Engine stand-in for the notification check of com.e1c.mobile.PushNotificationService: the engine answers whether
 * a shown notification is done with (its item has been read in the app), so that cancelNotificationsWithCheck
 * removes it. A script or a test tells it what the user has read with read(value, base).
 */
package engine;

import com.e1c.mobile.PushNotificationService;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PushNotificationService.class)
public class ShadowPushNotificationService
{
	private static final Set<String> read = new HashSet<>();

	public static void read(String value, String base)
	{
		read.add(base + "\n" + value);
	}

	@Implementation
	protected static boolean NativeCheckNotification(String data, String base)
	{
		return read.contains(base + "\n" + data);
	}
}
