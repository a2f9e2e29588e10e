// Stand-in for Google Play services' com.google.android.gms.iid.InstanceID (the services app and
// the token server are absent): a per-install id kept in the app's preferences, and tokens
// derived from it and the sender id.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class InstanceID {
    // Preferences file "gms_instance_id": "instance_id" (String).
    private static final String PREFS = "gms_instance_id";
    private static final String KEY_ID = "instance_id";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new InstanceID(app != null ? app : context);
    }

    /**
     * The token for this install and authorizedEntity (the sender id): the install id, a colon,
     * and the hex SHA-256 of install id and sender id. The same sender gives the same token.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String id = getInstallId();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((id + "\n" + authorizedEntity).getBytes(StandardCharsets.UTF_8));
            StringBuilder token = new StringBuilder(id).append(':');
            for (byte b : hash) {
                token.append(String.format("%02x", b & 0xff));
            }
            return token.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private String getInstallId() throws IOException {
        synchronized (InstanceID.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                if (!prefs.edit().putString(KEY_ID, id).commit()) {
                    throw new IOException("could not store the instance id");
                }
            }
            return id;
        }
    }
}
