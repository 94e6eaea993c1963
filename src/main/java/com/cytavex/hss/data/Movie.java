package com.cytavex.hss.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class represents a movie as got from the HSS servers.
 *
 */
public class Movie implements Serializable{

	private static final long serialVersionUID = -8472255664727439897L;

	// different elements possibly sent by the server
	public static String TITLE = "title";
	public static String CID = "cid";
    public static String DOWNLOAD = "download";
    public static String STREAMING = "streaming";
	
	private Map<String, String> mElements = null;
	
	/**
	 * @param elements elements of the movie
	 */
	public Movie(Map<String, String> elements) {
		// The map is kept by reference, not copied. A null map makes every accessor throw
		// NullPointerException.
		mElements = elements;
	}

    /**
     * Check if movie can be downloaded
     * @return True if movie can be downloaded, false otherwise
     */
    public boolean canDownload() {
        // Only the exact string "1" means allowed; a missing key or any other value means not
        // allowed.
        if("1".equals(mElements.get(DOWNLOAD))) {
            return true;
        }
        return false;
    }

    /**
     * Check if movie can be streamed
     * @return True if movie can be streamed, false otherwise
     */
    public boolean canStream() {
        if("1".equals(mElements.get(STREAMING))) {
            return true;
        }
        return false;
    }

    /**
     * Return an element from its name.
     * @param name element name
     * @return element value (can be null if the element is missing)
     */
	public Object get(String name) {
		return mElements.get(name);
	}

    /**
     * Return the media id associated with this movie
     * @return the media id associated with this movie
     */
	public String getCID() {
		return mElements.get(CID);
	}

    /**
     * Return the title associated with this movie
     * @return the title associated with this movie
     */
	public String getTitle() {
		return mElements.get(TITLE);
	}
	
	/**
	 * Gives the names of the different elements of the movie.
	 * Their values can be retrieved with {@link #get(String)}.
	 * @return the list of the element names.
	 */
	public List<String> keys() {
		// Returns a copy of the key set, so changes to it do not affect the movie.
		return new ArrayList<String>(mElements.keySet());
	}
}
