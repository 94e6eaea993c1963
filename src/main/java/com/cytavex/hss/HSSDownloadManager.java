/*
 * A singleton that runs offline downloads from request callbacks. resumeDownloads promotes waiting
 * downloads to RUNNING while slots are free, and each start schedules processDownload.
 * processDownload advances one step per call (main manifest, then missing playlists, then licence,
 * then segments), and each finished request calls it again, so progress is a chain of callbacks.
 * pendingRequests maps request ids back to downloads so answers can be routed and cancelled. The
 * list, next id and constraints are serialized after changes and reloaded at construction.
 */
package com.cytavex.hss;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import org.apache.http.Header;

import com.cytavex.hss.downloads.HSSDownloadError;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;
import com.cytavex.hss.listeners.HSSDownloadListener;
import com.cytavex.tools.data.utils.FileUtils;
import com.cytavex.tools.requests.Request;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener2;
import com.cytavex.tools.security.CryptoManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

/**
 * Offline download engine. Downloads are queued, started as far as maxSimultaneousDownloads and the
 * network constraints allow, and fetched step by step: manifest (HLS, Smooth Streaming, manual m3u
 * or a single file), media playlists, licence (Widevine, PlayReady, HSS AES), then segments. The
 * list is kept encrypted in the CryptoManager store.
 */
public class HSSDownloadManager implements IRequestStateChangeListener2 {
	/**
	 * saveDownloads and loadDownloads must use the same store name, or the saved list is not
	 * found.
	 */
	private static final String STORE_NAME = "HSSDownloads";
	private static final String PLAYREADY_SYSTEM_ID = "9a04f079-9840-4286-ab92-e65be0885f95";
	/**
	 * With 3, a step's first two request failures are retried and the third pauses the download
	 * (see onRequestError).
	 */
	private static final int MAX_FAILS = 3;
	private static HSSDownloadManager sInstance;

	private final Context appContext;
	private final HSSAgent agent;
	private final ArrayList<HSSDownload> downloads = new ArrayList<HSSDownload>();
	private final ArrayList<HSSDownloadListener> listeners = new ArrayList<HSSDownloadListener>();
	/**
	 * DRM headers per download id, keyed by protection type; only the first header of each type is
	 * stored. It is not serialized, so after a restart it is empty until a manifest or playlist is
	 * parsed again.
	 */
	private final HashMap<Long, HashMap<Integer, byte[]>> drmHeaders = new HashMap<Long, HashMap<Integer, byte[]>>();
	/**
	 * Only ever incremented and persisted with the list, so ids are not handed out twice.
	 */
	private long nextId = 1;
	private int networkConstraints;
	/** Handler on which MediaDrm key status changes are delivered. */
	Handler keyStatusHandler;
	/** Requests in flight, by request id; also the lock around adding a request. */
	final Map<Integer, HSSDownloadRequest> pendingRequests = new HashMap<Integer, HSSDownloadRequest>();
	RequestManager requestManager;

	private HSSDownloadManager(Context context, HSSAgent agent) {
		this.appContext = context;
		this.agent = agent;
		networkConstraints = agent.getParams().defaultNetworkConstraints;
		HandlerThread thread = new HandlerThread("HSSKeyStatus");
		thread.start();
		keyStatusHandler = new Handler(thread.getLooper());
		requestManager = RequestManager.getInstance();
		requestManager.registerStateChangeListener(this);
		loadDownloads();
	}

	/**
	 * Only the first call builds the instance; later calls are ignored. Rights are checked before
	 * resuming, so expired downloads are paused with an error (or deleted) before resumeDownloads
	 * can pick them.
	 */
	static void init(Context context, HSSAgent agent) {
		if (sInstance == null) {
			sInstance = new HSSDownloadManager(context, agent);
			sInstance.updateRights();
			sInstance.resumeDownloads();
		}
	}

	public static HSSDownloadManager getInstance() {
		return sInstance;
	}

	/** Position of the key id inside the PSSH data, or -1. */
	static int indexOfKid(byte[] pssh, byte[] kid) {
		// A plain byte search: for pssh {1,2,3,4} and kid {3,4}, i=0 and i=1 mismatch and 2 is
		// returned. A null array or a kid longer than pssh gives -1, and an empty kid matches at
		// 0.
		outer:
		for (int i = 0; pssh != null && kid != null && i + kid.length <= pssh.length; i++) {
			for (int j = 0; j < kid.length; j++)
				if (pssh[i + j] != kid[j])
					continue outer;
			return i;
		}
		return -1;
	}

	// ---- public API ----

	/** Folder under which each download gets a sub folder named after its id. */
	public String getCurrentDownloadFolder() {
		// A forced location loses one trailing slash so the "/" + id added in addDownload is not
		// doubled. Otherwise the app's external files folder is used, or internal files when
		// getExternalFilesDir returns null.
		String forced = agent.getParams().forcedSaveLocation;
		if (forced != null)
			return forced.endsWith("/") ? forced.substring(0, forced.length() - 1) : forced;
		File ext = appContext.getExternalFilesDir(null);
		return (ext != null ? ext : appContext.getFilesDir()).getAbsolutePath() + "/downloads";
	}

	public void registerDownloadListener(HSSDownloadListener l) {
		synchronized (listeners) {
			// Duplicates are skipped so a listener hears each event once.
			if (!listeners.contains(l))
				listeners.add(l);
		}
	}

	public void unregisterDownloadListener(HSSDownloadListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	/** Network constraints (HSSConstraintsChecker.CONSTRAINT_* mask) of downloads without their own. */
	public int getNetworkConstraints() {
		return networkConstraints;
	}

	public void setNetworkConstraints(int constraints) {
		// Saved at once; onConnectionChanged then re-checks running downloads under the new mask
		// and starts waiting ones. It does not use its bearer code.
		networkConstraints = constraints;
		saveDownloads();
		onConnectionChanged(-1);
	}

	/**
	 * Adds a download of the stream url.
	 * @param startPaused true to add it paused, started later by unpauseDownload
	 * @return the download id
	 */
	public long addDownload(String url, boolean startPaused) {
		HSSDownload d = new HSSDownload();
		// Id, folder and list entry are set under the manager lock so concurrent adds get distinct
		// ids. A paused download is stored but not started, since resumeDownloads only picks
		// WAITING ones.
		synchronized (this) {
			d.setId(nextId++);
			d.setMainUrl(url);
			d.setDownloadFolder(getCurrentDownloadFolder() + "/" + d.getId());
			d.setState(startPaused ? HSSDownloadState.PAUSED : HSSDownloadState.WAITING);
			d.setStatus(HSSDownloadStatus.STATUS_INIT);
			downloads.add(d);
		}
		saveDownloads();
		resumeDownloads();
		return d.getId();
	}

	public HSSDownload getDownload(long id) {
		synchronized (this) {
			for (HSSDownload d : downloads)
				if (d.getId() == id)
					return d;
		}
		return null;
	}

	public List<HSSDownload> getAllDownloads() {
		synchronized (this) {
			// A copy, so callers can iterate while the list changes.
			return new ArrayList<HSSDownload>(downloads);
		}
	}

	public void pauseDownload(long id) {
		HSSDownload d = getDownload(id);
		if (d != null)
			setState(d, HSSDownloadState.PAUSED);
	}

	public void unpauseDownload(long id) {
		HSSDownload d = getDownload(id);
		if (d != null && d.getState() == HSSDownloadState.PAUSED) {
			// Clearing the error is required: resumeDownloads skips any download that still
			// carries one.
			d.setError(null);
			d.clearFails();
			setState(d, HSSDownloadState.WAITING);
		}
	}

	/** Stops the download and deletes it with its files and Widevine keys. */
	public void deleteDownload(long id) {
		HSSDownload d = getDownload(id);
		if (d == null)
			return;
		// Cancelling also drops the entries from pendingRequests, so late callbacks for this
		// download find nothing and return.
		cancelRequests(d);
		synchronized (this) {
			downloads.remove(d);
		}
		// Only the Widevine PSSH is handed back for key removal.
		HashMap<Integer, byte[]> headers = drmHeaders.remove(id);
		if (headers != null && headers.get(HSSDownload.PROTECTION_WIDEVINE) != null)
			WidevineOfflineManager.removePssh(headers.get(HSSDownload.PROTECTION_WIDEVINE));
		if (d.getDownloadFolder() != null)
			FileUtils.deleteDir(d.getDownloadFolder());
		saveDownloads();
		// A slot may have been freed, so another waiting download can start.
		resumeDownloads();
	}

	public void deleteAllDownloads() {
		for (HSSDownload d : getAllDownloads())
			deleteDownload(d.getId());
	}

	/** Local file of the download's main manifest or media file. */
	String getLocalPath(HSSDownload d) {
		return localPath(d, d.getMainUrl());
	}

	/** Moves running downloads whose constraints fail back to waiting, then starts what may run. */
	public void onConnectionChanged(int bearerCode) {
		// Works on a copy so the manager lock is not held while setState notifies listeners.
		for (HSSDownload d : getAllDownloads())
			if (d.getState() == HSSDownloadState.RUNNING && !HSSConstraintsChecker.meetsConstraints(getConstraints(d)))
				setState(d, HSSDownloadState.WAITING);
		resumeDownloads();
	}

	// ---- state ----

	int getConstraints(HSSDownload d) {
		// Zero means the download has no mask of its own, so the manager default applies.
		return d.getNetworkConstraints() != 0 ? d.getNetworkConstraints() : networkConstraints;
	}

	void setState(HSSDownload d, HSSDownloadState state) {
		HSSDownloadState old = d.getState();
		if (old == state)
			return;
		d.setState(state);
		// Leaving RUNNING cancels the download's requests and clears its in-progress flags so a
		// later run sends them again.
		if (old == HSSDownloadState.RUNNING) {
			cancelRequests(d);
			d.clearCurrents();
		}
		saveDownloads();
		notifyState(d, state);
		// Entering RUNNING starts processing on a new thread after a short sleep instead of
		// running it on the caller's thread.
		if (state == HSSDownloadState.RUNNING)
			new Thread(new DelayedProcessRunnable(this, d)).start();
		// This also fills every free slot: each resumeDownloads starts at most one download and,
		// through setState, calls itself again until the limit is hit or none qualifies.
		resumeDownloads();
	}

	/** Starts waiting, unfinished downloads while fewer than maxSimultaneousDownloads run. */
	void resumeDownloads() {
		HSSDownload next = null;
		synchronized (this) {
			int running = 0;
			for (HSSDownload d : downloads)
				if (d.getState() == HSSDownloadState.RUNNING)
					running++;
			// A limit below 1 counts as 1. With a limit of 2 and two running, nothing starts.
			if (running >= Math.max(1, agent.getParams().maxSimultaneousDownloads))
				return;
			// The first qualifying download in list order wins, so downloads start in the order
			// they were added.
			for (HSSDownload d : downloads)
				if (d.getState() == HSSDownloadState.WAITING && d.getStatus() != HSSDownloadStatus.STATUS_FINISHED
						&& d.getError() == null && HSSConstraintsChecker.meetsConstraints(getConstraints(d))) {
					next = d;
					break;
				}
		}
		// Called outside the lock, since setState saves the list and notifies listeners.
		if (next != null)
			setState(next, HSSDownloadState.RUNNING);
	}

	/** Fails the download: it is paused, the error recorded and reported. */
	void failDownload(HSSDownload d, long step, HSSDownloadError error) {
		// The fail is counted against the step; setState then cancels any of the download's
		// remaining requests. Listeners hear of the PAUSED state before the error.
		d.addFail(step);
		error.addNumber("download_id", d.getId());
		d.setError(error);
		setState(d, HSSDownloadState.PAUSED);
		synchronized (listeners) {
			for (HSSDownloadListener l : listeners)
				l.onDownloadErrorChanged(d, error);
		}
	}

	/** Reports expired downloads with error 13 and deletes them when autoDeleteExpired is set. */
	void updateRights() {
		for (HSSDownload d : getAllDownloads()) {
			HSSDownloadRights rights = d.getRights();
			// Downloads with no rights object are skipped.
			if (rights == null || rights.isValid())
				continue;
			// An expiry already recorded is not failed again, so repeated calls report it once.
			if (agent.getParams().autoDeleteExpired)
				deleteDownload(d.getId());
			else if (d.getError() == null || d.getError().type != HSSDownloadError.HSS_DOWNLOAD_ERROR_LICENSE_EXPIRED)
				failDownload(d, HSSDownload.FAILED_LICENSE, new HSSDownloadError(HSSDownloadError.HSS_DOWNLOAD_ERROR_LICENSE_EXPIRED, "license expired"));
		}
		saveDownloads();
	}

	/** Installs a PlayReady licence answer, reads its rights and continues the download. */
	void processPlayreadyLicense(HSSDownload d, byte[] response, Request request) throws Exception {
		// Uses the first PlayReady header stored by addHeader. A non-zero result from the install
		// is turned into an exception, which onLicenseResponse reports as a licence failure.
		byte[] header = headerFor(d, HSSDownload.PROTECTION_PR);
		int err = LgyDRMHandler.getInstance().installLicense(response, header);
		if (err != 0)
			throw new Exception("PlayReady license install failed: " + err);
		d.setRights(LgyDRMHandler.getInstance().readRights(header));
		// Runs at once, so a licence that is already expired pauses the download, and
		// processDownload below then returns early because it is no longer RUNNING.
		updateRights();
		d.setInstalledProtectionType(HSSDownload.PROTECTION_PR);
		d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTION_DONE);
		d.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION);
		// Run once and cleared so a later answer cannot call it again.
		if (d.licenseCompletionHandler != null) {
			d.licenseCompletionHandler.run(true);
			d.licenseCompletionHandler = null;
		}
		processDownload(d);
	}

	// ---- processing ----

	/** Runs the next step of a running download. */
	void processDownload(HSSDownload d) {
		// Locks the download so concurrent callbacks take its steps one at a time; the lock is
		// re-entrant, so the nested calls from fetchMain and retrieveLicense are allowed. Each
		// branch sends at most one request. The current flags stop a step from being sent again
		// while its answer is pending.
		synchronized (d) {
			if (d.getState() != HSSDownloadState.RUNNING)
				return;
			// No playlists means the main manifest has not been parsed yet.
			if (d.getPlaylists() == null) {
				if (!d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_MAIN))
					fetchMain(d);
				return;
			}
			// Playlists are fetched one at a time. The first selected one without segments is
			// requested, and the others wait for later calls.
			for (HSSDownloadPlaylist p : d.getPlaylists())
				if (p.download && p.segments == null) {
					if (!d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_FRAGMENT_LIST)) {
						d.setCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_FRAGMENT_LIST);
						send(d, HSSDownloadRequest.RequestType.RequestTypePlaylist, p, null, resolve(d, p.url), null, null);
					}
					return;
				}
			// The licence comes after all playlists, because parsed HLS playlists can still add
			// DRM headers through addHlsHeaders.
			if (d.isProtected() && !d.hasProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTION_DONE)) {
				if (!d.hasCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION))
					retrieveLicense(d);
				return;
			}
			launchSegments(d);
		}
	}

	private void fetchMain(HSSDownload d) {
		String url = d.getMainUrl();
		// Only the url path decides the type, so query strings don't count. A null path is treated
		// as empty and ends in the single-file case.
		String path = Uri.parse(url).getPath();
		path = path == null ? "" : path.toLowerCase();
		if (path.endsWith(".mpd")) {
			failDownload(d, HSSDownload.FAILED_MAIN, new HSSDownloadError(HSSDownloadError.HSS_DOWNLOAD_ERROR_MAIN, "DASH manifests are not supported"));
			return;
		}
		setStatus(d, HSSDownloadStatus.STATUS_RETRIEVING_INFOS);
		// Smooth Streaming urls match ".ism" anywhere in the path, as in /video.ism/Manifest. Any
		// other path is fetched whole, without a manifest request.
		if (!path.endsWith(".m3u8") && !path.endsWith(".m3u") && !path.contains(".ism")) {
			// a single media file: one playlist holding one segment
			HSSDownloadPlaylist p = newPlaylist(url);
			p.addSegment(new HSSDownloadSegment(url, 0));
			d.setPlaylists(new ArrayList<HSSDownloadPlaylist>());
			d.addPlaylist(p);
			d.setTotalSegments(1);
			d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_MAIN_DONE);
			// Re-enters at once with playlists set, going on to licence or segments.
			processDownload(d);
			return;
		}
		// Marked before sending so processDownload won't send the manifest twice while the answer
		// is pending.
		d.setCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_MAIN);
		send(d, HSSDownloadRequest.RequestType.RequestTypeMain, null, null, url, null, null);
	}

	/** Parses the main manifest into playlists and DRM headers. */
	private void onMainReceived(HSSDownload d, byte[] data) throws Exception {
		String url = d.getMainUrl();
		// Same path tests as fetchMain; anything not m3u8 or m3u takes the Smooth Streaming
		// branch.
		String path = Uri.parse(url).getPath().toLowerCase();
		ArrayList<HSSDownloadPlaylist> playlists = new ArrayList<HSSDownloadPlaylist>();
		if (path.endsWith(".m3u8")) {
			d.setFragmentationType(HSSDownload.FRAGMENTATION_TYPE_HLS);
			HLSParser parser = new HLSParser(url);
			if (!parser.parse(data))
				throw new Exception("invalid HLS manifest");
			addHlsHeaders(d, parser);
			// A manifest without a variant list is itself a media playlist, so its segments are
			// used directly and no playlist request follows.
			if (parser.playlists.isEmpty()) {
				HSSDownloadPlaylist p = newPlaylist(url);
				p.segments = parser.segments;
				playlists.add(p);
			}
			else {
				// One variant is selected for download; other entries are stored with their
				// download flag as the parser left it.
				ArrayList<HSSDownloadPlaylist> variants = new ArrayList<HSSDownloadPlaylist>();
				for (HSSDownloadPlaylist p : parser.playlists)
					if ("variant".equals(p.type))
						variants.add(p);
				if (!variants.isEmpty())
					choose(d, variants).download = true;
				playlists.addAll(parser.playlists);
			}
		}
		else if (path.endsWith(".m3u")) {
			d.setFragmentationType(HSSDownload.FRAGMENTATION_TYPE_MANUAL);
			HSSDownloadPlaylist p = newPlaylist(url);
			p.segments = new ArrayList<HSSDownloadSegment>();
			String base = url.substring(0, url.lastIndexOf('/') + 1);
			for (String line : new String(data, "UTF-8").split("\r?\n")) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#"))
					p.addSegment(new HSSDownloadSegment(line.startsWith("http") ? line : base + line, p.segments.size()));
			}
			playlists.add(p);
		}
		else {
			d.setFragmentationType(HSSDownload.FRAGMENTATION_TYPE_SSM);
			SSMManifestHandler handler = new SSMManifestHandler(url);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new ByteArrayInputStream(data), handler);
			// Qualities are grouped by stream index, and one quality is chosen per stream.
			HashMap<Integer, ArrayList<HSSDownloadPlaylist>> streams = new HashMap<Integer, ArrayList<HSSDownloadPlaylist>>();
			for (HSSDownloadPlaylist p : handler.playlists) {
				if (!streams.containsKey(p.index))
					streams.put(p.index, new ArrayList<HSSDownloadPlaylist>());
				streams.get(p.index).add(p);
			}
			for (ArrayList<HSSDownloadPlaylist> qualities : streams.values())
				choose(d, qualities).download = true;
			playlists.addAll(handler.playlists);
			// A system id equal to the PlayReady id, compared case-insensitively, gives PlayReady;
			// any other id, or none, is stored as Widevine.
			if (handler.drmHeader != null)
				addHeader(d, handler.systemId != null && handler.systemId.equalsIgnoreCase(PLAYREADY_SYSTEM_ID)
						? HSSDownload.PROTECTION_PR : HSSDownload.PROTECTION_WIDEVINE, handler.drmHeader);
		}
		// Saved only after parsing succeeded, so a parse error leaves no local copy.
		FileUtils.saveFile(localPath(d, url), data);
		d.setPlaylists(playlists);
		d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_MAIN_DONE);
	}

	/** The highest bitrate within the limits, else the lowest one. */
	private HSSDownloadPlaylist choose(HSSDownload d, List<HSSDownloadPlaylist> candidates) {
		// With bitrates 500k, 1M and 3M and a 2M limit, 1M is returned; with a 400k limit none
		// fits, and the lowest, 500k, is returned. Strict comparisons keep the first of equal
		// bitrates.
		HSSDownloadPlaylist best = null, lowest = null;
		for (HSSDownloadPlaylist p : candidates) {
			if (lowest == null || p.bitrate < lowest.bitrate)
				lowest = p;
			if (withinLimits(d, p) && (best == null || p.bitrate > best.bitrate))
				best = p;
		}
		return best != null ? best : lowest;
	}

	/** A playlist within the bitrate limit, and the HD limits of a rooted device. */
	private boolean withinLimits(HSSDownload d, HSSDownloadPlaylist p) {
		// The per-download maximum always applies. The HD limits apply only on a rooted device
		// where neither the download nor the agent allows HD.
		if (p.bitrate > d.getMaxVideoBitrate())
			return false;
		if (!d.isHDRootAllowed() && HSSAgent.isRooted() && !HSSAgent.is_hd_root_allowed()) {
			long maxBitrate = HSSAgent.get_hd_root_max_bitrate(), maxPixels = HSSAgent.get_hd_root_max_pixels();
			// A limit of 0 or less means no limit. The pixel product is taken as long to avoid int
			// overflow; 1920x1080 gives 2073600, above a 921600 cap.
			return (maxBitrate <= 0 || p.bitrate <= maxBitrate) && (maxPixels <= 0 || (long) p.width * p.height <= maxPixels);
		}
		return true;
	}

	private void addHlsHeaders(HSSDownload d, HLSParser parser) {
		// Map keys 2 and 3 are taken as PlayReady and AES, and only the first header of each is
		// used.
		if (parser.drm_headers.get(2) != null)
			addHeader(d, HSSDownload.PROTECTION_PR, parser.drm_headers.get(2).get(0));
		if (parser.drm_headers.get(3) != null)
			addHeader(d, HSSDownload.PROTECTION_AES, parser.drm_headers.get(3).get(0));
	}

	/**
	 * Every header is added to the download, but the map keeps only the first per type, so a later
	 * playlist does not change the header used for the licence.
	 */
	private void addHeader(HSSDownload d, int protection, byte[] header) {
		d.addProtectionType(protection);
		d.addDRMHeader(header);
		HashMap<Integer, byte[]> map = drmHeaders.get(d.getId());
		if (map == null)
			drmHeaders.put(d.getId(), map = new HashMap<Integer, byte[]>());
		if (!map.containsKey(protection))
			map.put(protection, header);
	}

	private byte[] headerFor(HSSDownload d, int protection) {
		HashMap<Integer, byte[]> map = drmHeaders.get(d.getId());
		return map == null ? null : map.get(protection);
	}

	/** Checks device and fingerprint, then runs the licence retrieval of the download's DRM. */
	private void retrieveLicense(HSSDownload d) {
		// Both checks fail the download with an error, so resumeDownloads won't pick it again
		// until unpauseDownload clears it.
		if (HSSAgent.isRooted() && !agent.isRootAllowed()) {
			failDownload(d, HSSDownload.FAILED_LICENSE, new HSSDownloadError(HSSDownloadError.HSS_DOWNLOAD_ERROR_DEVICE_BLOCKED, "rooted device"));
			return;
		}
		if (!SecurityManager.getInstance().isFingerprintValid()) {
			failDownload(d, HSSDownload.FAILED_LICENSE, new HSSDownloadError(HSSDownloadError.HSS_DOWNLOAD_ERROR_FINGERPRINT, "fingerprint not valid"));
			return;
		}
		d.setCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION);
		setStatus(d, HSSDownloadStatus.STATUS_RETRIEVING_LICENSE);
		// One DRM is used, in this order: Widevine, then PlayReady if the agent allows it, then
		// AES. PlayReady answers return through onLicenseResponse.
		if (d.supportsProtection(HSSDownload.PROTECTION_WIDEVINE))
			new WidevineLicenseExchange(this, d, headerFor(d, HSSDownload.PROTECTION_WIDEVINE)).run(null);
		else if (d.supportsProtection(HSSDownload.PROTECTION_PR) && agent.isPlayreadyAllowed())
			new PlayreadyLicenseExchange(this, headerFor(d, HSSDownload.PROTECTION_PR), d).run(null);
		else if (d.supportsProtection(HSSDownload.PROTECTION_AES)) {
			// HSS AES keys stay on the server and are fetched over https when played
			d.setInstalledProtectionType(HSSDownload.PROTECTION_AES);
			d.setProperty(HSSDownload.HSSDOWNLOAD_FLAG_PROTECTION_DONE);
			d.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_PROTECTION);
			// The protection flag is already set, so this nested call goes straight to segments.
			processDownload(d);
		}
		else
			failDownload(d, HSSDownload.FAILED_LICENSE, new HSSDownloadError(HSSDownloadError.HSS_DOWNLOAD_ERROR_DRM_NOT_SUPPORTED, "no supported DRM"));
	}

	/** Queues missing segments up to downloadThreads in flight; finishes when all are on disk. */
	private void launchSegments(HSSDownload d) {
		setStatus(d, HSSDownloadStatus.STATUS_DOWNLOADING);
		int inFlight = 0, total = 0, done = 0;
		// Counting and sending under the pendingRequests lock keeps the in-flight count from going
		// stale while callbacks remove finished requests.
		synchronized (pendingRequests) {
			for (HSSDownloadRequest r : pendingRequests.values())
				if (r.download == d && r.type == HSSDownloadRequest.RequestType.RequestTypeSegment)
					inFlight++;
			for (HSSDownloadPlaylist p : d.getPlaylists()) {
				if (!p.download || p.segments == null)
					continue;
				for (HSSDownloadSegment s : p.segments) {
					total++;
					String local = localPath(d, resolve(d, s.uri));
					// A file under its final name counts as done, so segments finished before a
					// restart are not fetched again. The rename in onRequestComplete makes a
					// final-name file a complete one.
					if (!s.downloaded && new File(local).exists())
						s.downloaded = true;
					if (s.downloaded) {
						done++;
						continue;
					}
					// With downloadThreads 4 and 3 in flight, one more segment is sent, and the
					// rest wait for the next call, which follows each completion. Segments already
					// requested are skipped.
					if (inFlight >= Math.max(1, agent.getParams().downloadThreads) || isPending(d, s))
						continue;
					inFlight++;
					HashMap<String, String> headers = null;
					// With start 1000 and no end, the header reads bytes=1000- and runs to the end
					// of the file.
					if (s.rangeStart >= 0) {
						headers = new HashMap<String, String>();
						headers.put("Range", "bytes=" + s.rangeStart + "-" + (s.rangeEnd >= 0 ? s.rangeEnd : ""));
					}
					// Written to a .part file and renamed on completion, so an interrupted segment
					// never looks finished.
					send(d, HSSDownloadRequest.RequestType.RequestTypeSegment, p, s, resolve(d, s.uri), local + ".part", headers);
				}
			}
		}
		d.setTotalSegments(total);
		d.setDownloadedSegments(done);
		// A finished download goes back to WAITING and frees its slot; resumeDownloads skips it
		// because its status is FINISHED. With no segments at all, this branch is not taken.
		if (total > 0 && done == total) {
			d.setPercentComplete(100);
			d.setRemainingTime(0);
			setStatus(d, HSSDownloadStatus.STATUS_FINISHED);
			setState(d, HSSDownloadState.WAITING);
		}
	}

	/**
	 * Only called from launchSegments, with the pendingRequests lock held.
	 */
	private boolean isPending(HSSDownload d, HSSDownloadSegment s) {
		for (HSSDownloadRequest r : pendingRequests.values())
			if (r.download == d && r.segment == s)
				return true;
		return false;
	}

	/** Sends a request for the download; a file target is written there, else kept in memory. */
	private void send(HSSDownload d, HSSDownloadRequest.RequestType type, HSSDownloadPlaylist p, HSSDownloadSegment s,
			String url, String file, HashMap<String, String> extra) {
		// Custom headers go in first, then User-Agent, then the extra ones, so a Range header
		// replaces a custom header of the same name.
		HSSDownloadRequest r = new HSSDownloadRequest(type, d, null);
		r.playlist = p;
		r.segment = s;
		HashMap<String, String> headers = new HashMap<String, String>();
		if (d.getCustomHTTPHeaders() != null)
			headers.putAll(d.getCustomHTTPHeaders());
		if (d.getUserAgent() != null)
			headers.put("User-Agent", d.getUserAgent());
		if (extra != null)
			headers.putAll(extra);
		// Without a target file the answer stays in memory, and the request is named after its
		// type and id, as in RequestTypeMain7.
		String dir = file == null ? null : new File(file).getParent();
		String name = file == null ? type.name() + d.getId() : new File(file).getName();
		HSSDownloadRequestSettings settings = new HSSDownloadRequestSettings(appContext, agent.getParams().certStoreResource, dir, false, false, false);
		// Adding and recording share this lock. A callback for the new id removes its entry under
		// the same lock, so it cannot run before the entry exists.
		synchronized (pendingRequests) {
			int id = requestManager.addRequest(name, url, Request.HTTP_GET_REQUEST, null, HSSRequestCategoryHandler.CATEGORY_MOVIE, settings, true, headers);
			pendingRequests.put(id, r);
		}
	}

	private void cancelRequests(HSSDownload d) {
		synchronized (pendingRequests) {
			Iterator<Map.Entry<Integer, HSSDownloadRequest>> it = pendingRequests.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Integer, HSSDownloadRequest> e = it.next();
				if (e.getValue().download == d) {
					requestManager.cancelRequest(e.getKey(), false, true);
					it.remove();
				}
			}
		}
	}

	// ---- request callbacks ----

	@Override
	public void onRequestStarted(int requestId, String url) {
	}

	@Override
	public void onRequestComplete(int requestId, byte[] response, String url, Header[] headers, Request request) {
		// Removing first means each answer is handled once. Ids not in the map, such as cancelled
		// requests, are ignored.
		HSSDownloadRequest r;
		synchronized (pendingRequests) {
			r = pendingRequests.remove(requestId);
		}
		if (r == null)
			return;
		if (r.type == HSSDownloadRequest.RequestType.RequestTypeLicense) {
			onLicenseResponse(r, response, request);
			return;
		}
		HSSDownload d = r.download;
		try {
			if (r.type == HSSDownloadRequest.RequestType.RequestTypeMain) {
				// Cleared before parsing so that after a failure and an unpause the request can be
				// sent again.
				d.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_MAIN);
				d.clearFail(HSSDownload.FAILED_MAIN);
				onMainReceived(d, response);
			}
			else if (r.type == HSSDownloadRequest.RequestType.RequestTypePlaylist) {
				d.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_FRAGMENT_LIST);
				d.clearFail(HSSDownload.FAILED_FRAG_LIST);
				HLSParser parser = new HLSParser(resolve(d, r.playlist.url));
				if (!parser.parse(response))
					throw new Exception("invalid HLS playlist");
				addHlsHeaders(d, parser);
				r.playlist.segments = parser.segments;
				FileUtils.saveFile(localPath(d, resolve(d, r.playlist.url)), response);
			}
			else {
				d.clearFail(HSSDownload.FAILED_SEGMENT);
				// The request's file ends in .part. Cutting those 5 characters gives the final
				// name, so /d/7/seg1.ts.part becomes /d/7/seg1.ts.
				File part = new File(request.getFilePath());
				File done = new File(part.getPath().substring(0, part.getPath().length() - 5));
				if (!part.renameTo(done))
					throw new Exception("could not move " + part);
				r.segment.downloaded = true;
				// Adds the segment's length on disk; updateProgress then adds one to the segment
				// count.
				d.setDownloaded(d.getBytesDownloaded() + done.length());
				updateProgress(d);
			}
		}
		catch (Exception e) {
			// Parse and file errors pause the download at once, without retries. A segment step is
			// reported as file access, any other step as a main error.
			HSSDownloadError error = new HSSDownloadError(r.type == HSSDownloadRequest.RequestType.RequestTypeSegment
					? HSSDownloadError.HSS_DOWNLOAD_ERROR_FILE_ACCESS : HSSDownloadError.HSS_DOWNLOAD_ERROR_MAIN, e.getMessage());
			error.addString("url", url);
			failDownload(d, r.type == HSSDownloadRequest.RequestType.RequestTypeSegment ? HSSDownload.FAILED_SEGMENT : HSSDownload.FAILED_MAIN, error);
			return;
		}
		// On success the state is saved and the next step runs on this callback's thread.
		saveDownloads();
		processDownload(d);
	}

	@Override
	public void onRequestError(int requestId, RequestErrors error, String url, byte[] response, Header[] headers, Request request) {
		HSSDownloadRequest r;
		synchronized (pendingRequests) {
			r = pendingRequests.remove(requestId);
		}
		if (r == null || error == RequestErrors.CANCELLED)
			return;
		if (r.type == HSSDownloadRequest.RequestType.RequestTypeLicense) {
			// A failed licence request takes the licence path with a null response.
			onLicenseResponse(r, null, request);
			return;
		}
		HSSDownload d = r.download;
		long step = r.type == HSSDownloadRequest.RequestType.RequestTypeMain ? HSSDownload.FAILED_MAIN
				: r.type == HSSDownloadRequest.RequestType.RequestTypePlaylist ? HSSDownload.FAILED_FRAG_LIST : HSSDownload.FAILED_SEGMENT;
		// Both flags are cleared so a retry or a later unpause can send the main or playlist
		// request again.
		d.clearCurrent(HSSDownload.HSSDOWNLOAD_CURRENT_MAIN | HSSDownload.HSSDOWNLOAD_CURRENT_FRAGMENT_LIST);
		// Out-of-space and file I/O errors are never retried. Retries run processDownload again
		// after the runnable's delay.
		if (d.failedCount(step) + 1 < MAX_FAILS && error != RequestErrors.NOT_ENOUGH_SPACE_ERROR && error != RequestErrors.FILE_IO_ERROR) {
			d.addFail(step);
			new Thread(new DelayedProcessRunnable(this, d)).start();
			return;
		}
		HSSDownloadError e = new HSSDownloadError(error == RequestErrors.NOT_ENOUGH_SPACE_ERROR ? HSSDownloadError.HSS_DOWNLOAD_ERROR_MEMORY
				: error == RequestErrors.FILE_IO_ERROR ? HSSDownloadError.HSS_DOWNLOAD_ERROR_FILE_ACCESS
				: step == HSSDownload.FAILED_SEGMENT ? HSSDownloadError.HSS_DOWNLOAD_ERROR_NETWORK : HSSDownloadError.HSS_DOWNLOAD_ERROR_MAIN, error.name());
		e.addString("url", url);
		e.addPayload(response);
		e.addRequest(request);
		failDownload(d, step, e);
	}

	/** Hands a licence answer to the Widevine callback, or installs it as PlayReady. */
	private void onLicenseResponse(HSSDownloadRequest r, byte[] response, Request request) {
		// An exchange that set a callback gets the raw answer (null on error) and the request, and
		// handles it itself.
		if (r.callback != null) {
			r.callback.run(new Object[] { response, request });
			return;
		}
		try {
			if (response == null)
				throw new Exception("license request failed");
			processPlayreadyLicense(r.download, response, request);
		}
		catch (Exception e) {
			// The completion handler hears of the failure before the download is failed, and is
			// cleared so it runs once.
			if (r.download.licenseCompletionHandler != null) {
				r.download.licenseCompletionHandler.run(false);
				r.download.licenseCompletionHandler = null;
			}
			HSSDownloadError error = new HSSDownloadError(HSSDownloadError.HSS_DOWNLOAD_ERROR_LICENSE_REQUEST_FAILED, e.getMessage());
			error.addString("drm", "playready");
			error.addPayload(response);
			error.addRequest(request);
			failDownload(r.download, HSSDownload.FAILED_LICENSE, error);
		}
	}

	// ---- helpers ----

	private void updateProgress(final HSSDownload d) {
		// Total is at least 1 and done at least 1, so neither division fails. ETA is the time
		// since the last segment times the segments left, divided by downloadThreads: 2000 ms, 10
		// left and 4 threads give 5000 ms. Size is extrapolated from bytes so far: 30 MB after 3
		// of 10 segments gives 100 MB.
		int total = Math.max(1, d.getTotalSegments());
		int done = d.getDownloadedSegments() + 1;
		d.setDownloadedSegments(done);
		long now = System.currentTimeMillis();
		d.setRemainingTime((now - d.mLastETAUpdate) * (total - done) / Math.max(1, agent.getParams().downloadThreads));
		d.mLastETAUpdate = now;
		d.setPercentComplete(Math.min(100.0, done * 100.0 / total));
		d.setSize(d.getBytesDownloaded() * total / done);
		synchronized (listeners) {
			for (HSSDownloadListener l : listeners)
				l.onDownloadProgressChanged(d, d.getSize(), d.getRemainingTime(), d.getPercentComplete());
		}
	}

	private void setStatus(HSSDownload d, HSSDownloadStatus status) {
		// Listeners hear of a status only when it changes.
		if (d.getStatus() == status)
			return;
		d.setStatus(status);
		synchronized (listeners) {
			for (HSSDownloadListener l : listeners)
				l.onDownloadStatusChanged(d, status);
		}
	}

	private void notifyState(HSSDownload d, HSSDownloadState state) {
		synchronized (listeners) {
			for (HSSDownloadListener l : listeners)
				l.onDownloadStateChanged(d, state);
		}
	}

	/**
	 * Built as a selected variant, so processDownload treats it as a playlist to fetch.
	 */
	private static HSSDownloadPlaylist newPlaylist(String url) {
		HSSDownloadPlaylist p = new HSSDownloadPlaylist();
		p.url = url;
		p.type = "variant";
		p.download = true;
		return p;
	}

	/** Parsers give host-less paths for relative entries: they are put under the main url's host. */
	private static String resolve(HSSDownload d, String url) {
		if (url.startsWith("/")) {
			Uri main = Uri.parse(d.getMainUrl());
			return main.getScheme() + "://" + main.getEncodedAuthority() + url;
		}
		return url;
	}

	/** Local file of a url: its path relative to the main manifest's folder, under the download folder. */
	private static String localPath(HSSDownload d, String url) {
		// With main path /a/m.m3u8 the base is /a/. So /a/v1/s.ts maps to <folder>/v1/s.ts, and
		// /b/s.ts, outside the base, maps to <folder>/ext/b/s.ts.
		String path = Uri.parse(url).getPath();
		String main = Uri.parse(d.getMainUrl()).getPath();
		String base = main.substring(0, main.lastIndexOf('/') + 1);
		String rel = path.startsWith(base) ? path.substring(base.length()) : "ext" + path;
		return d.getDownloadFolder() + "/" + rel;
	}

	/** Writes the download list, next id and constraints to the encrypted store. */
	void saveDownloads() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream os = new ObjectOutputStream(bos);
			synchronized (this) {
				// The field order must match loadDownloads: id, constraints, then the list, which
				// is copied under the lock. Failures are only logged.
				os.writeLong(nextId);
				os.writeInt(networkConstraints);
				os.writeObject(new ArrayList<HSSDownload>(downloads));
			}
			os.close();
			CryptoManager.getInstance().saveFile(bos.toByteArray(), STORE_NAME);
		}
		catch (Exception e) {
			HSSLog.e("HSSDownloadManager", "could not save downloads: " + e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	private void loadDownloads() {
		try {
			byte[] data = CryptoManager.getInstance().loadFile(STORE_NAME, false);
			// No stored data means a first start, and the defaults stay.
			if (data == null)
				return;
			ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(data));
			nextId = is.readLong();
			networkConstraints = is.readInt();
			downloads.addAll((ArrayList<HSSDownload>) is.readObject());
			// Nothing runs after a restart, so RUNNING entries return to WAITING for
			// resumeDownloads to start again.
			for (HSSDownload d : downloads)
				if (d.getState() == HSSDownloadState.RUNNING)
					d.setState(HSSDownloadState.WAITING);
		}
		catch (Exception e) {
			HSSLog.e("HSSDownloadManager", "could not load downloads: " + e.getMessage());
		}
	}

	/**
	 * Runs processDownload on its own thread after 100 ms. It is used for every start and every
	 * retry, so retries are spaced by at least that delay.
	 */
	static final class DelayedProcessRunnable implements Runnable {
		final HSSDownloadManager manager;
		final long delayMillis;
		final HSSDownload download;

		DelayedProcessRunnable(final HSSDownloadManager manager, final HSSDownload download) {
			this.manager = manager;
			delayMillis = 100L;
			this.download = download;
		}

		@Override
		public final void run() {
			try {
				// An interrupted sleep still goes on to process the download.
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			manager.processDownload(download);
		}
	}
}
