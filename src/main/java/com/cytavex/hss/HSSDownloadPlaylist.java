package com.cytavex.hss;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * class holding information about a manual-fragmentation based playlist, ie a
 * sequence of segments
 */
class HSSDownloadPlaylist implements Serializable {
    /**
     * Fixed stream identifier so that persisted playlists still deserialize.
     */
    private static final long serialVersionUID = -4829008939828843316L;

    // download url
    public String url = null;
    // redirected location, once done
    public String redirectedUri = null;
    // original url
    public String originalUrl = null;

    // container type
    public String type = null;
    // playlist index
    public int index = 0;
    // bitrate
    public long bitrate = 0;
    // is that playlist downloaded ?
    public boolean download = false;
    // movie width in pixels
    public int width = 0;
    // movie height in pixels
    public int height = 0;
    // global index
    public int globalIndex = 0;
    // quality index
    public int qualityIndex = 0;
    // timescale
    public int timescale = 0;
    // dash representation id
    public String representationId = null;
    // segments to download
    public ArrayList<HSSDownloadSegment> segments = null;
    // true if attempted to retrieve a redirection location
    public boolean redirectionChecked = false;

    /**
     * The segment list is created on first add. Segments are appended without any duplicate check,
     * in call order.
     */
    public void addSegment( HSSDownloadSegment segment ) {
        if ( segments == null )
            segments = new ArrayList<HSSDownloadSegment>();

        segments.add( segment );
    }

    /**
     * Equality uses the url alone, ignoring case.
     */
    @Override
    public boolean equals(Object o) {
        if ( o instanceof HSSDownloadPlaylist ) {
            // A null url never equals anything, not even the same instance, so such playlists are
            // always added again by addPlaylist.
            if ( url != null && url.equalsIgnoreCase( ((HSSDownloadPlaylist) o).url ) ) {
                return true;
            }
        }

        return false;
    }
}
