// Stands in for Apache HttpClient's client.methods.HttpPost under a shrunk name.
package b.a.a.c.c;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;

public class l extends n implements HttpEntityEnclosingRequest {
	private HttpEntity entity;

	@Override
	public String getMethod() {
		return "POST";
	}

	/** setEntity. */
	public void a(HttpEntity entity) {
		setEntity(entity);
	}

	@Override
	public void setEntity(HttpEntity entity) {
		this.entity = entity;
	}

	@Override
	public HttpEntity getEntity() {
		return entity;
	}

	@Override
	public boolean expectContinue() {
		Header expect = getFirstHeader("Expect");
		return expect != null && "100-continue".equalsIgnoreCase(expect.getValue());
	}
}
