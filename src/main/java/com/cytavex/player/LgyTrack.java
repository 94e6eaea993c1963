/*
 * Holds one media track's kind, index and a string-keyed metadata map. The map is filled by a
 * private method and read through the getters and toString.
 */
package com.cytavex.player;

import java.util.HashMap;
import java.util.Map;

public class LgyTrack {

	public static enum TrackType {
		TYPE_VIDEO, TYPE_AUDIO, TYPE_DATA, TYPE_SUBTITLE;

		/**
		 * Maps ids 0 to 3 onto the constants in declaration order. Any other id, negative ones
		 * included, yields TYPE_VIDEO, so an unknown id never throws.
		 */
		private static TrackType fromId(int id) {
			switch (id) {
			case 0:
				return TYPE_VIDEO;
			case 1:
				return TYPE_AUDIO;
			case 2:
				return TYPE_DATA;
			case 3:
				return TYPE_SUBTITLE;
			default:
				return TYPE_VIDEO;
			}
		}
	};

	private final Map<String, String> metadata;
	private final TrackType type;
	private final int index;

	public LgyTrack(int type, int index) {
		metadata = new HashMap<String, String>();
		this.type = TrackType.fromId(type);
		this.index = index;
	}

	public LgyTrack(TrackType type, int index) {
		metadata = new HashMap<String, String>();
		this.type = type;
		this.index = index;
	}

	@SuppressWarnings("unused")
	private void addMetadata(String key, String value) {
		metadata.put(key, value);
	}

	public int getIndex() {
		return index;
	}

	public String getMetadata(String key) {
		return metadata.get(key);
	}

	/**
	 * Returns the backing map itself rather than a copy, so changes made through it show up in
	 * getMetadata and toString.
	 */
	public Map<String, String> getMetadatas() {
		return metadata;
	}

	public TrackType getType() {
		return type;
	}
	@Override
	public String toString() {
		return "Track #" + index + " of type " + type + "\n\tMetadata : " + metadata; 
	}
}
