/*
 * Keeps a corrected clock as an offset added to System.currentTimeMillis, saved with the last
 * trusted time and elapsed runtime in an encrypted PrefFile. checkClock compares how far
 * elapsedRealtime moved with how far the corrected clock moved since the last check. That catches
 * rollbacks, jumps ahead and reboots, and the result is recorded as a ClockState. While the state
 * is not STATE_OK, it requests a time URL through RequestManager, or waits for a connection, and
 * the reply's Date header sets the offset in applySecureDate. Checks run at construction, every 30
 * s from the handler and from getSecureTimeMillis, each skipped when the last was under 2 s of
 * runtime ago.
 */
package com.cytavex.hss;

import android.os.Handler;
import android.os.SystemClock;

import org.apache.http.Header;

import com.cytavex.hss.receivers.ConnectionChangeReceiver;
import com.cytavex.tools.data.utils.PrefFile;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;
import com.cytavex.tools.security.CryptoManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class HSSClockManager implements ConnectionChangeReceiver.ConnectionChangeListener, IRequestStateChangeListener{

	private static HSSClockManager instance;
	/**
	 * Shared by all instances; retries and periodic checks are all posted here.
	 */
	private static Handler handler = new Handler();

	private PrefFile prefs = null;
	private enum ClockState{STATE_OK, STATE_MUST_VALIDATE, STATE_HACKED}

	private ClockState clockState = ClockState.STATE_MUST_VALIDATE;
	private long lastCheckTime = -1;
	private long lastSyncTime = -1;
	/**
	 * False until the first checkClock of this process finishes; a rollback found before then
	 * gives STATE_HACKED.
	 */
	private boolean validated = false; //to detect if it's our first check, etc
	/**
	 * Runtime of the last check or applied date; drives the 2 s throttle.
	 */
	private long lastElapsedTime = 0;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
	/**
	 * -1 means no time request is pending, which prevents duplicate requests.
	 */
	private int requestId = -1;
	private Runnable retryRequest = new Runnable() {
		@Override
		public void run() {
			requestNetworkTime();
		}
	};
	private Runnable periodicCheck = new Runnable() {
		@Override
		public void run() {
			synchronized (this){
				if (SystemClock.elapsedRealtime() - lastElapsedTime > 2000){
					checkClock();
				}
				// Reschedules itself, so the periodic check keeps running.
				handler.postDelayed(periodicCheck, 30000);
			}
		}
	};
	/**
	 * Doubles after each failed request (5 s, 10 s, 20 s) and returns to 5 s once a Date header is
	 * applied.
	 */
	private long retryDelay = 5000;

	private HSSClockManager(){
		boolean obfuscated = false;
		try{
			// loadFile is tried with flag false, then true; any failure leaves empty prefs.
			if(!CryptoManager.getInstance().hasEncryptedFile("HSSClockPrefs")){
				this.prefs = new PrefFile();
			}
			else{
				try{
					this.prefs = new PrefFile(CryptoManager.getInstance().loadFile("HSSClockPrefs", obfuscated));
				}
				catch (Exception e){
					obfuscated = !obfuscated;
					try{
						this.prefs = new PrefFile(CryptoManager.getInstance().loadFile("HSSClockPrefs", obfuscated));
					}
					catch (Exception ex){
						this.prefs = new PrefFile();
					}
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
			this.prefs = new PrefFile();
		}
		// Ordinal 0 is STATE_OK, the default for empty prefs, but on a first run checkClock then
		// sets STATE_MUST_VALIDATE.
		this.clockState = ClockState.values()[this.prefs.getValueInt("clock_state", 0)];

		checkClock();
		handler.postDelayed(periodicCheck, 30000);
	}

	static HSSClockManager getInstance() {
		return instance;
	}

	static void init() {
		if (HSSClockManager.instance != null)
			return;

		HSSClockManager.instance = new HSSClockManager();
	}

	/**
	 * With no stored Offset this is the plain system time.
	 */
	private long getCorrectedTime(){
		return System.currentTimeMillis() + this.prefs.getValueLong("Offset", 0);
	}

	private synchronized void checkClock(){

		long rt_s = System.currentTimeMillis(); //system time
		long ct_s = getCorrectedTime(); //corrected time
		long rt_r = SystemClock.elapsedRealtime(); //relative time since reboot

		long rt_s_t0 = this.prefs.getValueLong("last_trusted_system_time", 0);
		long rt_r_t0 = this.prefs.getValueLong("last_runtime", 0);
		//time spent between two checks, could be in the future, or negative..
		long delta_system = ct_s - rt_s_t0;

		// Corrected time since the last applied network date; with none stored it counts from 0,
		// so it is very large.
		long delta_last_check_system_s = getCorrectedTime() - this.prefs.getValueLong("last_clock_check", 0);

		long newSystemTime = rt_s_t0;

		// runtime has increased since the last check: compare its delta with the system clock's delta
		if (rt_r > rt_r_t0 && rt_r_t0 != 0){
			// Both deltas are in ms. Runtime up 600000 but corrected clock up only 300000 exceeds
			// 300000+60000, so the clock went back.
			long delta_runtime = rt_r - rt_r_t0;
			HSSLog.d("HSSClockManager", "increasing runtime");
			//check if delta_system is above a threshold of 1 minute
			if (delta_runtime > delta_system + 1000 * 60){
				HSSLog.w("HSSClockManager", "detected clock rollback change, delta_runtime = " + delta_runtime + " > delta_system = " + delta_system);
				if(!validated){
					HSSLog.e("HSSClockManager", "can't trust clock until we validate");
					clockState = ClockState.STATE_HACKED;
				}
				else{
					HSSLog.i("HSSClockManager", "can guess clock, but will revalidate when possible");
					this.clockState = ClockState.STATE_MUST_VALIDATE;
					// The offset makes corrected time equal last trusted time plus runtime:
					// trusted 1000000, runtime delta 600000, system now 1300000 gives offset
					// 300000.
					this.prefs.putLong("Offset", (rt_s_t0 + delta_runtime) - rt_s);
					//touch lgy file
					try {
						CryptoManager.getInstance().deleteEncryptedFile("lgy_drm_touch");
					} catch (Exception e) {}
				}
			}
			else{
				// Only after the first check of this process; a mismatch under a minute either way
				// is tolerated.
				if (validated && Math.abs(delta_runtime - delta_system) > 1000 * 60){
					HSSLog.w("HSSClockManager", "detected clock change to the future, delta_runtime = " + delta_runtime + " != delta_system = " + delta_system);
					this.clockState = ClockState.STATE_MUST_VALIDATE;
					this.prefs.putLong("Offset", (rt_s_t0 + delta_runtime) - rt_s);
					//touch lgy file
					try {
						CryptoManager.getInstance().deleteEncryptedFile("lgy_drm_touch");
					} catch (Exception e) {}
				}
			}
			// Trusted time advances by runtime, not by the system clock.
			newSystemTime = rt_s_t0 + delta_runtime;
		}
		else{
			HSSLog.d("HSSClockManager", "non increasing runtime, probably after a reboot");
			//reboot occured
			if (rt_s_t0 > 0){
				if (delta_system < 0){
					//rollback by system clock change, but no more info, can't know how much
					this.clockState = ClockState.STATE_HACKED;
					HSSLog.w("HSSClockManager", "detected clock rollback change, can't know how much");
					// Pins the corrected time to the last trusted time at this moment.
					this.prefs.putLong("Offset", rt_s_t0 - rt_s);
				}
				else{
					newSystemTime = ct_s;
					// Two days in ms is 172800000.
					if (delta_last_check_system_s > 1000 * 86400 * 2){
						HSSLog.i("HSSClockManager", "last validate was long ago, revalidate: " + delta_last_check_system_s);
						this.clockState = ClockState.STATE_MUST_VALIDATE;
					}
				}
			}
			else{
				//first run ever
				HSSLog.i("HSSClockManager", "first check ever, try to validate clock and use system clock at the moment");
				this.clockState = ClockState.STATE_MUST_VALIDATE;
				newSystemTime = rt_s;
				this.prefs.putLong("last_trusted_system_time", rt_s);
				this.prefs.putLong("Offset", 0);
			}
		}

		// Runs in every branch, so the next check measures from here.
		this.prefs.putLong("last_trusted_system_time", newSystemTime);
		this.prefs.putLong("last_runtime", rt_r);
		this.prefs.putInt("clock_state", this.clockState.ordinal());
		this.validated = true;
		lastElapsedTime = rt_r;

		//run this in a non-critical thread
		try {
			// savePrefs is synchronized on this object, so the thread waits until checkClock
			// releases the lock.
			new Thread(){
				@Override
				public void run() {
					savePrefs();
				}
			}.start();
		}
		catch (Exception ignore){}

		HSSLog.d("HSSClockManager", "current date: " + (new Date(newSystemTime)).toString());
		if (this.clockState != ClockState.STATE_OK){
			requestNetworkTime();
		}
	}

	/**
	 * Sends one request at a time. While offline it registers for connection changes instead, and
	 * on an exception it retries after 30 s.
	 */
	private void requestNetworkTime(){
		try {
			if (HSSConnectionManager.getInstance().isConnected()){
				//run async request
				if (requestId == -1){
					HSSLog.d("HSSClockManager", "launchTimeRequest");
					RequestManager.getInstance().registerStateChangeListener(HSSClockManager.this);
					requestId = RequestManager.getInstance().addRequest("time", "https://time.drm-service.example");
				}
			}
			else{
				ConnectionChangeReceiver.getInstance().registerListener(this);
			}
		}
		catch (Exception ignore){
			handler.postDelayed(retryRequest, 30000);
		}
	}

	@Override
	public final void onNewBearerCode(int bearerCode) {
		// A nonzero code stops listening and retries the request.
		if (bearerCode != 0) {
			ConnectionChangeReceiver.getInstance().unregisterListener(this);
			requestNetworkTime();
		}
	}

	@Override
	public final void onRequestComplete(int reqId, byte[] body, String charset, Header[] headers) {
		// Completions of other requests are ignored. The first header named exactly "Date" is
		// applied; without one a retry is scheduled with the doubled delay.
		if (requestId == reqId){
			boolean done = false;
			if (headers != null){
				for (Header header: headers){
					if (header != null && "Date".equals(header.getName())){
						done = true;
						applySecureDate(header.getValue());
						break;
					}
				}
			}
			requestId = -1;
			if (!done){
				handler.postDelayed(retryRequest, retryDelay);
				retryDelay *= 2;
			}
			else{
				retryDelay = 5000;
			}
		}
	}

	@Override
	public final void onRequestStarted(int reqId, String path) {

	}

	@Override
	public final void onRequestError(int reqId, RequestErrors error, String errorPhrase, byte[] body, Header[] headers){
		// A failure of this request frees the slot and schedules a retry with backoff.
		if (reqId == requestId){
			requestId = -1;
			handler.postDelayed(retryRequest, retryDelay);
			retryDelay *= 2;
		}
	}


	//write prefs in crypto file
	private synchronized void savePrefs(){
		try {
			CryptoManager.getInstance().saveFile(this.prefs.getData(), "HSSClockPrefs");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets "secure time" from getCorrectedTime. The time is then corrected when the system time is in the future, and it
	 * returns a time in the past when the system clock rollback.
     */
	final synchronized long getSecureTimeMillis(){
		// Same 2 s runtime throttle as the periodic check.
		if (SystemClock.elapsedRealtime() - lastElapsedTime > 2000){
			checkClock();
		}
		return getCorrectedTime();
	}

	/**
	 * Sets the value of the secure date obtained from the HSS, unless the clock is already validated.
	 * @param date String representation of the date, parseable by SimpleDateFormat with the following pattern:
	 *             "EEE, dd MMM yyyy HH:mm:ss zzz"
     */
	final synchronized void setSecureDate(String date){
		if (this.clockState != ClockState.STATE_OK){
			HSSLog.d("HSSClockManager", "setSecureDateFromHSS: " + date);
			applySecureDate(date);
		}
	}

	/**
	 * A parse failure changes nothing. Otherwise it sets STATE_OK with offset = server time minus
	 * system time: server 1000500 and system 1000000 give 500. It also records that time as
	 * trusted and as the last clock check; the next checkClock save writes them to the file.
	 */
	private synchronized void applySecureDate(String date){
		try {
			HSSLog.d("HSSClockManager", "setSecureDate: " + date);
			long rt_s = System.currentTimeMillis();
			long rt_r = SystemClock.elapsedRealtime();
			long date_time = dateFormat.parse(date).getTime();
			this.clockState = ClockState.STATE_OK;
			//save changes
			this.prefs.putLong("Offset", date_time - rt_s);
			this.prefs.putLong("last_trusted_system_time", date_time);
			this.prefs.putLong("last_runtime", rt_r);
			this.prefs.putInt("clock_state", this.clockState.ordinal());
			this.prefs.putLong("last_clock_check", date_time);
			this.lastElapsedTime = rt_r;
		}
		catch (Exception e){
			e.printStackTrace();
			return;
		}

		//touch lgy file
		try {
			CryptoManager.getInstance().deleteEncryptedFile("lgy_drm_touch");
		} catch (Exception e) {}
	}
}
