package com.cytavex.hss.data;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * This class represents the digest of a device fingerprint.
 *
 */
public class FingerKey implements Serializable {
	
	private static final long serialVersionUID = -4829054848773884377L;
	
	private String mKey = null;
	private String mValue = null;
	private long mSize = 0;
	
	public FingerKey(String key, String value, long size) {
		mKey = key;
		mValue = value;
		mSize = size;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return mKey;
	}

	/**
	 * @return the size
	 */
	public long getSize() {
		return mSize;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return mValue;
	}
	
	public JSONObject toJSON() {
		JSONObject j = new JSONObject();
		// A failing put is swallowed, so the returned object may lack some of the three fields
		// instead of throwing.
		try {
			j.put("name", getKey());
			// The value is written under "md5", the name the receiving side reads; the value is
			// not hashed here.
			j.put("md5", getValue());
			j.put("size", getSize());
		} catch(Exception e) {}
		return j;
	}
	
}
