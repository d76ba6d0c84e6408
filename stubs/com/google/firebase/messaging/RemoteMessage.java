// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push as delivered in the service
// intent's extras. getData() gives the sender's key/value data (the "google."/"gcm." keys and
// from/message_type/collapse_key belong to the transport and are left out).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** The sender. */
    public String getFrom() {
        return bundle.getString("from");
    }
}
