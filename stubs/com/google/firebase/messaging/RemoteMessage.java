package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Firebase Cloud Messaging push message, which no package registry serves.
 * Written from FcmMessagingService (getFrom, getData, getTtl, getNotification().getTitle() and
 * getBody()). A message is built from a Bundle, as it arrives in the extras of a
 * MESSAGING_EVENT intent: "from" (String) and "ttl" (int) are the sender and time to live,
 * "title" and "body" (Strings) the notification, which is absent when neither is given; every
 * other String entry is a data entry.
 */
public class RemoteMessage {

    private final String from;

    private final int ttl;

    private final Map<String, String> data = new HashMap<>();

    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        from = bundle.getString("from");
        ttl = bundle.getInt("ttl");
        String title = bundle.getString("title");
        String body = bundle.getString("body");
        notification = (title == null && body == null) ? null : new Notification(title, body);
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.equals("from") && !key.equals("title") && !key.equals("body")) {
                data.put(key, (String) value);
            }
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public int getTtl() {
        return ttl;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;

        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
