// Stands in for Apache HttpClient's auth.UsernamePasswordCredentials under a shrunk name.
package b.a.a.b;

import org.apache.http.auth.UsernamePasswordCredentials;

public class s extends UsernamePasswordCredentials {
	public s(String userName, String password) {
		super(userName, password);
	}
}
