/*
 * Builds an HSSAlert from an alert element. startElement resets the fields and reads button
 * attributes, and endElement takes title and message from the inherited mSb text and builds the
 * alert on the closing tag. inAlert makes child tags outside an alert be ignored. With several
 * alerts, getAlert returns the last one built.
 */
package com.cytavex.hss;

import com.cytavex.hss.data.HSSAlert;
import com.cytavex.hss.xml.ResponseStatusHandler;

import org.xml.sax.Attributes;

public class AlertHandler extends ResponseStatusHandler
{
    private HSSAlert alert = null;
    /**
     * True only between an alert's start and end tags.
     */
    private boolean inAlert = false;
    private String title;
    private String message;
    private String button1Name;
    private String button2Name;
    private int button1Type;
    private int button2Type;

    @Override
    public void endElement(String uri, String localName, String name)
    {
        super.endElement(uri, localName, name);

        if (inAlert && localName.equals("title"))
            title = mSb.toString().trim();
        else if (inAlert && localName.equals("message"))
            message = mSb.toString().trim();
        else if (localName.equals("alert"))
        {
            inAlert = false;
            alert = new HSSAlert(title, message, button1Name, button2Name, button1Type, button2Type);
        }
    }
    public HSSAlert getAlert()
    {
        return alert;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        super.startElement(uri, localName, qName, attributes);

        if (localName.equals("alert"))
        {
            inAlert = true;
            title = null;
            message = null;
            button1Name = null;
            button2Name = null;
            // -1 marks a button whose element had no type attribute.
            button1Type = -1;
            button2Type = -1;
        }
        else if (inAlert && localName.equals("button1"))
        {
            if (attributes.getValue("type") != null)
                button1Type = Integer.parseInt(attributes.getValue("type"));
            button1Name = attributes.getValue("name");
        }
        else if (inAlert && localName.equals("button2"))
        {
            if (attributes.getValue("type") != null)
                button2Type = Integer.parseInt(attributes.getValue("type"));
            button2Name = attributes.getValue("name");
        }
    }
}
