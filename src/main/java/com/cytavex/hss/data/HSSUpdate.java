package com.cytavex.hss.data;

import java.io.Serializable;

/**
 * This class represent an update event received from the server.
 *
 */
public class HSSUpdate implements Serializable {

	private static final long serialVersionUID = -1427138949818049785L;

	/**
	 * no update available
	 */
	public static final int STATUS_NO_UPDATE = 0;
	/** there is a mandatory update */
	public static final int STATUS_UPDATE_MANDATORY = 1;
	/** there is an optional update */
	public static final int STATUS_UPDATE_OPTIONAL = 2;
	
	private int mStatusCode = STATUS_NO_UPDATE;
	private String mUpdateMessage = null;
	private String mUpdateUrl = null;
	private String mVersionNumber = null;
	
	/**
	 * Instantiates an update object to announce.
	 * 
	 * @param statusCode
     * can be one of the following:
     * <ul>
     * <li>{@link HSSUpdate#STATUS_NO_UPDATE HSSUpdate.STATUS_NO_UPDATE}</li>
     * <li>{@link HSSUpdate#STATUS_UPDATE_MANDATORY HSSUpdate.STATUS_UPDATE_MANDATORY}</li>
     * <li>{@link HSSUpdate#STATUS_UPDATE_OPTIONAL HSSUpdate.STATUS_UPDATE_OPTIONAL}</li>
     * </ul>
	 * @param message
     * String containing a message to inform user that an update is available
	 * @param url
     * String giving the url where to find the update
	 * @param version
     * String detailing the new version number.
	 */
	public HSSUpdate(int statusCode, String message, String url, String version) {
		mStatusCode = statusCode;
		mUpdateMessage = message;
		mUpdateUrl = url;
		mVersionNumber = version;
	}

    /**
     * Return the status code associated with this update. It can be one
     * of the following:
     * <ul>
     * <li>{@link HSSUpdate#STATUS_NO_UPDATE HSSUpdate.STATUS_NO_UPDATE}: update is not needed</li>
     * <li>{@link HSSUpdate#STATUS_UPDATE_MANDATORY HSSUpdate.STATUS_UPDATE_MANDATORY}: update is mandatory</li>
     * <li>{@link HSSUpdate#STATUS_UPDATE_OPTIONAL HSSUpdate.STATUS_UPDATE_OPTIONAL}: update is optional</li>
     * </ul>
     * @return the status code
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Return the message associated with this update, if any
     * @return the message associated with this status code
     */
    public String getUpdateMessage() {
        return mUpdateMessage;
    }

    /**
     * Return the update url associated with this status code.
     * @return update url associated with this status code
     */
    public String getUpdateUrl() {
        return mUpdateUrl;
    }

    /**
     * Return the new version number contained in this status
     * @return the new version number
     */
	public String getVersion() {
		return mVersionNumber;
	}

    /**
     * Checks if an update is available based on the current status value
     * @return True if an update is available, false otherwise
     */
	public boolean isUpdateAvailable() {
		// Any code other than STATUS_NO_UPDATE, including unknown ones, counts as an available
		// update.
		return (mStatusCode != STATUS_NO_UPDATE);
	}
}
