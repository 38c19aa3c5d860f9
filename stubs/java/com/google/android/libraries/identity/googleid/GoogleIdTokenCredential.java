/* Stand-in for Google's identity library (not served by Maven Central): only what MainActivity calls. */
package com.google.android.libraries.identity.googleid;

import android.net.Uri;
import android.os.Bundle;

/** A Google ID token read back from a CustomCredential's data. */
public final class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    public static final String KEY_ID = "id";
    public static final String KEY_ID_TOKEN = "id_token";
    public static final String KEY_DISPLAY_NAME = "display_name";
    public static final String KEY_PROFILE_PICTURE_URI = "profile_picture_uri";

    private final String id, idToken, displayName;
    private final Uri picture;

    private GoogleIdTokenCredential(String id, String idToken, String displayName, Uri picture) {
        this.id = id;
        this.idToken = idToken;
        this.displayName = displayName;
        this.picture = picture;
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        String id = data.getString(KEY_ID), token = data.getString(KEY_ID_TOKEN);
        // Throws IllegalArgumentException here, whereas the real library reports a bad bundle as
        // GoogleIdTokenParsingException.
        if (id == null || token == null) throw new IllegalArgumentException("not a Google ID token credential");
        String pic = data.getString(KEY_PROFILE_PICTURE_URI);
        return new GoogleIdTokenCredential(id, token, data.getString(KEY_DISPLAY_NAME),
                pic == null ? null : Uri.parse(pic));
    }

    public String getId() { return id; }

    public String getIdToken() { return idToken; }

    public String getDisplayName() { return displayName; }

    public Uri getProfilePictureUri() { return picture; }
}
