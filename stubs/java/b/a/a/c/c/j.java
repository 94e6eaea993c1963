// Stands in for Apache HttpClient's client.methods.HttpGet under a shrunk name.
package b.a.a.c.c;

public class j extends n {
	@Override
	public String getMethod() {
		return "GET";
	}
}
