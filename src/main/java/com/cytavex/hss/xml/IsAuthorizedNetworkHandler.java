/*
 * Reads the isAuthorized attribute of a network element from a SAX response, alongside base status
 * parsing, into a three-state flag.
 */
package com.cytavex.hss.xml;

import org.xml.sax.Attributes;

public class IsAuthorizedNetworkHandler extends ResponseStatusHandler
{

	/* INSTANCE VARIABLES */
	private Boolean confirmed;
	
	/* CONSTRUCTOR */
	public IsAuthorizedNetworkHandler()
	{
		super();
		confirmed = null;
	}
	
	/* PUBLIC METHODS */
	public Boolean isConfirmed()
	{
		return confirmed;
	}
	
	/* SAX METHODS */
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes)
	{
			
		super.startElement(uri, localName, name, attributes);
		if (localName.equals("network"))
		{
			// Null means no network element carried the attribute; any value other than a
			// case-insensitive "true" becomes false.
			if(attributes.getValue("isAuthorized") != null)
				confirmed = attributes.getValue("isAuthorized").equalsIgnoreCase("true");
		}	
	}
	
	
}
