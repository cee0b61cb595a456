// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): a device token and topic subscriptions kept in memory.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;
    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            // A random UUID kept only in memory for this process; in Firebase the token is issued
            // by the FCM backend and lasts across launches.
            token = UUID.randomUUID().toString();
        }
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        if (topic == null || !topic.matches("[a-zA-Z0-9_.~%-]{1,900}")) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        return Tasks.forResult(null);
    }
}
