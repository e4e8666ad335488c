package pt.belmeria.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Part of the host: Android delivers a broadcast only to receivers whose filter holds all the
 * intent's categories, but Robolectric matches the action alone, so the app's error receivers would
 * get its results too. Each registered receiver is wrapped in one that checks the categories.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class CategoryMatchingContextImpl extends ShadowContextImpl {
	static final Map<BroadcastReceiver, BroadcastReceiver> wrapped = new ConcurrentHashMap<>();

	@Implementation
	@Override
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (receiver == null)
			return super.registerReceiver(null, filter);
		BroadcastReceiver matching = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (filter.matchCategories(intent.getCategories()) == null)
					receiver.onReceive(context, intent);
			}
		};
		wrapped.put(receiver, matching);
		return super.registerReceiver(matching, filter);
	}

	@Implementation
	@Override
	protected void unregisterReceiver(BroadcastReceiver receiver) {
		BroadcastReceiver matching = wrapped.remove(receiver);
		super.unregisterReceiver(matching != null ? matching : receiver);
	}
}
