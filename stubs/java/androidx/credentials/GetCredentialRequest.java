/* Stand-in for androidx.credentials (not served by Maven Central): only what MainActivity calls. */
package androidx.credentials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What a sign-in asks for: one or more credential options. */
public final class GetCredentialRequest {
    private final List<CredentialOption> options;

    private GetCredentialRequest(List<CredentialOption> options) { this.options = options; }

    public List<CredentialOption> getCredentialOptions() { return options; }

    public static final class Builder {
        private final List<CredentialOption> options = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption option) {
            options.add(option);
            return this;
        }

        public GetCredentialRequest build() {
            return new GetCredentialRequest(Collections.unmodifiableList(new ArrayList<>(options)));
        }
    }
}
