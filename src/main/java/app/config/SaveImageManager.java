package app.config;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import app.ui.base.util.DebugLog;
import app.ui.base.util.MessageHandler;
import render.filter.FilterGroup;
import render.gl.RenderTarget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes captured and edited pictures as JPEG files (with EXIF time and location) into the save
 * folder and MediaStore, off the main thread, and reports back on the main thread through a
 * SaveCallback. The save folder comes in one of three forms: an absolute path (or a file URI), a
 * path relative to the shared storage root (MediaStore RELATIVE_PATH), or a content URI (a document
 * tree, or the target of an image-capture request).
 */
public class SaveImageManager {

    /** Sent to the handler after a picture was written over its album file; obj is the time. */
    public static final int MSG_SAVED = 4000;

    private static SaveImageManager instance;

    private Context context;
    private MessageHandler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicInteger pending = new AtomicInteger();
    private final List<Bitmap> bitmapCache = Collections.synchronizedList(new ArrayList<Bitmap>());
    private final List<ImageListener> listeners = new ArrayList<>();
    private Bitmap sourceBitmap;

    public SaveImageManager(Context context, MessageHandler handler) {
        this.context = context.getApplicationContext();
        this.handler = handler;
    }

    /**
     * Creates the shared instance, or hands the existing one the new context and handler.
     */
    public static SaveImageManager initialize(Context context, MessageHandler handler) {
        if (instance == null) {
            instance = new SaveImageManager(context, handler);
        } else {
            instance.context = context.getApplicationContext();
            instance.handler = handler;
        }
        return instance;
    }

    public static SaveImageManager getInstance() {
        return instance;
    }

    /**
     * The file base name for a picture or video taken at the given time, e.g. 20240131_235959_123.
     */
    public static String buildImageName(long timeMs) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(timeMs));
    }

    public int getCachedCount() {
        return pending.get();
    }

    /**
     * Thumbnails of saves handed in by the camera; the camera drops each once it was shown.
     */
    public List<Bitmap> getBitmapCache() {
        return bitmapCache;
    }

    public void removeListener(ImageListener listener) {
        listeners.remove(listener);
    }

    public void setSourceBitmap(Bitmap bitmap) {
        this.sourceBitmap = bitmap;
    }

    /**
     * Saves a camera picture. When unfiltered (the camera's own picture), it is turned upright by
     * the camera's orientation and rendered through the filter chain and that is saved; otherwise
     * it is saved as it is (a frame the preview already filtered). A front-camera picture is
     * mirrored when flipped. With saveOriginal the unfiltered picture, upright (or the given
     * original frame), is kept too, as "<title>_original.jpg".
     * For an image-capture request dir is the caller's URI and fileName is empty.
     */
    public void saveBitmap(final Bitmap filtered, final ContentResolver resolver, final String title, final long timeMs,
                           final Location location, final String dir, final String fileName, final SaveCallback callback,
                           final boolean saveOriginal, final boolean frontFacing, final boolean unfiltered, final boolean flipped,
                           final FilterGroup shader, final int cameraOrientation, final float outputScale,
                           Bitmap thumbnail, final Bitmap original, final boolean fromImageCapture) {
        if (thumbnail != null) {
            bitmapCache.add(thumbnail);
        }
        final Bitmap thumb = thumbnail;
        pending.incrementAndGet();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Uri uri = null;
                try {
                    Bitmap shot = filtered;
                    if (unfiltered && cameraOrientation % 360 != 0 && shot != null) {
                        // the camera's own picture comes in the sensor's orientation
                        Matrix upright = new Matrix();
                        upright.postRotate(cameraOrientation);
                        shot = Bitmap.createBitmap(shot, 0, 0, shot.getWidth(), shot.getHeight(), upright, true);
                    }
                    Bitmap picture = shot;
                    if (unfiltered && shader != null) {
                        Bitmap rendered = renderFiltered(shot, shader);
                        if (rendered != null) {
                            picture = rendered;
                        }
                    }
                    if (outputScale > 0 && outputScale < 1 && picture != null) {
                        picture = Bitmap.createScaledBitmap(picture, Math.round(picture.getWidth() * outputScale),
                                Math.round(picture.getHeight() * outputScale), true);
                    }
                    if (frontFacing && flipped && picture != null) {
                        Matrix mirror = new Matrix();
                        mirror.preScale(-1f, 1f);
                        picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), mirror, true);
                    }
                    final Bitmap result = picture;
                    postMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onBitmapSaved(result);
                        }
                    });
                    uri = writeJpeg(resolver, result, title, timeMs, location, dir, fileName);
                    Bitmap kept = unfiltered ? shot : original;
                    if (saveOriginal && kept != null && !fromImageCapture) {
                        writeJpeg(resolver, kept, title + "_original", timeMs, location, dir, title + "_original.jpg");
                    }
                } catch (Exception e) {
                    DebugLog.Logger.error("SaveImageManager", "saveBitmap " + e);
                } finally {
                    pending.decrementAndGet();
                }
                final Uri saved = uri;
                postMain(new Runnable() {
                    @Override
                    public void run() {
                        if (fromImageCapture) {
                            callback.onUriFlagSaved(saved, fileName.isEmpty() && saved != null);
                        } else {
                            callback.onUriSaved(saved);
                            callback.onUriBitmapSaved(saved, thumb);
                        }
                    }
                });
            }
        });
    }

    /**
     * Saves an edited picture as a new file in dir; the callback gets the new URI and, on success,
     * the bitmap (null when nothing was written).
     */
    public void saveImage(final Bitmap bitmap, final ContentResolver resolver, final String title, final long dateTaken,
                          final Location location, final String dir, final String fileName, final SaveCallback callback) {
        pending.incrementAndGet();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Uri uri = null;
                try {
                    uri = writeJpeg(resolver, bitmap, title, dateTaken, location, dir, fileName);
                } catch (Exception e) {
                    DebugLog.Logger.error("SaveImageManager", "saveImage " + e);
                } finally {
                    pending.decrementAndGet();
                }
                final Uri saved = uri;
                postMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onUriSaved(saved);
                        callback.onUriBitmapSaved(saved, saved != null ? bitmap : null);
                    }
                });
            }
        });
    }

    /**
     * Writes an edited picture over the album file at imagePath, updates its MediaStore row and
     * sends MSG_SAVED with the save time to the handler.
     */
    public void saveToPath(Context activity, final long dateTaken, final Bitmap bitmap, final ContentResolver resolver,
                           final Location location, final String imagePath, final String imageName, String dateTakenText) {
        pending.incrementAndGet();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(imagePath);
                    writeFile(file, bitmap, dateTaken, location);
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, imageName);
                    values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
                    values.put(MediaStore.Images.Media.DATE_MODIFIED, dateTaken / 1000);
                    values.put(MediaStore.Images.Media.SIZE, file.length());
                    resolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
                            MediaStore.Images.Media.DATA + " = ?", new String[]{file.getPath()});
                    if (handler != null) {
                        handler.sendMessage(Message.obtain(handler, MSG_SAVED, Long.valueOf(dateTaken)));
                    }
                } catch (Exception e) {
                    DebugLog.Logger.error("SaveImageManager", "saveToPath " + e);
                } finally {
                    pending.decrementAndGet();
                }
            }
        });
    }

    /**
     * Renders the bitmap through a copy of the filter chain off screen and hands the result to
     * the callback on the main thread.
     */
    public void captureFiltered(final Bitmap source, final CapturedBitmapCallback callback, final FilterGroup shader) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap result = renderFiltered(source, shader);
                postMain(new Runnable() {
                    @Override
                    public void run() {
                        callback.onBitmapReady(result);
                    }
                });
            }
        });
    }

    private void postMain(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Draws the bitmap through the chain into an off-screen target of the same size in a pbuffer
     * EGL context of this thread, and reads the pixels back.
     */
    private Bitmap renderFiltered(Bitmap source, FilterGroup shader) {
        if (source == null || source.isRecycled() || shader == null) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0);
        EGLContext eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(display, surface, surface, eglContext);
        try {
            int[] texture = new int[1];
            GLES20.glGenTextures(1, texture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, source, 0);

            shader.prepare();
            shader.createFrameBuffers();
            shader.onSizeChanged(width, height);
            RenderTarget target = new RenderTarget();
            target.resize(width, height);
            GLES20.glViewport(0, 0, width, height);
            shader.draw(texture[0], target);
            Bitmap result = target.captureBitmap(width, false, false);
            target.release();
            shader.destroy();
            GLES20.glDeleteTextures(1, texture, 0);
            return result;
        } finally {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, eglContext);
        }
    }

    /**
     * Writes the picture into dir as fileName and returns its URI, or null when nothing was
     * written.
     */
    private Uri writeJpeg(ContentResolver resolver, Bitmap bitmap, String title, long timeMs, Location location,
                          String dir, String fileName) throws IOException {
        if (bitmap == null || bitmap.isRecycled() || dir == null) {
            return null;
        }
        if (dir.startsWith(ContentResolver.SCHEME_CONTENT)) {
            Uri target = Uri.parse(dir);
            if (fileName != null && !fileName.isEmpty() && DocumentsContract.isTreeUri(target)) {
                Uri folder = DocumentsContract.buildDocumentUriUsingTree(target, DocumentsContract.getTreeDocumentId(target));
                target = DocumentsContract.createDocument(resolver, folder, "image/jpeg", fileName);
            }
            writeUri(resolver, target, bitmap, timeMs, location);
            return target;
        }
        if (dir.startsWith(ContentResolver.SCHEME_FILE)) {
            dir = Uri.parse(dir).getPath();
        }
        if (dir.startsWith("/")) {
            File file = new File(dir, fileName);
            writeFile(file, bitmap, timeMs, location);
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
            return Uri.fromFile(file);
        }
        ContentValues values = imageValues(title, fileName, timeMs, location);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        try {
            writeUri(resolver, uri, bitmap, timeMs, location);
        } catch (IOException | RuntimeException e) {
            resolver.delete(uri, null, null);
            throw e;
        }
        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, done, null, null);
        return uri;
    }

    private ContentValues imageValues(String title, String fileName, long timeMs, Location location) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, timeMs);
        values.put(MediaStore.Images.Media.DATE_ADDED, timeMs / 1000);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, timeMs / 1000);
        if (location != null) {
            values.put(MediaStore.Images.Media.LATITUDE, location.getLatitude());
            values.put(MediaStore.Images.Media.LONGITUDE, location.getLongitude());
        }
        return values;
    }

    private void writeFile(File file, Bitmap bitmap, long timeMs, Location location) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } finally {
            out.close();
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        String time = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(timeMs));
        exif.setAttribute(ExifInterface.TAG_DATETIME, time);
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, time);
        if (location != null) {
            exif.setGpsInfo(location);
        }
        exif.saveAttributes();
    }

    /**
     * Encodes the picture (with its EXIF) into a cache file first, then copies it to the URI.
     */
    private void writeUri(ContentResolver resolver, Uri uri, Bitmap bitmap, long timeMs, Location location) throws IOException {
        File temp = File.createTempFile("save", ".jpg", context.getCacheDir());
        try {
            writeFile(temp, bitmap, timeMs, location);
            OutputStream out = resolver.openOutputStream(uri);
            if (out == null) {
                throw new IOException("no stream for " + uri);
            }
            InputStream in = new FileInputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
        } finally {
            temp.delete();
        }
    }

    /**
     * The four results of a save, on the main thread.
     */
    public interface SaveCallback {
        /** A new file was written (uri null on failure); bitmap is the saved picture or thumbnail. */
        void onUriBitmapSaved(Uri uri, Bitmap bitmap);

        /** An image-capture request was answered; callSaved is true when the caller's URI was written. */
        void onUriFlagSaved(Uri uri, boolean callSaved);

        /** The URI of the file just written, or null. */
        void onUriSaved(Uri uri);

        /** The filtered picture that is being saved. */
        void onBitmapSaved(Bitmap bitmap);
    }

    public interface CapturedBitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    public interface ImageListener {
    }
}
