package com.cytavex.hss.data;

import java.io.Serializable;

/**
 * This represents a library as sent by the HSS server. Libraries
 * can be of several types:
 * <ul>
 * <li>DRM</li>
 * <li>DRM_CERT</li>
 * <li>PLAYER_CODEC</li>
 * <li>PLAYER_MAIN</li>
 * <li>OTHER</li>
 * <li>SOB</li>
 * </ul>
 *
 */
public class Lib implements Serializable {

	private static final long serialVersionUID = 6830478690972279805L;

	/**
	 * Type codes are stored and compared as plain ints. mType starts at -1, which matches none of
	 * them.
	 */
	public static final int TYPE_DRM = 1;
	public static final int TYPE_DRM_CERT = 2;
	public static final int TYPE_PLAYER_MAIN = 3;
	public static final int TYPE_PLAYER_CODEC = 4;
	
	public static final int TYPE_OTHER = 99;
	
	public static final int TYPE_SOB = 98;
		
	private int mId;
	private String mMd5 = null;
	private String mName = null;
	private boolean mEncrypted = false;
	private String mUrl = null;
	private int mType = -1;
	private long mStartTime = 0;
	private boolean mRetrieved = false;
	private String[] mSobNames = null;
	private String mPath = null;
	
	// true if all clients receive the same url for this library
	private boolean mUrlFromLibList = false;
	
	public Lib(int id) {
		mId = id;
	}

	@Override
	public boolean equals(Object o) {
		// Equality uses only the name, and a null name never equals anything, so a Lib with no
		// name is not equal even to itself.
		if (o instanceof Lib) {
			String uname = ((Lib) o).mName;
			if (uname != null) {
				if (uname.equals(mName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return mId;
	}

	/**
	 * @return the md5
	 */
	public String getMd5() {
		return mMd5;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return mName;
	}
	
	/**
     * Retrieve the path of the downloaded library.
     * @return the path where the library has been downloaded
     */
	public String getPath() {
		return mPath;
	}

	/**
	 * @return the sobNames
	 */
	public String[] getSobNames() {
		return mSobNames;
	}

	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return mStartTime;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return mType;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return mUrl;
	}
	
	/**
	 * Provides information to know if the URL from which
	 * the library has been downloaded is the same for all users.
	 * @return true if the same url is provided to all users
	 */
	public boolean hasAlwaysSameUrl() {
		return mUrlFromLibList;
	}

	@Override
	public int hashCode() {
		// The hash uses only the name, matching equals, so Libs with the same name hash alike.
		return mName == null ? 0 : mName.hashCode();
	}
	
	/**
	 * Allows to know if this library is encrypted.
	 * @return true if the lib is encrypted
	 */
	public boolean isEncrypted() {
		return mEncrypted;
	}
	
	/**
     * Retrieve the state of the library
     * @return True if the library has been retrieved
     */
	public boolean isRetrieved() {
		return mRetrieved;
	}

	/**
	 * @param encrypted the encrypted to set
	 */
	public void setEncrypted(boolean encrypted) {
		mEncrypted = encrypted;
	}

	/**
	 * @param hasAlwaysSameUrl the hasAlwaysSameUrl to set
	 */
	public void setHasAlwaysSameUrl(boolean hasAlwaysSameUrl) {
		mUrlFromLibList = hasAlwaysSameUrl;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		// Changing the id does not alter hashCode, which depends only on the name.
		mId = id;
	}

	/**
	 * @param md5 the md5 to set
	 */
	public void setMd5(String md5) {
		mMd5 = md5;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		mName = name;
	}

	/**
     * Set the path of the downloaded lib.
     * @param path the path of the downloaded lib.
     */
	public void setPath(String path) {
		mPath = path;
	}

	/**
	 * @param retrieved the retrieved to set
	 */
	public void setRetrieved(boolean retrieved) {
		mRetrieved = retrieved;
	}

	/**
	 * @param sobNames the sobNames to set
	 */
	public void setSobNames(String[] sobNames) {
		mSobNames = sobNames;
	}

	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(long startTime) {
		mStartTime = startTime;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(int type) {
		mType = type;
	}
	
	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		mUrl = url;
	}
	
}
