// Stands in for Firebase's FirebaseInstanceId (obfuscated members): the stored push token (l()), the check
// whether it needs refreshing and the refresh. There is no token server here, so no token is ever fetched:
// a test that wants one stores it with setToken.
package com.google.firebase.iid;

import e.c.c.g.z;

public class FirebaseInstanceId {
	public static final class Metadata {
		// Whether the stored token must be fetched again (e.g. after an app update): never here.
		public boolean c() {
			return false;
		}
	}

	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	public final Metadata d = new Metadata();
	private z token;

	public static FirebaseInstanceId a() {
		return instance;
	}

	public static void setToken(String token) {
		instance.token = token != null ? new z(token) : null;
	}

	public z l() {
		return token;
	}

	// Whether the stored token needs refreshing: when there is none.
	public boolean g(z stored) {
		return stored == null;
	}

	// Starts a token refresh, which has no server to reach here.
	public void b() {
	}
}
