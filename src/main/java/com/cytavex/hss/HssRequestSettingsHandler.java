/*
 * Adjusts the default request settings: files are stored in a lib folder under the app's files
 * directory, existing files are overwritten, content is still returned when a request fails, and
 * data is not held in memory.
 */
package com.cytavex.hss;

import android.content.Context;

import com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler;
import com.cytavex.tools.requests.handlers.RequestFilePolicies;

final class HssRequestSettingsHandler extends DefaultRequestSettingsHandler
{
	private Context context;
	
	public HssRequestSettingsHandler(Context context, int timeout) {
		super(context, timeout);
		// Only the application context is kept, so the caller's context is not retained here.
		this.context = context.getApplicationContext();
	}
	
	@Override
	public final String getDataDirPath() {
		return context.getFilesDir().getAbsolutePath()+"/lib";
	}
	
	@Override
	public final RequestFilePolicies getExistingFilePolicy() {
		return RequestFilePolicies.OVERRIDE;
	}
	
	@Override
	public final boolean getContentOnError() {
		return true;
	}
	
	@Override
	public final boolean keepDataInMemory() {
		return false;
	}
}
