// Stands in for Apache HttpCore's entity.ByteArrayEntity under a shrunk name.
package b.a.a.h;

public class d_2 extends org.apache.http.entity.ByteArrayEntity {
	public d_2(byte[] b) {
		super(b);
	}
}
