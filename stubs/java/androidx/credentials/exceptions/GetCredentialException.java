/* Stand-in for androidx.credentials (not served by Maven Central): only what MainActivity calls. */
package androidx.credentials.exceptions;

/** A credential request that failed. */
public abstract class GetCredentialException extends Exception {
    protected GetCredentialException(String message) { super(message); }
}
