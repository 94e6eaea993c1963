// Stands in for Apache HttpClient's client.methods.HttpDelete under a shrunk name.
package b.a.a.c.c;

public class g extends n {
	@Override
	public String getMethod() {
		return "DELETE";
	}
}
