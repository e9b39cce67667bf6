// Stand-in for Firebase's FirebaseMessaging, which no registry serves: keeps in memory the set of
// topics this app instance is subscribed to.
package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class FirebaseMessaging {

    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static final String TOPICS_PREFIX = "/topics/";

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
            mTopics.add(checkedName(topic));
        }
    }

    public void unsubscribeFromTopic(String topic) {
        synchronized (mTopics) {
            mTopics.remove(checkedName(topic));
        }
    }

    private static String checkedName(String topic) {
        String name = topic != null && topic.startsWith(TOPICS_PREFIX) ? topic.substring(TOPICS_PREFIX.length()) : topic;
        if (name == null || !TOPIC_NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        return name;
    }
}
