// Stands in for Google Play services' Status: a status code, success when it is 0 or less.
package com.google.android.gms.common.api;

public final class Status implements Result {
	public final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isSuccess() {
		return statusCode <= 0;
	}
}
