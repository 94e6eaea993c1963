/*
 * Keeps the identity state the HSS agent uses to authenticate: a device id, an install id and a
 * nonce, held in a PrefFile loaded through CryptoManager. The constructor loads the prefs, gathers
 * screen, CPU and rooted values, then calls resolveDeviceId, which compares stored ids with
 * current ones and sets deviceIdState. getDeviceId, getDeviceIdChecked and isDeviceIdValid accept
 * only states 0 and 1. The hash and signature helpers join strings returned by native methods,
 * decoded by decryptHex, with the stored device id and nonce. Writes go through savePrefs, which
 * does nothing unless the initial load succeeded.
 */
package com.cytavex.hss;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.cytavex.hss.exceptions.DeviceIdUnavailableException;
import com.cytavex.hss.utils.CpuInfo;
import com.cytavex.hss.utils.HSSUtils;
import com.cytavex.tools.data.utils.FileUtils;
import com.cytavex.tools.data.utils.PrefFile;
import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.CUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

class HSSAuthentManager {

    /**
     * Single instance, set once by init and read by getInstance; it is null until init runs.
     */
    protected static HSSAuthentManager instance = null;

    /**
     * Repeat calls are ignored, so the context and agent from the first call stay in effect.
     */
    static void init(Context context, HSSAgent agent) {
        if (HSSAuthentManager.instance != null)
            return;

        HSSAuthentManager.instance = new HSSAuthentManager(context, agent);
    }

    protected PrefFile prefs = null;
    private boolean prefsLoaded;
    private Context context = null; // application context
    /**
     * Starts at 3 and stays there if prefs never loaded, because resolveDeviceId returns early;
     * getDeviceId then throws. 0 and 1 are the usable states, and 5 marks a changed ANDROID_ID.
     */
    private int deviceIdState = 3;
    protected HSSStatsManager statsManager = null;
    private int screenLongSide;
    private int screenShortSide;
    private WifiManager wifiManager = null;
    private boolean rooted = false;
    protected HSSAgent agent;
    private Handler handler = new Handler();
    private CpuInfo cpuInfo = new CpuInfo();

    private HSSAuthentManager(Context context, HSSAgent agent)
    {
        // Stays false until the prefs decode, and it guards every later read or write of stored
        // values.
        prefsLoaded = false;
        this.context = context.getApplicationContext();
        this.agent = agent;

        CryptoManager cryptoMgr = CryptoManager.getInstance();
        // Without a CryptoManager the prefs stay empty and prefsLoaded stays false, so
        // resolveDeviceId and savePrefs do nothing.
        if (cryptoMgr == null){
            this.prefs = new PrefFile();
        }
        else {
            try {
                boolean corrupted = false;
                // loadFile is tried with flag false, then true; only if both fail is the event
                // reported and an empty PrefFile marked corrupted.
                if (cryptoMgr.hasEncryptedFile("HSSAuthenticationPreferences")) {
                    try {
                        this.prefs = new PrefFile(cryptoMgr.loadFile("HSSAuthenticationPreferences", false));
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            this.prefs = new PrefFile(cryptoMgr.loadFile("HSSAuthenticationPreferences", true));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            if (SecurityManager.getInstance() != null)
                                SecurityManager.getInstance().reportEvent(3, "Preferences of HSSAuthentManager have been corrupted");
                            this.prefs = new PrefFile();
                            corrupted = true;
                        }
                    }
                } else {
                    this.prefs = new PrefFile();
                }
                // prefs that could not be read are never saved back
                if (!corrupted) {
                    synchronized (this) {
                        prefsLoaded = true;
                    }
                }
            } catch (Exception e) {
                // On any other failure the prefs are left empty and prefsLoaded stays false, so
                // nothing is saved.
                this.prefs = new PrefFile();
                if (SecurityManager.getInstance() != null)
                    SecurityManager.getInstance().reportEvent(3, "Preferences of HSSAuthentManager have been corrupted");
            }
        }

        this.statsManager = HSSStatsManager.getInstance();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        // Must run after prefs and wifiManager are set, since it reads the stored ids and may
        // query the Wi-Fi MAC.
        this.resolveDeviceId();
        DisplayMetrics outMetrics = Resources.getSystem().getDisplayMetrics();
        if (outMetrics != null) {
            // The sides do not depend on orientation: 1080x1920 and 1920x1080 both give long 1920
            // and short 1080.
            screenLongSide = Math.max(outMetrics.widthPixels, outMetrics.heightPixels);
            screenShortSide = Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
        }
        rooted = RootChecker.isRooted(context) || CUtils.nCR();
    }

    static HSSAuthentManager getInstance() { return instance; }

    /**
     * Seconds as a string, taken from the clock manager's corrected time when it exists, else from
     * the system clock; 12345 ms gives "12".
     */
    static String getTimestamp() {
        if (HSSClockManager.getInstance() != null)
            return String.valueOf(HSSClockManager.getInstance().getSecureTimeMillis()/1000);
        else
            return String.valueOf(System.currentTimeMillis()/1000);
    }

    /**
     * Skips writing when the initial load failed, so an unreadable file is not overwritten; a
     * failed save is only logged.
     */
    private void savePrefs(){
        synchronized (this){
            if (!prefsLoaded)
                return;
        }
        if (CryptoManager.getInstance() != null) {
            if (!CryptoManager.getInstance().saveFile(this.prefs.getData(), "HSSAuthenticationPreferences"))
                HSSLog.e("HSSAuthentManager", "Could not save preferences");
        }
    }

    /**
     * Finds the interface named wlan0, ignoring case, and formats its address as upper-case hex
     * pairs joined by colons. Bytes 0x0A,0x1B give "0A:1B". Returns null for no address, the
     * placeholder 02:00:00:00:00:00, or any exception.
     */
    private static String getNetworkInterfaceMac(){
        String mac = null;

        try {
            HSSLog.d("HSSAuthentManager", "get MAC address, BTV way");
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return null;
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format("%02X:",b));
                }

                if (res1.length() > 0) {
                    // Drops the colon left by the last "%02X:".
                    res1.deleteCharAt(res1.length() - 1);
                }

                // 02:00:00:00:00:00 is the fake net mac
                if (res1.toString().equalsIgnoreCase("02:00:00:00:00:00")) {
                    return null;
                }

                mac = res1.toString().toUpperCase();
                break;
            }
        }catch(Exception ignore){}

        return mac;
    }

    /**
     * Sources are tried in this order: the WifiInfo connection info, then the sysfs wlan0 address
     * file. Next, only when Wi-Fi is off, the service id is not the excluded one and SDK is at
     * most M, it switches Wi-Fi on, re-reads the file and switches it off. The last resort is
     * getNetworkInterfaceMac. The placeholder address is rejected at each step.
     */
    private String getWifiMacAddress(){
        WifiInfo info = null;
        try {
            info = wifiManager.getConnectionInfo();
        }
        catch (Exception ignored){}

        // Read before any toggling, so Wi-Fi is only switched on and back off when it started out
        // off.
        boolean isWifiEnabled = wifiManager.isWifiEnabled();

        // wifi is never toggled for this service id
        boolean wifiToggleDisabled = "bouygues.btv".equalsIgnoreCase(HSSAgent.getHssServiceId());

        if (info != null && info.getMacAddress() != null &&
                !info.getMacAddress().toLowerCase().equals("02:00:00:00:00:00")){
            HSSLog.d("HSSAuthentManager", "got MAC address from connectionInfo");
            return info.getMacAddress().toUpperCase();
        }
        else{
            try {
                String mac = new String(FileUtils.getFile("/sys/class/net/wlan0/address")).trim();
                if (mac.toLowerCase().equals("02:00:00:00:00:00"))
                    throw new IOException("fake mac address detected");
                HSSLog.d("HSSAuthentManager", "got MAC address from /sys/");
                return mac.toUpperCase();
            }
            catch (Exception e){
                HSSLog.d("HSSAuthentManager", "/sys/class/net/wlan0/address unavailable, step1");
                if (!isWifiEnabled && !wifiToggleDisabled && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    HSSLog.d("HSSAuthentManager", "try to enable wifi");
                    try {
                        wifiManager.setWifiEnabled(true);
                        int i = 0;
                        // Polls at most 50 times at 100 ms, about 5 s, then reads the file whether
                        // or not Wi-Fi reached the enabled state.
                        while (i < 50 && wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            i++;
                        }
                        String mac = new String(FileUtils.getFile("/sys/class/net/wlan0/address")).trim();
                        if (mac.toLowerCase().equals("02:00:00:00:00:00"))
                            throw new IOException("fake mac address detected");
                        wifiManager.setWifiEnabled(false);
                        return mac.toUpperCase();
                    }
                    catch (Exception e1){
                        try{
                            // Switches Wi-Fi back off on failure too, so the temporary enable does
                            // not persist.
                            wifiManager.setWifiEnabled(false);
                        }
                        catch (Exception ignore){}
                        HSSLog.d("HSSAuthentManager", "/sys/class/net/wlan0/address unavailable step2");
                    }
                }
                return getNetworkInterfaceMac();
            }
        }
    }

    /**
     * On first run it stores the MAC as the device id, or ANDROID_ID when no MAC is found. A
     * changed ANDROID_ID sets state 5, schedules a security event after 2 s and returns without
     * saving. A missing MAC while an id is stored gives state 1 and keeps the stored id.
     */
    final synchronized void resolveDeviceId() {
        synchronized (this){
            if (!prefsLoaded)
                return;
        }
        // Reset to 0 only once prefs are loaded; later branches may change it to 1 or 5.
        this.deviceIdState = 0;
        String storedEUUID = this.prefs.getValueString("deviceId");
        String stockedANDROIDID = this.prefs.getValueString("ANDROID_ID");
        String newAndroidId;
        newAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (newAndroidId == null){
            newAndroidId = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
        }
        if (stockedANDROIDID != null){
            if (!newAndroidId.equals(stockedANDROIDID)){
                this.deviceIdState = 5;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SecurityManager.getInstance().reportEvent(3, "A changed event");
                    }
                }, 2000);
                return;
            }
        }
        this.prefs.putString("ANDROID_ID", newAndroidId);
        String mac = getWifiMacAddress();
        HSSLog.d("HSSAuthentManager", "MAC address is: " + mac);
        if (mac == null && storedEUUID == null){
            storedEUUID = newAndroidId;
            this.prefs.putString("deviceId", newAndroidId);
        }
        else if (mac != null && storedEUUID == null){
            storedEUUID = mac;
            this.prefs.putString("deviceId", mac);
        }
        else if (mac == null && storedEUUID != null){
            this.deviceIdState = 1;
        }
        else if (!mac.equals(storedEUUID)) {
            // indexOf returns -1 when there is no colon, so the product is positive only when both
            // ids contain one; two MACs give 2*2=4, so state 1 is set and the stored id is kept. A
            // stored ANDROID_ID gives -1*2=-2, so the MAC is used only for this run's log and the
            // prefs keep the old id.
            if (mac.indexOf(':') * storedEUUID.indexOf(':') > 0) {
                this.deviceIdState = 1;
            }
            else{
                storedEUUID = mac;
            }
        }

        HSSLog.d("HSSAuthentManager", "using device ID: " + storedEUUID);

        if (deviceIdState == 5){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SecurityManager.getInstance().reportEvent(3, "A changed event");
                }
            }, 2000);
        }
        // Persists the ANDROID_ID and any newly chosen deviceId.
        savePrefs();

    }

    final synchronized String getDeviceId() throws DeviceIdUnavailableException {
        if (!(deviceIdState == 0 || deviceIdState == 1))
            throw new DeviceIdUnavailableException();
        // SHA-1 of the decoded sig_crypted string followed by the stored id, formatted by
        // HSSUtils.formatEUUID.
        return HSSUtils.formatEUUID(CUtils.sha1Hash(decryptHex(sig_crypted()) + this.getDeviceIdChecked()));
    }

    /**
     * Same hash as getDeviceId but without the state check, so it still returns after an
     * ANDROID_ID change.
     */
    final synchronized String getAltDeviceId() {
        // No exceptions
        return HSSUtils.formatEUUID(CUtils.sha1Hash(decryptHex(sig_crypted()) + this.prefs.getValueString("deviceId")));
    }

    final synchronized String getInstallId() {
        synchronized (this){
            if (!prefsLoaded)
                return null;
        }
        // The install id lives under key "I"; null is returned when the prefs did not load.
        return this.prefs.getValueString("I");
    }

    final synchronized boolean isDeviceIdValid() {
        return deviceIdState == 0 ||
                deviceIdState == 1;
    }

    /**
     * Has no effect unless the prefs loaded.
     */
    final void clearNonce() {
        synchronized (this){
            if (!prefsLoaded)
                return;
        }
        this.prefs.removeValue("Nonce");
        this.savePrefs();
    }

    final void clearInstallId() {
        synchronized (this){
            if (!prefsLoaded)
                return;
        }
        this.prefs.removeValue("I");
        this.savePrefs();
    }

    final boolean hasNonce() {
        synchronized (this){
            if (!prefsLoaded)
                return false;
        }
        return this.prefs.hasKey("Nonce");
    }

    final String getDeviceIdChecked() throws DeviceIdUnavailableException {
        if (!(deviceIdState == 0 || deviceIdState == 1))
            throw new DeviceIdUnavailableException();
        return this.prefs.getValueString("deviceId");
    }

    /**
     * Fields are joined by "/", and each value has "/" replaced with "%2F" so the field count
     * stays fixed; a model "A/B" becomes "A%2FB". The string ends with long x short screen size
     * and the rooted flag.
     */
    final String getUserAgent() {
        String cpu = cpuInfo.toString();
        return escapeSlash(android.os.Build.MANUFACTURER) + "/" +
                escapeSlash(android.os.Build.MODEL) + "/" +
                "Android/" +
                escapeSlash(android.os.Build.VERSION.RELEASE) + "/" +
                escapeSlash(android.os.Build.VERSION.INCREMENTAL) + "/" +
                escapeSlash(cpu) + "/" +
                screenLongSide + "x" + screenShortSide + "/" + rooted;
    }


    native private static String sig_crypted();
    native private static String iv_crypted();
    native private static String key_crypted();
    native static String aid_crypted();

    /**
     * SHA-1 over the decoded sig_crypted string plus signed_data, then the payload bytes when
     * present; returns "" on IOException.
     */
    static String computeHash(String signed_data, byte[] payload) {
        try {
            String dat = decryptHex(sig_crypted()) + signed_data;
            // Sets the initial buffer capacity only; the stream grows if needed.
            ByteArrayOutputStream s = new ByteArrayOutputStream((payload != null ? payload.length : 0) + dat.length());
            s.write(dat.getBytes());
            if (payload != null)
                s.write(payload);
            return CUtils.hash(s.toByteArray(), "SHA1");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Saved only when prefs loaded; otherwise the value lasts for this process alone.
     */
    final void setInstallId(String installId){
        this.prefs.putString("I", installId);
        savePrefs();
    }

    final void setNonce(String nonce){
        this.prefs.putString("Nonce", nonce);
        savePrefs();
    }

    private static String escapeSlash(String original){
        if (original == null)
            return "";
        return original.replace("/", "%2F");
    }

    /**
     * Key and IV are each the first 16 bytes of a SHA-1 digest of a fixed string. The hex-parsed
     * input goes through CUtils.nDBCTR, and the bytes become a String in the default charset.
     */
    static String decryptHex(String encrypted) {
        byte[] xor_key = CUtils.sha1HashRaw("A75F32BBCD08275928305024EA1272478249283848285091092849831502073019753");
        byte[] xor_iv = CUtils.sha1HashRaw("BCDE183712304ADE26019185A6A6A7B7E6DCEF3204274");
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        System.arraycopy(xor_key, 0, key, 0, 16);
        System.arraycopy(xor_iv, 0, iv, 0, 16);
        byte[] enc = CUtils.nDBCTR(iv, key, HSSUtils.parseHexString(encrypted));
        return new String(enc);
    }

    /**
     * The key is the hex of decoded key_crypted. The IV is the first 16 bytes of SHA-1 over
     * decoded iv_crypted plus nonce, so each nonce yields a different IV.
     */
    static byte[] encryptPayload(byte[] payload, String nonce) {
        byte[] key = HSSUtils.parseHexString(decryptHex(key_crypted()));
        byte[] iv_hex = CUtils.sha1HashRaw(decryptHex(iv_crypted()) + nonce);
        byte[] iv = new byte[16];
        System.arraycopy(iv_hex, 0, iv, 0, 16);
        return CUtils.nDBCTR(key, iv, payload);
    }

    /**
     * SHA-1 over decoded iv_crypted, the stored nonce, suffix and device id; returns null when the
     * device id state is not 0 or 1.
     */
    final synchronized String buildSignature(String suffix) {
        try {
            return CUtils.sha1Hash(String.format("%s%s%s%s",
                    decryptHex(iv_crypted()),
                    this.prefs.getValueString("Nonce"),
                    suffix, this.getDeviceIdChecked()));
        } catch (DeviceIdUnavailableException e) {
            e.printStackTrace();
        }
        return null;
    }
}
