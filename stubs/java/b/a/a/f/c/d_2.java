// Stands in for Apache HttpClient's conn.scheme.PlainSocketFactory under a shrunk name.
package b.a.a.f.c;

import org.apache.http.conn.scheme.PlainSocketFactory;

public class d_2 {
	/** getSocketFactory. */
	public static PlainSocketFactory a() {
		return PlainSocketFactory.getSocketFactory();
	}
}
