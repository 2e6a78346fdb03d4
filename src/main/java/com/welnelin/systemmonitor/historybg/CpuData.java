/*
 * Holds one CPU sample: arrays of current, minimum and maximum frequency and of usage, plus the
 * time the sample was taken.
 */
package com.welnelin.systemmonitor.historybg;

import android.text.format.Time;

import java.io.Serializable;

public class CpuData implements Serializable {

	private static final long serialVersionUID = -6551566965092519901L;

	public int[] frequency;
	public int[] minFrequency;
	public int[] maxFrequency;
	public float[] usage;
	public long timestamp;

	public CpuData(final int[] frequency, final int[] minFrequency, final int[] maxFrequency, final float[] usage) {
		this.frequency = frequency;
		this.minFrequency = minFrequency;
		this.maxFrequency = maxFrequency;
		this.usage = usage;
		// Stamps the current wall-clock time in milliseconds; toMillis(false) uses the
		// daylight-saving flag that setToNow set.
		final Time time = new Time();
		time.setToNow();
		this.timestamp = time.toMillis(false);

	}

	/**
	 * Builds a zero-valued sample at a given time, with one-element arrays so index 0 can always
	 * be read.
	 */
	public CpuData(final long timeBegin) {
		this.frequency = new int[1];
		this.minFrequency = new int[1];
		this.maxFrequency = new int[1];
		this.usage = new float[1];
		this.usage[0] = 0;
		this.timestamp = timeBegin;
	}
}
