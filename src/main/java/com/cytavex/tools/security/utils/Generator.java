package com.cytavex.tools.security.utils;

import android.content.Context;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;

public class Generator 
{

	/**
	 * One shared generator serves getRandomHexString. generateSecretKeyBytes and generateKeyPair
	 * create their own instead.
	 */
	private static SecureRandom secureRandom = new SecureRandom();
	
	static public native String bI(String identifier);
	static private native byte[] gCSKB();
	static private native byte[] gASKB(HashMap<String, Object> values);
	
	static public byte[] generateFirstKey(Context context)
	{
		// The context argument is not used.
		return Generator.gCSKB();
	}
	
	static public byte[] generateSecondKey(Context context, HashMap<String, Object> values)
	{
		// The context argument is not used. Only values is passed on.
		return Generator.gASKB(values);
	}
	
	/**
	 * Hexa string representation
	 * @param b the bytes to represent
	 * @return the lowercase hexadecimal string
	 */
	public static String getHashRepresentation(byte[] b) {
		StringBuilder hexString = new StringBuilder();

		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(0xFF & b[i]);
			if (hex.length() < 2) {
				hexString.append("0");
			}
			hexString.append(hex);
		}

		return hexString.toString();
	}

	/**
	 * Generates a random hexadecimal string of given length
	 * @param length number of characters
	 * @return the hexadecimal string
	 */
	public static String getRandomHexString(int length)
	{
	    // A negative length throws NegativeArraySizeException. A length of 0 returns "".
	    byte[] result = new byte[length];
	    // one hexadecimal character is taken from each random byte
	    StringBuffer sb = new StringBuffer(length);

	    secureRandom.nextBytes(result);

	    for (int i = 0; i < length; i++) {
	        // Only the first hex digit of each byte is kept. Integer.toHexString adds no leading
	        // zero, so 0xab gives "a" and 0x0a also gives "a". One random byte yields exactly one
	        // character.
	        sb.append(Integer.toHexString(0xFF & result[i]).substring(0, 1));
	    }

	    return sb.toString();
	}

	/**
	 * Generate some secret key bytes
	 * @param keyLen number of bytes
	 * @return the random bytes
	 */
	public static byte[] generateSecretKeyBytes(int keyLen) 
	{
		// A negative keyLen throws NegativeArraySizeException.
		byte[] bytes = new byte[keyLen];
		SecureRandom random = new SecureRandom();
		random.nextBytes(bytes);
		return bytes;
	}
	
	/**
	 * Generate keys pair using the given algorithm.
	 * @param algo algorithm
	 * @param size key size
	 * @return a KeyPair or null
	 */
	public static KeyPair generateKeyPair(String algo, int size)
	{
		KeyPair kp = null;
		// An unknown algo returns null. An unsupported size makes initialize throw
		// InvalidParameterException, which is unchecked and not caught here.
		try
		{
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(algo);
			kpg.initialize(size, new SecureRandom());
			kp = kpg.generateKeyPair();
		} catch (NoSuchAlgorithmException nsae)
		{
			nsae.getMessage();
		}
		return kp;
	}
	
}
