/*
 * Collects an activation state and a device list from SAX events. startElement creates the list
 * and builds each Device from attributes, and endElement appends the finished device. Each
 * override calls the base class first.
 */
package com.cytavex.hss;

import com.cytavex.hss.xml.ResponseStatusHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class ActivateHandler extends ResponseStatusHandler
{
    /**
     * Stays -1 unless an activation element is parsed.
     */
    private int activationState = -1;
    private List<Device> devices = null;
    private Device currentDevice = null;

    @Override
    public void endElement(String uri, String localName, String name)
    {
        super.endElement(uri, localName, name);

        // Appends the device built when the tag opened; the list exists only if a devices start
        // tag came earlier.
        if (localName.equals("device"))
            devices.add(currentDevice);

    }

    public int getActivationState()
    {
        return activationState;
    }
    public List<Device> getDevices()
    {
        return devices;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        super.startElement(uri, localName, qName, attributes);

        if (localName.equals("activation"))
            activationState = Integer.parseInt(attributes.getValue("state"));
        else if (localName.equals("devices"))
            devices = new ArrayList<Device>();
        else if (localName.equals("device"))
        {
            long activationDate = 0;
            // A missing activationDate leaves 0; a present one is parsed as a long, so "42" gives
            // 42L.
            if (attributes.getValue("activationDate") != null)
                activationDate = Long.valueOf(attributes.getValue("activationDate"));
            currentDevice = new Device(attributes.getValue("id"), attributes.getValue("name"), activationDate);
        }
    }
}
