package com.e1c.mobile;

/**
 * Holds the pending biometric verification; App hands it the result of request 6000 (0 verified,
 * 1 not) and clears it.
 */
public class Biometrics
{
	public interface VerifyCallback
	{
		void onResult(int result, String message);
	}

	/**
	 * A single static field, so only one verification can be pending at a time.
	 */
	public static VerifyCallback verifyCallback;
}
