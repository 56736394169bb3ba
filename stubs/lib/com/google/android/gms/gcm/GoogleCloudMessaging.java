// Stand-in for Google Play services' GoogleCloudMessaging (play-services-gcm 8.x), used because
// play-services-gcm is not served here and the Play services app is not present under Robolectric.
// register() answers a registration id kept for this install; nothing is ever pushed.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
        String id = prefs.getString("regId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("regId", id).commit();
        }
        return id;
    }

    public void unregister() throws IOException {
        context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE).edit().remove("regId").commit();
    }

    public void close() {
    }
}
