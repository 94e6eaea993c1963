package com.cytavex.hss;

/**
 * Listener registered for the data store calls of HSSServiceManager.
 */
public interface HSSServiceDataListener {
}
