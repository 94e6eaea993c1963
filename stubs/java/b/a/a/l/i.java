// Stands in for Apache HttpCore's params.HttpProtocolParams under a shrunk name.
package b.a.a.l;

import org.apache.http.params.HttpProtocolParams;

public class i {
	/** setUserAgent. */
	public static void b(g params, String useragent) {
		HttpProtocolParams.setUserAgent(params, useragent);
	}
}
