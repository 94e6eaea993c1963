package com.cytavex.hss.data;

import java.io.Serializable;

/**
 * This class represents an Alert received by the SDK.
 *
 */
public class HSSAlert implements Serializable {

	private static final long serialVersionUID = 7964841947829814260L;

	/**
	 * This alert button type quits the application.
	 * 
	 */
	public static final int BUTTON_TYPE_QUIT = 1;
	/**
	 * This alert button type lets the application continue
	 * after user action on the alert.
	 * 
	 */
	public static final int BUTTON_TYPE_OK = 0;
	
	private String mTitle = null;
	private String mMessage = null;
	private String mButton1Name = null;
	private String mButton2Name = null;
	/**
	 * Both buttons default to BUTTON_TYPE_OK (0), so a button left unset lets the application
	 * continue.
	 */
	private int mButton1Type = BUTTON_TYPE_OK;
	private int mButton2Type = BUTTON_TYPE_OK;
	
	/**
	 * Types are stored as given; nothing limits them to BUTTON_TYPE_OK or BUTTON_TYPE_QUIT.
	 */
	public HSSAlert(String title, String message, String button1Name, String button2Name, int button1Type, int button2Type) {
		mTitle = title;
		mMessage = message;
		mButton1Name = button1Name;
		mButton2Name = button2Name;
		mButton1Type = button1Type;
		mButton2Type = button2Type;
	}

	/**
	 * @return the button1Name
	 */
	public String getButton1Name() {
		return mButton1Name;
	}

	/**
	 * @return the button1Type
	 */
	public int getButton1Type() {
		return mButton1Type;
	}
	/**
	 * @return the button2Name
	 */
	public String getButton2Name() {
		return mButton2Name;
	}
	
	/**
	 * @return the button2Type
	 */
	public int getButton2Type() {
		return mButton2Type;
	}
	
	/**
	 * @return the message
	 */
	public String getMessage() {
		return mMessage;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return mTitle;
	}
}
