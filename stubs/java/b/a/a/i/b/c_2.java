// Stands in for Apache HttpClient's impl.client.BasicCookieStore under a shrunk name.
package b.a.a.i.b;

public class c_2 extends org.apache.http.impl.client.BasicCookieStore implements b.a.a.c.h {
}
