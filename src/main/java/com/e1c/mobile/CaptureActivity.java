/*
 * Runs a full-screen screen that takes a photo, records a video clip or records audio for native
 * code, then reports one outcome back through NativeOnResult when the activity is destroyed. The
 * static show method packs the caller's options into intent extras, and onCreate reads them back
 * by mode. Audio mode builds a microphone icon and chronometer driven by the native
 * MultimediaToolsImpl. The camera modes hand a live preview to a CaptureController chosen by
 * reflection. Every click goes through onClick, which branches on mode and on the capturing and
 * recording flags to start, stop, confirm or discard, while handleBack returns from a review
 * screen to live capture. The result fields are set along the way and read only in onDestroy.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import app.capture.listeners.AudioSeekListener;
import app.capture.listeners.ModeSwitchListener;
import app.capture.listeners.OrientationListener;
import app.capture.listeners.PlayerPreparedListener;
import app.capture.listeners.PreviewClickListener;
import app.capture.listeners.PreviewDelayTask;
import app.capture.listeners.PreviewSurfaceListener;
import app.capture.listeners.ProgressUpdater;
import app.capture.listeners.SwitchCameraClickListener;
import app.capture.listeners.TimerTickRunnable;
import app.capture.listeners.VideoSeekListener;

import com.kl1c.mobil.sklad.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("unused")
public class CaptureActivity extends Activity implements View.OnClickListener {

	/**
	 * Values of the type argument of show, stored in mode; every per-mode switch in this class is
	 * keyed on them.
	 */
	public static final int MODE_PHOTO = 0;
	public static final int MODE_RECORD = 1;
	public static final int MODE_VIDEO = 2;

	/**
	 * Codes passed as errorcode to NativeOnResult. startAudioCapture can also pass the native
	 * recorder's own nonzero result code in their place.
	 */
	private static final int RESULT_SUCCEED = 0;
	private static final int RESULT_CANCEL = 1;
	private static final int RESULT_ERROR = 2;
	private static final int RESULT_MESSAGE = 3;
	private static final int RESULT_DISABLE_ASKMODE = 4;
	private static final int RESULT_ALREADY_BUSY = 5;

	/**
	 * NativeOnResult is called at most once, from onDestroy, with the result fields as they stand
	 * at that point.
	 */
	public static native void NativeOnResult(long native_activity, String path, String mimetype, int errorcode, String message);
	/**
	 * A null return is treated as the recorder being busy in startAudioCapture, and is otherwise
	 * skipped.
	 */
	public static native MultimediaToolsImpl NativeGetMultimediaToolsImpl(long native_activity);
	public static native String NativeGetPhotoStampString(long native_activity);

	/**
	 * Nonzero while a result is still owed to native code; onDestroy zeroes it after reporting, so
	 * the callback cannot fire twice.
	 */
	public long nativeHandle;
	public int mode;
	public String resultPath;
	public String resultMime;
	/**
	 * Defaults to success, so a finish that sets no code reports success with whatever resultPath
	 * holds.
	 */
	public int resultCode = RESULT_SUCCEED;
	public String resultText;

	static {
		// Runs once when the class loads, before any button below loads a vector drawable through
		// AppCompatResources.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	/**
	 * Cached by getCameraClass; null until a lookup succeeds.
	 */
	public static Class<?> cameraClass;
	/**
	 * Relative folders under the cache directory. onCreate deletes the whole mediaDir tree on
	 * every open, and recorded videos are created in videoDir.
	 */
	public static String mediaDir = "multimedia";
	public static String videoDir = mediaDir + "/video";
	public static String photoDir = mediaDir + "/photo";
	public int quality;

	public FrameLayout rootLayout;

	/**
	 * Rotations in degrees (0, 90, 180 or 270), set in onCreate from deviceRotation.
	 * controlRotation drives button gravity and icon angles. These are static, so their values
	 * outlive any single instance.
	 */
	public static int previewRotation = 0;
	public static int controlRotation = 0;
	/**
	 * Copied from Utils.portrait in onCreate; when false, adjustRotation adds 90 degrees and
	 * previewRotation is forced to 270.
	 */
	public static boolean naturalPortrait = true;
	/**
	 * The display rotation index (0 to 3) of the calling activity, captured in show before launch.
	 * onCreate multiplies it by 90, so index 3 becomes 270 degrees.
	 */
	public static int deviceRotation = 0;

	public OrientationEventListener orientationListener;

	/**
	 * Starts at -1 so the first multi-window layout pass always applies a rotation.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	public int lastOrientation = -1;


	/**
	 * Static entry point for native code. It turns the flashlight off, records the caller's
	 * display rotation and starts this activity. Only the arguments that belong to the given type
	 * go into the extras, and the rest are ignored. An unknown type launches with just the native
	 * handle and mode.
	 */
	@Keep
	public static void show(long native_activity,
							int type,
							int whichCamera,
							int width,
							int height,
							int quality,
							boolean switchColorMode,
							int flashMode,
							boolean annotateCamera,
							String path,
							int audioFormat,
							boolean stereo,
							int samplingRate,
							int audioQuality,
							boolean startCapture,
							boolean disableListen,
							boolean forceOrientation) {

		DeviceToolsManager.turnFlashlightOff();

		deviceRotation = App.sActivity.getWindowManager().getDefaultDisplay().getRotation();

		Activity activity = App.sActivity;

		Intent intent = new Intent(activity, CaptureActivity.class);
		Bundle args = new Bundle();
		args.putLong("native", native_activity);
		args.putInt("mode", type);

		switch (type) {
		case MODE_PHOTO:
			args.putInt("camera_type", whichCamera);
			args.putInt("width", width);
			args.putInt("height", height);
			args.putInt("quality", quality);
			args.putBoolean("monochrome", switchColorMode);
			args.putInt("flashlight", flashMode);
			args.putBoolean("photostamp", annotateCamera);
			args.putBoolean("autorotate", forceOrientation);
			// Camera modes are kept out of the recents list. Audio mode reuses an instance already
			// on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			break;
		case MODE_RECORD:
			args.putString("audio_output_filepath", path);
			args.putInt("audio_format", audioFormat);
			args.putBoolean("audio_stereo", stereo);
			args.putInt("audio_sample_rate", samplingRate);
			args.putInt("audio_encoding_bit_rate", audioQuality);
			args.putBoolean("startrecording", startCapture);
			args.putBoolean("disablelistening", disableListen);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			break;
		case MODE_VIDEO:
			args.putInt("camera_type", whichCamera);
			args.putInt("quality", quality);
			intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			break;
		}

		intent.putExtras(args);
		activity.startActivity(intent);
	}

	@SuppressLint("RtlHardcoded")
	public final FrameLayout.LayoutParams getCloseButtonLayout(int rotation, boolean enable) {
		final int size = Utils.dpToPx(this, 48);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
		final int margin = Utils.dpToPx(this, 10);
		params.setMargins(margin, margin, margin, margin);
		params.gravity = enable ? getGravity(rotation, 4) : Gravity.LEFT | Gravity.TOP;
		return params;
	}

	/**
	 * Gravity code 0: at 180 degrees it sits top-left, otherwise bottom-right.
	 */
	public final FrameLayout.LayoutParams getSwitchButtonLayout(int rotation) {
		final int size = Utils.dpToPx(this, 56);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
		final int margin = Utils.dpToPx(this, 10);
		params.setMargins(margin, margin, margin, margin);
		params.gravity = getGravity(rotation, 0);
		return params;
	}

	/**
	 * Gravity code 1: bottom-left normally, top-right at 180, top-left at 270.
	 */
	public final FrameLayout.LayoutParams getFlashButtonLayout(int rotation) {
		final int size = Utils.dpToPx(this, 56);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
		final int margin = Utils.dpToPx(this, 10);
		params.setMargins(margin, margin, margin, margin);
		params.gravity = getGravity(rotation, 1);
		return params;
	}

	/**
	 * Code 2 is not a case in getGravity, so it falls to the shared centre-bottom result, or
	 * centre-top at 180.
	 */
	public final FrameLayout.LayoutParams getCaptureButtonLayout(int rotation) {
		final int size = Utils.dpToPx(this, 64);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
		final int margin = Utils.dpToPx(this, 10);
		params.setMargins(margin, margin, margin, margin);
		params.gravity = getGravity(rotation, 2);
		return params;
	}

	@SuppressWarnings("unused")
	public void addControls(boolean rotated) {
		if (rotated) {
			if (closeButton == null) {
				addCloseButton(rootLayout, true);
			}
			addCaptureButton();
			boolean separateCamera = false;
			// The static hasSeveralCameras is invoked on the implementation class. Any reflection
			// failure leaves separateCamera false, so no switch button appears.
			try {
				Class camera = getCameraClass();
				Method method = camera.getDeclaredMethod("hasSeveralCameras");
				separateCamera = (boolean)method.invoke(camera);
			} catch (Exception e) {
			}
			if (separateCamera && switchButton == null) {

				switchButton = new ImageButton(this);
				switchButton.setBackgroundResource(R.drawable.round_btn_back);
				switchButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.camera_switch));
				rootLayout.addView(switchButton, getSwitchButtonLayout(controlRotation));
				switchButton.setOnClickListener(new SwitchCameraClickListener(this));

			}

			if (mode == MODE_PHOTO) {

				// Both the system feature and the controller's own hasFlash must agree, and a
				// missing controller means no flash button.
				boolean hasFlash = false;
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
					CaptureController capturer = this.capturer;
					if (capturer != null && capturer.hasFlash()) {
						hasFlash = true;
					}
				}
				if (hasFlash && flashButton == null) {
					flashButton = new ImageButton(this);
					flashButton.setBackgroundResource(R.drawable.round_btn_back);
					updateFlashIcon();
					flashButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
					rootLayout.addView(flashButton, getFlashButtonLayout(controlRotation));
					flashButton.setOnClickListener(new ModeSwitchListener(this));
				}

			}
			if (mode == MODE_VIDEO) {
				addTimer();
			}

			// Example: with naturalPortrait false and controlRotation 270, adjustRotation gives 0,
			// and that angle is applied to every control below.
			int rotation = controlRotation;
			int angle = adjustRotation(rotation);
			if (captureButton != null) {
				// The capture button's view rotation is reset, and a zero-length rotate animation
				// with fill-after holds it at the angle. The flash and switch buttons use
				// setRotation directly instead.
				captureButton.setRotation(0);
				captureButton.startAnimation(createRotateAnimation(angle, angle,
						captureButton.getWidth() >> 1, captureButton.getHeight() >> 1));
			}
			if (flashButton != null) {
				flashButton.setRotation(angle);
			}
			if (switchButton != null) {
				switchButton.setRotation(angle);
			}
			if (mode == MODE_VIDEO) {
				if (chronometer != null) {
					chronometer.setPivotX(chronometer.getWidth() >> 1);
					chronometer.setPivotY(chronometer.getHeight() >> 1);
					chronometer.setRotation(angle);
				}
			}
			// While a review layout exists, the whole layout is rotated, so the close button is
			// turned only on the live screen.
			if (previewLayout == null) {
				if (closeButton != null) {
					closeButton.setRotation(angle);
				}
			}
		} else {
			removeControls();
		}
	}

	/**
	 * Assigns a new button to closeButton, and onClick matches clicks against that field. Review
	 * screens outside audio mode get the red background. preview selects rotation-aware gravity
	 * instead of fixed top-left.
	 */
	public final void addCloseButton(FrameLayout layout, boolean preview) {
		closeButton = new ImageButton(this);
		closeButton.setBackgroundResource(preview || mode == MODE_RECORD ? R.drawable.round_btn_back : R.drawable.round_btn_back_red);
		closeButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.btn_close));
		closeButton.setOnClickListener(this);
		layout.addView(closeButton, getCloseButtonLayout(controlRotation, preview));
	}

	/**
	 * capturing is true while the live camera preview accepts a shot and false while a review
	 * screen shows. recording is true while the video recorder or the native audio recording runs.
	 */
	public boolean capturing;
	public boolean recording;

	public ImageButton closeButton;
	public ImageButton flashButton;
	public ImageButton switchButton;

	@SuppressWarnings("unused")
	public ImageButton captureButton;
	@SuppressWarnings("unused")
	public MediaRecorder mediaRecorder;
	public CaptureController capturer;
	/**
	 * elapsedRealtime stamped by onPause during audio recording, and 0 otherwise; onResume uses it
	 * to shift the chronometer.
	 */
	public long pauseTime;
	/**
	 * Set after prepare for video and after a successful native start for audio; releaseRecorder
	 * calls reset only when it is set.
	 */
	public boolean recorderStarted;

	@SuppressWarnings("unused")
	public Timer timer;
	public Chronometer chronometer;

	@Override
	public void onBackPressed() {

		if (!handleBack()) {

			if (mode == MODE_RECORD && recording) {
				resetCapture();
			}
			resultPath = null;
			resultMime = null;
			resultCode = RESULT_CANCEL;
			removeControls();
			finish();
		}

	}

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Probes the native library. If the call throws, the activity ends before any extras are
		// read, nativeHandle is still 0, and onDestroy reports nothing.
		try {
			PushNotificationService.NativeFake();
		} catch (Throwable unused) {
			super.finish();
			return;
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Stays -1 in audio mode or when the intent carries no extras.
		int whichCamera = -1;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			nativeHandle = extras.getLong("native");
			mode = extras.getInt("mode");
			switch (mode) {
			case MODE_PHOTO:
				whichCamera = extras.getInt("camera_type");
				previewWidth = extras.getInt("width");
				previewHeight = extras.getInt("height");
				quality = extras.getInt("quality");
				monochrome = extras.getBoolean("monochrome");
				flashMode = extras.getInt("flashlight");
				photoStamp = extras.getBoolean("photostamp");
				autoRotate = extras.getBoolean("autorotate");
				break;
			case MODE_RECORD:
				audioPath = extras.getString("audio_output_filepath");
				audioFormat = extras.getInt("audio_format");
				audioStereo = extras.getBoolean("audio_stereo");
				audioSampleRate = extras.getInt("audio_sample_rate");
				audioBitRate = extras.getInt("audio_encoding_bit_rate");
				startRecordingOnOpen = extras.getBoolean("startrecording");
				disableListening = extras.getBoolean("disablelistening");
				break;
			case MODE_VIDEO:
				whichCamera = extras.getInt("camera_type");
				quality = extras.getInt("quality");
				break;
			}
		}

		rootLayout = new FrameLayout(this);
		this.setContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// Clears earlier photos and videos left in the cached multimedia folder each time the
		// screen opens.
		Utils.deleteRecursively(new File(Utils.getCacheDirectory() + "/" + mediaDir));

		if (mode == MODE_RECORD) {

			// The audio screen follows the orientation of the activity behind it and centres an
			// icon above a large chronometer on white.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
			LinearLayout hlayout = new LinearLayout(this);
			hlayout.setOrientation(LinearLayout.VERTICAL);
			hlayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			rootLayout.addView(hlayout, lp);

			micIcon = new ImageView(this);
			micIcon.setAdjustViewBounds(true);
			micIcon.setImageResource(R.drawable.microphone_off);
			LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(Utils.dpToPx(this, 256),
					ViewGroup.LayoutParams.WRAP_CONTENT);
			ip.gravity = Gravity.CENTER;
			hlayout.addView(micIcon, ip);

			chronometer = new Chronometer(this);
			chronometer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50);
			chronometer.setGravity(Gravity.CENTER);
			chronometer.setTextColor(Color.BLACK);
			chronometer.setPadding(0, 0, 0, 0);
			LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			hlayout.addView(chronometer, tp);

			addCloseButton(rootLayout, false);
			addCaptureButton();

			rootLayout.setBackgroundColor(Color.WHITE);

			// Starts only after the capture button and mic icon exist, because startAudioCapture
			// updates both.
			if (startRecordingOnOpen) {
				startAudioCapture();
			}
		} else {

			// Camera modes lock to portrait and start from the caller's rotation; for example,
			// index 1 gives 90 for both fields. A device whose natural orientation is not portrait
			// gets previewRotation 270 instead.
			controlRotation = previewRotation = deviceRotation * 90;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// Its return value is ignored; Utils.portrait is read on the next line.
			Utils.getCurrentOrientation();
			naturalPortrait = Utils.portrait;
			if (!naturalPortrait) {
				previewRotation = 270;
			}

			rootLayout.setBackgroundColor(Color.BLACK);
			// The controller is built by reflection; if that fails capturer stays null and init is
			// skipped, but capturing is still set true.
			CaptureController controller = null;
			try {
				Class cameraClass = getCameraClass();
				controller = (CaptureController) cameraClass.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
			capturer = controller;
			if (controller != null) {
				controller.init(this, rootLayout, whichCamera, mode, quality, previewWidth, previewHeight, monochrome, flashMode, photoStamp, autoRotate);
			}
			capturing = true;
			// Created once per instance, enabled in onStart and disabled in onStop. Audio mode
			// never creates it, which is why those callbacks check for null.
			if (orientationListener == null) {
				orientationListener = new OrientationListener(this, this, SensorManager.SENSOR_DELAY_UI);
			}

		}

		// From API 24, in multi-window mode, the portrait-locked root is turned against the
		// reported orientation; for example, LANDSCAPE gives -90. lastOrientation limits this to
		// actual changes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {
					if (CaptureActivity.this.isInMultiWindowMode()) {

						int currentOrientation = Utils.getCurrentOrientation();
						if (lastOrientation != currentOrientation) {
							switch (currentOrientation) {
							case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
								rootLayout.setRotation(-90);
								break;
							case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
								rootLayout.setRotation(0);
								break;
							case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
								rootLayout.setRotation(-270);
								break;
							case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
								rootLayout.setRotation(-180);
								break;
							}
							lastOrientation = currentOrientation;
						}
					}
				}
			});
		}

	}

	/**
	 * Idempotent. Audio mode uses a grey background with the record icon, photo mode uses the
	 * shutter icon with 3dp padding, and video mode uses the round background with the record
	 * icon.
	 */
	public final void addCaptureButton() {
		if (captureButton == null) {
			captureButton = new ImageButton(this);
			captureButton.setBackground(AppCompatResources.getDrawable(this, mode == MODE_RECORD
					? R.drawable.round_btn_back_grey
					: R.drawable.round_btn_back));
			captureButton.setImageDrawable(AppCompatResources.getDrawable(this, mode == MODE_PHOTO
					? R.drawable.photo_capture
					: R.drawable.record_start));
			captureButton.setOnClickListener(this);
			if (mode == MODE_PHOTO) {
				int margin = Utils.dpToPx(this, 3);
				captureButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
				captureButton.setPadding(margin, margin, margin, margin);
			}
			rootLayout.addView(captureButton, getCaptureButtonLayout(controlRotation));
		}
	}

	/**
	 * State of the recording review screens. handler schedules the progress and preview tasks.
	 * playStartTime is the wall-clock millisecond when playback last started, and seekPosition is
	 * the playback offset in milliseconds.
	 */
	public MediaPlayer mediaPlayer;
	public String audioPath;
	public TextView durationText;
	public TextView elapsedText;
	public Handler handler;
	@SuppressWarnings("FieldCanBeLocal")
	public SeekBar seekBar;
	public long playStartTime;
	public ImageButton playButton;
	public boolean playing;
	@SuppressWarnings("unused")
	public ImageView micIcon;
	public int audioFormat;
	@SuppressWarnings("FieldCanBeLocal")
	public boolean audioStereo;
	@SuppressWarnings("FieldCanBeLocal")
	public int audioSampleRate;
	@SuppressWarnings("FieldCanBeLocal")
	public int audioBitRate;
	public boolean startRecordingOnOpen;
	public boolean disableListening;

	/**
	 * Tears down the audio review screen. Pending handler callbacks are dropped before the player
	 * is released, so no scheduled update touches it afterwards. The seek bar, the time labels and
	 * the play button are removed as one group keyed on seekBar, and OK and close are removed as a
	 * group keyed on okButton.
	 */
	public final void releasePlayer() {
		playing = false;
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (seekBar != null) {
			rootLayout.removeView(seekBar);
			seekBar = null;
			rootLayout.removeView(elapsedText);
			elapsedText = null;
			rootLayout.removeView(durationText);
			durationText = null;
			rootLayout.removeView(playButton);
			playButton = null;
		}
		if (okButton != null) {
			rootLayout.removeView(okButton);
			okButton = null;
			rootLayout.removeView(closeButton);
			closeButton = null;
		}
	}

	public ImageButton okButton;

	/**
	 * Saves a captured photo off the UI thread through the controller that produced it and
	 * delivers the saved path to onPostExecute.
	 */
	@SuppressLint("StaticFieldLeak")
	public class PhotoSaveTask extends AsyncTask<Void, Void, String> {

		public CaptureController controller;
		public Bitmap bitmap;
		public Matrix matrix;
		public byte[] jpegData;

		public PhotoSaveTask(CaptureController controller, Bitmap bitmap, Matrix matrix, byte[] jpegData) {
			this.controller = controller;
			this.bitmap = bitmap;
			this.matrix = matrix;
			this.jpegData = jpegData;
		}

		/**
		 * Only finishes when the progress bar exists, meaning the user already pressed OK while
		 * saving. Otherwise the path is stored and the OK click finishes at once, since photoTask
		 * is null by then. A task of a photo the user went back from is no longer photoTask and
		 * leaves both alone.
		 */
		@Override
		public void onPostExecute(String result) {

			if (CaptureActivity.this.photoTask != this) {
				return;
			}
			CaptureActivity.this.photoTask = null;
			resultPath = result;

			if (progressBar != null) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				rootLayout.removeView(progressBar);
				progressBar = null;

				closePreview();
				resultMime = "image/jpeg";
				resultCode = RESULT_SUCCEED;
				finish();

			}
		}

		/**
		 * Runs on a background thread, so the save must not touch views.
		 */
		@Override
		public String doInBackground(Void... params) {
			return controller.savePhoto(this.bitmap, this.matrix, this.jpegData);
		}
	}

	/**
	 * Exists only from an OK click during saving until the save finishes. Its presence also stops
	 * handleBack from leaving the photo review.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	public ProgressBar progressBar;
	/**
	 * The latest save task, nulled once it completes.
	 */
	public PhotoSaveTask photoTask;

	@Override
	public void onPause() {

		if (mode == MODE_RECORD) {

			if (recording) {

				pauseTime = SystemClock.elapsedRealtime();
				chronometer.stop();

				MultimediaToolsImpl impl = NativeGetMultimediaToolsImpl(nativeHandle);
				if (impl == null || !impl.pauseAudioRecording(this)) {
					openAudioPlayback();
				}
			}
		} else {
			releaseRecorder();
		}
		if (capturing) {
			capturer.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mode == MODE_RECORD) {
			if (recording && pauseTime > 0) {
				chronometer.setBase(chronometer.getBase() + SystemClock.elapsedRealtime() - pauseTime);
				pauseTime = 0;
				chronometer.start();
				MultimediaToolsImpl impl = NativeGetMultimediaToolsImpl(nativeHandle);
				if (impl != null) {
					impl.resumeAudioRecording(this);
				}
			}
		} else if (capturing) {
			capturer.resume();
		}
	}

	@Override
	public void onDestroy() {
		if (capturer != null) {
			capturer.release();
			capturer = null;
		}
		super.onDestroy();
		if (nativeHandle != 0) {
			CaptureActivity.NativeOnResult(nativeHandle, resultPath, resultMime, resultCode, resultText);
			nativeHandle = 0;
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		if (orientationListener != null) {
			orientationListener.enable();
		}
	}

	@Override
	public void onStop() {
		if (orientationListener != null) {
			orientationListener.disable();
		}
		super.onStop();
	}

	/**
	 * Each finish helper sets the result fields for onDestroy to report and then finishes.
	 */
	public void finishWithError(String str) {
		resultPath = null;
		resultMime = null;
		resultCode = RESULT_ERROR;
		resultText = str;
		finish();
	}

	public void finishWithMessage(String str) {
		resultPath = null;
		resultMime = null;
		resultCode = RESULT_MESSAGE;
		resultText = str;
		finish();
	}

	/**
	 * Reports RESULT_DISABLE_ASKMODE with no path.
	 */
	public void cancelCapture() {
		resultPath = null;
		resultMime = null;
		resultCode = RESULT_DISABLE_ASKMODE;
		finish();
	}

	/**
	 * Starts the prepared recorder and restores capture-button clicks, which onClick removed
	 * before setting up the recorder. The chronometer restarts from zero.
	 */
	public void resumeRecording() {
		recording = true;
		mediaRecorder.start();
		captureButton.setOnClickListener(this);
		chronometer.setBase(SystemClock.elapsedRealtime());
		chronometer.start();
	}

	@SuppressLint("RtlHardcoded")
	public final int getGravity(int rotation, int button) {
		switch (button) {
		case 0:
			// right bottom
			switch (rotation) {
			case 180:
				return Gravity.TOP | Gravity.LEFT;
			default:
				return Gravity.BOTTOM | Gravity.RIGHT;
			}
		case 1:
			// left bottom
			switch (rotation) {
			case 180:
				return Gravity.TOP | Gravity.RIGHT;
			case 270:
				return Gravity.TOP | Gravity.LEFT;
			default:
				return Gravity.BOTTOM | Gravity.LEFT;
			}
		case 3:
			// center top
			switch (rotation) {
			case 90:
				return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			case 270:
				return Gravity.LEFT | Gravity.CENTER_VERTICAL;
			case 180:
				return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			default:
				return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			}
		case 4:
			// left top
			switch (rotation) {
			case 90:
				return Gravity.TOP | Gravity.RIGHT;
			case 270:
				return Gravity.BOTTOM | Gravity.LEFT;
			case 180:
				return Gravity.BOTTOM | Gravity.RIGHT;
			default:
				return Gravity.TOP | Gravity.LEFT;
			}
		}

		// center bottom
		return rotation == 180
				? Gravity.TOP | Gravity.CENTER_HORIZONTAL
				: Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

	}

	/**
	 * Maps controlRotation and naturalPortrait to an angle, and rotate picks between two angles
	 * where they differ. Example: controlRotation 0 on a natural-portrait device gives 90 with
	 * rotate and 270 without. An unknown rotation gives 0.
	 */
	public int getRotationAngle(boolean rotate) {
		switch (controlRotation) {
		case 0:
			return naturalPortrait
					? rotate ? 90 : 270
					: 0;
		case 90:
			return naturalPortrait
					? 0
					: rotate ? 270 : 90;
		case 180:
			return naturalPortrait
					? rotate ? 270 : 90
					: 180;
		case 270:
			return naturalPortrait
					? 180
					: rotate ? 90 : 270;
		}
		return 0;
	}

	public final Animation createRotateAnimation(int from, int to, float pivotX, float pivotY) {
		// take the short way between 0 and 270 degrees
		if (from == 0 && to == 270) {
			// Example: 0 to 270 becomes 360 to 270, a 90-degree turn back instead of a 270-degree
			// turn forward.
			from = 360;
		} else if (from == 270 && to == 0) {
			to = 360;
		}
		Animation animation = new RotateAnimation(from, to, pivotX, pivotY);
		// 300 ms, and fill-after keeps the end angle once the animation stops.
		animation.setDuration(300);
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		return animation;
	}

	/**
	 * Only non-portrait devices shift, by 90 degrees wrapped below 360; for example, 270 becomes
	 * 0. Negative input is returned as given.
	 */
	public final int adjustRotation(int rotation) {
		if (!naturalPortrait) {
			rotation += 90;
			while (rotation >= 360) {
				rotation -= 360;
			}
		}
		return rotation;
	}

	/**
	 * Cached after the first success. From API 22, the newer implementation is chosen when its
	 * static isCamera2ApiSupported returns true, otherwise the older one. Both lookups share one
	 * try block, so an exception returns whatever is cached, possibly null, and a later call
	 * retries while it stays null.
	 */
	public static Class<?> getCameraClass() {
		if (cameraClass == null) {
			try {
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)) {
					Class clazz = Class.forName("com.e1c.mobile.CameraNewImpl");
					Method method = clazz.getDeclaredMethod("isCamera2ApiSupported");

					boolean hasCamera2 = (boolean)method.invoke(clazz);
					if (hasCamera2) {
						cameraClass = clazz;
					}
				}
				if (cameraClass == null) {
					cameraClass = Class.forName("com.e1c.mobile.CameraOldImpl");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cameraClass;
	}

	@Keep
	public static int[] getSupportedCameraResolutions(int whichCamera) {
		if (isSpecificDeviceCameraSupported(whichCamera)) {
			DeviceToolsManager.turnFlashlightOff();
			try {
				Class camera = getCameraClass();
				Method method = camera.getDeclaredMethod("getSupportedCameraResolutions", Integer.TYPE);
				return (int[])method.invoke(camera, whichCamera);
			} catch (Exception unused) {
			}
		}
		return null;
	}

	@Keep
	public static boolean isCameraSupported() {
		DeviceToolsManager.turnFlashlightOff();
		try {
			if (Camera.getNumberOfCameras() > 0) {
				return true;
			}
		} catch (Exception unused) {
		}
		return false;
	}

	@Keep
	public static boolean isSpecificDeviceCameraSupported(int whichCamera) {
		if (isCameraSupported()) {
			DeviceToolsManager.turnFlashlightOff();
			try {
				Class camera = getCameraClass();
				Method method = camera.getDeclaredMethod("isSpecificDeviceCameraSupported", Integer.TYPE);
				return (boolean)method.invoke(camera, whichCamera);
			} catch (Exception e) {
			}
		}
		return false;
	}


	/**
	 * Photo options read in onCreate and passed to the controller's init. flashMode 0 means off, 1
	 * means on, and any other value shows the auto icon.
	 */
	public int previewWidth;
	@SuppressWarnings("FieldCanBeLocal")
	public int previewHeight;
	public boolean monochrome;
	public int flashMode;
	public boolean photoStamp;
	public boolean autoRotate;
	/**
	 * Container of the photo or video review screen; non-null means a review is showing.
	 */
	public RotatableFrameLayout previewLayout;
	public MatrixImageView photoView;

	/**
	 * May arrive off the UI thread. capturing is cleared before posting, so a second callback for
	 * the same shot is ignored. The review screen replaces all content in rootLayout, and saving
	 * starts at once so that OK can finish without waiting.
	 */
	public void onPictureTaken(final Bitmap bitmap, final Matrix matrix, final byte[] jpegData) {
		if (capturing) {

			capturing = false;

			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					capturer.pause();

					removeControls();
					rootLayout.removeAllViews();

					previewLayout = new RotatableFrameLayout(CaptureActivity.this);
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					lp.gravity = Gravity.CENTER;

					rootLayout.addView(previewLayout, lp);

					photoView = new MatrixImageView(CaptureActivity.this);
					photoView.setImageBitmap(bitmap);
					// With a matrix, MatrixImageView fits the transformed bitmap; without one, the
					// bitmap keeps its own bounds.
					if (matrix != null) {
						photoView.setScaleType(ImageView.ScaleType.MATRIX);
						photoView.imageMatrix = matrix;
					} else {
						photoView.setAdjustViewBounds(true);
					}
					lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					lp.gravity = Gravity.CENTER;
					previewLayout.addView(photoView, lp);

					addConfirmButton(previewLayout);

					addCloseButton(previewLayout, false);

					// Assigning the field, not calling setRotation, defers the turn to the layout
					// pass that requestLayout triggers.
					previewLayout.rotation = controlRotation;
					previewLayout.requestLayout();

					// Assigned before execute so the identity check in onPostExecute matches this
					// task.
					photoTask = new PhotoSaveTask(capturer, bitmap, matrix, jpegData);
					photoTask.execute();

				}
			});
		}
	}

	/**
	 * Requires flashButton to exist. Any flashMode other than 0 or 1 shows the auto icon.
	 */
	public final void updateFlashIcon() {
		int resId;
		switch (flashMode) {
		case 0:
			resId = R.drawable.camera_flash_off_btn;
			break;
		case 1:
			resId = R.drawable.camera_flash_on_btn;
			break;
		default:
			resId = R.drawable.camera_flash_auto_btn;
			break;
		}
		flashButton.setImageDrawable(AppCompatResources.getDrawable(this, resId));
	}


	/**
	 * Holds a rotation in degrees and applies it about its centre after layout. At 90 or 270,
	 * width and height specs are swapped before measuring. For example, in a 1080x1920 parent,
	 * children are laid out in 1920x1080 and then turned upright. setRotation only stores the
	 * value and asks for layout.
	 */
	public static class RotatableFrameLayout extends FrameLayout {

		public float rotation;

		public RotatableFrameLayout(Context context) {
			super(context);
		}

		@SuppressWarnings("SuspiciousNameCombination")
		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			if (rotation == 90 || rotation == 270) {
				super.onMeasure(heightMeasureSpec, widthMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}

		@SuppressLint("NewApi")
		@Override
		public void setRotation(float rotation) {
			this.rotation = rotation;
			requestLayout();
		}

		@Override
		public void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);

			int px, py;
			px = getWidth() >> 1;
			py = getHeight() >> 1;
			setPivotX(px);
			setPivotY(py);

			super.setRotation(rotation);
		}

	}

	/**
	 * Contract for camera implementations, built by reflection with a no-argument constructor.
	 * init runs once in onCreate, pause and resume follow the lifecycle and review screens, and
	 * release runs in onDestroy.
	 */
	public interface CaptureController {

		void init(CaptureActivity ca, FrameLayout container, int cameraId, int mode, int quality, int previewWidth, int previewHeight, boolean blackWhite, int flashIndex, boolean annotate, boolean autoRotate);

		boolean isReady();

		void pause();

		void resume();

		void release();

		boolean hasFlash();

		void setFlashMode(int value);

		void startRecording(MediaRecorder mediaRecorder);

		void takePicture();

		void switchCamera();

		String savePhoto(Bitmap bitmap, Matrix matrix, byte[] jpegData);

		void configureRecorder(MediaRecorder mr);
	}

	/**
	 * Reused by formatTime. UTC makes a millisecond count read as a duration with no local offset.
	 */
	public Calendar cal = Calendar.getInstance();
	public TimeZone tz = TimeZone.getTimeZone("UTC");

	/**
	 * Negative input is clamped to 0. The pattern gains hours only when the 12-hour HOUR field is
	 * nonzero. Example: 75000 gives "01:15"; 3725000 gives HOUR 1 and "01:02:05".
	 */
	public final String formatTime(long ms) {
		SimpleDateFormat sdf;

		if (ms < 0) {
			ms = 0;
		}
		Date date = new Date(ms);
		cal.setTimeZone(tz);
		cal.setTime(date);
		sdf = new SimpleDateFormat(cal.get(Calendar.HOUR) != 0 ? "HH:mm:ss" : "mm:ss");
		sdf.setTimeZone(tz);

		return sdf.format(date);
	}

	/**
	 * Detaches each listener before removing the view and nulls the field, so the add methods
	 * rebuild from scratch. The chronometer is removed only in video mode, because in audio mode
	 * it belongs to the central layout.
	 */
	public final void removeControls() {
		if (closeButton != null) {
			closeButton.setOnClickListener(null);
			rootLayout.removeView(closeButton);
			closeButton = null;
		}
		if (captureButton != null) {
			captureButton.setOnClickListener(null);
			rootLayout.removeView(captureButton);
			captureButton = null;
		}
		if (switchButton != null) {
			switchButton.setOnClickListener(null);
			rootLayout.removeView(switchButton);
			switchButton = null;
		}
		if (flashButton != null) {
			flashButton.setOnClickListener(null);
			rootLayout.removeView(flashButton);
			flashButton = null;
		}
		if (mode == MODE_VIDEO) {
			if (chronometer != null) {
				chronometer.stop();
				rootLayout.removeView(chronometer);
				chronometer = null;
			}
		}
	}

	/**
	 * Shows a bitmap through imageMatrix, fitted and centred. The image centre is moved to the
	 * origin, imageMatrix is applied, the result is scaled to fit, and it is moved to the view
	 * centre. Example: a 4000x3000 image turned 90 degrees maps to 3000x4000; in a 1080x1920 view
	 * the ratio is min(0.36, 0.48) = 0.36.
	 */
	public static class MatrixImageView extends AppCompatImageView {

		public RectF srcRect = new RectF();
		public RectF dstRect = new RectF();
		public Matrix imageMatrix;
		public Matrix drawMatrix = new Matrix();

		public MatrixImageView(Context context) {
			//noinspection ConstantConditions
			super(context, null);
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

			if (imageMatrix != null) {
				float viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
				float viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);

				@SuppressWarnings("ConstantConditions") float w = getDrawable().getIntrinsicWidth();
				float h = getDrawable().getIntrinsicHeight();
				drawMatrix.set(imageMatrix);
				drawMatrix.preTranslate(-w / 2.0f, -h / 2.0f);
				srcRect.set(0, 0, w, h);
				// Only the width and height of the mapped box are used, so any translation in
				// imageMatrix does not change the ratio.
				imageMatrix.mapRect(dstRect, srcRect);
				float ratio = Math.min(viewWidth / dstRect.width(), viewHeight / dstRect.height());
				drawMatrix.postScale(ratio, ratio);
				drawMatrix.postTranslate(viewWidth / 2.0f, viewHeight / 2.0f);
				setImageMatrix(drawMatrix);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Measures to the largest box with the video's aspect ratio that fits the spec, and to zero
	 * until both dimensions are known. Example: 1280x720 in 1080x1920 gives ratio min(0.84375,
	 * 2.67), so 1080x607.
	 */
	public static class AspectTextureView extends TextureView {

		public int videoWidth;
		public int videoHeight;

		public AspectTextureView(Context context) {
			super(context);
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			if (videoWidth > 0 && videoHeight > 0) {
				int viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
				int viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);
				float ratio = Math.min(viewWidth / (float) videoWidth, viewHeight / (float) videoHeight);
				setMeasuredDimension((int) (videoWidth * ratio), (int) (videoHeight * ratio));

			} else {
				setMeasuredDimension(0, 0);
			}
		}

	}

	/**
	 * Ends the audio recording through resetCapture. With listening disabled, it finishes at once
	 * using the path set when recording started; mime is mp4 for format 0 and wav otherwise.
	 * Otherwise it builds the review screen, prepares the player synchronously and starts the 50
	 * ms progress updater. With no path, handleBack returns to the record screen; that works
	 * because resetCapture has already nulled captureButton.
	 */
	public final void openAudioPlayback() {

		// The screen was kept on only while recording.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		resetCapture();

		if (disableListening) {
			resultMime = audioFormat == 0 ? "audio/mp4" : "audio/wav";
			resultCode = RESULT_SUCCEED;
			finish();
		} else {

			if (resultPath != null) {

				int margin = Utils.dpToPx(this, 10);
				seekPosition = 0;

				playButton = new ImageButton(this);
				playButton.setBackgroundResource(R.drawable.round_btn_back);
				playButton.setOnClickListener(this);

				int size = Utils.dpToPx(this, 96);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
				lp.gravity = Gravity.CENTER;
				rootLayout.addView(playButton, lp);

				addConfirmButton(rootLayout);
				addCloseButton(rootLayout, false);

				elapsedText = new TextView(this);
				elapsedText.setTextSize(20);
				elapsedText.setText("00:00");
				elapsedText.setTextColor(Color.BLACK);
				lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
				lp.leftMargin = lp.rightMargin = margin * 3;
				lp.bottomMargin = Utils.dpToPx(this, 100);
				rootLayout.addView(elapsedText, lp);

				durationText = new TextView(this);
				durationText.setTextSize(20);
				durationText.setTextColor(Color.BLACK);
				lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
				lp.leftMargin = lp.rightMargin = margin * 3;
				lp.bottomMargin = Utils.dpToPx(this, 100);
				rootLayout.addView(durationText, lp);

				seekBar = new SeekBar(this);
				seekBar.setOnSeekBarChangeListener(new AudioSeekListener(this));
				lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
				lp.leftMargin = lp.rightMargin = margin;
				lp.bottomMargin = Utils.dpToPx(this, 88);
				rootLayout.addView(seekBar, lp);

				// Needs playButton and micIcon, both created before this point.
				resetPlayback();
				mediaPlayer = new MediaPlayer();
				try {

					mediaPlayer.setDataSource(resultPath);
					mediaPlayer.setOnPreparedListener(new PlayerPreparedListener(this));
					// Prepared synchronously. An IOException is only printed, and the progress
					// updater is still posted.
					mediaPlayer.prepare();

				} catch (IOException e) {
					e.printStackTrace();
				}

				handler = new Handler();
				handler.postDelayed(new ProgressUpdater(this), 50);
			} else {
				handleBack();
			}
		}
	}

	public final void resetPlayback() {
		playing = false;
		micIcon.setImageResource(R.drawable.speaker_off);
		playButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.play_start));
	}

	public long seekPosition;

	/**
	 * okButton and closeButton are children of previewLayout, so clearing it removes them, and
	 * only the fields need nulling.
	 */
	public final void closePreview() {
		if (previewLayout != null) {
			previewLayout.removeAllViews();
			photoView = null;
			okButton = null;
			closeButton = null;
			rootLayout.removeView(previewLayout);
			previewLayout = null;
		}
	}

	/**
	 * Returns true when back was used to leave a review screen for live capture, and false when
	 * the caller should cancel. In audio mode, a null captureButton marks the review. In video
	 * mode, !capturing marks the review. In photo mode, it also requires no progress bar, so back
	 * is ignored while OK waits for the save.
	 */
	public final boolean handleBack() {
		switch (mode) {
		case MODE_RECORD:
			if (captureButton == null) {
				releasePlayer();
				addCloseButton(rootLayout, false);
				addCaptureButton();
				// resetCapture hid the chronometer, so it is shown again from 00:00.
				chronometer.setBase(SystemClock.elapsedRealtime());
				chronometer.setVisibility(View.VISIBLE);
				micIcon.setImageResource(R.drawable.microphone_off);
				return true;
			}
			break;
		case MODE_VIDEO:
			if (!capturing) {
				stopPreview();
				addTimer();
				capturer.resume();
				capturing = true;
				return true;
			}
			break;
		case MODE_PHOTO:
		default:
			if (!capturing && progressBar == null) {
				closePreview();
				capturer.resume();
				capturing = true;
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Tears down the video review. The player is stopped before release, and pending handler tasks
	 * are dropped first.
	 */
	public final void stopPreview() {

		playing = false;

		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if (previewLayout != null) {
			previewLayout.removeAllViews();
			okButton = null;
			closeButton = null;
			seekBar = null;
			elapsedText = null;
			durationText = null;
			playButton = null;
			rootLayout.removeView(previewLayout);
			previewLayout = null;
		}
	}

	/**
	 * Ends an audio recording. It removes controls, cancels the blink timer, hides the chronometer
	 * and stops the native recording. It expects chronometer to exist, as it does in audio mode.
	 */
	public final void resetCapture() {
		removeControls();
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		chronometer.stop();
		chronometer.setVisibility(View.GONE);
		recording = false;
		final MultimediaToolsImpl impl = NativeGetMultimediaToolsImpl(nativeHandle);
		if (impl != null) {
			impl.stopAudioRecording(false);
		}
	}

	/**
	 * Stops and frees the video recorder. A RuntimeException from stop, which MediaRecorder throws
	 * when no valid data was written, drops resultPath; onClick then returns to live capture
	 * instead of showing a review.
	 */
	public final void releaseRecorder() {
		if (mediaRecorder != null) {
			if (recording) {
				try {
					mediaRecorder.stop();
				} catch (RuntimeException unused) {
					resultPath = null;
				}
				recording = false;
			}
			if (recorderStarted) {
				mediaRecorder.reset();
				recorderStarted = false;
			}
			mediaRecorder.release();
			mediaRecorder = null;
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == closeButton) {
			onBackPressed();
			return;
		}

		switch (mode) {
		case MODE_PHOTO:
			if (capturing) {
				if (capturer.isReady()) {
					// Controls go before takePicture, so a second tap cannot start another shot;
					// onPictureTaken then builds the review.
					removeControls();
					capturer.takePicture();
				}
			} else if (view == okButton) {
				// If saving is still running, a spinner appears and the window stops taking
				// touches until onPostExecute finishes. Otherwise the path is already stored and
				// the activity finishes now.
				if (photoTask != null) {

					progressBar = new ProgressBar(this);
					progressBar.setIndeterminate(true);
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER;
					rootLayout.addView(progressBar, lp);

					getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
					progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
				} else {
					closePreview();
					resultMime = "image/jpeg";
					resultCode = RESULT_SUCCEED;
					finish();
				}
			}
			break;
		case MODE_RECORD:
			if (view == captureButton) {
				if (recording) {
					openAudioPlayback();
				} else {
					startAudioCapture();
				}
			} else if (view == playButton) {
				// On pause, elapsed wall time is added to seekPosition and capped at the duration.
				// Example: seekPosition 2000 after 1500 ms of play gives 3500.
				if (playing && mediaPlayer.isPlaying()) {
					if (mediaPlayer != null) {
						long now = System.currentTimeMillis();
						seekPosition += now - playStartTime;
						seekPosition = Math.min(seekPosition, mediaPlayer.getDuration());
						elapsedText.setText(formatTime(seekPosition));
						seekBar.setProgress((int) seekPosition);
						playStartTime = now;
						mediaPlayer.pause();
						resetPlayback();
					}
				} else if (mediaPlayer != null) {
					mediaPlayer.start();
					playStartTime = System.currentTimeMillis();
					playing = true;
					micIcon.setImageResource(R.drawable.speaker_on);
					playButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.play_pause));
				}
			} else if (view == okButton) {
				// Confirms the recording with a mime chosen by format: 0 gives mp4, anything else
				// wav.
				releasePlayer();
				resultMime = audioFormat == 0 ? "audio/mp4" : "audio/wav";
				resultCode = RESULT_SUCCEED;
				finish();
			}
			break;
		case MODE_VIDEO:
			if (capturing) {
				// The first tap sets up and starts the recorder; the next tap, while recording,
				// stops it and builds the review.
				if (view == captureButton && capturer.isReady()) {
					if (recording) {
						capturing = false;
						removeControls();
						// The recorder is released first because releaseRecorder may clear
						// resultPath, which decides between review and return to capture.
						releaseRecorder();
						capturer.pause();

						// All live-preview views go; the review lives in a new previewLayout.
						rootLayout.removeAllViews();

						if (resultPath != null) {
							seekPosition = 0;

							previewLayout = new RotatableFrameLayout(this);
							FrameLayout.LayoutParams relativeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT);
							relativeParams.gravity = Gravity.CENTER;
							rootLayout.addView(previewLayout, relativeParams);

							playButton = new ImageButton(this);
							playButton.setBackgroundResource(R.drawable.round_btn_back);
							playButton.setOnClickListener(this);

							int size = Utils.dpToPx(this, 96);
							FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(size, size);
							lp2.gravity = Gravity.CENTER;
							previewLayout.addView(playButton, lp2);

							addConfirmButton(previewLayout);
							addCloseButton(previewLayout, false);

							int margin = Utils.dpToPx(this, 10);
							elapsedText = new TextView(this);
							elapsedText.setTextSize(20);
							elapsedText.setText("00:00");
							elapsedText.setTextColor(Color.WHITE);
							lp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
							lp2.gravity = Gravity.LEFT | Gravity.BOTTOM;
							lp2.leftMargin = lp2.rightMargin = margin * 3;
							lp2.bottomMargin = Utils.dpToPx(this, 108);
							previewLayout.addView(elapsedText, lp2);
							durationText = new TextView(this);
							durationText.setTextSize(20);
							durationText.setTextColor(Color.WHITE);
							lp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
							lp2.gravity = Gravity.RIGHT | Gravity.BOTTOM;
							lp2.leftMargin = lp2.rightMargin = margin * 3;
							lp2.bottomMargin = Utils.dpToPx(this, 108);
							previewLayout.addView(durationText, lp2);
							seekBar = new SeekBar(this);
							seekBar.setOnSeekBarChangeListener(new VideoSeekListener(this));
							lp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							lp2.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
							lp2.leftMargin = lp2.rightMargin = margin;
							lp2.bottomMargin = Utils.dpToPx(this, 96);
							previewLayout.addView(seekBar, lp2);

							// Must follow the play button's creation above.
							resetPlayButton();

							AspectTextureView videoView = new AspectTextureView(this);
							videoView.setOnClickListener(new PreviewClickListener(this));
							videoView.setSurfaceTextureListener(new PreviewSurfaceListener(this, videoView));
							lp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT);
							lp2.gravity = Gravity.CENTER;
							// Index 0 puts the video under the buttons and labels.
							previewLayout.addView(videoView, 0, lp2);

							handler = new Handler();
							handler.postDelayed(new PreviewDelayTask(this), 50);

							// Turned to match the controls, as in the photo review.
							previewLayout.rotation = controlRotation;
							previewLayout.requestLayout();

						} else {
							handleBack();
						}
					} else {
						try {
							// Clicks are blocked until the recorder starts; resumeRecording sets the
							// listener again.
							captureButton.setOnClickListener(null);
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

							// The order matters: the controller configures the recorder, then the
							// output file is set, then prepare runs, then the controller starts
							// recording. recorderStarted is set after prepare so releaseRecorder
							// resets it.
							mediaRecorder = new MediaRecorder();

							capturer.configureRecorder(mediaRecorder);

							// createTimestampedFile may return null, in which case a null path
							// reaches setOutputFile.
							File file = Utils.createTimestampedFile(videoDir, ".mp4");
							resultPath = file != null ? file.getAbsolutePath() : null;

							mediaRecorder.setOutputFile(resultPath);

							mediaRecorder.prepare();
							recorderStarted = true;

							capturer.startRecording(mediaRecorder);
						} catch (Exception e) {
							// On failure, clicks are restored and the recorder is freed; break
							// keeps the live-capture screen.
							e.printStackTrace();
							captureButton.setOnClickListener(this);
							releaseRecorder();
							break;
						}

						// The camera can no longer be switched once recording has begun.
						if (switchButton != null) {
							rootLayout.removeView(switchButton);
							switchButton = null;
						}
						captureButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.record_stop));
						captureButton.setColorFilter(Color.RED);
					}
				}
			} else if (view == playButton) {
				// Same pause arithmetic as audio. While playing, the play button fades out after
				// 0.5 s over 1 s.
				if (playing && mediaPlayer.isPlaying()) {
					if (mediaPlayer != null) {
						long now = System.currentTimeMillis();
						seekPosition += now - playStartTime;
						seekPosition = Math.min(seekPosition, mediaPlayer.getDuration());
						elapsedText.setText(formatTime(seekPosition));
						seekBar.setProgress((int) seekPosition);
						playStartTime = now;
						mediaPlayer.pause();
						resetPlayButton();
					}
				} else if (mediaPlayer != null) {
					mediaPlayer.start();
					playStartTime = System.currentTimeMillis();
					playing = true;
					playButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.play_pause));
					Animation animation = new AlphaAnimation(1, 0);
					animation.setStartOffset(500);
					animation.setDuration(1000);
					animation.setFillAfter(true);
					playButton.setAnimation(animation);
				}
			} else if (view == okButton) {
				// Stops and frees the player before finishing with video/mp4.
				stopPreview();
				resultMime = "video/mp4";
				resultCode = RESULT_SUCCEED;
				finish();
			}
			break;
		}
	}

	/**
	 * Clears the fade so the button shows again when playback stops.
	 */
	public final void resetPlayButton() {
		playing = false;
		playButton.setAnimation(null);
		playButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.play_start));
	}

	/**
	 * A green 64dp button at bottom-end; END follows layout direction, unlike the LEFT and RIGHT
	 * gravities used elsewhere.
	 */
	public final void addConfirmButton(FrameLayout layout) {
		okButton = new ImageButton(this);
		okButton.setBackgroundResource(R.drawable.round_btn_back_green);
		okButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.btn_ok));
		okButton.setOnClickListener(this);
		final int size = Utils.dpToPx(this, 64);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
		final int margin = Utils.dpToPx(this, 10);
		lp.setMargins(margin, margin, margin, margin);
		lp.gravity = Gravity.BOTTOM | Gravity.END;
		layout.addView(okButton, lp);
	}

	/**
	 * Created once for video mode and placed with gravity code 3, which is top-centre at rotation
	 * 0; it is not started here.
	 */
	public final void addTimer() {
		if (chronometer == null) {
			chronometer = new Chronometer(this);
			chronometer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			chronometer.setTextColor(Color.WHITE);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity = getGravity(controlRotation, 3);
			rootLayout.addView(chronometer, lp);
		}
	}

	/**
	 * A native result of 0 means recording started. Any other value is reported as resultCode
	 * as-is after stopping the native recording, and the activity finishes. Missing tools report
	 * RESULT_ALREADY_BUSY.
	 */
	public final void startAudioCapture() {

		MultimediaToolsImpl impl = NativeGetMultimediaToolsImpl(nativeHandle);

		if (impl != null) {

			int res = impl.startAudioRecording(audioPath, audioFormat, audioStereo, audioSampleRate, audioBitRate, false);

			if (res == 0) {

				resultPath = audioPath;
				recorderStarted = true;
				recording = true;

				captureButton.setOnClickListener(this);

				micIcon.setImageResource(R.drawable.microphone_on);
				captureButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.record_stop));
				captureButton.setColorFilter(0xFFA62720);

				// The timer runs off the UI thread every 500 ms after a 500 ms delay, posting each
				// tick to the UI thread with an alternating flag.
				timer = new Timer();
				TimerTask timerTask = new TimerTask() {
					// Flips on every tick, so the first tick passes true.
					public boolean on;

					@Override
					public void run() {
						runOnUiThread(new TimerTickRunnable(CaptureActivity.this, on = !on));
					}
				};
				timer.schedule(timerTask, 500, 500);

				chronometer.setBase(SystemClock.elapsedRealtime());
				chronometer.start();

				// Keeps the display awake for as long as recording runs; openAudioPlayback clears
				// it.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				return;
			}

			impl.stopAudioRecording(false);
			resultPath = null;
			resultMime = null;
			resultCode = res;
		} else {
			resultPath = null;
			resultMime = null;
			resultCode = RESULT_ALREADY_BUSY;
		}

		finish();
	}
}
