package com.cytavex.hss.handlers;

import com.cytavex.hss.data.SecurityEvent;

/**
 * Implemented by the application to receive security events (root, data corruption, refusal).
 */
public interface HSSSecurityHandler {
	void securityEventReceived(SecurityEvent event, String message);
}
