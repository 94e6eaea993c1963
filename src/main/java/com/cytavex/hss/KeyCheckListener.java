/*
 * Declares callbacks that report, with an error flag, when fingerprint and server public key steps
 * complete.
 */
package com.cytavex.hss;

interface KeyCheckListener
{
	public void onFingerprintCompleted(boolean error);
	public void onServerPublicKeyCompleted(boolean error);
}
