/*
 * Turns the device torch on and off for the rest of the app. The constructor stores the newest
 * instance in a static field, so turnFlashlightOff can reach it without a reference.
 * getFlashController picks one FlashController and caches it: the camera2 one on API 23 and up
 * when CameraNewImpl reports camera2 support, otherwise the legacy Camera one. Both
 * implementations read App.sActivity, so an activity must be set before they are used.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.support.annotation.Keep;

import java.io.IOException;
import java.lang.reflect.Method;

public class DeviceToolsManager
{
    public static DeviceToolsManager instance;

    @Keep
    public DeviceToolsManager() {
        instance = this;
    }

    /**
     * Does nothing when no instance has been constructed; otherwise switches the torch off through
     * the cached controller.
     */
    public static void turnFlashlightOff() {
        if (instance != null)
            instance.getFlashController().setTorch(false);
    }

    /**
     * The choice is made on the first successful call only. CameraNewImpl is reached by name
     * through reflection, and invoke runs its static isCamera2ApiSupported. If reflection throws
     * before a controller is assigned, the error is printed, the field keeps its old value and the
     * choice is tried again on the next call.
     */
    public final FlashController getFlashController() {
        if (this.flashController != null)
            return this.flashController;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Class<?> klass = Class.forName("com.e1c.mobile.CameraNewImpl");
                Method method = klass.getDeclaredMethod("isCamera2ApiSupported");
                if ((Boolean) method.invoke(klass)) {
                    this.flashController = new Camera2FlashController();
                }
            }

            if (this.flashController == null)
                this.flashController = new LegacyFlashController();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return this.flashController;
    }

    @Keep
    public boolean flashlightSupported() {
        return getFlashController().isSupported();
    }

    /**
     * Ignores the request when the chosen controller reports no flash.
     */
    @Keep
    public void turnFlashlightOn(boolean isOn) {
        FlashController fc = getFlashController();
        if (!fc.isSupported()) return;
        fc.setTorch(isOn);
    }

    public FlashController flashController;

    /**
     * Both implementations treat setTorch(false) while the torch is off as harmless: the legacy
     * one checks its camera field, and the camera2 one just sets the mode.
     */
    public interface FlashController {
        boolean isSupported();
        void setTorch(boolean isOn);
    }

    public class LegacyFlashController implements FlashController {
        /**
         * Held open while the torch is on; null means off, and setTorch chooses its branch from
         * this.
         */
        public Camera camera;

        /**
         * Only checks the package manager's flash feature; no camera is opened.
         */
        @Override
        public boolean isSupported() {
            PackageManager pm = App.sActivity.getPackageManager();
            return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        }

        /**
         * Turning on opens the default camera, sets torch flash mode and starts a preview onto a
         * throwaway SurfaceTexture; a second on-call returns early, so the camera is never opened
         * twice. Turning off stops the preview and releases the camera so it can be opened again.
         */
        @Override
        public void setTorch(boolean isOn) {
            if (isOn)
            {
                if (camera != null) return;
                camera = Camera.open();
                Camera.Parameters params = camera.getParameters();
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(params);
                try {
                    camera.setPreviewTexture(new SurfaceTexture(0));
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                camera.startPreview();
                final String manufacturer = Build.MANUFACTURER;
                // The extra autofocus pass runs only when the manufacturer string contains
                // "samsung" or "Samsung".
                if (manufacturer.contains("samsung") || manufacturer.contains("Samsung"))
                    camera.autoFocus(new TorchAutoFocusCallback());
            }
            else if (camera != null)
            {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Drives the torch through CameraManager without keeping a camera open.
     */
    @SuppressLint("NewApi")
    public class Camera2FlashController implements FlashController {
        @Override
        public boolean isSupported() {
            try {
                // Здесь используется android.hardware.camera2.CameraCharacteristics, поэтому
                // класс Camera2FlashController помечен аннотацией SuppressLint("NewApi")
                Activity activity = App.sActivity;
                CameraManager mgr = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
                if (mgr != null) {
                    // Only camera id "0" is checked for a flash unit; a missing service or any
                    // exception, including a null flash value, gives false.
                    CameraCharacteristics characteristics = mgr.getCameraCharacteristics("0");
                    return characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public void setTorch(boolean isOn) {
            Activity activity = App.sActivity;
            CameraManager mgr = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            if (mgr != null) {
                try {
                    // Switches the torch on the first id from getCameraIdList; errors are printed
                    // and ignored.
                    mgr.setTorchMode(mgr.getCameraIdList()[0], isOn);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
