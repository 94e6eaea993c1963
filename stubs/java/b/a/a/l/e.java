// Stands in for Apache HttpCore's params.HttpConnectionParams under a shrunk name.
package b.a.a.l;

import org.apache.http.params.HttpConnectionParams;

public class e {
	/** setConnectionTimeout. */
	public static void a(g params, int timeout) {
		HttpConnectionParams.setConnectionTimeout(params, timeout);
	}

	/** setSoTimeout. */
	public static void b(g params, int timeout) {
		HttpConnectionParams.setSoTimeout(params, timeout);
	}

	/** getConnectionTimeout. */
	public static int a(g params) {
		return HttpConnectionParams.getConnectionTimeout(params);
	}

	/** getSoTimeout. */
	public static int d(g params) {
		return HttpConnectionParams.getSoTimeout(params);
	}
}
