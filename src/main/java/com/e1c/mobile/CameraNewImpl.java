/*
 * Drives an Android camera2 device for a capture activity: it takes JPEG stills through an
 * ImageReader or feeds a MediaRecorder surface, and its static probes report camera ids, JPEG
 * resolutions and hardware level to outside callers. After init stores the settings, resume starts
 * a background handler thread and openCamera reads the camera's characteristics, inserts a preview
 * texture view, picks output sizes and opens the device. startPreview then runs a repeating
 * request whose results reach captureCallback. A still picture moves through the captureState
 * machine (focus lock, optional exposure precapture, still capture), and onImageAvailable turns
 * the JPEG into a bitmap plus a mirror and rotation matrix for the activity. savePhoto writes
 * either the untouched bytes or a transformed bitmap to a file. The shared requestBuilder,
 * captureSession and captureState change on both the UI thread and the background handler, and the
 * CAMERA_LOCK semaphore makes release wait for a pending device open.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Keep;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.widget.FrameLayout;

import app.capture.listeners.PreviewReadyRunnable;
import app.capture.listeners.PreviewTextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Lint's API-level warnings are silenced for every camera2 call in the class;
 * isCamera2ApiSupported is the probe that reports whether the first camera is above the LEGACY
 * level.
 */
@SuppressLint("NewApi")
public class CameraNewImpl implements CaptureActivity.CaptureController, ImageReader.OnImageAvailableListener {
    /**
     * Orders sizes by pixel count and is used with Collections.max in openCamera to pick the
     * largest JPEG size. It is a raw Comparator, so the casts to Size are needed.
     */
    public static class SizeAreaComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            // We cast here to ensure the multiplications won't overflow
            final Size lSize = (Size) lhs;
            final Size rSize = (Size) rhs;
            // Long.signum turns the area difference into -1, 0 or 1; for example 4000x3000
            // (12,000,000) against 1920x1080 (2,073,600) gives 1, so the first size counts as
            // larger.
            return Long.signum((long) lSize.getWidth() * lSize.getHeight() -
                    (long) rSize.getWidth() * rSize.getHeight());
        }
    }

    @Keep
    public static boolean isCamera2ApiSupported() {
        // With no camera service the result stays false.
        final CameraManager cm = (CameraManager)App.sActivity.getSystemService(Context.CAMERA_SERVICE);
        boolean supported = false;
        if (cm != null) {
            try {
                // An empty id list also leaves the result false.
                final String[] deviceIds = cm.getCameraIdList();
                if (deviceIds.length > 0) {
                    final Integer hardwareLevel = cm.getCameraCharacteristics(deviceIds[0])
                            .get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                    // Only the first camera id is checked, and every hardware level but LEGACY
                    // counts as supported. Any exception leaves the result false.
                    if (hardwareLevel != null && hardwareLevel != CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                        supported = true;
                    }
                }
            } catch (Exception e) {
            }
        }
        return supported;
    }

    /**
     * Returns a flat array: the count first, then width and height pairs. For example, sizes
     * 1920x1080 and 640x480 give [2, 1920, 1080, 640, 480]. The result is null when no camera
     * matches the facing code, the service or configuration map is missing, or an exception is
     * thrown.
     */
    @Keep
    public static int[] getSupportedCameraResolutions(int cameraFacing) {
        int[] resolutions = null;

        final String cameraId = findCameraId(cameraFacing);
        if (cameraId != null) {
            final CameraManager cm = (CameraManager)App.sActivity.getSystemService(Context.CAMERA_SERVICE);
            if (cm != null) {
                try {
                    final CameraCharacteristics characteristics = cm.getCameraCharacteristics(cameraId);
                    final StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map != null) {
                        final Size[] outputSizes = map.getOutputSizes(ImageFormat.JPEG);
                        // One slot for the count plus two per size, so n sizes need 2n + 1 ints.
                        resolutions = new int[outputSizes.length * 2 + 1];
                        resolutions[0] = outputSizes.length;
                        for (int i = 0; i < outputSizes.length; ++i) {
                            resolutions[i*2 + 1] = outputSizes[i].getWidth();
                            resolutions[i*2 + 2] = outputSizes[i].getHeight();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return resolutions;
    }

    /**
     * Counts every listed camera whatever its facing; an access failure or missing service gives
     * false.
     */
    @Keep
    public static boolean hasSeveralCameras() {
        final CameraManager cm = (CameraManager)App.sActivity.getSystemService(Context.CAMERA_SERVICE);
        if (cm != null) {
            try {
                final String[] deviceIds = cm.getCameraIdList();
                return deviceIds.length > 1 ? true : false;
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Because findCameraId matches any camera for codes other than 0 and 1, such codes return true
     * whenever at least one camera exists.
     */
    @Keep
    public static boolean isSpecificDeviceCameraSupported(int cameraFacing) {
        return findCameraId(cameraFacing) != null;
    }

    /**
     * Draws the source through the matrix onto a new bitmap sized to the transformed bounds, then
     * optionally stamps text at the bottom right. The caller's matrix is changed in place when
     * memory runs short, and null comes back after three failed allocations.
     */
    public static Bitmap transformBitmap(Bitmap bitmap, Matrix transformMatrix, String stampText) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        RectF rectF = new RectF(0, 0, bitmapWidth, bitmapHeight);
        RectF rotatedRectF = null;
        Bitmap newBitmap = null;
        // Counts out-of-memory failures; the first two shrink the target and retry, the third
        // gives up.
        int sizeDecreaseStep = 0;

        do {
            // An identity matrix keeps the source size on the first pass. After an out-of-memory
            // failure postScale makes the matrix non-identity, so each later pass maps the bounds
            // again. Example: 4000x3000 becomes 3000x2250, then 2250x1688 (1687.5 rounded).
            if (!transformMatrix.isIdentity()) {
                rotatedRectF = new RectF();
                // mapRect yields the bounding box of the transformed image, which can start at
                // negative coordinates; a 90 degree rotation of 4000x3000 gives a 3000 by 4000 box
                // with a negative left edge.
                transformMatrix.mapRect(rotatedRectF, rectF);
                bitmapWidth = Math.round(rotatedRectF.width());
                bitmapHeight = Math.round(rotatedRectF.height());
            }

            try {
                newBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, bitmap.getConfig());
            } catch (OutOfMemoryError e) {
                ++sizeDecreaseStep;
                if (sizeDecreaseStep <= 2) {
                    App.NativeOnLowMemory();
                    System.gc();
                    // Scaling by 0.75 per retry leaves 0.5625 of each side after two retries,
                    // about 32 percent of the pixels.
                    transformMatrix.postScale(0.75f, 0.75f);
                } else {
                    return null;
                }
            }
        } while (newBitmap == null);

        newBitmap.setDensity(bitmap.getDensity());
        final Canvas canvas = new Canvas(newBitmap);
        if (rotatedRectF != null) {
            // Shifting by the box's negative origin moves the rotated or mirrored content back
            // into the bitmap before the matrix is applied; without it part of the image would be
            // drawn off the canvas.
            canvas.translate(-rotatedRectF.left, -rotatedRectF.top);
            canvas.concat(transformMatrix);
        }
        // The source is drawn at the origin, and the canvas matrix set above places it.
        canvas.drawBitmap(bitmap, 0, 0, null);
        if (stampText != null) {
            final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.YELLOW);
            textPaint.setShadowLayer(1, 1, 1, Color.argb(1, 255, 140, 0));
            // Text size and padding scale with the shorter side against a 288 pixel base. A 3000
            // pixel short side gives a scale of about 10.42, a text size of 125 and a padding of
            // 83.
            float scale = (float) (bitmapWidth < bitmapHeight ? bitmapWidth : bitmapHeight) / 288;
            textPaint.setTextSize((int)(12 * scale + 0.5f));

            int padding = (int)(8 * scale + 0.5f);
            // The text box spans the full width minus a padding on each side.
            int width = canvas.getWidth() - padding * 2;

            // ALIGN_OPPOSITE pushes each line to the right edge for left-to-right text, and the
            // layout wraps lines to the given width.
            StaticLayout textLayout = new StaticLayout(stampText, textPaint, width, Layout.Alignment.ALIGN_OPPOSITE, 1, 0.0f, false);
            // Puts the bottom of the text block one padding above the bottom edge.
            float y = bitmapHeight - textLayout.getHeight() - padding;

            // Resetting the matrix keeps the stamp upright and unscaled whatever transform was
            // used for the image.
            canvas.setMatrix(null);
            // Because the width is the bitmap width minus two paddings, this x offset works out to
            // exactly one padding.
            canvas.translate(bitmapWidth - width - padding, y);
            textLayout.draw(canvas);
        }

        // Detaches the canvas from the returned bitmap.
        canvas.setBitmap(null);
        return newBitmap;
    }

    /**
     * Maps facing code 0 to a back lens, 1 to a front lens, and any other code to no filter. It
     * returns the first id in list order that matches, or null when none matches, the service is
     * missing or an access error occurs.
     */
    public static String findCameraId(int cameraFacing) {
        String cameraId = null;
        final CameraManager cm = (CameraManager)App.sActivity.getSystemService(Context.CAMERA_SERVICE);
        if (cm != null) {
            Integer facing = null;
            switch (cameraFacing) {
            case 0: // back camera
                facing = CameraMetadata.LENS_FACING_BACK;
                break;
            case 1: // front camera
                facing = CameraMetadata.LENS_FACING_FRONT;
                break;
            }

            try {
                final String[] deviceIds = cm.getCameraIdList();

                for (String id : deviceIds) {
                    final CameraCharacteristics characteristics = cm.getCameraCharacteristics(id);
                    final Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);

                    // With no filter the first listed id is taken. A camera whose facing is not
                    // reported is skipped when a filter is set.
                    if (facing == null || (lensFacing != null && facing.compareTo(lensFacing) == 0)) {
                        cameraId = id;
                        break;
                    }
                }
            } catch (CameraAccessException e) {
            }
        }

        return cameraId;
    }

    //////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////  Instance members  //////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////

    // Guards opening and closing of the camera device.
    public Semaphore CAMERA_LOCK = new Semaphore(1);

    /**
     * Parent layout that openCamera inserts the preview view into and release removes it from.
     */
    public FrameLayout previewContainer;

    /**
     * Set by init from the facing code, replaced by the opened device's id in onOpened, and used
     * by switchCamera to find the next camera. configureRecorder parses it as a number.
     */
    public String cameraId;
    public CameraDevice cameraDevice;
    /**
     * Shared request for preview or recording, recreated by startPreview and startRecording.
     * Values set on it, such as focus and precapture triggers, stay in every later request built
     * from it until they are overwritten.
     */
    public CaptureRequest.Builder requestBuilder;
    public boolean flashAvailable;
    public boolean backFacing;
    /**
     * Filled in by openCamera. Continuous picture AF lets the device refocus by itself, and
     * without it the STATE_PREVIEW branch of captureCallback runs its own focus cycles.
     */
    public boolean continuousAfSupported;
    /**
     * False when the lens reports no minimum focus distance or a value of 0, which camera2 uses
     * for fixed focus.
     */
    public boolean focusAdjustable;
    /**
     * Compared with CaptureActivity.MODE_PHOTO to choose between ImageReader stills and recorder
     * sizes.
     */
    public int captureMode;
    /**
     * Kept as a byte because CaptureRequest.JPEG_QUALITY takes a Byte. It is also the
     * Bitmap.compress quality, and 0 selects the high camcorder profile in configureRecorder.
     */
    public byte jpegQuality;
    /**
     * When either requested dimension is 0, openCamera takes the largest JPEG size instead of
     * calling chooseSize.
     */
    public int requestedWidth;
    public int requestedHeight;
    public boolean colorEffectOn;
    /**
     * 0 means flash off, 1 always flash, and any other value auto flash; it takes effect only when
     * the camera has a flash.
     */
    public int flashMode;
    public boolean stampEnabled;
    public boolean rotationEnabled;
    /**
     * Set when the first preview session is configured and cleared by release; isReady returns it,
     * and both changes post a PreviewReadyRunnable to the UI thread.
     */
    public boolean previewing;
    /**
     * Exists only in photo mode and holds at most one image, so each acquired image must be closed
     * before the next can arrive.
     */
    public ImageReader imageReader;
    /**
     * MediaRecorder output sizes, filled in video mode and used by configureRecorder to check the
     * profile size.
     */
    public Size[] videoSizes;
    public HandlerThread backgroundThread;
    /**
     * Device state callbacks, capture results and image availability are delivered on this
     * handler's thread, which resume creates and pause stops.
     */
    public Handler backgroundHandler;
    /**
     * A no-argument Handler binds to the looper of the thread that builds this object, and it
     * carries the delayed focus reset.
     */
    public Handler uiHandler = new Handler();
    /**
     * Posted two seconds after the preview focus settles, so non-continuous autofocus is
     * retriggered periodically.
     */
    public Runnable resetFocusTask = new Runnable() {
        @Override
        public void run() {
            restartFocusCycle(CameraNewImpl.this);
        }
    };
    /**
     * Last AF state seen in STATE_PREVIEW; a result is acted on only when its state differs from
     * this.
     */
    public Integer lastAfState;

    public CaptureActivity activity;
    public PreviewTextureView previewView;
    public CameraCaptureSession captureSession;

    /**
     * captureState moves from PREVIEW to WAITING_LOCK in takePicture, then possibly through
     * WAITING_PRECAPTURE and WAITING_NON_PRECAPTURE, then to PICTURE_TAKEN, and back to PREVIEW
     * when the still completes.
     */
    public int captureState = STATE_PREVIEW;
    private static final int STATE_PREVIEW = 0;
    private static final int STATE_WAITING_LOCK = 1;
    private static final int STATE_WAITING_PRECAPTURE = 2;
    private static final int STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int STATE_PICTURE_TAKEN = 4;

    /**
     * Builds a still request that targets only the ImageReader surface, with continuous picture
     * AF, the current flash mode, JPEG quality and optional mono effect. Returns without action
     * when no device is open.
     */
    public final void captureStillPicture() {
        if (cameraDevice == null) {
            return;
        }

        try {
            final CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

            captureBuilder.addTarget(imageReader.getSurface());

            captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            applyFlashMode(captureBuilder);
            // The byte field is boxed to the Byte this key requires.
            captureBuilder.set(CaptureRequest.JPEG_QUALITY, jpegQuality);
            captureBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE,
                colorEffectOn ? CaptureRequest.CONTROL_EFFECT_MODE_MONO : CaptureRequest.CONTROL_EFFECT_MODE_OFF);

            CameraCaptureSession.CaptureCallback captureCallback = new PhotoCaptureCallback();

            // Repeating preview requests are stopped before the single still capture is queued.
            captureSession.stopRepeating();
            // A null handler makes camera2 deliver the callback on the current thread's looper.
            captureSession.capture(captureBuilder.build(), captureCallback, null);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback of the still capture: unlocks focus and returns the state machine to preview. The
     * preview itself is not restarted.
     */
    public class PhotoCaptureCallback extends CameraCaptureSession.CaptureCallback {
        /**
         * The CANCEL trigger is only stored in the shared builder and is sent with the next
         * request built from it. The state returns to PREVIEW so preview results are handled
         * again.
         */
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            captureState = STATE_PREVIEW;
        }
    }

    /**
     * Runs on every preview result and on the single captures sent with it, and advances
     * captureState. Example trace: takePicture sets WAITING_LOCK; a result with AF FOCUSED_LOCKED
     * and AE SEARCHING calls runPrecapture; AE PRECAPTURE moves to WAITING_NON_PRECAPTURE; AE
     * CONVERGED then takes the still.
     */
    public CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            switch (captureState) {
            case STATE_PREVIEW:
                // Manual focus cycling applies only to adjustable lenses without continuous
                // picture AF.
                if (continuousAfSupported || !focusAdjustable) break;
                Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                // Only a change of AF state is handled, so a stream of identical PASSIVE_FOCUSED
                // results triggers one cycle. A null state skips the switch but is still stored
                // below.
                if (afState != null && (!afState.equals(lastAfState))) switch (afState) {
                case CaptureResult.CONTROL_AF_STATE_INACTIVE:
                case CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED:
                case CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED: {
                    if (captureSession != null) {
                        try {
                            // The repeating request goes out with IDLE so repeated frames do not
                            // retrigger focus. START is then stored and sent once as a single
                            // capture, and it stays in the builder afterward.
                            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);

                            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);

                            // The state stays in preview: only takePicture waits for the lock to
                            // take a picture.
                            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Reset focus after 2 seconds; one reset is pending at a time
                    uiHandler.removeCallbacks(resetFocusTask);
                    uiHandler.postDelayed(resetFocusTask, 2000);
                    break;
                }
                // A failed lock restarts the cycle at once instead of waiting for the timer.
                case CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED:
                    restartFocusCycle(CameraNewImpl.this);
                    break;
                }
                lastAfState = afState; // preserve last focus state
                break;
            // If the device reports no AF state the still is taken at once without changing
            // captureState. Otherwise the wait ends on any locked state, on INACTIVE, or on
            // PASSIVE_SCAN for a fixed lens.
            case STATE_WAITING_LOCK:
                Integer afState2 = result.get(CaptureResult.CONTROL_AF_STATE);
                if (afState2 == null) {
                    captureStillPicture();
                } else if (afState2 == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                        || afState2 == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                        || afState2 == CaptureResult.CONTROL_AF_STATE_INACTIVE
                        || (afState2 == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN
                        && !focusAdjustable) // fixed focus
                ) {
                    // Converged or unreported exposure goes straight to the still; any other AE
                    // state first runs the precapture metering sequence.
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        // CONTROL_AE_STATE can be null on some devices
                        captureState = STATE_PICTURE_TAKEN;
                        captureStillPicture();
                    } else {
                        runPrecapture();
                    }
                }
                break;
            // While AE reports PRECAPTURE or FLASH_REQUIRED (or nothing) the machine waits for
            // precapture to end; CONVERGED shoots at once, and other states keep waiting in this
            // state.
            case STATE_WAITING_PRECAPTURE: // CONTROL_AE_STATE can be null on some devices
                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                    captureState = STATE_WAITING_NON_PRECAPTURE;
                } else if (aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                    captureState = STATE_PICTURE_TAKEN;
                    captureStillPicture();
                }
                break;
            // Any AE state other than PRECAPTURE, including none, means precapture has finished
            // and the still is taken.
            case STATE_WAITING_NON_PRECAPTURE: // CONTROL_AE_STATE can be null on some devices
                Integer aeState2 = result.get(CaptureResult.CONTROL_AE_STATE);
                if (aeState2 == null || aeState2 != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                    captureState = STATE_PICTURE_TAKEN;
                    captureStillPicture();
                }
                break;
            }
        }
    };

    /**
     * Creates an empty controller; init must run before resume so that activity, container and
     * camera id are set.
     */
    @Keep
    public CameraNewImpl() {
    }

    /**
     * Only stores the settings and resolves the camera id; nothing is opened until resume. The id
     * is null when no camera matches the facing code.
     */
    @Override
    public void init(CaptureActivity activity, FrameLayout previewContainer, int cameraFacing,
        int captureMode, int jpegQuality, int requestedWidth, int requestedHeight,
        boolean colorEffectOn, int flashMode, boolean stampEnabled, boolean rotationEnabled) {

        this.activity = activity;
        this.previewContainer = previewContainer;
        this.captureMode = captureMode;
        this.jpegQuality = (byte)jpegQuality;
        this.requestedWidth = requestedWidth;
        this.requestedHeight = requestedHeight;
        this.colorEffectOn = colorEffectOn;
        this.flashMode = flashMode;
        this.stampEnabled = stampEnabled;
        this.rotationEnabled = rotationEnabled;
        this.cameraId = findCameraId(cameraFacing);
    }

    @Override
    public boolean isReady() {
        return previewing;
    }

    @Override
    public void resume() {
        // The background thread is created once and reused across preview restarts until
        // pause stops it.
        if (backgroundHandler == null) {
            // The handler thread hosts all camera callbacks and capture results for this
            // controller.
            backgroundThread = new HandlerThread("CameraHandlerThread");
            backgroundThread.start();
            backgroundHandler  = new Handler(backgroundThread.getLooper());
        }

        // The device is opened on every resume, since pause closes it.
        openCamera(cameraId);
    }

    /**
     * release runs first, while the background handler still exists. The handler field is cleared
     * before the thread quits so the next resume builds a new one, and join waits until the thread
     * has ended.
     */
    @Override
    public void pause() {
        release();
        if (backgroundHandler != null) {
            backgroundHandler.removeCallbacksAndMessages(null);
            backgroundHandler = null;
            backgroundThread.quitSafely();

            try {
                backgroundThread.join();
            } catch (InterruptedException err) { }

            backgroundThread = null;
        }
    }

    /**
     * Posts the ready runnable only when the preview was running, after previewing is cleared.
     * Taking CAMERA_LOCK blocks while an openCamera call is still waiting for its device callback,
     * so a device that is just opening is closed here too.
     */
    @Override
    public void release() {
        if (previewing) {
            previewing = false;
            activity.runOnUiThread(new PreviewReadyRunnable(this));
        }

        if (CAMERA_LOCK != null) {
            try {
                CAMERA_LOCK.acquire();

                // Closes the session first, then the device, then the reader, clearing each field
                // so later calls see nothing open.
                if (captureSession != null) {
                    captureSession.close();
                    captureSession = null;
                }
                if (cameraDevice != null) {
                    cameraDevice.close();
                    cameraDevice = null;
                }
                if (imageReader != null) {
                    imageReader.close();
                    imageReader = null;
                }

            } catch (InterruptedException e) { // Ignored
            } finally {
                CAMERA_LOCK.release();
            }
        }

        // Removes the texture view that openCamera added, so the next open can insert a fresh one.
        if (previewContainer != null && previewView != null) {
            previewContainer.removeView(previewView);
            previewView = null;
        }
    }

    /**
     * Closes the preview session so the device is free for the recording session. The order of
     * setup follows MediaRecorder's rule that the sources are set before setProfile.
     */
    @Override
    public void configureRecorder(MediaRecorder recorder) {
        if (captureSession != null) {
            // Close the preview session before recording.
            captureSession.close();
            captureSession = null;
        }

        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

        int camId;
        try {
            // A camera id that is not numeric falls back to camera 0 for the profile lookup.
            camId = Integer.parseInt(cameraId);
        } catch (NumberFormatException ex) {
            camId = 0;
        }

        // A quality of 0 picks the high profile and any other value the low one.
        CamcorderProfile profile = CamcorderProfile.get(camId,
            jpegQuality == 0 ? CamcorderProfile.QUALITY_HIGH : CamcorderProfile.QUALITY_LOW);
        if (profile == null) {
            // The fallback uses camera 0's low profile with MPEG-4 output at 15 frames per second.
            profile = CamcorderProfile.get(0, CamcorderProfile.QUALITY_LOW);
            profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
            profile.videoFrameRate = 15;
        }
        // Chose video size fitting media recorder size.
        if (videoSizes != null) {
            boolean sizeMatch = false;
            for (Size size : videoSizes) {
                if (size.getWidth() == profile.videoFrameWidth && size.getHeight() == profile.videoFrameHeight) {
                    sizeMatch = true;
                    break;
                }
            }
            // When the profile's frame size is not an output size, the same-orientation size with
            // the closest area is used. Example: for 1920x1080 (2,073,600) with 1280x720,
            // 1920x1088 and 720x1280 listed, the portrait size is skipped and 1920x1088 wins with
            // a difference of 15,360.
            if (!sizeMatch) {
                final boolean landscape = profile.videoFrameWidth > profile.videoFrameHeight;
                final long recordSize = profile.videoFrameWidth * profile.videoFrameHeight;
                Size optimalSize = null;
                long sizeDiff = 0;
                for (Size size : videoSizes) {
                    final boolean landscapeSize = size.getWidth() > size.getHeight();
                    if (landscape != landscapeSize) { // Only same orientation records are accepted.
                        continue;
                    }
                    final long sizeDiff2 = Math.abs(recordSize - size.getWidth() * size.getHeight());
                    // The strict comparison keeps the first size on ties.
                    if (optimalSize == null || sizeDiff2 < sizeDiff) {
                        optimalSize = size;
                        sizeDiff = sizeDiff2;
                    }
                }
                if (optimalSize != null) {
                    profile.videoFrameWidth = optimalSize.getWidth();
                    profile.videoFrameHeight = optimalSize.getHeight();
                }
            }
        }
        recorder.setProfile(profile);

        // The rotation hint comes from the activity, which is given the lens direction.
        final int rotationAngle = activity.getRotationAngle(backFacing);
        recorder.setOrientationHint(rotationAngle);
    }

    /**
     * Writes either the raw JPEG bytes or, when they are null, the transformed and stamped bitmap,
     * to a new timestamped file. It returns the absolute path, or null when no file could be
     * created, memory ran out, compression failed or an IO error occurred.
     */
    @Override
    public String savePhoto(Bitmap bitmap, Matrix transformMatrix, byte bytes[]) {
        // Save the picture in a file.
        final File photoFile = Utils.createTimestampedFile(CaptureActivity.photoDir, ".jpg");

        FileOutputStream output = null;
        String filePath = null;

        if (photoFile != null) {
            try {
                output = new FileOutputStream(photoFile);
                // Raw bytes are written untouched, so no re-encoding happens on this path.
                if (bytes != null) {
                    output.write(bytes);
                    output.flush();
                    filePath = photoFile.getAbsolutePath();
                } else {
                    // The stamp text comes from native code through the activity's handle and is
                    // fetched only when stamping is enabled.
                    final String stampText = stampEnabled ?
                        CaptureActivity.NativeGetPhotoStampString(activity.nativeHandle) : null;
                    final Bitmap newBitmap = transformBitmap(bitmap, transformMatrix, stampText);
                    // A null bitmap means transformBitmap gave up after its retries, so the
                    // capture is cancelled.
                    if (newBitmap == null) { // low memory
                        activity.cancelCapture();
                    } else if (!newBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, output)) {
                        activity.finishWithMessage("Bitmap to JPEG compressing error.");
                    } else {
                        output.flush();
                        filePath = photoFile.getAbsolutePath();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                activity.finishWithMessage(Utils.getStackTraceString(e));
                filePath = null;
            } finally {
                // The stream is closed on every path, and a close failure is ignored.
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e2) {
                    }
                }
            }
        }

        return filePath;
    }

    /**
     * Runs on the background handler thread for each JPEG the still capture delivers. It copies
     * the bytes, frees the image at once because the reader holds one image at most, decodes a
     * bitmap and builds the orientation matrix.
     */
    @Override
    public void onImageAvailable(ImageReader reader) {
        final Image image = reader.acquireNextImage();
        // A null reader means release already ran, so any acquired image is just closed.
        if (imageReader == null || image == null) {
            if (image != null) image.close();
            return;  // activity was closed before or image acquiring failure
        }

        // A JPEG image has a single plane holding the whole compressed file.
        final ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes;
        try {
            // Each allocation gets one retry after the native low-memory hook and a garbage
            // collection; a second failure cancels the capture.
            bytes = new byte[buffer.remaining()];
        } catch (OutOfMemoryError ex) {
            App.NativeOnLowMemory();
            System.gc();
            try {
                bytes = new byte[buffer.remaining()];
            } catch (OutOfMemoryError ex2) {
                image.close();
                activity.cancelCapture();
                return;
            }
        }
        buffer.get(bytes);
        // Closing here frees the reader's only slot before the slower decoding work.
        image.close();

        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (OutOfMemoryError ex) {
            App.NativeOnLowMemory();
            System.gc();
            try {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (OutOfMemoryError ex2) {
                activity.cancelCapture();
                return;
            }
        }

        Matrix transformMatrix = new Matrix();

        // The camera driver may return image in inaccurate horizontal orientation,
        // correct it by a transform matrix.
        if (rotationEnabled) {
            // Mirror back for front camera
            if (!backFacing) {
                Matrix mirrorMatrix = new Matrix();
                float[] mirrorValues = new float[9];
                mirrorMatrix.getValues(mirrorValues);
                // Setting the x scale entry to -1 mirrors about the y axis, which moves content to
                // negative x; transformBitmap later shifts the mapped bounds back into view.
                mirrorValues[0] = -1; // Change x to -x to make a mirror.
                mirrorMatrix.setValues(mirrorValues);
                // The mirror is applied before the rotation below, since postRotate is
                // concatenated after it.
                transformMatrix.postConcat(mirrorMatrix);
            }

            // Rotate image to get vertical orientation.
            int sensorOrientation = 0;
            CameraManager cm = (CameraManager)App.sActivity.getSystemService(Context.CAMERA_SERVICE);
            if (cm != null) {
                try {
                    CameraCharacteristics characteristics = cm.getCameraCharacteristics(cameraId);
                    // A missing value unboxes to a NullPointerException, which is caught, leaving
                    // the orientation at 0.
                    sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Calculate correction angle (formulas and signs may be incorrect on some devices).
            int orientationImage = activity.getRotationAngle(backFacing);
            // Correction angle worked example: with a display rotation of 90 and a sensor
            // orientation of 90, (90 + 90 + 270) % 360 = 90. For front cameras 180 is added after
            // the modulo, so the angle can reach up to 449; Matrix.postRotate accepts angles beyond
            // 360.
            int correctionAngle = (orientationImage + sensorOrientation + 270) % 360;
            if (!backFacing) {
                correctionAngle += 180;
            }
            transformMatrix.postRotate(correctionAngle);
        }

        // When no rotation, mirror or stamp is needed the original bytes go to the activity, so
        // savePhoto writes them without re-encoding. Otherwise the bitmap and matrix are passed
        // and bytes is null.
        if (!transformMatrix.isIdentity() || stampEnabled) {
            System.gc();
            activity.onPictureTaken(bitmap, transformMatrix, null);
        } else {
            activity.onPictureTaken(bitmap, null, bytes);
        }
    }

    /**
     * Reads characteristics, adds the preview view and picks sizes, then takes CAMERA_LOCK and
     * opens the device. The lock stays held until onOpened, onDisconnected or onError runs, or
     * until opening throws. Any failure before opening finishes the activity with an error.
     */
    @SuppressLint("MissingPermission")
    public final void openCamera(String cameraId) {
        final CameraManager cm = (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);
        if (cm == null) {
            activity.finishWithError(null);
            return;
        }

        try {
            StreamConfigurationMap map = null;
            final CameraCharacteristics characteristics = cm.getCameraCharacteristics(cameraId);
            map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                activity.finishWithError(null);
                return;
            }
            previewView = new PreviewTextureView(activity, this);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            // Index 0 places the preview under any other children of the container.
            previewContainer.addView(previewView, 0, layoutParams);

            if (captureMode == CaptureActivity.MODE_PHOTO) {
                final Size[] outputSizes = map.getOutputSizes(ImageFormat.JPEG);
                Size selectedSize;

                // Choose the requested size
                if (requestedWidth == 0 || requestedHeight == 0) {
                    // With no requested size the largest JPEG area is used.
                    selectedSize = Collections.max(Arrays.asList(outputSizes), new SizeAreaComparator());
                } else {
                    selectedSize = chooseSize(outputSizes);
                }

                // One image at most fits with onImageAvailable closing each image at once.
                imageReader = ImageReader.newInstance(
                    selectedSize.getWidth(), selectedSize.getHeight(), ImageFormat.JPEG, 1
                );
                imageReader.setOnImageAvailableListener(this, backgroundHandler);
                // The preview size is matched to the chosen JPEG size, and the supported texture
                // sizes are stored on the view at the same time.
                previewView.previewSize = previewView.choosePreviewSize(
                    previewView.supportedSizes = map.getOutputSizes(SurfaceTexture.class),
                    selectedSize.getWidth(), selectedSize.getHeight());
                previewView.videoSize = null;
                // The view listens to its own texture events.
                previewView.setSurfaceTextureListener(previewView);
            } else {
                videoSizes = map.getOutputSizes(MediaRecorder.class);
                // In video mode the preview view receives the texture sizes, and the recorder
                // sizes are kept for configureRecorder.
                previewView.setSizes(map.getOutputSizes(SurfaceTexture.class));
            }

            final Boolean flashAvail = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            flashAvailable = (flashAvail == null) ? false : flashAvail.booleanValue();
            final Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // A camera that does not report its facing is treated as back facing.
            backFacing = lensFacing == null || lensFacing == CameraCharacteristics.LENS_FACING_BACK;

            final Float minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            focusAdjustable = minFocusDistance != null && minFocusDistance > 0;
            continuousAfSupported = false;
            final int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (afModes != null && afModes.length > 0) {
                // Only CONTINUOUS_PICTURE counts; other AF modes leave the flag false.
                for (int mode : afModes) {
                    if (mode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                        continuousAfSupported = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            activity.finishWithError(Utils.getStackTraceString(ex));
            return;
        }

        try {
            // Waits up to 2.5 seconds for a release or an earlier open to let go of the lock, and
            // gives up with an error otherwise.
            if (!CAMERA_LOCK.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                activity.finishWithError(null);
                return;
            }

            cm.openCamera(cameraId, new CameraDevice.StateCallback() {

                @Override
                public void onOpened(CameraDevice device) {
                    // The device is stored before the lock is released, so a release() waiting on
                    // the lock closes it.
                    cameraDevice = device;
                    CAMERA_LOCK.release();
                    // The id the device reports replaces the stored one, which switchCamera later
                    // looks up.
                    CameraNewImpl.this.cameraId = device.getId();
                    // Preview setup runs on the UI thread and only if the device is still open and
                    // the texture is available at that moment.
                    activity.runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           if (cameraDevice != null && previewView.isAvailable()) {
                               previewView.configurePreview(previewView.surfaceWidth, previewView.surfaceHeight);
                            }
                        }
                    });
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    // The lock is released and the device closed without reporting an error to the
                    // activity.
                    CAMERA_LOCK.release();
                    device.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    // Closes the device and finishes the activity with the numeric error code.
                    CAMERA_LOCK.release();
                    device.close();
                    cameraDevice = null;
                    activity.finishWithError("Error code: " + error);
                }
            }, backgroundHandler);
        } catch (Exception ex) {
            // Returns the permit taken above when the open call itself throws.
            CAMERA_LOCK.release();
            ex.printStackTrace();
            activity.finishWithError(Utils.getStackTraceString(ex));
        }
    }

    @Override
    public boolean hasFlash() {
        return flashAvailable;
    }

    /**
     * Starts the still sequence; captureCallback carries it on from the results. The state is set
     * before the capture is queued so the first result is already handled as WAITING_LOCK.
     */
    @Override
    public void takePicture() {
        try {
            // Lock focus before taking a picture.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            captureState = STATE_WAITING_LOCK;
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves to the next camera id in list order, wrapping around: with ids 0, 1 and 2 and the
     * current id 2, (2 + 1) % 3 selects 0. It does nothing when not previewing, with one camera,
     * or when the current id is not listed.
     */
    @Override
    public void switchCamera() {
        if (!isReady()) {
            return;
        }

        final CameraManager cm = (CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);
        if (cm != null) {
            try {
                final String[] ids = cm.getCameraIdList();
                if (ids.length <= 1) {
                    return;
                }
                int idIndex = 0;
                for (; idIndex < ids.length; ++idIndex) {
                    if (ids[idIndex].compareTo(cameraId) == 0) {
                        break;
                    }
                }
                if (idIndex >= ids.length) {
                    return;
                }
                // The current device is fully closed before the next one is opened, and the
                // background thread stays running.
                release();
                openCamera(ids[(idIndex + 1) % ids.length]);
            } catch (CameraAccessException e) {
            }
        }
    }

    @Override
    public void setFlashMode(int flashMode) {
        // The mode is stored even when not previewing, so the next preview or still request uses
        // it.
        this.flashMode = flashMode;

        if (!isReady()) {
            return;
        }

        try {
            applyFlashMode(requestBuilder);
            // The shared builder is resent as the repeating request, so any triggers still stored
            // on it go out again.
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a flash the builder's AE and flash settings are left as its template set them.
     */
    public final void applyFlashMode(CaptureRequest.Builder builder) {
        if (flashAvailable) {
            switch (flashMode) {
            case 0:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            case 1:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
                break;
            default:
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
                break;
            }
        }
    }

    /**
     * Needs an open device and a chosen preview size, and returns quietly otherwise. Each call
     * builds a new preview builder, which drops any triggers stored on the old one. The session
     * also includes the reader surface in photo mode, so still captures can target it without
     * reconfiguring.
     */
    public void startPreview() {
        if (cameraDevice == null) {
            return;
        }

        final Size previewSize = previewView.getPreviewSize();
        if (previewSize == null) {
            return;
        }

        try {
            final SurfaceTexture texture = previewView.getSurfaceTexture();

            // The texture buffer is sized to the chosen preview size before the surface is made
            // from it.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            final Surface surface = new Surface(texture);

            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(surface);

            List<Surface> surfaceList = imageReader != null ?
                Arrays.asList(surface, imageReader.getSurface()) : Arrays.asList(surface);

            // A null handler makes camera2 deliver the session callbacks on the current thread's
            // looper.
            cameraDevice.createCaptureSession(surfaceList, new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The device may have been closed by release while the session was being
                    // configured.
                    if (cameraDevice == null) {
                        return;
                    }

                    captureSession = session;
                    try {
                        // Auto focus should be continuous for camera preview.
                        if (continuousAfSupported) {
                            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        } else if (focusAdjustable) {
                            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                        }
                        applyFlashMode(requestBuilder);

                        // Finally, we start displaying the camera preview.
                        captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback , backgroundHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }

                    // Only the first configured session after a release reports readiness, since
                    // later sessions find previewing already true.
                    if (!previewing) {
                        previewing = true;
                        activity.runOnUiThread(new PreviewReadyRunnable(CameraNewImpl.this));
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    activity.finishWithError("Configure Failed.");
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters: a single CANCEL capture clears any lock, the state returns to preview,
     * and then START goes out once in a single capture.
     */
    public static void restartFocusCycle(CameraNewImpl instance) {
        // Does nothing without a session. Setting captureState to PREVIEW between the two captures
        // means that if this runs during a picture sequence, that sequence returns to preview
        // handling. The builder keeps the START trigger afterward.
        if (instance.captureSession != null) {
            try {
                instance.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                instance.applyFlashMode(instance.requestBuilder);
                instance.captureSession.capture(instance.requestBuilder.build(), instance.captureCallback, instance.backgroundHandler);
                instance.captureState = STATE_PREVIEW;
                instance.requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                instance.captureSession.capture(instance.requestBuilder.build(), instance.captureCallback, instance.backgroundHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the AE precapture trigger once. The state is changed before the capture is queued so
     * its result is read as WAITING_PRECAPTURE, and the trigger stays stored in the builder.
     */
    public final void runPrecapture() {
        try {
            applyFlashMode(requestBuilder);
            requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            captureState = STATE_WAITING_PRECAPTURE;
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects configureRecorder to have closed the preview session and the recorder to be
     * prepared, since MediaRecorder provides its surface only after prepare. It does nothing when
     * there is no preview size.
     */
    @Override
    public void startRecording(MediaRecorder recorder) {
        final Size previewSize = previewView.getPreviewSize();
        if (previewSize != null) {
            final SurfaceTexture texture = previewView.getSurfaceTexture();

            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());

            try {
                // A new TEMPLATE_RECORD builder targets both the preview texture and the recorder
                // surface.
                requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

                Surface surface = new Surface(texture);

                requestBuilder.addTarget(surface);
                requestBuilder.addTarget(recorder.getSurface());

                cameraDevice.createCaptureSession(Arrays.asList(surface, recorder.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        captureSession = session;
                        requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                        try {
                            // No callback is passed, so captureCallback and its focus state
                            // machine do not run during recording.
                            captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }

                        // Recording resumes on the UI thread only after the session is configured.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.resumeRecording();
                            }
                        });
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        activity.finishWithError("Configure Failed.");
                    }
                }, backgroundHandler);

            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Given {@code choices} of {@code Size}s supported by a camera, returns the one exactly matching
     * the requested width and height. Otherwise, among the sizes whose aspect ratio fits the requested
     * within a small tolerance value, the one with width nearest to the requested width is chosen.
     * If no size fits the aspect ratio, the size with width nearest to the requested width is chosen.
     *
     * @param choices The list of sizes that the camera supports for the intended output class
     * @return The chosen {@code Size}, or {@code null} if {@code choices} is null
     */
    public final Size chooseSize(Size[] choices) {
        Size selectedSize = null; // will be returned
        final double epsilon = 0.1; // camera and compare aspect ratio tolerance
        // The ratio is computed before the null check. openCamera calls this only when both
        // requested dimensions are nonzero.
        final double aspectRequest = (double)requestedWidth / (double)requestedHeight;

        // Choosing the size with width nearest to requested.
        if (choices == null) return null;
        long sizeDiff = Long.MAX_VALUE;
        // Example: a 1600x1200 request (ratio 1.333) with 4000x3000, 1920x1080 and 1280x960
        // offered excludes 1920x1080 (ratio 1.778). Width differences are then 2400 and 320, so
        // 1280x960 wins.
        for (Size size : choices) {
            final int width = size.getWidth();
            final int height = size.getHeight();
            // If some size fits the request then chose it.
            if (width == requestedWidth && height == requestedHeight) {
                return size;
            }
            final double aspect = (double)width / (double)height;
            // Select the nearest width among sizes with fitting aspect
            if (Math.abs(aspect - aspectRequest) <= epsilon && Math.abs(width - requestedWidth) < sizeDiff) {
                selectedSize = size;
                sizeDiff = Math.abs(width - requestedWidth);
            }
        }

        // Choosing the nearest width regardless of aspect.
        if (selectedSize == null) {
            sizeDiff = Long.MAX_VALUE;
            for (Size size : choices) {
                if (Math.abs(size.getWidth() - requestedWidth) < sizeDiff) {
                    selectedSize = size;
                    sizeDiff = Math.abs(size.getWidth() - requestedWidth);
                }
            }
        }

        return selectedSize;
    }
}
