package com.cytavex.drm;

/**
 * Rights of a PlayReady licence, filled by the native check_rights.
 */
public class Constraints {
	/**
	 * Each field keeps -1 (the flag false) until native code writes it, as the class has no
	 * setters.
	 */
	private int count = -1;
	private long start = -1;
	private long end = -1;
	private boolean changeAfterFirstPlay = false;

	public int getCount() {
		return count;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public boolean isChangeAfterFirstPlay() {
		return changeAfterFirstPlay;
	}
}
