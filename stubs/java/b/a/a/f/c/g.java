// Stands in for Apache HttpClient's conn.scheme.SchemeRegistry under a shrunk name, holding a real (final) registry.
package b.a.a.f.c;

import org.apache.http.conn.scheme.SchemeRegistry;

public class g {
	public final SchemeRegistry registry = new SchemeRegistry();

	/** register. */
	public void a(e scheme) {
		registry.register(scheme.scheme);
	}
}
