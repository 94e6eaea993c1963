/*
 * Reads an authentication response from SAX events. item elements become name-to-text pairs in
 * customs, while cu and identifyCu attributes are kept for the getters. The name is taken when an
 * item starts and paired with the text when it ends.
 */
package com.cytavex.hss;

import android.text.TextUtils;

import com.cytavex.hss.xml.ResponseStatusHandler;

import java.util.HashMap;

import org.xml.sax.Attributes;

public class AuthenticateHandler extends ResponseStatusHandler
{
    // customs
    private HashMap<String, String> customs = new HashMap<String, String>();
    private String itemName;
    // cu
    private String cuUrl;
    private String cuSUrl;
    // identifyCu
    private String cuIUrl;
    private String cuISUrl;
    /**
     * Both flags stay 0 when their constraint attribute is absent.
     */
    private int cuIFlag;
    private int cuISFlag;

    @Override
    public void endElement(String uri, String localName, String name)
    {
        super.endElement(uri, localName, name);
        // Stores the untrimmed mSb text under the name from the item's start tag. A repeated name
        // overwrites the earlier value, and a missing name attribute gives a null key, which
        // HashMap accepts.
        if (localName.equals("item"))
            customs.put(itemName, mSb.toString());
    }

    public int getCuIFlag()
    {
        return cuIFlag;
    }
    public int getCuISFlag()
    {
        return cuISFlag;
    }
    public String getCuISUrl()
    {
        return cuISUrl;
    }
    public String getCuIUrl()
    {
        return cuIUrl;
    }
    public String getCuSUrl()
    {
        return cuSUrl;
    }
    public String getCuUrl()
    {
        return cuUrl;
    }
    /**
     * Returns the live map, so changes made by callers affect the handler's own state.
     */
    public HashMap<String, String> getCustoms()
    {
        return customs;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        super.startElement(uri, localName, qName, attributes);

        if (localName.equals("item"))
            itemName = attributes.getValue("name");
        else if (localName.equals("cu"))
        {
        	cuUrl = attributes.getValue("url");
        	cuSUrl= attributes.getValue("sUrl");
        }
        else if (localName.equals("identifyCu"))
        {
        	cuIUrl = attributes.getValue("url");
            cuISUrl = attributes.getValue("sUrl");
            // TextUtils.isEmpty treats a missing attribute and an empty one the same, so the flag
            // keeps its previous value; constraint="3" gives cuIFlag 3.
            if (!TextUtils.isEmpty(attributes.getValue("constraint")))
            	cuIFlag = Integer.parseInt(attributes.getValue("constraint"));
            if (!TextUtils.isEmpty(attributes.getValue("sConstraint")))
            	cuISFlag = Integer.parseInt(attributes.getValue("sConstraint"));
        }
    }

}
