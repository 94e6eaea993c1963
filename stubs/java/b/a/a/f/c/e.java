// Stands in for Apache HttpClient's conn.scheme.Scheme under a shrunk name, holding a real (final) Scheme.
package b.a.a.f.c;

import org.apache.http.conn.scheme.Scheme;

public class e {
	final Scheme scheme;

	public e(String name, i factory, int port) {
		scheme = new Scheme(name, factory, port);
	}
}
