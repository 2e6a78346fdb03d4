/*
 * Holds one network sample: Wi-Fi and mobile figures, each as a through value and the bytes
 * received and sent, plus the interval length and the time the sample was taken. The first
 * constructor stamps the current wall-clock time in milliseconds.
 */
package com.welnelin.systemmonitor.historybg;

import java.io.Serializable;
import java.util.GregorianCalendar;

public class NetData implements Serializable {
	private static final long serialVersionUID = -3687270606712856602L;

	public long timestamp;
	public long updateInterval;
	public long throughWifi;
	public long receiveBytesWifi;
	public long sentBytesWifi;
	public long throughMobile;
	public long receiveBytesMobile;
	public long sentBytesMobile;

	public NetData(long throughWifi, long receiveBytesWifi, long sentBytesWifi, long throughMobile,
			long receiveBytesMobile, long sentBytesMobile, long updateInterval) {
		this.throughWifi = throughWifi;
		this.receiveBytesWifi = receiveBytesWifi;
		this.sentBytesWifi = sentBytesWifi;
		this.throughMobile = throughMobile;
		this.receiveBytesMobile = receiveBytesMobile;
		this.sentBytesMobile = sentBytesMobile;
		timestamp = GregorianCalendar.getInstance().getTimeInMillis();
		this.updateInterval = updateInterval;
	}

	/**
	 * Builds a zero sample at a given time; all Wi-Fi and mobile counters keep their default 0,
	 * and only the timestamp and interval are set.
	 */
	public NetData(long timeBegin, long mUpdateInterval) {
		this.timestamp = timeBegin;
		this.updateInterval = mUpdateInterval;
	}
}
