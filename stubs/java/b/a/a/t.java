// Stands in for Apache HttpCore's HttpResponse under a shrunk name, holding a real response.
package b.a.a;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

public class t {
	protected final HttpResponse response;

	protected t(HttpResponse response) {
		this.response = response;
	}

	public e_2 getFirstHeader(String name) {
		Header header = response.getFirstHeader(name);
		return header == null ? null : new e_2(header);
	}

	public e_2[] getAllHeaders() {
		return e_2.of(response.getAllHeaders());
	}

	public StatusLine getStatusLine() {
		return response.getStatusLine();
	}

	public l_2 getEntity() {
		return response.getEntity() == null ? null : new l_2(response.getEntity());
	}
}
