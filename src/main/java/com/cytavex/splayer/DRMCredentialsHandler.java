package com.cytavex.splayer;

/**
 * Stores the DRM data of the native SDRM context and gives it the secure time.
 */
public interface DRMCredentialsHandler {
	/**
	 * Data is kept per resource name, as passed to saveData.
	 */
	byte[] getData(String resource);
	long getTime();
	void saveData(String resource, byte[] data);
}
