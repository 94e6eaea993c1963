// Stands in for Apache HttpCore's params.HttpParams under a shrunk name.
package b.a.a.l;

import org.apache.http.params.AbstractHttpParams;
import org.apache.http.params.HttpParams;

public interface g extends HttpParams {
	/** A g that reads and writes through to other params. */
	final class W extends AbstractHttpParams implements g {
		private final HttpParams params;

		private W(HttpParams params) {
			this.params = params;
		}

		public static g of(HttpParams params) {
			return params == null || params instanceof g ? (g) params : new W(params);
		}

		@Override
		public Object getParameter(String name) {
			return params.getParameter(name);
		}

		@Override
		public HttpParams setParameter(String name, Object value) {
			params.setParameter(name, value);
			return this;
		}

		@Override
		public boolean removeParameter(String name) {
			return params.removeParameter(name);
		}

		@Override
		public HttpParams copy() {
			return new W(params.copy());
		}
	}
}
