// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (not on Maven Central): the
// registration token of this install and topic subscriptions, kept on the device; nothing goes to
// a network. Tasks are the real play-services-tasks ones.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final String token = UUID.randomUUID().toString();
    private final Set<String> topics = new HashSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    /** Obfuscated name of subscribeToTopic. */
    public Task<Void> X(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }
}
