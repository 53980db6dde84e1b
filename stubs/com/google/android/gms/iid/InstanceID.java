// Stand-in for Google Play services' InstanceID (not served by any registry here): an id kept per app (in its preferences) and
// tokens derived from that id, the authorized entity and the scope.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

public class InstanceID {
    private static InstanceID instance;

    private final String id;

    private InstanceID(String id) {
        this.id = id;
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
            String id = prefs.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("id", id).apply();
            }
            instance = new InstanceID(id);
        }
        return instance;
    }

    public String getToken(String authorizedEntity, String scope, android.os.Bundle options) throws IOException {
        String key = id + "|" + authorizedEntity + "|" + scope;
        return id + ":" + UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8")));
    }
}
