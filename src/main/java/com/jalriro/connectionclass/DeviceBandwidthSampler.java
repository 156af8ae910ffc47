package com.jalriro.connectionclass;

import android.net.TrafficStats;
import android.os.Process;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * While sampling is on, hands the bytes this app receives to ConnectionClassManager once a
 * second, and the rest when sampling stops. Starting or stopping twice does nothing more.
 */
public class DeviceBandwidthSampler {

	private static final long SAMPLE_INTERVAL_MS = 1000;

	private static final DeviceBandwidthSampler instance = new DeviceBandwidthSampler();

	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "DeviceBandwidthSampler");
		thread.setDaemon(true);
		return thread;
	});

	private ScheduledFuture<?> sampling = null;

	private long last_bytes;

	private long last_ms;

	public static DeviceBandwidthSampler getInstance() {
		return instance;
	}

	public synchronized void startSampling() {
		if (sampling != null) {
			return;
		}
		last_bytes = TrafficStats.getUidRxBytes(Process.myUid());
		last_ms = System.nanoTime() / 1000000;
		sampling = timer.scheduleAtFixedRate(() -> {
			synchronized (this) {
				// a tick that waited for the lock while sampling stopped is dropped
				if (sampling != null) {
					sample();
				}
			}
		}, SAMPLE_INTERVAL_MS, SAMPLE_INTERVAL_MS, TimeUnit.MILLISECONDS);
	}

	public synchronized void stopSampling() {
		if (sampling == null) {
			return;
		}
		sampling.cancel(false);
		sampling = null;
		sample();
	}

	private void sample() {
		long bytes = TrafficStats.getUidRxBytes(Process.myUid());
		long now = System.nanoTime() / 1000000;
		if (bytes != TrafficStats.UNSUPPORTED && last_bytes != TrafficStats.UNSUPPORTED) {
			ConnectionClassManager.getInstance().addBandwidth(bytes - last_bytes, now - last_ms);
		}
		last_bytes = bytes;
		last_ms = now;
	}
}
