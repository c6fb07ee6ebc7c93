/*
 * Sets up app-wide state when constructed. It turns auto-save on from the device locale's country,
 * sets the debuggable flag from the installed package's application flags, and then initialises
 * the shared image loader with a weak memory cache. getInstance keeps a single instance built on
 * the application context. initRemoteConfig lazily creates Firebase Remote Config, using XML
 * defaults and a developer mode that follows the debuggable flag, so it relies on the constructor
 * having already set that flag.
 */
package app.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.elvaren.android.pictail.sub1.R;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import app.base.AppFlags;
import app.ui.base.util.DebugLog.Logger;
import app.filter.ui.AppState;

public class RemoteConfigManager {

	private Context context;

	private static RemoteConfigManager instance;

	public RemoteConfigManager(Context context) {
		this.context = context;

		// Auto-save is on only when the locale's country is KR, compared case-insensitively; every
		// other country, including an empty one, turns it off.
		if (context.getResources()
				.getConfiguration().locale.getCountry()
				.equalsIgnoreCase("KR")){
			AppState.isAutoSave = true;
		} else {
			AppState.isAutoSave = false;
		}

		/**
		 * Check if this is debug mode
			 */
			try{
				// Debuggable is true only when the FLAG_DEBUGGABLE bit is set in the package's
				// application flags; if the package lookup fails, it is treated as not debuggable.
				if((context.getPackageManager().getPackageInfo(context.getPackageName(),0).applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
					AppFlags.debuggable = true;
				} else {
					AppFlags.debuggable = false;
				}
			} catch (PackageManager.NameNotFoundException e) {
						AppFlags.debuggable = false;
			}

		initImageLoaderDefault();
	}

	public static RemoteConfigManager getInstance(Context context){
		if (instance == null){
			// Built from the application context, so the stored singleton holds the application
			// context rather than the caller's context.
			instance = new RemoteConfigManager(context.getApplicationContext());
		}

		return instance;
	}

	public void initImageLoader(Context context) {
		try {
			// Worker threads run at NORM_PRIORITY - 2, which is 3. Any failure during init is only
			// printed.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.memoryCache(new WeakMemoryCache())
					.build();
			ImageLoader.getInstance().init(config);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void initImageLoaderDefault() {
		initImageLoader(context);
	}

	private FirebaseRemoteConfig remoteConfig;

	public void initRemoteConfig() {

		Logger.log("serverdata init " + AppFlags.debuggable);

		// Only the first call creates and configures the instance, and any exception is ignored.
		// getRemoteConfig returns null until this has been called.
		if (remoteConfig == null) {
			try {
				remoteConfig = FirebaseRemoteConfig.getInstance();

				FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
						.setDeveloperModeEnabled(AppFlags.debuggable)
						.build();
				remoteConfig.setDefaults(R.xml.remote_config_default);
				remoteConfig.setConfigSettings(configSettings);
			} catch (Exception e) {
			}
		}
	}

	public void destroyImageLoader() {
		// Clearing and destroying happen only on a loader that was initialised.
		if (ImageLoader.getInstance() != null
				&& ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().destroy();
		}
	}

	public FirebaseRemoteConfig getRemoteConfig() {
		return remoteConfig;
	}

}
