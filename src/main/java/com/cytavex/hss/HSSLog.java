/*
 * Routes SDK logging to android.util.Log. Only e and its alias error write anything, and only
 * while HSSAgent.sInitializing is true.
 */
package com.cytavex.hss;

import android.util.Log;

/**
 * Only errors are printed; the other levels are silent.
 */
public class HSSLog {
	
	public static void d(String tag, String msg){
		if(HSSAgent.sInitializing){
		}		
	}
	
	public static void e(String tag, String msg){
		if(HSSAgent.sInitializing){
			Log.e(tag, msg);
		}
	}
	
	public static void i(String tag, String msg){
		if(HSSAgent.sInitializing){
		}
	}
	
	public static void v(String tag, String msg){
		if(HSSAgent.sInitializing){
		}
	}
	
	public static void w(String tag, String msg){
		if(HSSAgent.sInitializing){
		}
	}

	/**
	 * The long-named methods forward to the short ones and follow the same rules.
	 */
	public static void debug(String tag, String msg){
		d(tag, msg);
	}

	public static void error(String tag, String msg){
		e(tag, msg);
	}

	public static void info(String tag, String msg){
		i(tag, msg);
	}

	public static void warning(String tag, String msg){
		w(tag, msg);
	}
}
