/*
 * Reads images, videos or both from the Android MediaStore on an Rx io thread and appends them to
 * a list supplied by the caller. Each call adds at most 99 entries, and results are delivered on
 * the main thread. Callers set the list, element class, media type, load mode, bucket and
 * listeners through chained setters, then call load. An INIT load opens a new cursor, while a
 * CONTINUE load resumes the cursor left open by the previous batch. loadFolders fills the list
 * with LabelItem entries instead, and the shared loading flag keeps the two loaders from
 * overlapping.
 */
package app.config;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.cysavan.android.gpulumera.gallery.AlbumGridItem;
import com.cysavan.android.gpulumera.util.Util;

import app.ui.base.util.DebugLog;

import app.data.model.FolderItem;
import app.data.model.LabelItem;
import app.filter.ui.AppState;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

/** 저장소에서 미디어를 로딩하기 위해 커서를 활용하는 클래스, 백그라운드에서 로딩함 */
public class MediaLoader {

    /**
     * Target list. Its elements must match arrayClass, because addItem and loadFolders cast it
     * unchecked to that type.
     */
    protected ArrayList<?> items;

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Cursor shared between batches. It is kept open after a capped batch so CONTINUE can resume,
     * and set to null once it is exhausted.
     */
    protected Cursor cursor = null;
    protected Context context = null;
    protected DoneListener doneListener = null;
    public static String ALL_PHOTOS_LABEL = "All Photos";

    protected ProgressListener progressListener = null;

    /**
     * Held while the io thread walks the cursor and while release closes it, so the two never
     * overlap.
     */
    protected final Object lock = new Object();

    /**
     * addItem compares each item's modified date against this value. The default Long.MAX_VALUE
     * never marks an item as new.
     */
    protected long sizeLimit = Long.MAX_VALUE;

    public interface ProgressListener {
        void onComplete();
        void onProgress();
    }

    public interface DoneListener{
        void onDone();
    }

    /**
     * When true, an INIT load and loadFolders empty the list before adding; CONTINUE always
     * appends.
     */
    protected boolean clearOnLoad = true;
    /**
     * When positive, it is appended to the sort order as a LIMIT clause; -1 leaves the query
     * uncapped.
     */
    protected int limit = -1;
    protected MediaType mediaType = MediaType.IMAGES;
    public enum MediaType {
        IMAGES, VIDEOS, IMAGE_AND_VIDEO
    }

    protected LoadMode loadMode = LoadMode.INIT;
    public enum LoadMode {
        INIT, CONTINUE;
    }

    /**
     * Element class chosen by the caller. addItem builds AlbumGridItem or FolderItem entries from
     * it, and loadFolders requires LabelItem.
     */
    protected Object arrayClass = null;

    /**
     * True only while the kept cursor is open and positioned before its last row. A null, closed,
     * last-row or after-last cursor gives false.
     */
    public boolean hasMore(){
        if(cursor !=null && !cursor.isClosed()){
            if(cursor.isLast())
                return false;
            else return !cursor.isAfterLast();
        }else{
            return false;
        }
    }

    /**
     * Reading runs inside an Rx Observable. A call made while loading is set returns at once. The
     * flag is cleared in the result and error callbacks further down.
     */
    public void load() {
        if(loading) {
            return;
        }

        DebugLog.Logger.debug(loadMode + " " + mediaType);

        loading = true;

        // The subscribe body runs on an io thread. Any exception thrown in it, including these
        // precondition checks, reaches onError, which clears loading.
        Observable.create(new ObservableOnSubscribe<Object>() {

            @Override
            public void subscribe(ObservableEmitter<Object> emitter) {

                if(items != null){
                    if(arrayClass == null){
                        throw new NullPointerException("mArrayClass is null");
                    }

                    // CONTINUE needs the cursor kept open by an earlier batch.
                    if(loadMode == LoadMode.CONTINUE && cursor ==null){
                        throw new NullPointerException("CONTINUE Mode,but mCursor is null");
                    }

                } else{
                    throw new NullPointerException("mDataList is null");
                }

                if (loadMode == LoadMode.INIT) {
                    String[] projection = null;
                    Uri uri = null;
                    String selection = null;
                    String sortOrder = null;

                    if (mediaType == MediaType.IMAGES) {

                        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        projection = new String[]{
                                MediaStore.Images.Media._ID,
                                MediaStore.Images.Media.TITLE,
                                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                                MediaStore.Images.Media.DATA,
                                MediaStore.Images.ImageColumns.DATE_MODIFIED,
                                MediaStore.Files.FileColumns.SIZE
                        };
                        
                        // Single quotes are doubled to stay inside the SQL literal, so a bucket
                        // named Tom's is matched as 'Tom''s'.
                        if(bucketName != null && !bucketName.isEmpty()){
                            selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = '" + bucketName.replace("'", "''") + "'";
                        }
                        
                        // From API 30 the modified date leads the sort; earlier versions sort by
                        // date taken first.
                        if (android.os.Build.VERSION.SDK_INT >= 30) {
                            sortOrder = "date_modified DESC, date_added DESC, datetaken DESC";
                        } else {
                            sortOrder = "datetaken DESC, date_modified DESC, date_added DESC";
                        }

                    } else if (mediaType == MediaType.VIDEOS){

                        uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        projection = new String[]{
                                MediaStore.Video.Media._ID,
                                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                                MediaStore.Video.Media.DATA,
                                MediaStore.Video.VideoColumns.DATE_MODIFIED
                        };
                        
                        if(bucketName != null && !bucketName.isEmpty()){
                            selection = MediaStore.Video.Media.BUCKET_DISPLAY_NAME +" = '" + bucketName.replace("'", "''") + "'";
                        }
                        
                        if (android.os.Build.VERSION.SDK_INT >= 30) {
                            sortOrder = "date_modified DESC, date_added DESC, datetaken DESC";
                        } else {
                            sortOrder = "datetaken DESC, date_modified DESC, date_added DESC";
                        }

                    } else{
                        
                        // Mixed mode queries the Files table. Without a parentId it selects rows
                        // whose media type is image or video, and bucketName is not used.
                        uri = MediaStore.Files.getContentUri("external");
                        projection = new String[]{
                                MediaStore.Files.FileColumns._ID,
                                MediaStore.Files.FileColumns.MEDIA_TYPE,
                                MediaStore.Files.FileColumns.DATA,
                                MediaStore.Files.FileColumns.DATE_MODIFIED,
                        };

                        if(parentId > -1){
                            selection = " AND "+ MediaStore.Files.FileColumns.PARENT +" = " + parentId;
                        } else{
                            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                                    + " OR "
                                    + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                        }

                        sortOrder = "date_modified DESC, date_added DESC";
                    }
                    // With limit 50 the sort becomes "date_modified DESC, date_added DESC LIMIT
                    // 50".
                    if (limit > 0) {
                        sortOrder = sortOrder + " LIMIT " + limit;
                    }

                    // The previous INIT cursor was already closed in onSubscribe, which runs on
                    // the calling thread before this io work starts.
                    cursor = context.getContentResolver().query(uri, projection, selection, null, sortOrder);

                    if(clearOnLoad){
                        items.clear();
                    }

                    DebugLog.Logger.debug("cursor load " + cursor.getCount());
                }

                // Column indexes are looked up by name, and a column absent from the projection
                // gives -1, which the loop checks before reading. The images query lacks the media
                // type column, videos lack title, size and media type, and mixed mode lacks
                // bucket, title and size. In CONTINUE mode the columns are those of the query
                // opened by INIT.
                int bucketNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int dateModifiedIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED);
                int imageIdIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int titleIndex = cursor.getColumnIndex(MediaStore.Images.Media.TITLE);
                int type = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
                int size = cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE);

                String path;

                int loadedCount = 0;

                synchronized (lock) {
                    while (cursor.moveToNext()) {

                        path = "";
                        if (dataIndex != -1) {
                            path = cursor.getString(dataIndex);

                        }

                        String name;
                        // Without a bucket column, the folder name is the second-to-last path
                        // segment, so "/storage/DCIM/Camera/a.jpg" gives "Camera". A path with a
                        // single segment gives an empty name.
                        if (bucketNameIndex == -1 && path != null) {
                            final String[] names = path.split("/");
                            name = names.length >= 2 ? names[names.length - 2] : "";  // bucket name
                        } else {
                            name = cursor.getString(bucketNameIndex);
                        }
                        if (name == null) {
                            name = "";
                        }

                        // Rows whose bucket name contains any of these three percent-escaped
                        // sequences are left out.
                        if (name.contains("%3A") || name.contains("%2F") || name.contains("%3F")) {
                            DebugLog.Logger.debug("!!!! pass bucket=" + name);
                            continue;
                        }

                        // Paths ending in lowercase "gif" are skipped.
                        if (path != null && path.endsWith("gif")) {
                            DebugLog.Logger.debug("!!!! pass gif");
                            continue;
                        }

                        // Only the images query has a size column, so rows from the video and
                        // mixed queries never take this branch.
                        if (size != -1 && cursor.getInt(size) == 0) {
                            //크기가 0인 사진은 애초에 넣지 않는다.
                            DebugLog.Logger.debug("!!!! pass size 0");
                            continue;
                        }

                        // Counts rows that passed the filters. Since the 100th match breaks before
                        // being added, each call adds at most 99 items. The first match of an INIT
                        // load calls onProgress on the io thread.
                        loadedCount++;

                        if (loadedCount == 1 && loadMode == LoadMode.INIT
                                && progressListener != null) {
                            progressListener.onProgress();
                        }

                        // Caps the batch. Reading stops with the cursor still open and stepped back
                        // over this row, so a CONTINUE call picks up from it.
                        if (loadedCount == 100) {
                            cursor.moveToPrevious();
                            break;
                        }

                        String dateText = "";
                        long dateLong = 0;
                        if (dateModifiedIndex != -1) {
                            dateLong = cursor.getLong(dateModifiedIndex);
                            dateText = Util.paserTimeToYM(dateLong);
                        }

                        int imageId = -1;
                        if (imageIdIndex != -1) {
                            imageId = cursor.getInt(imageIdIndex);
                        }

                        String title = "";
                        if (titleIndex != -1) {
                            title = cursor.getString(titleIndex);
                        }

                        long videoDuration = -1;
                        int videoWidth = 0;
                        int videoHeight = 0;
                        int videoRotation = 0;

                        boolean isVideo;

                        // In mixed mode the media type column decides; otherwise a row counts as a
                        // video only when the loader is in VIDEOS mode.
                        if(type != -1){
                            isVideo = cursor.getInt(type) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                        } else{
                            isVideo = mediaType == MediaType.VIDEOS;
                        }

                        // 재생 시간을 읽을 수 없는 동영상은 목록에서 제외
                        if (isVideo) {

                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                retriever.setDataSource(path);

                                String sdur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                String swidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                String sheight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                                String sversion = null;

                                try{
                                    sversion = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

                                    long durationMs = Long.parseLong(sdur);

                                    // Rounds to whole seconds, so 1499 ms gives 1 and 1500 ms
                                    // gives 2.
                                    videoDuration = Math.round(durationMs / 1000.0F);

                                    // A zero or negative duration drops the row. A parse or
                                    // retriever failure does the same through the catch blocks.
                                    // release still runs in finally in every case.
                                    if (durationMs > 0) {

                                        if (swidth != null) {
                                            videoWidth = Integer.parseInt(swidth);
                                        }

                                        if (sheight != null) {
                                            videoHeight = Integer.parseInt(sheight);
                                        }

                                        if (sversion != null) {
                                            videoRotation = Integer.parseInt(sversion);
                                        }

                                        DebugLog.Logger.debug("query video : " + videoWidth + " " + videoHeight + " " + sversion + " " + videoDuration);
                                    } else {

                                        DebugLog.Logger.debug("query video abnormal pass!");
                                        continue;
                                    }

                                }catch (RuntimeException re){
                                    continue;
                                }
                            } catch (RuntimeException re) {
                                continue;
                            } finally {
                                try {
                                    retriever.release();
                                } catch (Exception ignored) {
                                }
                            }
                        }

                        // Non-video rows arrive here with duration -1 and zero width, height and
                        // rotation.
                        addItem(path, dateLong, dateText, imageId, title, name, false, 0, videoDuration, videoWidth, videoHeight, videoRotation);
                    }
                }

                // A single placeholder signals the batch is done; the list was already filled on
                // the io thread.
                emitter.onNext(new Object());
                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // In INIT mode this closes any cursor from an earlier batch before the new
                        // query replaces it.
                        if (loadMode == LoadMode.INIT) {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onNext(Object o) {
                        DebugLog.Logger.debug("Result : " + (AppState.recentPaths != null ? AppState.recentPaths.size() : "LoadComplete!!"));

                        // An INIT cursor with fewer than 100 rows can never reach the cap, so it
                        // is closed. Larger cursors stay open for a CONTINUE load.
                        if (loadMode == LoadMode.INIT) {
                            if (cursor != null && !cursor.isClosed() && cursor.getCount() < 100) {
                                cursor.close();
                                cursor = null;
                            }
                        } else {
                            // A CONTINUE cursor is closed once it sits on or past its last row,
                            // which means nothing is left to read.
                            if (cursor != null && !cursor.isClosed()) {
                                if (cursor.isLast()) {
                                    cursor.close();
                                    cursor = null;
                                }

                                if (cursor != null && cursor.isAfterLast()) {
                                    cursor.close();
                                    cursor = null;
                                }
                            }
                        }

                        // Called on the main thread after the list and cursor state are settled.
                        if (progressListener != null) {
                            progressListener.onComplete();
                        }

                        // This is cleared after onComplete runs, so a load() call made from inside
                        // onComplete returns without loading.
                        loading = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        DebugLog.Logger.debug("Error : " + e.getLocalizedMessage());

                        if (progressListener != null) {
                            progressListener.onComplete();
                        }

                        loading = false;
                    }
                });

    }

    /**
     * Same preconditions as load, but checked on the calling thread, so they throw directly to the
     * caller, and arrayClass must be LabelItem. IMAGES mode uses the image kind; VIDEOS and
     * IMAGE_AND_VIDEO both use the video kind.
     */
    public void loadFolders(){

        if(loading) {
            return;
        }

        if(items != null){
            if(arrayClass == null){
                throw new NullPointerException("mArrayClass is null");
            }
            if(arrayClass != LabelItem.class) {
                throw new NullPointerException("mArrayClass is not FolderVO");
            }
        } else{
            throw new NullPointerException("mDataList is null");
        }

        MediaKind kind = mediaType == MediaType.IMAGES ?
                MediaKind.IMAGE : MediaKind.VIDEO;

        MediaQuery query = MediaQuery.factory.create(context, kind);

        Disposable disposable = query.toObservable().observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(new Consumer<Disposable>() {

                    // Runs when subscribe is called, before any cursor arrives, so the list is
                    // emptied once per call.
                    @Override
                    public void accept(Disposable disposable) {
                        loading = true;
                        if (clearOnLoad) {
                            items.clear();
                        }
                    }
                })
                .subscribe(new Consumer<Cursor>() {
                    // Walks each emitted cursor in full on the main thread. Each row becomes a
                    // LabelItem: the public position field gets the media id, the bucket name
                    // becomes the label, the file path the caption, and setPosition receives the
                    // category column value.
                    @Override
                    public void accept(Cursor cursor) {
                        while (cursor.moveToNext()) {

                            int mediaId = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));

                            int flag = cursor.getInt(cursor.getColumnIndex(MediaQuery.columns.getFlagColumn()));

                            String data = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));

                            String bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                            String label = bucketName;
                            int position = cursor.getInt(cursor.getColumnIndex(MediaQuery.columns.getCategoryColumn()));

                            LabelItem payload = new LabelItem();
                            payload.position = mediaId;
                            payload.setLabel(label);
                            payload.setCaption(data);
                            payload.setPosition(position);

                            ((ArrayList<LabelItem>) items).add(payload);
                        }
                    }
                }, new Consumer<Throwable>() {

                    @Override
                    public void accept(Throwable e) {
                    }
                }, new Action() {

                    // Runs only on normal completion. It notifies doneListener first and then
                    // clears loading.
                    @Override
                    public void run() {
                        if (doneListener != null) {
                            doneListener.onDone();
                        }

                        loading = false;
                    }
                });

        CompositeDisposable bag = new CompositeDisposable();
        bag.add(disposable);

    }

    /**
     * Used only when an INIT load queries images or videos, where it filters by bucket display
     * name.
     */
    protected String bucketName = null;

    /**
     * Used only by the mixed-media query; -1 leaves parent filtering off.
     */
    protected int parentId = -1;

    /**
     * Busy flag shared by load and loadFolders. It is set before work starts and cleared in their
     * main-thread callbacks.
     */
    protected boolean loading = false;

    public MediaLoader(Context context) {
        setContext(context);
    }

    public MediaLoader setItems(ArrayList<?> items) {
        this.items = items;
        return this;
    }

    public MediaLoader setSizeLimit(long sizeLimit) {
        this.sizeLimit = sizeLimit;
        return this;
    }

    public MediaLoader setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    /**
     * CONTINUE requires a cursor left open by a previous batch; otherwise load ends in onError.
     */
    public MediaLoader setLoadMode(LoadMode loadMode){
        this.loadMode = loadMode;
        return this;
    }

    public MediaLoader setArrayClass(Class arrayClass){
        this.arrayClass = arrayClass;
        return this;
    }

    public MediaLoader setProgressListener(ProgressListener listener){
        this.progressListener = listener;
        return this;
    }

    public MediaLoader setDoneListener(DoneListener doneListener){
        this.doneListener = doneListener;
        return this;
    }

    public MediaLoader setBucketName(String bucketName){
        this.bucketName = bucketName;
        return this;
    }

    /**
     * For AlbumGridItem, the item gets the path, the modified date as a decimal string and the
     * formatted date text through setPath. It is flagged isNew when the date exceeds sizeLimit.
     * For videos, duration goes to durationSeconds, width to thumbSize, height to count and
     * rotation to position. FolderItem entries are added with no fields set, and any other
     * arrayClass adds nothing.
     */
    protected void addItem(String path, long dateLong, String dateText, int imageId, String title, String name, boolean isSelected, int selectedCount, long videoDuration, int videoWidth, int videoHeight, int videoRotation) {

        if (arrayClass == AlbumGridItem.class) {

            AlbumGridItem item = new AlbumGridItem(
                    imageId
            );

            item.filePath = path;
            item.dateModified = String.valueOf(dateLong);
            item.setPath(dateText);
            item.itemId = imageId;
            item.title = title;

            try {
                if (sizeLimit > 0 && Long.parseLong(item.dateModified) > sizeLimit) {
                    ArrayList<String> recentPaths = AppState.recentPaths;
                    item.isNew = true;

                }
            }catch(NumberFormatException nfe){
                nfe.printStackTrace();
            }

            if(videoDuration> -1){
                item.durationSeconds = videoDuration;
                item.thumbSize = videoWidth;
                item.count = videoHeight;
                item.position = videoRotation;
            }

            ((ArrayList<AlbumGridItem>) items).add(item);

        } else if(arrayClass == FolderItem.class){
            FolderItem item = new FolderItem();

            String.valueOf(dateLong);

            ((ArrayList<FolderItem>) items).add(item);
        }
    }

    /**
     * Clears the progress listener and context, then closes the cursor under lock so it cannot
     * close while a batch is walking it. hasMore then returns false because the cursor reports
     * closed.
     */
    public void release() {
        progressListener = null;
        context = null;
        synchronized (lock) {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
