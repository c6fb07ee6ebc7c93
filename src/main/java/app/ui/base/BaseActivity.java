/*
 * Base activity that blocks touches, clicks and the back key behind a clickable flag. It also
 * turns device tilt into a snapped screen rotation and runs the runtime permission flow with a
 * custom dialog. The flag is cleared in onCreate, in finish and on each activity launch, and set
 * again when the window regains focus, so input between screens is dropped. An
 * OrientationEventListener, enabled in onResume and disabled in onPause, snaps angles to quarter
 * turns and posts them after a delay; the rotation callback derives a continuous view angle and
 * passes it to the onRotationApplied and onScreenRotated hooks. Permission answers either report
 * success through onPermissionsGranted or show PermissionDialog, whose buttons retry, open app
 * settings, or report through onPermissionsResult.
 */
package app.ui.base;

import com.elvaren.android.pictail.sub1.R;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.elvaren.base.ui.RippleClickListener;

import app.ui.base.util.AssetUtils;
import app.ui.base.util.DebugLog;
import app.ui.base.util.FontManager;
import app.ui.base.util.MemoryUtils;
import app.ui.base.util.MessageHandler;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class BaseActivity extends FragmentActivity implements View.OnClickListener, RippleClickListener {
	/**
	 * Time of the last accepted click in milliseconds, 0 meaning none yet; onClick and
	 * onClickRipple share it, so the 300 ms gap applies across both.
	 */
	private long lastClickTime = 0l;
	/**
	 * Gates ACTION_DOWN touches, clicks and back; false from onCreate and from each launch until
	 * the window regains focus.
	 */
	private boolean clickable = true;
	/**
	 * Last snapped rotation handed to the callback, or ORIENTATION_UNKNOWN before the first.
	 */
	private int orientationValue = OrientationEventListener.ORIENTATION_UNKNOWN;
	/**
	 * Milliseconds a new snapped angle must stay unchanged before it is delivered; static, so it
	 * is shared by every instance.
	 */
	protected static long orientationDelay = 500;

    /**
     * View angle in degrees for subclasses to apply; forced to 0 when system auto-rotate is off
     * and this activity honors it.
     */
    protected int targetRotation;
    /**
     * Snapped screen angle plus the per-activity offset from AssetUtils.
     */
    protected int deviceRotation = 0;
    protected int screenRotation;
    /**
     * Previous view angle; it may leave 0..359 (for example -90, 360 or -360) so the next change
     * takes the short way round.
     */
    private int lastRotation;
    private boolean autoRotateEnabled = true;

    /**
     * Request code of the flow in progress, reused by the dialog buttons and by
     * retryPendingPermissions.
     */
    protected int permissionRequestCode;
    private PermissionDialog permissionDialog;
    /**
     * Permissions still not granted, refilled by collectDeniedPermissions and by the dialog's
     * retry button.
     */
    protected ArrayList<String> pendingPermissions = new ArrayList<>();
    private boolean translucentBackground = false;
    /**
     * Set by the first pre-draw of the decor view after setContentView.
     */
    protected boolean layoutReady;
    protected PermissionState permissionState = PermissionState.NORMAL;
    /**
     * Set when the dialog sends the user to app settings, so the next onResume rechecks the
     * pending permissions once.
     */
    protected boolean openedSettings;

	/**
	 * Default dialog layouts; setDialogLayouts replaces them for dialogs shown later.
	 */
	private int dialogItemLayout = R.layout.dialog_permission_item;

	private int dialogLayout = R.layout.dialog_permission;
	/**
	 * Removes itself on the first pre-draw, so onPreDrawReady runs once per setContentView;
	 * returning false cancels that single draw pass.
	 */
	private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
		@Override
		public boolean onPreDraw() {
			getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(this);
			layoutReady = true;
			onPreDrawReady();
			return false;
		}
	};

	private OrientationListener orientationListener;
	private RotationCallback rotationCallback = new RotationCallback() {
		@Override
		public void onRotationChanged(int rotation) {
			// -1 equals ORIENTATION_UNKNOWN and is ignored.
			if(rotation == -1) return;
            screenRotation = snapRotation(rotation);

			boolean applyRotation = false;
			// applyRotation becomes true only when this offset-adjusted angle differs from the
			// previous one.
			int tRotation = screenRotation + AssetUtils.getOrientationOffset(BaseActivity.this);
			if(deviceRotation != tRotation) {
				deviceRotation = tRotation;
				applyRotation = true;
			}

			int last = lastRotation;
			// The view counter-rotates: device 90 gives target 270, device 0 gives 0.
			int target = (360 - deviceRotation) % 360;
            DebugLog.Logger.debug("view rotation : " + last + " " + target);
			// keep the view rotation continuous when crossing the 0/360 boundary
			if(last % 360 == 0 && target == 270) {
				// Example: last 0, target 270 gives -90, a quarter turn back instead of three
				// forward.
				lastRotation = -90;
			} else if(last == 270 && Math.abs(target) % 360 == 0) {
				// Last 270, target 0 gives 360, so the view keeps turning forward.
				lastRotation = 360;
			} else {
                // From a negative angle, -270 to 0 becomes -360; otherwise device 0 resets to 0
                // and other targets shift down by 360, e.g. last -90, target 180 gives -180.
                if(last < 0) {
                    if(last == -270 && Math.abs(target) % 360 == 0) {
                        lastRotation = -360;
                    } else {
                        if(Math.abs(deviceRotation) % 360 == 0) {
                            lastRotation = 0;
                        } else {
                            lastRotation = target - 360;
                        }
                    }

                } else {
                    lastRotation = target;
                }
            }

			targetRotation = lastRotation;
            boolean isAutoRotate = true;

            try {
                // With the setting missing the default 0 counts as auto-rotate off.
                if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
                    isAutoRotate = false;
                }

                boolean ignoreRotation = false;

                // Activities whose local class name contains ActivityCameraInternal follow the
                // sensor even with auto-rotate off.
                if(getLocalClassName().contains("ActivityCameraInternal")) {
                    ignoreRotation = true;
                }

                DebugLog.Logger.debug("autotoatiodn " + autoRotateEnabled + " " + ignoreRotation + " " + getLocalClassName());

                int appliedRotation = 0;
                // With auto-rotate off and honored, the view stays upright, nothing is applied and
                // appliedRotation stays 0; otherwise it carries the offset-adjusted angle.
                if (!isAutoRotate && autoRotateEnabled && !ignoreRotation) {
                    targetRotation = 0;
                    applyRotation = false;
                } else {
                    appliedRotation = tRotation;
                }

                onRotationApplied(deviceRotation, screenRotation, appliedRotation, targetRotation, applyRotation);
            } catch (Exception e) {
                DebugLog.Logger.debug("Orientation exception : " + e.getLocalizedMessage());
            }

            onScreenRotated(screenRotation, targetRotation);
		}
	};
	private int lastListenerOrientation;

	/**
	 * Hook called after each accepted rotation with the snapped screen angle and the view angle,
	 * which may lie outside 0..359.
	 */
	protected void onScreenRotated(int screenRotation, int targetRotation) {
    }

    /**
     * Hook receiving the offset device angle, the snapped angle, the angle to apply, the view
     * angle and whether the device angle changed; skipped when the settings read throws.
     */
    protected void onRotationApplied(int deviceRotation, int screenRotation, int appliedRotation, float targetRotation, boolean applyRotation) {

    }

    /**
     * Rounds to the nearest quarter turn: 44 gives 0, 45 gives 90, 330 gives 360 % 360 = 0.
     */
    private int snapRotation(int rotation) {
        int result = ((rotation + 45) / 90 * 90) % 360;
        return result;
    }

    /**
     * Debounces sensor angles: a new snapped angle replaces any pending message, so only an angle
     * held for orientationDelay reaches the callback.
     */
    private class OrientationListener extends OrientationEventListener {
        MessageHandler handler = new MessageHandler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 0) {
                    DebugLog.Logger.trace("MyOrientationEventListener : " + msg.arg1);

                    // Drops a delivered rotation equal to the last one. enableOrientation seeds
                    // this value with screenRotation.
                    if(orientationValue != msg.arg1) {
                        orientationValue = msg.arg1;

                        if (rotationCallback != null) {
                            rotationCallback.onRotationChanged(msg.arg1);
                        }
                    }
                }
            }
        };

        public OrientationListener(Context context) {
            // Samples at the SENSOR_DELAY_UI rate.
            super(context, SensorManager.SENSOR_DELAY_UI);
        }

        @Override
        public void onOrientationChanged(int rotation) {
            if(rotation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
            rotation = ((rotation + 45) / 90 * 90) % 360;
            // Repeats of the same quarter turn return here, so holding still does not restart the
            // delay.
            if(lastListenerOrientation == rotation) return;
            lastListenerOrientation = rotation;
            // Cancelling first keeps at most one pending message, so a brief tilt through an angle
            // is never delivered.
            if(handler.hasMessages(0)) {
                handler.removeMessages(0);
            }

            final Message msg = Message.obtain();
            msg.what = 0;
            msg.arg1 = rotation;
            handler.sendMessageDelayed(msg, orientationDelay);
            DebugLog.Logger.trace("onOrientationChanged :  - " + rotation);
        }
    }

	public interface RotationCallback {
        public void onRotationChanged(int rotation);
    }

	/**
	 * Only ACTION_DOWN is blocked: returning true consumes it, so no view starts a gesture, while
	 * events of a gesture already under way still pass. Any exception from dispatch is swallowed
	 * and reported as handled.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				if(isClickable()) {
					DebugLog.Logger.trace("button dispatchTouchEvent " + isClickable());
					return super.dispatchTouchEvent(ev);
				} else {
					DebugLog.Logger.trace("button dispatchTouchEvent pass!!!!!!!!!!");
					return true;
				}
			}

			return super.dispatchTouchEvent(ev);
		} catch(Exception e) {
			return true;
		}
	}

	@Override
	public void finish() {
		// Blocks input while the activity winds down.
		setClickable(false);
		super.finish();
	}

	/**
	 * Runs in every onResume, clearing keep-screen-on; a subclass that needs it must enable it
	 * again after resume.
	 */
	protected void resetKeepScreenOn() {
		disableKeepScreenOn();
	}

	protected void disableKeepScreenOn() {
		clearWindowFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		DebugLog.Logger.info("remember off : " + getLocalClassName());
	}

	protected void enableKeepScreenOn() {
		addWindowFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		DebugLog.Logger.debug("remember on : " + getLocalClassName());
	}

	/**
	 * Overlay hooks called from onActivityResult for request code 9000.
	 */
	protected void onOverlayDenied() {

	}

	protected void onPreDrawReady() {
	}

	protected void onOverlayGranted() {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The outcome is read from AssetUtils.canDrawOverlays, not from resultCode.
		if(requestCode == 9000) {
			if(AssetUtils.canDrawOverlays(this)) {
				onOverlayGranted();
			} else {
				onOverlayDenied();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while input is blocked or isBackDisabled returns true.
		if(isClickable() && !isBackDisabled()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view) {
		DebugLog.Logger.trace("button onClick parent!!!!!!!!!! " + isClickable());
		boolean pass = false;

		if(isClickable()) {
			if(lastClickTime == 0) {
				lastClickTime = System.currentTimeMillis();
				pass = true;
			}

			// The first click passes at once; later ones need 300 ms since the last accepted
			// click, e.g. clicks at 1000, 1200 and 1350 ms deliver the first and third.
			final long passed = System.currentTimeMillis() - lastClickTime;
			if (pass || passed >= 300) {
				DebugLog.Logger.trace("button onClickView " + passed);

				lastClickTime = System.currentTimeMillis();
				onClickView(view);
			}
		}
	}

	@Override
	public void onClickRipple(View view) {
		DebugLog.Logger.trace("button onClick parent!!!!!!!!!! " + isClickable());
		boolean pass = false;

		if(isClickable()) {
			if(lastClickTime == 0) {
				lastClickTime = System.currentTimeMillis();
				pass = true;
			}

			final long passed = System.currentTimeMillis() - lastClickTime;
			if (pass || passed >= 300) {
				DebugLog.Logger.trace("button onClickView " + passed);

				lastClickTime = System.currentTimeMillis();
				onClickView(view);
			}
		}
	}

	/**
	 * Hook receiving clicks that passed the gate and the debounce.
	 */
	protected void onClickView(View view) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		// Input stays blocked until the window first gains focus.
		setClickable(false);
        // Created here so enableOrientation in onResume always has a listener.
        orientationListener = new OrientationListener(this);
	}

	@Override
	protected void onDestroy() {
		// Dismissed without animation so the dialog does not outlive the window.
		if(permissionDialog != null) permissionDialog.dismissAnimated(false);
		MemoryUtils.clear();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu and search keys are always consumed; back follows the same gate as onBackPressed.
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_MENU:
				case KeyEvent.KEYCODE_SEARCH:
					return true;
				case KeyEvent.KEYCODE_BACK:
					if(isClickable() && !isBackDisabled()) {
						return super.onKeyDown(keyCode, event);
					} else {
						return true;
					}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called when the user declines the dialog; permissions holds the refusals that still allow a
	 * rationale plus, merged in, the denied ones that can only change in settings.
	 */
	protected void onPermissionsResult(int requestCode, ArrayList<String> permissions, ArrayList<String> denied, final boolean shouldAskForSettings) {
	    
    }

	/**
	 * Called once every requested permission is granted, from onRequestPermissionsResult or
	 * retryPendingPermissions.
	 */
	protected void onPermissionsGranted(int requestCode) {

    }

	/**
	 * Subclasses return true to ignore back.
	 */
	public boolean isBackDisabled() {
		return false;
	}

	@Override
	protected void onPause() {
		DebugLog.Logger.info("remember " + getLocalClassName());
        // Stops the sensor while paused; errors are ignored.
        disableOrientation();
		super.onPause();
	}

	@Override
	@TargetApi(23)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		DebugLog.Logger.debug("onRequestPermissionsResult: ");
		// An interrupted request delivers empty arrays; nothing was answered, so nothing is reported.
		if(grantResults.length == 0) return;
		ArrayList<String> notGranted = new ArrayList<>();
		ArrayList<String> sholdShow = new ArrayList<>();
		boolean shouldAskForSettings = false;
		boolean granted = true;
		pendingPermissions.clear();

		// A refusal that still allows a rationale can be asked again in-app; one without it can
		// only be changed in settings, which sets shouldAskForSettings.
		for(int res =0; res<grantResults.length; res++) {
			if(grantResults[res] != PackageManager.PERMISSION_GRANTED && shouldShowRequestPermissionRationale(permissions[res])) {
				notGranted.add(permissions[res]);
				granted = false;
			} else
			if(grantResults[res] != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(permissions[res])) {
				sholdShow.add(permissions[res]);
				granted = false;
				shouldAskForSettings = true;
			}
		}

		if(granted) {
			onAllPermissionsGranted(requestCode);
		} else {
			// Stored so the dialog buttons and a later retry reuse the same code.
			permissionRequestCode = requestCode;
			showPermissionDialog(notGranted, sholdShow, shouldAskForSettings);
		}
	}

	private void onAllPermissionsGranted(int requestCode) {
		permissionState = PermissionState.ALL_GRANTED;
		onPermissionsGranted(requestCode);
	}

	private void disableOrientation() {
		try {
			orientationListener.disable();
		} catch (Exception e) { }
	}


	private void enableOrientation(int rotation) {
		// Seeding with the current screen angle means resuming in the same position fires no
		// callback.
		orientationValue = rotation;
        // Reset so the first reading after resume is posted even if it equals the angle before
        // pause.
        lastListenerOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
		try {
			orientationListener.enable();
		} catch (Exception e) { }
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.Logger.info("remember " + getLocalClassName());
		resetKeepScreenOn();
        enableOrientation(screenRotation);

		// Rechecks once after returning from the settings screen.
		if(openedSettings) {
			retryPendingPermissions();
			openedSettings = false;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus ends the input block set by onCreate, finish or a launch.
		if(hasFocus) {
			DebugLog.Logger.debug("button true onWindowFocusChanged has focus");
			setClickable(true);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Unless hasTranslucentBackground returns true (false by default), the window background
		// is dropped.
		if(!hasTranslucentBackground()) {
			getWindow().setBackgroundDrawable(null);
		}
		// Each setContentView registers the one-shot listener again.
		getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(preDrawListener);
	}

	public boolean hasTranslucentBackground() {
		return translucentBackground;
	}

	protected boolean isClickable() {
		return clickable;
	}

	protected void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	protected void addWindowFlags(int flags) {
		getWindow().addFlags(flags | getWindow().getAttributes().flags);
	}

	protected void clearWindowFlags(int flags) {
		getWindow().clearFlags(flags);
	}

	/**
	 * Each launch override blocks input first and restores it only if the launch throws; the
	 * exception is swallowed, so the caller sees no error.
	 */
	@Override
	public void startActivities(Intent[] intents) {
		DebugLog.Logger.debug("button false startActivity");
		setClickable(false);
		try {
			super.startActivities(intents);
		} catch (Exception e) {
			setClickable(true);
		}
	}

	@Override
	public void startActivity(Intent intent) {
		setClickable(false);

		try {
			super.startActivity(intent);
		} catch (Exception e) {
			setClickable(true);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		DebugLog.Logger.debug("button false startActivity");
		setClickable(false);
		try {
			super.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			setClickable(true);
		}
	}

	@Override
	public void startActivityFromChild(Activity child, Intent intent, int requestCode) {
		setClickable(false);
		try {
			super.startActivityFromChild(child, intent, requestCode);
		} catch (Exception e) {
			setClickable(true);
		}
	}

	@Override
	public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
		DebugLog.Logger.debug("button false startActivity");
		setClickable(false);
		try {
			super.startActivityFromFragment(fragment, intent, requestCode);
		} catch (Exception e) {
			setClickable(true);
		}
	}

	@Override
	public boolean startActivityIfNeeded(Intent intent, int requestCode) {
		DebugLog.Logger.debug("button false startActivity");
		setClickable(false);

		try {
			return super.startActivityIfNeeded(intent, requestCode);
		} catch (Exception e) {
			setClickable(true);
		}

		return false;
	}

	/**
	 * Copies pendingPermissions into an array for the system request; the answer arrives in
	 * onRequestPermissionsResult.
	 */
	@TargetApi(23)
	protected void requestPendingPermissions(int requestCode) {
		String[] permission = new String[pendingPermissions.size()];

		for(int i=0; i<pendingPermissions.size(); i++ ) {
			permission[i] = pendingPermissions.get(i);
		}
		requestPermissions(permission, requestCode);
	}

	@Override
	@TargetApi(16)
	public void startActivity(Intent intent, Bundle options) {
		setClickable(false);

		try {
			super.startActivity(intent, options);
		} catch (Exception e) {
			setClickable(true);
		}
	}

	@Override
	@TargetApi(16)
	public void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options) {
		DebugLog.Logger.debug("button false startActivity");
		setClickable(false);

		try {
			super.startActivityFromChild(child, intent, requestCode, options);
		} catch (Exception e) {
			setClickable(true);
		}
	}

	@Override
	@TargetApi(16)
	public void startActivities(Intent[] intents, Bundle options) {
		DebugLog.Logger.debug("button false startActivity");
		setClickable(false);

		try {
			super.startActivities(intents, options);
		} catch (Exception e) {
			setClickable(true);
		}
	}

	@Override
	@TargetApi(16)
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		setClickable(false);

		try {
			super.startActivityForResult(intent, requestCode, options);
		} catch (Exception e) {
			setClickable(true);
		}
	}

	@Override
	@TargetApi(16)
	public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
		DebugLog.Logger.debug("button false startActivity");
		setClickable(false);

		try {
			super.startActivityFromFragment(fragment, intent, requestCode, options);
		} catch (Exception e) {
			setClickable(true);
		}
	}

	@Override
	@TargetApi(16)
	public boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
		DebugLog.Logger.debug("button false startActivity");
		setClickable(false);

		try {
			return super.startActivityIfNeeded(intent, requestCode, options);
		} catch (Exception e) {
			setClickable(true);
		}

		return false;
	}

	protected Typeface getTypeface() {
		return FontManager.load(this);
	}

	/**
	 * Below API 23 it returns ALL_GRANTED at once. Otherwise NORMAL means a request was just
	 * started and the answer comes later; ALL_GRANTED means none is missing, and null or empty
	 * input gives -1 pending and also counts as granted. onPermissionsGranted is not called here,
	 * so the caller acts on ALL_GRANTED itself.
	 */
	protected PermissionState checkAndRequestPermissions(String[] permissions, int requestCode) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			int pending = collectDeniedPermissions(permissions);

			if(pending > 0) {
				DebugLog.Logger.debug("NEED PER?");
				permissionState = PermissionState.NORMAL;
				requestPendingPermissions(requestCode);
			} else {
				permissionState = PermissionState.ALL_GRANTED;
			}
		}  else {
			permissionState = PermissionState.ALL_GRANTED;
		}

		return permissionState;
	}

	/**
	 * Acts only in the FAIL state set by the dialog's retry button: 0 missing reports success, any
	 * missing are requested again with the stored code, and an empty pending list gives -1 and
	 * does nothing.
	 */
	protected void retryPendingPermissions() {
		DebugLog.Logger.debug("onresume " + permissionState + " " + isFinishing());

		if(permissionState == PermissionState.FAIL && !isFinishing()) {
			permissionState = PermissionState.NORMAL;
			int pending = collectDeniedPermissions(pendingPermissions.toArray(new String[pendingPermissions.size()]));

			if(pending == 0) {
				onAllPermissionsGranted(permissionRequestCode);
			} else if(pending > 0) {
				requestPendingPermissions(permissionRequestCode);
			}
		}
	}

	protected void setDialogLayouts(int dialogLayout, int itemLayout) {
		this.dialogLayout = dialogLayout;
		this.dialogItemLayout = itemLayout;
	}

	/**
	 * Checks without requesting; true below API 23 or for null or empty input, and a missing
	 * permission also empties pendingPermissions.
	 */
	protected boolean hasAllPermissions(String[] permissions) {
		boolean result = true;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if(collectDeniedPermissions(permissions) > 0) {
				result =  false;
				pendingPermissions.clear();
			}
		}

		return result;
	}

	/**
	 * Returns -1 for null or empty input and leaves pendingPermissions untouched; otherwise
	 * refills it with the ungranted ones and returns their count, e.g. three asked with one
	 * granted gives 2.
	 */
	@TargetApi(23)
	private int collectDeniedPermissions(String[] permissions) {
		int result = -1;
		if(permissions == null || permissions.length == 0) return result;
		pendingPermissions.clear();

		for(String per : permissions) {
			if(checkSelfPermission(per) != PackageManager.PERMISSION_GRANTED) {
				pendingPermissions.add(per);
				DebugLog.Logger.debug("needPermissions " + per);
			}
		}

		return pendingPermissions.size();
	}

	@TargetApi(23)
	protected void showPermissionDialog(final ArrayList<String> permissions, final ArrayList<String> denied, final boolean shouldAskForSettings) {
		// Merges denied into the caller's permissions list, so the dialog and onPermissionsResult
		// see both together.
		permissions.addAll(denied);
		// Replaces any dialog still showing.
		if(permissionDialog != null && permissionDialog.isShowing()) {
			permissionDialog.dismissAnimated(false);
		}
		permissionDialog = new PermissionDialog(this, permissions.toArray(new String[permissions.size()]), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// FAIL lets retryPendingPermissions act when onResume follows the settings screen.
				permissionState = PermissionState.FAIL;

				// pendingPermissions was cleared at the start of onRequestPermissionsResult, so it
				// is refilled from the merged list.
				if(pendingPermissions.isEmpty()) {
					for (String per : permissions) {
						pendingPermissions.add(per);
					}
				}

				if(shouldAskForSettings) {
					for (String per : denied) {
						pendingPermissions.add(per);
					}
				}

				if(permissionDialog != null) {
					permissionDialog.dismissAnimated(false);
				}

				if(shouldAskForSettings) {
					// Opens this app's details page in system settings.
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivity(intent);
					openedSettings = true;
				} else {
					// Otherwise the system request is shown again with the same code.
					requestPermissions(pendingPermissions.toArray(new String[pendingPermissions.size()]), permissionRequestCode);
				}
			}
		},
		new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Declining resets to NORMAL and hands the unresolved lists to the subclass.
				permissionState = PermissionState.NORMAL;
				if(permissionDialog != null) {
					permissionDialog.dismissAnimated(false);
				}
				onPermissionsResult(permissionRequestCode, permissions, denied, shouldAskForSettings);
			}
		});
		permissionDialog.setDialogLayoutId(dialogLayout);
		permissionDialog.setItemLayoutId(dialogItemLayout);
		permissionDialog.setTypeface(getTypeface());
		permissionDialog.show();
	}

	/**
	 * NORMAL: undecided or a request pending; ALL_GRANTED: every asked permission held; FAIL: the
	 * user chose to retry from the dialog.
	 */
	public enum PermissionState {
		NORMAL,
		ALL_GRANTED,
		FAIL
	}

}
