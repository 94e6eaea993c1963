/*
 * Forwards each public call to a static native method, passing the integer handle given at
 * construction so the native side knows which client context to act on. The handle is the only
 * state this class holds, and no method but release checks it. Release frees the native context
 * and sets the handle to 0, so later calls pass 0. The StringBuffer parameters are mutable, so
 * native code can write results into them.
 */
package com.cytavex.drm;

/**
 *
 * This class wraps the MS DRM client, calling a JNI bridge.
 *
 */

public class MSDrmWrapper {

    // native handler on MS DRM client
    private int handle = 0;

    /**
     * The value is stored as given; 0 means there is no native context for release to free.
     */
    public MSDrmWrapper(int nativeHandle) {
        handle = nativeHandle;
    }


    public int installLicense(byte[] challenge, StringBuffer sm_url) {

        return install_license(handle, challenge, sm_url);
    }

    public int install_license_ack(byte[] response) {

        return install_license_ack(handle, response);
    }

    public int checkRights(Constraints constraints) {

        return check_rights(handle, constraints);
    }

    public int open(String signature) {

        return open_file(handle, signature);
    }

    /**
     * Overloading picks the native call by argument type: a byte array goes to open_header and a
     * String to open_file.
     */
    public int open(byte[] header) {

        return open_header(handle, header);
    }

    public int generateChallenge(byte[] bytes, StringBuffer lurl, StringBuffer post, StringBuffer covenant) {

        return generate_challenge(handle, bytes, lurl, post, covenant);
    }

    /**
     * Unlike release, close leaves the handle set, so the wrapper can still be released
     * afterwards.
     */
    public void close() {

        close(handle);
    }


    public void release() {

        // Skipping the native call when the handle is 0 means calling release twice frees the
        // context only once.
        if (0 != handle) {

            release_context(handle);
        }

        handle = 0;
    }

    public String getKID() {
        return get_kid(handle);
    }

    public int deleteLicenses(String contentId) {

        return delete_licenses(handle, contentId);
    }

    public String getClientInfo() {

        return get_client_info(handle);
    }

    /**
     * DRM specific native methods.
     */

    private static native int install_license(int handle, byte[] challenge, StringBuffer lurl);

    private static native int install_license_ack(int handle, byte[] response);

    private static native int check_rights(int handle, Constraints constraints);

    private static native int delete_licenses(int handle, String contentId);

    private static native int generate_challenge(int handle, byte[] bytes, StringBuffer lurl, StringBuffer post, StringBuffer covenant);

    private static native int open_file(int handle, String filepath);

    private static native int open_header(int handle, byte[] header);

    private static native void close(int handle);

    private static native void release_context(int handle);

    private static native String get_kid(int handle);

    private static native String get_client_info(int handle);

}
