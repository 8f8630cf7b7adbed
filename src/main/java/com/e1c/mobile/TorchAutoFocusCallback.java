package com.e1c.mobile;

import android.hardware.Camera;

/**
 * Autofocus callback for the legacy torch: the focus call only wakes the flash on some devices,
 * so the result itself is not needed.
 */
@SuppressWarnings("deprecation")
public class TorchAutoFocusCallback implements Camera.AutoFocusCallback
{
	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{
	}
}
