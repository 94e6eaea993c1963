// Stands in for Apache HttpClient's client.methods.HttpRequestBase under a shrunk name; a real request.
package b.a.a.c.c;

import java.net.URI;

import org.apache.http.client.methods.HttpRequestBase;

public abstract class n extends HttpRequestBase {
	/** setURI. */
	public void a(URI uri) {
		setURI(uri);
	}

	/** abort. */
	public void b() {
		abort();
	}
}
