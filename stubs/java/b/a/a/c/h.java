// Stands in for Apache HttpClient's client.CookieStore under a shrunk name.
package b.a.a.c;

public interface h extends org.apache.http.client.CookieStore {
}
