/* Stand-in for androidx.credentials (not served by Maven Central): only what MainActivity calls. */
package androidx.credentials;

/** One kind of credential a request asks for. */
public abstract class CredentialOption {
}
