package com.cytavex.tools.security.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

/**
 * Utility class for cipher and hash helpers, partly backed by native code.
 */
public class CUtils
{
    public static native int gPH();
    
    public static native byte[] nEB(byte[] data, byte[] key, byte[] iv);
    
    public static native byte[] nDB(byte[] data, byte[] key, byte[] iv);
    
    public static native byte[] nDBCTR(byte[] data, byte[] key, byte[] iv);
    
    public static native byte[] nDFTB(byte[] key, byte[] iv, String path);
    
    public static native int nETF(byte[] content, byte[] key, byte[] iv, String path);
    
    public static native int nDTF(byte[] key, byte[] iv, String inPath, String outPath);
    
    public static native String nMS(String input);
    
    public static native byte[] nMSRaw(byte[] input);
    
    public static native boolean nCR();
    
    public static native void deleteMd5(String path, String state);
    
    public static native int prepareMd5(String path, String state);
    
    public static native long getAvailable(String path);
    
    public static native boolean suspendMd5(int handle, String state);
    
    public static native boolean updateMd5(int handle);
    
    public static native String finishMd5(int handle);
    
    /**
     * Masking with 0xFF turns the signed byte into 0..255 so negative bytes do not print as
     * ffffff.., e.g. -1 gives "ff". Values below 16 get a leading zero, e.g. 10 gives "0a", so the
     * result is always two characters per input byte.
     */
    private static String toHexString(byte[] bytes) {
	    StringBuilder hexString = new StringBuilder();

	    for (int i=0; i < bytes.length; i++) {
	        String hex=Integer.toHexString(0xFF & bytes[i]);
	        if (hex.length()<2) {
	            hexString.append("0");
	        }
	        hexString.append(hex);
	    }

	    return hexString.toString();
	}
	
	/**
	 * Calls MessageDigest to provide a hash of the input bytes
	 * 
	 * @param bytes the bytes to hash
	 * @param hashmode algorithm to apply (e.g. SHA-1, MD5)
	 * @return a string containing a representation of the hash or <code>null</code>
	 */
	public static String hash(byte[] bytes, String hashmode) 
	{
		// create a digest from the byte array
		MessageDigest digest = null;

		// Any exception, including a null array or an unknown algorithm name, is caught below, so
		// callers only ever see a hex string or null.
		try {
			digest = MessageDigest.getInstance(hashmode);

			digest.reset();
			byte[] b = digest.digest(bytes);
			return  toHexString(b);
		} catch (Exception e) 
		{
			e.getMessage();
			return null;
		}
	}
	
	/**
	 * Calls MessageDigest to provide a hash of a file's content
	 * 
	 * @param path the file to hash
	 * @param hashmode algorithm to apply (e.g. SHA-1, MD5)
	 * @return a string containing a representation of the hash or <code>null</code>
	 */
	public static String hashFile(String path, String hashmode)
	{
		FileInputStream fis = null;

		// Returns null when the file is missing, a read fails or the algorithm is unknown. The
		// stream is closed in the finally block on every path.
		try {
			fis = new FileInputStream(path);
			MessageDigest digest = MessageDigest.getInstance(hashmode);

			digest.reset();
			byte[] buffer = new byte[128000];
			int nbRead;

			// read returns -1 only at end of file. A read of 0 bytes keeps the loop going rather
			// than ending it early.
			while ((nbRead = fis.read(buffer)) >= 0) {
				digest.update(buffer, 0, nbRead);
			}

			return toHexString(digest.digest());
		} catch (FileNotFoundException e)
		{
			e.getMessage();
			return null;
		} catch (IOException e)
		{
			e.getMessage();
			return null;
		} catch (NoSuchAlgorithmException e)
		{
			e.getMessage();
			return null;
		} finally
		{
			if (fis != null) {try {fis.close();} catch (Exception e) {}}
		}
	}
	
	/**
	 * Calls MessageDigest to provide a SHA-1 hash of input text
	 * 
	 * @param text the text to hash
	 * @return a string containing a representation of the hash or <code>null</code>
	 */
	public static String sha1Hash(String text) 
	{
		// A null text returns null here, because the three-argument overload checks for it before
		// hashing.
		return CUtils.hash(text, "UTF-8", "SHA-1");
	}
	
	/**
	 * Provides the raw hashed text in its byte representation
	 * @param text the text to hash
	 * @return a byte[] containing the bytes of the text hash of <code>null</code>
	 */
	public static byte[] md5HashRaw(String text)
	{
		// create a digest from the byte array
		MessageDigest digest = null;

		// getBytes() uses the platform default charset, so for non-ASCII text this digest can
		// differ from hash(text, "UTF-8", "MD5"). A null text throws NullPointerException, since
		// only NoSuchAlgorithmException is caught.
		try {
			digest = MessageDigest.getInstance("MD5");

			digest.reset();
			return digest.digest(text.getBytes());
		} catch (NoSuchAlgorithmException e) 
		{
			e.getMessage();
			return null;
		}
	}

	/**
	 * Provides the raw hashed text in its byte representation
	 * @param text the text to hash
	 * @return a byte[] containing the bytes of the text hash of <code>null</code>
	 */
	public static byte[] sha1HashRaw(String text)
	{
		// create a digest from the byte array
		MessageDigest digest = null;

		// Same rules as md5HashRaw: default-charset bytes, and a null text is not caught.
		try {
			digest = MessageDigest.getInstance("SHA-1");

			digest.reset();
			return digest.digest(text.getBytes());
		} catch (NoSuchAlgorithmException e) 
		{
			e.getMessage();
			return null;
		}
	}

	/**
	 * Calls MessageDigest to provide a hash of input text
	 * 
	 * @param text the text to hash
	 * @param charsetName charset used to turn the text into bytes
	 * @param hashmode algorithm to apply (e.g. SHA-1, MD5)
	 * @return a string containing a representation of the hash or <code>null</code>
	 */
	public static String hash(String text, String charsetName, String hashmode) 
	{
		if(text == null) return null;
		
		// create a digest from the byte array
		MessageDigest digest = null;

		// An unsupported charsetName is caught by the same handler and also yields null.
		try {
			byte[] bytes = text.getBytes(charsetName);
			digest = MessageDigest.getInstance(hashmode);

			digest.reset();
			byte[] b = digest.digest(bytes);
			return  toHexString(b);
		} catch (Exception e) 
		{
			e.getMessage();
			return null;
		}
	}
	
    public static byte[] decodeBytesNative(byte[] data, byte[] key, byte[] iv)
    {
    	// Delegates to nDB and returns its result unchanged.
    	return CUtils.nDB(data, key, iv);
    }
    
    public static byte[] decodeFileNative(byte[] key, byte[] iv, String path)
    {
    	// Delegates to nDFTB and returns its result unchanged.
    	return CUtils.nDFTB(key, iv, path);
    }
    

	/**
	 * Decode bytes using a Cipher by its scheme
	 * 
	 * @param scheme Cipher scheme to use
	 * @param mode cipher mode
	 * @param padding padding
	 * @param key the key to apply
	 * @param aps AlgorithmParameterSpec to apply, may be <code>null</code>
	 * @param data the bytes to decode
	 * @return the decoded data bytes
	 */
	public static byte[] decodeBytes(String scheme, String mode, String padding, 
			Key key, AlgorithmParameterSpec aps, 
			byte[] data) 
					throws IOException, InvalidAlgorithmParameterException, 
					InvalidKeyException, NoSuchAlgorithmException, 
					NoSuchPaddingException 
	{
		// The transformation is built as scheme/mode/padding, e.g. "AES", "CBC", "PKCS5Padding"
		// gives "AES/CBC/PKCS5Padding". A null aps initialises the cipher without parameters.
		byte[] dec = null;
		// create a cipher using the passed-in scheme
		Cipher cipher = Cipher.getInstance(scheme + "/" + mode + "/" + padding);

		// initialize the cipher for decoding
		if(aps != null) cipher.init(Cipher.DECRYPT_MODE, key, aps);
		else cipher.init(Cipher.DECRYPT_MODE, key);

		CipherInputStream cis = null;
		ByteArrayOutputStream bos = null;
		
		// CipherInputStream runs the cipher's final step when the source ends, so any padding is
		// handled only once the loop reaches end of stream. Stopping the loop early would lose the
		// last block.
		try	{
			// set up a CipherInputStream around our byte array stream
			cis = new CipherInputStream(new ByteArrayInputStream(data), cipher);
			bos = new ByteArrayOutputStream();
	
			byte[] temp = new byte[128];
			int nbRead;
	
			// read up to 128 bytes at a time from the cipher stream
			// and write them in turn to the underlying byte array output stream
			while ((nbRead = cis.read(temp, 0, temp.length)) >= 0)	{
				bos.write(temp, 0, nbRead);
			}
	
			// finish up by converting the output stream 
			// to a byte array and returning it to the calling method
			dec = bos.toByteArray();
			
		} finally {
			if (cis != null) {try {cis.close();} catch (Exception e) {}}
			if (bos != null) {try {bos.close();} catch (Exception e) {}}
		}
		
		return dec;
	}
	
	
	/**
	 * Decodes input file 
	 * 
	 * @param scheme the Cipher scheme to use
	 * @param mode cipher mode
	 * @param padding padding
	 * @param key the Key to use
	 * @param aps AlgorithmParameterSpec to apply, may be <code>null</code>
	 * @param infile file to decode
	 * @return the decoded data bytes
	 */
	public static byte[] decodeFile(String scheme, String mode, String padding, Key key, AlgorithmParameterSpec aps, String infile) 
			throws IOException, InvalidAlgorithmParameterException, 
			InvalidKeyException, NoSuchAlgorithmException, 
			NoSuchPaddingException {
		// create a cipher using the passed-in scheme
		Cipher cipher = Cipher.getInstance(scheme + "/" + mode + "/" + padding);

		// initialize the cipher for decoding
		if(aps != null) cipher.init(Cipher.DECRYPT_MODE, key, aps);
		else cipher.init(Cipher.DECRYPT_MODE, key);

		// open a cipher input stream wrapped around
		// an input file stream pointing to the file we want to decode
		CipherInputStream cis = null;
		ByteArrayOutputStream bos = null;
		byte[] dec = null;
		
		// The whole plaintext is collected in memory, so the file size bounds memory use.
		try
		{
			cis  = new CipherInputStream(new FileInputStream(infile), cipher);
			bos = new ByteArrayOutputStream();

			byte[] temp = new byte[128];
			int nbRead;

			// read up to 128 bytes at a time from the cipher stream
			// and write them in turn to the underlying byte array output stream
			while ((nbRead = cis.read(temp, 0, temp.length)) >= 0)
			{
				bos.write(temp, 0, nbRead);
			}

			// finish up by converting the output stream 
			// to a byte array and returning it to the calling method
			dec = bos.toByteArray();
		} catch (IOException ioe) {
			ioe.getMessage();
			throw ioe;
		} finally {
			if (cis != null) {try {cis.close();} catch (Exception e) {}}
			if (bos != null) {try {bos.close();} catch (Exception e) {}}
		}
		return dec;
	}
	
	/**
	 * Encode byte[] 
	 * 
	 * @param scheme the Cipher scheme to use
	 * @param mode cipher mode
	 * @param padding padding
	 * @param key the Key to use
	 * @param aps AlgorithmParameterSpec to apply, may be <code>null</code>
	 * @param bytes bytes to encode
	 * @return the encoded bytes
	 */
	public static byte[] encodeBytes(String scheme, String mode, String padding, 
			Key key, AlgorithmParameterSpec aps, 
			byte[] bytes) 
					throws IOException, InvalidAlgorithmParameterException, 
					InvalidKeyException, NoSuchAlgorithmException, 
					NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance(scheme + "/" + mode + "/" + padding);

		// initialize the cipher for encoding
		if(aps != null) cipher.init(Cipher.ENCRYPT_MODE, key, aps);
		else cipher.init(Cipher.ENCRYPT_MODE, key);

		CipherOutputStream cos = null;
		ByteArrayOutputStream bos = null;
		byte[] enc = null;
		try 
		{
			// The initial capacity is only a hint. The buffer grows if padding makes the output
			// longer than the input.
			bos = new ByteArrayOutputStream(bytes.length);
			cos = new CipherOutputStream(bos, cipher);

			cos.write(bytes);
			// close runs the cipher's final step and writes the last, padded block into bos. It
			// must come before toByteArray, or that block would be missing from the result.
			cos.close();

			enc = bos.toByteArray();
		} finally 
		{
			if (bos != null)
			{
				try 
				{
					bos.close();				
				} catch (Exception e) {}
			}
			if (cos != null)
			{
				try 
				{
					cos.close();				
				} catch (Exception e) {}
			}
		}
		
		return enc;
	}
	

	/**
	 * Encodes bytes into a file
	 * 
	 * @param scheme the Cipher scheme to use
	 * @param mode cipher mode
	 * @param padding padding
	 * @param key the Key to use
	 * @param aps AlgorithmParameterSpec to apply, may be <code>null</code>
	 * @param bytes bytes to encode
	 * @param outfile file to encode into
	 */
	public static void encodeBytesToFile(String scheme, String mode, String padding, Key key, AlgorithmParameterSpec aps, byte[] bytes, String outfile) 
			throws IOException, InvalidAlgorithmParameterException, 
			InvalidKeyException, NoSuchAlgorithmException, 
			NoSuchPaddingException 
	{
		// create a cipher using the passed-in scheme
		Cipher cipher = Cipher.getInstance(scheme + "/" + mode + "/" + padding);

		// initialize the cipher for encoding
		if(aps != null) cipher.init(Cipher.ENCRYPT_MODE, key, aps);
		else cipher.init(Cipher.ENCRYPT_MODE, key);

		// open a cipher output stream wrapped around
		// an output file stream pointing to the file we want to write
		CipherOutputStream cos = null;

		// FileOutputStream creates outfile or truncates an existing one before any data is
		// written.
		try 
		{
			cos  = new CipherOutputStream(new FileOutputStream(outfile), cipher);
			cos.write(bytes);
			// Closing here finishes the cipher and lets a failed final write throw. The close in
			// finally swallows its errors, so it cannot report them.
			cos.close();
		} finally 
		{
			if (cos != null)
			{
				try 
				{
					cos.close();				
				} catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Decodes input file 
	 * 
	 * @param scheme the Cipher scheme to use
	 * @param mode cipher mode
	 * @param padding padding
	 * @param key the Key to use
	 * @param aps AlgorithmParameterSpec to apply, may be <code>null</code>
	 * @param infile file to decode
	 * @param outfile file to decode into
	 */
	public static void decodeFileToFile(String scheme, String mode, String padding, Key key, AlgorithmParameterSpec aps, String infile, String outfile) 
			throws IOException, InvalidAlgorithmParameterException, 
			InvalidKeyException, NoSuchAlgorithmException, 
			NoSuchPaddingException 
	{
		// create a cipher using the passed-in scheme
		Cipher cipher = Cipher.getInstance(scheme + "/" + mode + "/" + padding);

		// initialize the cipher for decoding
		if(aps != null) cipher.init(Cipher.DECRYPT_MODE, key, aps);
		else cipher.init(Cipher.DECRYPT_MODE, key);

		// open a cipher input stream wrapped around
		// an input file stream pointing to the file we want to decode
		CipherInputStream cis = null;
		FileOutputStream cos = null;
		
		try 
		{
			// The output file is opened only after the input stream was created, so a missing
			// infile leaves outfile untouched.
			cis  = new CipherInputStream(new FileInputStream(infile), cipher);
			cos = new FileOutputStream(outfile);

			byte[] temp = new byte[128];
			int nbRead;

			// read up to 128 bytes at a time from the cipher stream
			// and write them in turn to the output file stream
			while ((nbRead = cis.read(temp, 0, temp.length)) >= 0)
			{
				cos.write(temp, 0, nbRead);
			}

			// finish up by closing the output file
			cos.close();
			
		} finally 
		{
			if (cis != null)
			{
				try 
				{
					cis.close();				
				} catch (Exception e) {}
			}
			if (cos != null)
			{
				try 
				{
					cos.close();				
				} catch (Exception e) {}
			}
		}
	}

	public static boolean encodeBytesToFileNative(byte[] content, byte[] key, byte[] iv, String path)
	{
		// Returns true only when nETF returns exactly 0. Every other value counts as failure.
		return CUtils.nETF(content, key, iv, path) == 0;
	}

}
