// Stands in for Apache HttpClient's auth.AuthScope under a shrunk name.
package b.a.a.b;

import org.apache.http.auth.AuthScope;

public class h extends AuthScope {
	/** ANY_HOST. */
	public static final String a = ANY_HOST;

	public h(String host, int port) {
		super(host, port);
	}
}
