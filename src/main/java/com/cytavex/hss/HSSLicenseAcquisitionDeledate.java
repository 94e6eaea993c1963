package com.cytavex.hss;

import java.util.Map;

/**
 * Lets the application send licence requests itself. Returning true means the application sends
 * the request and answers later through HSSAgent.processLicenseResponse(requestId, response).
 */
public interface HSSLicenseAcquisitionDeledate {
	/**
	 * @param drmAgent 0 PlayReady, 1 Widevine provisioning, 2 Widevine licence
	 */
	boolean onHSSShouldSendLicenseRequest(int requestId, int drmAgent, byte[] challenge, byte[] assetPrivateData,
			String contentUrl, String licenseUrl, Map<String, String> headers);
}
