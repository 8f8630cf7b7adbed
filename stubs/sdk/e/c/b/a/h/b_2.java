// Stands in for the obfuscated GoogleCloudMessaging (e.c.b.a.h.b): registering needs the GCM server, which is not
// here, so it fails as the real one does without a connection, unless a test has set the token it should get.
package e.c.b.a.h;

import android.content.Context;

import java.io.IOException;

public class b_2 {
	public static b_2 f;
	public static String token;

	public Context a;

	public String b(String scope, String[] senderIds) throws IOException {
		if (token == null)
			throw new IOException("SERVICE_NOT_AVAILABLE");
		return token;
	}
}
