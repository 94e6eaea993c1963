// Stands in for Apache HttpCore's Header under a shrunk name, holding a real header.
package b.a.a;

import org.apache.http.Header;

public class e_2 {
	final Header header;

	e_2(Header header) {
		this.header = header;
	}

	static e_2[] of(Header[] headers) {
		e_2[] out = new e_2[headers.length];
		for (int n = 0; n < headers.length; n++)
			out[n] = new e_2(headers[n]);
		return out;
	}

	public String getName() {
		return header.getName();
	}

	public String getValue() {
		return header.getValue();
	}
}
