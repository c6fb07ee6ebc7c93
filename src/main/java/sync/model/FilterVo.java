/*
 * Holds one filter's settings as a SyncItem and converts them to and from a JSON string.
 * getPayload writes id, name, category, strength, skipcount, sync, color and at most one of
 * shaderRes or shader. fromJson reads the same keys back into this instance. Each shader setter
 * clears the other field, and the payload picks shaderRes whenever it is non-empty. The locked,
 * position and autoSave fields are not part of the payload.
 */
package sync.model;

import app.ui.base.util.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterVo extends SyncItem {
	private static final String TAG = "DBG";

	 private int  color;

	private int strength =100;
	private  boolean locked =false;
	private int position;
	/**
	 * -1 until a skip count is set; fromJson keeps the current value when skipcount is missing or
	 * JSON null.
	 */
	private int skipCount =-1;
	private boolean syncing =  false;
	private boolean autoSave=  true;
    private   String  shader ="";
	private  String shaderRes ="";

	public static  boolean isFilterVo(String vo){
		// Matches the string returned by getType.
		return "filter_vo".equals(vo);
	}

	@Override
	public String getType() {
		return "filter_vo";
	}



	@Override
	public void setCategory(int category) {
		super.setCategory(category);
	}

	public  void setColor(int color){
		this.color= color;
	}

	public void  setAutoSave(boolean autoSave){
		this.autoSave =autoSave;
	}
	public void  setStrength(int strength){
		this.strength = strength;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setShaderRes(String shaderRes){
		// Clears shader so that getPayload and getShader stop using it.
		this.shader = null;
		this.shaderRes =shaderRes;
	}




	public int  getColor(){
		return color;
	}


	public int getSkipCount() {
		return skipCount;
	}

	public int getStrength() {
		return strength;
	}

	public int getPosition() {
		return position;
	}

	public  boolean isAutoSave(){
		return  this.autoSave;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isSyncing() {
		return syncing;
	}


	public void applyPayload(String payload) {

	}



	/**
	 * @return	json
	 */
	@Override
	public String getPayload(){
		JSONObject object = new JSONObject();
		try {
			object.put("id",getId());
			object.put("name",getName());
			object.put("category", getCategory());
			object.put("strength", getStrength());
			object.put("skipcount", getSkipCount());
			object.put("sync", isSyncing());
			// Only one shader key is written. If shaderRes is empty and shader is null,
			// JSONObject.put with a null value leaves the key out, so neither appears.
			if(shaderRes!=null && !shaderRes.isEmpty()) {
				object.put("shaderRes", shaderRes);
			}else{
				object.put("shader", shader);
			}
			object.put("color", getColor());
		}
		catch(JSONException e){
			DebugLog.error(TAG, "Exception : " + e.toString());
			e.printStackTrace();
			object = null;
		}
		return  object.toString();
	}




	public void setSkipCount(int lastSkipCount) {
		this.skipCount = lastSkipCount;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setSyncing(boolean syncing) {
		this.syncing = syncing;
	}

	/**
	 * json string 데이터와 매핑 시킨다.
	 * Exception 시 null 리턴
	 */
	public  FilterVo  fromJson(String payload){
		try {
			JSONObject object = new JSONObject(payload);
			setId(object.getString("id"));
			String name;
			try {
				// A missing or unreadable name falls back to the id that was just set.
				if (object.has("name")) {
					name = object.getString("name");
					setName(name);
				} else {
					setName(getId());
				}
			} catch (Exception e) {
				setName(getId());
			}
			setCategory(object.getInt("category"));
			setStrength(object.getInt("strength"));
			if(!object.isNull("skipcount")) {
				setSkipCount(object.getInt("skipcount"));
			}
			setSyncing(object.getBoolean("sync"));
			String raw;
			// Whichever key is present decides the setter, which also clears the other shader
			// field.
			if(object.has("shaderRes")){
				raw =  object.getString("shaderRes");
				setShaderRes(raw);
			}else{
				raw = object.getString("shader");
				setShader(raw);
			}
			setColor(object.getInt("color"));
			return  this;
		} catch (JSONException e) {
			DebugLog.error(TAG, "Exception : " + e.toString());
			e.printStackTrace();
		}
		return null;
	}


	public   void  setShader(String shader){
		// Empty rather than null, so getPayload's isEmpty check on shaderRes holds.
		this.shaderRes ="";
		this.shader =shader;
	}

	/**
	 * The LUT name; without one set, the id names it ("PinkLady 01" -> raw/pinklady_01).
	 */
	public String getShader() {
		return shader != null && !shader.isEmpty() ? shader : getId();
	}
}
