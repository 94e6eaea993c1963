/*
 * Gathers the identity's externalId and a map from key id to key text from a SAX login response,
 * on top of base status parsing; startElement remembers each key's id and endElement stores that
 * key's text under it.
 */
package com.cytavex.hss.xml;

import android.text.TextUtils;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class LoginHandler extends ResponseStatusHandler
{
	
	/* INSTANCE VARIABLES */
	private HashMap<String, String> keys;
	private String externalId;
	private String keyId = null;
	

	/* CONSTRUCTOR */
	public LoginHandler()
	{
		super();
		externalId = null;
		keys = new HashMap<String, String>();
	}
	
	
	/* PUBLIC METHODS */
	public String getExternalId()
	{
		return externalId;
	}
	
	public HashMap<String, String> getKeys()
	{
		return keys;
	}
	
	
	/* SAX METHODS */
	@Override
	public void endElement(String uri, String localName, String name)
	{
		super.endElement(uri, localName, name);

		if (localName.equals("key") && keyId != null)
		{
			keys.put(keyId, mSb.toString());
		}
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes)
	{
		super.startElement(uri, localName, name, attributes);
		
		if (localName.equals("identity")) 
		{
			if (!TextUtils.isEmpty(attributes.getValue("externalId")))
			{
				externalId = attributes.getValue("externalId");
			}

		}
		else if (localName.equals("key"))
		{
			if (!TextUtils.isEmpty(attributes.getValue("id")))
			{
				keyId = attributes.getValue("id");
			}
			else 
			{
				// Clearing the id makes endElement skip a key without an id, instead of storing
				// its text under the previous key's id.
				keyId = null;
			}
		}

	}
}
