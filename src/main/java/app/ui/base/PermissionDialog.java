/*
 * Shows a dialog that lists the given permissions, one row per distinct label and description,
 * each with an icon and text taken from local resource maps or from the package manager, and
 * slides its body in and out. The constructor stores the names and listeners, and onCreate builds
 * the layout. For each name, onCreate makes a PermissionItem and passes it to createItemView, then
 * applies scaled fonts and spacing through DisplayHelper. The layout-id and typeface setters take
 * effect only before onCreate runs, because that is where they are read. dismiss plays a
 * slide-down animation and calls the base dismiss only when it ends, while show and
 * onWindowFocusChanged restore the body and replay the slide-up.
 */
package app.ui.base;

import com.elvaren.android.pictail.sub1.R;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.display.DisplayHelper;
import app.ui.base.util.FontManager;
import app.ui.base.util.DebugLog;

import com.elvaren.base.ui.ScaleImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class PermissionDialog extends Dialog {

	/**
	 * Permission names as passed in; when null, onCreate builds no rows.
	 */
	private String[] permissions;

	private LinearLayout dialogBody;
	private LinearLayout dialogWrapper;
	private View.OnClickListener okListener;
	private ScaleImageView okButton;
	private View.OnClickListener cancelListener;
	/**
	 * True from the start of the slide-down animation until its end; a dismiss call during that
	 * time returns at once, and the focus handler skips the slide-up.
	 */
	private boolean dismissing;
	private View dummySoftkey;
	private Spanned title;
	private TextView titleView;

	private DisplayHelper uiHelper;


	private int itemLayoutId = R.layout.dialog_permission_item;
	private int dialogLayoutId = R.layout.dialog_permission;

	private Typeface typeface = null;

	/**
	 * Icon overrides keyed by full permission name; both storage permissions share one icon, as do
	 * the two contact-related ones. resolveIcon falls back to the system icon for any name not
	 * listed.
	 */
	private HashMap<String, Integer> permissionIcons = new HashMap<String, Integer>() {{
		put(Manifest.permission.READ_EXTERNAL_STORAGE, R.drawable.permission_ic_folder);
		put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.drawable.permission_ic_folder);
		put(Manifest.permission.CAMERA, R.drawable.permission_ic_camera);
		put(Manifest.permission.ACCESS_COARSE_LOCATION, R.drawable.permission_ic_location);
		put(Manifest.permission.RECORD_AUDIO, R.drawable.permission_ic_mic);
		put(Manifest.permission.SYSTEM_ALERT_WINDOW, R.drawable.permission_ic_popup);
		put(Manifest.permission.READ_CONTACTS, R.drawable.permission_ic_address);
		put(Manifest.permission.GET_ACCOUNTS, R.drawable.permission_ic_address);
	}};

	/**
	 * Although named for titles, these strings replace the description text in resolveDescription;
	 * the label still comes from the system.
	 */
	private HashMap<String, Integer> permissionTitles = new HashMap<String, Integer>() {{
		put(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.permission_folder);
		put(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_folder);
		put(Manifest.permission.CAMERA, R.string.permission_camera);
		put(Manifest.permission.ACCESS_COARSE_LOCATION, R.string.permission_location);
		put(Manifest.permission.RECORD_AUDIO, R.string.permission_mic);
		put(Manifest.permission.SYSTEM_ALERT_WINDOW, R.string.permission_popup);
		put(Manifest.permission.READ_CONTACTS, R.string.permission_address);
		put(Manifest.permission.GET_ACCOUNTS, R.string.permission_address);
	}};

	public PermissionDialog(Context context, String[] permissions, View.OnClickListener okListener, View.OnClickListener cancelListener) {
		super(context, R.style.CustomAlertDialog);

		this.okListener = okListener;
		this.cancelListener = cancelListener;
		this.permissions = permissions;
		// Read once here, so a later setTypeface call replaces it for rows and title built
		// afterwards.
		typeface = FontManager.getDefaultTypeface(getContext());
	}

	@Override
	public void dismiss() {
		if (dismissing)
			return;
		// When onCreate has not run, dialogBody is null and the call returns without closing the
		// window; dismissAnimated(false) closes it directly.
		if (dialogBody != null) {
			Animation anim = AnimationUtils.loadAnimation(getContext(),
					R.anim.slide_down);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					dismissing = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Hiding the body before the window closes keeps it from showing again at its
					// resting position once the animation stops.
					if (dialogBody != null)
						dialogBody.setVisibility(View.INVISIBLE);
					dismissing = false;
					// Calls the base dismiss directly so it does not re-enter this override and
					// start another animation.
					PermissionDialog.super.dismiss();
				}
			});
			dialogBody.startAnimation(anim);
		}
	}

	@Override
	public void onBackPressed() {
		// The cancel listener receives a null view. The base handler then cancels the dialog if it
		// is cancelable, which goes through the animated dismiss above.
		if (cancelListener != null)
			cancelListener.onClick(null);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses whatever id setDialogLayoutId stored before this point; the layout must contain
		// ly_dialog, with the wrapper inside it.
		setContentView(dialogLayoutId);
		uiHelper = DisplayHelper.getInstance(getContext());
		dialogBody = (LinearLayout) findViewById(R.id.ly_dialog);
		dialogWrapper = (LinearLayout) dialogBody.findViewById(R.id.ly_permission_dialog_wrapper);
		okButton = (ScaleImageView) findViewById(R.id.btn_ok);
		// The OK button may be absent from a custom layout, so its listener is attached only when
		// the view exists.
		if (okButton != null)
			okButton.setOnClickListener(okListener);
		titleView = (TextView) findViewById(R.id.tv_permission_title);
		title = toHtml(getContext().getResources().getString(R.string.permission_title));
		titleView.setText(title);
		if (permissions != null) {
			LinearLayout permListLayout = (LinearLayout) findViewById(R.id.ly_permissions);
			// Collapses duplicates through PermissionItem.equals, which compares label and
			// description. For example, READ_ and WRITE_EXTERNAL_STORAGE share the folder
			// description, so when their labels also match, only the first gets a row. Invalid
			// items are still added but never match, and createItemView returns null for them, so
			// they add no row.
			ArrayList<PermissionItem> alreadyPasredList = new ArrayList<>();

			for (int i = 0; i < permissions.length; i++) {
				PermissionItem item = new PermissionItem(permissions[i]);
				if(!alreadyPasredList.contains(item)) {
					View v = createItemView(item, itemLayoutId);
					if (v != null)
						permListLayout.addView(v);
					alreadyPasredList.add(item);
				}
			}
		}
		dummySoftkey = findViewById(R.id.dummy_softkey);
		if (dummySoftkey != null && getContext() != null) {
			// Sets the spacer's height to the value DisplayHelper reports from getNavBarHeight.
			DisplayHelper.setViewHeight(DisplayHelper.getInstance(getContext()).getNavBarHeight(), dummySoftkey);
		}

		// Runs after uiHelper and titleView are set above, since it reads both.
		applyTitleStyle();
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Replays the slide-up each time the window regains focus, not only on first show, unless
		// a dismiss animation is running.
		if (hasFocus) {
			if (dialogBody != null && !dismissing) {
				Animation anim = AnimationUtils.loadAnimation(getContext(),
						R.anim.content_noti_dialog_slide_up);
				dialogBody.startAnimation(anim);
			}
		}
	}

	@Override
	public void show() {
		super.show();
		dismissing = false;
		// Clears any leftover slide-down and undoes the INVISIBLE set by an earlier dismiss, so a
		// reused dialog appears again.
		if (dialogBody != null) {
			dialogBody.clearAnimation();
			dialogBody.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only read in onCreate, so it must be called before the dialog is first shown.
	 */
	public void setDialogLayoutId(int layoutId) {
		dialogLayoutId = layoutId;
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	/**
	 * Read when rows are built in onCreate, so it must be set before the first show.
	 */
	public void setItemLayoutId(int layoutId) {
		itemLayoutId = layoutId;
	}

	// '#' opens a colored span and '%' closes it
	private Spanned toHtml(String source) {
		// Replaces every '#' and '%' in a single pass, so literal ones cannot appear. For example,
		// "Allow #app%" becomes "Allow <font ...>app</font>". The '#' inside the inserted tag is
		// not rewritten, because each replaceAll scans only its input.
		return Html.fromHtml(source.replaceAll("#", "<font color='#454545'>").replaceAll("%", "</font>"));
	}

	/**
	 * Returns null for an invalid item so that onCreate skips it. Otherwise it inflates the row,
	 * sets both texts, and puts the icon resource at the left of the name.
	 */
	private View createItemView(PermissionItem perm, int layoutId) {
		if (!perm.isValid()) {
			DebugLog.error("DBG", "Parse failed");
			return null;
		}
		View v = getLayoutInflater().inflate(layoutId, null);
		TextView permName = (TextView) v.findViewById(R.id.tv_permission_name);
		TextView permDesc = (TextView) v.findViewById(R.id.tv_permission_hint);

		permName.setTypeface(typeface);
		permName.setText(perm.getLabel());

		permDesc.setTypeface(typeface);
		permDesc.setText(perm.getDescription());
		permName.setCompoundDrawablesWithIntrinsicBounds(perm.icon, 0, 0, 0);

		if (uiHelper != null) {
			uiHelper.applyTypeface(typeface, R.dimen.custom_dialog_permission_item_title_font_size,
					permName);
			uiHelper.applyTypeface(typeface, R.dimen.custom_dialog_permission_item_hint_font_size,
					permDesc);
			// Margins are overridden only when DisplayHelper reports an adjusted scale; otherwise
			// the values from the item layout stand.
			if (uiHelper.isScaleAdjusted()) {
				View ly_item = v.findViewById(R.id.ly_permission_item);
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ly_item
						.getLayoutParams();
				lp.leftMargin = (int) uiHelper
						.dimenToPx(R.dimen.custom_dialog_permission_item_margin_left);
				lp.topMargin = (int) uiHelper
						.dimenToPx(R.dimen.custom_dialog_permission_item_margin_top);
				ly_item.setLayoutParams(lp);
			}
		}
		return v;
	}

	private void applyTitleStyle() {
		if (uiHelper != null) {
			uiHelper.applyTypeface(typeface, R.dimen.custom_dialog_permission_title_font_size,
					titleView);
			// As with the rows, padding, title margin and button height change only under an
			// adjusted scale.
			if (uiHelper.isScaleAdjusted()) {
				if (dialogWrapper != null) {
					int lr = (int) uiHelper
							.dimenToPx(R.dimen.custom_dialog_permission_wrapper_padding_lr);
					int t = (int) uiHelper.dimenToPx(R.dimen.custom_dialog_permission_wrapper_padding_top);
					int b = (int) uiHelper
							.dimenToPx(R.dimen.custom_dialog_permission_wrapper_padding_bottom);
					dialogWrapper.setPadding(lr, t, lr, b);
				}
				if (titleView != null) {
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) titleView
							.getLayoutParams();
					mlp.bottomMargin = (int) uiHelper
							.dimenToPx(R.dimen.custom_dialog_permission_title_margin_bottom);
					titleView.setLayoutParams(mlp);
				}
				if (okButton != null) {
					// Sets the OK button's height to 60 dp, converted to pixels by uiHelper.
					okButton.getLayoutParams().height = uiHelper.dpToPx(60);
				}
			}
		}
	}

	/**
	 * Resolves one permission name into a label, a description and an icon resource. The group's
	 * text is preferred; if that fails it uses the permission's own text. The item is valid only
	 * if one of those paths completes.
	 */
	private class PermissionItem {

		private String label;
		private String description;
		private boolean valid = false;
		private int icon;

		public PermissionItem(String permissionName) {
			// PermissionFragment passes the names without their "android.permission." prefix.
			if (permissionName.indexOf('.') < 0) permissionName = "android.permission." + permissionName;
			try {
				PermissionInfo info = getContext().getPackageManager()
						.getPermissionInfo(permissionName,
								PackageManager.GET_META_DATA);
				// Any failure in the group lookup, whether NameNotFoundException or another
				// exception, is logged and falls through to the permission's own label and
				// description.
				try {
					PermissionGroupInfo pgi = getContext()
							.getPackageManager().getPermissionGroupInfo(
									info.group,
									PackageManager.GET_META_DATA);
					label = pgi.loadLabel(
							  // TODO 이 부분 들어오긴하는지 및 레이블과 디스크립션 차이가 뭔지 확인
							getContext().getPackageManager())
							.toString();
					description = resolveDescription(permissionName, pgi.loadDescription(
											getContext().getPackageManager())
											.toString()
					);
					icon = resolveIcon(permissionName, pgi.icon);
					valid = true;
					// Returning here skips the per-permission fallback below.
					return;
				} catch (PackageManager.NameNotFoundException e) {
					DebugLog.error("DBG", "Permission Error : " + permissionName);
				} catch (Exception e) {
					e.printStackTrace();
				}
				label = info.loadLabel(getContext().getPackageManager())
						.toString();
				description = resolveDescription(permissionName, info.loadDescription(
						getContext().getPackageManager()).toString()
				);
				icon = resolveIcon(permissionName, info.icon);
				// Reached only if the outer lookup succeeded. If it failed, valid stays false and
				// label and description stay null.
				valid = true;
			} catch (PackageManager.NameNotFoundException e) {
				DebugLog.error("DBG", "Permission Error : " + permissionName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * A local string wins over the system text. For example, CAMERA always shows the
		 * permission_camera string, and only unlisted names keep defaultValue.
		 */
		private String resolveDescription(String permissionName, String defaultValue) {
			if (permissionTitles.containsKey(permissionName)) {
				return getContext().getResources().getString(permissionTitles.get(permissionName));
			} else {
				DebugLog.warn("DBG", "Error : Can't find permission describe : " + permissionName + " -> convert default : " + defaultValue);
				return defaultValue;
			}
		}

		/**
		 * Returns the mapped drawable if there is one, otherwise the icon id from the system info;
		 * with 0, the name is drawn without an icon.
		 */
		private int resolveIcon(String permissionName, int iconRef) {
			if (permissionIcons.containsKey(permissionName)) {
				return permissionIcons.get(permissionName);
			} else {
				DebugLog.warn("DBG", "Error : Can't find permission describe : " + permissionName + " -> convert default : " + iconRef);
				return iconRef;
			}
		}

		public String getLabel() {
			return label;
		}

		public String getDescription() {
			return description;
		}

		public boolean isValid() {
			return valid;
		}

		@Override
		public boolean equals(Object o) {
			// Used by the contains check in onCreate. The icon is ignored, and a match requires
			// the other item to be valid with an equal label and description.
			if (o == null || !(o instanceof PermissionItem)) {
				return false;
			}
			PermissionItem oItem = (PermissionItem) o;
			if (!oItem.isValid()
					|| !oItem.getLabel().equals(label)
					|| !oItem.getDescription().equals(description)) {
				return false;
			}
			return true;
		}
	}

	public void dismissAnimated(boolean animated) {
		// Passing false skips both the animation and the dismissing guard, closing the window at
		// once even before onCreate.
		if (animated)
			dismiss();
		else
			super.dismiss();
	}

}
