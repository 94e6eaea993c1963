// Stands in for Apache HttpClient's conn.ClientConnectionManager under a shrunk name.
package b.a.a.f;

public interface b_2 extends org.apache.http.conn.ClientConnectionManager {
}
