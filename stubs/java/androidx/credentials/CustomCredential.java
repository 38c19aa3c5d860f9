/* Stand-in for androidx.credentials (not served by Maven Central): only what MainActivity calls. */
package androidx.credentials;

import android.os.Bundle;

/** A credential whose type a provider library defines, such as a Google ID token. */
public class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) { super(type, data); }
}
