package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the window's hardware layer, which the host does not have: a TextureView that is
 * laid out with a size gets its SurfaceTexture and its listener's onSurfaceTextureAvailable, as
 * a device gives them on the view's first frame; later sizes go to onSurfaceTextureSizeChanged and
 * leaving the window to onSurfaceTextureDestroyed (TextureView's own code).
 */
@Implements(TextureView.class)
public class ShadowHostTextureView extends ShadowTextureView {

    @RealObject
    private TextureView realView;

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        boolean hadSurface = realView.getSurfaceTexture() != null;
        reflector(TextureViewReflector.class, realView).onSizeChanged(width, height, oldWidth, oldHeight);
        if (!hadSurface && width > 0 && height > 0) {
            SurfaceTexture surface = new SurfaceTexture(false);
            surface.setDefaultBufferSize(width, height);
            ReflectionHelpers.setField(TextureView.class, realView, "mSurface", surface);
            TextureView.SurfaceTextureListener listener = realView.getSurfaceTextureListener();
            if (listener != null) {
                listener.onSurfaceTextureAvailable(surface, width, height);
            }
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
    }
}
