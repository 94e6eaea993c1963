package com.cytavex.hss.xml;

/**
 * Marks the handlers of the HSS XML responses.
 */
public interface DTD {
}
