// Stands in for Apache HttpClient's client.methods.HttpHead under a shrunk name.
package b.a.a.c.c;

public class k extends n {
	@Override
	public String getMethod() {
		return "HEAD";
	}
}
