/*
 * Reads an HLS manifest, either a master playlist or a media playlist, line by line and collects
 * what it finds into three public collections: rendition and variant playlists, media segments,
 * and DRM data grouped by an integer key. The constructor fixes the manifest URI and its directory
 * path, and parse uses that path to turn relative URIs into absolute ones. Tag lines either record
 * data at once or set a pending flag that the next URI line consumes. The object keeps state
 * between lines, and repeated parse calls append to the same lists.
 */
package com.cytavex.hss;

import android.net.Uri;
import android.text.TextUtils;

import com.cytavex.tools.security.utils.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

public class HLSParser {
    private Uri manifestUri = null;
    /**
     * Filled in order of appearance; EXT-X-MEDIA entries and variants share this list, which
     * shifts the index values that variants get.
     */
    public ArrayList<HSSDownloadPlaylist> playlists = new ArrayList<HSSDownloadPlaylist>();
    public ArrayList<HSSDownloadSegment> segments = new ArrayList<HSSDownloadSegment>();
    /**
     * Key 2 holds decoded binary headers and key 3 holds key URIs encoded as bytes; each list is
     * created the first time its key is needed.
     */
    public HashMap<Integer, ArrayList<byte[]>> drm_headers = new HashMap<Integer, ArrayList<byte[]>>();
    private String basePath = null;
    /**
     * Set by EXTINF and STREAM-INF tags and cleared by the next URI line, so a URI line only
     * counts when such a tag precedes it.
     */
    private boolean segmentPending = false;
    private boolean variantPending = false;
    /**
     * Attributes of the last STREAM-INF tag, copied into the variant built from the following URI
     * line.
     */
    private long bandwidth = 0;
    private int width = 0;
    private int height = 0;

    public HLSParser(String manifest_url)
    {
        manifestUri = Uri.parse(manifest_url);
        basePath = manifestUri.getPath();
        // Only the path is checked, so a ".m3u8" that appears only in the query string does not
        // satisfy it.
        if( basePath.indexOf(".m3u8") < 0 )
            throw new IllegalArgumentException("Manifest must have a .m3u8 in URL");
        basePath = basePath.substring(0, basePath.lastIndexOf('/') + 1);
    }

    /**
     * Fills attrs from the text after the first colon and returns false when the line has no
     * colon; pairs are split on commas, entries without '=' or with an empty key are skipped, and
     * a later duplicate key overwrites an earlier one.
     */
    private static boolean parseAttributes( String line, HashMap<String, String> attrs )
    {
        int pos = line.indexOf(":") + 1;
        if( pos <= 0 )
            return false;
        for(String attr : line.substring(pos).trim().split(","))
        {
            int kw = attr.indexOf("=");
            if( kw <= 0 )
                continue;
            String key = attr.substring(0, kw);
            String val = attr.substring(kw+1);
            // Quoted values lose their first and last characters and are URL-decoded, so
            // URI="a%20b" yields "a b", and a '+' becomes a space.
            if( val.startsWith("\"") )
                val = URLDecoder.decode(val.substring(1, val.length() - 1));
            attrs.put(key, val);
        }

        return true;
    }
    /**
     * Returns true once every line has been read and false on any exception; items appended before
     * the failure stay in the lists.
     */
    public boolean parse(byte[] content)
    {
        String line = null;
        BufferedReader reader = null;
        InputStreamReader iss = null;
        ByteArrayInputStream bais = null;

        try {
            bais = new ByteArrayInputStream(content);
            iss = new InputStreamReader(bais, "UTF-8");
            reader = new BufferedReader(iss);
            while( (line = reader.readLine()) != null )
            {
                // Blank lines neither add items nor clear pending flags.
                if(TextUtils.isEmpty(line))
                    continue;
                // Tags other than the ones handled below fall through and are ignored without
                // touching pending state.
                if( line.startsWith("#EXT") )
                {
                    if(line.startsWith("#EXT-X-DXDRMINFO:"))
                    {
                        // decode header
                        HashMap<String, String> attrs = new HashMap<String, String>();
                        if( parseAttributes(line, attrs) )
                        {
                            if( attrs.get("HEADER") != null )
                            {
                                // Same key as the headers extracted from EXT-X-KEY below, so both
                                // tag forms add to one list in manifest order.
                                byte[] header = Base64.decode(attrs.get("HEADER"));
                                ArrayList<byte[]> headers = drm_headers.get(2);
                                if( headers == null )
                                {
                                    headers = new ArrayList<byte[]>();
                                    drm_headers.put(2, headers);
                                }
                                headers.add(header);
                            }
                        }
                        continue;
                    }

                    if( line.startsWith("#EXT-X-KEY:"))
                    {
                        // decode key info

                        HashMap<String, String> attrs = new HashMap<String, String>();
                        if( parseAttributes(line, attrs) )
                        {
                            String format = attrs.get("KEYFORMAT");
                            // for this key format, extract the PlayReady header from DRM-INFO
                            if( format != null && format.toUpperCase().contains("99D4007A-0283-4A8A-95F0-0578006354F0"))
                            {
                                // If the tag has no URI attribute, uri is null, and the resulting
                                // exception ends parse with false.
                                String uri = attrs.get("URI");
                                int drm_index = uri.indexOf("DRM-INFO=");
                                if( drm_index >= 0 )
                                {
                                    // Everything after the 9-character "DRM-INFO=" marker is
                                    // Base64, and its decoded bytes are read as UTF-16 text.
                                    byte[] bh = Base64.decode(uri.substring(drm_index + 9));
                                    String xml = new String(bh, "UTF-16");
                                    int startIndex = xml.indexOf("<Protection><ProtectionHeader SystemID=\"9a04f079-9840-4286-ab92-e65be0885f95\">");
                                    int endIndex = xml.indexOf("</Protection>");

                                    if( startIndex >= 0 && endIndex >= 0 )
                                    {
                                        // Takes the text starting right after the 78-character
                                        // opening prefix searched for above, up to the closing
                                        // Protection tag, and Base64-decodes it again into the
                                        // stored header.
                                        byte[] header = Base64.decode(xml.substring(startIndex + 78, endIndex).getBytes("UTF-8"));
                                        ArrayList<byte[]> headers = drm_headers.get(2);
                                        if( headers == null )
                                        {
                                            headers = new ArrayList<byte[]>();
                                            drm_headers.put(2, headers);
                                        }
                                        headers.add(header);
                                    }
                                }
                            }

                            // otherwise, just store the key URI
                            else
                            {
                                ArrayList<byte[]> headers = drm_headers.get(3);
                                if( headers == null )
                                {
                                    headers = new ArrayList<byte[]>();
                                    drm_headers.put(3, headers);
                                }
                                String uri = attrs.get("URI");
                                // Relative key URIs get only the directory path prepended, not the
                                // scheme or host, e.g. "k.key" becomes "/a/b/k.key"; anything
                                // starting with "http", including https, is kept as is.
                                if( !uri.startsWith("http") )
                                    uri = basePath + uri;
                                // getBytes uses the platform default charset.
                                headers.add(uri.getBytes());
                            }
                        }
                        continue;
                    }

                    // EXTINF attributes such as duration are not read; only the flag matters.
                    if( line.startsWith("#EXTINF:"))
                    {
                        segmentPending = true;
                        continue;
                    }

                    if( line.startsWith("#EXT-X-STREAM-INF:"))
                    {
                        variantPending = true;
                        // Reset first so a variant without BANDWIDTH or RESOLUTION does not
                        // inherit values from the previous one.
                        bandwidth = 0;
                        width = 0;
                        height = 0;
                        HashMap<String, String> attrs = new HashMap<String, String>();
                        if( parseAttributes(line, attrs) )
                        {
                            String bandwidth_str = attrs.get("BANDWIDTH");
                            if( bandwidth_str != null )
                            {
                                try {
                                    bandwidth = Long.parseLong(bandwidth_str);
                                }
                                catch (NumberFormatException e)
                                {
                                    // A non-numeric bandwidth falls back to 0 rather than failing
                                    // the parse.
                                    bandwidth = 0;
                                }
                            }

                            try {
                                String resolution_str = attrs.get("RESOLUTION");
                                if (resolution_str != null) {
                                    // "1280x720" gives width 1280 and height 720; "1280" sets
                                    // width to 1280, then tab[1] throws and height stays 0.
                                    String[] tab = resolution_str.split("x");
                                    width = Integer.parseInt(tab[0]);
                                    height = Integer.parseInt(tab[1]);
                                }
                            }
                            catch (Exception e)
                            {
                                // malformed resolution is ignored
                            }
                        }
                        continue;
                    }

                    if(line.startsWith("#EXT-X-MEDIA:"))
                    {
                        HashMap<String, String> attrs = new HashMap<String, String>();
                        if(parseAttributes(line, attrs))
                        {
                            String uri = attrs.get("URI");
                            if( !uri.startsWith("http"))
                            {
                                uri = manifestUri.getScheme() + "://" +
                                        manifestUri.getEncodedAuthority() +
                                        basePath +
                                        uri;
                            }

                            HSSDownloadPlaylist item = new HSSDownloadPlaylist();
                            item.download = true;
                            // Media entries get index -1 and download true, whereas variants get a
                            // position index and leave download as it is.
                            item.index = -1;
                            item.type = attrs.get("TYPE");
                            item.url = uri;
                            playlists.add(item);
                        }
                        continue;
                    }

                }
                else
                {
                    // Any line not starting with "#EXT" lands here, including other lines that
                    // begin with '#'.
                    String uri = line;
                    if(segmentPending)
                    {
                        // Resolved against the directory path only, as for key URIs, while
                        // originalUri keeps the line as written.
                        if( !uri.startsWith("http"))
                            uri = basePath + uri;
                        // The index is the segment's position: 0 for the first, 1 for the second,
                        // and so on.
                        HSSDownloadSegment seg = new HSSDownloadSegment(uri, segments.size());
                        seg.originalUri = line;
                        segments.add(seg);
                    }

                    else if(variantPending)
                    {
                        HSSDownloadPlaylist item = null;
                        if(!uri.startsWith("http"))
                        {
                            uri = manifestUri.getScheme() + "://" +
                                    manifestUri.getEncodedAuthority() +
                                    basePath +
                                    uri;
                        }
                        item = new HSSDownloadPlaylist();
                        // The index is the current playlist count, so media entries added earlier
                        // shift it: after two EXT-X-MEDIA lines the first variant gets index 2.
                        item.index = playlists.size();
                        item.url = uri;
                        item.type = "variant";
                        item.bitrate = bandwidth;
                        item.width = width;
                        item.height = height;
                        playlists.add(item);
                    }

                    // Both flags clear after every URI line, so a second URI without a new tag is
                    // skipped.
                    segmentPending = false;
                    variantPending = false;
                }
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            // Closing the reader also closes the streams it wraps; each close swallows its own
            // errors.
            if( reader != null )
            {
                try {
                    reader.close();
                } catch (Throwable t) {}
            }
            if( iss != null )
            {
                try {
                    iss.close();
                } catch (Throwable t) {}
            }
            if( bais != null )
            {
                try {
                    bais.close();
                } catch (Throwable t) {}
            }
        }
        return true;
    }

}
