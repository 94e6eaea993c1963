/*
 * Base SAX handler for these responses: it buffers element text in mSb, parses the respstatus
 * element as an integer and keeps the name attribute of an action element; the handlers built on
 * it call super first so the buffer is reset and the status is read.
 */
package com.cytavex.hss.xml;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ResponseStatusHandler extends DefaultHandler implements DTD
{

	protected StringBuilder mSb;
	
	private int responseStatus	;
	private String action;
	
	/* CONSTRUCTOR */
    public ResponseStatusHandler()
    {
    	super();

    	responseStatus = 0;
    	action = null;
    	mSb = new StringBuilder();
    	
    }
    
	
	/* PUBLIC METHODS */
	public int getResponseStatus()
	{
		return responseStatus;
	}
	
	public String getAction()
	{
		return action;
	}
	
	
	/* SAX EVENTS */
	
	@Override
	public void characters(char[] ch, int start, int length)
	{
		mSb.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
	{
		
		/* Reads the response status */
		if (localName.equals("respstatus"))
		{
			responseStatus = Integer.parseInt(mSb.toString().trim());
		}
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes)
	{
		
		/* Resets the StringBuilder */
		mSb.delete(0, mSb.length());
		
		if (localName.equals("action"))
		{
			if (attributes.getValue("name") != null)
				action = attributes.getValue("name");
		}
		
			
	}
}
