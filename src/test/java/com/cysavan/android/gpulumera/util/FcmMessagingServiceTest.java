/*
 * Checks that a push message handled by FcmMessagingService posts a notification and that a tap on
 * it leads to the right screen. pushAndOpen feeds a messaging-event intent to a Robolectric-built
 * service and reads notification 1 back from the shadowed NotificationManager. It checks the
 * notification's title and channel, then returns the intent saved in its content PendingIntent.
 * The test runs it once with a market package and once with an empty one.
 */
package com.cysavan.android.gpulumera.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FcmMessagingServiceTest {

    /**
     * Returns the intent a tap on the notification would launch, so callers can assert where it
     * goes; both calls post under id 1, so getNotification(1) reads the one from the latest push.
     */
    private Intent pushAndOpen(String market) {
        Bundle message = new Bundle();
        message.putString("title", "New filters");
        message.putString("body", "Try them now");
        message.putString("market", market);
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(message);
        // startCommand runs onStartCommand with flags 0 and start id 1, and the bundled extras
        // travel as the message's data.
        Robolectric.buildService(FcmMessagingService.class, event).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("New filters", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("candy_default_noti", notification.getChannelId());
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aPushMessageOpensTheStorePageOrElseTheCamera() {
        Intent store = pushAndOpen("com.example.app");
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.app"), store.getData());

        // An empty market value is expected to fall back to the camera activity instead of a store
        // page.
        Intent camera = pushAndOpen("");
        assertEquals(ActivityCameraInternal.class.getName(), camera.getComponent().getClassName());
    }
}
