package com.cytavex.hss.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents a media item in a playlist.
 * It contains either a token or an URL, and license
 * urls and informations for license retrieval.
 *
 */
public class HSSPlaylistItem {
	
	// token from which item should be retrieved
	private String token = null;
	// item url
	private String url = null;
	// item license url
	private String licenseUrl = null;
	// license should be acquired with this custom data
	private String licenseCustomData = null;
	// subtitles url
	private String subtitlesUrl = null;
	// widevine license url
	private String widevineLicenseUrl = null;
	// widevine custom data
	private String widevineCustomData = null;
	// playready license url and custom data
	private String playreadyLicenseUrl = null;
	private String playreadyLicenseCustomData = null;
	// marlin license token
	private String marlinLicenseToken = null;
	
	// item license url specific headers
	private HashMap<String, String> licenseHeaders = new HashMap<String, String>();
	// downloadId for already downloaded asset
	private long downloadId = -1;
	// sets seek possibility
	private boolean canSeek = true;
	// start position for the item (in millis)
	private int startPosition = 0;
	// bonus drm time
	private int bonusDrmTime = 24 * 3600 * 1000; // 1 day in millis 
	// forces local download mode
	private boolean forceLocalMode = false;

	// drm types of the item, in the order to try them
	private ArrayList<Integer> drmPreferences;
	
	/**
	 * The constructor is private, so items come only from the static factories, each of which sets
	 * one source: download id, token or url.
	 */
	private HSSPlaylistItem() {
		// hidden constructor
	}
	
	/**
	 * Retrieves an item representing an asset which has already been
	 * downloaded.
	 * @param downloadId downloadId for the asset.
	 * @return a playlist item representing the downloaded content.
	 */
	public static HSSPlaylistItem createWithDownloadId(long downloadId) {
		HSSPlaylistItem item = new HSSPlaylistItem();
		// The default downloadId is -1, so other factories leave it at -1. Passing -1 here makes
		// an item that downloadId() reports as having no download.
		item.downloadId = downloadId;
		return item;
	}

	/**
	 * Builds a media item given a user token.
	 * 
	 * @param token
	 *        Token to provide for the media
	 * @return {@link HSSPlaylistItem} object.
	 */
	public static HSSPlaylistItem createWithToken(String token) {
		HSSPlaylistItem item = new HSSPlaylistItem();
		item.token = token;
		return item;
	}
	
	/**
	 * Builds a media item given a local or remote media URL.
	 * @param url url to add to the object.
	 * @return {@link HSSPlaylistItem} object.
	 */
	public static HSSPlaylistItem createWithUrl(String url) {
		HSSPlaylistItem item = new HSSPlaylistItem();
		item.url = url;
		return item;
	}

	/**
	 * Creates a media item from given media and license urls.
	 *
	 * @param mediaUrl
     * media url to the item to stream or download
	 * @param licenseUrl
     * url where to get the license for the mediaUrl
	 * @param customData
     * custom data to attach to the license request (may be null)
	 * @return {@link HSSPlaylistItem} object.
	 */
	public static HSSPlaylistItem createWithUrls(String mediaUrl, String licenseUrl, String customData) {
		HSSPlaylistItem item = new HSSPlaylistItem();
		item.url = mediaUrl;
		item.licenseUrl = licenseUrl;
		// customData may be null.
		item.licenseCustomData = customData;
		return item;
	}

	/**
	 * Adds a specific header to license requests for this item.
	 * @param header header key to add
	 * @param value header value to add
	 */
	public void addLicenseHeader(String header, String value) {
		// A second call with the same header replaces the earlier value.
		licenseHeaders.put(header, value);
	}
	
	/**
	 * Retrieves a map with all set license headers for this item.
	 * @return a map with all headers.
	 */
	public Map<String,String> allHeaders() {
		// Returns the live map, so changes to it also change this item's license headers.
		return licenseHeaders;
	}

	/**
	 * Should streamer allow to seek in the stream.
	 * @return true if stream allows seek
	 */
	public boolean canSeek() {
		return canSeek;
	}
	
	/**
	 * Retrieves the id of the download object linked to this item
	 * (i.e. {@link #createWithDownloadId(long)} has been used).
	 * @return -1 if there is no download id linked to this object,
	 * download id otherwise.
	 */
	public long downloadId() {
		return downloadId;
	}
	/**
	 * Should download be forced local.
	 * @return true if forced to local download.
	 */
	public boolean forceLocalMode() {
		return forceLocalMode;
	}

	/**
	 * Retrieves drm bonus time in the item.
	 * @return drm bonus time from the item
	 */
	public int getBonusDRMTime() {
		return bonusDrmTime;
	}

	/**
	 * Retrieves for an item the DRM retrieval order.
	 * @return list of DRM types, in the order to try them
	 */
	public List<Integer> getDRMPreferences() {
		// Returns the stored list itself, not a copy, or null if never set.
		return drmPreferences;
	}

	/**
	 * Returns the value of the given license header.
	 * @param header
	 * name of the header to return
	 * @return value for the given header, or null if no such header was set
	 */
	public String getLicenseHeader(String header) {
		return licenseHeaders.get(header);
	}
	
	
	/**
	 * Gets the Marlin Token for this item.
	 * @return Marlin token to access item licenses
	 */
	public String getMarlinLicenseToken() {
		return marlinLicenseToken;
	}

	/**
	 * Gets the Playready license custom data for this item.
	 * @return Playready DRM license custom data.
	 */
	public String getPlayreadyLicenseCustomData() {
		return playreadyLicenseCustomData;
	}

	/**
	 * Gets the Playready license url for this item.
	 * @return Playready DRM license url.
	 */
	public String getPlayreadyLicenseUrl() {
		return playreadyLicenseUrl;
	}

	/**
	 * Retrieves start position for the current element, in milliseconds.
	 * @return start position in the element.
	 */
	public int getStartPosition() {
		return startPosition;
	}
	
	/**
	 * Gets the subtitles url for this item.
	 * @return Subtitles url if set, null otherwise
	 */
	public String getSubtitlesUrl() {
		return subtitlesUrl;
	}

	/**
	 * Gets the widevine license custom data for this item.
	 * @return Widevine DRM license custom data.
	 */
	public String getWidevineCustomData() {
		return widevineCustomData;
	}

	/**
	 * Gets the widevine license url for this item.
	 * @return Widevine DRM license url.
	 */
	public String getWidevineLicenseUrl() {
		return widevineLicenseUrl;
	}

	/**
	 * License custom data attached to the item.
	 * @return Custom data attached to license request.
	 */
	public String licenseCustomData() {
		return licenseCustomData;
	}

	/**
	 * License url for the item.
	 * @return License url.
	 */
	public String licenseUrl() {
		return licenseUrl;
	}

	/**
	 * Sets drm bonus time for the item.
	 * If not set, a default value is set to 1 day (86400000 ms).
	 * @param bonusTime (in ms)
	 */
	public void setBonusDRMTime(int bonusTime) {
		// Not checked; zero or negative values are stored as given.
		bonusDrmTime = bonusTime;
	}

	/**
	 * Sets a possibility to seek on the stream.
	 * @param seekable True if stream should allow seek, false otherwise.
	 */
	public void setCanSeek(boolean seekable) {
		this.canSeek = seekable;
	}

	/**
	 * Defines for an item the DRM retrieval order.
	 * @param list list of DRM types, in the order to try them
	 */
	public void setDRMPreferences(ArrayList<Integer> list) {
		// The list is kept by reference, so later changes by the caller are seen here.
		drmPreferences = list;
	}

	/**
	 * Set to true to force the SDK to use local download.
	 * @param forceLocal true to force local download for the item, false otherwise (default)
	 */
	public void setForceLocalMode(boolean forceLocal) {
		forceLocalMode = forceLocal;
	}

	/**
	 * Sets the Marlin Token for this item.
	 * @param licenseToken
	 * Marlin token to access item licenses
	 */
	public void setMarlinLicenseToken(String licenseToken) {
		marlinLicenseToken = licenseToken;
	}

	/**
	 * Sets the Playready DRM parameters for an item
	 * @param url
     * Playready DRM license url
	 * @param customData
     * Playready DRM license custom data
	 */
	public void setPlayreadyLicenseUrlAndCustomData(String url, String customData) {
		playreadyLicenseUrl = url;
		playreadyLicenseCustomData = customData;
	}

	/**
	 * Set start position for the current element, in milliseconds.
	 * @param ms start position in the element.
	 */
	public void setStartPosition(int ms) {
		// Not checked; negative values are stored as given. startPosition() returns the same
		// value.
		startPosition = ms;
	}

	/**
	 * Sets the subtitles url for a given item.
	 * @param url Url where to retrieve the associated subtitles.
	 */
	public void setSubtitlesUrl(String url) {
		subtitlesUrl = url;
	}

	/**
	 * Sets the Widevine DRM custom data for this item.
	 * @param customData
     * Widevine DRM custom data
	 */
	public void setWidevineCustomData(String customData) {
		widevineCustomData = customData;
	}

	/**
	 * Sets the Widevine DRM license url to be used for this item.
	 * @param url
     * Widevine DRM license url
	 */
	public void setWidevineLicenseUrl(String url) {
		widevineLicenseUrl = url;
	}

	/**
	 * Retrieves start position for the current element, in milliseconds.
	 * @return start position in the element.
	 */
	public int startPosition() {
		return startPosition;
	}

	/**
	 * Token associated to the item.
	 * @return Token string (null if none)
	 */
	public String token() {
		return token;
	}
	
	/**
	 * Media url for the item
	 * @return URL for the item (null if none)
	 */
	public String url() {
		return url;
	}
}
