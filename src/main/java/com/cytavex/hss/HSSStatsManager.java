/*
 * Collects usage lines, persists them to a file in the app's files directory and uploads them in
 * batches on a dedicated looper thread. addLineToStats filters a line by level and by an optional
 * license-event gate, serializes it as a URL-encoded query string, appends it and schedules a
 * send. sendStats posts the whole of statsBuffer and opens pendingBuffer to catch lines added
 * during the upload. On an "ok" reply the pending lines replace statsBuffer; on any failure they
 * are appended back onto it, so unacknowledged lines persist. A non-negative requestId marks an
 * upload in flight, and init must run before getInstance returns anything.
 */
package com.cytavex.hss;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import org.apache.http.Header;

import com.cytavex.hss.receivers.ConnectionChangeReceiver;
import com.cytavex.tools.data.utils.FileUtils;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;
import com.cytavex.tools.security.CryptoManager;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Class responsible for keeping stats on usage.
 */
public class HSSStatsManager implements ConnectionChangeReceiver.ConnectionChangeListener, IRequestStateChangeListener{

    /**
     * Assigned only by init, and only once; getInstance returns null until then.
     */
    protected static HSSStatsManager sInstance = null;

    /**
     * Holds every line not yet acknowledged by the server, newline separated with no trailing
     * newline.
     */
    private StringBuffer statsBuffer = null;
    /**
     * Non-null only between the start of an upload and its completion or error callback; it
     * collects lines that arrive while the request is in flight.
     */
    private StringBuffer pendingBuffer = null;

    HSSConnectionManager connectionManager = null;

    private Thread statsThread = null;
    private Handler handler = null;

    private long lastFlushTime = 0;
    private long lastSendTime = 0;

    /**
     * -1 means no upload is running; any other value is the id returned by addRequest, which is
     * matched against the ids in the request callbacks.
     */
    private int requestId = -1;

    private int levelThreshold = HSSAgent.getStatsLevel();
    private int currentLevel = -1;

    private String statsUrl = null;

    private Context context = null;
    private RequestManager requestManager = null;

    private HSSAgent agent = null;

    private boolean drmEventReceived = false;

    protected HSSStatsManager(Context context, HSSAgent agent) {
        this.connectionManager = HSSConnectionManager.getInstance();
        this.requestManager = RequestManager.getInstance();

        this.requestId = -1;
        this.context = context;
        this.agent = agent;

        // The thread prepares its own Looper and creates the Handler on it, so send and save
        // messages are processed one at a time, off the caller's thread.
        statsThread = new Thread("HSSStatsThread") {
            @Override
            public final void run() {
                Looper.prepare();
                handler = new Handler() {
                    @Override
                    public final void handleMessage(Message msg) {
                        switch (msg.what) {
                            // send stats
                            case 434:
                                if (connectionManager.isConnected()) {
                                    sendStats();
                                }

                                break;
                            // save logs
                            case 432:
                                saveLogs();
                                break;
                            default:
                                break;
                        }
                    }
                };

                // Wakes the constructor, which waits below, only after handler is assigned, so
                // scheduleSend calls made after construction find a usable handler.
                synchronized (statsThread) {
                    statsThread.notify();
                }

                Looper.loop();
            }
        };

        // A daemon thread does not keep the JVM from exiting, even though Looper.loop never
        // returns.
        statsThread.setDaemon(true);

        // Starting the thread while holding its monitor means its own synchronized block cannot
        // run notify until wait has released the lock, so the wakeup cannot be lost.
        synchronized (statsThread) {
            statsThread.start();

            try {
                statsThread.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Runs after the handler exists, so the send that loadLogs schedules is actually posted.
        loadLogs();

        // Each bearer change then reaches onNewBearerCode, which retries the upload.
        ConnectionChangeReceiver.getInstance().registerListener(this);
    }

    /**
     * Initializes the stats manager.
     * 
     * @param context the application context
     * @param agent the HSS agent
     */
    static void init(Context context, HSSAgent agent) {
        if (sInstance == null) {
            sInstance = new HSSStatsManager(context, agent);
        }
    }

    /**
     * Removing queued send messages before posting collapses bursts of calls into a single pending
     * send; without a handler the call does nothing.
     */
    private void scheduleSend() {
        if (handler != null) {
            handler.removeMessages(434);
            handler.sendEmptyMessage(434);
        }
    }

    /**
     * Adds a line to the stats buffer.
     * 
     * @param level the content of level parameter of request.
     * @param params the key/value pairs of the stat line
     */
    public void addLineToStats(int level, Map<String, String> params) {
    	
        try {
            // buildQuery returns null for null or empty params or a missing auth manager;
            // appendLine then skips that line, but saveLogs and scheduleSend still run.
            String lineTemp = buildQuery(params, level);

            // The flag is persisted through CryptoManager so it survives restarts; loadLogs
            // restores it from that file's existence. It is set before the gate below, so the
            // license line itself is kept.
            if (!this.drmEventReceived && params != null && "license".equals(params.get("m"))) {
                this.drmEventReceived = true;
                CryptoManager.getInstance().saveFile("1".getBytes(), "drmEventReceived");
            }

            // The effective threshold is the larger of currentLevel and levelThreshold: with a
            // threshold of 2 and currentLevel at -1, levels 0 to 2 are kept and 3 is ignored. When
            // stats are limited to after premium content, lines are also dropped until a license
            // event has been seen.
            if ((level <= ((this.currentLevel > levelThreshold) ? this.currentLevel : levelThreshold))
                    && (!HSSAgent.getInstance().areStatsAfterPremiumContent() || this.drmEventReceived)) {
           
            	StringBuffer toUse;
                HSSLog.d("HSSStatsManager", "adding line of stat : " + lineTemp);

                synchronized (this) {
                    // While an upload is in flight its body is a snapshot of statsBuffer, so new
                    // lines go to pendingBuffer. Otherwise they would be discarded when a success
                    // replaces statsBuffer.
                    if (requestId >= 0 && pendingBuffer != null) {
                        toUse = pendingBuffer;
                    } else {
                        toUse = statsBuffer;
                    }
                    if (toUse == null) {
                        HSSLog.e("HSSStatsManager" ,"toUse is null !!");
                        return;
                    }

                    appendLine(toUse, lineTemp);
                    // Trimming after every append keeps the buffer bounded even when uploads keep
                    // failing.
                    trimLines(toUse);
                }

                // Both calls happen outside the lock; saveLogs is synchronized itself, and the
                // send runs later on the stats thread.
                saveLogs();
                scheduleSend();
            } else {
            	
                HSSLog.w("HSSStatsManager", "ignoring line of stat : " + lineTemp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules stats sending
     */
    @Override
    public void onNewBearerCode(int bearer) {
        scheduleSend();
    }


    /**
     * Handles the result of the stats request.
     */
    @Override
    public void onRequestComplete(int uid, byte[] data, String url, Header[] headers) {
        // Callbacks for other request ids are ignored.
        if (uid == requestId) {
            try {
            	
                String result = new String(data);
                String[] tokens = result.split("\n");

                // Only a first reply line equal to "ok", in any case, counts as accepted. For
                // example, "OK\nmore" succeeds, while an empty body splits to a single empty token
                // and takes the error path.
                if (tokens.length > 0 && tokens[0].equalsIgnoreCase("ok")) {
                    HSSLog.d("HSSStatsManager", "request stat success");
                    synchronized (this) {
                        // Success drops the lines that were sent; the lines gathered during the
                        // upload become the whole buffer.
                        statsBuffer = pendingBuffer;
                        pendingBuffer = null;
                    }
                    saveLogs();
                    lastSendTime = System.currentTimeMillis();
                } else {
                    HSSLog.e("HSSStatsManager", "request stat error");
                    synchronized (this) {
                        // Failure keeps the sent lines and appends the pending ones after them,
                        // preserving their order.
                        appendLine(statsBuffer, pendingBuffer.toString());
                        pendingBuffer = null;
                    }
                    saveLogs();
                }
            } catch (Exception e) {
                // Reached, for example, when data is null and new String throws; the pending lines
                // are merged back just as on a rejected reply.
                e.printStackTrace();
                synchronized (this) {
                    appendLine(statsBuffer, pendingBuffer.toString());
                    pendingBuffer = null;
                }
                saveLogs();
            }
            // Clearing the id lets the next sendStats start a new upload.
            requestId = -1;
        }
    }

    /**
     * Handles a failed stats request.
     */
    @Override
    public void onRequestError(int id, RequestErrors error, String url, byte[] data, Header[] headers) {
        if (id == requestId) {
            HSSLog.e("HSSStatsManager", "request stat in error");
            synchronized (this) {
                appendLine(statsBuffer, pendingBuffer.toString());
                pendingBuffer = null;
            }
            requestId = -1;

            saveLogs();
        }
    }
    @Override
    public void onRequestStarted(int reqId, String path) {
    }

    /**
     * Called once, from the constructor. Stored lines are appended to the in-memory buffer; a
     * missing or unreadable file leaves it empty.
     */
    private synchronized void loadLogs() {
        String logsPath = context.getFilesDir().getAbsolutePath() + "/hss_logs";
        if (statsBuffer == null) {
            statsBuffer = new StringBuffer();
        }
        try {
            if (FileUtils.exists(logsPath)) {
                byte[] previousLogs = FileUtils.getFile(logsPath);
                statsBuffer.append(new String(previousLogs));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The license-event flag is true only if its encrypted marker file exists; any
            // exception leaves it false.
            drmEventReceived = CryptoManager.getInstance().hasEncryptedFile("drmEventReceived");
        } catch (Exception e) {
        }
        // Lines restored from disk are uploaded as soon as the stats thread runs the send.
        scheduleSend();
    }

    /**
     * Writes statsBuffer followed by any pending lines, overwriting the whole file, so lines
     * gathered during an upload are not lost if the process dies.
     */
    final synchronized void saveLogs() {
        try {
            String path = context.getFilesDir().getAbsolutePath() + "/hss_logs";
            
            StringBuffer full = new StringBuffer(statsBuffer.toString());

            if (this.pendingBuffer != null) {
                full.append(this.pendingBuffer);
            }
            
            
            FileUtils.saveFile(path, full.toString().getBytes());

            lastFlushTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-empty statsUrl takes precedence. Otherwise only the host of the HSS URL is reused with
     * a fixed path and the service id; a malformed URL gives null, which sendStats treats as a
     * reason to retry.
     */
    private String buildStatsUrl() {
        if (!TextUtils.isEmpty(this.statsUrl))
            return this.statsUrl;

        try {
            String url = HSSAgent.getHssUrl();
            URL serverUrl = new URL(url);
            String domainName = serverUrl.getHost();
            String serviceId = HSSAgent.getHssServiceId();

            return String.format("https://%s/stat/clear?e=stat&m=set&s=%s", domainName, serviceId);
        } catch (Exception e) {
            return null;
        }
    }

    final synchronized void sendStats() {
        // An empty buffer ends the attempt without rescheduling; the next added line or bearer
        // change schedules a new one.
        if(statsBuffer == null || statsBuffer.length() == 0){
        	return;
        }

        // While an upload is running or no URL can be built, the send is re-posted 2000 ms later,
        // so the stats thread keeps polling until it can start.
        if(requestId >= 0 || buildStatsUrl() == null){
        	if (handler != null) {
                handler.removeMessages(434);
                handler.sendEmptyMessageDelayed(434, 2000);
            }            
            return;
        }

        // Created before the request is queued, so a line added while the request is being queued
        // lands in the pending buffer.
        pendingBuffer = new StringBuffer();

        // Registering here routes the completion and error callbacks for this upload back to this
        // object.
        requestManager.registerStateChangeListener(this);

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-Lgy-Hss-Sdk-Version", "4.9.30(e57e6fc)");

        // The body is the entire statsBuffer: newline-separated query strings, one per stat line.
        requestId = requestManager.addRequest("stats", buildStatsUrl(), 
        										1, 
        										this.statsBuffer.toString().getBytes(), 
        										0, 
        										headers);
    }

    static HSSStatsManager getInstance() {
        return sInstance;
    }

    /**
     * Appends a new line of stat to the buffer.
     * @param buffer the buffer to append to
     * @param line the line to append, ignored if empty
     */
    private static void appendLine(final StringBuffer buffer, final String line) {
        // Null or empty lines are skipped; a newline is added only between lines, so the buffer
        // never ends with one.
        if (TextUtils.isEmpty(line)) {
            return;
        }

        if (buffer.length() > 0) {
            buffer.append('\n');
        }
        buffer.append(line);
    }

    /**
     * Builds the string query from the map of parameters
     * @param params the stat parameters
     * @param level the stat level
     * @return the serialized String of the parameters.
     */
    private static String buildQuery(final Map<String, String> params, int level) {
        // The auth manager is required because the user agent and alternate device id are read
        // from it below.
        if (params == null || params.size() == 0
                || HSSAuthentManager.getInstance() == null) {
            return null;
        }

        StringBuffer request = new StringBuffer();
        // The caller's map is copied and left unchanged; keys added below replace same-named
        // caller keys.
        HashMap<String, String> queryParams = new HashMap<String, String>(params);
        queryParams.put("lgy-level", String.valueOf(level));
        try {
            // The timestamp is in seconds from the secure clock; if the clock throws, the key is
            // simply left out.
            queryParams.put("lgy-timestamp", String.valueOf(HSSClockManager.getInstance().getSecureTimeMillis() / 1000));
        } catch (Exception e) {
        }

        if (HSSAuthentManager.getInstance().getUserAgent() != null)
            queryParams.put("rom-id", HSSAuthentManager.getInstance().getUserAgent());

        if (HSSAuthentManager.getInstance() != null && HSSAuthentManager.getInstance().getAltDeviceId() != null)
            queryParams.put("device-a", HSSAuthentManager.getInstance().getAltDeviceId());

        if (!TextUtils.isEmpty(HSSAgent.getHssServiceId()))
            queryParams.put("s", HSSAgent.getHssServiceId());

        queryParams.put("v", "4.9.30(e57e6fc)");


        // Pair order follows HashMap iteration, not insertion order, and null values are skipped.
        // For example, {m=play} with level 2 could give "m=play&lgy-level=2&v=..." in any order.
        for (String key : queryParams.keySet()) {
            String param = queryParams.get(key);
            if (param != null) {
                if (request.length() > 0) {
                    request.append('&');
                }
                request.append(URLEncoder.encode(key));
                request.append('=');
                request.append(URLEncoder.encode(param));
            }
        }

        return request.toString();
    }

    /**
	 * Trims the number of lines added to stats to limit their size.
	 * @param buffer the buffer to trim
	 */
    private static void trimLines(StringBuffer buffer) {
        // The loop counts newlines, so a buffer holds one more line than numLines.
        int numLines = 0;
        for (int i = 0; i < buffer.length(); i++) {
            if (buffer.charAt(i) == '\n') {
                numLines++;
            }
        }
        // Each pass deletes the oldest line with its newline. With 1002 newlines, the two oldest
        // lines go, leaving 1000 newlines, which is 1001 lines.
        while (numLines > 1000) {
            buffer.delete(0, buffer.indexOf("\n") + 1);
            numLines--;
        }
    }
}
