/*
 * A SAX handler that collects the libraries of a getLibs answer in the order they appear, for
 * getLibs to return after parsing. The parent handler sees every element first. A missing type
 * leaves the Lib default. Encrypted is true only for the literal "true". A url marks the library
 * as always served from the same address.
 */
package com.cytavex.hss;

import com.cytavex.hss.data.Lib;
import com.cytavex.hss.xml.ResponseStatusHandler;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a getLibs response: one {@code <lib id name md5 type encrypted url/>} element per library.
 */
class GetLibsHandler extends ResponseStatusHandler {
	private final List<Lib> libs = new ArrayList<Lib>();

	List<Lib> getLibs() {
		return libs;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) {
		super.startElement(uri, localName, name, attributes);
		if (localName.equals("lib") && attributes.getValue("id") != null) {
			// A non-numeric id or type throws NumberFormatException out of the parse.
			Lib lib = new Lib(Integer.parseInt(attributes.getValue("id")));
			lib.setName(attributes.getValue("name"));
			lib.setMd5(attributes.getValue("md5"));
			if (attributes.getValue("type") != null)
				lib.setType(Integer.parseInt(attributes.getValue("type")));
			lib.setEncrypted("true".equals(attributes.getValue("encrypted")));
			if (attributes.getValue("url") != null) {
				lib.setUrl(attributes.getValue("url"));
				lib.setHasAlwaysSameUrl(true);
			}
			libs.add(lib);
		}
	}
}
