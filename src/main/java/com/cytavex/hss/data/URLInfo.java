package com.cytavex.hss.data;

/**
 * A download url with the md5 its content must have.
 */
public class URLInfo {
	public final String url;
	public final String md5;

	public URLInfo(String url, String md5) {
		this.url = url;
		this.md5 = md5;
	}
}
