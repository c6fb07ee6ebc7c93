package com.cysavan.android.gpulumera.util;

import app.ui.base.util.DebugLog.Logger;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;
import com.elvaren.android.pictail.sub1.R;

public class FcmMessagingService extends FirebaseMessagingService {

	/**
	 * Create the default notification channel.
	 *
	 * @param notificationManager manager the channel is registered with.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void createNotificationChannel(NotificationManager notificationManager) {
		// Registering an existing channel id again only updates its name, so calling this before
		// every notify does not create duplicates.
		String CHANNEL_ID = "candy_default_noti";
		String CHANNEL_NAME = "Default";
		NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
				CHANNEL_NAME,
				NotificationManager.IMPORTANCE_DEFAULT);

		notificationManager.createNotificationChannel(channel);
	}

	/**
	 * Create and show a simple notification containing the received FCM message.
	 *
	 * @param title   FCM message title received.
	 * @param message FCM message body received.
	 * @param market  package name to open in the store, or empty to open the camera.
	 */
	private void sendNotification(String title, String message, String market) {
		// A null or empty market opens the camera screen; any other value opens the store details
		// page for that package id.
		if (market != null && !market.equals("")) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Intent marketIntent = new Intent(Intent.ACTION_VIEW);
			marketIntent.setData(Uri.parse("market://details?id=" + market));
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, marketIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "candy_default_noti");
			builder.setAutoCancel(true);
			builder.setSmallIcon(R.drawable.main_icon_black)
					.setContentTitle(title)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setContentText(message)
					.setContentIntent(contentIntent);
			builder.setColor(android.graphics.Color.WHITE);      // notification icon 배경색
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				createNotificationChannel(notificationManager);
			}
			// Fixed id 1, so each new message replaces the previous notification instead of
			// stacking.
			notificationManager.notify(1, builder.build());
		} else {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Request code 0 and the flags are the same in both branches, so the pending intent
			// built here replaces the store one.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, ActivityCameraInternal.class), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "candy_default_noti");
			builder.setAutoCancel(true);
			builder.setSmallIcon(R.drawable.main_icon_black)
					.setContentTitle(title)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
					.setContentText(message)
					.setContentIntent(contentIntent);

			builder.setColor(android.graphics.Color.WHITE);      // notification icon 배경색

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				createNotificationChannel(notificationManager);
			}

			notificationManager.notify(1, builder.build());
		}
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Logger.log("From: " + remoteMessage.getFrom());
		String title = "";
		String body = "";
		// Stays empty when there is no data payload; becomes null when the data lacks a "market"
		// key, which sendNotification treats like empty.
		String candy = "";
		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			Logger.log(remoteMessage.getTtl() + " " + "Message data payload: " + remoteMessage.getData());
			candy = remoteMessage.getData().get("market");
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			// Title and body stay empty when only a data payload arrives.
			title = remoteMessage.getNotification().getTitle();
			body = remoteMessage.getNotification().getBody();
		}

		// A notification is always posted, even with empty title and body.
		sendNotification(title, body, candy);
	}

	@Override
	public void onNewToken(@NonNull String s) {
		super.onNewToken(s);
		Logger.log("Refreshed token: " + s);
	}
}
