// Stands in for Apache HttpClient's client.methods.HttpPut under a shrunk name.
package b.a.a.c.c;

public class m extends n {
	@Override
	public String getMethod() {
		return "PUT";
	}
}
