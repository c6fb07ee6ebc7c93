package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for the Firebase Cloud Messaging service base, which no package registry serves.
 * Written from FcmMessagingService, which the manifest registers for the
 * com.google.firebase.MESSAGING_EVENT action and which overrides onMessageReceived and
 * onNewToken. A MESSAGING_EVENT intent started on the service becomes a RemoteMessage built
 * from the intent's extras and is handed to onMessageReceived. No server sends tokens, so
 * onNewToken is only the base a subclass calls up to.
 */
public class FirebaseMessagingService extends Service {

    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras() != null ? intent.getExtras() : new Bundle()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
