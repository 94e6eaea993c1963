// Stands in for Apache HttpCore's ProtocolException under a shrunk name.
package b.a.a;

public class C extends org.apache.http.ProtocolException {
	public C(String message) {
		super(message);
	}
}
