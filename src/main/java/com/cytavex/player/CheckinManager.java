/*
 * Collects usage reports for several products, grouped by a client string, and sends each client's
 * unsent reports as one HTTPS GET check-in. reportUsage records an entry in mClients and posts a
 * send to the Handler one minute later, and each new report for that client pushes the send back
 * again. sendChekinForClient picks the unsent entries, builds a query with the MAC-based device id
 * and a ROM string, and runs the request on a new thread. mSending allows only one request in
 * flight, so reports and sends that arrive meanwhile are re-posted after the same delay, and
 * failed requests are retried the same way.
 */
package com.cytavex.player;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.cytavex.hss.utils.CpuInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * CheckinManager sends product usage check-ins to the check-in server
 *
 */
public class CheckinManager  {

	/**
	 * Base URL that already holds one query pair, so every parameter added later starts with '&'.
	 */
	private static final String CHECKIN_URL = "https://time.vendor.example/checkin?e=checkin";

	/**
	 * SCHEDULE messages carry a ProductCheckin to replay through reportUsage, and SEND messages
	 * carry the client string.
	 */
	private static final int MSG_SCHEDULE_CHECKIN = 1;
	private static final int MSG_SEND_CHECKIN = 2;

	/**
	 * One minute, used both for the debounce before a send and for every retry.
	 */
	private static final int DELAY_CHECKIN = 60 * 1000; // 1mn

	private static final String TAG = "CheckinManager";

	private static CheckinManager sInstance = null;

	private Context mContext = null;

	public enum LgyProduct { LGY_PLAYER, LGY_DRM, LGY_SDRM_PLAYER, LGY_HSS };

	/**
	 * Latest report of one product for one client; sent is set after a check-in for that client
	 * succeeds, and blocked records whether the server answered "not ok".
	 */
	public class ProductCheckin {
		public LgyProduct product;
		public String productName;
		public String version;
		public String build;
		public String theA;
		public String client;
		public boolean drm;
		public boolean sent;
		public boolean blocked;
	}

	/**
	 * Client string mapped to at most one entry per product, guarded by synchronized(this).
	 */
	private HashMap<String, HashMap<LgyProduct, ProductCheckin>> mClients = new HashMap<String, HashMap<LgyProduct, ProductCheckin>>();

	/**
	 * True while a request is in flight; reset on every exit path of the send, including the empty
	 * and failure ones.
	 */
	private boolean mSending = false;
	/**
	 * Client of the in-flight request, read by the worker thread to mark entries sent or to
	 * re-post a retry.
	 */
	private String mCurrentClient = null;

	/**
	 * Built without a Looper argument, so its messages run on the looper of the thread that first
	 * calls getInstance.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEND_CHECKIN:
				sendChekinForClient((String) msg.obj);
				break;
			case MSG_SCHEDULE_CHECKIN:
				// A report that arrives during a send is re-posted until the send finishes; only
				// the most recent pending report is kept.
				if (mSending) {
					mHandler.removeMessages(MSG_SCHEDULE_CHECKIN);
					Message newMsg = mHandler.obtainMessage(MSG_SCHEDULE_CHECKIN, msg.obj);
					mHandler.sendMessageDelayed(newMsg, DELAY_CHECKIN);
				} else {
					ProductCheckin pc = (ProductCheckin) msg.obj;
					reportUsage(pc.client, pc.product, pc.version, pc.build, pc.theA, pc.drm);
				}
				break;
			}
		}

	};

	/**
	 * Keeps the application context because the singleton outlives any caller's context.
	 */
	private CheckinManager(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Starts at index 1 because entry 0 is already sent in the main parameters; for [hss, drm,
	 * player] it yields "lgydrm:v:b;lgyplayer:v:b".
	 */
	private String formatIncludes(ArrayList<ProductCheckin> checkins) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < checkins.size(); i++) {
			if (i > 1) {
				sb.append(';');
			}
			ProductCheckin pc = checkins.get(i);
			sb.append(String.format("%s:%s:%s", pc.productName, pc.version, pc.build));
		}
		return sb.toString();
	}

	/**
	 * Returns the telephony device id and caches it in the app cache dir, or falls back to the
	 * cached file, or returns null if both fail.
	 */
	private String getIMEI() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm.getDeviceId() != null) {
			String imei = tm.getDeviceId();
			// cache the value so it can be read back when the device id is unavailable
			try {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(mContext.getCacheDir().getPath() + "/imei");
					fos.write(imei.getBytes());
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fos != null)
						fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return imei;
		}

		// The read loop stops on 0 or -1, and an empty file gives an empty string rather than
		// null.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(mContext.getCacheDir().getPath() + "/imei");
			int l;
			byte[] tmp = new byte[64];
			while ((l = fis.read(tmp)) > 0) {
				baos.write(tmp, 0, l);
			}
			return new String(baos.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	public static CheckinManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new CheckinManager(context);
		}
		return sInstance;
	}

	/**
	 * Same cache-then-fallback scheme as getIMEI, keyed on a "mac" file; returns null only when
	 * there is no connection info and no cached file.
	 */
	private String getMac() {
		WifiInfo info = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		if (info != null) {
			String mac = info.getMacAddress();
			// cache the value so it can be read back when no connection info is available
			try {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(mContext.getCacheDir().getPath() + "/mac");
					fos.write(mac.getBytes());
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (fos != null)
						fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mac;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(mContext.getCacheDir().getPath() + "/mac");
			int l;
			byte[] tmp = new byte[64];
			while ((l = fis.read(tmp)) > 0) {
				baos.write(tmp, 0, l);
			}
			return new String(baos.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Joins manufacturer, model, release, incremental build and the CpuInfo text with slashes,
	 * ending in a fixed suffix.
	 */
	private String getRomId() {
		CpuInfo ci = new CpuInfo();
		return String.format("%s/%s/Android/%s/%s/%s/0x0", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL, ci.toString());
	}

	/**
	 * True if any entry of the client is still unsent; an unknown client gives false.
	 */
	private boolean mustCheckinForClient(String client) {
		synchronized (this) {
			HashMap<LgyProduct, ProductCheckin> clientConfigs = mClients.get(client);
			if (clientConfigs != null)
				for (ProductCheckin pc : clientConfigs.values())
					if (!pc.sent)
						return true;
			return false;
		}
	}

	private String nameForProduct(LgyProduct product) {
		switch (product) {
		case LGY_PLAYER:
			return "lgyplayer";
		case LGY_DRM:
			return "lgydrm";
		case LGY_HSS:
			return "lgyhss";
		case LGY_SDRM_PLAYER:
			return "lgysdrmplayer";
		default:
			return null;
		}
	}

	/**
	 * Runs on the Handler thread, and the network call is moved to its own thread so the lock is
	 * not held during I/O.
	 */
	private void sendChekinForClient(String client) {
		synchronized (this) {
			final StringBuilder sb;
			HashMap<LgyProduct, ProductCheckin> clientConfigs = mClients.get(client);
			if (clientConfigs == null)
				return;
			// Another client's request is in flight, so this send is retried one minute later.
			if (mSending) {
				Message msg = mHandler.obtainMessage(MSG_SEND_CHECKIN, client);
				mHandler.sendMessageDelayed(msg, DELAY_CHECKIN);
				return;
			}
			mSending = true;

			// Fixed priority: the first unsent entry in HSS, SDRM player, DRM, player order
			// becomes the main product and the rest go in includes.
			ArrayList<ProductCheckin> clientConfigs2 = new ArrayList<ProductCheckin>();
			ProductCheckin pc = clientConfigs.get(LgyProduct.LGY_HSS);
			if (pc != null && !pc.sent) {
				clientConfigs2.add(pc);
			}
			pc = clientConfigs.get(LgyProduct.LGY_SDRM_PLAYER);
			if (pc != null && !pc.sent) {
				clientConfigs2.add(pc);
			}
			pc = clientConfigs.get(LgyProduct.LGY_DRM);
			if (pc != null && !pc.sent) {
				clientConfigs2.add(pc);
			}
			pc = clientConfigs.get(LgyProduct.LGY_PLAYER);
			if (pc != null && !pc.sent) {
				clientConfigs2.add(pc);
			}

			// Nothing unsent means the client was already checked in, so nothing is re-posted.
			if (clientConfigs2.size() == 0) {
				mSending = false;
				return;
			}

			String deviceId = getMac();
			if (deviceId == null) {
				mSending = false;
				Message msg = mHandler.obtainMessage(MSG_SEND_CHECKIN, client);
				// Clears pending sends for all clients before re-posting this one, so only this
				// retry remains.
				mHandler.removeMessages(MSG_SEND_CHECKIN);
				mHandler.sendMessageDelayed(msg, DELAY_CHECKIN);
				return;
			}
			pc = clientConfigs2.get(0);
			sb = new StringBuilder(CHECKIN_URL);
			if (deviceId != null)
				sb.append(String.format("&device-id=%s", deviceId));
			sb.append(String.format("&rom-id=%s", URLEncoder.encode(getRomId())));
			sb.append(String.format("&service-id=%s", URLEncoder.encode(client)));
			sb.append(String.format("&product=%s", pc.productName));
			sb.append(String.format("&version=%s", URLEncoder.encode(pc.version)));
			sb.append(String.format("&build=%s", URLEncoder.encode(pc.build)));
			// Unix time in seconds.
			sb.append(String.format("&stamp=%d", System.currentTimeMillis() / 1000));
			sb.append(String.format("&activation=%s", pc.drm ? "drm" : "default"));
			if (pc.theA != null && pc.theA.length() > 0)
				sb.append(String.format("&a=%s", URLEncoder.encode(pc.theA)));
			// With two entries, includes holds just the second, because formatIncludes skips index
			// 0.
			if (clientConfigs2.size() > 1)
				sb.append(String.format("&includes=%s", URLEncoder.encode(formatIncludes(clientConfigs2))));
			mCurrentClient = client;
			new Thread() {
				public void run() {
					InputStream is = null;
					try {
						URL url = new URL(sb.toString());
						URLConnection huc = (URLConnection) url.openConnection();
						huc.connect();
						// Only HTTP connections are checked for status; any code other than 200
						// frees mSending and retries in a minute.
						if (huc instanceof HttpURLConnection) {
							HttpURLConnection hucs = (HttpURLConnection) huc;
							int res = hucs.getResponseCode();
							if (res != 200) {
								mSending = false;
								Message msg = mHandler.obtainMessage(MSG_SEND_CHECKIN, mCurrentClient);
								mHandler.sendMessageDelayed(msg, DELAY_CHECKIN);
								return;
							}
						}
						is = huc.getInputStream();
						int l;
						byte[] tmp = new byte[64];
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						while ((l = is.read(tmp)) > 0) {
							baos.write(tmp, 0, l);
						}
						String res = new String(baos.toString());
						boolean blocked = false;
						// A body of "not ok", in any case, ends the whole process through
						// System.exit.
						if (res.equalsIgnoreCase("not ok")) {
							// blocked by the server, exit
							System.exit(0);
							blocked = true;
						}
						// Marks every entry of the client as sent, including entries added after
						// the URL was built, so a report that arrived during the request is not
						// sent on its own.
						synchronized (CheckinManager.this) {
							HashMap<LgyProduct, ProductCheckin> clientConfigs = mClients.get(mCurrentClient);
							if (clientConfigs != null) {
								for (ProductCheckin pc : clientConfigs.values()) {
									pc.sent = true;
									pc.blocked = blocked;
								}
							}
						}
						mSending = false;
					} catch (Exception e) {
						mSending = false;
						Message msg = mHandler.obtainMessage(MSG_SEND_CHECKIN, mCurrentClient);
						mHandler.sendMessageDelayed(msg, DELAY_CHECKIN);
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (Exception e) {
							}
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Records or refreshes the report, then (re)starts the one-minute countdown to a send; reports
	 * at t=0s and t=30s give one send at t=90s.
	 */
	public void reportUsage(String client, LgyProduct product, String version, String build, String theA, boolean drm) {
		synchronized (this) {
			HashMap<LgyProduct, ProductCheckin> clientConfigs = mClients.get(client);
			if (clientConfigs == null) {
				clientConfigs = new HashMap<LgyProduct, ProductCheckin>();
				mClients.put(client, clientConfigs);
			}
			if (mSending) {
				ProductCheckin checkin = new ProductCheckin();
				checkin.client = client;
				checkin.product = product;
				checkin.version = version;
				checkin.build = build;
				checkin.theA = theA;
				checkin.productName = nameForProduct(product);
				checkin.drm = drm;
				Message msg = mHandler.obtainMessage(MSG_SCHEDULE_CHECKIN, checkin);
				// Drops any earlier pending replayed report, so only the newest one is kept.
				mHandler.removeMessages(MSG_SCHEDULE_CHECKIN);
				mHandler.sendMessageDelayed(msg, DELAY_CHECKIN);
				return;
			}
			ProductCheckin pc = clientConfigs.get(product);
			// An existing entry is kept as is, with no version or build update, except an HSS
			// entry whose drm flag changed; the new entry is unsent, so it triggers a new
			// check-in.
			if (pc == null || (pc.product == LgyProduct.LGY_HSS && pc.drm != drm)) {
				ProductCheckin checkin = new ProductCheckin();
				checkin.product = product;
				checkin.productName = nameForProduct(product);
				checkin.version = version;
				checkin.build = build;
				checkin.theA = theA;
				checkin.drm = drm;
				clientConfigs.put(product, checkin);
			} else {
				// This post is removed and replaced right below, so each call leaves one pending
				// send for the client.
				if (mustCheckinForClient(client)) {
					mHandler.removeMessages(MSG_SEND_CHECKIN, client);
					Message msg = mHandler.obtainMessage(MSG_SEND_CHECKIN, client);
					mHandler.sendMessageDelayed(msg, DELAY_CHECKIN);
				}
			}
			mHandler.removeMessages(MSG_SEND_CHECKIN, client);
			Message msg2 = mHandler.obtainMessage(MSG_SEND_CHECKIN, client);
			mHandler.sendMessageDelayed(msg2, DELAY_CHECKIN);
		}
	}

}
