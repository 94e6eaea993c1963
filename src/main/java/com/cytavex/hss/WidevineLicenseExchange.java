/*
 * Obtains an offline Widevine license, or first provisions the device, for one download through
 * Android's MediaDrm. run either fails the download when given a non-null cancel parameter, or
 * opens a DRM session and builds a key request from the challenge bytes. That request is offered
 * to HSSAgent.sendLicenseRequest or sent through the manager's requestManager. The result callback
 * installs the license, waits briefly for key-status updates to check key IDs against the
 * challenge, then stores rights and the offline license and resumes the download with
 * manager.processDownload. A provisioning reply is installed instead. Failures become
 * HSSDownloadError values for manager.failDownload, and each handled response releases the
 * MediaDrm.
 */
package com.cytavex.hss;

import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.os.Build;

import com.cytavex.hss.downloads.HSSDownloadError;
import com.cytavex.tools.requests.Request;
import com.cytavex.tools.security.utils.Base64;

import java.util.HashMap;

final class WidevineLicenseExchange implements ParameterRunnable {
    final HSSDownloadManager manager;
    final HSSDownload download;
    /**
     * Init data for getKeyRequest. It is also searched for the license's key IDs and saved with
     * the resulting license.
     */
    final byte[]   challenge;

    WidevineLicenseExchange(final HSSDownloadManager manager, final HSSDownload download, final byte[] challenge) {
        this.manager = manager;
        this.download = download;
        this.challenge = challenge;
    }

    @Override
    public final void run(final Object parameter) {
        try {
            // A non-null parameter cancels the exchange before any DRM session exists. The
            // download fails with code 20, and the parameter's text is recorded as
            // nserror_description.
            if (parameter != null) {
                HSSDownloadError error = new HSSDownloadError(20, "license retrieval canceled in onDownloadLicenseChallengeReady");
                error.addString("drm", "widevine");

                if (download.getWidevineLicenseUrl() != null) {
                    error.addString("url", download.getWidevineLicenseUrl());
                } else if (download.getLicenseUrl() != null) {
                    error.addString("url", download.getLicenseUrl());
                }

                if (download.getWidevineCustomData() != null) {
                    error.addString("drm_custom_data", download.getWidevineCustomData());
                } else if (download.getLicenseCustomData() != null) {
                        error.addString("drm_custom_data", download.getLicenseCustomData());
                    }

                error.addString("nserror_description", parameter.toString());
                manager.failDownload(download, HSSDownload.FAILED_LICENSE, error);
                return;
            }

            // A fresh MediaDrm is created for each run. It is released inside result, or by no one
            // if an exception reaches the outer catch.
            MediaDrm drm = WidevineDrm.getInstance().createMediaDrm();
            final KeyStatusListener keyStatusListener;
            HSSLog.debug("HSSDownloadManager", "widevine_deviceModel: " + Build.MODEL);

            // setOnKeyStatusChangeListener needs API 23. Below that the listener stays null and
            // the key-ID check in result is skipped.
            if (Build.VERSION.SDK_INT >= 23) {
                HSSLog.debug("HSSDownloadManager", "widevine: setOnKeyStatusChangeListener");
                keyStatusListener = new KeyStatusListener(download);
                drm.setOnKeyStatusChangeListener(keyStatusListener, manager.keyStatusHandler);
            } else
                keyStatusListener = null;

            byte[] challengeData;
            boolean shouldProvision = false;
            String url = null;
            byte[] widevine_session = null;

            try {
                // An offline key type requests a persistable license. The returned request data
                // becomes the body sent to the license server.
                widevine_session = drm.openSession();
                challengeData = drm.getKeyRequest(widevine_session, challenge, "video/avc",
                                                  MediaDrm.KEY_TYPE_OFFLINE, null).getData();
                url = download.getWidevineLicenseUrl();

                if (url == null) {
                    url = download.getLicenseUrl();
                }
            } catch (NotProvisionedException e) {
                HSSLog.error("HSSDownloadManager", "widevine: must provision device");
                MediaDrm.ProvisionRequest request = drm.getProvisionRequest();
                shouldProvision = true;
                challengeData = "".getBytes();
                url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());

            }

            // Final copy captured by result, which uses it both to pick the license or
            // provisioning branch and to close the session.
            final byte[] capturedSession = widevine_session;
            HashMap<String, String> licenseHeaders = new HashMap<>();

            if (download.getCustomHTTPHeaders() != null) {
                licenseHeaders.putAll(download.getCustomHTTPHeaders());
            }

            if (download.getUserAgent() != null) {
                licenseHeaders.put("User-Agent", download.getUserAgent());
            }

            // A provisioning request carries its data in the URL and uses a form content type. A
            // license request posts raw bytes.
            if (shouldProvision) {
                licenseHeaders.put("Content-Type", "application/x-www-form-urlencoded");
            } else {
                licenseHeaders.put("Content-Type", "application/octet-stream");
            }

            // Only the Widevine-specific custom data is sent as a header. The generic custom data
            // appears only in error reports.
            if (download.getWidevineCustomData() != null) {
                licenseHeaders.put("customdata", download.getWidevineCustomData());
            }

            ParameterRunnable result;

            result = new ParameterRunnable() {
                @Override
                public final void run(final Object parameter) {
                    final Object[] array = (Object[]) parameter;
                    final byte[] response = (byte[]) array[0];
                    final Request request = (Request) array[1];

                    // Same acceptance rule as the status check: a non-null response, and a status
                    // below 400 when a Request is present.
                    if ((response != null) && ((request == null) || (request.getStatusCode() < 400))) {
                        try {
                            if (capturedSession != null) {
                                HSSLog.debug("HSSDownloadManager", "got license for download " + download.getId() + " with widevine session: " + Base64.encodeBytes(capturedSession));
                                // provideKeyResponse returns the key set ID of the offline
                                // license, used below as license_id. The logging that follows
                                // swallows its own exceptions, for example from encoding a null
                                // ID.
                                final byte[] license_id = drm.provideKeyResponse(capturedSession, response);

                                try {
                                    HSSLog.debug("HSSDownloadManager", "result of widevine provideKeyResponse: "
                                                  + Base64.encodeBytes(license_id) + " for download " + download.getId());
                                }
                                catch (Exception e) {}

                                if (Build.VERSION.SDK_INT >= 23) {
                                    if (keyStatusListener != null) {
                                        // Waits up to 10000 ms on the listener's monitor unless
                                        // keysUpdated is already true. The wait ends early only if
                                        // something notifies on that object, and any interruption
                                        // is ignored.
                                        synchronized (keyStatusListener) {
                                            if (keyStatusListener.keysUpdated == false) {
                                                try {
                                                    keyStatusListener.wait(10000);
                                                }
                                                catch (Exception e) {}
                                            }
                                        }

                                        // match becomes true if any listener key ID occurs in
                                        // challenge. For example, kids {A, B} with only B present
                                        // in the PSSH gives a match. An empty kids list leaves
                                        // match false and fails the download with code 21.
                                        boolean match = false;

                                        // the license must hold at least one key id that appears in the PSSH data
                                        for (final byte[] kid : keyStatusListener.kids) {
                                            final int kidIndex = HSSDownloadManager.indexOfKid(challenge, kid);

                                            if (kidIndex != -1) {
                                                HSSLog.debug("HSSDownloadManager", "widevine: found kid in license inside PSSH");
                                                match = true;
                                            }
                                        }

                                        if (!match) {
                                            if (download.licenseCompletionHandler != null) {
                                                download.licenseCompletionHandler.run(false);
                                                download.licenseCompletionHandler = null;
                                            }

                                            // This branch closes the session and releases the
                                            // MediaDrm itself, because its return skips the shared
                                            // cleanup at the end of result.
                                            HSSDownloadError error = new HSSDownloadError(21, "received widevine license is for a different content");
                                            error.addString("drm", "widevine");

                                            if (download.getWidevineLicenseUrl() != null) {
                                                error.addString("url", download.getWidevineLicenseUrl());
                                            } else if (download.getLicenseUrl() != null) {
                                                error.addString("url", download.getLicenseUrl());
                                            }

                                            if (download.getWidevineCustomData() != null) {
                                                error.addString("drm_custom_data", download.getWidevineCustomData());
                                            } else if (download.getLicenseCustomData() != null) {
                                                error.addString("drm_custom_data", download.getLicenseCustomData());
                                            }

                                            error.addPayload(response);
                                            error.addRequest(request);
                                            manager.failDownload(download, HSSDownload.FAILED_LICENSE, error);

                                            if (capturedSession != null) {
                                                try {
                                                    HSSLog.debug("HSSDownloadManager", "close widevine session for download " + download.getId());
                                                    drm.closeSession(capturedSession);
                                                }
                                                catch (Exception e) {}
                                            }

                                            WidevineDrm.getInstance();
                                            WidevineDrm.releaseDrm(drm);
                                            return;
                                        }
                                    }
                                }

                                // queryKeyStatus returns string values, and a missing key reads as
                                // null. Each check below treats null as absent.
                                HashMap<String, String> infos = drm.queryKeyStatus(capturedSession);
                                String playback_duration_remaining = infos.get("PlaybackDurationRemaining");
                                String play_allowed = infos.get("PlayAllowed");
                                String renew_allowed = infos.get("RenewAllowed");
                                String lic_duration_remaining = infos.get("LicenseDurationRemaining");
                                String lic_type = infos.get("LicenseType");
                                String persist_allowed = infos.get("PersistAllowed");
                                String renew_server_url = infos.get("RenewalServerUrl");

                                // The license is accepted only with a non-null key set ID and with
                                // both PlayAllowed and PersistAllowed equal to "true", ignoring
                                // case. Anything else fails the download with code 12.
                                if (license_id != null
                                    && play_allowed != null && play_allowed.equalsIgnoreCase("true")
                                    && persist_allowed != null && persist_allowed.equalsIgnoreCase("true")) {
                                    long licenseEndRemaining = -1;

                                    // A NumberFormatException from either parse below escapes to
                                    // the catch block and fails the download with code 12.
                                    if (playback_duration_remaining != null) {
                                        // parsed only to reject a malformed value; the remaining play time is not stored
                                        Long.parseLong(playback_duration_remaining);
                                    }

                                    if (lic_duration_remaining != null) {
                                        // The remaining time is treated as seconds and turned into
                                        // an absolute millisecond time: 86400 gives now plus 86
                                        // 400 000 ms. Zero, negative values and Long.MAX_VALUE all
                                        // become -1, meaning no end time.
                                        licenseEndRemaining = Long.parseLong(lic_duration_remaining);

                                        if (licenseEndRemaining < 0 || licenseEndRemaining == Long.MAX_VALUE)
                                            licenseEndRemaining = -1;
                                    }

                                    final HSSDownloadRights rights;
                                    // The rights record an absolute license end, or -1, the Base64
                                    // key set ID, and whether a playback duration was reported.
                                    rights = new HSSDownloadRights(-1,
                                                                   -1,
                                                                   (licenseEndRemaining <= 0) ? -1 : ((licenseEndRemaining * 1000) + System.currentTimeMillis()),
                                                                   Base64.encodeBytes(license_id), (playback_duration_remaining != null));
                                    download.setRights(rights);
                                    HSSLog.debug("HSSDownloadManager", "widevine license retrieved:\n" + rights.toString());
                                    manager.updateRights();
                                    // savePssh stores the challenge with the key set ID and the
                                    // same expiry computed for the rights.
                                    WidevineOfflineManager.savePssh(challenge, license_id, (licenseEndRemaining > 0) ? (licenseEndRemaining * 1000) + System.currentTimeMillis() : -1);
                                    download.setInstalledProtectionType(5);
                                    download.setProperty(8192L);
                                    download.clearCurrent(64L);

                                    if (download.licenseCompletionHandler != null) {
                                        // An exception from the handler is logged and swallowed,
                                        // so the handler is still cleared and processDownload
                                        // still runs.
                                        try {
                                            download.licenseCompletionHandler.run(true);
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                            HSSLog.error("HSSDownloadManager", "exception in download.licenseCompletionHandler: " + e.getMessage());
                                        }

                                        download.licenseCompletionHandler = null;
                                    }

                                    manager.processDownload(download);
                                } else {
                                        HSSLog.warning("HSSDownloadManager", "invalid widevine license retrieved");
                                        if (download.licenseCompletionHandler != null) {
                                            download.licenseCompletionHandler.run(false);
                                            download.licenseCompletionHandler = null;
                                        }
                                        HSSDownloadError error = new HSSDownloadError(12, "license is not valid or not persistent");
                                        error.addString("drm", "widevine");

                                        if (download.getWidevineLicenseUrl() != null) {
                                            error.addString("url", download.getWidevineLicenseUrl());
                                        } else if (download.getLicenseUrl() != null) {
                                            error.addString("url", download.getLicenseUrl());
                                        }

                                        if (download.getWidevineCustomData() != null) {
                                            error.addString("drm_custom_data", download.getWidevineCustomData());
                                        } else if (download.getLicenseCustomData() != null) {
                                            error.addString("drm_custom_data", download.getLicenseCustomData());
                                        }

                                        error.addPayload(response);
                                        error.addRequest(request);
                                        manager.failDownload(download, HSSDownload.FAILED_LICENSE, error);
                                    }
                            } else {
                                // This branch is reached when capturedSession is null, meaning the
                                // response answers a provisioning request. It releases the
                                // MediaDrm and returns, skipping the shared cleanup; there is no
                                // session to close here.
                                HSSLog.debug("HSSDownloadManager", "widevine, received provision response");
                                drm.provideProvisionResponse(response);
                                WidevineDrm.getInstance();
                                WidevineDrm.releaseDrm(drm);
                                download.clearCurrent(64L);
                                manager.processDownload(download);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            HSSLog.error("HSSDownloadManager", "invalid widevine license received for download " + download.getId());

                            try {
                                HSSLog.error("HSSDownloadManager", "received license was: " + new String(response));
                            } catch (Exception ee) {
                                HSSLog.error("HSSDownloadManager", "received license was (base64 encoded): " + Base64.encodeBytes(response));
                            }

                            BooleanRunnable licenseCompletionHandler = download.licenseCompletionHandler;

                            if (licenseCompletionHandler != null) {
                                licenseCompletionHandler.run(false);
                                download.licenseCompletionHandler = null;
                            }
                            HSSDownloadError error = new HSSDownloadError(12, "an exception occurred: " + e.getMessage());
                            error.addString("drm", "widevine");

                            if (download.getWidevineLicenseUrl() != null) {
                                error.addString("url", download.getWidevineLicenseUrl());
                            } else if (download.getLicenseUrl() != null) {
                                error.addString("url", download.getLicenseUrl());
                            }

                            if (download.getWidevineCustomData() != null) {
                                error.addString("drm_custom_data", download.getWidevineCustomData());
                            } else if (download.getLicenseCustomData() != null) {
                                error.addString("drm_custom_data", download.getLicenseCustomData());
                            }

                            error.addString("nserror_description", e.getMessage());
                            error.addPayload(response);
                            error.addRequest(request);
                            manager.failDownload(download, HSSDownload.FAILED_LICENSE, error);
                        }
                    } else {
                        String error_name;

                        // The request name is the method passed to addRequest: "license" or
                        // "provision". Any name other than "license" is reported as provisioning,
                        // with code 15 instead of 20.
                        if (request.getName().equals("license") == true) {
                            error_name = "license";
                        } else {
                            error_name = "provisioning";
                        }

                        HSSLog.error("HSSDownloadManager", "no response or error when retrieving a widevine " + error_name + " for download " + download.getId());

                        BooleanRunnable licenseCompletionHandler = download.licenseCompletionHandler;

                        if (licenseCompletionHandler != null) {
                            licenseCompletionHandler.run(false);
                            download.licenseCompletionHandler = null;
                        }
                        HSSDownloadError error = new HSSDownloadError((error_name.equals("provisioning") ? 15 : 20));
                        error.addString("drm", "widevine");

                        if (download.getWidevineLicenseUrl() != null) {
                            error.addString("url", download.getWidevineLicenseUrl());
                        } else if (download.getLicenseUrl() != null) {
                            error.addString("url", download.getLicenseUrl());
                        }

                        if (download.getWidevineCustomData() != null) {
                            error.addString("drm_custom_data", download.getWidevineCustomData());
                        } else if (download.getLicenseCustomData() != null) {
                            error.addString("drm_custom_data", download.getLicenseCustomData());
                        }

                        error.addPayload(response);
                        error.addRequest(request);
                        manager.failDownload(download, HSSDownload.FAILED_LICENSE, error);
                    }

                    // Shared cleanup for the success, invalid-license, exception and no-response
                    // paths. The early returns in the mismatch and provisioning branches do their
                    // own release.
                    if (capturedSession != null) {
                        try {
                            HSSLog.debug("HSSDownloadManager", "close widevine session for download " + download.getId());
                            drm.closeSession(capturedSession);
                        } catch (Exception e) {}
                    }

                    WidevineDrm.getInstance();
                    WidevineDrm.releaseDrm(drm);
                }
            };

            // responses handed back by the application are processed on a separate thread
            ParameterRunnable threadResult = new ParameterRunnable() {
                @Override
                public final void run(final Object parameter) {
                    // array[1] is left null, so the status check is skipped for responses supplied
                    // by the application. The new thread keeps the caller from blocking during the
                    // key-status wait of up to 10 s.
                    final Object[] array = new Object[2];
                    array[0] = parameter;
                    new Thread() {
                        @Override
                        public final void run() {
                            result.run(array);
                        }
                    }.start();
                }
            };

            // With no session, the request is never offered to the application, and the || sends
            // it straight through requestManager. Otherwise mode 1 marks provisioning and mode 2 a
            // license request, and a true return means the SDK must send it.
            if ((widevine_session == null) ||
                HSSAgent.sendLicenseRequest(shouldProvision ? 1 : 2,
                                            challengeData,
                                            null,
                                            download.getMainUrl(),
                                            url,
                                            licenseHeaders,
                                            threadResult))
            {
                // Unlike the PlayReady flow, this request carries result as its callback.
                HSSDownloadRequest hssRequest = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypeLicense, download, result);
                String method;
                int    resultType = 1;
                byte[] header = challengeData;

                if (shouldProvision) {
                    method = "provision";
                } else {
                    method = "license";
                }

                HSSLog.debug("HSSDownloadManager", "launch widevine request ourselves to url: " + url
                             + ", with data size " + (header != null ? header.length : "null"));
                synchronized (manager.pendingRequests) {
                    // method becomes the request's name, which result reads back to tell a license
                    // failure from a provisioning failure.
                    final int reqID = manager.requestManager.addRequest(method, url, resultType, header, 0, licenseHeaders);
                    manager.pendingRequests.put(reqID, hssRequest);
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
            HSSDownloadError error = new HSSDownloadError(11, "could not generate challenge: " + e.getMessage());
            error.addString("drm", "widevine");

            if (download.getWidevineLicenseUrl() != null) {
                error.addString("url", download.getWidevineLicenseUrl());
            } else if (download.getLicenseUrl() != null) {
                error.addString("url", download.getLicenseUrl());
            }

            if (download.getWidevineCustomData() != null) {
                error.addString("drm_custom_data", download.getWidevineCustomData());
            } else if (download.getLicenseCustomData() != null) {
                error.addString("drm_custom_data", download.getLicenseCustomData());
            }

            error.addString("nserror_description", e.getMessage());
            manager.failDownload(download, HSSDownload.FAILED_LICENSE, error);
        }
    }
}
