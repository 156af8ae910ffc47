/*
 * Holds a value that arrives once. done queues a callback while pending, or calls it at once after
 * resolution. resolve stores the value, opens the latch and runs the queued callbacks in order.
 * block waits on that latch from another thread.
 */
package com.jalriro.util;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class Deferred<T> {
	private enum State { PENDING, RESOLVED }
	State state = State.PENDING;
	ArrayList<Callback<T>> queue = new ArrayList<Callback<T>>();
	T resolution = null;
	CountDownLatch latch = new CountDownLatch(1);

	public Deferred<T> done(Callback<T> callback) {
		switch(this.state) {
			case RESOLVED:
				callback.call(this.resolution);
				break;
			case PENDING:
			default:
				this.queue.add(callback);
				break;
		}
		return this;
	}

	/**
	 * Only the first call takes effect; later calls return false and leave the value untouched.
	 */
	public boolean resolve(T resolution) {
		if(this.state == State.RESOLVED) {
			return false;
		} else {
			this.resolution = resolution;
			this.state = State.RESOLVED;
			this.latch.countDown();
			for(Callback<T> callback : this.queue) {
				callback.call(this.resolution);
			}
			this.queue = null;
			return true;
		}
	}

	public T get() {
		// Returns null while pending, the same as a resolution of null.
		return this.resolution;
	}

	public T block() throws InterruptedException {
		this.latch.await();
		return this.get();
	}

	public static <V> Deferred<V> pure(V value) {
		Deferred<V> deferred = new Deferred<V>();
		deferred.resolve(value);
		return deferred;
	}

	public interface Callback<U> {
		void call(U result);
	}
}
