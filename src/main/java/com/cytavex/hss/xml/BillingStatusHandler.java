/*
 * Reads the billingStatus attribute of purchaseArticle elements during SAX parsing, alongside the
 * base class's status and action, and exposes the last value read.
 */
package com.cytavex.hss.xml;

import android.text.TextUtils;

import org.xml.sax.Attributes;

public class BillingStatusHandler extends ResponseStatusHandler
{
	
	public static final int PURCHASE_ARTICLE_BILLING_DONE = 2;
	public static final int PURCHASE_ARTICLE_BILLING_FAILED = 3;
	public static final int PURCHASE_ARTICLE_BILLING_ON_GOING = 1;
	
	/* INSTANCE VARIABLES */
	private int	billingStatus;
	
	/* CONSTRUCTOR */
	public BillingStatusHandler()
	{
		super();
		billingStatus = PURCHASE_ARTICLE_BILLING_ON_GOING;
	}
	
	
	/* PUBLIC METHods */
	public int getBillingStatus()
	{
		return billingStatus;
	}

	
	/* SAX METHods */
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes)
	{
		super.startElement(uri, localName, name, attributes);
		
		if (localName.equals("purchaseArticle"))
		{
			// A missing or empty attribute leaves the on-going default of 1, and a non-numeric one
			// makes parseInt throw NumberFormatException.
			if (!TextUtils.isEmpty(attributes.getValue("billingStatus")))
			{
				billingStatus = Integer.parseInt(attributes
						.getValue("billingStatus"));
			}	
		}
	}
	
	
	
	

}
