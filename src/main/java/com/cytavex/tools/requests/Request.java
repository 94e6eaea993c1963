/*
 * Runs one HTTP request on a worker thread and delivers its body to a streaming data processor, a
 * file on disk or an in-memory byte array. run chooses the HTTP method, merges the settings'
 * headers with this request's own headers, executes with a client that hands 3xx responses back to
 * it, and repeats the attempt until the status leaves RUNNING or the retry budget runs out.
 * readResponse streams the body into the chosen sink, reporting progress and optionally
 * throttling. In file mode a partly written file is resumed with a Range header. Every status
 * change goes through the synchronized changeStatus, which notifies the listener and treats
 * CANCELLED as final, so cancel can be called from another thread. nextId and bandwidthLimit are
 * static and shared by every instance.
 */
package com.cytavex.tools.requests;

import android.net.Uri;
import android.os.StatFs;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;

import com.cytavex.tools.requests.exceptions.FileIOException;
import com.cytavex.tools.requests.exceptions.NotEnoughSpaceException;
import com.cytavex.tools.requests.handlers.DataProcessor;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.handlers.RequestFilePolicies;
import com.cytavex.tools.requests.handlers.RequestSettingsHandler;
import com.cytavex.tools.requests.listeners.IRequestListener;
import com.cytavex.tools.requests.listeners.IRequestProgressListener;
import com.cytavex.tools.requests.listeners.IRequestRedirectionListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

public class Request implements Runnable {
	/**
	 * Lifecycle values held in requestStatus; run only starts from WAITING, and changeStatus never
	 * leaves CANCELLED once it is set.
	 */
	public static final int STATUS_WAITING = 0;
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_COMPLETE = 2;
	public static final int STATUS_ERROR = 3;
	public static final int STATUS_CANCELLED = 4;
	/**
	 * Values for requestType; run maps each one to the matching HttpClient method class on every
	 * attempt.
	 */
	public static final int HTTP_GET_REQUEST = 0;
	public static final int HTTP_POST_REQUEST = 1;
	public static final int HTTP_HEAD_REQUEST = 2;
	public static final int HTTP_PUT_REQUEST = 3;
	public static final int HTTP_DELETE_REQUEST = 4;
	/**
	 * Each constructor call takes the current value and then increments it, so the first request
	 * gets id 100 and the next gets 101.
	 */
	private static int nextId = 100;
	/**
	 * Applies to all instances. A value of zero or less turns throttling off in readResponse,
	 * which compares it with a speed measured in bytes per millisecond.
	 */
	private static int bandwidthLimit;
	private int id;
	private RequestErrors requestError;
	private String errorMessage;
	private int requestType;
	private int requestStatus;
	private int retryAttempts;
	/**
	 * Passed to the redirection listener and incremented for each redirect it accepts; it is never
	 * reset.
	 */
	private int redirectCount;
	private String url;
	private boolean redirected;
	/**
	 * Once set, every later attempt, including retries, targets this URL instead of url.
	 */
	private String redirectedUrl;
	private String name;
	private byte[] postData;
	private byte[] responseBytes;
	/**
	 * Offset of the current download. It is the existing file length before an attempt, 0 after an
	 * OVERRIDE deletion and -1 when no file exists. The read loop then adds the bytes it reads.
	 */
	private long bytesDownloaded;
	private InputStream inputStream;
	private OutputStream outputStream;
	private DataProcessor dataProcessor;
	private IRequestListener listener;
	private IRequestProgressListener progressListener;
	private IRequestRedirectionListener redirectionListener;
	private RequestSettingsHandler settings;
	private RequestCategory category;
	private HashMap<String, String> headers;
	private HttpRequestBase request;
	private CloseableHttpResponse response;
	private int statusCode;
	private DefaultHttpClient httpClient;
	/**
	 * Compressed byte count kept as a field so the anonymous gzip filter stream in readResponse
	 * can update it.
	 */
	private long bytesRead;
	private boolean stopped;
	private CredentialsProvider credentialsProviders;
	/**
	 * Every field is first reset to a default and then overwritten from the arguments. type is
	 * stored without checking it against the HTTP_* constants, and the headers map is kept as
	 * given.
	 */
	public Request(String name, String url, int type, byte[] data, RequestCategory category, RequestSettingsHandler settings, IRequestListener listener, IRequestRedirectionListener redirectionListener, IRequestProgressListener progressListener, HashMap<String, String> headers) {
		this.id = nextId++;
		this.requestError = RequestErrors.NO_ERROR;
		this.errorMessage = "";
		this.requestType = HTTP_GET_REQUEST;
		this.requestStatus = STATUS_WAITING;
		this.retryAttempts = 0;
		this.redirectCount = 0;
		this.url = null;
		this.redirected = false;
		this.redirectedUrl = null;
		this.name = null;
		this.postData = null;
		this.responseBytes = null;
		this.bytesDownloaded = 0;
		this.inputStream = null;
		this.outputStream = null;
		this.dataProcessor = null;
		this.listener = null;
		this.progressListener = null;
		this.redirectionListener = null;
		this.settings = null;
		this.category = null;
		this.headers = null;
		this.request = null;
		this.response = null;
		this.statusCode = 0;
		this.bytesRead = 0;
		this.stopped = false;
		this.name = name;
		this.url = url;
		this.requestType = type;
		this.postData = data;
		this.category = category;
		this.settings = settings;
		this.listener = listener;
		this.redirectionListener = redirectionListener;
		this.progressListener = progressListener;
		this.headers = headers;
}
	/**
	 * Takes effect for every running request at its next chunk, because the read loop reads the
	 * static field on each pass.
	 */
	public static void limitBandwidth(int kbps) {
		bandwidthLimit = kbps;
	}
	/**
	 * The status is set to CANCELLED first, so the read loop and the retry loop both stop at their
	 * next check. With stopLib, aborting the HTTP request makes any read blocked in run's thread
	 * fail. The output stream is then closed from the calling thread.
	 */
	public void cancel(boolean stopLib) {
		this.changeStatus(Request.STATUS_CANCELLED);
		if (stopLib && this.request != null) {
			this.request.abort();
			// close output stream
			if(outputStream != null){
				try {
					outputStream.close();
					outputStream = null;
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Repeats of the current status and any change after CANCELLED are ignored, which keeps a
	 * cancel from being overwritten by a later COMPLETE or ERROR. The listener is called while
	 * this object's lock is held and must be non-null.
	 */
	public synchronized void changeStatus(int statusCode) {
		if (this.requestStatus == statusCode || this.requestStatus == Request.STATUS_CANCELLED) {
			return;
		}
		RQMLog.d("Request", "changeStatus: " + statusCode);
		this.requestStatus = statusCode;
		this.listener.onRequestStateChanged(this, this.requestStatus);
	}
	public RequestCategory getCategory() {
		return this.category;
	}
	/**
	 * Returns null in memory mode; otherwise it adds a trailing slash, so "/data/dl" becomes
	 * "/data/dl/".
	 */
	public String getDirectoryPath() {
		String directoryPath = null;
		if (this.settings.keepDataInMemory()) {
			return null;
		}
		directoryPath = this.settings.getDataDirPath();
		if (!directoryPath.endsWith("/"))
			directoryPath += "/";
		return directoryPath;
	}
	public String getFilePath() {
		String directoryPath = null;
		if (this.settings.keepDataInMemory()) {
			return null;
		}
		directoryPath = this.settings.getDataDirPath();
		if (!directoryPath.endsWith("/"))
			directoryPath += "/";
		if (this.name != null && this.name.length() > 0)
			directoryPath += this.name;
		else
			if (this.url.endsWith("/")) {
				String substring = this.url.substring(0, this.url.length() - 1);
				directoryPath += substring.substring(substring.lastIndexOf("/") + 1);
			}
			else
				directoryPath += this.url.substring(this.url.lastIndexOf("/") + 1);
		return directoryPath;
	}
	public int getId() {
		return this.id;
	}
	/**
	 * Returns the raw Location value without resolving it against the request URL; HttpCore
	 * matches the header name without regard to case.
	 */
	public String getLocationUrl(HttpResponse response) throws ProtocolException {
		if (response == null) {
			throw new IllegalArgumentException("HTTP response may not be null");
		}
		// get the location header to find out where to redirect to
		Header locationHeader = response.getFirstHeader("location");
		if (locationHeader == null) {
			// got a redirect response, but no location header
			throw new ProtocolException("Received redirect response " + response.getStatusLine() + " but no location header");
		}
		String location = locationHeader.getValue();
		return location;
	}
	public String getName() {
		return this.name;
	}
	public byte[] getPostData() {
		return this.postData;
	}
	public String getRedirectedUrl() {
		return  this.redirectedUrl;
	}
	public RequestErrors getRequestError() {
		return this.requestError;
	}
	public String getRequestErrorMessage() {
		return this.errorMessage;
	}
	public synchronized int getRequestStatus() {
		return this.requestStatus;
	}
	public int getRequestType() {
		return this.requestType;
	}
	public byte[] getResponseBytes() {
		return this.responseBytes;
	}
	/**
	 * Non-null only while an attempt is in progress, because run's finally block closes and clears
	 * response after every attempt.
	 */
	public Header[] getResponseHeaders() {
		if(this.response != null)
			return this.response.getAllHeaders();
		return null;
	}
	public int getStatusCode() {
		return this.statusCode;
	}
	public String getUrl() {
		return this.url;
	}
	@Override
	public void run() {
		synchronized (this) {
			// Only a WAITING request runs, so a second call on the same object returns at once.
			if (this.requestStatus != Request.STATUS_WAITING) {
				// already running and / or finished
				return;
			}
		}

		try {
			// Lowers the thread priority; any failure is ignored and the request still runs.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		}
		catch (Exception e) {
		}

		this.changeStatus(Request.STATUS_RUNNING);
		// The client is set up once per Request and reused for every retry and redirect, so
		// setCredentialsProviders must be called before the first run.
		if (this.httpClient == null) {
			this.httpClient = this.settings.getHttpClient();
			this.httpClient.getConnectionManager().closeIdleConnections(10, TimeUnit.SECONDS);
			// HttpClient itself retries an IO failure once and never resends a request that was
			// already sent; this outer loop keeps its own separate count.
			this.httpClient.setHttpRequestRetryHandler(
					new DefaultHttpRequestRetryHandler(1, false));

			// to get location header on 302 next requests
			this.httpClient.setRedirectHandler(new RequestNoRedirectHandler());
			if (this.settings.useCookieStore()){
				this.httpClient.setCookieStore(this.settings.getCookieStore());
				this.settings.getCookieStore().getCookies();
			}
			if(this.credentialsProviders != null)
				this.httpClient.setCredentialsProvider(this.credentialsProviders);
		}
		// For example, with a retry count of 3, three failed attempts end the loop through the
		// ERROR check at its bottom.
		while (this.requestStatus == Request.STATUS_RUNNING && this.retryAttempts < this.settings.getRetryCount()) {
			try {
				// make sure we've the right url (original one or redirected
				// one)
				RQMLog.d("Request", "launching request for url : " + (this.redirectedUrl == null ? this.url : this.redirectedUrl));

				switch (this.requestType) {
					case Request.HTTP_GET_REQUEST:
						this.request = new HttpGet();
					break;
					case Request.HTTP_HEAD_REQUEST:
						this.request = new HttpHead();
					break;
					case Request.HTTP_POST_REQUEST:
						this.request = new HttpPost();
					break;
					case Request.HTTP_PUT_REQUEST:
						this.request = new HttpPut();
					break;
					case Request.HTTP_DELETE_REQUEST:
						this.request = new HttpDelete();
					break;
				}
				// A malformed URL makes URI.create throw IllegalArgumentException, which is
				// recorded below as ILLEGAL_ARGUMENT_ERROR.
				this.request.setURI(URI.create(this.redirectedUrl == null ? this.url : this.redirectedUrl));
				// Settings headers are applied first and this request's headers second; setHeader
				// replaces any earlier value, so a per-request header wins over a settings header
				// of the same name.
				HashMap<String, String> hdrs = this.settings.getCustomHeaders();
				if (hdrs != null) {
					for (Map.Entry<String, String> hdr : hdrs.entrySet()) {
						this.request.setHeader(hdr.getKey(), hdr.getValue());
						RQMLog.d("Request", "one header is " + hdr.getKey() + " : " + hdr.getValue());
					}
				}
				if (this.headers != null) {
					for (Map.Entry<String, String> hdr : this.headers.entrySet()) {
						this.request.setHeader(hdr.getKey(), hdr.getValue());
						RQMLog.d("Request", "one header is " + hdr.getKey() + " : " + hdr.getValue());
					}
				}
				if (!this.settings.keepDataInMemory()) {
					RQMLog.d("Request", "request response will be stored in a file");
					String requestFilePath = this.getDirectoryPath();
					File fileDir = new File(requestFilePath);
					// mkdirs can return false when the directory appeared in the meantime, so only
					// a directory that is still missing is treated as an error.
					if (!fileDir.exists() && !fileDir.mkdirs()) {
						if (!fileDir.exists()) {
							throw new FileIOException("Could not create directory receiving the file: " + requestFilePath);
						}
					}
					File file = new File(this.getFilePath());
					RQMLog.d("Request", "name of the file : " + file.getAbsolutePath());
					// Three cases: OVERRIDE deletes the file and starts at 0; any other policy
					// keeps the file and resumes at its length; no file gives -1.
					if (file.exists() && this.settings.getExistingFilePolicy() == RequestFilePolicies.OVERRIDE) {
						try {
							file.delete();
						} catch (Exception e) {}
						this.bytesDownloaded = 0;
					}
					else if (file.exists()) {
						this.bytesDownloaded = file.length();
					}
					else {
						this.bytesDownloaded = -1;
					}
					// if there's already something downloaded, ask for range
					if (this.bytesDownloaded > 0 && this.request.getFirstHeader("Range") == null) {
						this.request.setHeader("Range", "bytes=" + this.bytesDownloaded + "-");
					}
					if (this.bytesDownloaded > 0)
						RQMLog.d("Request", "will ask a start range of " + this.bytesDownloaded);
				}
				// if it's a POST request, prepare httpEntity
				if (this.requestType == Request.HTTP_POST_REQUEST) {
					HttpPost postRequest = (HttpPost) this.request;
					if (this.postData != null) {
						ByteArrayEntity entity = new ByteArrayEntity(this.postData);
						postRequest.setEntity(entity);
					}
				}
				// try to make the request
				RQMLog.d("Request", "request host: " + this.request.getURI().getHost());
				this.response = this.httpClient.execute(this.request);
				this.statusCode = this.response.getStatusLine().getStatusCode();
				RQMLog.d("Request", "request status code: " + this.statusCode);
				// save cookies
				if (this.response != null && this.settings != null && this.settings.useCookieStore()) {
					try {
						this.settings.saveCookies();
					} catch (Exception e) {

					}
				}

				switch (this.statusCode) {
					case 200: // ok
					case 206: { // partial content
						// whole content already downloaded
						if (this.statusCode == 200 && this.bytesDownloaded > 0 && this.response.getEntity() != null && this.response.getEntity().getContentLength() == this.bytesDownloaded) {
							if (this.progressListener != null)
								this.progressListener.onProgressChanged(this.id, this.bytesDownloaded, this.bytesDownloaded);
							Header headers[] = this.response.getAllHeaders();
							// log headers
							if (headers != null) {
								for (int i = 0; i < headers.length; i++) {
									RQMLog.d("Request", "response header : " + headers[i].getName() + " : " + headers[i].getValue());
								}
							}
							this.changeStatus(Request.STATUS_COMPLETE);
							// The request is aborted rather than reading the body. response is
							// cleared so the finally block skips it, and continue then finds the
							// status COMPLETE and leaves the loop.
							this.request.abort();
							this.response = null;
							continue;
						}
						// success
						this.readResponse(this.response);
						RQMLog.d("Request", "readResponse complete, mRequestStatus: " + this.requestStatus);
						// A cancel that arrives during the read is kept, because the request is
						// only marked COMPLETE when it is not CANCELLED.
						if (this.requestStatus != Request.STATUS_CANCELLED)
							this.changeStatus(Request.STATUS_COMPLETE);

					}
					break;
					case 302: // redirect
					case 301:
					case 303:
					case 307: {
						this.redirected = true;
						// The next pass requests redirectedUrl instead of url. A missing Location
						// header throws ProtocolException, which is counted as a server protocol error.
						this.redirectedUrl = this.getLocationUrl(this.response);
						RQMLog.d("Request", "request redirected");
						if (this.redirectionListener != null) {
							RQMLog.d("Request", "request redirected, ask listener");
							// A veto sets ERROR and the break leaves the case early, skipping the
							// redirectCount increment.
							if (!this.redirectionListener.onRedirectionPossible(this.id, this.redirectCount, this.redirectedUrl)) {
								this.requestError = RequestErrors.REDIRECTION_CANCELLED;
								this.errorMessage = "Redirection cancelled by listener";
								this.changeStatus(Request.STATUS_ERROR);
								break;
							}
						}
						this.redirectCount++;
					}
					break;
					case 416: {
						// 416 with data already on disk is read as the file already being
						// complete. With no local data the case falls through to the error branch.
						if (this.bytesDownloaded > 0) {
							this.changeStatus(Request.STATUS_COMPLETE);
							break;
						}
					} // fallthrough
					default: { // download error or received an unhandled HTTP
						// status
						if (this.settings.getContentOnError() || this.settings.keepDataInMemory()) {
							this.readResponse(this.response);
						}
						this.requestError = RequestErrors.HTTP_ERROR_CODE;
						// For example, "404:Not Found". ERROR ends the loop even though the
						// wrap-up below still counts an attempt.
						this.errorMessage = String.valueOf(this.statusCode) + ":" + this.response.getStatusLine().getReasonPhrase();
						if (this.requestStatus != Request.STATUS_CANCELLED)
							this.changeStatus(Request.STATUS_ERROR);
					}
					break;
				}
			}
			catch (SocketTimeoutException e) {
				if (this.request != null)
					this.request.abort(); // close connection
				this.response = null;
				this.requestError = RequestErrors.IO_ERROR;
				this.errorMessage = e.getMessage();
				e.printStackTrace();
			}
			catch (SocketException e) {
				if (this.outputStream != null) {
					try {
						this.outputStream.close();
						this.outputStream = null;
					} catch (IOException eOutput) {
						eOutput.printStackTrace();
					}
				}
				if (this.request != null)
					this.request.abort(); // close connection
				this.response = null;
				this.requestError = RequestErrors.IO_ERROR;
				this.errorMessage = e.getMessage();
				e.printStackTrace();
			}
			catch (UnknownHostException e) {
				if (this.request != null)
					this.request.abort(); // close connection
				this.response = null;
				try {
					// The original URL's host is looked up again, but the result is discarded and
					// failures are only printed; the recorded error stays IO_ERROR.
					Uri tmpUri = Uri.parse(this.url);
					InetAddress ip = InetAddress.getByName(tmpUri.getHost());

				} catch (UnknownHostException eUnknwonHost) {
					eUnknwonHost.printStackTrace();

				} catch (Exception eGeneric) {
					eGeneric.printStackTrace();
				}
				this.requestError = RequestErrors.IO_ERROR;
				this.errorMessage = e.getMessage();
				e.printStackTrace();

			}
			catch (ClientProtocolException e) {
				if (this.request != null)
					this.request.abort(); // close connection
				this.response = null;
				this.requestError = RequestErrors.CLIENT_PROTOCOL_ERROR;
				this.errorMessage = e.getMessage();
				e.printStackTrace();
			}
			catch (FileIOException e) {

				// File errors set ERROR at once, so no retry is made.
				this.requestError = RequestErrors.FILE_IO_ERROR;
				this.errorMessage = e.getMessage();
				e.printStackTrace();
				if (this.request != null)
					this.request.abort(); // close connection
				this.response = null;
				this.changeStatus(Request.STATUS_ERROR);

			}
			catch (IOException e) {
				this.requestError = RequestErrors.IO_ERROR;
				// A message containing "time", such as "Read timed out", is classed as
				// TIMEOUT_ERROR; a FileNotFoundException is classed as FILE_IO_ERROR.
				if (e.getMessage() != null && e.getMessage().toLowerCase().contains("time")) {
					this.requestError = RequestErrors.TIMEOUT_ERROR;
				}
				else
					if(e instanceof FileNotFoundException){
						this.requestError = RequestErrors.FILE_IO_ERROR;
					}
				this.errorMessage = e.getMessage();
				if (this.request != null)
					this.request.abort(); // close connection
				this.response = null;
				e.printStackTrace();
			}
			catch (ProtocolException e) {
				if (this.request != null)
					this.request.abort(); // close connection
				this.response = null;
				this.requestError = RequestErrors.SERVER_PROTOCOL_ERROR;
				this.errorMessage = e.getMessage();
				e.printStackTrace();
			}
			catch (IllegalArgumentException e) {
				if (this.request != null)
					this.request.abort(); // close connection
				this.response = null;
				this.requestError = RequestErrors.ILLEGAL_ARGUMENT_ERROR;
				this.errorMessage = e.getMessage();
				e.printStackTrace();
			}
			catch (NotEnoughSpaceException e) {
				// Running out of space also ends the request at once rather than retrying.
				this.requestError = RequestErrors.NOT_ENOUGH_SPACE_ERROR;
				this.errorMessage = e.getMessage();
				if (this.request != null)
					this.request.abort(); // close connection
				this.response = null;
				this.changeStatus(Request.STATUS_ERROR);
				e.printStackTrace();
			}
			catch (IllegalStateException e) {
				if (this.request != null)
					this.request.abort(); // close connection
				this.response = null;
				e.printStackTrace();
				// Both this case and the generic catch below are reported as
				// ILLEGAL_ARGUMENT_ERROR, and the attempt is retried.
				this.requestError = RequestErrors.ILLEGAL_ARGUMENT_ERROR;
				this.errorMessage = e.getMessage();
			}
			catch (Exception e) {
				e.printStackTrace();
				if (this.request != null)
					this.request.abort(); // close connection
				this.response = null;
				this.requestError = RequestErrors.ILLEGAL_ARGUMENT_ERROR;
				this.errorMessage = e.getMessage();
			}
			finally {
				// The streams are closed after every attempt, whatever the outcome, so the next
				// pass opens new ones.
				try {
					if(this.inputStream != null){
						this.inputStream.close();
					}

				} catch (Exception e) {
				}
				try {
					if (this.outputStream != null)
						this.outputStream.close();
				} catch (Exception e) {

				}


				// This runs after every attempt in which readResponse left a processor set. A
				// completed read clears the field after onEndReached.
				if (this.dataProcessor != null)
					this.dataProcessor.onErrorReading();
				// The response is closed and cleared here so that no connection is held between
				// attempts.
				try {
					if (this.response != null) {
						this.response.close();
						this.response = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// if needed, wrap-up
			if(this.redirected){
				this.redirected = false;
			}
			else if (this.requestError != RequestErrors.NO_ERROR) {
				this.retryAttempts++;
			}
			if (this.requestStatus != Request.STATUS_COMPLETE) {
				RQMLog.d("Request", "an error occured?, mRequestStatus:" + this.requestStatus);
			}
			// For example, with a retry count of 2, two timeouts bring retryAttempts to 2 and the
			// request becomes ERROR; a COMPLETE or CANCELLED request is left as it is.
			if (this.retryAttempts >= this.settings.getRetryCount() && this.requestStatus != Request.STATUS_COMPLETE && this.requestStatus != Request.STATUS_CANCELLED) {
				this.changeStatus(Request.STATUS_ERROR);
			}
		}
	}
	/**
	 * Applied only when run first creates the client, so a later call does not affect a request
	 * that has already started.
	 */
	public void setCredentialsProviders(CredentialsProvider credentialsProviders) {
		this.credentialsProviders = credentialsProviders;
	}
	/**
	 * Streams the entity into one sink and throws IO, file and space errors back to run, which
	 * maps them to request errors. While reading, bytesDownloaded is advanced and progress is
	 * reported through the listener.
	 */
	private void readResponse(HttpResponse response) throws FileIOException, NotEnoughSpaceException, IOException {
		// log headers
		Header[] headers = response.getAllHeaders();
		if (headers != null) {
			for (int i = 0; i < headers.length; i++) {
				RQMLog.d("Request", "response header : " + headers[i].getName() + " : " + headers[i].getValue());
			}
		}
		this.dataProcessor = null;
		// getContentLength is negative when the length is unknown, and 0 is used when there is no
		// entity. Both cases give the 100-byte starting buffer below.
		long totalLength = response.getEntity() != null ? response.getEntity().getContentLength() : 0;
		RQMLog.d("Request", "to download for request is " + totalLength);
		FileOutputStream fos = null;
		// prepare filePath if needed
		if (!this.settings.keepDataInMemory() && !this.settings.processDataOnTheFly(this.name)) {
			File file = new File(this.getFilePath());
			// In file mode the parent directory is created on demand, because run may have been
			// bypassed by a changed path.
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
		}

		// is server gzipping response?
		boolean responseIsZipped = false;
		Header isGzipped = response.getFirstHeader("Content-Encoding");
		// Reset for each response, so gzip byte counts from an earlier attempt do not leak into
		// this one.
		bytesRead = 0;
		if (isGzipped != null && response.getEntity() != null && isGzipped.getValue().equalsIgnoreCase("gzip")) {
			RQMLog.d("Request", "response is gzip encoded, using a gzipinputstream");
			// count the compressed bytes read from the network
			inputStream = new GZIPInputStream(new FilterInputStream(response.getEntity().getContent()) {

				@Override
				public final synchronized int read() throws IOException {
					// Counts each byte that GZIPInputStream pulls from the network, so progress
					// can be measured against the compressed Content-Length.
					bytesRead++;
					return super.read();
				}
				@Override
				public final synchronized int read(byte[] buffer, int offset, int count) throws IOException {
					int size = super.read(buffer, offset, count);
					bytesRead += size;
					return size;
				}
			});
			responseIsZipped = true;
		}
		else {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				inputStream = new BufferedInputStream(entity.getContent());
			}
			else {
				inputStream = null;
			}
		}
		// The sink is chosen in order: a data processor when one is configured for this name and
		// there is a body, then a file, then memory.
		if ((inputStream != null) && this.settings.processDataOnTheFly(this.name)) {
			this.dataProcessor = this.settings.getDataProcessor(this.name);
			this.dataProcessor.prepare();
		}
		else if (!this.settings.keepDataInMemory()) {
			RQMLog.d("Request", "creating file output stream");
			// The file is opened in append mode only under the RESUME policy and when the response
			// is not a full 200 body. Otherwise it is truncated.
			fos = new FileOutputStream(this.getFilePath(), this.settings.getExistingFilePolicy().equals(RequestFilePolicies.RESUME) && this.statusCode != 200);
			this.outputStream = new BufferedOutputStream(fos);
		}
		else {
			RQMLog.d("Request", "creating memory output stream with size : " + (totalLength > 0 ? totalLength : 100));
			// The expected length is used as the starting capacity, so a 2048-byte Content-Length
			// gives a 2048-byte buffer. The ByteArrayOutputStream grows if more data arrives.
			this.outputStream = new ByteArrayOutputStream((int) (totalLength > 0 ? totalLength : 100));
		}
		if (inputStream != null) {
			int bufferSize = this.settings.getBufferSize();
			byte[] bytes = new byte[bufferSize];
			int result;
			int newDataSize = 0;
			int totalReadSize = 0;
			long lastBytesRead = 0;
			long time = System.currentTimeMillis();
			long newTime = System.currentTimeMillis();
			float duration;
			float speed = 0;
			RQMLog.d("Request", "will start reading from input stream");
			// Stops at end of stream or once the request is cancelled. A cancel leaves partial
			// data but returns normally, and run then keeps the CANCELLED status.
			while ((result = inputStream.read(bytes, 0, bufferSize)) >= 0 && this.requestStatus != Request.STATUS_CANCELLED) {
				newTime = System.currentTimeMillis();
				duration = newTime - time;
				// The speed estimate uses the full buffer size over the time the read took; for
				// example, an 8192-byte buffer read in 4 ms gives 2048.
				speed = bufferSize / duration;// bytes per millisecond
				try {
					if (this.dataProcessor != null) {
						this.dataProcessor.onMoreDataAvailable(bytes, 0, result);
					}
					else {
						this.outputStream.write(bytes, 0, result);
					}
					// for gzipped content, count the compressed bytes
					if (responseIsZipped) {
						// For gzip, the decompressed count is replaced by the compressed bytes
						// consumed since the last chunk, so 8192 decompressed bytes drawn from
						// 3000 network bytes count as 3000.
						result = (int) (bytesRead - lastBytesRead);
						lastBytesRead = bytesRead;
					}
					this.bytesDownloaded += result;
					totalLength -= result;
					totalReadSize += result;
					// The listener's return value sets how many bytes must build up before the
					// next call, and 0 means every chunk. It is always called when the remaining
					// length reaches 0. The reported total is downloaded plus remaining; for
					// example, resuming at 5000 with 3000 expected gives 8000.
					if (this.progressListener != null && (totalReadSize > newDataSize || totalLength == 0)) {
						int customNewDataSize = this.progressListener.onProgressChanged(this.id, this.bytesDownloaded, this.bytesDownloaded + totalLength);
						// If the listener changed the status, for example by cancelling, the
						// connection is aborted so the next read fails fast.
						if(this.getRequestStatus() != STATUS_RUNNING){
							this.request.abort();
						}
						newDataSize = customNewDataSize;
						totalReadSize = 0;
					}
					if (bandwidthLimit > 0 && speed > bandwidthLimit) {
						try {
							// The cast applies before the division. For example, speed 2048, limit
							// 1000 and a 4 ms read give 1048 / 300 = 3, times 4, so a 12 ms sleep.
							Thread.sleep((long) (speed - bandwidthLimit) / 300 * (long) duration);
						}
						catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// The clock restarts after any sleep, so the next chunk's duration covers only
					// its own read and write.
					time = System.currentTimeMillis();
				}
				catch (IOException e) {
					// unblock connection before throwing error
					this.request.abort();
					RQMLog.d("Request", "exception when reading input stream: " + e.getMessage());
					if (this.outputStream != null) {
						this.outputStream.close();
						this.outputStream = null;
					}
					// check if there is enough space available on the data directory
					if (this.settings.keepDataInMemory()) {
						throw e;
					}
					else {
						StatFs fs = new StatFs(this.settings.getDataDirPath());
						if ((long) fs.getAvailableBlocks() * (long) fs.getBlockSize() < bufferSize) {
							// not enough space left
							throw new NotEnoughSpaceException("There is not enough space left to finish the download");
						}
						else {
							throw new FileIOException("An error occured while writting data on file");
						}
					}
				}
			}
			RQMLog.d("Request", "done reading input stream, downloaded= " + this.bytesDownloaded);
			inputStream.close();
			inputStream = null;
		}
		// In memory mode the collected bytes become responseBytes. In file mode the data is
		// flushed and synced to the device, and a failed sync is ignored.
		if (this.outputStream != null) {
			if (this.outputStream instanceof ByteArrayOutputStream) {
				ByteArrayOutputStream baos = (ByteArrayOutputStream) this.outputStream;
				this.responseBytes = baos.toByteArray();
			}
			else {
				this.outputStream.flush();
				try {
					fos.getFD().sync();
				} catch (Exception e) {
				}
			}
			this.outputStream.close();
			this.outputStream = null;
		}
		// The processor is told the body ended and then cleared, so run's finally block does not
		// also report a read error for this attempt.
		if (this.dataProcessor != null) {
			this.dataProcessor.onEndReached();
			this.dataProcessor = null;
		}
	}
}
