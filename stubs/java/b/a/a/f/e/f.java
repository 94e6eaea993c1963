// Stands in for Apache HttpClient's conn.ssl.SSLSocketFactory under a shrunk name.
package b.a.a.f.e;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class f {
	/** getSocketFactory. */
	public static SSLSocketFactory a() {
		return SSLSocketFactory.getSocketFactory();
	}
}
