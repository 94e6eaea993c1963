// Stands in for Apache HttpClient's client.methods.CloseableHttpResponse under a shrunk name, holding a real one.
package b.a.a.c.c;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;

public class e extends b.a.a.t {
	public e(CloseableHttpResponse response) {
		super(response);
	}

	public void close() throws IOException {
		((CloseableHttpResponse) response).close();
	}
}
