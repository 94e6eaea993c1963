// Stands in for Apache HttpClient's conn.ssl.StrictHostnameVerifier under a shrunk name.
package b.a.a.f.e;

public class g extends org.apache.http.conn.ssl.StrictHostnameVerifier {
}
