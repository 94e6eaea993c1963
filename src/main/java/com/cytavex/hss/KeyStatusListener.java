package com.cytavex.hss;

import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the key ids a MediaDrm session reports for a download, then wakes the waiting thread.
 */
@TargetApi(Build.VERSION_CODES.M)
class KeyStatusListener implements MediaDrm.OnKeyStatusChangeListener {
	boolean keysUpdated = false;
	List<byte[]> kids = new ArrayList<byte[]>();

	/**
	 * The download argument is accepted but not stored.
	 */
	KeyStatusListener(HSSDownload download) {
	}

	@Override
	public void onKeyStatusChange(MediaDrm md, byte[] sessionId, List<MediaDrm.KeyStatus> keyInformation, boolean hasNewUsableKey) {
		// WidevineLicenseExchange waits on this same monitor. notifyAll wakes it only after the
		// key ids of this callback are added. kids grows across callbacks.
		synchronized (this) {
			for (MediaDrm.KeyStatus ks : keyInformation)
				kids.add(ks.getKeyId());
			keysUpdated = true;
			notifyAll();
		}
	}
}
