/*
 * Declares one callback that receives an integer status and an untyped data object.
 */
package com.cytavex.hss;

interface LibraryStatusListener
{
	void onLibraryStatusChanged(int status, Object data);
}
