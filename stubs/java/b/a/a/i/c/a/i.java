// Stands in for Apache HttpClient's impl.conn.tsccm.ThreadSafeClientConnManager under a shrunk name; the real manager.
package b.a.a.i.c.a;

import java.util.concurrent.TimeUnit;

public class i extends org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager implements b.a.a.f.b_2 {
	public i(b.a.a.f.c.g schreg, long connTTL, TimeUnit connTTLTimeUnit) {
		super(schreg.registry, connTTL, connTTLTimeUnit);
	}

	/** setDefaultMaxPerRoute. */
	public void a(int max) {
		setDefaultMaxPerRoute(max);
	}

	/** setMaxTotal. */
	public void b(int max) {
		setMaxTotal(max);
	}
}
