/* Stand-in for androidx.credentials (not served by Maven Central): only what MainActivity calls. */
package androidx.credentials;

/** The credential the person chose. */
public final class GetCredentialResponse {
    private final Credential credential;

    public GetCredentialResponse(Credential credential) { this.credential = credential; }

    public Credential getCredential() { return credential; }
}
