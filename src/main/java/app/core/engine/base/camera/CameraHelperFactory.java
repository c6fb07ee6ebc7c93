/*
 * Makes a new CameraHelper for the given context on every call.
 */
package app.core.engine.base.camera;

import android.content.Context;

public class CameraHelperFactory {

    public static CameraHelper create(Context context) {
        return new CameraHelper(context);
    }
}
