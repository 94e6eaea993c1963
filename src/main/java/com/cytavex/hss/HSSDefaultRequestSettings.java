/*
 * Request settings that keep HTTP cookies in a BasicCookieStore and persist them between runs as a
 * serialized object in an encrypted file managed by CryptoManager. The constructor loads the store
 * and falls back to an empty one when it cannot; saveCookies writes the store back after the
 * superclass has saved. The other overrides fix the policy: overwrite existing files, always use
 * the cookie store, and keep data in memory unless setKeepInMemory(false) is called.
 */
package com.cytavex.hss;

import android.content.Context;

import com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler;
import com.cytavex.tools.requests.handlers.RequestFilePolicies;
import com.cytavex.tools.security.CryptoManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.http.impl.client.BasicCookieStore;

public class HSSDefaultRequestSettings extends DefaultRequestSettingsHandler{

	public final static String COOKIE_FILE="hss_default_cookies";
	
	
	private boolean keepInMemory=true;

	private CryptoManager cryptoManager=null;

	public HSSDefaultRequestSettings(Context context, int logLevel) {
		super(context, logLevel);
		
		this.cryptoManager = CryptoManager.getInstance();

		this.mBasicCookieStore = new BasicCookieStore();
		
		// load cookies
		if (cryptoManager.hasEncryptedFile(COOKIE_FILE)) {
			ByteArrayInputStream fis = null;
			ObjectInputStream ois = null;
			try {
				fis = new ByteArrayInputStream(cryptoManager.loadFile(COOKIE_FILE, false));
				ois = new ObjectInputStream(fis);
				this.mBasicCookieStore = (BasicCookieStore) ois
						.readObject();
			} catch (Exception e) {
				e.printStackTrace();
				try {
					fis = new ByteArrayInputStream(cryptoManager.loadFile(COOKIE_FILE, true));
					ois = new ObjectInputStream(fis);
					this.mBasicCookieStore = (BasicCookieStore) ois
							.readObject();
				} catch (Exception e2) {
					e2.printStackTrace();
					this.mBasicCookieStore = new BasicCookieStore();
				}
			} finally {
				if (fis != null)
					try {
						fis.close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				if (ois != null)
					try {
						ois.close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
			}
		}
		else
			this.mBasicCookieStore = new BasicCookieStore();
	}
	
	@Override
	public String getDataDirPath() {
		return "";
	}

	@Override
	public RequestFilePolicies getExistingFilePolicy() {
		return RequestFilePolicies.OVERRIDE;
	}
	
	@Override
	public boolean keepDataInMemory() {
		return keepInMemory;
	}

	@Override
	public boolean useCookieStore() {
		return true;
	}
	
	/**
	 * Synchronized so two callers do not serialize and save the cookie file at the same time.
	 */
	@Override
	public synchronized void saveCookies() {
		super.saveCookies();
		
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oos=null;
        try
        {
            bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(this.mBasicCookieStore);
            oos.flush();
            
            // If the save fails the exception is only printed, and the in-memory store keeps its
            // cookies.
            cryptoManager.saveFile(bos.toByteArray(), COOKIE_FILE);
            oos.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (oos!=null)
				try {
					oos.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				};
            if (bos!=null){
        		try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				};
            }
        }
	}

	
	/**
	 * Takes effect through keepDataInMemory on later reads of the setting.
	 */
	public void setKeepInMemory(boolean keepInMemory) {
		this.keepInMemory = keepInMemory;
	}
	
	
}
