package com.cytavex.hss;

/**
 * A task told whether an operation succeeded.
 */
interface BooleanRunnable {
	/**
	 * ok is true only when the operation succeeded.
	 */
	void run(boolean ok);
}
