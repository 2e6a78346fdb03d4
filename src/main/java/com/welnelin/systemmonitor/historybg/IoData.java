/*
 * Holds one disk I/O sample: a usage value, the bytes read and written during the interval, the
 * interval length and the time the sample was taken.
 */
package com.welnelin.systemmonitor.historybg;

import java.io.Serializable;
import java.util.GregorianCalendar;

public class IoData implements Serializable {
	private static final long serialVersionUID = 6672708347539882349L;

	public float usage;
	public long bytesRead;
	public long bytesWritten;
	public long timestamp;
	public long updateInterval;

	/**
	 * Stamps the current wall-clock time in milliseconds.
	 */
	public IoData(final float usage, final long bytesRead, final long bytesWritten, final long updateInterval) {
		this.usage = usage;
		this.bytesRead = bytesRead;
		this.bytesWritten = bytesWritten;
		this.timestamp = GregorianCalendar.getInstance().getTimeInMillis();
		this.updateInterval = updateInterval;
	}

	/**
	 * Builds a zero sample at a given time, with usage and byte counts left at their default 0.
	 */
	public IoData(final long timeBegin, final long updateInterval) {
		this.timestamp = timeBegin;
		this.updateInterval = updateInterval;
	}
}
