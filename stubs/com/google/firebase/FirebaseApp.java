package com.google.firebase;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the Firebase app object, which no package registry serves. Written from its
 * caller (BaseExternActivity: initializeApp) and from the stand-ins beside it, which need the
 * application context (FirebaseRemoteConfig.getInstance takes none). Activities that never call
 * initializeApp still get the app set up from the running application, as the library does by
 * itself when the process starts.
 */
public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            Application application = currentApplication();
            if (application == null) {
                throw new IllegalStateException("FirebaseApp is not initialized in this process");
            }
            instance = new FirebaseApp(application);
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
