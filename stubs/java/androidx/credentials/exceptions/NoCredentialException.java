/* Stand-in for androidx.credentials (not served by Maven Central): only what MainActivity calls. */
package androidx.credentials.exceptions;

/** No credential that the request asks for is on the device. */
public final class NoCredentialException extends GetCredentialException {
    public NoCredentialException(String message) { super(message); }
}
