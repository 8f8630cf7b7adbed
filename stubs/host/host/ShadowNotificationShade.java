/*
 * The host's notification shade (what Android's notification service does and Robolectric's does not): the
 * notifications shown come back in the order they were posted, oldest first, not in the hash order of their ids.
 */
package host;

import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

@Implements(NotificationManager.class)
public class ShadowNotificationShade extends ShadowNotificationManager
{
	@Override
	@Implementation
	public StatusBarNotification[] getActiveNotifications()
	{
		StatusBarNotification[] active = super.getActiveNotifications();
		Arrays.sort(active, (a, b) -> Long.compare(a.getNotification().when, b.getNotification().when));
		return active;
	}

	@Override
	public List<Notification> getAllNotifications()
	{
		List<Notification> all = super.getAllNotifications();
		all.sort((a, b) -> Long.compare(a.when, b.when));
		return all;
	}
}
