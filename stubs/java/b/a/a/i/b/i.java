// Stands in for Apache HttpClient's impl.client.DefaultHttpRequestRetryHandler under a shrunk name.
package b.a.a.i.b;

public class i extends org.apache.http.impl.client.DefaultHttpRequestRetryHandler {
	public i(int retryCount, boolean requestSentRetryEnabled) {
		super(retryCount, requestSentRetryEnabled);
	}
}
