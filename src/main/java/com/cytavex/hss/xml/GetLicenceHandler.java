/*
 * Collects the text of license and message elements from a SAX response, on top of the base status
 * parsing; each field stays null until its element closes.
 */
package com.cytavex.hss.xml;

import org.xml.sax.Attributes;

public class GetLicenceHandler extends ResponseStatusHandler
{

	/* INSTANCE VARIABLES */
	private String	licence;
	private String	message; 
	
	/* CONSTRUCTOR */
	public GetLicenceHandler()
	{
		super();
		licence = null;
		message = null;
	}

	/* PUBLIC METHODS */
	public String getLicence()
	{
		return licence;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	/* SAX Methods */
	@Override
	public void endElement(String uri, String localName, String name)
	{
		super.endElement(uri, localName, name);
		
		if (localName.equals("license"))
		{
			// mSb holds only the text since the last start tag; the licence is trimmed, while the
			// message below keeps its surrounding whitespace.
			licence = mSb.toString().trim();
		}

		else if (localName.equals("message"))
		{
			message = mSb.toString();
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes)
	{

		super.startElement(uri, localName, name, attributes);
		
	}
}
