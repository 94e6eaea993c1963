package com.cytavex.hss;

/**
 * class QueuedSegment
 * 
 * used to build a list of segments to download
 * 
 * also make it easy to track which segment is currently being downloaded / terminated
 */
final class QueuedSegment {
	public String url = null;
	public String localPath = null;
	public boolean complete = false;
	/**
	 * -1 marks an unset byte range.
	 */
	public long rangeStart = -1, rangeEnd = -1;
	/**
	 * index holds the part number given at construction; status stays -1 until set elsewhere.
	 */
	public int index = -1, status = -1;
	public HSSDownloadSegment segment = null;

	public QueuedSegment(String url, String localPath, long rstart, long rend, int currentPart, HSSDownloadSegment s) {
		this.url = url;
		this.localPath = localPath;
    	this.complete = false;
    	this.rangeStart = rstart;
    	this.rangeEnd = rend;
		this.index = currentPart;
		this.segment = s;
	}
}
