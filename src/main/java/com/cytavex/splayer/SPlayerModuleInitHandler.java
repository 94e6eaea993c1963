package com.cytavex.splayer;

/**
 * Decides which DRM module the SDRM player opens, and feeds it.
 */
public interface SPlayerModuleInitHandler {
	Object getSpecificData(int nameBuffer, int arrayBuffer, int arrayBufferSize);
	int initModule(int moduleId, byte[] data, int[] out);
	int closeModule(int moduleId, int context);
	/**
	 * Gets the module ids on offer; returns the id of the one to open.
	 */
	int getPreferedModule(int[] modules);
	int canProceedWithModule(int moduleId);
}
