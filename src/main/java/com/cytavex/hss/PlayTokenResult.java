package com.cytavex.hss;

import com.cytavex.hss.data.HSSError;

/**
 * Result delivered by PlayTokenLoader: the stream and licence data, or an error.
 */
public class PlayTokenResult {
	public HSSError error;
	public String url;
	public String licenseUrl;
	public String licenseCustomData;
	public String fid;
	public String token;
}
