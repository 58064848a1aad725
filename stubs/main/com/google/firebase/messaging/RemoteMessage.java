// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging needs Google
// Play services, which cannot run here): the data payload of one push message.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
