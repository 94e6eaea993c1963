/*
 * Singleton that lazily builds a standalone SDRM context through native libraries and runs license
 * challenges, license installs and rights checks on an MSDrmWrapper. Each DRM entry point locks
 * the instance, calls ensureAgentReady and gives up if no wrapper exists. ensureAgentReady loads
 * the native stack, creates a context keyed by a SHA-1 of the device id and registers this object
 * as its credentials handler. If creation fails, it wipes the stored DRM data and tries once more.
 * The native side calls back into getData, saveData and getTime for certificates and time.
 */
package com.cytavex.hss;

import android.content.Context;
import android.content.res.AssetManager;

import com.cytavex.drm.Constraints;
import com.cytavex.drm.MSDrmWrapper;
import com.cytavex.hss.exceptions.DeviceIdUnavailableException;
import com.cytavex.splayer.DRMCredentialsHandler;
import com.cytavex.splayer.LgySDRMPlayer;
import com.cytavex.tools.data.utils.FileUtils;
import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.CUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * PlayReady DRM handler, backed by a standalone SDRM context.
 */
class LgyDRMHandler extends AbstractHssMarker implements DRMCredentialsHandler {

    /**
     * Set once by init; getInstance returns null before that.
     */
    private static LgyDRMHandler instance;

    private Context context = null;

    private String cachedString = null;

    /**
     * The lgyhss native library is loaded at construction, before any native method of this class
     * can be called.
     */
    private LgyDRMHandler(Context context) {
        this.context = context;

        System.loadLibrary("lgyhss");

    }

    /**
     * Later calls are ignored. The drm directory is created up front for the native store, and a
     * failure to create it is swallowed.
     */
    public static void init(Context context) {
        if (instance != null)
            return;

        instance = new LgyDRMHandler(context);

        try {
            String path = context.getFilesDir().toString() + "/drm";
            File dir = new File(path);
            dir.mkdirs();
        } catch (Exception e) {

        }
    }

    /**
     * Handle returned by createStandaloneSDRMContext; 0 means no context has been created yet or
     * creation failed.
     */
    private int drmContext = 0;

    /**
     * Non-null only after the native DRM context was retrieved; every DRM operation checks it.
     */
    MSDrmWrapper drmWrapper = null;

    public final boolean ensureAgentReady() {
        synchronized (this) {
            HSSLog.d("LgyDRMHandler ", "ensureAgentReady start for handler " + this);
            // A non-zero context with a usable wrapper means setup has already finished, so later
            // calls return at once.
            if (drmContext != 0 && drmWrapper != null) {
                HSSLog.d("LgyDRMHandler ", "ensure agent ready : already loaded");
                return true;
            }

            // Setup proceeds only if the agent allows this DRM and the required native library is
            // present in the app's native library directory.
            boolean allowed = HSSAgent.getInstance() != null && HSSAgent.getInstance().isPlayreadyAllowed();
            allowed = allowed
                    && new File(context.getApplicationInfo().nativeLibraryDir + "/liblgymsdrm.so").exists();

            if (!allowed) {
                HSSLog.d("LgyDRMHandler ", "ensure agent ready : Playready not supported");
                return false;
            }

            HSSLog.d("LgyDRMHandler ", "ensure agent ready : will prepare splayer context");

            try {
                String path = context.getFilesDir().toString() + "/drm";
                File dir = new File(path);
                dir.mkdirs();

                // System.loadLibrary throws UnsatisfiedLinkError, which the catch below does not
                // handle, so a missing library propagates to the caller.
                System.loadLibrary("openssl");

                NativeLibraryLoader.loadNativeLibrary(context, "avutil");
                NativeLibraryLoader.loadNativeLibrary(context, "avcodec");
                NativeLibraryLoader.loadNativeLibrary(context, "avformat");
                NativeLibraryLoader.loadNativeLibrary(context, "swscale");
                NativeLibraryLoader.loadNativeLibrary(context, "swresample");
                NativeLibraryLoader.loadNativeLibrary(context, "avfilter");
                NativeLibraryLoader.loadNativeLibrary(context, "avdevice");

                System.loadLibrary("lgyplayer");
                System.loadLibrary("lgysplayer");

                // Native DRM logs are enabled only while the agent is still initializing.
                LgySDRMPlayer.setPRLogsEnabled(HSSAgent.sInitializing);
                // getDeviceIdChecked throws DeviceIdUnavailableException when no device id exists,
                // and setup then returns false.
                drmContext = LgySDRMPlayer.createStandaloneSDRMContext(context.getFilesDir().toString() + "/drm",
                        CUtils.sha1HashRaw(HSSAuthentManager.getInstance().getDeviceIdChecked()), context);
            } catch (DeviceIdUnavailableException e) {
                e.printStackTrace();
                return false;
            }

            if (drmContext != 0) {
                // Registering this object routes the native requests for certificates, saved data
                // and time to getData, saveData and getTime.
                LgySDRMPlayer.setCustomDRMCredentialsHandler(drmContext, this);
                int drmNativeContext = LgySDRMPlayer.retrieveDRMContext(drmContext);
                // If the context exists but yields no native handle, sdrm.dat is deleted and the
                // wrapper stays null. Because the early return needs both values, the next call
                // runs setup again.
                if (drmNativeContext != 0) {
                    drmWrapper = new MSDrmWrapper(drmNativeContext);
                } else {
                    try {
                        String path = context.getFilesDir().toString() + "/drm";
                        File dir = new File(path);
                        dir.mkdirs();
                        FileUtils.deleteFile(context.getFilesDir().toString() + "/drm/sdrm.dat");
                    } catch (Exception e) {
                        HSSLog.e("LgyDRMHandler ", "could not create SDRM context, try to delete store");
                    }
                }
            } else {
                // The second attempt also deletes the device certificate and private key from
                // encrypted storage before recreating the context; there is no third attempt here.
                HSSLog.e("LgyDRMHandler ", "could not create SDRM context, try to delete store and retry");
                try {

                    FileUtils.deleteFile(context.getFilesDir().toString() + "/drm/sdrm.dat");
                    CryptoManager.getInstance().deleteEncryptedFile("devcert.dat");
                    CryptoManager.getInstance().deleteEncryptedFile("priv.dat");

                    String path = this.context.getFilesDir().toString() + "/drm";
                    File dir = new File(path);
                    dir.mkdirs();
                    drmContext = LgySDRMPlayer.createStandaloneSDRMContext(
                            context.getFilesDir().toString() + "/drm",
                            CUtils.sha1HashRaw(HSSAuthentManager.getInstance().getDeviceIdChecked()), context);
                } catch (DeviceIdUnavailableException e) {
                    e.printStackTrace();
                    return false;
                }

                if (drmContext != 0) {
                    LgySDRMPlayer.setCustomDRMCredentialsHandler(drmContext, this);
                    int drmNativeContext = LgySDRMPlayer.retrieveDRMContext(drmContext);
                    if (drmNativeContext != 0) {
                        drmWrapper = new MSDrmWrapper(drmNativeContext);
                    }
                } else {
                    HSSLog.e("LgyDRMHandler ", "oups, we really corrupted, aren't we ?");
                }
            }

            HSSLog.d("LgyDRMHandler ", "ensureAgentReady end for handler " + this + ", success = " + (drmWrapper != null));

            return drmWrapper != null;
        }
    }


    /**
     * Loads DRM certificates from encrypted storage or, for the bundled
     * certificates, from the assets.
     */
    @Override
    public byte[] getData(String resource) {
        HSSLog.d("LgyDRMHandler ", "getting certs though HSS : " + resource);

        // Without local certificates, everything comes from encrypted storage. On a miss, the four
        // bundled names are retried with ".encr" in place of ".dat"; any other name repeats the
        // same lookup.
        if (!HSSAgent.hasLocalCertificates()) {
            byte[] t = CryptoManager.getInstance().loadFile(resource, false);
            if (t == null) {
                HSSLog.d("LgyDRMHandler ", "trying with encr extension");

                if (resource.equals("bgroupcert.dat")) {
                    resource = resource.replace(".dat", ".encr");
                } else if (resource.equals("devcerttemplate.dat")) {
                    resource = resource.replace(".dat", ".encr");
                } else if (resource.equals("priv.dat")) {
                    resource = resource.replace(".dat", ".encr");
                } else if (resource.equals("zgpriv.dat")) {
                    resource = resource.replace(".dat", ".encr");
                }

                t = CryptoManager.getInstance().loadFile(resource, false);
            }
            return t;
        }


        // With local certificates, the four bundled names are served only from assets, and any
        // other name only from encrypted storage.
        boolean fromAsset = resource.equals("bgroupcert.dat")
                || resource.equals("devcerttemplate.dat")
                || resource.equals("priv.dat")
                || resource.equals("zgpriv.dat");

        // ok, check if we have it in encrypted storage
        if (!fromAsset && CryptoManager.getInstance().hasEncryptedFile(resource)) {
            HSSLog.d("LgyDRMHandler ", "getting certs (from storage) though HSS : " + resource);
            // The stored file is read first with false as the second argument and then, if that
            // gives null, with true.
            byte[] t = CryptoManager.getInstance().loadFile(resource, false);

            if (t == null) {
                t = CryptoManager.getInstance().loadFile(resource, true);
            }

            return t;
        }

        if (fromAsset) {
            HSSLog.d("LgyDRMHandler ", "getting certs (from assets) though HSS : " + resource);
            return readAsset(resource);
        }

        return null;
    }


    @Override
    public long getTime() {
        // Native DRM code receives the secure clock in milliseconds rather than the device clock.
        return HSSClockManager.getInstance().getSecureTimeMillis();
    }

    @Override
    public void saveData(String resource, byte[] data) {
        HSSLog.d("LgyDRMHandler ", "saving certs though HSS : " + resource);

        // Data written here is what the encrypted-storage path of getData reads back.
        CryptoManager.getInstance().saveFile(data, resource);
    }

    public static LgyDRMHandler getInstance() {
        return instance;
    }


    /**
     * Opens the header, generates the challenge and closes it again. It returns null if there is
     * no wrapper or either step fails; soapResult is filled by the wrapper, and the device alias
     * is discarded.
     */
    public final String generateChallenge(byte[] header, byte[] customData, StringBuffer soapResult) {
        synchronized (this) {
            ensureAgentReady();

            if (drmWrapper == null)
                return null;

            int err = drmWrapper.open(header);
            if (err != 0) {
                HSSLog.w("LgyDRMHandler ", "open header failed: " + err);
                return null;
            }

            if (customData != null && customData.length == 0) {
                HSSLog.w("LgyDRMHandler ", "fixing bug with empty custom data");

                // fixing bug with empty data not supported
                customData = null;
            }

            StringBuffer challengeSB = new StringBuffer();
            StringBuffer deviceAliasSB = new StringBuffer();

            err = drmWrapper.generateChallenge(customData, challengeSB, soapResult, deviceAliasSB);
            // The wrapper is closed before the error check, so the header is closed on both the
            // success and failure paths.
            drmWrapper.close();

            if (err != 0) {
                HSSLog.w("LgyDRMHandler ", "generate challenge failed: " + err);
                return null;
            }

            return challengeSB.toString();
        }
    }

    /**
     * Returns 7 when no wrapper exists, 14 when opening the header fails, and otherwise the
     * wrapper's own installLicense result; the answer buffer is not returned.
     */
    public final int installLicense(byte[] msg, byte[] header) {
        synchronized (this) {
            ensureAgentReady();

            if (drmWrapper == null)
                return 7;

            int err = drmWrapper.open(header);
            if (err != 0) {
                HSSLog.w("LgyDRMHandler ", "installDrmDataIntResult: open header failed: " + err);
                return 14;
            }
            StringBuffer answer = new StringBuffer();

            int response = drmWrapper.installLicense(msg, answer);

            drmWrapper.close();

            return response;
        }
    }

    /**
     * Like the other entry points this calls ensureAgentReady first, but it never closes the
     * wrapper after opening.
     */
    public final synchronized HSSDownloadRights readRights(byte[] data) {
        ensureAgentReady();

        if (drmWrapper == null)
            return null;

        // open
        drmWrapper.open(data);

        // check rights
        Constraints constraints = new Constraints();
        // checkRights fills the constraints; any non-zero result gives null instead of rights.
        int result = drmWrapper.checkRights(constraints);
        if (result != 0)
            return null;

        // The rights combine the play count, start, end and change-after-first-play values from
        // the constraints with the key id read from the wrapper.
        return new HSSDownloadRights(constraints.getCount(),
                constraints.getStart(),
                constraints.getEnd(),
                drmWrapper.getKID(),
                constraints.isChangeAfterFirstPlay());
    }

    /**
     * Reads the asset in 64-byte chunks until read returns -1. Any IOException, including a
     * missing asset, gives null.
     */
    private byte[] readAsset(String path) {
        AssetManager assetManager = this.context.getAssets();
        byte[] buffer = new byte[64];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            InputStream is = assetManager.open(path);
            int count;
            while ((count = is.read(buffer, 0, buffer.length)) > 0) {
                baos.write(buffer, 0, count);
            }
            return baos.toByteArray();
        } catch (IOException e) {
        }

        return null;
    }

	private native int jni_get_lib_callback();

}
