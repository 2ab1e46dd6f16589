// Stand-in for the Android support library: in-process broadcasts, delivered on the main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalBroadcastManager {
	private static LocalBroadcastManager instance;
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<BroadcastReceiver, List<IntentFilter>> receivers = new LinkedHashMap<>();

	private LocalBroadcastManager(Context context) {
		this.context = context;
	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {
		// A different application context replaces the instance; the library keeps its first
		// instance for the whole process.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new LocalBroadcastManager(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		receivers.computeIfAbsent(receiver, r -> new ArrayList<>()).add(filter);
	}

	public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
		receivers.remove(receiver);
	}

	/** Queues the intent for every receiver with a matching filter; false when none matches. */
	public synchronized boolean sendBroadcast(Intent intent) {
		String type = intent.resolveTypeIfNeeded(context.getContentResolver());
		List<BroadcastReceiver> targets = new ArrayList<>();
		for (Map.Entry<BroadcastReceiver, List<IntentFilter>> entry : receivers.entrySet()) {
			for (IntentFilter filter : entry.getValue()) {
				if (filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
					targets.add(entry.getKey());
					break;
				}
			}
		}
		if (targets.isEmpty()) {
			return false;
		}
		handler.post(() -> {
			for (BroadcastReceiver receiver : targets) {
				// A receiver unregistered after sending gets nothing.
				if (isRegistered(receiver)) {
					receiver.onReceive(context, intent);
				}
			}
		});
		return true;
	}

	private synchronized boolean isRegistered(BroadcastReceiver receiver) {
		return receivers.containsKey(receiver);
	}
}
