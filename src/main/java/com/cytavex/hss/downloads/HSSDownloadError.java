package com.cytavex.hss.downloads;

import org.apache.http.Header;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.utils.JSONUtils;
import com.cytavex.tools.requests.Request;
import com.cytavex.tools.security.utils.Base64;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Represents an error that occurred during a download.
 * <p>
 * According to the type, various additional values can be accessed, in the {@link HSSDownloadError#extra} object, or through the {@link HSSDownloadError#infos} map.
 */
public class HSSDownloadError implements Serializable {

    /**
     * Key to access extra information about download step where error occurred.
     */
    public static final String HSS_DOWNLOAD_ERROR_EXTRA_STEP = "step";

    /**
     * Keys written by addPayload. The length is the full payload size, even when the stored
     * payload is truncated.
     */
    public static final String HSS_DOWNLOAD_ERROR_EXTRA_PAYLOAD = "payload";
    public static final String HSS_DOWNLOAD_ERROR_EXTRA_PAYLOAD_IS_BASE64_ENCODED = "payload_b64";
    public static final String HSS_DOWNLOAD_ERROR_EXTRA_PAYLOAD_LENGTH = "payload_length";

    public static final String HSS_DOWNLOAD_ERROR_EXTRA_URL = "url";
    /**
     * Key to access extra information about redirected url.
     */
    public static final String HSS_DOWNLOAD_ERROR_EXTRA_REDIRECTED_URL = "redirected_url";
    /**
     * Key to access extra information about http status code.
     */
    public static final String HSS_DOWNLOAD_ERROR_EXTRA_STATUS_CODE = "status_code";
    /**
     * Key to access a dictionary of request headers
     */
    public static final String HSS_DOWNLOAD_ERROR_EXTRA_REQUEST_HEADERS = "request_headers";
    /**
     * Key to access a dictionary of response headers
     */
    public static final String HSS_DOWNLOAD_ERROR_EXTRA_RESPONSE_HEADERS = "response_headers";
    /**
     * Key to access the nsurl error domain
     */
    public static final String HSS_DOWNLOAD_ERROR_EXTRA_NSERROR_DOMAIN = "nserror_domain";
    /**
     * Key to access the nsurl error code
     */
    public static final String HSS_DOWNLOAD_ERROR_EXTRA_NSERROR_CODE = "nserror_code";
    /**
     * Key to access the nsurl error description
     */
    public static final String HSS_DOWNLOAD_ERROR_EXTRA_NSERROR_DESCRIPTION = "nserror_description";
    /**
     * A more detailed description of the error
     */
    public static final String HSS_DOWNLOAD_ERROR_EXTRA_DETAILS = "details";
    /**
     * Key to access a more detailed play code error
     */
    public static final String HSS_DOWNLOAD_ERROR_EXTRA_PLAYCODE_ERROR = "playcode";
    /**
     * Key to access the id of the download
     */
    public static final String HSS_DOWNLOAD_ERROR_EXTRA_DOWNLOAD_ID = "download_id";
    /**
     * Key to access the path of the directory in which the content was stored
     */
    public static final String HSS_DOWNLOAD_ERROR_EXTRA_FOLDER_PATH = "folder_path";
    /**
     * Key to access the path of the main file of the download
     */
    public static final String HSS_DOWNLOAD_ERROR_EXTRA_FILE_PATH = "file_path";
    /**
     * Key to access the amount of free space available on the device.
     */
    public static final String HSS_DOWNLOAD_ERROR_EXTRA_AVAILABLE_SPACE = "available_space";

    /**
     * The original url of the content.
     */
    public static final String HSS_DOWNLOAD_ERROR_EXTRA_CONTENT_URL = "content_url";

    /**
     * The Drm used with this content as a String ("playready", "widevine", "fairplay", "marlin" etc...)
     */
    public static final String HSS_DOWNLOAD_ERROR_EXTRA_DRM = "drm";
    /**
     * The raw challenge produced by the license request
     */
    public static final String HSS_DOWNLOAD_ERROR_EXTRA_DRM_CHALLENGE = "drm_challenge";
    /**
     * The drm custom data of the content
     */
    public static final String HSS_DOWNLOAD_ERROR_EXTRA_DRM_CUSTOM_DATA = "drm_custom_data";

    /**
     * Data corrupted
     */
    public static final int HSS_DOWNLOAD_ERROR_DATA_CORRUPTED = 0;
    /**
     * Network error
     */
    public static final int HSS_DOWNLOAD_ERROR_NETWORK = 1;
    /**
     * Memory error
     */
    public static final int HSS_DOWNLOAD_ERROR_MEMORY = 2;
    /**
     * Could not access file/directory to store download
     */
    public static final int HSS_DOWNLOAD_ERROR_FILE_ACCESS = 3;
    /**
     * File missing on file system
     */
    public static final int HSS_DOWNLOAD_ERROR_FILE_MISSING = 4;
    /**
     * Unknown error
     */
    public static final int HSS_DOWNLOAD_ERROR_OTHER = 5;
    /**
     * PlayCode error
     */
    public static final int HSS_DOWNLOAD_ERROR_PLAY_CODE = 6;

    /**
     * PlayMessage error
     */
    public static final int HSS_DOWNLOAD_ERROR_PLAY_MESSAGE = 7;

    /**
     * Wrong parameters
     */
    public static final int HSS_DOWNLOAD_ERROR_WRONG_PARAMETERS = 8;

    /**
     * Downloading a slice, the download failed
     */
    public static final int HSS_DOWNLOAD_ERROR_SLICE = 9;

    /**
     * Downloading main content, the download failed
     */
    public static final int HSS_DOWNLOAD_ERROR_MAIN = 10;

    /**
     * Necessary drm information was not found
     */
    public static final int HSS_DOWNLOAD_ERROR_DRM_INFO_NOT_FOUND = 11;

    /**
     * Error while installing the license
     */
    public static final int HSS_DOWNLOAD_ERROR_LICENSE_INSTALL_FAILED = 12;

    /**
     * License expired
     */
    public static final int HSS_DOWNLOAD_ERROR_LICENSE_EXPIRED = 13;

    /**
     * Error with the Drm Agent
     */
    public static final int HSS_DOWNLOAD_ERROR_DRM_AGENT = 14;

    /**
     * Error type 15.
     */
    public static final int HSS_DOWNLOAD_ERROR_DRM_CERTIFICATES = 15;

    /**
     * Error type 16.
     */
    public static final int HSS_DOWNLOAD_ERROR_FINGERPRINT = 16;

    /**
     * Error type 17.
     */
    public static final int HSS_DOWNLOAD_ERROR_PUBLIC_KEY_MISSING = 17;

    /**
     * Drm scheme not supported
     */
    public static final int HSS_DOWNLOAD_ERROR_DRM_NOT_SUPPORTED = 18;

    /**
     * Device blocked
     */
    public static final int HSS_DOWNLOAD_ERROR_DEVICE_BLOCKED = 19;

    /**
     * The license request failed
     */
    public static final int HSS_DOWNLOAD_ERROR_LICENSE_REQUEST_FAILED = 20;

    /**
     * Mismatch of drm key ids
     */
    public static final int HSS_DOWNLOAD_ERROR_DRM_KID_MISMATCH = 21;

    /**
     * Invalid license format
     */
    public static final int HSS_DOWNLOAD_ERROR_LICENSE_FORMAT_INVALID = 22;

    /**
     * Step value for a license step
     */
    public static final String HSS_DOWNLOAD_ERROR_STEP_LICENSE = "license";

    /**
     * Step value for a main file step.
     */
    public static final String HSS_DOWNLOAD_ERROR_STEP_MAIN = "mainFile";

    public static final String HSS_DOWNLOAD_ERROR_STEP_SLICE = "sliceFile";

    public static final String HSS_DOWNLOAD_ERROR_STEP_EXTRA_FILE = "extraFile";

    /**
     * Step value for a manifest step.
     */
    public static final String HSS_DOWNLOAD_ERROR_STEP_MANIFEST = "manifest";

    public static final String HSS_DOWNLOAD_ERROR_STEP_SEGMENTS = "segments";

    public static final String HSS_DOWNLOAD_ERROR_STEP_PLAY_TOKEN = "token";

    /**
     * Values for the drm extra key.
     */
    public static final String HSS_DOWNLOAD_ERROR_DRM_PLAYREADY = "playready";
    public static final String HSS_DOWNLOAD_ERROR_DRM_WIDEVINE = "widevine";
    public static final String HSS_DOWNLOAD_ERROR_DRM_FAIRPLAY = "fairplay";
    public static final String HSS_DOWNLOAD_ERROR_DRM_AES = "aes";
    public static final String HSS_DOWNLOAD_ERROR_DRM_MARLIN = "marlin";
    public static final String HSS_DOWNLOAD_ERROR_DRM_VERIMATRIX = "verimatrix";

    /**
     * Error type
     */
    public int type;

    /**
     * Error specific data. Depends on error type
     */
    public Object extra;

    /**
     * Data as Map used for output
     */
    public HashMap<String, Object> infos = new HashMap<String, Object>();

    /**
     * Changing this value makes previously serialized errors unreadable; every value put in infos
     * must also be serializable for the object to serialize.
     */
    private static final long serialVersionUID = 4160060971707578940L;

    public HSSDownloadError(int type) {
        this.type = type;
    }

    public HSSDownloadError(int type, Object extra) {
        this.type = type;
        this.extra = extra;

        // A String extra is also copied into infos under "details" so it appears in the JSON
        // output of toString; any other extra type stays only in the extra field.
        if (extra != null && extra instanceof String) {
            infos.put(HSS_DOWNLOAD_ERROR_EXTRA_DETAILS, (String) extra);
        }
    }

    /**
     * Adds the URL, and when they are present the redirect, status, response headers and error
     * message of the request. A null request leaves infos untouched, and values already under the
     * same keys are overwritten.
     */
    public void addRequest(Request request) {
        if (request == null)
            return;

        infos.put(HSS_DOWNLOAD_ERROR_EXTRA_URL, request.getUrl());

        // redirected url
        if (request.getRedirectedUrl() != null)
            infos.put(HSS_DOWNLOAD_ERROR_EXTRA_REDIRECTED_URL, request.getRedirectedUrl());

        // status
        if (request.getStatusCode() != 0)
            infos.put(HSS_DOWNLOAD_ERROR_EXTRA_STATUS_CODE, request.getStatusCode());

        // response headers
        if (request.getResponseHeaders() != null) {
            Header[] respH = request.getResponseHeaders();

            HashMap<String, Object> headers = new HashMap<String, Object>();

            // Headers are keyed by name, so when a name repeats, the last header with that name
            // wins.
            for (Header hdr : respH)
                headers.put(hdr.getName(), hdr.getValue());

            infos.put(HSS_DOWNLOAD_ERROR_EXTRA_RESPONSE_HEADERS, headers);
        }

        // The request error message is only stored when the request status is 3, and it is filed
        // under the nserror description key.
        if (request.getRequestStatus() == 3
                && request.getRequestErrorMessage() != null) {
            infos.put(HSS_DOWNLOAD_ERROR_EXTRA_NSERROR_DESCRIPTION, request.getRequestErrorMessage());
        }
    }

    public void addPayload(byte[] payload) {
        // A null payload is still recorded, as the "<nil>" marker with length 0 and no Base64
        // flag, so the three payload keys are present together whenever this method has been
        // called.
        if (payload == null) {
            infos.put(HSS_DOWNLOAD_ERROR_EXTRA_PAYLOAD, "<nil>");
            infos.put(HSS_DOWNLOAD_ERROR_EXTRA_PAYLOAD_IS_BASE64_ENCODED, false);
            infos.put(HSS_DOWNLOAD_ERROR_EXTRA_PAYLOAD_LENGTH, 0);
            return;
        }
        try {
            // Only the first maxPayloadSizeForStats bytes are kept, while the stored length is
            // always the full payload length, so a consumer can tell when the text was cut. With a
            // 10000-byte payload and a limit of 4096, 4096 bytes are stored and the length reads
            // 10000.
            String payloadStr = new String(payload, 0, Math.min(payload.length, HSSAgent.getInstance().getParams().maxPayloadSizeForStats));
            infos.put(HSS_DOWNLOAD_ERROR_EXTRA_PAYLOAD, payloadStr);
            infos.put(HSS_DOWNLOAD_ERROR_EXTRA_PAYLOAD_IS_BASE64_ENCODED, false);
            infos.put(HSS_DOWNLOAD_ERROR_EXTRA_PAYLOAD_LENGTH, payload.length);
        } catch (Exception e) {
            // Reached when building the String throws, for example when the limit is negative or
            // the agent parameters cannot be read. The same prefix is then stored as Base64 and
            // the flag is set to true, so readers must check the flag before treating the value as
            // raw text.
            String payloadStr = Base64.encodeBytes(payload, 0, Math.min(payload.length, HSSAgent.getInstance().getParams().maxPayloadSizeForStats));
            infos.put(HSS_DOWNLOAD_ERROR_EXTRA_PAYLOAD, payloadStr);
            infos.put(HSS_DOWNLOAD_ERROR_EXTRA_PAYLOAD_IS_BASE64_ENCODED, true);
            infos.put(HSS_DOWNLOAD_ERROR_EXTRA_PAYLOAD_LENGTH, payload.length);
        }
    }

    /**
     * A null value is stored as "<nil>", the same marker addPayload uses, so infos never holds a
     * null string from this method.
     */
    public void addString(String key, String value) {
        if (value == null)
            value = "<nil>";
        infos.put(key, value);
    }

    /**
     * The value is boxed as a Long, whereas addRequest stores the status code as an Integer.
     */
    public void addNumber(String key, long value) {
        infos.put(key, value);
    }

    @Override
    public String toString() {
        String typeStr = "";

        switch (type) {
            case HSSDownloadError.HSS_DOWNLOAD_ERROR_DATA_CORRUPTED:
                typeStr = "DATA_CORRUPTED";
                break;
            case HSSDownloadError.HSS_DOWNLOAD_ERROR_DEVICE_BLOCKED:
                typeStr = "DEVICE_BLOCKED";
                break;
            case HSSDownloadError.HSS_DOWNLOAD_ERROR_DRM_AGENT:
                typeStr = "DRM_AGENT";
                break;
            case HSSDownloadError.HSS_DOWNLOAD_ERROR_DRM_CERTIFICATES:
                typeStr = "DRM_CERTIFICATES";
                break;
            case HSSDownloadError.HSS_DOWNLOAD_ERROR_DRM_INFO_NOT_FOUND:
                typeStr = "DRM_INFO_NOT_FOUND";
                break;
            case HSSDownloadError.HSS_DOWNLOAD_ERROR_DRM_NOT_SUPPORTED:
                typeStr = "DRM_NOT_SUPPORTED";
                break;
            case HSSDownloadError.HSS_DOWNLOAD_ERROR_FILE_ACCESS:
                typeStr = "FILE_ACCESS";
                break;
            case HSSDownloadError.HSS_DOWNLOAD_ERROR_FILE_MISSING:
                typeStr = "FILE_MISSING";
                break;
            case HSSDownloadError.HSS_DOWNLOAD_ERROR_FINGERPRINT:
                typeStr = "FINGERPRINT";
                break;
            case HSSDownloadError.HSS_DOWNLOAD_ERROR_PUBLIC_KEY_MISSING:
                typeStr = "PUBLIC_KEY_MISSING";
                break;
            case HSSDownloadError.HSS_DOWNLOAD_ERROR_LICENSE_EXPIRED:
                typeStr = "LICENSE_EXPIRED";
                break;
            case HSSDownloadError.HSS_DOWNLOAD_ERROR_LICENSE_INSTALL_FAILED:
                typeStr = "LICENSE_INSTALL_FAILED";
                break;
            case HSSDownloadError.HSS_DOWNLOAD_ERROR_LICENSE_REQUEST_FAILED:
                typeStr = "LICENSE_REQUEST_FAILED";
                break;
            case HSSDownloadError.HSS_DOWNLOAD_ERROR_MAIN:
                typeStr = "MAIN";
                break;
            case HSSDownloadError.HSS_DOWNLOAD_ERROR_MEMORY:
                typeStr = "MEMORY";
                break;
            case HSSDownloadError.HSS_DOWNLOAD_ERROR_DRM_KID_MISMATCH:
                typeStr = "DRM_KID_MISMATCH";
                break;
            case HSSDownloadError.HSS_DOWNLOAD_ERROR_PLAY_CODE:
                typeStr = "PLAY_CODE";
                break;
            case HSSDownloadError.HSS_DOWNLOAD_ERROR_PLAY_MESSAGE:
                typeStr = "PLAY_MESSAGE";
                break;
            case HSSDownloadError.HSS_DOWNLOAD_ERROR_SLICE:
                typeStr = "SLICE";
                break;
            case HSSDownloadError.HSS_DOWNLOAD_ERROR_WRONG_PARAMETERS:
                // The printed name is WRONG_PARAMETER, singular, unlike the constant name.
                typeStr = "WRONG_PARAMETER";
                break;
            case HSSDownloadError.HSS_DOWNLOAD_ERROR_LICENSE_FORMAT_INVALID:
                typeStr = "LICENSE_FORMAT_INVALID";
                break;
            // Types without a case here, including OTHER (5) and any unknown value, are printed as
            // "OTHER". The numeric type is also printed after the name, so a new code can still be
            // identified.
            default:
                typeStr = "OTHER";
        }


        String infoStr = "";
        // If the infos map cannot be converted, the exception is swallowed and the info part of
        // the string stays empty, so toString never throws because of infos.
        try {
            infoStr = JSONUtils.mapToJson(infos).toString();
        } catch (Exception e) {
        }

        return "HSSDownloadError " + typeStr + "(" + type + ") - " + infoStr;
    }
}
