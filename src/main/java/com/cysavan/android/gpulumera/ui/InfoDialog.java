/*
 * Builds a dialog that lists metadata for one photo or video file as title/value rows. bindViews
 * binds the button, content wrapper and title, then runs loadInfoItems. That method reads EXIF
 * tags, MediaMetadataRetriever keys (video only) and, as a fallback for video location, a
 * MediaStore query. Each tag is parsed by an InfoEntry, and addEntry turns a successful one into a
 * row through addInfoRow. Parse failures are swallowed, so a missing or unreadable tag just adds
 * no row, and rows appear in the order loadInfoItems asks for them.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import app.filter.ui.FontLoader;
import app.ui.fragment.DisplayConstants;
import com.elvaren.base.ui.CustomDialog;
import com.cysavan.android.gpulumera.util.LocationService;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.RippleRelativeLayout;
import app.ui.base.util.DebugLog;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InfoDialog extends CustomDialog
{

	/**
	 * Set from the constructor's type argument. It picks retriever-based resolution, rotation and
	 * location over EXIF, and also sets the title text and the ripple color.
	 */
	private boolean isVideo;

	private String filePath = null;

	/**
	 * Every row is appended here; it is assigned in bindViews, and addInfoRow skips the append
	 * while it is still null.
	 */
	private LinearLayout contentWrapper;

	private Resources resources;

	private String getLocalizedString(@StringRes int stringId) {
		return resources.getString(stringId);
	}

	/**
	 * Both dialog buttons only dismiss. The file is not read here; reading happens when bindViews
	 * calls loadInfoItems.
	 */
	public InfoDialog(Context context, String filePath, boolean type)
	{
		super(context);
		setButtonListener(new DialogButtonListener()
		{
			@Override
			public void onPositiveClick(CustomDialog _dialog)
			{
				if (_dialog != null) _dialog.dismiss();
			}

			@Override
			public void onNegativeClick(CustomDialog _dialog)
			{
				if (_dialog != null) _dialog.dismiss();
			}
		});

		this.filePath = filePath;
		isVideo = type;
		resources = context.getResources();
	}

	/**
	 * Adds the size row from File.length(). A missing file has length 0, which formatFileSize
	 * shows as "0", and any exception just skips the row.
	 */
	private void resolveLayout()
	{
		try
		{
			File f = new File(filePath);
			long t = f.length();
			String fileSize = formatFileSize(t);
			if (!fileSize.isEmpty()) {
				addInfoRow(getLocalizedString(R.string.album_info_size),fileSize);
			}
		}catch (Exception e){}
	}

	/**
	 * Splits the last path segment at its last dot, e.g. "/a/b/IMG_1.jpg" gives name "IMG_1" and
	 * type "jpeg". With no dot, substring(0, -1) throws, and the catch leaves both rows out.
	 */
	private void applyUserInputLayout()
	{
		try {
			String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
			String extName = fileName.substring(0, fileName.lastIndexOf("."));
			String extType = fileName.substring(fileName.lastIndexOf(".") + 1).replace("jpg", "jpeg"); //확장자 타입
			if(!extName.isEmpty())
				addInfoRow(getLocalizedString(R.string.album_info_name),extName);
			if(extType != null && !extType.isEmpty()) {
				addInfoRow(getLocalizedString(R.string.album_info_mime),extType);
			}
		}
		catch (Exception e) {

		}
	}

	/**
	 * Titles are fixed English strings rather than resources and are set only if the layout
	 * provided tv_title.
	 */
	private void applyTitle()
	{
		if (titleView != null) {
			if (isVideo){
				titleView.setText("Video Info");
			} else {
				titleView.setText("Photo Info");
			}
			titleView.setTextColor(Color.parseColor("#454545"));
		}
	}

	private void loadInfoItems() {
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(filePath);
		} catch (Exception e) {

		}

		// dismiss() does not return from this method, so the rows below are still built. With a
		// null exif, every loadExifInfo call throws inside parseExif, is caught, and adds no row.
		if (filePath == null || exif == null) dismiss();

		// Stays null for photos or when setDataSource fails; the video branches below either check
		// it or fall back when its entry fails to load.
		MediaMetadataRetriever retriever = null;
		try {
			if (isVideo) {
				MediaMetadataRetriever videoRetriever = new MediaMetadataRetriever();
				videoRetriever.setDataSource(filePath);
				retriever = videoRetriever;
			}
		}catch (Exception e){
		}

		// The call order from here on is the display order: name and type, size, date, dimensions,
		// camera fields, location, ISO, then path.
		applyUserInputLayout();
		resolveLayout();

		//DateTime
		loadExifInfo(exif, ExifInterface.TAG_DATETIME);

		// Video resolution and rotation come from the container metadata when a retriever exists;
		// otherwise EXIF is used even for video.
		if (isVideo && retriever != null) {
			loadRetrieverInfo(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			loadRetrieverInfo(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
		} else {
			loadExifInfo(exif, ExifInterface.TAG_IMAGE_WIDTH);
			loadExifInfo(exif, ExifInterface.TAG_ORIENTATION);
		}

		loadExifInfo(exif, ExifInterface.TAG_MAKE);
		loadExifInfo(exif, ExifInterface.TAG_MODEL);
		loadExifInfo(exif, ExifInterface.TAG_FOCAL_LENGTH);
		loadExifInfo(exif, ExifInterface.TAG_WHITE_BALANCE);
		loadExifInfo(exif, ExifInterface.TAG_F_NUMBER);
		loadExifInfo(exif, ExifInterface.TAG_EXPOSURE_TIME);

		// A null retriever makes parseRetriever throw and stay unloaded, so this false result also
		// sends video to the MediaStore lookup by _data path.
		if (isVideo) {
			if (!loadRetrieverInfo(retriever, MediaMetadataRetriever.METADATA_KEY_LOCATION)) {
				String[] proj = {"latitude", "longitude"};
				// The query may return null; parseCursor then throws on moveToNext, catches it,
				// and no row is added.
				Cursor videoCursor = getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, "_data=?", new String[]{filePath}, null);

				loadCursorInfo(videoCursor, "latitude");
				if (videoCursor != null)
					videoCursor.close();
			}
		} else {
			loadExifInfo(exif, ExifInterface.TAG_GPS_LATITUDE);
		}
		loadExifInfo(exif, ExifInterface.TAG_ISO_SPEED_RATINGS);
		// The path row is added unconditionally, so it appears even when every other source
		// failed.
		addInfoRow(getLocalizedString(R.string.album_info_path), filePath);

		// Released in its own try so a release failure cannot escape after the rows are built.
		if (retriever != null) {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.custom_dialog_info;
	}

	@Override
	protected void bindViews()
	{
		positiveButton = findViewById(R.id.btn_posi);
		if (positiveButton != null) {
			if (positiveButton instanceof RippleRelativeLayout) {
				((RippleRelativeLayout) positiveButton).setOnClickRippleListener(this);
			} else {
				positiveButton.setOnClickListener(this);
			}
		}

		// Must be bound before loadInfoItems runs, because addInfoRow appends every row into it.
		contentWrapper = dialogLayout.findViewById(R.id.ly_dialog_content_wrapper);
		titleView = contentWrapper.findViewById(R.id.tv_title);
		applyTitle();
		loadInfoItems();

		if (positiveButton != null && positiveButton instanceof RippleRelativeLayout)
			((RippleRelativeLayout)positiveButton).setRippleColor(isVideo ? 0xffb892d0 : DisplayConstants.overlayColor);
	}

	/**
	 * Only loaded entries become rows. The entry's strings are cleared once copied into views, and
	 * the boolean tells callers such as the video location branch whether a row was added.
	 */
	private boolean addEntry(InfoEntry info) {
		if (info != null && info.isLoaded()) {
			addInfoRow(info.getTitle(), info.getValue());
			info.clear();
			return true;
		}

		return false;
	}
	private boolean loadExifInfo(ExifInterface exif, String type) {
		return addEntry(new InfoEntry(exif, type));
	}

	private boolean loadRetrieverInfo(MediaMetadataRetriever mediaMetadataRetriever, int type) {
		return addEntry(new InfoEntry(mediaMetadataRetriever, type));
	}

	private boolean loadCursorInfo(Cursor cursor, String type) {
		return addEntry(new InfoEntry(cursor, type));
	}

	/**
	 * Parses one tag from one source. Each constructor resets the fields and then parses; loaded
	 * becomes true only if the switch finishes without an early return or exception. A tag with no
	 * matching case is also marked loaded, with null title and value.
	 */
	private class InfoEntry {
		private boolean loaded;
		private String title;
		private String value;

		public InfoEntry(ExifInterface exif, String tag) {
			loaded = false;
			title = null;
			value = null;

			parseExif(exif, tag);
		}

		public InfoEntry(MediaMetadataRetriever mediaMetadataRetriever, int tag) {
			loaded = false;
			title = null;
			value = null;

			parseRetriever(mediaMetadataRetriever, tag);
		}

		public InfoEntry(Cursor cursor, String tag) {
			loaded = false;
			title = null;
			value = null;

			parseCursor(cursor, tag);
		}

		public String getValue() {
			return value;
		}

		public String getTitle() {
			return title;
		}

		public boolean isLoaded() {
			return loaded;
		}

		private void parseCursor(Cursor cursor, String tag) {
			// latitude, longitude for video.
			try {
				// Only the "latitude" tag is handled; it reads both coordinate columns from the
				// same row.
				switch (tag) {
					case "latitude":
						// Only the first matching row is read; with no row the entry stays unloaded.
						if (cursor.moveToNext()) {
							double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("LATITUDE"));
							double lon = cursor.getDouble(cursor.getColumnIndexOrThrow("LONGITUDE"));
							// if no address is found, leave the entry unloaded
							String gps = reverseGeocode(lat, lon);
							if (gps == null || gps.isEmpty()) return;

							value = gps;
							title = getLocalizedString(R.string.album_info_gps);
						} else return;
						break;
				}
				loaded = true;
			} catch (Exception e) {
			}
		}

		private void parseRetriever(MediaMetadataRetriever retriever, int tag) {
			try {
				switch (tag) {
					case MediaMetadataRetriever.METADATA_KEY_DURATION:
						String data = retriever.extractMetadata(tag);
						if (data == null || data.isEmpty())
							return;

						// Rounds to whole seconds and splits into hours, minutes and seconds. For
						// 3725400 ms, a=3725, aa=1, bb=2, cc=5, giving "01:02:05". For 95500 ms,
						// a=96 and aa=0, so bb=1, cc=36, giving "01:36".
						long millis = Long.parseLong(data);
						long a = Math.round(millis / 1000f);
						long aa = 0;
						long bb = 0;
						long cc = 0;
						title = getLocalizedString(R.string.album_info_duration);

						// a non-positive duration is shown without a value
						if (millis <= 0)
							break;
						if (a > 0)
							aa = a / 3600;
						if (aa > 0) {
							bb = (a - (aa * 3600)) / 60;
							cc = a - ((aa * 3600) + (bb * 60));
						} else {
							bb = (a / 60);
							cc = a - (bb * 60);
						}

						if (aa == 0) {
							value = String.format("%02d:%02d", bb, cc);
						} else {
							value = String.format("%02d:%02d:%02d", aa, bb, cc);
						}
						break;
					// Width and height are both required and are joined as "WxH", e.g.
					// "1920X1080".
					case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
						String w = retriever.extractMetadata(tag);
						String h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
						if (w == null || h == null || w.isEmpty() || h.isEmpty())
							return;
						title = getLocalizedString(R.string.album_info_resolution);
						value = w + "X" + h;
						break;
					case MediaMetadataRetriever.METADATA_KEY_LOCATION:
						String address = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
						DebugLog.logTagged("InfoDialog", "address : " + address);
						// Captures two signed decimal numbers written back to back. For
						// "+12.5000-045.2500", group 1 is "+12.5000" and group 2 is "-045.2500".
						String regex = "([+-]?\\d+\\." + "?\\d+)([+-]?\\d+\\.?\\d+)";
						Pattern ptn = Pattern.compile(regex);
						// A null location string throws here, and the catch leaves the entry
						// unloaded, which makes the caller fall back to MediaStore.
						Matcher mtch = ptn.matcher(address);
						if (!mtch.find())
							return;
						value = reverseGeocode(Double.parseDouble(mtch.group(1)), Double.parseDouble(mtch.group(2)));
						if (value == null)
							return;
						title = getLocalizedString(R.string.album_info_gps);
						break;

					// The rotation is shown as the raw metadata string, with no unit added.
					case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
						String ro = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
						if (ro == null || ro.isEmpty())
							return;
						title = getLocalizedString(R.string.album_info_rotate);
						value = ro;
						break;
				}
				loaded = true;
			} catch (Exception e) {
			}
		}

		private void parseExif(ExifInterface exif, String tag) {
			try {
				int rotate;
				switch (tag) {
					// Maps the EXIF rotate codes to 90, 180 or 270 degrees; every other code,
					// including a missing tag (defaulting to normal), shows 0, so this entry still
					// loads without the tag.
					case ExifInterface.TAG_ORIENTATION: {
						rotate = 0;
						int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						switch (orientation) {
							case ExifInterface.ORIENTATION_ROTATE_90:
								rotate = 90;
								break;
							case ExifInterface.ORIENTATION_ROTATE_180:
								rotate = 180;
								break;
							case ExifInterface.ORIENTATION_ROTATE_270:
								rotate = 270;
								break;
						}
						title = getLocalizedString(R.string.album_info_rotate);
						value = "" + rotate;
						break;
					}
					// A zero from either dimension, which is also the default for a missing tag,
					// means no row.
					case ExifInterface.TAG_IMAGE_WIDTH: {
						int width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
						int height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
						if (width == 0 || height == 0)
							return;
						title = getLocalizedString(R.string.album_info_resolution);
						value = width + "X" + height;
						break;
					}
					case ExifInterface.TAG_MODEL:
						value = exif.getAttribute(ExifInterface.TAG_MODEL);
						if (value == null)
							return;
						title = getLocalizedString(R.string.album_info_model);
						break;
					case ExifInterface.TAG_MAKE:
						value = exif.getAttribute(ExifInterface.TAG_MAKE);
						if (value == null)
							return;
						title = getLocalizedString(R.string.album_info_creator);
						break;
					case ExifInterface.TAG_ISO_SPEED_RATINGS:
						value = exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
						if (value == null)
							return;
						title = getLocalizedString(R.string.album_info_iso);
						break;
					case ExifInterface.TAG_DATETIME:
						value = exif.getAttribute(tag);
						if (value == null)
							return;
						title = getLocalizedString(R.string.album_info_date);
						break;
					case ExifInterface.TAG_F_NUMBER:
						value = exif.getAttribute(tag);
						if (value == null)
							return;
						title = getLocalizedString(R.string.album_info_diaph);
						break;
					case ExifInterface.TAG_EXPOSURE_TIME:
						value = exif.getAttribute(tag);
						if (value == null)
							return;
						title = getLocalizedString(R.string.album_info_exposure);
						break;
					// EXIF stores the focal length as a rational, so "35/10" becomes 3.5 and is
					// shown as "3.5mm". A value without a slash gives no row, and a non-numeric
					// part throws and is caught.
					case ExifInterface.TAG_FOCAL_LENGTH:
						String focalValue = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
						if (focalValue == null)
							return;
						if (focalValue.contains("/")) {
							String[] a1 = focalValue.split("/");
							value = "" + (float) Integer.parseInt(a1[0]) / (float) Integer.parseInt(a1[1]);
							value = value + "mm";
							title = getLocalizedString(R.string.album_info_focal);
						} else
							return;
						break;
					case ExifInterface.TAG_WHITE_BALANCE:
						String whiteBalanceValue = exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE);
						if (whiteBalanceValue == null)
							return;
						// Any value other than "0" gets the manual label.
						if (whiteBalanceValue.equalsIgnoreCase("0"))
							value = getLocalizedString(R.string.album_whitebalance_auto);
						else
							value = getLocalizedString(R.string.album_whitebalance_manual);
						title = getLocalizedString(R.string.album_info_wb);
						break;
					// Both coordinate strings must be present; they are converted to degrees and
					// the geocoded address line becomes the value.
					case ExifInterface.TAG_GPS_LATITUDE:
						String lat = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
						String lon = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
						if (lat == null || lon == null)
							return;
						value = reverseGeocode(LocationService.convertToDegree(lat), LocationService.convertToDegree(lon));
						title = getLocalizedString(R.string.album_info_gps);
						break;
				}
				loaded = true;
			} catch (Exception e) {
			}
		}

		/**
		 * Asks the Geocoder for at most one address in the default locale and returns its first
		 * address line. An IOException gives null. A null or empty list makes the next line throw,
		 * and the calling parse method catches it, leaving the entry unloaded.
		 */
		private String reverseGeocode(double latitude, double longitude) {
			String result = null;
			Geocoder gc = new Geocoder(InfoDialog.this.getContext(), Locale.getDefault());
			List<Address> addresses = null;
			try {
				addresses = gc.getFromLocation(latitude, longitude, 1);
			} catch (IOException e) {
				return result;
			}

			Address address = addresses.get(0);
			result = address.getAddressLine(0);

			String city = address.getLocality();
			String state = address.getAdminArea();
			String country = address.getCountryName();
			String postalCode = address.getPostalCode();
			String knownName = address.getFeatureName();

			return result;
		}

		/**
		 * Called by addEntry once the strings are in the row views.
		 */
		public void clear() {
			title = null;
			value = null;
		}
	}

	/**
	 * digitGroups is the floor of the base-1024 logarithm. For example, 1536 gives group 1 and
	 * "1.5 kB", and 500 gives group 0 and "500 Byte". Zero or negative sizes return "0" before the
	 * logarithm is taken.
	 */
	public String formatFileSize(long size)
	{
		if (size <= 0) return "0";
		final String[] units = new String[] { "Byte", "kB", "MB", "GB", "TB" };
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		DecimalFormat df = new DecimalFormat("#,##0.##");
		return df.format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	private void addInfoRow(String infoTitle, String infoValue)
	{
		// Inflated without a parent, so the row only shows once it is added to contentWrapper at
		// the end.
		View infoRow = getLayoutInflater().inflate(R.layout.custom_dialog_info_item, null, false);

		View textLayout = infoRow.findViewById(R.id.ly_info);

		LetterSpacingTextView infoTitleView = textLayout.findViewById(R.id.tv_info_title);
		LetterSpacingTextView infoValueView = textLayout.findViewById(R.id.tv_info);

		infoTitleView.setText(infoTitle);
		infoValueView.setText(infoValue);
		screenHelper.applyTypeface(FontLoader.bodyTypeface, R.dimen.dialog_photo_info_name, new TextView[]{infoTitleView, infoValueView});

		// On scale-adjusted screens each row's bottom padding is replaced by the scaled dimension;
		// the other sides keep their layout values.
		if (screenHelper.isScaleAdjusted()) {
			textLayout.setPadding(textLayout.getPaddingLeft(),
					textLayout.getPaddingTop(),
					textLayout.getPaddingRight(),
					(int)screenHelper.dimenToPx(R.dimen.custom_dialog_info_margin_bottom)
			);
		}

		if (contentWrapper != null)
			contentWrapper.addView(infoRow);
	}

	/**
	 * Margins and padding are overridden only when screenHelper is scale-adjusted. That path needs
	 * positiveButton to be bound.
	 */
	@Override
	protected void setupContent() {
		screenHelper.applyTypeface(FontLoader.bodyTypeface, R.dimen.dialog_photo_info_title, new TextView[]{titleView});
		if (screenHelper.isScaleAdjusted()) {
			// Assumes contentWrapper's parent gives it MarginLayoutParams; the three scaled
			// margins are written back with setLayoutParams so they take effect.
			ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) contentWrapper.getLayoutParams();
			int marginValue = (int)screenHelper.dimenToPx(R.dimen.custom_dialog_user_input_wrapper_padding_lrt);
			margin.rightMargin = marginValue;
			margin.leftMargin = marginValue;
			margin.topMargin = marginValue;

			contentWrapper.setLayoutParams(margin);

			ViewGroup.MarginLayoutParams marginBottom = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
			marginBottom.bottomMargin = (int)screenHelper.dimenToPx(R.dimen.custom_dialog_user_input_wrapper_padding_lrt);
			titleView.setLayoutParams(marginBottom);

			int topValue = (int)screenHelper.dimenToPx(R.dimen.custom_dialog_user_input_btn_padding_tb);
			int lrValue = (int)screenHelper.dimenToPx(R.dimen.custom_dialog_user_input_btn_padding_lr);

			positiveButton.setPadding(lrValue, topValue, lrValue, topValue);

			// The button's bottom and right margins come from separate scaled dimensions, while
			// its padding uses the same value on left and right and another on top and bottom.
			ViewGroup.MarginLayoutParams margintmp = (ViewGroup.MarginLayoutParams) positiveButton.getLayoutParams();
			margintmp.bottomMargin = (int)screenHelper.dimenToPx(R.dimen.custom_dialog_user_input_btn_margin_tb);
			margintmp.rightMargin = (int)screenHelper.dimenToPx(R.dimen.custom_dialog_user_input_btn_margin_right);
			positiveButton.setLayoutParams(margintmp);
		}
	}
}
