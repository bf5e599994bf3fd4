/*
 * Mirrors the screen through MediaProjection into a small virtual display and passes each frame to
 * processImage for face tracking. The first face found is turned into LEFT, RIGHT or STOP commands
 * sent through MyApp, based on how far its centre sits from the frame centre. The connection state
 * from MyApp sets the live button, the tips and the device dialog. Picking an installed app in
 * that dialog requests capture if needed and then launches the app. A non-null projection means
 * capture was granted and a non-null virtualDisplay means frames are flowing; stopLive tears down
 * both. Each resume rechecks overlay permission and Bluetooth readiness.
 */
package com.fenvara.live360;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.location.LocationManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageReader.OnImageAvailableListener;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Observer;

import com.fenvara.intellitrack.R;
import com.fenvara.live360.util.AppLauncher;
import com.fenvara.live360.util.Logger;
import com.blankj.utilcode.util.ScreenUtils;
import com.fenvara.live360.widget.LiveAppDialog;
import com.fenvara.module.widget.BleDevStateView;

import java.util.List;

import sdk.common.core.check.BleChecker;
import sdk.common.core.check.BleError;
import sdk.common.core.check.impl.BleCheckerImpl;
import sdk.common.core.stats.FrameRateCounter;
import trackingsoft.tracking.TrackedFace;

@Deprecated
public class MainActivity extends FaceTrackingActivity {

	/**
	 * Sent with the capture intent and matched in onActivityResult; any other request code is
	 * logged and ignored there.
	 */
	private static final int REQUEST_PROJECTION = 1000;
	private static final int REQUEST_ACCESS_COARSE_LOCATION = 2145;

	private MediaProjectionManager projectionManager;
	private MediaProjection projection;
	private ImageReader imageReader;
	/**
	 * Width and height of the mirror display and its ImageReader, set once in onCreate from the
	 * screen size.
	 */
	private int width;
	private int height;
	private int densityDpi;
	private VirtualDisplay virtualDisplay;
	private Handler handler;
	private Button startButton, stopButton, checkButton;

	/**
	 * Runs when the system ends the projection. The field is cleared before stopLive so that
	 * stopLive's call to stopProjection does nothing and does not stop the same projection again.
	 */
	private class ProjectionCallback extends MediaProjection.Callback {

		@Override
		public void onStop() {
			projection = null;
			stopLive();
			frameRateCounter.stop();
		}
	}

	private ProjectionCallback projectionCallback;

	@SuppressLint("DefaultLocale")
	private VirtualDisplay createMirrorDisplay() {

		// The reader holds at most two images, so each acquired image has to be closed before new
		// frames can be delivered.
		imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
		OnImageAvailableListener availableListener = new OnImageAvailableListener() {

			@Override
			public void onImageAvailable(ImageReader reader) {

				Image image = null;
				try {
					// acquireLatestImage drops any older queued frame, so a slow processImage
					// skips frames instead of falling behind.
					image = reader.acquireLatestImage();
					if (image != null) {
						processImage(image);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closing in finally frees the buffer even when processImage throws; without
					// it the reader would run out of its two slots and stop delivering.
					if (image != null) {

						image.close();
					}
				}
				// The frame is counted even when no image was acquired or processing failed.
				frameRateCounter.onFrame();
				Logger.log("frameRate=" + frameRateCounter.getFrameRate());
			}
		}; // 结束匿名类

		// Callbacks run on the handler built on the background looper thread started in onCreate,
		// not on the main thread.
		imageReader.setOnImageAvailableListener(availableListener, handler);
		return projection.createVirtualDisplay("MainActivity", width, height, densityDpi,
				DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, imageReader.getSurface(), null, null);
	}

	private void startCapture() {

		virtualDisplay = createMirrorDisplay();
		frameRateCounter.start();
	}

	/**
	 * The callback is unregistered before stop so that ProjectionCallback.onStop does not run
	 * stopLive again during this teardown.
	 */
	private void stopProjection() {
		if (projection != null) {
			projection.unregisterCallback(projectionCallback);
			projection.stop();
			projection = null;
		}
	}

	private Button liveButton;
	private ImageView icon;
	private BleDevStateView bleStateView;
	private LinearLayout tipsContent;
	private LiveAppDialog deviceDialog;
	/**
	 * App chosen while capture was not yet granted; it is launched in onActivityResult once the
	 * projection exists.
	 */
	private LiveAppDialog.AppItem pendingApp;
	private FrameRateCounter frameRateCounter;

	private void showDeviceDialog() {

		// Only one dialog is shown at a time; the dismiss listener clears the field, so a later
		// CONNECTED event can show it again.
		if (deviceDialog != null) {
			return;
		}
		LiveAppDialog dialog = new LiveAppDialog(this);
		dialog.setListener(new LiveAppDialog.LiveAppListener() {
			@Override public void onStartCameraClicked(LiveAppDialog dialog) { }
			@Override public void onCameraSwitchClicked(LiveAppDialog dialog) { }
			@Override public void onBlackLightChanged(int lightLevel, boolean isCheckedRed) { }
			@Override public void onYellowLightChanged(int lightLevel, boolean isCheckedGreen) { }
			@Override
			public void onItemLiveClicked(LiveAppDialog.AppItem item) {
				if (!AppLauncher.isAppInstalled(MainActivity.this, item.getPackageName())) {
					String title = item.getTitle();
					String tip_please_down_app = getResources().getString(R.string.please_down_app, title);
					Toast.makeText(MainActivity.this, tip_please_down_app, Toast.LENGTH_SHORT).show();
					if (deviceDialog != null) {
						deviceDialog.dismiss();
						deviceDialog = null;
					}
					AppLauncher.openLink(MainActivity.this, item.getUrl());
				} else {
					if (deviceDialog != null) {
						deviceDialog.dismiss();
						deviceDialog = null;
					}
					// Without a projection, capture is requested first and the launch is deferred;
					// setting pendingApp after the request still works because the result arrives
					// later.
					if (projection == null) {
						requestScreenCapture();
						pendingApp = item;
					} else {
						AppLauncher.launchApp(MainActivity.this, item.getPackageName());
						// With capture already running, the app is launched and this task moves to
						// the back so the launched app stays in front.
						MainActivity.this.moveTaskToBack(true);
					}
				}
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface dialog) { deviceDialog = null; }
		});
		dialog.show();
		deviceDialog = dialog;
	}

	/**
	 * Registered with observeForever, so it stops live capture on SEARCHING even while the
	 * activity is not started; it is removed in onDestroy.
	 */
	private Observer<BleDevStateView.ConnectionState> stateObserver = new Observer<BleDevStateView.ConnectionState>() {
		@Override public void onChanged(BleDevStateView.ConnectionState state) {
			if (state == BleDevStateView.ConnectionState.SEARCHING) {
				stopLive();
			}
		}
	};

	@Override protected void initViews() { }

	@Override protected int getLayoutId() { return R.layout.activity_main; }

	@Override
	protected void onFacesDetected(Bitmap bitmap, int width, int height, List<TrackedFace> faces, int facePose) {

		Logger.log("frameRate faceActions=" + faces.size());
		if (!faces.isEmpty()) {
			TrackedFace face = faces.get(0);
			bitmap.recycle();
			int x1 = face.left;
			int x2 = face.right;
			if (facePose == 2 || facePose == 3){ // rotated frame: the horizontal extent is the height
				width = height;
			}
			// Example: width 324, face left 100 and right 140 give faceCenter 120, screenCenter
			// 162 and offset (162-120)/324 ≈ 0.13, so the face lies left of centre.
			int faceCenter = (x1 + x2) / 2;
			int screenCenter = width/2;

			float offset = (float)(screenCenter - faceCenter) / width;

			// The dead zone is a fraction of the frame width: 5% in portrait and 1% in landscape.
			// An offset inside it stops the motion instead of turning.
			float deadZone;
			if (isVertical()) {
				deadZone = 0.05f;
			} else {
				deadZone = 0.01f;
			}

			boolean faceOnLeft = offset > 0;

			boolean left;
			if (facePose == 2 || facePose == 3) { // rotated frame: direction is mirrored
				left = !faceOnLeft;
			} else {
				left = faceOnLeft;
			}
			String tip;
			offset = Math.abs(offset);
			// With the example offset 0.13 and a portrait dead zone of 0.05, a turn command is
			// sent.
			if (offset > deadZone) {

				sendTurnCommand(width, x2 - x1, offset, deadZone, left, true);
				tip = "turn left or right";
			} else if (offset <= deadZone) {

				sendStopCommand();

				tip = "turn stop";
			} else {
				return ;
			}
			Logger.log(tip);
		} else {
			// When no face is found, a stop is sent so the device does not keep turning.
			sendStopCommand();
		}
	}

	private void sendStopCommand() {
		Log.i("cmd", "sendBleStopCommand: stop");
		MyApp.getInstance().sendCommand(MyApp.Motion.STOP, 0);
	}

	private void sendTurnCommand(int maxWidth, int faceWidth, float offset, float deadZone, boolean isLeft,
								 boolean keepDirection) {

		// When keepDirection is true the direction passes through unchanged; when it is false the
		// direction is flipped.
		isLeft = keepDirection ? isLeft : !isLeft;
		int levelCount = MyApp.getInstance().getLevelCount();
		// Offsets of 0.25 or more give level 0. Smaller offsets scale from levelCount just outside
		// the dead zone down toward 0. Example: levelCount 10, deadZone 0.05 and offset 0.15 give
		// round(10 - 10*0.10/0.20) = 5.
		int level = offset >= 0.25f ? 0
							: Math.round(levelCount - levelCount * (offset - deadZone) / (0.25f - deadZone));
		Logger.log("level=" + level);
		MyApp.Motion motion = isLeft ? MyApp.Motion.LEFT : MyApp.Motion.RIGHT;
		MyApp.getInstance().sendCommand(motion, level);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_PROJECTION) {
			Log.e("MainActivity", "Unknown request code: " + requestCode);
			return;
		}
		// A refused or cancelled request leaves projection null, so the live button keeps its
		// start label.
		if (resultCode != RESULT_OK) {
			Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
			return;
		}
		projectionCallback = new ProjectionCallback();
		projection = projectionManager.getMediaProjection(resultCode, data);
		// The callback must be registered before capture starts so that a system-side stop still
		// tears down the display and reader.
		projection.registerCallback(projectionCallback, null);
		startCapture();
		// False selects the stop label, because capture is now running.
		updateLiveButton(false);
		if (pendingApp != null) {
			AppLauncher.launchApp(this, pendingApp.getPackageName());
			pendingApp = null;
		}  else {
			Toast.makeText(this, "Error: 2107", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

		// Gives the ImageReader callbacks a looper thread of their own. The handler field is
		// assigned on that thread once it runs, and onDestroy quits the looper.
		Thread t = new Thread() {

			@Override
			public void run() {

				Looper.prepare();
				handler = new Handler();
				Looper.loop();
			} // 结束 run 方法

			;
		};

		t.start();

		int screenWidth = ScreenUtils.getScreenWidth();
		int screenHeight = ScreenUtils.getScreenHeight();

		// The mirror width is fixed at 324 and the height keeps the screen's aspect ratio, rounded
		// down to an even number. Example: a 648x1402 screen gives proportion 2.0 and height 701,
		// lowered to 700.
		width = 324;
		float proportion = (float) screenWidth / width;
		height = (int) (screenHeight / proportion);
		if (height % 2 != 0) {
			height = height - 1;
		}

		Logger.log("show width=" + width + ",height=" + height);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		densityDpi = metrics.densityDpi;
		densityDpi = DisplayMetrics.DENSITY_LOW;

		frameRateCounter = new FrameRateCounter();

		startButton = findViewById(R.id.btn_start);
		stopButton = findViewById(R.id.btn_stop);
		checkButton = findViewById(R.id.btn_check);
		icon = findViewById(R.id.icon);
		bleStateView = findViewById(R.id.view_ble_dev_state);
		liveButton = findViewById(R.id.btn_live);
		tipsContent = findViewById(R.id.ll_tips_content);

		// This observer is tied to the activity lifecycle. It updates the state view and shows the
		// live button, the tips and the device dialog only while connected.
		MyApp.getInstance().getConnectionState().observe(this, new Observer<BleDevStateView.ConnectionState>() {
			@Override
			public void onChanged(BleDevStateView.ConnectionState connectionState) {
				bleStateView.setState(connectionState);
				if (connectionState == BleDevStateView.ConnectionState.CONNECTED) {
					liveButton.setVisibility(View.VISIBLE);
					tipsContent.setVisibility(View.VISIBLE);
					showDeviceDialog();
				} else {
					liveButton.setVisibility(View.INVISIBLE);
					tipsContent.setVisibility(View.INVISIBLE);
				}
			}
		});
		MyApp.getInstance().getConnectionState().observeForever(stateObserver);

		startButton.setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View v) {
				requestScreenCapture();
			}



		});

		stopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				stopLive();
			}
		});

		checkButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				checkOverlayPermission();
			}
		});


		icon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		// One button toggles live mode: a running projection is stopped; otherwise the device
		// dialog opens, and a capture request follows from there.
		liveButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (projection != null) {
					stopLive();
					updateLiveButton(true);
				} else {
					showDeviceDialog();
				}
			}
		});

		bleChecker = new BleCheckerImpl(this, BluetoothAdapter.getDefaultAdapter(),
				(LocationManager) getSystemService(LOCATION_SERVICE));

		updateLiveButton(true);
	}

	/**
	 * stopLive releases the projection only when a display exists, so stopProjection is also
	 * called for a projection granted without a display.
	 */
	@Override public void onDestroy() {
		super.onDestroy();
		stopLive();
		stopProjection();
		if (handler != null) {
			handler.getLooper().quitSafely();
		}
		MyApp.getInstance().getConnectionState().removeObserver(stateObserver);
		if (deviceDialog != null) {
			deviceDialog.dismiss();
		}
	}

	private void updateLiveButton(boolean start) {
		liveButton.setText(start ? R.string.start_live : R.string.stop_live);
	}

	private void requestScreenCapture() {
		startActivityForResult(projectionManager.createScreenCaptureIntent(),
				REQUEST_PROJECTION);
	}

	private void stopLive() {
		VirtualDisplay display = this.virtualDisplay;
		// This only acts when a virtual display has been created, and clears it with its reader.
		if (display != null) {
			// The display is released before its reader is closed, so nothing writes into the
			// closed reader's surface.
			display.release();
			virtualDisplay = null;
			imageReader.close();
			frameRateCounter.stop();
			stopProjection();
			updateLiveButton(true);
		}
	}

	private boolean checkOverlayPermission() {
		int sdkInt = android.os.Build.VERSION.SDK_INT;

		// Below API 25, or when overlays are already allowed, it returns true without prompting.
		if (sdkInt >= android.os.Build.VERSION_CODES.N_MR1 && !Settings.canDrawOverlays(this)) {
			new AlertDialog.Builder(this).setMessage("dialog_enable_overlay_window_msg")
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override public void onClick(DialogInterface dialog, int which) {
									Intent overlaySettings = new Intent(
											Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
									overlaySettings.setData(Uri.parse("package:" + getPackageName()));
									startActivity(overlaySettings);
									dialog.dismiss();
								}
							}).setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) { }
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {} }).create().show();
			// Marks the prompt so that the next onResume, usually on return from the settings
			// screen, reports whether the permission is still missing.
			overlayPermissionPending = true;
			return false;
		}

		return true;
	}

	protected void recheckOverlayPermission() {
		int sdkInt = android.os.Build.VERSION.SDK_INT;
		// The flag is cleared after a single check, so the toast appears at most once per prompt.
		if (overlayPermissionPending) {
			if (sdkInt < Build.VERSION_CODES.N_MR1 || !Settings.canDrawOverlays(this)) {
				Toast.makeText(this, "Please grant Overlays permission!", Toast.LENGTH_SHORT).show();
			}
			overlayPermissionPending = false;
		}
		if (sdkInt >= Build.VERSION_CODES.N_MR1) {
			boolean canOverlay = Settings.canDrawOverlays(this);
		}
	}

	private boolean overlayPermissionPending = false;

	@Override protected void onResume() {
		super.onResume();
		recheckOverlayPermission();
		// Checked on every resume, so the Bluetooth, GPS and permission prompts are raised when
		// the activity first comes to the foreground.
		handleBleErrors();
	}

	private BleChecker bleChecker;

	/** Set once the prompts are issued: each pauses the activity, and the resume after it must not ask again. */
	private boolean bleErrorsAsked = false;

	private void handleBleErrors() {
		// Errors are checked on every resume until they are first reported, and each reported
		// error triggers its own prompt.
		if (!bleErrorsAsked && !bleChecker.isReady()) {
			bleErrorsAsked = true;
			List<BleError> errors = bleChecker.getErrors();
			for (BleError bleError : errors) {
				askBleEnabled(bleError);
			}
		}
	}

	private void askBleEnabled(BleError bleError) {

		// Each error opens its own system prompt. Errors with no case here are only shown in a
		// long toast.
		switch (bleError) {
			case ERROR_BLUETOOTH_DISABLE:
				bleChecker.requestEnableBluetooth();
				break;
			case ERROR_GPS_DISABLE:
				bleChecker.openGpsSettings(this);
				break;
			case ERROR_NOT_LOCATION_PERMISSION:
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
						REQUEST_ACCESS_COARSE_LOCATION
				);
				break;
			default:
				Toast.makeText(this, "Not handle bleWorkerError=" + bleError, Toast.LENGTH_LONG).show();
		}
	}
}
