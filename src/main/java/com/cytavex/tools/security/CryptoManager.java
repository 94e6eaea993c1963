/*
 * Keeps one shared instance that stores application files encrypted under random names in a single
 * directory, with a serialized configuration map recording which names belong to which logical
 * file. Construction reads the configuration from the first of two encrypted copies, tries the
 * second only when the first fails to deserialize, deletes both when neither reads, and otherwise
 * generates a fresh configuration plus a random data key stored encrypted on disk. initialize must
 * succeed before getInstance returns anything other than null. saveFile and loadFile keep two
 * copies per file, ordered by each file's save count, and every configuration change is written
 * through saveConfig.
 */
package com.cytavex.tools.security;

import android.content.Context;
import android.util.Log;

import com.cytavex.tools.data.utils.FileUtils;
import com.cytavex.tools.data.utils.SecuLog;
import com.cytavex.tools.security.utils.CUtils;
import com.cytavex.tools.security.utils.Generator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;

public class CryptoManager
{
	public static final int FILENAME_LENGTH = 32;

	/**
	 * Config key under which generateConf stores a 128-character random hex string; the map is
	 * passed whole to Generator.generateSecondKey.
	 */
	private static final String KEY_KEYPART = "klmno";
	
	private static CryptoManager	instance = null;
	/**
	 * Becomes true only when a load succeeded and va returned true; while false, each initialize
	 * call tries loading again.
	 */
	private static boolean libLoaded = false;

	/**
	 * When true, saving is disabled.
	 */
	private boolean writeDisabled = false;

	/**
	 * Set by initialize only after the constructor returned without throwing.
	 */
	private boolean initialized = false;
	private String tag = null;
	
	/**
	 * Holds "abcde" as the 32-character hex name of the encrypted data-key file, KEY_KEYPART as a
	 * hex string, and "fghij" as a map from logical file name to CryptedFile.
	 */
	private HashMap<String, Object> config = null;
	private Context context = null;
	private String filesDir = null;
	private String conf1Path = null;
	private String conf2Path = null;
	
	private CryptoManager(Context context, String filesDir) throws Exception 
	{
		this.context = context.getApplicationContext();
		this.filesDir = filesDir;
		
		try
		{
			// check output directories
			File dir = new File(this.filesDir);
			if(!dir.exists()){
				dir.mkdirs();
			}
			
			// compute hashs for confs
			conf1Path = resolvePath(computeConfName(this.context, true));
			// Both names come from computeConfName, so they are fixed for a given package, and the
			// once-hashed and twice-hashed names differ.
			conf2Path = resolvePath(computeConfName(this.context, false));
			
			// check conf consitancy
			boolean duplicateConfs = false;
			// When conf1 is absent, conf2 is never read; config stays null and a fresh
			// configuration is generated below.
			if (FileUtils.exists(conf1Path)) {
				// try retrieving configuration data
				byte[] encodedConfBytes = CUtils.decodeFileNative(Generator.generateFirstKey(this.context), null, conf1Path);

				ObjectInputStream ois = null;
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(encodedConfBytes);
					ois = new ObjectInputStream(bais);
					config = (HashMap<String, Object>) ois.readObject();
					ois.close();
				}
				catch (Exception e) {
					Log.e("CryptoManager", "conf1 corrupted, data size " + (encodedConfBytes != null ? encodedConfBytes.length : "null"));
					e.getMessage();
					duplicateConfs = true;
				}
				finally {
					if (ois != null) {
						ois.close();
					}
					
					// Runs in finally, so the decrypted configuration bytes are zeroed whether or
					// not deserialization succeeded.
					if (encodedConfBytes != null)
						Arrays.fill(encodedConfBytes, (byte)0);
					encodedConfBytes = null;
				}
			}
			else {
				// configuration does not exist yet
			}
		
			// conf1 is corrupted: fall back to conf2
			if (duplicateConfs && FileUtils.exists(conf2Path)) {
				// try retrieving configuration data 2
				byte[] conf2EncodedBytes = CUtils.decodeFileNative(Generator.generateFirstKey(this.context), null, conf2Path);

				ObjectInputStream ois = null;
				try {
					ByteArrayInputStream bais = new ByteArrayInputStream(conf2EncodedBytes);
					ois = new ObjectInputStream(bais);
					config = (HashMap<String, Object>) ois.readObject();
					ois.close();
					// Clearing the flag keeps both files from being deleted after a good read of
					// conf2.
					duplicateConfs = false;
				}
				catch (Exception e) {
					Log.e("CryptoManager", "conf2 corrupted, data size " + (conf2EncodedBytes != null ? conf2EncodedBytes.length : "null"));
					e.getMessage();
					duplicateConfs = true;
				}
				finally {
					if(ois != null) {
						ois.close();
					}
					
					if (conf2EncodedBytes != null)
						Arrays.fill(conf2EncodedBytes, (byte)0);
					conf2EncodedBytes = null;
				}
			}
			
			// Reached when conf1 failed and conf2 was missing or failed too; config is still null
			// here, so a new configuration replaces the deleted files.
			if (duplicateConfs)
			{
				// can't use suspect data => delete it
				FileUtils.deleteFile(conf1Path);
				FileUtils.deleteFile(conf2Path);
			}

			// init not yet done and creating new ?
			if(config == null)
			{
				/* YES: generate config */
				
				// alloc conf files
				generateConf();
				
				// generateConf has already saved the new config, so the key derived from it
				// matches what later calls to retrieveKey derive.
				byte[] encKey = Generator.generateSecondKey(this.context, config);
				if(encKey == null){
					throw new IllegalStateException("Could not create key");
				}
				
				// alloc data files
				byte[] key = Generator.generateSecretKeyBytes(32);
				// The 32 random bytes become the data key used by saveFile and loadFile, written
				// encrypted to the file named by "abcde".
				if(!CUtils.encodeBytesToFileNative(encKey, null, key, resolvePath((String)config.get("abcde")))){
					throw new IllegalStateException("Could not create key");
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			// Only the message survives the rewrap; initialize propagates this exception and
			// leaves instance null.
			throw new Exception("Error of initialization: "+e.getMessage());
		}
	}
	
	/**
	 * Writes the same encrypted serialization to conf1 then conf2; exceptions are swallowed, so
	 * callers never learn whether the save happened.
	 */
	private synchronized void saveConfig() 
	{
		if (writeDisabled)
			return;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;
		try 
		{
			oos = new ObjectOutputStream(baos);
			oos.writeObject(config);
			oos.flush();
			
			byte[] byteData = baos.toByteArray();
			
			// save conf
			CUtils.encodeBytesToFileNative(Generator.generateFirstKey(context), null, byteData, conf1Path);
			CUtils.encodeBytesToFileNative(Generator.generateFirstKey(context), null, byteData, conf2Path);
			
			Arrays.fill(byteData, (byte)0);
			byteData = null;
		}
		catch (Exception e) 
		{
			e.getMessage();
		}
		finally
		{
			try{
				if(oos != null){
					oos.close();
				}
			}
			catch(Exception e){
				e.getMessage();
			}
			
			baos = null;
			oos = null;
		}
	}

	/**
	 * Called only from the constructor when no usable configuration exists; it persists the new
	 * map at once.
	 */
	private void generateConf() 
	{
		config = new HashMap<String, Object>();
		config.put("abcde", Generator.getRandomHexString(32));
		config.put(KEY_KEYPART, Generator.getRandomHexString(128));
		config.put("fghij", new HashMap<String, CryptedFile>());
		saveConfig();
	}

	/**
	 * Decrypts the data-key file with the key derived from context and config, throwing
	 * IllegalStateException if either step gives null; callers must zero the returned array, as
	 * loadFile and saveFile do in finally.
	 */
	private byte[] retrieveKey() {
		byte[] encObfKey = Generator.generateSecondKey(context, config);
		if(encObfKey == null){
			throw new IllegalStateException("Could not retrieve key");
		}
		
		byte[] key = CUtils.decodeFileNative(encObfKey, null, resolvePath((String)config.get("abcde")));
		Arrays.fill(encObfKey, (byte)0);
		encObfKey = null;
		
		if(key == null){
			throw new IllegalStateException("Could not retrieve key");
		}
		else
			return key;
	}
	
	/**
	 * Clears only the reference; libLoaded stays true, so the next initialize skips loading and
	 * rebuilds the instance from the files on disk.
	 */
	public static void deAlloc() {
		instance = null;
	}

	public static synchronized CryptoManager getInstance() {
		return instance;
	}
	
	/**
	 * Loads the native library and creates the instance if not done yet.
	 * @param context
	 * @param filesDirectory
	 * @throws Exception
	 */
	public static synchronized void initialize(Context context, String filesDirectory) throws Exception {
		// Once an instance exists, later calls return without using the new context or directory.
		if(instance != null){
			return;
		}
		else{
			// need to load native library at least the first time
			if(!loadNativeLibrary(context)){
				throw new IllegalStateException("DataLib not activated!");
			}
			else{
				instance = new CryptoManager(context, filesDirectory);
				instance.initialized = true;
			}
		}
	}

	/*######## Asymmetric methods   #########*/
	public byte[] decodeBytesAsymetric (byte[] encryptedBytes, Key key)
	{
		byte[] cipherBytes = null;
		try 
		{
			// Any exception, including the one for a null key, is caught, so the method returns
			// null on failure.
			if(key != null)
				cipherBytes = CUtils.decodeBytes("RSA", "ECB", "PKCS1Padding",key,null, encryptedBytes);
			else
				throw new NullPointerException("A key must be provided !");
		} 
		catch (Exception e) 
		{
			e.getMessage();
		} 

		return cipherBytes;
	}

	/**
	 * Removes both copies and the entry; the configuration is saved even when the name had no
	 * entry.
	 */
	public synchronized void deleteEncryptedFile(String fileName){
		CryptedFile cryptedFile = getCryptedFile(fileName);
		if(cryptedFile != null){
			FileUtils.deleteFile(resolvePath(cryptedFile.getRandomName1()));
			FileUtils.deleteFile(resolvePath(cryptedFile.getRandomName2()));

			@SuppressWarnings("unchecked")
			HashMap<String, CryptedFile> filesMap = (HashMap<String, CryptedFile>)config.get("fghij");
			if(filesMap != null)
				filesMap.remove(fileName);
		}
		else{
			// do nothing : already removed :)
		}
		
		// anyway, save
		this.saveConfig();
	}

	/**
	 * One-way switch with no reset here: afterwards saveFile returns false and saveConfig does
	 * nothing, so deletions change disk but not the saved configuration.
	 */
	public void disableWritting(){
		this.writeDisabled = true;
	}

	public byte[] encodeBytesAsymetric (byte[] clearBytes, Key key)
	{
		byte[] cipherBytes = null;
		try 
		{
			if(key != null)
				cipherBytes = CUtils.encodeBytes("RSA", "ECB", "PKCS1Padding",key,null, clearBytes);
			else
				throw new NullPointerException("A key must be provided !");
		} 
		catch (Exception e) 
		{
			e.getMessage();
		} 

		return cipherBytes;
	}

	/*###########################################*/

	public byte[] generateRandomIV(){
		// 16 bytes from a new SecureRandom on each call.
		byte[] iv = new byte[16];
		SecureRandom sr = new SecureRandom();
		sr.nextBytes(iv);
		return iv;
	}

	public byte[] generateRandomSecrateKey(){
		return Generator.generateSecretKeyBytes(256);
	}

	/**
	 * Only checks that either copy exists on disk, not that it decrypts.
	 */
	public boolean hasEncryptedFile(String fileName){
		CryptedFile cryptedFile = getCryptedFile(fileName);
		if(cryptedFile == null)
			return false;

		// may be corrupted so check both
		if(FileUtils.exists(resolvePath(cryptedFile.getRandomName1()))) {
			return true;
		}
		if(FileUtils.exists(resolvePath(cryptedFile.getRandomName2()))) {
			return true;
		}
		return false;
	}

	public boolean isInitialized(){
		return initialized;
	}

	public synchronized byte[] loadFile(String fileName, boolean useSecondaryOnly){
		byte[] clearData = null;
		byte[] key = null;

		try
		{
			CryptedFile cryptedFile = getCryptedFile(fileName);

			if(cryptedFile == null)
				return null;

			if(useSecondaryOnly == false) {
				key = retrieveKey();
	
				// Odd count reads randomName1, even reads randomName2. After one full save the
				// count is 2, so randomName2 is read first and randomName1 is the fallback when
				// that yields null or no bytes.
				clearData = CUtils.decodeFileNative(key, null, resolvePath(cryptedFile.getSaveCount()%2 == 1 ? cryptedFile.getRandomName1() : cryptedFile.getRandomName2()));
				
				if(clearData == null || clearData.length == 0){
					// seems corrupted: try the backup copy
					key = retrieveKey();
					clearData = CUtils.decodeFileNative(key, null, resolvePath(cryptedFile.getSaveCount()%2 == 0 ? cryptedFile.getRandomName1() : cryptedFile.getRandomName2()));
				}
			}
			else {
				// load from secondary
				key = retrieveKey();
				// Chooses the same copy as the first attempt above, but with no fallback.
				clearData = CUtils.decodeFileNative(key, null, resolvePath(cryptedFile.getSaveCount()%2 == 0 ? cryptedFile.getRandomName2() : cryptedFile.getRandomName1()));
			}
		}
		catch (Exception e) 
		{
			e.getMessage();
			clearData = null;
		}
		finally{
			if(key != null){
				Arrays.fill(key, (byte)0);
				key = null;
			}
		}
		
		return clearData;
	}

	public void resetAllFilesDir(){
		// disable writing so that nothing tries to write during clean up
		disableWritting();
		// Removes the configuration copies and key file too, while the in-memory config still
		// names the deleted files.
		FileUtils.deleteDir(filesDir);
	}

	public synchronized boolean saveFile(byte[] clearData, String fileName){
		if(writeDisabled) {
			return false;
		}
		
		boolean result  = true;
		
		byte[] key = null;
		
		try
		{
			key = retrieveKey();
			
			// get file info from conf
			CryptedFile cryptedFile = getCryptedFile(fileName);
	
			if(cryptedFile == null)
			{
				cryptedFile = new CryptedFile();
				cryptedFile.setName(fileName);
	
				@SuppressWarnings("unchecked")
				HashMap<String, CryptedFile> filesMap = (HashMap<String, CryptedFile>)config.get("fghij");
				if(filesMap == null)
				{
					return false;
				}
	
				filesMap.put(fileName, cryptedFile);
			}
	
			// generate target random name
			String targetRandomName = Generator.getRandomHexString(32);
			
			// even save count: write the primary copy
			if(cryptedFile.getSaveCount()%2 == 0)
			{
				// On failure the primary name is cleared and saved before returning false; the
				// earlier primary file is no longer referenced.
				if(CUtils.encodeBytesToFileNative(key, null, clearData, resolvePath(targetRandomName)) == false){
					cryptedFile.setRandomName1(null);
					this.saveConfig();
					return false;
				}
				else
				{	
					// delete old secured data
					FileUtils.deleteFile(resolvePath(cryptedFile.getRandomName1()));
					
					// set and save new name
					cryptedFile.setRandomName1(targetRandomName);
					// Moving to an odd count marks the primary as written, which lets the backup
					// block below run.
					cryptedFile.setSaveCount(cryptedFile.getSaveCount()+1);
					
					this.saveConfig();
				}
			}
			
			// write the backup copy
			if(cryptedFile.getSaveCount() == 0|| cryptedFile.getSaveCount()%2 == 1)
			{
				// generate target random name 2
				String targetRandomName2 = Generator.getRandomHexString(32);
				
				// refresh key
				key = retrieveKey();
				
				if(CUtils.encodeBytesToFileNative(key, null, clearData, resolvePath(targetRandomName2)) == false) {
					cryptedFile.setRandomName2(null);
				}
				else {
					// delete old secured data
					FileUtils.deleteFile(resolvePath(cryptedFile.getRandomName2()));
					
					// set and save new name
					cryptedFile.setRandomName2(targetRandomName2);
				}
					
				// Trace from count 0: the primary write makes it 1, this makes it 2, so each
				// complete save adds 2 and leaves the count even. If an exception comes between
				// the two writes, the odd count is kept and the next save writes only the backup.
				if(cryptedFile.getSaveCount() != 0) cryptedFile.setSaveCount(cryptedFile.getSaveCount()+1);
				this.saveConfig();
		}
		}
		catch (Exception e) 
		{
			e.getMessage();
			result = false;
		}
		finally{
			if(key != null){
				Arrays.fill(key, (byte)0);
				key = null;
			}
		}
		
		return result;
	}

	/******* Private methods *******/
	private CryptedFile getCryptedFile(String fileName) {
		@SuppressWarnings("unchecked")
		HashMap<String, CryptedFile> filesMap = (HashMap<String, CryptedFile>)config.get("fghij");

		if(filesMap == null)
			return null;
		else
			return filesMap.get(fileName);
	}
	
	/**
	 * Hashes the package name plus a fixed suffix with MD5, once or twice. Each byte becomes hex
	 * without zero padding, so bytes below 0x10 give one character and names can be shorter than
	 * 32.
	 */
	private static String computeConfName(Context ctx, boolean singleHash) throws NoSuchAlgorithmException {
		String tmp = ctx.getPackageName()+"327fbaPo";
		MessageDigest messageDigest = MessageDigest.getInstance("MD5");
		messageDigest.update(tmp.getBytes());
		byte[] res = messageDigest.digest();
		// second pass: MD5 of the first digest
		if (!singleHash) {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(res);
			res = messageDigest.digest();
		}
		StringBuffer sb = new StringBuffer();
        for(int i = 0; i < res.length; i++){
            sb.append(Integer.toHexString(res[i] & 0xFF));
        }
		return sb.toString();
	}
	
	
	/**
	 * No check on name: a null name yields a path ending in the text null.
	 */
	private String resolvePath (String name)
	{
		return filesDir + File.separator + name;
	}
	
	/**
	 * Tries the library search path first, then a file in the app's files directory; on success of
	 * either, libLoaded takes va's result.
	 */
	private static synchronized boolean loadNativeLibrary(Context ctx) {
		if (!libLoaded) {
			try {
				SecuLog.log("will load with System.loadLibrary");
				System.loadLibrary("lgys");
				SecuLog.log("load done");
				libLoaded = va(ctx);
			}
			catch (UnsatisfiedLinkError e) {
				e.printStackTrace();
				SecuLog.log("unsatisfied link error : " + e.getMessage());
				// try loading with absolute path
				try {
					SecuLog.log("will load with System.load : " + ctx.getFilesDir().getAbsolutePath() + "/" + "liblgys.so");
					System.load(ctx.getFilesDir().getAbsolutePath() + "/" + "liblgys.so");
					libLoaded = va(ctx);
				}
				catch (UnsatisfiedLinkError e2) {
					e2.printStackTrace();
					SecuLog.log("unsatisfied link error 2 : " + e2.getMessage());
				}
			}
		}
		return libLoaded;
	}

	private static native boolean va(Context context);
	
}
