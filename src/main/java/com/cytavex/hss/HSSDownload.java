package com.cytavex.hss;

import com.cytavex.hss.downloads.HSSDownloadError;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Container class for all informations related to an offline download
 * HSSDownload also handles fragment & segment lists.<br>
 * Downloaded data may be encrypted with either no encryption (clear download),
 * PlayReady, HSS/AES or Widevine
 * 
 */
public class HSSDownload implements Serializable {
	
	/**
	 * Fixed stream identifier so that persisted downloads still deserialize after this class
	 * changes compatibly.
	 */
	private static final long serialVersionUID = 9116411756489592082L;
	// Dowload delivery type
	/** The download has no fragmentation type assigned yet */
	public static final int FRAGMENTATION_TYPE_NONE = 0;
	/** The download uses HLS/MPEG-TS for streaming */
	public static final int FRAGMENTATION_TYPE_HLS = 1;
	/**
	 * The download uses MP4 fragments from Microsoft Smooth Streaming delivery
	 */
	public static final int FRAGMENTATION_TYPE_SSM = 2;
	/**
	 * The download uses MP4 segments from a Manual delivery (using a specific
	 * .m3u file)
	 */
	public static final int FRAGMENTATION_TYPE_MANUAL = 3;
	/**
	 * The download uses MP4 segments from a DASH delivery (using a specific .mpd
	 * file)
	 */
	public static final int FRAGMENTATION_TYPE_DASH = 4;
	// download quality presets
	/**
	 * The download uses the default quality setting in HSS config
	 */
	public static final int HSSDOWNLOAD_QUALITY_DEFAULT = 0x00;
	/**
	 * The download prefers low quality (highest bitrate inferior to LOW limit imposed in HSS config)
	 */
	public static final int HSSDOWNLOAD_QUALITY_LOW = 0x01;
	/**
	 * The download prefers medium quality (highest bitrate inferior to MEDIUM limit imposed in HSS config)
	 */
	public static final int HSSDOWNLOAD_QUALITY_MEDIUM = 0x02;
	/**
	 * The download prefers high quality (no limit)
	 */
	public static final int HSSDOWNLOAD_QUALITY_HIGH = 0x03;
	
	/**
	 * The play request has been successfully played
	 */
	public static final int PLAY_CODE_SUCCESS = 0;
	/**
	 * Device is not recognized by the HSS backend
	 */
	public static final int PLAY_CODE_ERROR_UNKNOWN_DEVICE = 8;
	/**
	 * Live not allowed on this device
	 */
	public static final int PLAY_CODE_ERROR_LIVE_DEVICE_NOT_ALLOWED = 101;
	/**
	 * Live not allowed in the user's country
	 */
	public static final int PLAY_CODE_ERROR_LIVE_COUNTRY_NOT_ALLOWED = 102;
	/**
	 * Live not allowed with the user's parental level
	 */
	public static final int PLAY_CODE_ERROR_LIVE_PARENTAL_NOT_ALLOWED = 103;
	/**
	 * The device is not allowed to use the service with current offer
	 */
	public static final int PLAY_CODE_ERROR_REDLINE_DEVICE_NEED_RIGHT_ACCESS_SERVICE = 110;
	/**
	 * The device is not allowed to use the Live service with current offer
	 */
	public static final int PLAY_CODE_ERROR_REDLINE_DEVICE_NEED_RIGHT_LIVE_STREAM = 111;
	
	/** No Protection */
	public static final int PROTECTION_NONE = 1;
	/** Microsoft PlayReady */
	public static final int PROTECTION_PR = 2;
	/** HSS AES, using HTTPS */
	public static final int PROTECTION_AES = 3;
	/** Marlin */
	public static final int PROTECTION_MARLIN = 4;
	/** Google Widevine */
	public static final int PROTECTION_WIDEVINE = 5;
	
	/**
	 * Download is in initial state, not being downloaded yet
	 */
	static final long HSSDOWNLOAD_CURRENT_INIT = 0x01;
	/**
	 * Download is verifying if a slice file exists before downloading
	 */
	static final long HSSDOWNLOAD_CURRENT_SLICE = 0x02;
	/**
	 * Download is retrieving main file
	 */
	static final long HSSDOWNLOAD_CURRENT_MAIN = 0x04;
	/**
	 * Main file has a PlayReady header, download is requesting Protection keys
	 * header
	 */
	static final long HSSDOWNLOAD_CURRENT_PROTECTION_CHECK = 0x08;
	/** Download is retrieving fragment list */
	static final long HSSDOWNLOAD_CURRENT_FRAGMENT_LIST = 0x10;
	/**
	 * Download is retrieving all fragments
	 */
	static final long HSSDOWNLOAD_CURRENT_FRAGMENTS = 0x20;
	
	/** Download is retrieving Protection keys file */
	static final long HSSDOWNLOAD_CURRENT_PROTECTION = 0x40;
	
	/**
	 * Download has failed main file download at least once
	 */
	static final long HSSDOWNLOAD_FAILED_MAIN = 0x02;
	/**
	 * Download has failed slice download at least once
	 */
	static final long HSSDOWNLOAD_FAILED_SLICE = 0x01;
	
	/** bit offset of the licence download fail count */
	static final long FAILED_LICENSE = 8;
	/** bit offset of the extra file download fail count */
	static final long FAILED_EXTRA_FILE = 24;
	/** bit offset of the fragment list download fail count */
	static final long FAILED_FRAG_LIST = 16;
	/** bit offset of the playlist download fail count */
	static final long FAILED_PLAY = 12;
	/** bit offset of the segment download fail count */
	static final long FAILED_SEGMENT = 20;
	/** bit offset of the slice download fail count */
	static final long FAILED_SLICE = 0;
	/** bit offset of the main manifest download fail count */
	static final long FAILED_MAIN = 4;
	
	/** Download still needs to retrieve extra file */
	static final long HSSDOWNLOAD_CURRENT_EXTRA_FILE = 0x80;
	
	/** Download properties : has a slice already been found ? */
	static final long HSSDOWNLOAD_FLAG_SLICED = 0x02;
	/** Download has a retrieved main manifest */
	static final long HSSDOWNLOAD_FLAG_MAIN_DONE = 0x40;
	/** Download properties : has been attempted to find license url in M3U */
	static final long HSSDOWNLOAD_FLAG_LICENSE_URL_CONSUMMED = 0x1000;
	/** Download is protected */
	static final long HSSDOWNLOAD_FLAG_PROTECTED = 0x800;
	/** Download has already performed a protection check */
	static final long HSSDOWNLOAD_FLAG_PROTECTION_CHECKED = 0x400;
	/** Download has already searched main url in M3U */
	static final long HSSDOWNLOAD_FLAG_MAIN_URL_CONSUMMED = 0x20;
	/** Download has already searched slice url in M3U */
	static final long HSSDOWNLOAD_FLAG_SLICE_URL_CONSUMMED = 0x08;
	/** Download is fragmented */
	static final long HSSDOWNLOAD_FLAG_FRAGMENTED = 0x80;
	/** Download needs data from its M3U */
	static final long HSSDOWNLOAD_FLAG_MAIN_REQUIRED = 0x10;
	/** Download has already retrieved the fragment list */
	static final long HSSDOWNLOAD_FLAG_FRAGMENT_LIST_RETRIEVED = 0x100;
	/** All fragments are downloaded */
	static final long HSSDOWNLOAD_FLAG_FRAGMENTS_DOWNLOADED = 0x200;
	/**
	 * Download properties : is a slice already downloaded ? (no slice for this
	 * download = done)
	 */
	static final long HSSDOWNLOAD_FLAG_SLICE_DONE = 0x04;
	/** Download has completed the first phase, M3U parsing and search for DRM */
	static final long HSSDOWNLOAD_FLAG_INIT_DONE = 0x01;
	/** Download has downloaded a PlayReady protection file */
	static final long HSSDOWNLOAD_FLAG_PROTECTION_DONE = 0x2000;
	/** download has already downloaded an extra file */
	static final long HSSDOWNLOAD_FLAG_EXTRA_FILE_DONE = 0x4000;
	
	/** download ID */
	private long mId = -1;
	/** Download transient state at a given time, not persisted */
	private HSSDownloadStatus mStatus = HSSDownloadStatus.STATUS_PREPARING;
	/** Last download error */
	private HSSDownloadError mDownloadError = null;
	/** Download state set by user */
	private HSSDownloadState mState = HSSDownloadState.WAITING;
	
	/** full download URL (M3U) */
	private String mMainUrl = null;
	/** protection keys URL */
	private String mSliceUrl = null;
	/** HSS license URL */
	private String mLicenseUrl = null;
	/** HSS license Custom data */
	private String mLicenseCustomData = null;
	/** Google Widevine custom data */
	private String mWidevineCustomData = null;
	/** authentication token */
	private String mToken = null;
	/** token mode */
	private String mTokenMode = null;
	/** Customer ID */
	private String mCID = null;
	/** Format ID */
	private String mFID = null;
	/** Download properties, stored as a bit mask. see HSSDOWNLOAD_FLAG_* */
	private long mPropertyFlags = 0;
	
	/**
	 * Current running operations, stored as a bit mask. see HSSDOWNLOAD_CURRENT_*
	 */
	private transient long mCurrentFlags = 0;
	/**
	 * fail counts, 4 bits for each state, at the FAILED_* bit offsets
	 */
	private transient long mFailFlags = 0;
	/** segment # currently downloading */
	transient int mCurrentKey = 0;
	/** If known, estimated remaining time before end of download, in milliseconds */
	transient long mRemainingTime = -1000;
	/** estimated size in bytes */
	private long mSize = 0;
	/** real disk filesize */
	private long mDownloaded = 0;
	
	/** Installed Protection type for this download */
	private int mProtectionType = PROTECTION_NONE;
	/** User rights on the download */
	private HSSDownloadRights mRights = null;
	/** user-provided extra info */
	private String mExtra1 = null;
	/** user-provided extra info */
	private String mExtra2 = null;
	/** user-provided extra info */
	private String mExtra3 = null;
	/** user-provided custom serializable object */
	private Serializable mSerializableExtra = null;
	/**
	 * network constraints for this download, as a bit mask
	 */
	private int mNetworkConstraints = 0;
	/** download start date, in milliseconds */
	private long mAddedDate = System.currentTimeMillis();
	/** last time ETA was calculated, in milliseconds */
	transient long mLastETAUpdate = System.currentTimeMillis();
	/** Fragmentation type, see FRAGMENTATION_TYPE_* constants */
	private int mFragmentationType = FRAGMENTATION_TYPE_NONE;
	/** Progress (0=not started, 100=complete) */
	private double mPercentComplete = 0;
	/** download DRM headers,used or not, for all supported DRM systems */
	private transient List<byte[]> mDrmHeaders = null;
	/** media playlists */
	private transient List<HSSDownloadPlaylist> mPlaylists = null;
	/** Maximum overall video bitrate for this download */
	private long mMaxVideoBitrate = Long.MAX_VALUE;
	/** Forced video quality level */
	private int mForcedVideoLevel = 0;
	/** Current segment (for MANUAL mode) */
	private transient int mCurSegment = -1;
	/** Current playlist (for MANUAL mode) */
	private transient int mCurPlaylist = -1;
	/**
	 * Maximum number of concurrent threads for all rendition in case of
	 * Manual/DASH fragmentation
	 */
	private transient int mMaxSegmentsPerPlaylist = 1;
	/**
	 * index of protection type currently being tested
	 */
	transient int curProtectionIndex = 0;
	/** total number of segments */
	private int mTotalSegments = 0;
	/** current number of downloaded segments */
	private int mDownloadedSegments = 0;
	
	/** internal lock mechanism to avoid duplicate download launch */
	transient boolean launchingStep = false;
	/**
	 * internal flag used to tell caller to re-run for pending segments after a
	 * segment is successfully downloaded
	 */
	transient boolean launchingPendingSegment = false;
	/** last system time when updating progress */
	transient long lastProgressUpdate = 0;
	
	/**
	 * Opaque key bytes for the protection beacon. The reference is stored as given, and it is
	 * persisted because the field is not transient.
	 */
	private byte[] keyData = null;
	
	/**
	 * Persisted flag. When true, licence retrieval for manual or DASH downloads is left to a
	 * separate step.
	 */
	private boolean mRetrieveLicenseLater = false;
	/** download license URL */
	private String mPlayreadyLicenseUrl = null;
	/**
	 * Persisted along with the PlayReady licence URL. Its setter does not trigger saveDownloads.
	 */
	private String mPlayreadyCustomData = null;
	/**
	 * Counts as a valid licence source in hasValidLicenseUrl.
	 */
	private String mWidevineLicenseUrl = null;
	/** Marlin DRM authorisation token */
	private String mMarlinToken = null;
	/** user-set priority */
	private int mPriority = 0;
	/** download user-agent */
	private String mUserAgent = null;
	/** custom http headers to add to manifest and fragments requests */
	private HashMap<String, String> mCustomHeaders = null;
	/** download quality preset, see HSSDOWNLOAD_QUALITY_* constants */
	private int mQualityPreset = HSSDOWNLOAD_QUALITY_DEFAULT;
	/** HD bitrate limit */
	private long mHDBitrateLimit = 0;
	/** HD pixel limit */
	private long mHDPixelsLimit = 0;
	
	/**
	 * flag set to true if we allowed rooted device to download & play HD
	 * contents
	 */
	private boolean mHDRootAllowed = false;
	/** last known DRM error */
	transient int previousDrmError = 0x12;
	
	/** size was retrieved from M3U, not from URL connection length */
	private boolean mSizeFromPlaylist = false;
	/** total and available protection types */
	private ArrayList<Integer> mProtectionTypes = new ArrayList<Integer>();
	
	/** download folder & path */
	private String mDownloadFolder = null;
	/**
	 * Deprecated fields are still serialized, so keeping them preserves the persisted form.
	 * getBigFileName still reads mExternalId and mExternalObjectId.
	 */
	@Deprecated
	private String mMainPath = null;
	/** Partner ID */
	@Deprecated
	private String mExternalId = "";
	/** Partner content ID */
	@Deprecated
	private String mExternalObjectId = "";
	
	/** external file url (extra background image, subtitles, etc.) */
	private String mExtraFileUrl = "";
	
	/* internal download handlers, accessed by Manager and Task classes */
	/** number of downloaded tracks (mutliple renditions) */
	int mDownloadedTracks = 0;
	/** max segment download time (to estimate download time) */
	double mSegmentMaxDuration = 0;
	
	/** internal handler to warn download task that license retrieval is done */
	transient BooleanRunnable licenseCompletionHandler = null;
	
	/**
	 * Add a PSSH header to list of DRM headers
	 * 
	 * @param psshData
	 *            DRM headers data
	 */
	void addDRMHeader( byte[] psshData ) {
		
		// The list is created lazily. It is transient, so it is null again after deserialization
		// until a header is added or setDRMHeaders is called.
		if ( mDrmHeaders == null )
			mDrmHeaders = new ArrayList<byte[]>();
		
		// byte[] does not override equals, so contains compares references. The same bytes passed
		// in a separate array are added again.
		if ( !mDrmHeaders.contains( psshData ) ) {
			mDrmHeaders.add( psshData );
		}
	}
	
	/**
	 * increase the fail count for that state
	 * 
	 * @param current
	 */
	void addFail( long current ) {
		
		// Reads the 4-bit counter, then clears it and writes it back one higher. Counts are meant
		// to range from 0 to 15.
		int failed = failedCount( current );
		// Example: a licence count of 3 becomes 4, written as 4 << 8 into bits 8 to 11.
		failed = failed + 1;
		// remove old value
		clearFail( current );
		
		// set new value
		mFailFlags = mFailFlags | ( failed << (int) current );
	}
	
	/**
	 * add a playlist information object to the download
	 * 
	 * @param playlist
	 */
	public void addPlaylist( HSSDownloadPlaylist playlist ) {
		// Lazy creation. mPlaylists is transient, so it starts null after deserialization.
		if ( mPlaylists == null ) {
			mPlaylists = new ArrayList<HSSDownloadPlaylist>();
		}
		
		// Duplicates are detected through HSSDownloadPlaylist.equals, which compares urls
		// case-insensitively. A playlist with a null url never matches, so it is always added.
		if ( !mPlaylists.contains( playlist ) )
			mPlaylists.add( playlist );
	}
	
	/**
	 * Returns true only if the type was not yet listed. List order matters, because
	 * sortProtectionTypes reorders it and protectionIndex reports positions within it.
	 */
	boolean addProtectionType( int type ) {
		if ( !mProtectionTypes.contains( type ) ) {
			mProtectionTypes.add( type );
			return true;
		}
		
		return false;
	}
	
	/**
	 * Remove currrent state
	 * 
	 * @param current
	 */
	void clearCurrent( long current ) {
		// Clears only the given bits and leaves every other running operation set.
		mCurrentFlags = mCurrentFlags & ~current;
	}
	
	/**
	 * clear all current states
	 */
	void clearCurrents() {
		// Also releases the launch guards, so a later step can start again after a full reset.
		mCurrentFlags = 0;
		launchingStep = false;
		launchingPendingSegment = false;
	}
	
	/**
	 * set the fail count for that state to 0
	 * 
	 * @param current
	 */
	void clearFail( long current ) {
		// all bits corresponding for that state's fail count to 1
		long failsBits = 0;
		// The mask is built as an int. This covers offsets up to 24, where 0xF << 24 still fits in
		// 32 bits.
		failsBits = 0xF << (int) current;
		
		// set 0 on those bits
		mFailFlags = mFailFlags & ~failsBits;
	}
	
	/**
	 * set all fail counts to 0
	 */
	void clearFails() {
		// Resets every counter at once. mFailFlags is transient, so counts also start at 0 after
		// deserialization.
		mFailFlags = 0;
	}
	
	/**
	 * remove a feature
	 * 
	 * @param feature
	 */
	void clearProperty( long feature ) {
		// Every property change is persisted immediately through the manager singleton, so the
		// manager must be available when this is called.
		mPropertyFlags = mPropertyFlags & ~feature;
		HSSDownloadManager.getInstance().saveDownloads();
	}
	
	@Override
	public boolean equals( Object o ) {
		// Identity is the download ID alone. Two objects with the same mId, including both -1
		// before an ID is assigned, compare equal.
		return ( o instanceof HSSDownload ) && ( ( (HSSDownload) o ).getId() == mId );
	}
	
	/**
	 * get extra file URL
	 * 
	 * @return
	 */
	String extraFileUrl() {
		// Defaults to the empty string, not null.
		return mExtraFileUrl;
	}
	
	/**
	 * get failure count for that state
	 * 
	 * @param current
	 * @return
	 */
	int failedCount( long current ) {
		// Example: with mFailFlags = 0x350 and offset 4, (0x350 >> 4) & 0xF gives 5.
		return (int) ( ( mFailFlags >> (int) current ) & 0xF );
	}
	
	/**
	 * Get the time the download was added to the manager, in milliseconds
	 */
	public long getAddedDate() {
		return mAddedDate;
	}
	
	/**
	 * get big file name (libraryId_objectId), for saving purpose
	 * 
	 * @return
	 */
	String getBigFileName() {
		// Colons become underscores so the name can be used as a file name. Example: "lib:1" and
		// "obj" give "lib_1_obj".
		return ( mExternalId + "_" + mExternalObjectId ).replace( ':', '_' );
	}
	
	/**
	 * Get the size of the download currently present on disk.
	 * 
	 * @return bytes
	 */
	public long getBytesDownloaded() {
		// This is the byte count last set through setDownloaded, not a live measurement.
		return mDownloaded;
	}
	
	/**
	 * Get customer ID
	 * 
	 * @return customer UD
	 */
	public String getCID() {
		return mCID;
	}
	
	/**
	 * Get current playlist index, for Manual/DASH progress calculation
	 * 
	 * @return
	 */
	int getCurPlaylist() {
		return mCurPlaylist;
	}
	
	/**
	 * Get current segment index, for Manual/DASH progress calculation
	 * 
	 * @return
	 */
	int getCurSegment() {
		return mCurSegment;
	}
	
	/**
	 * Get custom HTTP headers passed in download request.
	 * 
	 * @return map of http headers ( <name,value> )
	 */
	public HashMap<String, String> getCustomHTTPHeaders() {
		// Returns the stored map itself, so changes made by the caller affect later requests.
		return mCustomHeaders;
	}
	
	/**
	 * getDownload drm header list
	 * 
	 * @return the drmHeaders
	 */
	List<byte[]> getDRMHeaders() {
		// May be null when no header has been added.
		return mDrmHeaders;
	}
	
	/**
	 * get download folder where data is downloaded w/ no protection
	 * 
	 * @return
	 */
	String getDownloadFolder() {
		return mDownloadFolder;
	}
	
	/**
	 * get the download's speed, always 0
	 * 
	 * @return bytes/sec
	 */
	public float getSpeed() {
		// Always returns 0, whatever the download state.
		return 0;
	}
	
	/**
	 * get number of downloaded segments
	 * 
	 * @return
	 */
	int getDownloadedSegments() {
		return mDownloadedSegments;
	}
	
	/**
	 * Get the last error encountered during this download, or null if no
	 * error was ever encountered
	 * 
	 * @return download error object
	 */
	public HSSDownloadError getError() {
		return mDownloadError;
	}
	
	/**
	 * @return the externalId
	 */
	public String getExternalId() {
		return mExternalId;
	}
	
	/**
	 * @return the externalObjectId
	 */
	public String getExternalObjectId() {
		return mExternalObjectId;
	}
	
	/**
	 * Get User-set extra information String #1
	 * 
	 * @return extra information, null if not set during download creation
	 */
	public String getExtra1() {
		return mExtra1;
	}
	
	/**
	 * Get User-set extra information String #2
	 * 
	 * @return extra information, null if not set during download creation
	 */
	public String getExtra2() {
		return mExtra2;
	}
	
	/**
	 * Get User-set extra information String #3
	 * 
	 * @return extra information, null if not set during download creation
	 */
	public String getExtra3() {
		return mExtra3;
	}
	
	/**
	 * Format ID
	 * 
	 * @return
	 */
	public String getFID() {
		return mFID;
	}
	
	/**
	 * Video level forced at download creation
	 * 
	 * @return
	 */
	int getForcedVideoLevel() {
		return mForcedVideoLevel;
	}
	
	/**
	 * fragmentation type of this download, should have one of
	 * FRAGMENTATION_TYPE_* values
	 * 
	 * @return
	 */
	public int getFragmentationType() {
		return mFragmentationType;
	}
	
	/**
	 * get HD bitrate limit in bps
	 * 
	 * @return
	 */
	public long getHDBitrateLimit() {
		return mHDBitrateLimit;
	}
	
	/**
	 * get pixel limit for HD role
	 * 
	 * @return
	 */
	public long getHDPixelsLimit() {
		return mHDPixelsLimit;
	}
	
	/**
	 * Get download ID
	 * 
	 * @return download id
	 */
	public long getId() {
		// -1 until setId assigns an ID.
		return mId;
	}
	
	/**
	 * get installed protection type of the download, PROTECTION_NONE by default
	 */
	int getInstalledProtectionType() {
		return mProtectionType;
	}
	
	/**
	 * get the key 'content' for protection beacon
	 * 
	 * @return
	 */
	byte[] getKeyData() {
		return keyData;
	}
	
	/**
	 * Get license custom data if set.
	 * 
	 * @return Custom data that will be used with the license retrieval.
	 */
	public String getLicenseCustomData() {
		return mLicenseCustomData;
	}
	
	/**
	 * Get the License URL (if set)
	 * 
	 * @return license URL
	 */
	public String getLicenseUrl() {
		return mLicenseUrl;
	}
	
	/**
	 * 
	 * Get the download's local path.
	 * 
	 * @return local path
	 */
	@Deprecated
	String getMainPath() {
		return mMainPath;
	}
	
	/**
	 * Get Media URL
	 * 
	 * @return URL
	 */
	String getMainUrl() {
		return mMainUrl;
	}
	
	/**
	 * get Marlin license token
	 * 
	 * @return
	 */
	public String getMarlinLicenseToken() {
		return mMarlinToken;
	}
	
	/**
	 * get maximum number of concurrent downloads in case of MANUAL/DASH
	 * fragmentation
	 * 
	 * @return
	 */
	int getMaxSegmentsPerPlaylist() {
		return mMaxSegmentsPerPlaylist;
	}
	
	/**
	 * Get Max video bitrate for adaptive streaming fragmented downloads (HLS, SSM)
	 * 
	 * @return the mMaxBitrate
	 */
	public long getMaxVideoBitrate() {
		return mMaxVideoBitrate;
	}
	
	/**
	 * Network constraints enforced to launch this download, expressed as bit mask.
	 * 
	 * @return the network constraints
	 */
	public int getNetworkConstraints() {
		return mNetworkConstraints;
	}
	
	/**
	 * Get progress, in percentage (0: download just started or just created, 100: download complete)
	 * @return percent completed
	 */
	public double getPercentComplete() {
		return mPercentComplete;
	}
	
	/**
	 * get download playlists
	 * 
	 * @return
	 */
	List<HSSDownloadPlaylist> getPlaylists() {
		return mPlaylists;
	}
	
	/**
	 * Get PlayReady License custom data if set.
	 * 
	 * @return Custom data that will be used with the license retrieval.
	 */
	public String getPlayreadyCustomData() {
		return mPlayreadyCustomData;
	}
	
	/**
	 * Get the PlayReady License URL (if set)
	 * 
	 * @return PlayReady license URL
	 */
	public String getPlayreadyLicenseUrl() {
		return mPlayreadyLicenseUrl;
	}
	
	/**
	 * get the download priority
	 * 
	 * @return priority
	 */
	public int getPriority() {
		return mPriority;
	}
	
	/**
	 * count of detected protection types, at least one if a protection is installed
	 * 
	 * @return
	 */
	int getProtectionCount() {
		// Counts the listed types. If none are listed but a protection is installed, the count is
		// 1. Example: an empty list with PROTECTION_PR installed gives 1, and PROTECTION_NONE
		// gives 0.
		return Math.max( this.mProtectionTypes.size(), mProtectionType == PROTECTION_NONE ? 0 : 1 );
	}
	
	/**
	 * get protection at given index
	 * 
	 * @param index
	 * @return
	 */
	int getProtectionType( int index ) {
		// Index 0 on an empty list falls back to the installed type, matching getProtectionCount.
		// Any other index out of range throws IndexOutOfBoundsException from ArrayList.get.
		if ( index == 0 && mProtectionTypes.size() == 0 ) {
			return mProtectionType;
		}
		return mProtectionTypes.get( index );
	}
	
	/**
	 * get download quality preset used for that download
	 * 
	 * @return
	 */
	public int getQualityPreset() {
		return mQualityPreset;
	}
	
	/**
	 * Get estimated remaining download time, in milliseconds.
	 * 
	 * @return remaining time
	 */
	public long getRemainingTime() {
		// Starts at -1000 and is transient, so it reads -1000 after deserialization until
		// setRemainingTime is called.
		return mRemainingTime;
	}
	
	/**
	 * Get download rights & expiration info
	 * 
	 * @return rights
	 */
	public HSSDownloadRights getRights() {
		return mRights;
	}
	
	/**
	 * Retrieve serializeable object set on download
	 * 
	 * @return object
	 */
	public Serializable getSerializableExtra() {
		return mSerializableExtra;
	}
	
	/**
	 * get estimated size (in bytes)
	 * 
	 * @return
	 */
	public long getSize() {
		return mSize;
	}
	
	/**
	 * get download key URL
	 * 
	 * @return
	 */
	String getSliceUrl() {
		return mSliceUrl;
	}
	
	/**
	 * Get the current download's state
	 * 
	 * @return current state of download
	 */
	public HSSDownloadState getState() {
		return mState;
	}
	
	/**
	 * Get the current download's status
	 * 
	 * @return current status of download
	 */
	public HSSDownloadStatus getStatus() {
		return mStatus;
	}
	
	/**
	 * Get Stream URL
	 * 
	 * @return stream URL
	 */
	public String getStreamUrl() {
		// Same value as getMainUrl. Both read mMainUrl.
		return mMainUrl;
	}
	
	/**
	 * get the authentication token
	 * 
	 * @return
	 */
	String getToken() {
		return mToken;
	}
	
	/**
	 * get the token mode
	 * 
	 * @return token mode
	 */
	public String getTokenMode() {
		return mTokenMode;
	}
	
	/**
	 * get total number of segments in the download
	 * 
	 * @return
	 */
	int getTotalSegments() {
		return mTotalSegments;
	}
	
	/**
	 * get download user agent ( no user agent : return null)
	 * 
	 * @return value of user-agent HTTP header
	 */
	public String getUserAgent() {
		return mUserAgent;
	}
	
	/**
	 * Get Widevine license custom data if set.
	 * 
	 * @return Custom data that will be used with the license request.
	 */
	public String getWidevineCustomData() {
		return mWidevineCustomData;
	}
	
	/**
	 * Get the Widevine License URL (if set)
	 * 
	 * @return Widevine license URL
	 */
	public String getWidevineLicenseUrl() {
		return mWidevineLicenseUrl;
	}
	
	/**
	 * check if a state is the current state
	 * 
	 * @param current
	 * @return
	 */
	boolean hasCurrent( long current ) {
		// True if any of the given bits is running, not only if all of them are.
		return ( mCurrentFlags & current ) != 0;
	}
	
	/**
	 * Check if download has a given boolean feature set.
	 * 
	 * @param feature
	 * @return true if feature is available, false otherwise
	 */
	boolean hasProperty( long feature ) {
		// True if any bit of the given mask is set. Pass a single HSSDOWNLOAD_FLAG_* value to test
		// one property.
		return ( mPropertyFlags & feature ) != 0;
	}
	
	/**
	 * check if current download has a valid license URL
	 * 
	 * @return
	 */
	boolean hasValidLicenseUrl() {
		// Any one licence source is enough, including custom data or a Marlin token with no URL.
		return ( mLicenseUrl != null || mPlayreadyLicenseUrl != null || mLicenseCustomData != null || mWidevineLicenseUrl != null || mMarlinToken != null );
	}
	
	/**
	 * check if download is allowed fo rooted devices
	 * 
	 * @return
	 */
	public boolean isHDRootAllowed() {
		return mHDRootAllowed;
	}
	
	/**
	 * Check if download is protected or not.
	 * 
	 * @return true if download can be protected, false otherwise
	 */
	public boolean isProtected() {
		// Protected when an installed type is set or at least one type is listed.
		return !( mProtectionType == PROTECTION_NONE && ( mProtectionTypes == null || mProtectionTypes.size() <= 0 ) );
	}
	
	/**
	 * true if size was retrieved from playlist instead of connection
	 * 
	 * @return
	 */
	public boolean isSizeFromPlaylist() {
		return mSizeFromPlaylist;
	}
	
	/**
	 * get index of given protection type in available protection types
	 * 
	 * @param prot
	 * @return
	 */
	int protectionIndex( int prot ) {
		// Loops over getProtectionCount, so the installed-type fallback is searched too. Returns
		// -1 when the type is absent.
		for ( int i = 0; i < getProtectionCount(); i++ )
			if ( getProtectionType( i ) == prot ) {
				return i;
			}
		
		return -1;
	}
	
	/**
	 * check if a separate license retrieval should be attempted for manual /
	 * DASH downloads
	 * 
	 * @return
	 */
	public boolean retrieveLicenseLater() {
		return mRetrieveLicenseLater;
	}
	
	/**
	 * @param mAddedDate
	 *            the mAddedDate to set
	 */
	void setAddedDate( long mAddedDate ) {
		this.mAddedDate = mAddedDate;
	}
	
	/**
	 * @param cID
	 *            the mCID to set
	 */
	void setCID( String cID ) {
		this.mCID = cID;
	}
	
	/**
	 * set current playlist, for Manual/DASH progress calculation
	 * 
	 * @param currentPlaylist
	 */
	void setCurPlaylist( int currentPlaylist ) {
		this.mCurPlaylist = currentPlaylist;
	}
	
	/**
	 * set current segment, for Manual/DASH progress calculation
	 * 
	 * @param currentSegment
	 */
	void setCurSegment( int currentSegment ) {
		this.mCurSegment = currentSegment;
	}
	
	/**
	 * set internal current download status
	 * 
	 * @param current
	 */
	void setCurrent( long current ) {
		// Adds bits without clearing others, so several operations can be marked as running at
		// once.
		mCurrentFlags = mCurrentFlags | current;
	}
	
	/**
	 * set the key-value HTTP Headers for that download
	 * 
	 * @param httpHeaders
	 *            ( HashMap<name,value> )
	 */
	public void setCustomHTTPHeaders( HashMap<String, String> httpHeaders ) {
		this.mCustomHeaders = httpHeaders;
		// Stores the map reference given and persists right away.
		HSSDownloadManager.getInstance().saveDownloads();
	}
	
	/**
	 * set mDrmHeaders
	 * 
	 * @param drmHeaders
	 *            the mDrmHeaders to set
	 */
	void setDRMHeaders( List<byte[]> drmHeaders ) {
		this.mDrmHeaders = drmHeaders;
	}
	
	/**
	 * set the base folder for that download (big file)
	 * 
	 * @param downloadFolder
	 */
	void setDownloadFolder( String downloadFolder ) {
		this.mDownloadFolder = downloadFolder;
	}
	
	/**
	 * set the downloaded filesize
	 * 
	 * @param downloaded
	 *            the mDownloaded to set
	 */
	void setDownloaded( long downloaded ) {
		this.mDownloaded = downloaded;
	}
	
	/**
	 * set # of downloaded segments
	 * 
	 * @param downloadedSegments
	 */
	void setDownloadedSegments( int downloadedSegments ) {
		this.mDownloadedSegments = downloadedSegments;
	}
	
	/**
	 * Set download error.
	 * 
	 * @param error
	 */
	void setError( HSSDownloadError error ) {
		mDownloadError = error;
	}
	
	/**
	 * @param externalId
	 *            the externalId to set
	 */
	void setExternalId( String externalId ) {
		this.mExternalId = externalId;
	}
	
	/**
	 * @param externalObjectId
	 *            the externalObjectId to set
	 */
	void setExternalObjectId( String externalObjectId ) {
		this.mExternalObjectId = externalObjectId;
	}
	
	/**
	 * Set User-defined extra information String #1, at any time during the
	 * download.
	 * 
	 * @param extra
	 *            String to store with the download
	 */
	public void setExtra1( String extra ) {
		this.mExtra1 = extra;
		HSSDownloadManager.getInstance().saveDownloads();
	}
	
	
	/**
	 * Set User-defined extra information String #2, at any time during the
	 * download.
	 * 
	 * @param extra
	 *            String to store with the download
	 */
	public void setExtra2( String extra ) {
		this.mExtra2 = extra;
		HSSDownloadManager.getInstance().saveDownloads();
	}
	
	
	/**
	 * Set User-defined extra information String #3, at any time during the
	 * download.
	 * 
	 * @param extra
	 *            String to store with the download
	 */
	public void setExtra3( String extra ) {
		this.mExtra3 = extra;
		HSSDownloadManager.getInstance().saveDownloads();
	}
	
	/**
	 * set extra file url
	 * @param extraFileUrl
	 */
	void setExtraFileUrl( String extraFileUrl ) {
		this.mExtraFileUrl = extraFileUrl;
	}
	
	/**
	 * Set Format ID.
	 * 
	 * @param fID
	 *            assigned Format ID.
	 */
	void setFID( String fID ) {
		this.mFID = fID;
	}
	
	/**
	 * @param mForcedVideoLevel
	 *            the mForcedVideoLevel to set
	 */
	void setForcedVideoLevel( int mForcedVideoLevel ) {
		this.mForcedVideoLevel = mForcedVideoLevel;
	}
	
	/**
	 * set fragmentation type for that download : FRAGMENTATION_TYPE_* constants
	 * 
	 * @param type
	 */
	void setFragmentationType( int type ) {
		this.mFragmentationType = type;
		
		// Any real fragmentation type also sets the persisted FRAGMENTED property. Setting NONE
		// later does not clear it.
		if ( type != FRAGMENTATION_TYPE_NONE )
			setProperty( HSSDOWNLOAD_FLAG_FRAGMENTED );
	}
	
	/**
	 * set HD bitrate limit in bps
	 * 
	 * @param hdBitrateLimit
	 */
	public void setHDBitrateLimit( long hdBitrateLimit ) {
		this.mHDBitrateLimit = hdBitrateLimit;
	}
	
	/**
	 * set HD pixel limit
	 * 
	 * @param hdPixelsLimit
	 */
	public void setHDPixelsLimit( long hdPixelsLimit ) {
		this.mHDPixelsLimit = hdPixelsLimit;
	}
	
	/**
	 * allow HD download even on rooted devices
	 * 
	 * @param allowHDRoot
	 */
	public void setHDRootAllowed( boolean allowHDRoot ) {
		this.mHDRootAllowed = allowHDRoot;
	}
	
	/**
	 * set download ID
	 * 
	 * @param downloadID
	 */
	void setId( long downloadID ) {
		this.mId = downloadID;
	}
	
	/**
	 * set installed protection type.
	 * 
	 * @param mProtectionType
	 */
	void setInstalledProtectionType( int mProtectionType ) {
		this.mProtectionType = mProtectionType;
		// Persisted immediately, because isProtected and the protection lookups depend on this
		// value.
		HSSDownloadManager.getInstance().saveDownloads();
	}
	
	/**
	 * set the key 'content' for protection beacon
	 * 
	 * @param keyData
	 */
	void setKeyData( byte[] keyData ) {
		this.keyData = keyData;
	}
	
	/**
	 * Set HSS License custom data if needed
	 * 
	 * @param licenseCustomData
	 *            Custom data that will be used to get license.
	 */
	public void setLicenseCustomData( String licenseCustomData ) {
		this.mLicenseCustomData = licenseCustomData;
		HSSDownloadManager.getInstance().saveDownloads();
	}
	
	/**
	 * Set HSS License URL if needed
	 * 
	 * @param licenseUrl
	 *            URL to retrieve licenses for this download.
	 */
	public void setLicenseUrl( String licenseUrl ) {
		this.mLicenseUrl = licenseUrl;
		// The log line reads mLicenseUrl after assignment, so it shows the new URL.
		HSSLog.d( "HSSDownload", "download " + mId + " has a new license url: " + mLicenseUrl );
		HSSDownloadManager.getInstance().saveDownloads();
	}
	
	/**
	 * Set the download's internal path.
	 * 
	 * @param downloadPath
	 *            local path
	 */
	@Deprecated
	synchronized void setMainPath( String downloadPath ) {
		this.mMainPath = downloadPath;
	}
	
	/**
	 * 
	 * Set the Media URL.
	 * 
	 * @param mainUrl
	 *            URL to M3U
	 */
	void setMainUrl( String mainUrl ) {
		// This runs before the assignment, so it logs the previous URL. This setter does not
		// persist.
		HSSLog.d( "HSSDownload", "download " + mId + " has a new stream url: " + mMainUrl );
		this.mMainUrl = mainUrl;
	}
	
	/**
	 * set marlin license token
	 * 
	 * @param marlinLicenseToken
	 */
	public void setMarlinLicenseToken( String marlinLicenseToken ) {
		this.mMarlinToken = marlinLicenseToken;
		HSSDownloadManager.getInstance().saveDownloads();
	}
	
	/**
	 * set maximum number of concurrent downloads for Manual / DASH
	 * fragmentation.
	 * 
	 * @param maxSegments
	 */
	void setMaxSegmentsPerPlaylist( int maxSegments ) {
		this.mMaxSegmentsPerPlaylist = maxSegments;
	}
	
	/**
	 * sets max total video bitrate for this download
	 * 
	 * @param maxBitrate
	 *            the mMaxBitrate to set
	 */
	public void setMaxVideoBitrate( long maxBitrate ) {
		this.mMaxVideoBitrate = maxBitrate;
	}
	
	/**
	 * set the type of network which will be used to execute that download.
	 * 
	 * Note that a running download is set back to waiting if the constraints are not met.
	 * 
	 * @param networkConstraints
	 */
	void setNetworkConstraints( int networkConstraints ) {		
		// Stored first so that the manager's constraint lookup for this download sees the new
		// mask.
		this.mNetworkConstraints = networkConstraints;
		
		HSSDownloadManager mgr = HSSDownloadManager.getInstance();
		// A RUNNING download falls back to WAITING when the constraints fail. Otherwise the
		// manager attempts to resume downloads in general, not only this one.
		boolean mts = HSSConstraintsChecker.meetsConstraints( mgr.getConstraints( this ) );
		if ( !mts ) {
			// constraints are not met, where pause the download if it was in RUNNING state
			if ( getState() == HSSDownloadState.RUNNING ) {
				// Routed through the manager rather than the local setState, so the change goes
				// through the manager's handling.
				mgr.setState( this, HSSDownloadState.WAITING );
			}
		} else {
			//constraints are met, tries to resume downloads
			mgr.resumeDownloads();
		}
	}
	
	/**
	 * set download progress
	 * 
	 * @param percentComplete
	 *            % complete
	 */
	void setPercentComplete( double percentComplete ) {
		this.mPercentComplete = percentComplete;
	}
	
	/**
	 * set download playlists
	 * 
	 * @param playlists
	 */
	void setPlaylists( List<HSSDownloadPlaylist> playlists ) {
		this.mPlaylists = playlists;
	}
	
	/**
	 * Set HSS Play-Ready custom data if needed (in case of HSS/PR download)
	 * 
	 * @param playreadyCustomData
	 *            Custom data that will be used to get Play-Ready license.
	 */
	public void setPlayreadyCustomData( String playreadyCustomData ) {
		// Unlike the PlayReady URL setter, this does not persist immediately.
		this.mPlayreadyCustomData = playreadyCustomData;
	}
	
	/**
	 * Set HSS Play-Ready License URL if needed (in case of HSS/PR download)
	 * 
	 * @param licenseUrl
	 *            URL to retrieve licenses for this download.
	 */
	public void setPlayreadyLicenseUrl( String licenseUrl ) {
		this.mPlayreadyLicenseUrl = licenseUrl;
		HSSLog.d( "HSSDownload", "download " + mId + " has a new playready license url: " + mPlayreadyLicenseUrl );
		HSSDownloadManager.getInstance().saveDownloads();
	}
	
	/**
	 * set download priority
	 * 
	 * @param priority
	 */
	public void setPriority( int priority ) {
		mPriority = priority;
	}
	
	/**
	 * set a specific feature
	 * 
	 * @param feature
	 */
	void setProperty( long feature ) {
		mPropertyFlags = mPropertyFlags | feature;
		// Persists on every call, even if the bit was already set.
		HSSDownloadManager.getInstance().saveDownloads();
	}
	
	/**
	 * allows the developer to set a specific quality preset for the download
	 * 
	 * @param qualityPreset
	 */
	public void setQualityPreset( int qualityPreset ) {
		this.mQualityPreset = qualityPreset;
	}
	
	/**
	 * Sets remaining time before end of download
	 * 
	 * @param remainingTime
	 *            milliseconds
	 */
	void setRemainingTime( long remainingTime ) {
		this.mRemainingTime = remainingTime;
	}
	
	/**
	 * set if a separate license retrieval should be attempted for manual /
	 * DASH downloads
	 * 
	 * @param retrieveLater
	 */
	public void setRetrieveLicenseLater( boolean retrieveLater ) {
		this.mRetrieveLicenseLater = retrieveLater;
	}
	
	/**
	 * set download rights information
	 * 
	 * @param rights
	 */
	void setRights( HSSDownloadRights rights ) {
		mRights = rights;
	}
	
	/**
	 * Set User-defined serializable object.
	 * 
	 * @param object
	 *            object implmeting Serializable to persist with the download.
	 */
	public void setSerializableExtra( Serializable object ) {
		this.mSerializableExtra = object;
		HSSDownloadManager.getInstance().saveDownloads();
	}
	
	/**
	 * set estimated file size
	 * 
	 * @param size
	 */
	void setSize( long size ) {
		this.mSize = size;
	}
	
	/**
	 * set if size was retrieved from playlist or from connection Length
	 * 
	 * @param sizeFromPlaylist
	 *            the mSizeFromPlaylist to set
	 */
	void setSizeFromPlaylist( boolean sizeFromPlaylist ) {
		this.mSizeFromPlaylist = sizeFromPlaylist;
	}
	
	/**
	 * set key URL
	 * 
	 * @param sliceUrl
	 */
	void setSliceUrl( String sliceUrl ) {
		this.mSliceUrl = sliceUrl;
	}
	
	/**
	 * Set current user state
	 * 
	 * @param state
	 *            download state (running, paused...)
	 */
	void setState( HSSDownloadState state ) {
		this.mState = state;
	}
	
	/**
	 * Set the current download's status.
	 * 
	 * @param status
	 *            current status of download
	 */
	void setStatus( HSSDownloadStatus status ) {
		this.mStatus = status;
	}
	
	/**
	 * Set the Media URL.
	 * 
	 * @param m3uUrl
	 *            URL to M3U
	 */
	public void setStreamUrl( String m3uUrl ) {
		this.mMainUrl = m3uUrl;
		HSSLog.d( "HSSDownload", "download " + mId + " has a new stream url: " + mMainUrl );
		HSSDownloadManager.getInstance().saveDownloads();
	}
	
	/**
	 * set the authentication token
	 * 
	 * @param token
	 */
	void setToken( String token ) {
		this.mToken = token;
	}
	
	/**
	 * set token MODE parameter
	 * 
	 * @param mTokenMode
	 *            the mTokenMode to set
	 */
	void setTokenMode( String mTokenMode ) {
		this.mTokenMode = mTokenMode;
	}
	
	/**
	 * set number of total segments in the download
	 * 
	 * @param totalSegments
	 */
	void setTotalSegments( int totalSegments ) {
		this.mTotalSegments = totalSegments;
	}
	
	/**
	 * set user agent
	 * 
	 * @param userAgent
	 *            value of user-agent HTTP header for that download
	 */
	public void setUserAgent( String userAgent ) {
		this.mUserAgent = userAgent;
		HSSDownloadManager.getInstance().saveDownloads();
	}
	
	/**
	 * Set Widevine custom data if needed (in case of Widevine download)
	 * 
	 * @param widevineCustomData
	 *            Custom data that will be used to get Widevine license.
	 */
	public void setWidevineCustomData( String widevineCustomData ) {
		this.mWidevineCustomData = widevineCustomData;
		HSSDownloadManager.getInstance().saveDownloads();
	}
	
	/**
	 * Set Widevine License URL if needed (in case of Widevine download)
	 * 
	 * @param licenseUrl
	 *            URL to retrieve licenses for this download.
	 */
	public void setWidevineLicenseUrl( String licenseUrl ) {
		this.mWidevineLicenseUrl = licenseUrl;
		HSSLog.d( "HSSDownload", "download " + mId + " has a new widevine license url: " + mWidevineLicenseUrl );
		HSSDownloadManager.getInstance().saveDownloads();
	}
	
	/**
	 * sort protection types by their position in the given order, unknown types last
	 * 
	 * @param order
	 */
	void sortProtectionTypes( final ArrayList<Integer> order ) {
		
		// A null order leaves the list untouched.
		if ( order == null )
			return;
		
		if ( mProtectionTypes != null ) {
			// The sort reorders the list in place, so indexes returned by protectionIndex before
			// sorting become stale.
			Collections.sort( mProtectionTypes, new Comparator<Integer>() {
				
				@Override
				public int compare( Integer lhs, Integer rhs) {
					// Positions are looked up in the given order list. indexOf returns -1 for
					// types not listed there.
					int lhsIndex = order.indexOf( lhs );
					int rhsIndex = order.indexOf( rhs );
					
					// Listed types come before unlisted ones.
					if ( lhsIndex == -1 && rhsIndex >= 0 )
						return 1;
					if ( lhsIndex >= 0 && rhsIndex == -1 )
						return -1;
					
					// Two unlisted types both have index -1 and compare equal, so
					// Collections.sort, which is stable, keeps their relative order.
					if ( lhsIndex == rhsIndex )
						return 0;
					
					// Both indexes are small and non-negative here, so the subtraction cannot
					// overflow.
					return ( lhsIndex - rhsIndex );
				}
			} );
		}
	}
	
	/**
	 * check if this protection type is supported
	 * 
	 * @param protectionType
	 * @return
	 */
	boolean supportsProtection( int protectionType ) {
		// Uses the same lookup as protectionIndex and is true exactly when that method would
		// return a value of 0 or more.
		for ( int i = 0; i < getProtectionCount(); i++ )
			if ( getProtectionType( i ) == protectionType ) {
				return true;
			}
		
		return false;
	}
}
