/*
 * Parses a streaming manifest with SAX into download playlists, one for each quality level, each
 * filled with segment URLs and durations. Each StreamIndex start tag resets the per-stream state:
 * URL template, type, segment lists and running time. Its QualityLevel children become pending
 * playlists, and its c children add segment start times and durations. When the StreamIndex ends,
 * each pending playlist gets one segment per start time and the batch is appended to playlists. A
 * ProtectionHeader sets systemId and, from its Base64 text, drmHeader.
 */
package com.cytavex.hss;

import android.net.Uri;

import com.cytavex.tools.security.utils.Base64;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SSMManifestHandler extends DefaultHandler {

	/**
	 * Holds the current element's text; cleared at every start tag and filled by characters.
	 */
	private StringBuilder textBuffer = new StringBuilder();
	/**
	 * Running start time, in timescale units, for the next segment of the current stream.
	 */
	private long currentTime = 0;
	private String currentUrlTemplate = null;
	private String currentType = null;
	private String urlTemplate = null;
	/**
	 * Parallel lists: entry i holds the start time and the duration of segment i.
	 */
	private ArrayList<Long> segmentTimes = null;
	private ArrayList<Long> segmentDurations = null;

	public String systemId;
	public byte[] drmHeader;
	
	private ArrayList<HSSDownloadPlaylist> pendingPlaylists = null;
	public ArrayList<HSSDownloadPlaylist> playlists = new ArrayList<HSSDownloadPlaylist>();
	
	private String baseUrl = null;
	/**
	 * Counts finished StreamIndex elements and becomes each playlist's index.
	 */
	private int streamIndex = 0;
	private int qualityCounter = 0;
	/**
	 * Ticks per second. It is not reset for each stream, so a parsed TimeScale also applies to
	 * later streams that omit it.
	 */
	private int timescale = 10000000;
	private int width = 0;
	private int height = 0;
	
	public SSMManifestHandler(String baseUrl) {
		// get the path without the http + domain + port
		this.baseUrl = Uri.parse(baseUrl).getPath();
		
		if(this.baseUrl.lastIndexOf('/') < 0)
			throw new AssertionError("Manifest must have a .ism in URL");
		
		// get position of last / and remove the .ism/Manifest part
		this.baseUrl = this.baseUrl.substring(0, this.baseUrl.lastIndexOf('/')+1);
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
	{
		textBuffer.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)	{
		// streamIndex advances at each StreamIndex end, even when no playlists are built.
		if(localName.equalsIgnoreCase("StreamIndex"))
		{
			streamIndex++;
			if(pendingPlaylists != null && segmentTimes != null)
			{
				for(HSSDownloadPlaylist pl : pendingPlaylists)
				{
					pl.timescale = timescale;
					int index = 0;
					
					for(Long t : segmentTimes)
					{
						// Spaces were encoded as %20 at stream start, so the start time
						// placeholder is matched in that form.
						String url = pl.url.replace("{start%20time}", String.valueOf(t));
						HSSDownloadSegment segment = new HSSDownloadSegment(url, index++);
						segment.originalUri = pl.originalUrl.replace("{start%20time}", String.valueOf(t));
						
						// Converts to milliseconds with integer division: d=448448 at timescale
						// 10000000 gives 44.
						if(timescale > 0)
							segment.duration = (segmentDurations.get(index-1)*1000)/timescale;
						pl.addSegment(segment);
					}
				}
				playlists.addAll(pendingPlaylists);
				return;
			}
		}
		else if(localName.equalsIgnoreCase("ProtectionHeader"))
		{
			try{
				// A decode failure only prints the stack trace and leaves drmHeader unchanged.
				drmHeader = Base64.decode(textBuffer.toString());
			}catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		
		textBuffer.delete(0, textBuffer.length());
		// <c d="448448" r="78" t="28" /> 
		// duration in timescale unit - r = number of fragments with this same duration
		if(localName.equalsIgnoreCase("c"))
		{
			// A missing r, t or d counts as 0, and the loop runs once when r is 0 or 1.
			long r = attributes.getValue("r") != null ? Long.parseLong(attributes.getValue("r")) : 0;
			long t = attributes.getValue("t") != null ? Long.parseLong(attributes.getValue("t")) : 0;
			long d = attributes.getValue("d") != null ? Long.parseLong(attributes.getValue("d")) : 0;
	
			do {
				// Example: t=28, d=448448, r=3 gives start times 28, 448476 and 896924.
				if(t != 0)
					currentTime = t;
				
				segmentTimes  .add(Long.valueOf(currentTime));
				segmentDurations.add(Long.valueOf(d));
				currentTime += d;
				// only the first repeated fragment uses the explicit start time
				t = 0;
			} while(--r > 0);
			
		}
		else if(localName.equalsIgnoreCase("StreamIndex"))
		{
			currentUrlTemplate = null;
			currentType = null;
			// A StreamIndex must carry a Url; spaces are encoded so the placeholders match their
			// %20 forms later.
			currentUrlTemplate = attributes.getValue("Url").replace(" ", "%20");
			currentType = attributes.getValue("Type");
			qualityCounter = 0;
			String scale = attributes.getValue("TimeScale");
			
			if(scale != null){
				try{
				timescale = Integer.parseInt(scale);
				}catch(Exception e){
				}
				
			}
			
			
			urlTemplate = String.format("%s%s", baseUrl, currentUrlTemplate);
			// Fresh lists for each stream keep segments from one StreamIndex out of the next.
			pendingPlaylists = new ArrayList<HSSDownloadPlaylist>();
			segmentTimes = new ArrayList<Long>();
			segmentDurations = new ArrayList<Long>();
			currentTime = 0;

		}
		else if(localName.equalsIgnoreCase("QualityLevel"))
		{	
			String bitrate = attributes.getValue("Bitrate");
			// The bitrate fills both the full URL and originalUrl, which keeps the template
			// without the base path.
			String url = urlTemplate.replace("{bitrate}", bitrate);
			HSSDownloadPlaylist p = new HSSDownloadPlaylist();
			width = height = 0;
			
			
			String maxWidth 	= attributes.getValue("Width");
			// Width and Height take priority over MaxWidth and MaxHeight; a missing or unparsable
			// value leaves 0.
			if(maxWidth == null)
				maxWidth 	= attributes.getValue("MaxWidth");
			
			String maxHeight 	= attributes.getValue("Height");
			if(maxHeight == null)
				maxHeight 	= attributes.getValue("MaxHeight");
			
			if(maxWidth != null){
				try {
					width = Integer.parseInt(maxWidth);
				}
				catch (Exception e) { }
			}
			if(maxHeight != null){
				try	{
					height = Integer.parseInt(maxHeight);
				}
				catch (Exception e) { }
			}
			
			if(bitrate != null){
				p.bitrate = Long.parseLong(bitrate);
			}
			
			p.url = url;
			p.originalUrl = currentUrlTemplate.replace("{bitrate}", bitrate);
			p.index = streamIndex;
			// Numbers QualityLevel elements within the current stream, starting from 0.
			p.qualityIndex = qualityCounter++;
			p.type = currentType;
			p.width = width;
			p.height = height;
			pendingPlaylists.add(p);
		}
		
		else if(localName.equalsIgnoreCase("ProtectionHeader"))
		{
			systemId = attributes.getValue("SystemID"); 
		}
	}
}
