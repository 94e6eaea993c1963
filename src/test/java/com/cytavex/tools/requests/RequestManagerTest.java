/*
 * Runs the SDK's RequestManager against a JDK HttpServer on loopback. Each test request's outcome
 * reaches the listener callbacks, which store it by request id, and await polls for it. The server
 * counts hits per path, so the tests can check how many attempts a dropped exchange, an HTTP error
 * or a redirect causes.
 */
package com.cytavex.tools.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestRedirectionListener;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;

/** The SDK's request manager against a loopback server: retries after failed exchanges, errors as reported. */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest implements IRequestStateChangeListener {
	private HttpServer server;
	private String base;
	/**
	 * Both maps are filled from other threads, the server's and the manager's, so concurrent maps
	 * are used.
	 */
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
	private final Map<Integer, List<Object>> results = new ConcurrentHashMap<Integer, List<Object>>();
	private RequestManager manager;

	@Before
	public void start() throws IOException {
		// Port 0 lets the system pick a free port, and base is built from the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		RequestManager.initialize(RuntimeEnvironment.getApplication(), 0);
		manager = RequestManager.getInstance();
		// The callbacks store results only while registered. stop unregisters them, so a later
		// test's instance does not receive them.
		manager.registerStateChangeListener(this);
	}

	@After
	public void stop() {
		manager.unregisterStateChangeListener(this);
		server.stop(0);
	}

	/** /flaky drops its first exchange, /down drops every one, /moved redirects to /ok. */
	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
		// Closing without a response leaves the client with a failed exchange. /flaky does this
		// only on its first hit.
		if (path.equals("/down") || (path.equals("/flaky") && hits.get(path).get() == 1)) {
			exchange.close();
			return;
		}
		if (path.equals("/moved")) {
			exchange.getResponseHeaders().add("Location", base + "/ok");
			// A length of -1 sends the 302 with no body, pointing at /ok.
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
			return;
		}
		boolean found = path.equals("/flaky") || path.equals("/ok");
		byte[] body = (found ? "ok" : "gone").getBytes();
		// Paths other than /flaky and /ok get a 404 with the body "gone".
		exchange.sendResponseHeaders(found ? 200 : 404, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private List<Object> await(int id) throws InterruptedException {
		// This polls up to 500 times, 20 ms apart, about ten seconds, before failing.
		for (int i = 0; i < 500 && !results.containsKey(id); i++)
			Thread.sleep(20);
		assertNotNull("no answer for request " + id, results.get(id));
		return results.get(id);
	}

	private int hits(String path) {
		return hits.containsKey(path) ? hits.get(path).get() : 0;
	}

	@Override
	public void onRequestStarted(int requestId, String url) {
	}

	@Override
	public void onRequestError(int requestId, RequestErrors error, String message, byte[] response, Header[] headers) {
		// Stores the error kind, message and body text, as a list, under the request id.
		results.put(requestId, Arrays.<Object>asList(error, message, response == null ? null : new String(response)));
	}

	@Override
	public void onRequestComplete(int requestId, byte[] response, String url, Header[] headers) {
		results.put(requestId, Arrays.<Object>asList(RequestErrors.NO_ERROR, null, new String(response)));
	}

	@Test
	public void failedExchangesAreRetriedUpToTheRetryCount() throws Exception {
		List<Object> flaky = await(manager.addRequest("a", base + "/flaky", Request.HTTP_POST_REQUEST, "x".getBytes()));
		assertEquals(Arrays.<Object>asList(RequestErrors.NO_ERROR, null, "ok"), flaky);
		// The first exchange is dropped and one retry succeeds, so there are two hits.
		assertEquals(2, hits("/flaky"));

		List<Object> down = await(manager.addRequest("b", base + "/down", Request.HTTP_POST_REQUEST, "x".getBytes()));
		assertEquals(RequestErrors.IO_ERROR, down.get(0));
		// Three attempts in all, each dropped, end in IO_ERROR.
		assertEquals(3, hits("/down"));
	}

	@Test
	public void httpErrorsAndRefusedRedirectsEndAtOnce() throws Exception {
		List<Object> missing = await(manager.addRequest("c", base + "/missing"));
		// A 404 is not retried. The message is the code and reason joined by a colon, and the body
		// is kept.
		assertEquals(Arrays.<Object>asList(RequestErrors.HTTP_ERROR_CODE, "404:Not Found", "gone"), missing);
		assertEquals(1, hits("/missing"));

		// A redirection listener that returns false stops the redirect, so /ok is never hit.
		IRequestRedirectionListener refuse = (requestId, location, url) -> false;
		manager.registerRedirectionListener(refuse);
		List<Object> moved = await(manager.addRequest("d", base + "/moved"));
		manager.unregisterRedirectionListener(refuse);
		assertEquals(RequestErrors.REDIRECTION_CANCELLED, moved.get(0));
		assertEquals(0, hits("/ok"));

		// With no listener refusing, the redirect is followed for a POST with a null body, and /ok
		// is hit once.
		assertEquals("ok", await(manager.addRequest("e", base + "/moved", Request.HTTP_POST_REQUEST, null)).get(2));
		assertEquals(1, hits("/ok"));
	}
}
