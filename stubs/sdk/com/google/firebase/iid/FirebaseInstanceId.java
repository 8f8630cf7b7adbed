// Stands in for Firebase's FirebaseInstanceId: the stored push token. There is no token server here, so no token
// is ever fetched: a test that wants one stores it with setToken.
package com.google.firebase.iid;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();

	private String token;

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public static void setToken(String token) {
		instance.token = token;
	}

	// The stored token; without one a refresh would start, which has no server to reach here.
	public String getToken() {
		return token;
	}
}
