/*
 * Keeps the app-wide catalog of beauty filters and turns the selected filter into GPU filter
 * groups for the camera. The catalog is loaded from a bundled JSON asset into numbered categories.
 * Setup has two halves that may finish in either order: the JSON load on an io thread sets ready,
 * and setStartCallback registers the caller. initCallback fires on both, and on the first call
 * where ready holds it restores saved selections and per-filter strengths from SharedPreferences.
 * A filter switch builds a FilterGroup off the main thread; then, on the main thread, it rebuilds
 * activeGpuFilter with the stored strength and hands the group to FilterListeners. Strength
 * changes are rounded, pushed to activeGpuFilter and saved under keys of the form
 * beauty_<category>_<id>, the same keys parseFilterArray reads back on the next load.
 */
package beauty.filter;

import app.ui.fragment.DisplayConstants;
import app.ui.base.util.AssetUtils;
import app.ui.base.util.DebugLog;
import com.elvaren.android.pictail.sub1.R;
import app.content.browse.ContentNavigator;
import sync.model.FilterVo;
import sync.model.SimpleSyncVo;
import sync.model.SyncRenderState;
import sync.model.SyncVo;
import render.filter.ConditionalFilterGroup;
import render.filter.FilterAdjuster;
import render.filter.FilterGroup;
import render.filter.FilterType;
import render.filter.GpuFilterProvider;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come from initialize, which keeps one shared instance in the static field instance;
 * the constructor is protected.
 */
public class FilterManager extends ContentNavigator<FilterVo> {

    protected static final Object instanceLock = new Object();
    protected static FilterManager instance;

    /**
     * Shared by every instance; -1 leaves preview effects off, and 0 makes switchFilterCore add a
     * centred black vignette for filters whose autoSave flag is set.
     */
    public static int randomIndex = -1;
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;
    /**
     * Cleared when a switch pipeline completes or fails.
     */
    protected boolean switching;
    protected boolean squareMode;
    private ArrayList<LoadListener> loadListeners;
    /**
     * Set to START by loadSavedFilter; any other state arrives only through setFilterState.
     */
    private FilterState filterState;
    /**
     * Exposure adjuster created on first use by setAdjustSettings or setAdjustSettingsLazy.
     * switchFilterCore binds it into each new FilterType, and setIntensity forwards to it only
     * once it exists.
     */
    private FilterAdjuster gpuFilter;
    protected boolean adjustEnabled = true;
    /**
     * Becomes true when the JSON load completes, or when releaseStartCallback drops a registered
     * callback; initCallback does nothing until then.
     */
    private boolean ready = false;
    /**
     * Guards ensureStarted so that saved state is restored at most once.
     */
    private boolean started = false;
    private StartListener startCallback;
    /**
     * Stays -1 until setIntensity is called; switchFilterCore reapplies it only when it is 0 or
     * more and switchTime is set.
     */
    private int intensity;
    private ArrayList<TouchListener> touchListeners;
    private ArrayList<FilterListener> filterListeners;
    /**
     * Its overlay, shadow and glow filters are appended to conditional groups in switchFilterCore
     * while adjustEnabled is true.
     */
    protected SyncRenderState adjustSettings;
    /**
     * Replaced by updateGpuFilter after each completed switch; applyStrength does nothing while it
     * is null.
     */
    protected FilterAdjuster activeGpuFilter;
    /**
     * This runs both from setStartCallback and when the JSON load completes. ensureStarted and
     * startCallback only run once ready is true; ensureStarted does its work on the first call.
     */
    private StartListener initCallback = new StartListener() {
        @Override
        public void onStart() {
            if (ready) ensureStarted();
            if (startCallback != null && ready) {
                startCallback.onStart();
            }
        }
    };

    protected FilterManager(Context context) {
        super(context);
        new Random();
        // Starting at -1 means a switch leaves the exposure adjuster's intensity alone until
        // setIntensity has been called.
        intensity = -1;
        touchListeners = new ArrayList<>();
        filterListeners = new ArrayList<>();
        setCycling(true, true);
    }

    // Moves liked filters from the legacy JSON preference into the empty liked category (-2), then drops the preference.
    private void restoreLikedFilters() {
        // The default is an empty JSON array, so a missing key parses to length 0 and returns
        // early.
        String strLike = prefs.getString("E.arrListLike_new", new JSONArray().toString());
        JSONArray arrList;
        try {
            arrList = new JSONArray(strLike);
            if (arrList.length() <= 0) {
                return;
            }
            // -2 is the liked bucket (getCategoryName labels it Star). Migrating only into an
            // empty bucket keeps the import from running a second time.
            ContentNavigator<FilterVo>.CategoryBucket catItem = getCategory(-2);
            if (catItem == null) {
                return;
            }
            ArrayList<FilterVo> items = catItem.getItems();
            if (items == null || items.size() != 0) {
                return;
            }

            // Entries whose category or name no longer resolves are skipped instead of failing the
            // whole import.
            for (int i = 0; i < arrList.length(); i++) {
                JSONObject itemObj = (JSONObject) arrList.get(i);
                ContentNavigator<FilterVo>.CategoryBucket categoryInt = getCategory(itemObj.getInt("cate"));
                if (categoryInt == null) {
                    continue;
                }
                FilterVo item = categoryInt.findByName(itemObj.getString("name"));
                if (item != null) {
                    addToSelected(item);
                }
            }
            // The key is removed only after the loop. If parsing throws, the legacy list stays and
            // the import is retried on the next start.
            if (prefsEditor != null) {
                prefsEditor.remove("E.arrListLike_new");
                prefsEditor.apply();
            }
        } catch (Exception e) {
            DebugLog.error("HJ", "Exception : " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns null instead of throwing for anything whose toString is not a decimal integer, e.g.
     * "1" gives 1 and "x" gives null. A null value also yields null, because the toString call
     * throws inside the try.
     */
    private Integer parseIntegerOrNull(Object value) {
        Integer result = null;
        try {
            result = Integer.parseInt(value.toString());
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Returns the current item's strength field, or -1 when no item is current.
     */
    public int getCategoryId() {
        if (getCurrentItem() != null) {
            return getCurrentItem().getStrength();
        }
        return -1;
    }

    public FilterState getFilterState() {
        return filterState;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * First restores each category's last-used filter, falling back to a fixed default name, then
     * restores the active category (default 1).
     */
    protected void loadSavedFilter() {
        int saveCate = prefs.getInt("BEAUTY_FILTER_CATE_MODE", 1);
        restoreFilterSetting("lastBeautyFilterNameCn", "Oops", 3);
        restoreFilterSetting("lastBeautyFilterNameClassic", "Champagne", 0);
        restoreFilterSetting("lastBeautyFilterNameSelfie", "BarbiePink", 1);
        restoreFilterSetting("lastBeautyFilterNameUnique", "LookAtMe", 2);
        // Mode 5 stands for the liked list. The last liked filter's own category becomes current
        // and replaces 5 in preferences; if that name is not found, the category stays as it is.
        if (saveCate == 5) {
            String lastName = prefs.getString("lastBeautyFilterNameLike", "");
            FilterVo item = findItem(lastName, false);
            if (item != null) {
                setCurrentCategory(item.getCategory());
                prefsEditor.putInt("BEAUTY_FILTER_CATE_MODE", item.getCategory());
                prefsEditor.apply();
            }
        } else {
            setCurrentCategory(saveCate);
        }
        containsItem(getCurrentItem());
        restoreLikedFilters();
        filterState = FilterState.START;
        updateForceShowCount();
    }

    /**
     * Returns without adding any filter when there is no context or the asset is not valid JSON.
     */
    protected void loadFilterJson() {
        JSONObject jsonObject = null;
        Context c = getContext();
        if (c == null) {
            return;
        }
        try {
            jsonObject = new JSONObject(AssetUtils.readAssetFile(c, "filter_beauty_new.json"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject == null) {
            return;
        }

        // These category numbers (3, 0, 1, 2) are the same ids used by restoreFilterSetting,
        // getCategoryName and the beauty_<category>_<id> strength keys.
        parseFilterArray(jsonObject, "premium_filters", "p_filter_thumb_", 3);
        parseFilterArray(jsonObject, "classic_filters", "c_filter_thumb_", 0);
        parseFilterArray(jsonObject, "selfie_filters", "filter_thumb_", 1);
        parseFilterArray(jsonObject, "unique_filters", "u_filter_thumb_", 2);
    }

    /**
     * In this class it is called only from ensureStarted, so each listener hears at most one
     * onLoad per instance.
     */
    protected void notifyLoadListeners() {
        if (loadListeners == null || loadListeners.size() <= 0) {
            return;
        }
        for (LoadListener listener : loadListeners) {
            listener.onLoad();
        }
    }

    @Override
    public String getStoreId() {
        return "filter";
    }

    /**
     * The body runs at most once, and initCallback calls it only after ready. Saved filters and
     * options are restored before load listeners are told, so those listeners see the restored
     * selection.
     */
    protected void ensureStarted() {
        if (started) {
            return;
        }
        started = true;
        loadSavedFilter();
        if (usesSelectedCategory()) {
            restoreOptions();
        }
        notifyLoadListeners();
    }

    /**
     * Null entries are skipped; setFilterListener and addFilterListener can both register null.
     */
    public void notifyFilterListeners() {
        if (filterListeners == null) {
            return;
        }
        for (FilterListener fl : filterListeners) {
            if (fl != null) {
                fl.onFilterChanged();
            }
        }
    }

    public void updateForceShowCount() {
        readForceShowCount();
    }


    /**
     * Clears the pending callback and marks the manager ready even if the JSON load has not
     * completed. When no callback is registered, it changes nothing.
     */
    public void releaseStartCallback() {
        if (startCallback != null) {
            startCallback = null;
            ready = true;
        }
    }

    @Override
    public boolean usesSelectedCategory() {
        return true;
    }

    /**
     * Rebuilds activeGpuFilter from the current item's name and category, then applies the item's
     * stored strength without saving it. Nothing happens unless there is a current item and the
     * current category's text parses as an integer.
     */
    public void updateGpuFilter() {
        FilterVo currentItem = getCurrentItem();
        Integer currentCategory = parseIntegerOrNull(getCurrentCategory());
        if (currentItem == null || currentCategory == null) {
            return;
        }

        // Selfie category (1): six names keep the previous activeGpuFilter and get no strength. A
        // few names map to dedicated kinds or provider filters, and every other name uses LOOKUP
        // on the base filter.
        if (currentCategory == 1) {
            String currentFilterName = currentItem.getId();
            if (currentFilterName.equals("Sketch") || currentFilterName.equals("B-Cross")
                    || currentFilterName.equals("Sobel-B") || currentFilterName.equals("Painting")
                    || currentFilterName.equals("X-ray") || currentFilterName.equals("4-Picaso")) {
                return;
            }

            GpuFilterProvider provider = GpuFilterProvider.getInstance();
            if (currentFilterName.equals("Monster")) {
                activeGpuFilter = new FilterAdjuster(provider.getBaseFilter(), FilterType.FilterKind.STRETCHDISTORTION);

            } else if (currentFilterName.equals("W-Cross")) {
                activeGpuFilter = new FilterAdjuster(provider.getBaseFilter(), FilterType.FilterKind.CROSSHATCH);

            } else if (currentFilterName.equals("Sobel-W")) {
                activeGpuFilter = new FilterAdjuster(provider.getSobelFilter());

            } else if (currentFilterName.equals("CarToon")) {
                activeGpuFilter = new FilterAdjuster(provider.getCartoonFilter());

            } else if (currentFilterName.equals("Picaso")) {
                activeGpuFilter = new FilterAdjuster(provider.getPicasoFilter());

            } else if (currentFilterName.equals("Mosaic")) {
                activeGpuFilter = new FilterAdjuster(provider.getBaseFilter(), FilterType.FilterKind.PIXELLATE);

            } else {
                activeGpuFilter = new FilterAdjuster(provider.getBaseFilter(), FilterType.FilterKind.LOOKUP);

            }
            // getFilterId returns the item's strength, so a stored 47, for example, is rounded to
            // 50 by applyStrength before it reaches the adjuster.
            applyStrength(getFilterId(currentItem), false);
        } else {
            // Every category other than 1 uses the LOOKUP kind on the base filter.
            activeGpuFilter = new FilterAdjuster(GpuFilterProvider.getInstance().getBaseFilter(), FilterType.FilterKind.LOOKUP);
            applyStrength(getFilterId(currentItem), false);
        }
    }

    /**
     * Category 3, and any number not listed below, gives an empty string.
     */
    public String getCategoryName() {
        String result = "";
        int cat = (int) getCurrentCategory();
        switch (cat) {
            case -2:
                result = "Star";
                break;
            case 0:
                result = "Classic";
                break;
            case 1:
                result = "Selfie";
                break;
            case 2:
                result = "Unique";
                break;
        }
        return result;
    }

    /**
     * Same effect as setAdjustSettings: creates the exposure adjuster with a null base on first
     * use and stores the settings for the next switch.
     */
    public void setAdjustSettingsLazy(SyncRenderState settings) {
        if (gpuFilter == null) {
            gpuFilter = new FilterAdjuster(null);
        }
        this.adjustSettings = settings;
    }

    /**
     * The value is kept even when no adjuster exists, so switchFilterCore can apply it later when
     * switchTime is set. Listeners are notified only when the adjuster is updated right away.
     */
    public void setIntensity(int ratio) {
        this.intensity = ratio;
        if (gpuFilter != null) {
            gpuFilter.setIntensity(ratio);
            notifyFilterListeners();
        }
    }

    /**
     * Double-checked creation under instanceLock. A null context before the first creation leaves
     * instance null and returns null; once an instance exists, later calls ignore the context.
     */
    public static FilterManager initialize(Context context) {
        if (null == instance) {
            synchronized (instanceLock) {
                if (null == instance && null != context) {
                    instance = new FilterManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Switches as neither a snapshot nor video.
     */
    public void switchFilter(final boolean isBackground, final boolean switchTime) {
        switchFilterAsync(isBackground, switchTime, false);
    }

    public void removeFilterListener(FilterListener l) {
        if (filterListeners != null) {
            filterListeners.remove(l);
        }
    }

    /**
     * Null arguments or an unknown category leave everything unchanged. Otherwise the stored name,
     * or the default when none is stored, is looked up in that category and made its current item.
     */
    protected void restoreFilterSetting(String settingName, String defaultName, Object category) {
        if (settingName == null || defaultName == null || category == null) {
            return;
        }
        String name = prefs.getString(settingName, defaultName);
        ContentNavigator<FilterVo>.CategoryBucket cate = getCategory(category);
        if (cate == null) {
            return;
        }
        FilterVo item = cate.findByName(name);
        cate.setCurrent(indexIn(cate, item), item);
    }

    /**
     * Builds one FilterVo per entry of the named JSON array and adds it to categoryMode. An
     * exception, such as a missing id or a malformed colour, stops the rest of that array, while
     * entries already added stay.
     */
    protected void parseFilterArray(JSONObject parent, String filterCategory, String
            previewFileStartString, int categoryMode) {
        try {
            JSONArray LikeArray = parent.getJSONArray(filterCategory);
            for (int i = 0; i < LikeArray.length(); i++) {
                JSONObject kk = (JSONObject) LikeArray.get(i);
                String id = kk.getString("id");
                // The thumbnail name is the prefix plus the id lowercased, with '-', '.' and ' '
                // turned into '_'. For example, prefix c_filter_thumb_ and id B-Cross give
                // c_filter_thumb_b_cross. getIdentifier returns 0 when no such drawable exists,
                // and the original thumbnail is then used.
                String previewFileName = previewFileStartString + id.toLowerCase().replace("-", "_").replace(".", "_").replace(" ", "_");

                //Set filter Thumbnail Resid show in camera UI
                int previewResId = getResources().getIdentifier(previewFileName,
                        "drawable", getContext().getPackageName());

                // A strength saved by applyStrength under this key wins over the JSON default. A
                // missing or null strength marks the filter locked and leaves its strength unset.
                String prefName = "beauty_" + categoryMode + "_" + id;
                int strength = 0;
                if (!kk.isNull("strength")) {
                    strength = prefs.getInt(prefName, kk.getInt("strength"));
                } else {
                    strength = -1;
                }
                boolean isEnablePreviewFilter = true;
                if (!kk.isNull("isEnablePreviewFilter")) {
                    isEnablePreviewFilter = kk.getBoolean("isEnablePreviewFilter");
                }
                String name = id;
                if (!kk.isNull("name")) {
                    name = kk.getString("name");
                }

                // When oldname is present, it replaces the id as the payload.
                String payload = id;
                if (!kk.isNull("oldname")) {
                    payload = kk.getString("oldname");
                }
                final String []color = {"#54CDC3"};
                if (!kk.isNull("color")) {
                    color[0] = kk.getString("color");
                }
                FilterVo filterVo = new FilterVo();
                filterVo.setId(id);
                filterVo.setName(name);
                filterVo.applyPayload(payload);
                filterVo.setEnabled(false);
                // Color.parseColor throws IllegalArgumentException for an unparsable colour, which
                // ends the loop through the catch.
                filterVo.setColor(Color.parseColor(color[0]));
                filterVo.setCategory(categoryMode);
                //Set filter Thumbnail Resid show in camera UI
                filterVo.setPosition(previewResId != 0 ? previewResId : R.drawable.filter_thumb_original);
                if (strength == -1) {
                    filterVo.setLocked(true);
                } else {
                    filterVo.setStrength(strength);
                }
                filterVo.setAutoSave(isEnablePreviewFilter);
                addItem(categoryMode, filterVo);
            }
        } catch (Exception e) {
            DebugLog.error("HJ", "Exception e: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * The callback fires at once if the JSON load has already finished; otherwise the load
     * completion fires it later through initCallback.
     */
    public void setStartCallback(StartListener callback) {
        this.startCallback = callback;
        if (this.initCallback != null) {
            this.initCallback.onStart();
        }
    }

    public void notifyTouch(ContentNavigator.MoveResult result, int dx, int dy, boolean switchTime) {
        if (touchListeners == null) {
            return;
        }
        for (TouchListener l : touchListeners) {
            l.onTouch(result, dx, dy, switchTime);
        }
    }


    /**
     * Null listeners are rejected here, so notifyTouch can call every entry without a check.
     */
    public void addTouchListener(TouchListener l) {
        if (touchListeners == null || l == null) {
            return;
        }
        touchListeners.add(l);
    }

    /**
     * Creates the exposure adjuster with a null base on first use. The settings are read by the
     * next switchFilterCore run, not applied to the current group.
     */
    public void setAdjustSettings(SyncRenderState settings) {
        if (gpuFilter == null) {
            gpuFilter = new FilterAdjuster(null);
        }
        this.adjustSettings = settings;
    }

    /**
     * Rounds through roundStrength, pushes the result to activeGpuFilter and notifies listeners.
     */
    public void applyStrength(int strength, boolean isAdjusted) {
        if (activeGpuFilter == null) {
            return;
        }

        strength = roundStrength(strength);

        activeGpuFilter.setIntensity(strength);
        notifyFilterListeners();

        // With isAdjusted, the rounded value is saved and copied into the current item. For
        // example, 63 on classic filter Champagne stores 70 under beauty_0_Champagne, which
        // parseFilterArray reads on the next load.
        if (isAdjusted) {
            if (getCurrentItem() != null) {
                if (prefsEditor != null) {
                    String strenghKey = "beauty_" + getCurrentItem().getCategory() + "_" + getCurrentItem().getId();
                    prefsEditor.putInt(strenghKey, strength);
                    prefsEditor.apply();

                    getCurrentItem().setStrength(strength);
                }
            }
        }
    }

    /**
     * Delegates to the provider with the item's category and name plus the effects already
     * prepared in filters.
     */
    protected FilterGroup createGpuFilter(FilterType filters, FilterVo currentItem, boolean isBackground) {
        return GpuFilterProvider.getInstance().createFilter(getContext(),
                currentItem.getCategory(),
                currentItem.getName(),
                filters,
                isBackground);
    }

    public void switchFilterAsync(final boolean isBackground, final boolean switchTime, final boolean isSnap) {
        switchFilterCore(isBackground, switchTime, isSnap, false);
    }

    /**
     * Null gives 0; otherwise the item's strength, which updateGpuFilter passes to applyStrength.
     */
    public int getFilterId(FilterVo currentFilter) {
        if (null == currentFilter) {
            return 0;
        }
        return currentFilter.getStrength();
    }

    public void notifyFilterApplied(FilterGroup filterGroup, FilterVo filter, boolean isBackground) {
        if (filterListeners != null) {
            // Iterates over a copy, so a listener may add or remove listeners from inside its
            // callback without a ConcurrentModificationException.
            ArrayList<FilterListener> listeners = new ArrayList(filterListeners);
            for (FilterListener l : listeners) {
                if (l != null) {
                    l.onFilterApplied(filterGroup, filter, isBackground);
                }
            }
        }
    }

    /**
     * Replaces all listeners with this one. A null argument leaves a single null entry, which the
     * notification loops skip.
     */
    public void setFilterListener(FilterListener l) {
        if (filterListeners == null) {
            return;
        }
        filterListeners.clear();
        filterListeners.add(l);
    }

    public void setFilterState(FilterState filterState) {
        this.filterState = filterState;
    }

    /**
     * Adds a listener next to the registered ones (setFilterListener replaces them all).
     */
    public void addFilterListener(FilterListener l) {
        if (filterListeners != null) {
            filterListeners.add(l);
        }
    }

    public boolean isSquareMode() {
        return squareMode;
    }

    public void setSquareMode(boolean squareMode) {
        this.squareMode = squareMode;
    }

    /**
     * The restored options need nothing rebuilt here.
     */
    @Override
    public void onOptionsChanged() {
    }

    /**
     * Uses the selected item, not the current one, and does no work when nothing is selected.
     */
    public void switchFilterCore(final boolean isBackground, final boolean switchTime, final boolean isSnap, final boolean isVideo) {
        final FilterVo currentFilter = getSelectedItem();
        DebugLog.error("HJ", "filter : " + (currentFilter == null ? "Null" : currentFilter.getId()) + " / isBackground : " + isBackground);
        if (currentFilter == null) {
            return;
        }
        Observable.create(new ObservableOnSubscribe<FilterGroup>() {
            @Override
            public void subscribe(ObservableEmitter<FilterGroup> emitter) {
                DebugLog.debug("riui randomFilter switchfilter " + randomIndex);
                // Runs on an io thread, so gpuFilter, intensity and adjustSettings are read as
                // they stand when the worker runs.
                FilterType filters = new FilterType();
                if (gpuFilter != null) {
                    gpuFilter.bind(filters, FilterType.FilterKind.EXPOSURE);
                    if (intensity >= 0 && switchTime) {
                        gpuFilter.setIntensity(intensity);
                    }
                }
                // The vignette needs both the filter's autoSave flag and randomIndex 0; any other
                // non-negative value adds nothing here.
                if (currentFilter.isAutoSave() && randomIndex > -1) {
                    if (randomIndex == 0) {
                        //vignette add
                        PointF center = new PointF(0.5f, 0.5f);
                        float[] vignetteColor = new float[]{0.0f, 0.0f, 0.0f};
                        float vignetteStart = 0.3f;
                        float vignetteEnd = 0.85f;
                        filters.addEffect(FilterType.FilterKind.PREVIEW_VIGNETTE, center, vignetteColor, vignetteStart, vignetteEnd);
                    }
                }

                FilterGroup newGropuFilter = null;
                // Video builds a conditional group straight from the effects, adding exposure when
                // switchTime is set. Stills ask the provider for the filter's own group.
                if (isVideo) {
                    if (switchTime) {
                        filters.addEffect(FilterType.FilterKind.EXPOSURE);
                    }
                    newGropuFilter = new ConditionalFilterGroup(filters);
                } else {
                    newGropuFilter = createGpuFilter(filters, currentFilter, isBackground);
                }

                // Adjustment layers are added only to conditional groups; other group types from
                // the provider are emitted as they are.
                if (adjustEnabled && newGropuFilter instanceof ConditionalFilterGroup &&
                        adjustSettings != null) {
                    newGropuFilter.addFilter(adjustSettings.getOverlay());
                    newGropuFilter.addFilter(adjustSettings.getShadow());
                    newGropuFilter.addFilter(adjustSettings.getGlow());
                }

                emitter.onNext(newGropuFilter);
                emitter.onComplete();
                DebugLog.debug("randomFilter switchfilter end");
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<FilterGroup>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(FilterGroup filterGroup) {
                        DebugLog.debug("randomFilter switchfilter notified");
                        // Runs on the main thread and replaces activeGpuFilter before listeners are notified.
                        updateGpuFilter();
                        // Snapshots still rebuild the adjuster but do not notify filter listeners.
                        if (!isSnap) {
                            notifyFilterApplied(filterGroup, currentFilter, isBackground);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Both completion paths clear switching, so a failed build does not leave
                        // it set.
                        switching = false;
                        DebugLog.error("HJ", "Exception : " + e.toString());
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                        switching = false;
                    }
                });
    }

    public void readForceShowCount() {
        prefs.getInt("filterForceShowCount", 2);
    }


    public enum FilterState {START, SWIPE, RANDOM, SELECT, SHOT, NONE}

    /**
     * Unknown data types give null.
     */
    @Override
    public SyncVo createFromData(String dataType, String data) {
        SyncVo result = null;
        if (FilterVo.isFilterVo(dataType)) {
            result = new FilterVo().fromJson(data);
        } else if (SimpleSyncVo.isSimpleSyncableVo(dataType)) {
            result = new SimpleSyncVo().createFrom(data);
        }
        return result;
    }

    /**
     * The preferences opened here are read by parseFilterArray during the JSON load and by the
     * restore steps, so they must exist before either runs.
     */
    @Override
    protected void createCategories() {
        prefs = getContext().getSharedPreferences(DisplayConstants.label, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        loadListeners = new ArrayList<>();
    }

    @Override
    protected void setupCategories() {
        // Loads the JSON asset on an io thread. Afterwards, on the main thread, ready is set and
        // initCallback runs; it starts the manager if setStartCallback has already fired, or
        // otherwise waits for it.
        Observable.create(new ObservableOnSubscribe<Void>() {
            @Override
            public void subscribe(ObservableEmitter<Void> emitter) {
                loadFilterJson();
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Void aVoid) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        DebugLog.error("HJ", "Exception e: " + e.toString());
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                        ready = true;
                        if (initCallback != null) {
                            initCallback.onStart();
                        }
                    }
                });
    }

    public void onReady() {
        // not implemented.
    }

    public void onVisibilityChanged(boolean visible) {
        // not implemented.
    }

    // Moves a strength in 0..99 up to the next multiple of ten; values below 5 become 0.
    public int roundStrength(int strength) {
        // Values outside 0..99 pass through unchanged, e.g. 100 stays 100 and -3 stays -3. Inside
        // that range, 4 gives 0, 5 gives 10 and 95 gives 100.
        if (strength >= 0 && strength < 5) {
            strength = 0;
        } else if (strength >= 5 && strength < 10) {
            strength = 10;
        } else if (strength >= 10 && strength < 20) {
            strength = 20;
        } else if (strength >= 20 && strength < 30) {
            strength = 30;
        } else if (strength >= 30 && strength < 40) {
            strength = 40;
        } else if (strength >= 40 && strength < 50) {
            strength = 50;
        } else if (strength >= 50 && strength < 60) {
            strength = 60;
        } else if (strength >= 60 && strength < 70) {
            strength = 70;
        } else if (strength >= 70 && strength < 80) {
            strength = 80;
        } else if (strength >= 80 && strength < 90) {
            strength = 90;
        } else if (strength >= 90 && strength < 100) {
            strength = 100;
        }
        return strength;
    }

    /**
     * onFilterChanged follows strength and intensity changes. onFilterApplied receives each newly
     * built group after a non-snapshot switch, and its last argument carries the isBackground
     * flag.
     */
    public interface FilterListener {
        void onFilterChanged();

        void onFilterApplied(FilterGroup filterGroup, FilterVo filterItem, boolean isChanged);
    }

    /**
     * Notified after ensureStarted has restored saved filters.
     */
    public interface LoadListener {
        void onLoad();
    }

    public interface TouchListener {
        void onTouch(ContentNavigator.MoveResult result, int dx, int dy, boolean switchTime);
    }

    /**
     * Called through initCallback once the JSON has loaded and a callback is set.
     */
    public interface StartListener {
        void onStart();
    }
}
