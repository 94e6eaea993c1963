/*
 * Feeds small hand-written inputs to the SDK's parsers and checks what each yields. HLSParser
 * takes playlist bytes. SSMManifestHandler and the response handlers run as SAX handlers through
 * the parse helper. The tests cover how relative URIs are resolved against the source URL, which
 * values are trimmed, and which entries are dropped.
 */
package com.cytavex.hss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cytavex.hss.xml.BillingStatusHandler;
import com.cytavex.hss.xml.GetLicenceHandler;
import com.cytavex.hss.xml.IsAuthorizedNetworkHandler;
import com.cytavex.hss.xml.LoginHandler;
import com.cytavex.hss.xml.URLHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

/** The SDK's readers of HLS playlists, Smooth Streaming manifests and server responses. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	/**
	 * A namespace-aware SAX parser reads the UTF-8 bytes of the text. The handler itself is
	 * returned so its getters can be asserted directly.
	 */
	private static <T extends DefaultHandler> T parse(String xml, T handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
		return handler;
	}

	@Test
	public void hlsPlaylistsGiveVariantsRenditionsSegmentsAndKeys() {
		// The URL's directory, /vod/7/ with host and port, is the base for the playlist's relative
		// URIs.
		HLSParser master = new HLSParser("http://cdn:8080/vod/7/index.m3u8");
		assertTrue(master.parse(("#EXTM3U\n"
				+ "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",URI=\"audio/en.m3u8\"\n"
				+ "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\n"
				+ "low/index.m3u8\n"
				+ "#EXT-X-STREAM-INF:BANDWIDTH=2400000\n"
				+ "http://other/high.m3u8\n").getBytes()));
		// The three entries are the EXT-X-MEDIA audio rendition first, then the two variants, in
		// file order.
		assertEquals(3, master.playlists.size());
		HSSDownloadPlaylist audio = master.playlists.get(0), low = master.playlists.get(1), high = master.playlists.get(2);
		// The rendition's index is -1. Variants carry their position in the list, so the third
		// entry has index 2.
		assertEquals(-1, audio.index);
		assertEquals("http://cdn:8080/vod/7/audio/en.m3u8", audio.url);
		assertEquals("variant", low.type);
		assertEquals("http://cdn:8080/vod/7/low/index.m3u8", low.url);
		assertEquals(Arrays.asList(800000L, 640, 360), Arrays.asList(low.bitrate, low.width, low.height));
		// An absolute variant URL is kept as written, and a variant without RESOLUTION has width
		// 0.
		assertEquals(Arrays.asList(2, "http://other/high.m3u8", 0), Arrays.asList(high.index, high.url, high.width));

		HLSParser media = new HLSParser("http://cdn/vod/7/low/index.m3u8");
		// Only lines that follow an EXTINF become segments, so the trailing not-a-segment.ts is
		// dropped and two remain.
		assertTrue(media.parse(("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n"
				+ "#EXT-X-DXDRMINFO:HEADER=\"AQID\"\n"
				+ "#EXTINF:10,\nseg0.ts\n#EXTINF:10,\nhttp://cdn2/seg1.ts\nnot-a-segment.ts\n").getBytes()));
		assertEquals(2, media.segments.size());
		// uri is the resolved path without scheme or host, while originalUri is the text as
		// written.
		assertEquals("/vod/7/low/seg0.ts", media.segments.get(0).uri);
		assertEquals("seg0.ts", media.segments.get(0).originalUri);
		assertEquals(1, media.segments.get(1).index);
		// drm_headers is keyed by kind: 3 holds the resolved EXT-X-KEY URI as bytes, and 2 holds
		// the DXDRMINFO header as the asserted bytes.
		assertEquals("/vod/7/low/key.bin", new String(media.drm_headers.get(3).get(0)));
		assertArrayEquals(new byte[]{1, 2, 3}, media.drm_headers.get(2).get(0));
		try {
			// A URL that is not an HLS playlist, here an .mpd one, is refused in the constructor.
			new HLSParser("http://cdn/vod/7/manifest.mpd");
			throw new AssertionError("not an HLS url");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void smoothStreamingManifestGivesQualitiesSegmentsAndProtection() throws Exception {
		// The first QualityLevel gives its size through MaxWidth and MaxHeight, the second through
		// Width and Height. Both are read, and the first shows 640 below.
		SSMManifestHandler ssm = parse("<SmoothStreamingMedia MajorVersion=\"2\" xmlns:x=\"urn:x\">"
				+ "<StreamIndex Type=\"video\" TimeScale=\"1000\" Url=\"QualityLevels({bitrate})/Fragments(video={start time})\">"
				+ "<QualityLevel Bitrate=\"500000\" MaxWidth=\"640\" MaxHeight=\"360\"/>"
				+ "<QualityLevel Bitrate=\"1500000\" Width=\"1280\" Height=\"720\"/>"
				+ "<c t=\"100\" d=\"2000\" r=\"2\"/><c d=\"1000\"/></StreamIndex>"
				+ "<Protection><ProtectionHeader SystemID=\"9a04f079-9840-4286-ab92-e65be0885f95\">AQID</ProtectionHeader>"
				+ "</Protection></SmoothStreamingMedia>", new SSMManifestHandler("http://cdn/vod/7.ism/Manifest"));
		assertEquals(2, ssm.playlists.size());
		HSSDownloadPlaylist hd = ssm.playlists.get(1);
		assertEquals(Arrays.asList("video", 1500000L, 1280, 720, 1, 1000), Arrays.asList(hd.type, hd.bitrate, hd.width, hd.height, hd.qualityIndex, hd.timescale));
		// Chunk times add up: t=100 with d=2000 and r=2 gives starts 100 and 2100, and the next c
		// without t starts at 2100+2000 = 4100, giving three segments.
		assertEquals(3, hd.segments.size());
		// The Url template gets the bitrate and start time filled in and is resolved against
		// /vod/7.ism/ as a path only.
		assertEquals("/vod/7.ism/QualityLevels(1500000)/Fragments(video=2100)", hd.segments.get(1).uri);
		assertEquals("QualityLevels(1500000)/Fragments(video=4100)", hd.segments.get(2).originalUri);
		assertEquals(Arrays.asList(2000L, 2000L, 1000L), Arrays.asList(hd.segments.get(0).duration, hd.segments.get(1).duration, hd.segments.get(2).duration));
		assertEquals(640, ssm.playlists.get(0).width);
		// SystemID is kept as text, and the ProtectionHeader body is kept as bytes.
		assertEquals("9a04f079-9840-4286-ab92-e65be0885f95", ssm.systemId);
		assertArrayEquals(new byte[]{1, 2, 3}, ssm.drmHeader);
	}

	@Test
	public void responseHandlersReadStatusAndPayload() throws Exception {
		// The status " 0 " is read after trimming. The key without an id is dropped, so one key
		// remains.
		LoginHandler login = parse("<response xmlns=\"urn:hss\"><respstatus> 0 </respstatus><action name=\"login\"/>"
				+ "<identity externalId=\"ext-7\"/><key id=\"k1\">abc</key><key>lost</key></response>", new LoginHandler());
		assertEquals(0, login.getResponseStatus());
		assertEquals("login", login.getAction());
		assertEquals("ext-7", login.getExternalId());
		assertEquals(1, login.getKeys().size());
		assertEquals("abc", login.getKeys().get("k1"));

		assertEquals(12, parse("<r><respstatus>12</respstatus></r>", new LoginHandler()).getResponseStatus());
		// The licence text is trimmed, but the message keeps its spaces.
		GetLicenceHandler licence = parse("<r><license> LIC </license><message> m </message></r>", new GetLicenceHandler());
		assertEquals(Arrays.asList("LIC", " m "), Arrays.asList(licence.getLicence(), licence.getMessage()));
		// getUrl returns the file element's text, not the url element. md5 is an attribute of
		// file, and license gives the LA URL.
		URLHandler url = parse("<r><file md5=\"f00\">http://a/lib.so</file><url>http://b</url><license>http://la</license></r>", new URLHandler());
		assertEquals(Arrays.asList("http://a/lib.so", "f00", "http://la"), Arrays.asList(url.getUrl(), url.getMD5(), url.getLAUrl()));
		// isAuthorized "TRUE" gives Boolean.TRUE, and a missing attribute gives null rather than
		// false.
		assertEquals(Boolean.TRUE, parse("<r><network isAuthorized=\"TRUE\"/></r>", new IsAuthorizedNetworkHandler()).isConfirmed());
		assertNull(parse("<r><network/></r>", new IsAuthorizedNetworkHandler()).isConfirmed());
		assertEquals(BillingStatusHandler.PURCHASE_ARTICLE_BILLING_DONE,
				parse("<r><purchaseArticle billingStatus=\"2\"/></r>", new BillingStatusHandler()).getBillingStatus());
		// The lib attributes become an entry whose id is parsed to the int 3.
		GetLibsHandler libs = parse("<r><respstatus>0</respstatus><lib id=\"3\" name=\"drm\" md5=\"aa\" type=\"1\" encrypted=\"true\"/></r>", new GetLibsHandler());
		assertEquals(1, libs.getLibs().size());
		assertEquals(3, libs.getLibs().get(0).getId());
	}
}
