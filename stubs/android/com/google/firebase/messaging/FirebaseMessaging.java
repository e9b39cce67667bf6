// Stand-in for Firebase's FirebaseMessaging, which no registry serves: keeps in memory the set of
// topics this app instance is subscribed to.
package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static FirebaseMessaging sInstance;

    private final Set<String> mTopics = new HashSet<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    public void subscribeToTopic(String topic) {
        synchronized (mTopics) {
            // Keeps any name; Firebase rejects invalid topic names.
            mTopics.add(topic);
        }
    }

    public void unsubscribeFromTopic(String topic) {
        synchronized (mTopics) {
            mTopics.remove(topic);
        }
    }
}
