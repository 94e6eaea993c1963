// Stands in for Apache HttpClient's client.ClientProtocolException under a shrunk name.
package b.a.a.c;

import org.apache.http.client.ClientProtocolException;

public class f_2 extends ClientProtocolException {
	public f_2(Throwable cause) {
		super(cause);
	}
}
