/*
 * Extracts a content URL, its md5 attribute and a license URL from a SAX response, on top of base
 * status parsing, and wraps the url and md5 in a URLInfo.
 */
package com.cytavex.hss.xml;

import com.cytavex.hss.data.URLInfo;

import org.xml.sax.Attributes;

public class URLHandler extends ResponseStatusHandler
{

	/* INSTANCE VARIABLES */
	private String url;
	private String md5;
	private String laUrl;
	
	/* CONSTRUCTOR*/
	public URLHandler()
	{
		super();
		url = null;
		md5 = null;
		laUrl = null;
	}
	
	
	/* PUBLIC METHODS */
	public String getUrl()
	{
		return this.url;
	}
	
	public String getMD5()
	{
		return this.md5;
	}
	
	public String getLAUrl(){
		return this.laUrl;
	}
	

	public URLInfo getUrlInfo()
	{
		// The URLInfo is built from the current fields, so a call made before parsing gets a null
		// url and md5.
		final URLInfo result = new URLInfo(url, md5);
		return result;
	}

	
	/* SAX METHODS */
	
	@Override
	public void endElement(String uri, String localName, String name)
	{
		super.endElement(uri, localName, name);
		if (localName.equals("file") || localName.equals("url"))
		{
			// The first file or url element wins and later ones are ignored, while the license URL
			// and md5 take the last value seen.
			if (url == null){
				url = mSb.toString().trim();
			}
		}else if (localName.equals("license")){
			laUrl = mSb.toString().trim();
		}

	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes)
	{
		
		super.startElement(uri, localName, name, attributes);
		
		if (localName.equals("file"))
		{
			/* Sets the md5 */	
			if (attributes.getValue("md5") != null)
				md5 = attributes.getValue("md5");
		}
		
		
	}
	
}
