/*
 * Tracks whether the app is in the foreground by counting started activities through lifecycle
 * callbacks registered in onCreate. Each start, and each stop that leaves none started, updates
 * lifecycleState and calls onAppStateChanged, which subclasses can override. Configuration changes
 * are excluded, so recreating an activity after rotation is not reported as going to the
 * background and coming back.
 */
package app.ui.base;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;

import app.ui.base.util.DebugLog;

public class BaseApplication extends Application {

	/**
	 * Null until the first activity starts.
	 */
	private LifecycleState lifecycleState;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}
	
	public LifecycleState getLifecycleState() {
		return lifecycleState;
	}

	/**
	 * Receives the new state and the activity whose start or stop caused it; the default only
	 * logs.
	 */
	protected void onAppStateChanged(LifecycleState state, Activity activity) {
		DebugLog.Logger.lifecycle(activity.getClass().getSimpleName() );
	}


	public enum LifecycleState {
		BACKGROUND,
		RETURNED_TO_FOREGROUND,
		FOREGROUND
    }

	public class ActivityLifecycleTracker implements ActivityLifecycleCallbacks {

		/**
		 * Activities started and not yet stopped.
		 */
		private int startedCount = 0;

		/**
		 * Set by a stop caused by a configuration change and cleared by the next start, so the
		 * recreated activity's start reports FOREGROUND, not a return.
		 */
		private boolean changingConfiguration = false;

		@Override
		public void onActivityCreated(Activity activity, Bundle bundle) {
			DebugLog.Logger.lifecycle(activity.getClass().getSimpleName() );
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			DebugLog.Logger.lifecycle(activity.getClass().getSimpleName() );

		}

		@Override
		public void onActivityPaused(Activity activity) {
			DebugLog.Logger.lifecycle(activity.getClass().getSimpleName() );
		}

		@Override
		public void onActivityResumed(Activity activity) {
			DebugLog.Logger.lifecycle(activity.getClass().getSimpleName() );
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
			DebugLog.Logger.lifecycle(activity.getClass().getSimpleName() );
		}

		@Override
		public void onActivityStarted(Activity activity) {
			DebugLog.Logger.lifecycle(activity.getClass().getSimpleName() );

			// The first start after the count was 0 reports a return to the foreground, unless it
			// follows a configuration change. Switching screens starts the new activity before the
			// old one stops, so the count reaches 2 and never passes through 0.
			boolean returning = ++startedCount == 1 && !changingConfiguration;
			changingConfiguration = false;
			if (returning) {
				lifecycleState = LifecycleState.RETURNED_TO_FOREGROUND;
				onAppStateChanged(lifecycleState, activity);
				DebugLog.Logger.trace("return foreground");
			} else if (startedCount >= 1) {
				lifecycleState = LifecycleState.FOREGROUND;
				onAppStateChanged(lifecycleState, activity);
				DebugLog.Logger.trace("foreground");
			}
		}

		@Override
		public void onActivityStopped(Activity activity) {
			DebugLog.Logger.lifecycle(activity.getClass().getSimpleName() );
			// BACKGROUND only when no started activity remains and none is being recreated.
			changingConfiguration = activity.isChangingConfigurations();
			if (--startedCount == 0 && !changingConfiguration) {
				lifecycleState = LifecycleState.BACKGROUND;
				onAppStateChanged(lifecycleState, activity);
				DebugLog.Logger.trace("to background");
			}
		}
	}
}
