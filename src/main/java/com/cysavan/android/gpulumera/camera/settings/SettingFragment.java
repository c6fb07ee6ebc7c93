/*
 * Builds and runs a settings screen. A background task walks the setting XML resource and turns
 * each start tag into a SettingItem. Each item reads its attributes, its stored preference and any
 * missing permissions, and the visible rows go to a single-column RecyclerView adapter.
 * SettingItem instances read and write static app state in AppState and AppFlags and write through
 * the shared SharedPreferences editor. Option rows that share a key are grouped in itemsByKey, so
 * a choice can redraw its siblings. Permission and location answers come back through
 * onPermissionResult or onActivityResult and are routed to pendingItem. initViews must run from
 * onCreateView before any load, because items need preferences, editor and adapter.
 */
package com.cysavan.android.gpulumera.camera.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.gpu.DeviceInfo;
import app.base.AppFlags;
import app.ui.base.BaseActivity;
import app.display.DisplayHelper;
import app.ui.fragment.DisplayConstants;
import app.ui.base.util.DebugLog;
import app.ui.base.util.MemoryUtils;
import app.ui.base.util.ViewUtils;
import app.filter.ui.AppState;
import app.filter.ui.FontLoader;
import app.config.StorageUtils;

import com.cysavan.android.gpulumera.base.BaseTypefaceOwner;
import com.cysavan.android.gpulumera.base.PictailBaseActivity;
import com.cysavan.android.gpulumera.util.LocationService;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.ScaleRelativeLayout;
import com.elvaren.base.ui.adapter.ItemAdapter;
import com.elvaren.base.ui.adapter.items.AbstractItem;
import com.elvaren.base.ui.adapter.items.MediaItem;
import com.elvaren.base.ui.adapter.items.ViewHolderItem;
import com.elvaren.base.ui.adapter.viewholders.ItemViewHolder;
import com.elvaren.base.ui.flexibleadapter.common.SmoothScrollGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 환경설정 레이아웃 관리를 담당하는 클래스이다.<br>
 **/
public class SettingFragment extends BaseTypefaceOwner {

	/**
	 * Rows are filtered by this mode through their notsupport attribute. setCaptureMode reloads
	 * the XML whenever the mode moves between the two values.
	 */
	public enum CaptureMode {
		CAMERA,
		VIDEO
	}

	/**
	 * The host asks the system on the fragment's behalf. Code 13 is used for the save-path row and
	 * code 9 for the geotag row.
	 */
	public interface PermissionRequestListener {
		void onPermissionRequest(String[] permissions, int requestCode);
	}

	/**
	 * Fired after a real quality change to any value other than NORMAL.
	 */
	public interface SettingChangeListener {
		void onSettingChanged();
	}

	/**
	 * One row parsed from a start tag of the setting XML. As an inner class it shares the
	 * fragment's preferences, editor, adapter, savePath and mode, so it must be built after
	 * initViews has set them. viewItem stays null for hidden rows and for tags other than category
	 * and item, and the load task drops those.
	 */
	public class SettingItem {
		private String title = "";
		private String note = "";
		/**
		 * Option index taken from the value attribute and compared with enum ordinals. It is -1
		 * when the attribute is missing or not an integer.
		 */
		private int value = -1;
		private MediaItem viewItem;
		private Drawable icon;
		private String key = "";
		/**
		 * After parsing this holds a TYPE_ constant, or -1 for an unknown type. Category rows
		 * never call readType, so they keep 1, which equals TYPE_OPTION.
		 */
		private int type = 1;
		/**
		 * Permissions not yet granted. Null means there is nothing to request, and onItemSelected
		 * and setBooleanValue then apply the choice at once.
		 */
		private String[] permissions = null;
		private String savedValue = null;

		public SettingItem(XmlPullParser parser) {
			parse(parser);
		}

		public String getKey() {
			return key;
		}

		public MediaItem getViewItem() {
			return viewItem;
		}

		/**
		 * Redraws only this row. It does nothing once onDestroyView has cleared the adapter.
		 */
		public void refreshView() {
			if (adapter == null) {
				return;
			}

			int position = adapter.getPositionOf(viewItem);
			adapter.notifyItemChanged(position);
		}

		/**
		 * Tells whether this option row is the current choice by comparing its value with an
		 * ordinal held in AppState. For example, an isPicQuality row with value 1 is active only
		 * while AppState.quality.ordinal() is 1.
		 */
		public boolean isActive() {
			if (key == null) {
				return false;
			}

			switch (key) {
				//noinspection ConstantConditions
				case "isStartPage":

					if (AppState.startPage.ordinal() == value) {
						return true;
					}
					break;
				case "isPicQuality":

					if (AppState.quality.ordinal() == value) {
						return true;
					}
					break;
				// The save-path rows are a two-way choice. Value 0 is active while savePath equals
				// the default pictailDir, and value 1 while it differs, which is why the result is
				// inverted below.
				case "imageSavePathVisible":
					boolean isSamePath = false;
					if (savePath != null && savePath.equals(AppState.pictailDir)) {
						isSamePath = true;
					}

					if (value == 1) {
						isSamePath = !isSamePath;
					}
					return isSamePath;
			}
			return false;
		}

		/**
		 * True only for indices 0 and 1. isItemVisible uses this to hide those two isPicQuality
		 * choices on one device family.
		 */
		public boolean isToggleOrOption() {
			return value == 0 || value == 1;
		}

		public String[] getPermissions() {
			return permissions;
		}

		public String getTitle() {
			return title;
		}

		/**
		 * Once the custom-folder choice (value 1) is active, the row shows the chosen path.
		 * Otherwise it shows note, which for item rows is the unsupported-device text or null.
		 */
		public String getDisplayValue() {
			if ("imageSavePathVisible".equals(key) && value == 1) {
				if (isActive()) {
					return savePath;
				}
			}

			return note;
		}

		public int getType() {
			return type;
		}

		/**
		 * isSaveOrig is disabled while filter mode is off, and isAutoSave while
		 * AppFlags.isAutoSave, which the isConShot toggle sets, is on. key is compared with
		 * key.equals, so it must be non-null here.
		 */
		public boolean isDisabled() {
			if (key.equals("isSaveOrig") && !AppState.isFilterMode)
				return true;

			if (key.equals("isAutoSave") && AppFlags.isAutoSave)
				return true;

			if (key.equals("isConShot") && conShotEnable)
				return true;
			return false;
		}

		/**
		 * Only option rows with a parsed value are grouped, each under its own key, so every
		 * choice of one option lands in the same itemsByKey list.
		 */
		public String getDependencyKey() {
			if (value != -1 && type == TYPE_OPTION) {
				return key;
			}
			return null;
		}

		public Drawable getIcon() {
			return icon;
		}

		/**
		 * Applies an option choice. It maps value to the matching enum, stores it in AppState and
		 * the preferences, and redraws the sibling rows through updateDependentItems when
		 * something really changed. For example, tapping the isPicQuality row whose value equals
		 * the current quality ordinal leaves isUpdated false, so nothing is redrawn and newValue
		 * comes back unchanged.
		 */
		public boolean onItemSelected(boolean newValue) {
			boolean isUpdated = true;
			DebugLog.Logger.logValues("QZ", new Object[] { title + " : " + value + " / " + newValue });

			// itemsByKey is null after onDestroyView, so a late tap returns without touching any
			// state.
			if (key == null || itemsByKey == null)
				return newValue;

			boolean needRefresh = false;
			switch (key) {
				//noinspection ConstantConditions
				case "isStartPage":

					// Falls back to START_PAGE_MAIN when value matches none of the three ordinals.
					AppState.CameraPage page = AppState.CameraPage.START_PAGE_MAIN;
					if (AppState.CameraPage.START_PAGE_MAIN.ordinal() == value) {
						page = AppState.CameraPage.START_PAGE_MAIN;
					} else if (AppState.CameraPage.BEAUTY_CAMERA_FRONT.ordinal() == value) {
						page = AppState.CameraPage.BEAUTY_CAMERA_FRONT;
					} else if (AppState.CameraPage.FILTER_CAMERA_BACK.ordinal() == value) {
						page = AppState.CameraPage.FILTER_CAMERA_BACK;
					}

					// This comparison runs before the assignment below, so isUpdated shows whether
					// the start page really changed. The preference is written either way.
					if (AppState.startPage.ordinal() == value) {
						isUpdated = false;
					}

					AppState.startPage = page;
					editor.putInt(key, value);
					editor.apply();
					needRefresh = isUpdated;
					break;
				case "isPicQuality":

					AppState.Quality qualityValue = AppState.Quality.HIGH;
					if (AppState.Quality.HIGH.ordinal() == value) {
						qualityValue = AppState.Quality.HIGH;
					} else if (AppState.Quality.MEDIUM.ordinal() == value) {
						qualityValue = AppState.Quality.MEDIUM;
					} else if (AppState.Quality.NORMAL.ordinal() == value) {
						qualityValue = AppState.Quality.NORMAL;
					}

					if (AppState.quality == qualityValue) {
						isUpdated = false;
					}

					AppState.quality = qualityValue;

					editor.putInt(key, value);
					editor.apply();

					// Only real changes away from NORMAL are reported. A switch to NORMAL is saved
					// but not announced.
					if (changeListener != null && isUpdated) {
						if (qualityValue != AppState.Quality.NORMAL)
							changeListener.onSettingChanged();
					}
					needRefresh = isUpdated;
					break;
				case "imageSavePathVisible":
					// With no outstanding permission the choice applies at once. Otherwise the
					// request goes out and onResult(13) applies the choice after the grant.
					if (getPermissions() == null) {
						needRefresh = resetSavePath();
					} else {
						requestPermission(13);
					}
					break;
			}

			if (needRefresh) {
				newValue = updateDependentItems(key, value, newValue);
			}

			return newValue;
		}

		/**
		 * Re-checks the missing permissions against the activity and shrinks the array to those
		 * still not granted, or to null when all are granted. It returns true only if something is
		 * still missing. Below API 23, or with no permissions, it returns false and leaves the
		 * array untouched.
		 */
		public boolean requestPermissions() {
			boolean outbool = false;
			String[] outs = null;
			if (Build.VERSION.SDK_INT >= 23) {
				ArrayList<String> outputs = new ArrayList<>();
				if (permissions != null && permissions.length > 0) {
					for (String s : permissions) {
						if (getActivity().checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED) {
							outputs.add(s);
						}
					}

					outs = (outputs.size() <= 0) ? null : outputs.toArray(new String[outputs.size()]);
					if (outs != null) {
						outbool = true;
						getStringByName("setting_" + key.toLowerCase() + "_permission");
					}

					permissions = outs;
				}
			}

			return outbool;
		}

		/**
		 * pendingItem records this row so onPermissionResult and onActivityResult know which row
		 * asked. With no listener nothing is requested and pendingItem is left as it was.
		 */
		public void requestPermission(int requestCode) {
			if (permissionListener == null) {
				return;
			}

			permissionListener.onPermissionRequest(permissions, requestCode);
			pendingItem = this;
		}

		/**
		 * Clears the permission list so later selections skip the request path. It then applies
		 * the save-path choice for code 13 and redraws the row.
		 */
		public void onResult(int requestCode) {
			permissions = null;
			if (requestCode == 13)
				resetSavePath();
			refreshView();
		}

		/**
		 * Value 0 restores the default folder and saves it under both preference keys. Value 1
		 * opens the folder picker on the host activity. The result tells whether the group needs
		 * redrawing: with savePath already custom, choosing 0 returns true and choosing 1 returns
		 * false.
		 */
		public boolean resetSavePath() {
			// Returns false with no change when the fragment is detached or its activity is not a
			// BaseActivity.
			if (getActivity() == null || !(getActivity() instanceof BaseActivity)) {
				return false;
			}

			boolean updated = false;
			if (savePath != null && !savePath.equals(AppState.pictailDir)) {
				updated = true;
			}

			if (value == 0) {
				savePath = AppState.pictailDir;
				AppState.pictailDirPath = savePath;
				editor.putString("imageSavePath", AppState.pictailDir);
				editor.putString("imageSavePathVisible", savePath);
				editor.apply();
			} else {

				updated = !updated;
				((PictailBaseActivity) getActivity()).showFolderPicker();
			}
			return updated;
		}

		@Nullable
		private String[] readPermissions(XmlPullParser parser) {
			String[] outs = null;
			if (Build.VERSION.SDK_INT >= 23) {
				ArrayList<String> outputs = new ArrayList<>();
				try {
					String perms = parser.getAttributeValue(null, "permission");
					if (perms == null) {
						return null;
					} else if (perms.equals("android.permission.SYSTEM_ALERT_WINDOW")) {
						if (Settings.canDrawOverlays(getContext())) {
							return null;
						}
					}

					for (String s : perms.split(";")) {
						if (getActivity().checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED) {
							outputs.add(s);
						}
					}

				} catch (Exception e) {
					DebugLog.Logger.log("QZ", "Exception : " + e.toString());
					e.printStackTrace();
				}
				// If an exception occurred, whatever was collected before it still counts here.
				outs = outputs.size() <= 0 ? null : outputs.toArray(new String[outputs.size()]);
				if (outs != null) {
					getStringByName("setting_" + key.toLowerCase() + "_permission");
				}
			}
			return outs;
		}

		/**
		 * Only isPicQuality value 2 on the device family that DeviceInfo flags gets a message.
		 * Every other row gets null.
		 */
		private String getUnsupportedMessage() {
			String unsupportedMessage = null;
			if (DeviceInfo.isSamsungG850Family() && key != null) {
				if (key.equals("isPicQuality")) {
					if (value == 2) {
						unsupportedMessage = getStringByName("setting_unsupported_device");
					}
				}
			}

			return unsupportedMessage;
		}

		/**
		 * A missing or non-numeric value attribute gives -1, which getDependencyKey treats as
		 * ungrouped.
		 */
		private int readValue(XmlPullParser parser) {
			int val = -1;
			try {
				String v = parser.getAttributeValue(null, "value");
				val = Integer.parseInt(v);
			} catch (Exception e) {
			}

			return val;
		}

		private int readDefaultInt(XmlPullParser parser) {
			int val = -1;
			try {
				String v = parser.getAttributeValue(null, "defaultvalue");
				val = Integer.parseInt(v);
			} catch (Exception e) {
				DebugLog.Logger.log("QZ", "Exception : " + e.toString());
				e.printStackTrace();
			}

			return val;
		}

		/**
		 * Reads the stored value according to the savetype attribute. A missing savetype reads as
		 * an empty string and matches no case. For imageSavePathVisible it also loads the
		 * fragment-wide savePath, with AppState.pictailDir as the default.
		 */
		private void readSavedValue(XmlPullParser parser) {
			if (key != null) {
				String type = readSaveType(parser);
				switch (type) {
					case "boolean":
						preferences.getBoolean(key, readDefaultBoolean(parser));
						break;
					case "int":

						if ("isPicQuality".equals(key)) {
							if (preferences.getInt(key, -1) == -1) {
								if (preferences.getInt("isPicQualityFromFirebase", -1) == -1) {
									preferences.getInt(key, readDefaultInt(parser));
								}
							} else {
								preferences.getInt(key, readDefaultInt(parser));
							}
						}
						break;
					case "string":
						if ("imageSavePathVisible".equals(key)) {
							// one-time migration of the stored save location into a readable path
							if (!preferences.getBoolean("fixSavePath", false)) {
								// The flag is written first, so the migration runs only once even
								// if the conversion below fails.
								editor.putBoolean("fixSavePath", true).apply();
								// The old imageSavePath value is parsed as a Uri and passed to
								// StorageUtils.getPathFromUri. The result replaces the stored
								// path. The default pictailDir is used when nothing was stored.
								Uri treeUri = Uri.parse(preferences.getString("imageSavePath", AppState.pictailDir));
								String savePath = StorageUtils.getPathFromUri(getActivity(), treeUri);
								editor.putString(key, savePath).apply();
							}

							savedValue = preferences.getString(key, AppState.pictailDir);
							savePath = savedValue;
						} else {
							savedValue = preferences.getString(key, readDefaultString(parser));
						}
						break;
				}
			}
		}

		private String readDefaultString(XmlPullParser parser) {
			String val = null;
			try {
				String v = parser.getAttributeValue(null, "defaultvalue");
				val = v;
			} catch (Exception e) {
				DebugLog.Logger.log("QZ", "Exception : " + e.toString());
				e.printStackTrace();
			}

			return val;
		}

		private String readSaveType(XmlPullParser parser) {
			String val = "";
			try {
				String v = parser.getAttributeValue(null, "savetype");
				val = v;
			} catch (Exception e) {
				DebugLog.Logger.log("QZ", "Exception : " + e.toString());
				e.printStackTrace();
			}

			if (val == null) {
				val = "";
			}

			return val;
		}

		/**
		 * isFlipLeft takes its default from AppState.isAutoSave instead of the XML. For other keys
		 * only the literal "true" gives true, and a missing attribute falls back to false through
		 * the caught exception.
		 */
		private boolean readDefaultBoolean(XmlPullParser parser) {
			boolean val = false;
			try {
				if (key.equals("isFlipLeft")) {
					if (AppState.isAutoSave) {
						return true;
					} else {
						return false;
					}
				}

				String v = parser.getAttributeValue(null, "defaultvalue");
				val = v.equals("true");
			} catch (Exception e) {
			}

			return val;
		}

		private String readKey(XmlPullParser parser) {
			String val = null;
			try {
				String v = parser.getAttributeValue(null, "key");
				val = v;
			} catch (Exception e) {
				DebugLog.Logger.log("QZ", "Exception : " + e.toString());
				e.printStackTrace();
			}

			return val;
		}

		/**
		 * Looks up a string resource by name in the app package. An unknown name resolves to id 0,
		 * getString then throws, and the method returns null.
		 */
		private String getStringByName(String name) {
			if (name == null)
				return null;

			int resId = 0;
			String ret = null;
			try {
				resId = getResources().getIdentifier(name, "string", getContext()
					.getApplicationContext()
					.getPackageName());
				ret = getString(resId);
			} catch (Exception e) {
				DebugLog.Logger.log("QZ", "Exception : " + e.toString());
				e.printStackTrace();
			}

			return ret;
		}

		/**
		 * The normal-quality title gets the mute-mode text appended as "normal - mute", so that
		 * choice shows both. If the mute-mode string is missing, the plain title is used.
		 */
		private String readTitle(XmlPullParser parser) {
			String v = parser.getAttributeValue(null, "string");
			String save_mode = null;
			if (v != null && v.equals("setting_pic_quality_normal")) {
				save_mode = getStringByName("setting_mute_mode");
				return getStringByName(v) + (save_mode != null ? " - " + save_mode : "");
			} else {
				return getStringByName(v);
			}

		}

		/**
		 * Resolves the drawable attribute by resource name. A missing attribute gives null, and a
		 * failed lookup is logged and also gives null.
		 */
		private Drawable readDrawable(XmlPullParser parser) {
			Drawable drawable = null;
			try {
				String v = parser.getAttributeValue(null, "drawable");
				String pkg = getContext().getApplicationContext().getPackageName();
				if (v != null) {
					int resId = getResources().getIdentifier(v, "drawable", pkg);
					drawable = getResources().getDrawable(resId);
				}
			} catch (Exception e) {
				DebugLog.Logger.log("QZ", "Exception : " + e.toString());
				e.printStackTrace();
			}

			return drawable;

		}

		/**
		 * Maps the type string to an index 0 to 3 and then to a TYPE_ constant. For example,
		 * "toggle" becomes 1 and then TYPE_TOGGLE, which is 2. Any unrecognized string ends as -1,
		 * which dispatchAction ignores.
		 */
		private int readType(XmlPullParser parser) {
			int val = -1;
			String v = parser.getAttributeValue(null, "type");

			switch (v) {
				case "option":
					val = 0;
					break;
				case "toggle":
					val = 1;
					break;
				case "button":
					val = 2;
					break;
				case "banner":
					val = 3;
					break;
			}

			switch (val) {
				case 0:
					val = TYPE_OPTION;
					break;
				case 1:
					val = TYPE_TOGGLE;
					break;
				case 2:
					val = TYPE_BUTTON;
					break;
				case 3:
					val = TYPE_BANNER;
					break;
				default:
					val = -1;
					break;
			}

			return val;
		}

		private String readNotSupport(XmlPullParser parser) {
			String v = null;
			try {
				v = parser.getAttributeValue(null, "notsupport");
			} catch (Exception e) {
			}

			return v;
		}

		// an item is hidden unless its "notsupport" attribute names the current capture mode
		private boolean isHiddenItem(XmlPullParser parser) {
			// hidden starts as true and is cleared unless notsupport equals the current mode name,
			// ignoring case. For example, notsupport="video" hides the row only in VIDEO mode. The
			// save-path row on KitKat and the PinkLady key are always hidden, and no_ad follows
			// isAdRemoved.
			boolean hidden = true;

			if (("imageSavePathVisible".equals(key) && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
				   || "PinkLady".equalsIgnoreCase(key)) {
				hidden = true;
			} else if ("no_ad".equals(key)) {
				hidden = isAdRemoved();
			} else {
				String notSupportedMode = readNotSupport(parser);
				if (notSupportedMode == null || !mode.toString().equalsIgnoreCase(notSupportedMode)) {
					hidden = false;
				}
			}

			return hidden;
		}

		/**
		 * Dispatches in two steps: the key string maps to a SETTING_KEY_ constant, then the
		 * constant maps to the action. Unlisted keys stay -1 and do nothing. key must be non-null,
		 * because a switch on a null String throws.
		 */
		public void performAction() {

			@SuppressWarnings("ConstantConditions")
			int action = -1;
			switch (key) {
				case "email_to":
					action = SETTING_KEY_EMAIL_TO;
					break;
				case "give":
					action = SETTING_KEY_GIVE;
					break;
				case "tell":
					action = SETTING_KEY_TELL;
					break;
				case "no_ad":
					action = SETTING_KEY_NO_AD;
					break;
				case "privacy":
					action = SETTING_KEY_PRIVACY;
					break;
			}

			switch (action) {
				case SETTING_KEY_EMAIL_TO:
					sendFeedbackEmail();
					break;
				case SETTING_KEY_GIVE:
					openStore();
					break;
				case SETTING_KEY_TELL:
					shareApp();
					break;
				case SETTING_KEY_NO_AD:
					requestAdRemoval();
					break;
				case SETTING_KEY_PRIVACY:
					openPrivacyPolicy();
					break;
				default:
					break;
			}
		}

		/**
		 * Only button and banner rows act here. Other types do nothing.
		 */
		public void dispatchAction() {
			switch (type) {
				case TYPE_BUTTON:
					performAction();
					break;
				case TYPE_BANNER:
					checkKey();
					break;
			}
		}

		/**
		 * Stores the isPolicyWithdraw flag from AppState.isDirty, then calls the fragment's
		 * onPolicyWithdrawn hook.
		 */
		public void withdrawPolicy() {
			if (preferences != null) {
				preferences.edit().putBoolean("isPolicyWithdraw", AppState.isDirty).apply();
			}

			SettingFragment.this.onPolicyWithdrawn();
		}

		public void checkKey() {
			if (key == null) return;
		}

		private void openStore() {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
			startActivity(intent);
		}

		/**
		 * The mail body is a bracketed device summary: app name, model, version name, brand and
		 * SDK level. If the package lookup fails, the body stays null.
		 */
		private void sendFeedbackEmail() {
			String email = null;

			try {
				email = "[" + getString(R.string.app_name) + " / " + Build.MODEL + " / "
					+ getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName + " / " + Build.BRAND + " / " + Build.VERSION.SDK_INT + " / Android] \n";
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			String[] recipients = new String[] { "feedback@mail.example" };
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
			emailIntent.putExtra(Intent.EXTRA_TEXT, email);
			emailIntent.setType("message/rfc822");
			startActivity(Intent.createChooser(emailIntent, getString(R.string.plese_select_mailback)));
		}

		/**
		 * Shares the app name and a store-page link built from the package name as plain text.
		 */
		private void shareApp() {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
			sendIntent.putExtra(Intent.EXTRA_TEXT, "[" + getString(R.string.app_name) + "]" + "\nhttps://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
			sendIntent.setType("text/plain");

			startActivity(sendIntent);
		}

		public void openPrivacyPolicy() {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL)));
		}

		public void requestAdRemoval() {
			SettingFragment.this.onAdRemovalRequested();
		}

		/**
		 * Applies a toggle. It updates the matching static flag, redraws rows that depend on it,
		 * and saves newValue under key. Unknown keys are only logged and never saved. It returns
		 * false only in the geotag case that had to start the location-settings check, where the
		 * switch has not taken effect yet.
		 */
		public boolean setBooleanValue(boolean newValue) {
			boolean isUpdated = true;
			boolean needSave = false;
			switch (key) {
				//noinspection ConstantConditions
				case "isSaveOrig":
					AppState.isFlashOn = newValue;
					needSave = true;
					break;
				case "isGeoTag":
					// When location permission is missing, it requests it with code 9 and still
					// saves the requested value.
					if (getPermissions() != null) {
						requestPermission(9);
						needSave = true;
					} else {
						// Turning geotag on while the network location provider is off keeps it
						// disabled, remembers this row as pendingItem and asks a new
						// LocationService to check the location settings. onDestroyView releases
						// only the latest LocationService.
						if (newValue && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
							isUpdated = false;
							pendingItem = this;
							AppState.isLocationEnabled = false;
							locationService = new LocationService(getActivity());
							locationService.init();
							locationService.checkLocationSettings();
							needSave = true;
						} else {
							AppState.isLocationEnabled = newValue;
							needSave = true;
						}
					}
					break;

				// Enabling isConShot also forces filter mode on, so the isAutoSave and isSaveOrig
				// rows are redrawn to match.
				case "isConShot":
					AppFlags.isAutoSave = newValue;
					if (newValue) {
						AppState.isFilterMode = true;
					}
					refreshItemByKey("isAutoSave");
					refreshItemByKey("isSaveOrig");
					needSave = true;
					break;
				case "isFlipLeft":
					AppFlags.isFlipped = newValue;
					needSave = true;
					break;
				// Turning isAutoSave off also clears isFlashOn, which together with filter mode
				// decides the isSaveOrig state.
				case "isAutoSave":
					AppState.isFilterMode = newValue;
					if (!newValue)
						AppState.isFlashOn = false;
					refreshItemByKey("isSaveOrig");
					needSave = true;
					break;
				default:
					DebugLog.Logger.log("QZ", "***** Unknown Setting item : " + key);
					break;
			}

			if (needSave) {
				editor.putBoolean(key, newValue);
				editor.apply();
			}
			return isUpdated;
		}

		/**
		 * Reads the same flags that setBooleanValue writes. For example, isSaveOrig reads as on
		 * only when filter mode and isFlashOn are both true.
		 */
		public boolean getBooleanValue() {
			boolean result = false;
			switch (key) {
				//noinspection ConstantConditions
				case "isSaveOrig":
					result = AppState.isFilterMode && AppState.isFlashOn;
					break;
				case "isGeoTag":
					result = AppState.isLocationEnabled;
					break;

				case "isConShot":
					result = AppFlags.isAutoSave;
					break;
				case "isFlipLeft":
					result = AppFlags.isFlipped;
					break;
				case "isAutoSave":
					result = AppState.isFilterMode;
					break;
				default:
					DebugLog.Logger.log("QZ", "***** Unknown Setting item : " + key);
					break;
			}

			return result;
		}

		/**
		 * Title and key are read first because the hidden check depends on key. Category tags
		 * become header rows that carry only a title. Item tags read the rest of their attributes.
		 * Any other tag leaves viewItem null.
		 */
		public void parse(XmlPullParser parser) {
			title = readTitle(parser);
			key = readKey(parser);

			if (isHiddenItem(parser)) {
				viewItem = null;
				return;
			}

			switch (parser.getName()) {
				case "category":
					viewItem = new SettingHeaderItem(title);
					break;
				case "item":
					value = readValue(parser);
					// value must already be read, because the message depends on it.
					note = getUnsupportedMessage();
					readSavedValue(parser);
					permissions = readPermissions(parser);
					icon = readDrawable(parser);
					type = readType(parser);

					viewItem = new SettingItemFactory(this);
					break;
			}
		}

	}

	/**
	 * Parses the XML off the UI thread into private lists, then onPostExecute swaps them into the
	 * fragment on the UI thread. onPreExecute must create the lists first. A cancelled task skips
	 * onPostExecute, so the fragment keeps its previous lists.
	 */
	private class SettingLoadTask extends AsyncTask<Void, Void, Void> {
		private ArrayList<MediaItem> items;
		private HashMap<String, ArrayList<SettingItem>> itemGroups;
		private ArrayList<SettingItem> itemsNeedingPermission;

		@Override
		protected Void doInBackground(Void... voids) {
			XmlResourceParser settingItems = null;
			try {
				settingItems = getResources().getXml(R.xml.setting);

				// Every START_TAG, including the root and category tags, is handed to SettingItem.
				// Tags that produce no view item are skipped.
				int eventType = settingItems.next();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						SettingItem settingItem = new SettingItem(settingItems);
						if (settingItem.getViewItem() != null) {
							if (isItemVisible(settingItem)) {
								items.add(settingItem.getViewItem());

								// Grouped options go into itemGroups so siblings can be redrawn
								// together. Ungrouped rows that still lack permissions are kept
								// for removeUnavailableItems.
								String dependencyKey = settingItem.getDependencyKey();
								if (dependencyKey != null) {
									if (!itemGroups.containsKey(dependencyKey)) {
										itemGroups.put(dependencyKey, new ArrayList<>());
									}

									itemGroups.get(dependencyKey).add(settingItem);
								} else {
									if (settingItem.getPermissions() != null) {
										itemsNeedingPermission.add(settingItem);
									}
								}
							}
						}
					}

					eventType = settingItems.next();
				}

				items.add(new CopyrightItem("copyright"));
			} catch (Exception e) {
				e.printStackTrace();
				// On any failure the collected rows are dropped and items becomes null, which
				// onPostExecute then installs as the fragment's list.
				items.clear();
				items = null;
				itemGroups.clear();
				itemsNeedingPermission.clear();
			} finally {
				if (settingItems != null) {
					settingItems.close();
				}
			}

			return null;
		}

		/**
		 * Hides isPicQuality rows with value 0 or 1 on the device family that DeviceInfo flags.
		 * All other rows stay visible.
		 */
		private boolean isItemVisible(SettingItem settingItem) {
			boolean visible = true;
			if (DeviceInfo.isSamsungG850Family()) {
				if (settingItem.getKey() != null) {
					if (settingItem.getKey().equals("isPicQuality")) {
						DebugLog.Logger.debug("Casey key : " + settingItem.getKey() + " / " + settingItem.isToggleOrOption());
						if (settingItem.isToggleOrOption()) {
							return false;
						}
					}
				}
			}
			return visible;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			if (SettingFragment.this.items != null) {
				SettingFragment.this.items.clear();
				SettingFragment.this.items = null;
			}

			SettingFragment.this.items = items;
			itemsByKey = itemGroups;
			permissionItems = itemsNeedingPermission;
			refresh();
			items = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			items = new ArrayList<>();
			itemGroups = new HashMap<>();
			itemsNeedingPermission = new ArrayList<>();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			clearItems();
		}

		@Override
		protected void onCancelled(Void aVoid) {
			super.onCancelled(aVoid);
			clearItems();
		}

		/**
		 * Empties only the task's own list. After onPostExecute that reference is null, so nothing
		 * happens.
		 */
		private void clearItems() {
			if (items != null) {
				items.clear();
			}
			items = null;
		}

	}

	/**
	 * Footer row that cannot be selected, dragged or swiped. Equality is by key, so two footers
	 * with the same key compare equal.
	 */
	private class CopyrightItem extends AbstractItem<CopyrightItem.CopyrightViewHolder, SettingItemFactory> implements ViewHolderItem<CopyrightItem.CopyrightViewHolder> {
		private String key = null;

		public CopyrightItem(String key) {
			super();
			setSelectable(false);
			setDraggable(false);
			setSwipeable(false);
			this.key = key;
		}

		@Override
		public boolean equals(Object inObject) {
			if(inObject != null && inObject instanceof CopyrightItem) {
				CopyrightItem item = (CopyrightItem) inObject;
				if(item.key != null && item.key.equals(key)) {
					return true;
				}
			}

			return false;
		}

		@Override
		public int getLayoutRes() {
			return R.layout.line_setting_copyright;
		}

		@Override
		public CopyrightViewHolder createViewHolder(ItemAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
			return new CopyrightViewHolder(LayoutInflater.from(parent.getContext()).inflate(getLayoutRes(), parent, false), adapter);
		}

		@Override
		public void bindViewHolder(ItemAdapter adapter, CopyrightViewHolder holder, int position, List list) {

		}

		public class CopyrightViewHolder extends ItemViewHolder {

			private TextView copyrightText;

			public CopyrightViewHolder(View view, ItemAdapter adapter) {
				super(view, adapter, true);
				copyrightText = (TextView) view.findViewById(R.id.tv_copyright);
				DisplayHelper helper = DisplayHelper.getInstance(view.getContext());
				helper.applyTypeface(FontLoader.bodyTypeface, R.dimen.main_page_navigation_copyright_font_size, new TextView[] { copyrightText });
				// On scaled displays the header's top margin, height and right margin come from
				// dimension resources instead of the layout.
				if (helper.getScaleRatio() > 1) {
					RelativeLayout titleBar = (RelativeLayout) view.findViewById(R.id.ly_navigation_header);
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
					params.topMargin = (int) helper.dimenToPx(R.dimen.main_page_navigation_header_margin_top);
					params.height = (int) helper.dimenToPx(R.dimen.main_page_navigation_copyright_height);

					titleBar.setLayoutParams(params);

					params = (ViewGroup.MarginLayoutParams) titleBar.getLayoutParams();
					params.rightMargin = (int) helper.dimenToPx(R.dimen.main_page_navigation_copyright_margin_right);
					titleBar.setLayoutParams(params);

				}

			}
		}
	}

	/**
	 * Internal action codes used only by the two-step switch in performAction.
	 */
	private static final int SETTING_KEY_GIVE = 1;
	private static final int SETTING_KEY_TELL = 2;
	private static final int SETTING_KEY_NO_AD = 3;
	private static final int SETTING_KEY_EMAIL_TO = 0;
	private static final int SETTING_KEY_PRIVACY = 4;

	/**
	 * Row types produced by readType. TYPE_OPTION rows are the only ones grouped by key.
	 */
	public static final int TYPE_OPTION = 1;
	public static final int TYPE_TOGGLE = 2;
	public static final int TYPE_BUTTON = 3;
	public static final int TYPE_BANNER = 4;

	public static final String PRIVACY_POLICY_URL = "https://www.company.example/privacy-policy";

	/**
	 * Current image folder shown by the save-path rows. It is set while parsing, by resetSavePath
	 * and by setSavePath, and compared with AppState.pictailDir to decide which of the two rows is
	 * active.
	 */
	private String savePath = null;

	private GridLayoutManager layoutManager;
	private RecyclerView recyclerView;
	private ItemAdapter<MediaItem> adapter;
	/**
	 * Compared with each row's notsupport attribute while parsing.
	 */
	private CaptureMode mode = CaptureMode.CAMERA;

	protected SharedPreferences preferences;
	protected SharedPreferences.Editor editor;

	private ArrayList<MediaItem> items = null;
	private SettingLoadTask loadTask;
	private LocationManager locationManager;
	/**
	 * Row waiting on a permission or location-settings answer. onPermissionResult and
	 * onActivityResult route to it.
	 */
	private SettingItem pendingItem;
	private LocationService locationService;
	/**
	 * Ungrouped rows whose permissions were missing at load time. removeUnavailableItems prunes
	 * this list.
	 */
	private ArrayList<SettingItem> permissionItems;
	/**
	 * Option rows grouped by key, so one choice can redraw all its siblings.
	 */
	private HashMap<String, ArrayList<SettingItem>> itemsByKey;
	private PermissionRequestListener permissionListener;
	/**
	 * While true, handleBack keeps the screen open.
	 */
	private boolean locked;
	private SettingChangeListener changeListener;
	private boolean conShotEnable;

	private PackageManager packageManager;

	private View rootView;
	private ScaleRelativeLayout closeButton;
	private View dummySoftkey;

	/**
	 * Preferences and itemsByKey must exist before loadSettings, since SettingItem reads the
	 * preferences from the background task and onItemSelected checks itemsByKey.
	 */
	private void initViews() {
		preferences = getActivity().getSharedPreferences(DisplayConstants.label, Context.MODE_PRIVATE);
		editor = preferences.edit();
		itemsByKey = new HashMap<>();
		permissionItems = new ArrayList<>();
		items = new ArrayList<>();
		packageManager = rootView.getContext().getPackageManager();

		// The adapter starts on an empty list. Loaded rows arrive later through refresh.
		adapter = new ItemAdapter<>(items, getActivity());
		adapter.initialize();
		adapter.setScrollAnimationEnabled(true);
		adapter.setReverseScrollAnimationEnabled(false);
		adapter.setDragEnabled(false);
		adapter.setSwipeEnabled(false);
		adapter.applySettings();
		layoutManager = createLayoutManager();

		recyclerView = (RecyclerView) rootView.findViewById(R.id.lv_navigation);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);

		closeButton = (ScaleRelativeLayout) rootView.findViewById(R.id.btn_close);
		closeButton.setOnClickListener(this);

		DisplayHelper helper = DisplayHelper.getInstance(getContext());
		if (helper.getScaleRatio() > 1) {
			int padding = (int) helper.dimenToPx(R.dimen.main_page_navigation_padding_lr);
			recyclerView.setPadding(padding, recyclerView.getPaddingTop(), padding, recyclerView.getPaddingBottom());
		}

		// Runs after the adapter is set up, so it exists when onPostExecute calls refresh.
		loadSettings();

		dummySoftkey = rootView.findViewById(R.id.dummy_softkey);
		DisplayHelper.setViewHeight(AppState.statusBarHeight, dummySoftkey);
	}

	private void slideIn() {
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
		animation.setDuration(300);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The view is made visible only when the slide starts, because onCreateView
				// inflates it INVISIBLE.
				rootView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		rootView.startAnimation(animation);
	}

	/**
	 * Replaces every adapter row with the current items list and redraws. It does nothing once the
	 * adapter is cleared.
	 */
	public void refresh() {
		if (adapter == null) return;

		adapter.removeRange(0, adapter.getItemCount());
		adapter.addItems(0, items);
		adapter.notifyDataSetChanged();
	}

	public void removeUnavailableItems() {
		// drop items whose permissions have all been granted.
		if (permissionItems != null) {
			Iterator<SettingItem> iter = permissionItems.iterator();
			while (iter.hasNext()) {
				SettingItem item = iter.next();
				if (item != null) {
					// requestPermissions returns false when nothing is missing, including below
					// API 23, so those rows leave the list. Rows that stay have their permission
					// arrays shrunk.
					if (!item.requestPermissions()) {
						iter.remove();
					}
				}
			}
		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		DebugLog.Logger.trace();
		super.onActivityCreated(savedInstanceState);
		slideIn();
	}

	/**
	 * Handles only codes 13 (save path) and 9 (geotag) with RESULT_OK. The pending row takes
	 * priority. Otherwise the first adapter row with the matching key receives the result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 13) {
			if (resultCode == Activity.RESULT_OK) {
				if (pendingItem != null) {
					pendingItem.onResult(requestCode);
				} else {
					for (int i = 0; i < adapter.getItems().size(); i++) {
						if (adapter.getItem(i) instanceof SettingItemFactory) {
							SettingItem item = ((SettingItemFactory) adapter.getItem(i)).getSettingItem();
							if (item != null && "imageSavePathVisible".equals(item.key)) {
								item.onResult(requestCode);
								break;
							}
						}
					}
				}
			}
		} else if (requestCode == 9) {
			if (resultCode == Activity.RESULT_OK) {
				if (pendingItem != null) {
					pendingItem.onResult(requestCode);
				} else {
					for (int i = 0; i < adapter.getItems().size(); i++) {
						if (adapter.getItem(i) instanceof SettingItemFactory) {
							SettingItem item = ((SettingItemFactory) adapter.getItem(i)).getSettingItem();
							if (item != null && "isGeoTag".equals(item.key)) {
								item.onResult(requestCode);
								break;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.Logger.trace();
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DebugLog.Logger.trace();
		rootView = inflater.inflate(R.layout.fragment_setting, container, false);
		rootView.setVisibility(View.INVISIBLE);

		// Fetched before initViews so the geotag toggle can query the network provider.
		locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

		initViews();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		if (locationService != null) {
			locationService.destory();
			locationService = null;
		}

		if (loadTask != null) {
			loadTask.cancel(false);
			loadTask = null;

		}
		if (permissionItems != null) {
			permissionItems.clear();
			permissionItems = null;
		}

		if(itemsByKey != null) {
			itemsByKey.clear();
			itemsByKey = null;
		}

		// With the adapter null, refreshView and refresh become no-ops.
		if(adapter != null) {
			adapter = null;
		}

		if (rootView != null) {
			ViewUtils.recycle(rootView);
		}

		MemoryUtils.release();

		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		DebugLog.Logger.trace();
		super.onHiddenChanged(hidden);
		if (hidden) {
			removeFragment();
		} else {
			slideIn();
		}
	}

	@Override
	public void onPause() {
		DebugLog.Logger.trace();
		super.onPause();
	}

	@Override
	public void onResume() {
		DebugLog.Logger.trace();
		super.onResume();
	}

	/**
	 * Redraws the save-path rows without changing any value.
	 */
	public void refreshSavePathItem() {
		updateDependentItems("imageSavePathVisible", 0, false);
	}

	/**
	 * Within the same camera or non-camera category, it only re-checks permission rows. A change
	 * of category reloads the XML so notsupport filtering runs again. With two modes, a reload
	 * happens exactly when the mode changes.
	 */
	public void setCaptureMode(CaptureMode nowMode) {
		if (isCameraMode(mode) == isCameraMode(nowMode)) {
			mode = nowMode;
			removeUnavailableItems();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			mode = nowMode;
			loadSettings();
		}
	}

	public boolean isCameraMode(CaptureMode mode) {
		return mode == CaptureMode.CAMERA;
	}

	@Override
	protected void onViewClicked(View v) {
		super.onViewClicked(v);
		switch (v.getId()) {
			case R.id.btn_close:
				handleBack();
				break;
		}
	}

	@Override
	public void removeFragment() {
		// The actual removal waits until the slide-down animation ends.
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
		animation.setDuration(300);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				SettingFragment.super.removeFragment();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		rootView.startAnimation(animation);
	}

	/**
	 * Single-span grid, so every row takes the full width.
	 */
	protected GridLayoutManager createLayoutManager() {
		SmoothScrollGridLayoutManager layoutManager = new SmoothScrollGridLayoutManager(getActivity(), 1);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int i) {
				return 1;
			}
		});

		layoutManager.setAutoMeasureEnabled(false);
		return layoutManager;
	}

	/**
	 * Any running load is cancelled first, so only the newest task can install its results.
	 */
	public void loadSettings() {
		if (loadTask != null) {
			loadTask.cancel(false);
			loadTask = null;
		}

		loadTask = new SettingLoadTask();
		loadTask.execute();
	}

	/**
	 * Returns true when the screen is locked, consuming the back press. Otherwise it starts
	 * closing and returns false.
	 */
	public boolean handleBack() {
		if (locked)
			return true;
		removeFragment();
		return false;
	}

	public void setChangeListener(SettingChangeListener listener) {
		changeListener = listener;
	}

	/**
	 * Redraws only the first adapter row with this key.
	 */
	public void refreshItemByKey(String key) {
		if (key == null) return;

		if (adapter != null) {
			for (int i = 0; i < adapter.getItems().size(); i++) {
				if (adapter.getItem(i) instanceof SettingItemFactory) {
					SettingItem item = ((SettingItemFactory) adapter.getItem(i)).getSettingItem();
					if (item != null && key.equals(item.key)) {
						item.refreshView();
						break;
					}
				}
			}

		}
	}

	/**
	 * Redraws every row grouped under key and returns whether the change counts as applied. The
	 * result starts as newValue and becomes true when newValue is false and a grouped row has this
	 * value. For example, isPicQuality with value 1 and newValue false returns true if a value-1
	 * row exists. A key with no group returns newValue unchanged. itemsByKey and adapter must be
	 * non-null.
	 */
	public boolean updateDependentItems(String key, int value, boolean newValue) {
		if (itemsByKey.containsKey(key)) {
			ArrayList<SettingItem> items = itemsByKey.get(key);
			int position = 0;
			boolean isUpdated = newValue;

			for (position = 0; position < items.size(); position++) {
				if (items.get(position).value == value && !newValue) {
					isUpdated = true;
				}

				adapter.notifyItemChanged(adapter.getPositionOf(items.get(position).getViewItem()));
			}

			newValue = isUpdated;
		}

		return newValue;
	}

	/**
	 * A null path means the default folder. Value -1 matches no grouped row, so the call below
	 * only redraws the save-path rows and returns false.
	 */
	public void setSavePath(String path) {
		if (path == null) {
			savePath = AppState.pictailDir;
		} else {
			savePath = path;
		}

		if (editor != null) {
			editor.putString("imageSavePathVisible", savePath);
			editor.apply();
		}

		updateDependentItems("imageSavePathVisible", -1, false);
	}

	public void setPermissionListener(PermissionRequestListener listener) {
		permissionListener = listener;
	}

	/**
	 * On a grant the pending row finishes its action. On a denial its row is only redrawn.
	 * pendingItem is not cleared here.
	 */
	public void onPermissionResult(int requestCode, boolean hasPermission) {
		DebugLog.Logger.debug("Robin onPerREsult " + hasPermission);
		if (pendingItem != null) {
			if (hasPermission) {
				pendingItem.onResult(requestCode);
			} else {
				refreshItemByKey(pendingItem.key);
			}
		}
	}

	/**
	 * Hook for subclasses. It does nothing by default.
	 */
	public void onPolicyWithdrawn() {
	}

	/**
	 * Defaults to false, which keeps the no_ad row visible.
	 */
	protected boolean isAdRemoved() {
		return false;
	}

	protected void onAdRemovalRequested() {
	}

	/**
	 * Redraws the first isFlipLeft row by its adapter position, if the adapter still exists.
	 */
	public void refreshFlipLeftItem(boolean value) {
		if (adapter == null || adapter.getItems() == null) {
			return;
		}

		for (int i = 0; i < adapter.getItems().size(); i++) {
			if (adapter.getItem(i) instanceof SettingItemFactory) {
				SettingItem item = ((SettingItemFactory) adapter.getItem(i)).getSettingItem();
				if (item != null && "isFlipLeft".equals(item.key)) {
					adapter.notifyItemChanged(i);
					break;
				}
			}
		}

	}

}
