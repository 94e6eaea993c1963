package com.cytavex.hss;

/**
 * Constraints checker
 */
public class HSSConstraintsChecker {

	/** No constraints **/
	public static final int CONSTRAINT_NONE=0;
	/** Only download downloads on wifi **/
	public static final int CONSTRAINT_WIFI=1;
	/** Only download downloads in 3G **/
	public static final int CONSTRAINT_3G=2;
	/** Only download downloads in 4G **/
	public static final int CONSTRAINT_4G=CONSTRAINT_WIFI<<2;
	/** Allow downloads on all connections (Except if none) 
	 * There is no constraint, but the download will be delayed if no connection is detected
	 */
	public static final int CONSTRAINT_ALLOW_ALL=CONSTRAINT_WIFI<<3;
	
	/**
	 * Checks device state regarding the specified constraints 
	 * @param constraints the constraints to match
	 * @return true if the constraints are matched, false otherwise
	 */
	static boolean meetsConstraints(int constraints) 
	{
		int currentState;
		HSSConnectionManager connectionManager = HSSConnectionManager.getInstance();
		currentState = connectionManager.detectBearer();
		// CONSTRAINT_NONE and CONSTRAINT_ALLOW_ALL only need some connection; any bearer other
		// than off passes.
		if (constraints==CONSTRAINT_NONE || constraints==CONSTRAINT_ALLOW_ALL) {
			HSSLog.d("HSSDownloadManager", "allow all or none constraints, so met");
			return currentState != HSSConnectionManager.CODE_CONNECTION_OFF;
		}
		
		HSSLog.d("HSSDownloadManager", "check constraints, bearer is "+currentState+" and constraints "+constraints);
		// Other values are bit flags tested against the current bearer: CONSTRAINT_WIFI is 1,
		// CONSTRAINT_3G is 2, CONSTRAINT_4G is 1<<2 = 4, so 5 allows wifi and LTE.
		switch (currentState) {
		case HSSConnectionManager.CODE_CONNECTION_WIFI:
			return (constraints & HSSConstraintsChecker.CONSTRAINT_WIFI) != 0;
		case HSSConnectionManager.CODE_CONNECTION_3G:
		// CDMA is treated as 3G.
		case HSSConnectionManager.CODE_CONNECTION_CDMA:
			return (constraints & HSSConstraintsChecker.CONSTRAINT_3G) != 0;
		case HSSConnectionManager.CODE_CONNECTION_LTE:
			return (constraints & HSSConstraintsChecker.CONSTRAINT_4G) != 0;
			
		// EDGE, GPRS, WiMAX, ethernet, Bluetooth, other and off never meet a flag constraint.
		default:
			break;
		}
		
		return false;
	}
}
