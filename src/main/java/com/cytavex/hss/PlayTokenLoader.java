/*
 * Runs a play or replay token request as an Android support Loader and turns the line-based reply
 * into a PlayTokenResult. forceLoad leads to onForceLoad, which registers this loader with the
 * shared request manager and sends the request. The two callbacks accept only the stored request
 * id, build a result, cache it in lastResult, post its delivery to the handler's thread and
 * unregister. onStartLoading reuses a cached success but reloads after an error, and reset or
 * abandon unregisters the listener.
 */
package com.cytavex.hss;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.Loader;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.listeners.HSSRequestListener;

import java.util.HashMap;

public class PlayTokenLoader extends Loader<PlayTokenResult> implements HSSRequestListener
{
	/**
	 * Holds the last result across stop and start, so a success can be delivered again without a
	 * new request.
	 */
	private PlayTokenResult lastResult = null;
	private HSSRequestManager requestManager = HSSAgent.getRequestManager();
	/**
	 * Created on the constructing thread, so results are delivered on that thread's looper and not
	 * on the callback's thread.
	 */
	private Handler handler = new Handler();
	
	private String token = null;
	private String deviceId = null;
	private String replayId = null;
	private String romId = null;
	private Bundle arguments = null;
	/**
	 * Holds the id of the pending request, or -1 when there is none; callbacks with any other id
	 * are ignored.
	 */
	private int requestId = -1;
	
	/**
	 * 
	 * @param context
	 * @param token
	 * @param replayId optional replay id. Can be null.
	 */
	public PlayTokenLoader(Context context, String token, String replayId)
	{
		this(context, token, replayId, null, null);
	}

	/**
	 * 
	 * @param context
	 * @param token
	 * @param deviceId		optional alternative device id. can be null
	 * @param romId			optional alternative rom id. can be null
	 * @param replayId 		optional replay id. Can be null.
	 */
	public PlayTokenLoader(Context context, String token, String replayId, String deviceId, String romId)
	{
		super(context);
		this.token = token;
		this.replayId = replayId;
		this.deviceId = deviceId;
		this.romId = romId;
	}

	public Bundle getArguments()
	{
		return arguments;
	}
	
	@Override
	protected void onAbandon()
	{
		super.onAbandon();
		requestManager.unregisterListener(this);
	}

	@Override
	protected void onForceLoad()
	{
		super.onForceLoad();
		requestManager.registerListener(this);
		HashMap<String, String> getParams = new HashMap<String, String>();
		
		HashMap<String, String> headers = new HashMap<String, String>();
		// The rom id header always carries the user agent, even when a custom romId is used for
		// the query parameter.
		headers.put("X-Lgy-Hss-Rom-Id", HSSAuthentManager.getInstance().getUserAgent());
		
		getParams.put("delivery", "streaming");
		// A replay id sets mode replay and is sent as f; without one, mode play is sent with the
		// token alone.
		if(replayId != null)
		{
			getParams.put("t", token);
			getParams.put("m", "replay");
			getParams.put("f", replayId);
		}
		
		else
		{
			getParams.put("t", token);
			getParams.put("m", "play");
		}
			
		
		// A null deviceId or romId falls back to the value from the authentication manager.
		getParams.put("device-a", deviceId != null ? deviceId : HSSAuthentManager.getInstance().getAltDeviceId());
		getParams.put("device-rom-id", romId != null ? romId : HSSAuthentManager.getInstance().getUserAgent());
		getParams.put("e", "play");
			
		requestId = requestManager.addServiceRequest("play", "play/tsr", null, getParams, headers, null);
	}

	@Override
	public void onHSSRequestComplete(int id, byte[] response, String response_type)
	{
		if(id == requestId)
		{
			// Cleared before parsing, so a second callback for the same id is ignored.
			requestId = -1;
			// After a reset the reply is dropped without building a result; onReset has already
			// unregistered.
			if(!this.isReset())
			{
				PlayTokenResult result = new PlayTokenResult();
				try{
					String[] lines = new String(response).split("\n");
					String url = null;
					String licenseUrl = null;
					String licenseCustomData = null;
					String fid = null;
					
					// token was ok
					if(lines.length > 0 && "ok".equalsIgnoreCase(lines[0])){
						if(lines.length > 1) url = lines[1];
					}
					// check and set request errors
					else
					{
						int errCode = -1;
						// The code is parsed from the text after a leading E: E42 gives 42 and E0
						// gives -1, while a non-numeric tail or a line without E gives 0.
						if(lines.length > 0 && lines[0].startsWith("E"))
						{
							try { 
								errCode = Integer.parseInt(lines[0].substring(1), 10);
								if(errCode == 0) errCode = -1;
							}
							catch(Exception e) { errCode = 0; }
						}
						else
						{
							errCode = 0;
						}
						result.error = new HSSError(9, errCode, (lines.length > 0 ? lines[0] : "empty response"));
					}
					
					// License fields and fid are copied even when the status line reported an
					// error.
					if(lines.length > 4) licenseUrl = lines[4];
					if(lines.length > 5) licenseCustomData = lines[5];
					if(lines.length > 7) fid = lines[7];
					result.url = url;
					result.licenseUrl = licenseUrl;
					result.licenseCustomData = licenseCustomData;
					result.fid = fid;
					result.token = token;
				}catch(Exception e)
				{
					// Any exception while parsing replaces the result with a generic error that
					// still carries the token.
					result.error = new HSSError(9, 0, "error parsing response");
					result.token = token;
				}
				lastResult = result;
				
				// The Runnable reads lastResult when it runs on the handler's thread, not when it
				// is posted.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						PlayTokenLoader.this.deliverResult(lastResult);
					}
				});
				
				
				requestManager.unregisterListener(this);
			}
		
		}
		
	}

	@Override
	public void onHSSRequestError(int id, HSSError error)
	{
		if(id == requestId)
		{
			requestId = -1;
			if(!this.isReset())
			{
				PlayTokenResult result = new PlayTokenResult();
				// Only the error is set; url, license fields and token stay unset.
				result.error = error;
				lastResult = result;
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						PlayTokenLoader.this.deliverResult(lastResult);
					}
				});
				requestManager.unregisterListener(this);
			}
		}
	}

	@Override
	protected void onReset()
	{
		super.onReset();
		requestManager.unregisterListener(this);
	}

	
	@Override
	protected void onStartLoading()
	{
		super.onStartLoading();
		
		// A cached success is delivered at once; a cached error is never delivered again.
		if(lastResult != null && lastResult.error == null)
		{
			deliverResult(lastResult);
		}

		// After a content change a cached success is delivered and also fetched again.
		if(takeContentChanged() || lastResult == null || lastResult.error != null)
		{
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		super.onStopLoading();
	}

	@Override
	public void deliverResult(PlayTokenResult data) {
		// Clearing the cache here makes the next start send a new request.
		if (isReset()) {
			// A result came in while the loader is reset.  We
			// don't need the result.
			// 'release' any old data
			lastResult = null;
			return;
		}
		// While stopped, the result stays in lastResult, and onStartLoading delivers it on the
		// next start if it succeeded.
		if (isStarted()) {
			super.deliverResult(data);
		}
	}
}
