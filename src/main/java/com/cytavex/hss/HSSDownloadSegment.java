/*
 * Describes one downloadable media segment: its uri, its position, an optional byte range, its
 * duration and whether it has been fetched.
 */
package com.cytavex.hss;

import java.io.Serializable;

class HSSDownloadSegment implements Serializable {
	
	private static final long serialVersionUID = 2841769302761557297L;
	
	public String uri;
	public int index = 0;
	public long rangeStart = -1;
	public long rangeEnd = -1;
	public boolean downloaded = false;
	public String originalUri;
	public long duration = 0;
	
	public HSSDownloadSegment(String uri, int index) {
		this.uri = uri;
		this.index = index;
	}
	
	/**
	 * Compares just the uri, ignores the downloaded or not
	 */
	@Override
	public boolean equals(Object o) {
		// Only a case-insensitive uri match counts. A segment whose uri is null equals nothing,
		// not even itself.
		if (o instanceof HSSDownloadSegment){
			if (this.uri != null){
				return this.uri.equalsIgnoreCase(((HSSDownloadSegment) o).uri);
			}
		}
		return false;
	}

}
