/*
 * Builds the singleton beauty-filter preset list. initialize creates the one instance on the first
 * call that has a non-null context. loadPresets turns each JSON object from the parent's
 * filter.json into a FilterVo and adds it to the given category. Each filter's strength comes from
 * preferences and falls back to the JSON value. Filters without a strength are marked locked.
 */
package app.config;

import android.content.Context;
import android.graphics.Color;

import com.elvaren.android.pictail.sub1.R;

import app.ui.base.util.DebugLog;

import sync.model.FilterVo;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeautyFilterPresets extends BaseBeautyFilters {

	public static void warmUp(Context context) {

    }

	private BeautyFilterPresets(Context context) {
		super(context);
	}

	/**
	 * Lazily creates the shared instance under presetsInstanceLock. A null context with no instance yet
	 * returns null.
	 */
	public static BeautyFilterPresets initialize(Context context) {
        if (presetsInstance == null) {
            synchronized (presetsInstanceLock) {
                if (presetsInstance == null && context != null) {
                    presetsInstance = new BeautyFilterPresets(context);
                }
            }
        }
        return (BeautyFilterPresets)presetsInstance;
	}

	/**
	 * Every element needs "id" and "color". The thumbnail resource is "thumb2_" plus the
	 * lowercased id with spaces turned into underscores, so "PinkLady 01" looks up
	 * "thumb2_pinklady_01".
	 */
	@Override
	protected void loadPresets(JSONArray jsonArray, int category) {
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = (JSONObject) jsonArray.get(i);

				String id = item.getString("id");
				String color = item.getString("color");

				String filterId = "thumb2_"+id.toLowerCase().replace(" ", "_");
				int resId = getResources().getIdentifier(filterId, "drawable", getContext().getPackageName());

				// Stays -1 when "strength" is absent or null in the JSON. A saved value under
				// "beauty_<category>_<id>" overrides the JSON default.
				int strength = -1;

				if (!item.isNull("strength")){
					String prefKey = "beauty_"+category+"_"+id;
					strength = getPrefs().getInt(prefKey, item.getInt("strength"));
				}

				// Defaults to true when "isEnablePreviewFilter" is absent or null.
				boolean isAutoSave = true;

				if (!item.isNull("isEnablePreviewFilter")){
					isAutoSave = item.getBoolean("isEnablePreviewFilter");
				}

				// Display name shortens the prefix, so "PinkLady 01" becomes "PL01".
				String name = id.replace("PinkLady ", "PL");
				// An unparseable color string throws here, which ends the loop through the catch
				// below.
				int parsedColor = Color.parseColor(color);
				FilterVo filterVo = new FilterVo();
				filterVo.setName(name);
				filterVo.setId(id);
				filterVo.setColor(parsedColor);
				filterVo.setCategory(category);
				// A thumbnail missing from resources resolves to 0 and falls back to
				// R.drawable.zoo_original.
				filterVo.setPosition(resId == 0 ? R.drawable.zoo_original : resId);

				if (strength==-1){
					filterVo.setLocked(true);
				} else{
					filterVo.setStrength(strength);
				}

				filterVo.setAutoSave(isAutoSave);
				addItem(category, filterVo);
			}
		}catch (Exception e){
			DebugLog.Logger.logWithTag("ZQ", "Exception e: " + e.toString());
			e.printStackTrace();
		}
	}
}
