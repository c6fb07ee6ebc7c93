/*
 * Static helpers that check installed packages, read and update MediaStore image rows, match
 * device models by Build.MODEL and format timestamps. The MediaStore helpers select a row with an
 * "_ID = ?" argument built from an int id, and treat DATE_MODIFIED as seconds since the epoch,
 * which paserTimeToYM multiplies by 1000.
 */
package com.cysavan.android.gpulumera.util;

import app.ui.base.util.DebugLog.Logger;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {
	/**
	 * Only whether the lookup succeeds matters; any failure, such as an unknown package name,
	 * returns false.
	 */
	public static boolean checkInstall(Context context, String packagename) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean checkInstallWithVersion(Context context, String packagename) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			// Only version codes of 66 and above pass; 65, a lower code or a missing package
			// return false.
			if (packageInfo != null && packageInfo.versionCode > 65) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads DATE_MODIFIED for the row with the given id. The result of moveToFirst is not checked,
	 * so the query is expected to match a row. The finally block closes the cursor whether reading
	 * succeeds or throws.
	 */
	public static long getModifiedDateFromURI(Context context, Uri contentUri, int imgID) {
		String[] proj = {MediaStore.Images.ImageColumns.DATE_MODIFIED};
		String args[] = {imgID + ""};
		Cursor cursor = context.getContentResolver().query(contentUri, proj, MediaStore.Images.ImageColumns._ID + " = ?", args, null);
		try {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_MODIFIED);
			cursor.moveToFirst();
			return cursor.getLong(column_index);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Returns the DATA column of the first row the uri yields, and closes the cursor in finally in
	 * the same way.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		String[] proj = {MediaStore.Images.Media.DATA};
		Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
		try {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			cursor.close();
		}
	}

	/**
	 * 후면카메라가 반전된 기기분류
	 */
	public static boolean isBackCameraFlipModel() {
		return android.os.Build.MODEL.equalsIgnoreCase("NEXUS 5x");
	}

	/**
	 * 전면카메라가 반전된 기기 분류
	 */
	public static boolean isFrontCameraFlipModel() {
		return android.os.Build.MODEL.equalsIgnoreCase("NEXUS 6") || android.os.Build.MODEL.equalsIgnoreCase("NEXUS 6P") || android.os.Build.MODEL.equalsIgnoreCase("STA100-2") || android.os.Build.MODEL.equalsIgnoreCase("E1230");
	}

	/**
	 * Sol Prime 기기인지 확인한다.
	 */
	public static boolean isSolPrimeDevice() {
		// Starts as true but the normal path overwrites it; only an exception during the
		// comparisons leaves false.
		boolean returnValue = true;
		try {
			returnValue = ("idol4s_skt".equalsIgnoreCase(android.os.Build.MODEL) || "T-1000".equalsIgnoreCase(Build.MODEL) || "idol4s".equalsIgnoreCase(android.os.Build.MODEL));
		} catch (Exception e) {
			Logger.logWithTag("Robin", "Exception : " + e.toString());
			e.printStackTrace();
			returnValue = false;
		}
		return returnValue;
	}

	/**
	 * 시간을 yyyy.MM.dd 단위로 출력
	 */
	public static String paserTimeToYM(long time) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
		// The input is in seconds; e.g. 86400 becomes 86400000 ms, one day after the epoch, and is
		// formatted in the default time zone.
		String date = dateFormat.format(new Date(time * 1000));
		return date;
	}

	/**
	 * Overwrites DATE_MODIFIED and SIZE for the row with the given id; the count of updated rows
	 * is discarded.
	 */
	public static void updateContentResolve(ContentResolver resolver, Uri uri, int id, long modifyDate, long size) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, modifyDate);
		values.put(MediaStore.Images.ImageColumns.SIZE, size);
		String args[] = {id + ""};
		Logger.log("id " + id + " / datamodified " + modifyDate + " / size " + size);
		resolver.update(uri, values, MediaStore.Images.ImageColumns._ID + " = ?", args);
	}
}
