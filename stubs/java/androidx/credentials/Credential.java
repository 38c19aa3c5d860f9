/* Stand-in for androidx.credentials (not served by Maven Central): only what MainActivity calls. */
package androidx.credentials;

import android.os.Bundle;

/** A credential handed back by the credential manager: a type and its data. */
public abstract class Credential {
    private final String type;
    private final Bundle data;

    protected Credential(String type, Bundle data) {
        this.type = type;
        this.data = data;
    }

    public String getType() { return type; }

    public Bundle getData() { return data; }
}
