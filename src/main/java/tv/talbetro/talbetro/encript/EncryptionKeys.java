/*
 * Loads the encryption-keys native library and exposes its RSA public key string.
 */
package tv.talbetro.talbetro.encript;

public class EncryptionKeys {

    static {
        System.loadLibrary("encryption-keys");
    }

    public static native String getRsaPublicKey();

}
