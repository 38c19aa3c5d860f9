/* Stand-in for androidx.credentials (not served by Maven Central): only what MainActivity calls. */
package androidx.credentials;

/** Receives the outcome of an asynchronous credential request. */
public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);

    void onError(E e);
}
