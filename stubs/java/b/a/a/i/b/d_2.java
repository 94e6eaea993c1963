// Stands in for Apache HttpClient's impl.client.BasicCredentialsProvider under a shrunk name.
package b.a.a.i.b;

public class d_2 extends org.apache.http.impl.client.BasicCredentialsProvider implements b.a.a.c.i {
}
