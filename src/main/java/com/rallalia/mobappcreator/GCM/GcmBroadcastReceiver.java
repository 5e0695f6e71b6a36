package com.rallalia.mobappcreator.GCM;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;

/**
 * Receives GCM pushes and hands them to GcmIntentService while holding a partial wake lock, which
 * the service releases through completeWakefulIntent (support-v4 r7 has no
 * WakefulBroadcastReceiver).
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
	private static final String EXTRA_WAKE_LOCK_ID = "com.rallalia.mobappcreator.GCM.wakelockid";
	/**
	 * Wake locks by id until the service releases them. The map is static so that
	 * completeWakefulIntent can find them.
	 */
	private static final HashMap<Integer, PowerManager.WakeLock> mActiveWakeLocks = new HashMap<Integer, PowerManager.WakeLock>();
	private static int mNextId = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The service gets the received intent itself (action and extras), as GCM expects.
		Intent service = new Intent(intent);
		service.setComponent(new ComponentName(context, GcmIntentService.class));

		synchronized (mActiveWakeLocks) {
			int id = mNextId++;
			// After overflow the ids restart at 1. Id 0 stays free as the "no lock" value that
			// completeWakefulIntent checks for.
			if (mNextId <= 0)
				mNextId = 1;
			service.putExtra(EXTRA_WAKE_LOCK_ID, id);

			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mobappcreator:gcm");
			// Not reference counted, so a single release frees the lock whatever the timeout has
			// done.
			wl.setReferenceCounted(false);
			// Released by the service; the timeout covers a service that never finishes.
			wl.acquire(60 * 1000);
			mActiveWakeLocks.put(id, wl);
		}
		// Started only after the lock is held, so the device cannot sleep between the broadcast
		// and the service start.
		context.startService(service);

		// GCM broadcasts are ordered; a result can only be set on an ordered broadcast.
		if (isOrderedBroadcast())
			setResultCode(Activity.RESULT_OK);
	}

	/**
	 * Releases the wake lock taken for this intent; false when it has none (or it was released).
	 */
	public static boolean completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		if (id == 0)
			return false;
		synchronized (mActiveWakeLocks) {
			PowerManager.WakeLock wl = mActiveWakeLocks.remove(id);
			if (wl != null) {
				wl.release();
				return true;
			}
			return false;
		}
	}
}
