/*
 * Builds the XML body of a service request: an lgyrequest root with a fixed module name, one named
 * action, and a param element for each map entry, with plain values as attributes and others as
 * CDATA.
 */
package com.cytavex.hss;

import java.util.HashMap;
import java.util.Map;

final class XmlRequestBuilder
{
	private static final String NAMESPACE = "CM/HSS";
	
	/**
	 * @param action		the action to perform
	 * @param params		normal, single-line parameters
	 * @param cdataParams	special cdata parameters. Can be null
	 * @return				the XML request bytes
	 */
	static byte[] buildRequestXml(final String action, final HashMap<String, String> params, final HashMap<String, String> cdataParams)
	{
		StringBuffer output = new StringBuffer();
		output.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		output.append(String.format("<lgyrequest module=\"%1$s\">", NAMESPACE));
		output.append(String.format("\n\t<action name=\"%1$s\">", action));
		
		// add normal params
		if(params != null)
		{
			// HashMap order is unspecified, so the param order may vary; values are escaped, but
			// names are written as given.
			for(Map.Entry<String, String> p : params.entrySet())
			{
				output.append(String.format("\n\t\t<param name=\"%1$s\" value=\"%2$s\"/>", p.getKey(), escapeXml(p.getValue())));
			}
		}
		
		// add cdata params
		if(cdataParams != null)
		{
			for(Map.Entry<String, String> p : cdataParams.entrySet())
			{
				// Splits any ]]> across two CDATA sections: a]]>b becomes a]]]]><![CDATA[>b, which
				// a parser reads back as a]]>b.
				output.append(String.format("\n\t\t<param name=\"%1$s\"><![CDATA[%2$s]]></param>", p.getKey(), escapeCdata(p.getValue())));
			}
		}
		output.append("\n\t</action>");
		output.append("\n</lgyrequest>");
		
		// Encoded with the platform default charset.
		return output.toString().getBytes();
	}
	
	private static String escapeXml(final String s)
	{
		// A null value passes through, and String.format prints it as null.
		if(s == null) return null;
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	private static String escapeCdata(final String s)
	{
		if(s == null) return null;
		return s.replace("]]>", "]]]]><![CDATA[>");
	}
}
