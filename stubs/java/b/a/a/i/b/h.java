// Stands in for Apache HttpClient's impl.client.DefaultHttpClient under a shrunk name; the real client.
package b.a.a.i.b;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectHandler;
import org.apache.http.conn.ClientConnectionManager;

import b.a.a.c.c.e;
import b.a.a.c.c.n;
import b.a.a.c.f_2;

public class h extends org.apache.http.impl.client.DefaultHttpClient {
	public h(b.a.a.f.b_2 conman, b.a.a.l.g params) {
		super(conman, params);
	}

	/** getConnectionManager. */
	public ClientConnectionManager u() {
		return getConnectionManager();
	}

	/** setHttpRequestRetryHandler. */
	public void a(HttpRequestRetryHandler handler) {
		setHttpRequestRetryHandler(handler);
	}

	/** setRedirectHandler. */
	public void a(RedirectHandler handler) {
		setRedirectHandler(handler);
	}

	/** setCookieStore. */
	public void a(CookieStore cookieStore) {
		setCookieStore(cookieStore);
	}

	/** setCredentialsProvider. */
	public void a(CredentialsProvider credsProvider) {
		setCredentialsProvider(credsProvider);
	}

	/** execute; a ClientProtocolException comes out as f_2. */
	public e a(n request) throws IOException {
		try {
			return new e(execute(request));
		} catch (ClientProtocolException ex) {
			throw new f_2(ex);
		}
	}
}
