/*
 * Connection quality levels, each holding an int equal to its ordinal.
 */
package com.jalriro.connectionclass;

public enum ConnectionQuality {

	POOR(0), MODERATE(1), GOOD(2), EXCELLENT(3), UNKNOWN(4);
	
	private int val;
	
	ConnectionQuality(int val) {
		this.val = val;
	}

	public int getVal() {
		return this.val;
	}
	
}
