// Stand-in for the Facebook Android SDK class com.facebook.RequestBatch (the sign-in service is
// not rebuilt here).
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Several Requests sent one after another on one background thread. Each request's callback runs
 * on the main thread as its answer arrives; the batch callbacks run there after all of them.
 */
public class RequestBatch {

	public interface Callback {
		void onBatchCompleted(RequestBatch batch);
	}

	private final List<Request> requests;
	private final List<Callback> callbacks = new ArrayList<Callback>();

	public RequestBatch(List<Request> requests) {
		this.requests = new ArrayList<Request>(requests);
	}

	public void addCallback(Callback callback) {
		synchronized (callbacks) {
			if (!callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	public void removeCallback(Callback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	public int size() {
		return requests.size();
	}

	public void executeAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (Request request : requests) {
					request.deliver(request.execute());
				}
				// Posted after every request's callback, so it runs after them on the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						List<Callback> current;
						synchronized (callbacks) {
							current = new ArrayList<Callback>(callbacks);
						}
						for (Callback callback : current) {
							callback.onBatchCompleted(RequestBatch.this);
						}
					}
				});
			}
		}).start();
	}
}
