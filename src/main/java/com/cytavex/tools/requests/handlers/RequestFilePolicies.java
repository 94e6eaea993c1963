package com.cytavex.tools.requests.handlers;

/**
 * What a request does with an existing target file: overwrite it or resume after its end.
 */
public enum RequestFilePolicies {
	/**
	 * OVERRIDE discards the file's content; RESUME keeps it and continues after it.
	 */
	OVERRIDE, RESUME
}
