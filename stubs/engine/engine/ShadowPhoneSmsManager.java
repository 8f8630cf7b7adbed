/*
 * Host stand-in for the phone's SMS service (ISms), which Robolectric lacks: SmsManager.getDefault() takes the
 * phone's default SMS subscription instead of asking that service. Sending stays Robolectric's ShadowSmsManager,
 * which keeps what was sent (host.Phone.smsSent reports it sent, as the radio does).
 */
package engine;

import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(SmsManager.class)
public class ShadowPhoneSmsManager extends ShadowSmsManager
{
	@RealObject
	private SmsManager real;

	@Implementation
	protected int getSubscriptionId()
	{
		int subId = ReflectionHelpers.getField(real, "mSubId");
		return subId == SubscriptionManager.DEFAULT_SUBSCRIPTION_ID ? SubscriptionManager.getDefaultSmsSubscriptionId() : subId;
	}
}
