// Stands in for Apache HttpCore's params.BasicHttpParams under a shrunk name.
package b.a.a.l;

public class b_2 extends org.apache.http.params.BasicHttpParams implements g {
}
