// Stands in for Apache HttpCore's HttpEntity under a shrunk name, holding a real entity.
package b.a.a;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class l_2 {
	final HttpEntity entity;

	l_2(HttpEntity entity) {
		this.entity = entity;
	}

	public InputStream getContent() throws IOException {
		return entity.getContent();
	}

	public long getContentLength() {
		return entity.getContentLength();
	}
}
