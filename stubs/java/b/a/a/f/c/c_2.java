// Stands in for Apache HttpClient's conn.scheme.LayeredSocketFactory under a shrunk name.
package b.a.a.f.c;

public interface c_2 extends i, org.apache.http.conn.scheme.LayeredSocketFactory {
}
