/*
 * Encrypts a byte array with RSA-OAEP (SHA-1 with MGF1) under the public key that the native
 * EncryptionKeys library returns. On every call it decodes that Base64 key text and parses it as
 * an X.509 SubjectPublicKeyInfo before building the cipher.
 */
package tv.talbetro.talbetro.encript;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaCipher {

    public static byte[] encryptWithPublicKey(byte[] data)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException
    {
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
        rsaCipher.init(Cipher.ENCRYPT_MODE, loadPublicKey());
        // doFinal encrypts a single RSA block. With this padding, data may be at most the key size
        // in bytes minus 42. For example, a 2048-bit key (256 bytes) allows up to 214 bytes.
        return rsaCipher.doFinal(data);
    }

    private static Key loadPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] publicKeyBinary = Base64.decode(EncryptionKeys.getRsaPublicKey().getBytes(), Base64.DEFAULT);

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBinary);

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpec);
    }

}
