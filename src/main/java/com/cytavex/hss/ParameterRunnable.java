package com.cytavex.hss;

/**
 * A task taking one argument.
 */
interface ParameterRunnable {
	/**
	 * Callers cast the parameter themselves. Licence callbacks expect an Object[] of {response,
	 * Request}.
	 */
	void run(Object parameter);
}
