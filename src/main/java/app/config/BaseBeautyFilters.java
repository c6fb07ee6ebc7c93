/*
 * Configures a filter manager for one beauty-filter set. It reads filter definitions from the
 * bundled filter.json asset and passes them to loadPresets, which a subclass overrides. It
 * restores the last chosen filter from preferences and builds GPU filters from each FilterVo's
 * shader name. The two navigation methods step the current item forward or back, switch the active
 * filter and report the move through notifyTouch. Square mode is always on, and strengths are
 * snapped to steps of ten.
 */
package app.config;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import app.ui.base.util.AssetUtils;
import app.ui.base.util.DebugLog;

import app.content.browse.ContentNavigator;
import beauty.filter.FilterManager;
import render.filter.FilterGroup;
import render.filter.FilterType;
import render.filter.GpuFilterProvider;
import sync.model.FilterVo;

import org.json.JSONArray;
import org.json.JSONException;

public class BaseBeautyFilters extends FilterManager {

	public void setCallback(Callback callback) {
	}

	public interface Callback {
	}

	/**
	 * Shared instance for this class and its subclasses; BeautyFilterPresets.initialize assigns it
	 * under presetsInstanceLock after testing for null both outside and inside the lock.
	 */
	protected static BaseBeautyFilters presetsInstance;
	protected final static Object presetsInstanceLock = new Object();


	protected BaseBeautyFilters(Context context) {
		super(context);

		this.setCycling(true, true);
	}

    /**
     * Restores the saved filter name for category 0, with "PinkLady 01" as the default, and makes
     * that category current. It then passes the current index to setIntensity and sets the state
     * to START.
     */
    @Override
    protected void loadSavedFilter() {
        // Boxed as an Integer because restoreFilterSetting takes an Object category and returns
        // early when that category is null.
        Integer category = 0;
        restoreFilterSetting("lastBeautyFilterNameClassic", "PinkLady 01", category);
        setCurrentCategory(category);

        containsItem(getCurrentItem());
        int pos = getCurrentIndex();
        setIntensity(pos);

        this.setFilterState(FilterState.START);
    }

    /**
     * A null FilterVo yields no filter. A shader named "original", in any letter case, gets a null
     * bitmap. Any other name becomes a raw resource name by replacing spaces with underscores and
     * lowercasing, so "Pink Lady" becomes "pink_lady". That resource is then loaded as the
     * filter's bitmap.
     */
    @Override
    protected FilterGroup createGpuFilter(FilterType type, FilterVo filterVo, boolean squareMode) {
        if (filterVo == null) {
            return null;
        }

        String shader = filterVo.getShader();

        if(shader !=null && shader.equalsIgnoreCase("original")){
            return GpuFilterProvider.getInstance().createFilter(getContext(), type, squareMode, null);
        } else {

            String filterId = shader.replace(" ", "_").toLowerCase();
            int resId = getResources().getIdentifier(filterId, "raw", getContext().getPackageName());
            Bitmap bitmap = GpuFilterProvider.getInstance().loadBitmap(getResources(), resId);

            return GpuFilterProvider.getInstance().createFilter(getContext(), type, squareMode, bitmap);
        }
    }

	@Override
	public boolean isSquareMode() {
		return true;
	}

	public void logSquareState(boolean isSquare) {

        DebugLog.Logger.debug("robin isSquare : " + isSquare);
	}

	/**
	 * Snaps 6..100 up to the next multiple of ten, and 0..5 down to 0. For example, 3 gives 0, 6
	 * gives 10, 41 gives 50, and 100 stays 100. Values below 0 or above 100 are returned
	 * unchanged.
	 */
	@Override
	public int roundStrength(int strength)
	{
		if (strength >= 0 && strength <= 5)
			strength = 0;
		else if (strength > 5 && strength <= 10)
			strength = 10;
		else if (strength > 10 && strength <= 20)
			strength = 20;
		else if (strength > 20 && strength <= 30)
			strength = 30;
		else if (strength > 30 && strength <= 40)
			strength = 40;
		else if (strength > 40 && strength <= 50)
			strength = 50;
		else if (strength > 50 && strength <= 60)
			strength = 60;
		else if (strength > 60 && strength <= 70)
			strength = 70;
		else if (strength > 70 && strength <= 80)
			strength = 80;
		else if (strength > 80 && strength <= 90)
			strength = 90;
		else if (strength > 90 && strength <= 100)
			strength = 100;
		return strength;
	}

    public void setOutputFlag(boolean enabled) {

        this.adjustEnabled = enabled;
    }

	/**
	 * Parses the whole asset as one JSON array and loads it as category 0. A parse failure is only
	 * logged.
	 */
	@Override
	protected void loadFilterJson() {
		Context context = this.getContext();

		try {
			JSONArray jsonArray = new JSONArray(AssetUtils.readAsset(context,"filter.json"));
			loadPresets(jsonArray, 0);

		} catch (JSONException e) {
			DebugLog.Logger.logWithTag("ZQ", "Exception e: " + e.toString());
			e.printStackTrace();
		}

	}

	// 하위 클래스에서 구현
	protected void loadPresets(JSONArray jsonArray, int category) {
		// Without an override, calling this throws a NullPointerException, because throw null
		// raises one.
		throw null;
	}

	/**
	 * Moves to the next item after onReady, then switches the filter and reports the previous and
	 * new indices. It passes true as the last notifyTouch argument, where getThumbnail passes
	 * false.
	 */
	@NonNull
	public ContentNavigator.MoveResult getPreview(boolean updateCurrent) {
		this.onReady();
		ContentNavigator.MoveResult result = super.moveToNextItem();
		int newIndex = getCurrentIndex();

		this.switchFilter(false, updateCurrent);

		this.notifyTouch(result, getPreviousIndex(), newIndex, true);

		return result;
	}

	/**
	 * Works like getPreview but moves to the previous item and passes false to notifyTouch.
	 */
	@NonNull
	public ContentNavigator.MoveResult getThumbnail(boolean updateCurrent) {
		this.onReady();
		ContentNavigator.MoveResult result = super.moveToPrevItem();
		int newIndex = getCurrentIndex();

		this.switchFilter(false, updateCurrent);

		this.notifyTouch(result, getPreviousIndex(), newIndex, false);
		return result;
	}


	/**
	 * Makes no change if any argument is null. Any "BlingBling" in the stored name is replaced
	 * before lookup, so a saved "BlingBling 02" is searched as "Cykik 02". The match becomes the
	 * current item of that category's bucket. Nothing is set when the category has no bucket.
	 */
	@Override
	protected void restoreFilterSetting(String prefKey, String defaultValue, Object category) {

        if (prefKey == null || defaultValue == null || category == null) {
            return;
        }

        String filterName = prefs.getString(prefKey, defaultValue);

        filterName = filterName.contains("BlingBling") ? filterName.replace("BlingBling", "Cykik") : filterName;

        ContentNavigator<FilterVo>.CategoryBucket items = getCategory(category);

        if (items != null) {

			FilterVo item = items.findByName(filterName);

			int selectedIndex = this.indexIn(items, item);

			items.setCurrent(selectedIndex, item);
        }

    }
}
