package com.jalriro.connectionclass;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the download bandwidth measured by DeviceBandwidthSampler and the ConnectionQuality it
 * falls in, and tells the registered listeners each time that quality changes.
 */
public class ConnectionClassManager {

	public interface ConnectionClassStateChangeListener {
		void onBandwidthStateChange(ConnectionQuality bandwidthState);
	}

	/**
	 * Upper bounds in kbit/s of POOR, MODERATE and GOOD; faster is EXCELLENT.
	 */
	private static final double POOR_KBPS = 150, MODERATE_KBPS = 550, GOOD_KBPS = 2000;

	/**
	 * Weight of a new sample in the geometric average, so recent samples count more.
	 */
	private static final double SAMPLE_WEIGHT = 0.25;

	private static final ConnectionClassManager instance = new ConnectionClassManager();

	private final List<ConnectionClassStateChangeListener> listeners = new CopyOnWriteArrayList<>();

	private ConnectionQuality quality = ConnectionQuality.UNKNOWN;

	private double geometric_kbps = -1;

	private double sum_kbps = 0;

	private long samples = 0;

	public static ConnectionClassManager getInstance() {
		return instance;
	}

	/**
	 * @return the current quality, UNKNOWN before the first sample
	 */
	public synchronized ConnectionQuality register(ConnectionClassStateChangeListener listener) {
		listeners.add(listener);
		return quality;
	}

	public synchronized ConnectionQuality getCurrentBandwidthQuality() {
		return quality;
	}

	/**
	 * Exponential moving average of the samples' logarithms; -1 before the first sample.
	 */
	public synchronized double getGeometricDownloadKBitsPerSecond() {
		return geometric_kbps;
	}

	/**
	 * Mean of all samples, each weighing the same; -1 before the first sample.
	 */
	public synchronized double getAverageKBitsPerSecond() {
		return samples == 0 ? -1 : sum_kbps / samples;
	}

	/**
	 * Adds a sample of bytes received over time_ms. Empty samples (nothing received) are
	 * dropped, since they measure idle time rather than bandwidth.
	 */
	void addBandwidth(long bytes, long time_ms) {
		if (bytes <= 0 || time_ms <= 0) {
			return;
		}
		// bits per millisecond are kbit/s
		double kbps = bytes * 8.0 / time_ms;
		ConnectionQuality changed = null;
		synchronized (this) {
			geometric_kbps = samples == 0 ? kbps
					: Math.exp((1 - SAMPLE_WEIGHT) * Math.log(geometric_kbps) + SAMPLE_WEIGHT * Math.log(kbps));
			sum_kbps += kbps;
			samples++;
			ConnectionQuality q = geometric_kbps < POOR_KBPS ? ConnectionQuality.POOR
					: geometric_kbps < MODERATE_KBPS ? ConnectionQuality.MODERATE
					: geometric_kbps < GOOD_KBPS ? ConnectionQuality.GOOD
					: ConnectionQuality.EXCELLENT;
			if (q != quality) {
				quality = changed = q;
			}
		}
		if (changed != null) {
			for (ConnectionClassStateChangeListener listener : listeners) {
				listener.onBandwidthStateChange(changed);
			}
		}
	}
}
