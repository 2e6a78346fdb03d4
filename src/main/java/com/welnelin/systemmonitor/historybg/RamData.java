/*
 * Holds one serializable RAM sample: the usage, the used, free and total amounts, and a
 * millisecond timestamp that is either taken at construction or supplied.
 */
package com.welnelin.systemmonitor.historybg;

import android.text.format.Time;

import java.io.Serializable;

public class RamData implements Serializable {

	private static final long serialVersionUID = 2043896090780580498L;
	public float usage;
	public long used, free, total, timestamp;
	
	public RamData(float usage, long used, long free, long total) {
		this.usage = usage;
		this.used = used;
		this.free = free;
		this.total = total;

        Time now = new Time();
        now.setToNow();
        timestamp = now.toMillis(false);
	}
	
	/**
	 * Takes free before used, the reverse of the first constructor's argument order.
	 */
	public RamData(float usage, long free, long used, long total, long timestamp) {
		this.usage = usage;
		this.used = used;
		this.free = free;
		this.total = total;
		this.timestamp = timestamp;
	}

}
