package com.cytavex.splayer;

/**
 * Gives the Verimatrix module its settings.
 */
public interface SPlayerVerimatrixHandler {
	long[] getDeviceIdentifier(long context);
	long[] getVCASSettings();
	/**
	 * True turns on the Verimatrix module's logging.
	 */
	boolean enableVMXLogs();
	long[] getVMXHandshake();
}
