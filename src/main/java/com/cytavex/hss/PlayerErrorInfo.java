/*
 * Holds a player error's type, sub code and message, and maps it to an HSSError category.
 */
package com.cytavex.hss;

import com.cytavex.hss.data.HSSError;

final class PlayerErrorInfo 
{
	public int type;
	public int subCode;
	public String message;
	
	public PlayerErrorInfo(int type, int subCode, String message) {
		super();
		this.type = type;
		this.subCode = subCode;
		this.message = message;
	}
	
	public static HSSError toHssError(PlayerErrorInfo errorInfo)
	{
		if(errorInfo == null)
			return new HSSError(8, 0, null);
		
		// Type 5 maps by sub code alone (1 to 5, 2 to 4, anything else to 6) and drops the sub
		// code and message. Types 1 to 3 keep their number, type 0 becomes 6, and other types and
		// a null input become 8.
		switch (errorInfo.type) {
		case 5:
			switch (errorInfo.subCode) {
			case 1:
				return new HSSError(5, 0, null);
				
			case 2:
				return new HSSError(4, 0, null);
				
			default:
				return new HSSError(6, 0, null);
			}
	
	
		case 0:
			return new HSSError(6, errorInfo.subCode, errorInfo.message);
			
		case 1:
			return new HSSError(1, errorInfo.subCode, errorInfo.message);
		
		case 2:
			return new HSSError(2, errorInfo.subCode, errorInfo.message);
			
		case 3:
			return new HSSError(3, errorInfo.subCode, errorInfo.message);
			
		default:
			return new HSSError(8, errorInfo.subCode, errorInfo.message);
		}
	}
}
