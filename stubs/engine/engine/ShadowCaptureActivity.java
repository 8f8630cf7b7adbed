/*
 * Engine stand-in for the natives of com.e1c.mobile.CaptureActivity: the engine's multimedia tools object of a
 * capture (one MultimediaToolsImpl a handle, made on first ask, as the engine keeps it), and the stamp it prints on
 * photos: the date and time of the clock.
 */
package engine;

import com.e1c.mobile.CaptureActivity;
import com.e1c.mobile.MultimediaToolsImpl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(CaptureActivity.class)
public class ShadowCaptureActivity extends ShadowActivity
{
	static final Map<Long, MultimediaToolsImpl> tools = new HashMap<>();

	@Implementation
	protected static MultimediaToolsImpl NativeGetMultimediaToolsImpl(long handle)
	{
		Media.phone();
		return tools.computeIfAbsent(handle, MultimediaToolsImpl::new);
	}

	@Implementation
	protected static String NativeGetPhotoStampString(long handle)
	{
		return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ROOT).format(new Date());
	}
}
