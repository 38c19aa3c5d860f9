/*
 * Stand-in for androidx.credentials' CredentialManager and the sign-in service behind it (neither
 * can be had here): it answers from the device's own Google accounts instead of asking Google.
 * No account gives NoCredentialException; otherwise the first account comes back as an unsigned
 * Google ID token credential that names the account and the request's web client id.
 */
package androidx.credentials;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public final class CredentialManager {
    private final Context context;

    private CredentialManager(Context context) { this.context = context; }

    public static CredentialManager create(Context context) { return new CredentialManager(context); }

    public void getCredentialAsync(Context context, GetCredentialRequest request,
            CancellationSignal cancel, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        Account[] accounts = AccountManager.get(this.context).getAccountsByType("com.google");
        String clientId = null;
        for (CredentialOption o : request.getCredentialOptions())
            if (o instanceof GetSignInWithGoogleOption) clientId = ((GetSignInWithGoogleOption) o).getServerClientId();
        if (accounts.length == 0 || clientId == null) {
            executor.execute(() -> callback.onError(new NoCredentialException("no Google account on this device")));
            return;
        }
        String email = accounts[0].name;
        Bundle data = new Bundle();
        data.putString(GoogleIdTokenCredential.KEY_ID, email);
        data.putString(GoogleIdTokenCredential.KEY_ID_TOKEN, token(email, clientId));
        GetCredentialResponse response = new GetCredentialResponse(
                new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data));
        executor.execute(() -> callback.onResult(response));
    }

    /** An unsigned JWT ("alg":"none"): header.payload. with an empty signature. */
    private static String token(String email, String clientId) {
        String payload;
        try {
            payload = new JSONObject().put("iss", "device-accounts").put("aud", clientId)
                    .put("sub", email).put("email", email).toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
        return part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(payload) + ".";
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
