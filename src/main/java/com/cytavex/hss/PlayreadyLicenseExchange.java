/*
 * Requests a PlayReady license for one download. run either fails the download when it is given a
 * non-null cancel parameter, or builds a license challenge from the stored DRM header and offers
 * it, with SOAP headers and a chosen license URL, to HSSAgent.sendLicenseRequest. When that call
 * returns true the request is queued on the manager's requestManager and recorded in
 * pendingRequests. Otherwise the application is expected to deliver the response through
 * threadResult. The inner result callback passes a usable response to
 * manager.processPlayreadyLicense and reports failures as an HSSDownloadError through
 * manager.failDownload with FAILED_LICENSE.
 */
package com.cytavex.hss;

import com.cytavex.hss.downloads.HSSDownloadError;
import com.cytavex.tools.requests.Request;
import com.cytavex.tools.security.utils.Base64;

import java.util.HashMap;

/**
 * run is called with null to go ahead with the license request, or with any non-null value to
 * treat the challenge as cancelled.
 */
final class PlayreadyLicenseExchange implements ParameterRunnable {
    final HSSDownloadManager manager;
    final byte[] header;
    final HSSDownload download;
    /**
     * Same array reference as header. It may be null: run only logs a warning and still passes it
     * to generateChallenge.
     */
    private        byte[] drmHeader;

    PlayreadyLicenseExchange(final HSSDownloadManager manager, final byte[] array, final HSSDownload download) {
        this.manager = manager;
        this.header = array;
        this.download = download;
        drmHeader = header;
    }

    @Override
    public final void run(final Object parameter) {
        // A non-null parameter means the challenge was cancelled. The download fails with code 20,
        // recording the PlayReady-specific URL and custom data in preference to the generic ones.
        // No license completion handler is run on this path.
        if (parameter != null) {
            HSSDownloadError error = new HSSDownloadError(20, "license request canceled by onDownloadLicenseChallengeReady");

            if (download.getPlayreadyLicenseUrl() != null) {
                error.addString("url", download.getPlayreadyLicenseUrl());
            } else if (download.getLicenseUrl() != null) {
                error.addString("url", download.getLicenseUrl());
            }

            error.addString("drm", "playready");

            if (download.getPlayreadyCustomData() != null) {
                error.addString("drm_custom_data", download.getPlayreadyCustomData());
            } else if (download.getLicenseCustomData() != null) {
                error.addString("drm_custom_data", download.getLicenseCustomData());
            }

            manager.failDownload(download, HSSDownload.FAILED_LICENSE, error);
            return;
        }

        if (drmHeader != null) {
            HSSLog.debug("HSSDownloadManager", "retrieveLicense runnable, has drm data");
        } else {
            HSSLog.warning("HSSDownloadManager", "retrieveLicense runnable, no drm data available");
        }

        try {
            // generateChallenge writes into buf, and its text is used as the license URL only when
            // the download supplies none.
            final StringBuffer buf = new StringBuffer();
            String playreadyCustomData = null;

            // Empty strings are skipped here, so with PlayReady custom data "" and generic custom
            // data "abc" the challenge gets "abc". The bytes come from the platform default
            // charset.
            if ((download.getPlayreadyCustomData() != null) && (download.getPlayreadyCustomData().length() > 0))
                playreadyCustomData = download.getPlayreadyCustomData();
            else if ((download.getLicenseCustomData() != null) && (download.getLicenseCustomData().length() > 0))
                playreadyCustomData = download.getLicenseCustomData();

            final String challenge = LgyDRMHandler.getInstance().generateChallenge(drmHeader, (playreadyCustomData != null) ? playreadyCustomData.getBytes() : null, buf);
            final HashMap<String, String> licenseHeaders = new HashMap<>();
            // These two headers are put before the custom headers, so a custom header with the
            // same key replaces them. User-Agent is put afterwards, so it replaces any custom
            // User-Agent.
            licenseHeaders.put("Content-Type" , "text/xml; charset=utf-8");
            licenseHeaders.put("SOAPAction", "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");

            if (download.getCustomHTTPHeaders() != null) {
                licenseHeaders.putAll(download.getCustomHTTPHeaders());
            }

            if (download.getUserAgent() != null) {
                licenseHeaders.put("User-Agent", download.getUserAgent());
            }

            // URL priority is the PlayReady URL, then the generic license URL, then the buf text
            // from generateChallenge.
            String url = download.getPlayreadyLicenseUrl();

            if (url == null) {
                url = download.getLicenseUrl();
            }

            if (url == null) {
                url = buf.toString();
            }

            // Effectively final copy, because url is reassigned above and cannot be captured by
            // the anonymous class.
            final String finalLicenseUrl = url;

            ParameterRunnable result;

            result = new ParameterRunnable() {
                @Override
                public final void run(final Object parameter) {
                    HSSLog.info("HSSDownloadManager", "got PR response");
                    Object[] array = (Object[]) parameter;
                    byte[] response = (byte[]) array[0];
                    Request request = (Request) array[1];

                    // The response must be non-null. The status code is checked only when a
                    // Request accompanies it; responses routed through threadResult carry a null
                    // Request, so only the null check applies to them.
                    if (response != null && (request == null || request.getStatusCode() < 400)) {
                        try {
                            manager.processPlayreadyLicense(download, response, request);
                        } catch (Exception e) {
                            BooleanRunnable licenseCompletionHandler;
                            HSSLog.error("HSSDownloadManager", "exception in process PR license for download");
                            e.printStackTrace();
                            // Code 12 marks a response that arrived but could not be processed.
                            // The error keeps the URL, challenge, raw payload, request and
                            // exception message.
                            final HSSDownloadError error = new HSSDownloadError(12, "an exception occurred");

                            if (download.getPlayreadyLicenseUrl() != null) {
                                error.addString("url", download.getPlayreadyLicenseUrl());
                            } else if (download.getLicenseUrl() != null) {
                                error.addString("url", download.getLicenseUrl());
                            } else {
                                error.addString("url", finalLicenseUrl);
                            }
                            error.addString("drm_challenge", challenge);
                            error.addPayload(response);
                            error.addRequest(request);
                            error.addString("nserror_description", e.getMessage());
                            error.addString("drm", "playready");

                            if (download.getPlayreadyCustomData() != null) {
                                error.addString("drm_custom_data", download.getPlayreadyCustomData());
                            } else if (download.getLicenseCustomData() != null) {
                                error.addString("drm_custom_data", download.getLicenseCustomData());
                            }

                            // The handler is told false and then cleared, so a later path on this
                            // download does not call it again.
                            licenseCompletionHandler = download.licenseCompletionHandler;

                            if (licenseCompletionHandler != null) {
                                licenseCompletionHandler.run(false);
                                download.licenseCompletionHandler = null;
                            }
                            manager.failDownload(download, HSSDownload.FAILED_LICENSE, error);
                        }
                    } else {
                        if (download.licenseCompletionHandler != null) {
                            download.licenseCompletionHandler.run(false);
                            download.licenseCompletionHandler = null;
                        }
                        final HSSDownloadError error = new HSSDownloadError(20, "license request failed");

                        if (download.getPlayreadyLicenseUrl() != null) {
                            error.addString("url", download.getPlayreadyLicenseUrl());
                        } else if (download.getLicenseUrl() != null) {
                            error.addString("url", download.getLicenseUrl());
                        } else {
                            error.addString("url", finalLicenseUrl);
                        }
                        error.addString("drm_challenge", challenge);
                        error.addPayload(response);
                        error.addRequest(request);
                        error.addString("drm", "playready");

                        if (download.getPlayreadyCustomData() != null) {
                            error.addString("drm_custom_data", download.getPlayreadyCustomData());
                        } else if (download.getLicenseCustomData() != null) {
                            error.addString("drm_custom_data", download.getLicenseCustomData());
                        }

                        manager.failDownload(download, HSSDownload.FAILED_LICENSE, error);
                    }
                }
            };
            // The challenge is logged as generated, before any request is sent.
            HSSLog.debug("HSSDownloadManager", "challenge is: " + challenge);

            if (drmHeader == null)
                HSSLog.warning("HSSDownloadManager", "WMDRM header null");
            else
                HSSLog.debug("HSSDownloadManager", "WMDRM header: " + Base64.encodeBytes(drmHeader));

            // Wraps a response supplied by the application as [response, null] and runs result
            // synchronously on the calling thread.
            ParameterRunnable threadResult = new ParameterRunnable() {
                @Override
                public final void run(final Object parameter) {
                    final Object[] array = new Object[2];
                    array[0] = parameter;
                    result.run(array);
                }
            };

            // Mode 0 is passed for PlayReady. A true return means the request is not handled by
            // the application and is sent through requestManager below.
            if (HSSAgent.sendLicenseRequest(0,
                                            challenge.getBytes(),
                                            null,
                                            download.getMainUrl(),
                                            url,
                                            licenseHeaders,
                                            threadResult))
            {
                // The download request is registered without a result callback.
                final HSSDownloadRequest hssRequest = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypeLicense, download, null);

                // Holding the pendingRequests lock across addRequest and put means no other code
                // synchronizing on that map can see the new ID before its entry is stored.
                synchronized (manager.pendingRequests) {
                    final int reqID = manager.requestManager.addRequest("license", url, 1, challenge.getBytes(), 0, licenseHeaders);
                    manager.pendingRequests.put(reqID, hssRequest);
                    HSSLog.debug("HSSDownloadManager", "launchLicenseForDownload " + download.getId() + ", license sent with request ID " + reqID);
                }
            } else {
                HSSLog.debug("HSSDownloadManager", "license request handled by the application");
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (download.licenseCompletionHandler != null) {
                download.licenseCompletionHandler.run(false);
                download.licenseCompletionHandler = null;
            }
            HSSDownloadError error = new HSSDownloadError(11, "could not generate challenge");

            if (download.getPlayreadyLicenseUrl() != null) {
                error.addString("url", download.getPlayreadyLicenseUrl());
            } else if (download.getLicenseUrl() != null) {
                error.addString("url", download.getLicenseUrl());
            }
            error.addString("nserror_description", e.getMessage());
            error.addString("drm", "playready");

            if (download.getPlayreadyCustomData() != null) {
                error.addString("drm_custom_data", download.getPlayreadyCustomData());
            } else if (download.getLicenseCustomData() != null) {
                error.addString("drm_custom_data", download.getLicenseCustomData());
            }

            manager.failDownload(download, HSSDownload.FAILED_LICENSE, error);
        }
    }
}
