// Stands in for Apache HttpClient's client.CredentialsProvider under a shrunk name.
package b.a.a.c;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;

public interface i extends CredentialsProvider {
	/** setCredentials. */
	default void a(AuthScope authscope, Credentials credentials) {
		setCredentials(authscope, credentials);
	}
}
