package com.welnelin.systemmonitor.historybg;

import java.io.Serializable;
import java.util.GregorianCalendar;

/**
 * Represents a snapshot of the network
 */
public final class NetSample implements Serializable{

    private static final long serialVersionUID = -3687270606712856602L;

    public long usage;
    public long wifiRecv;
    public long wifiSend;
    public long usageCount;
    public long mobileRecv;
    public long mobileSend;
    public long timestamp;
    public long intervalMillis;

    /**
     * Byte counts cover one interval of intervalMillis; the timestamp is the current time at
     * construction. usageCount is taken from wifiCount.
     */
    public NetSample(long usage, long wifiRTime, long wifiWTime, long wifiCount, long mobileRTime, long mobileWTime, long intervalMillis){
        this.usage = usage;
        this.wifiRecv = wifiRTime;
        this.wifiSend = wifiWTime;
        this.usageCount = wifiCount;
        this.mobileRecv = mobileRTime;
        this.mobileSend = mobileWTime;
        this.timestamp = GregorianCalendar.getInstance().getTimeInMillis();
        this.intervalMillis = intervalMillis;
    }

    /**
     * Sets only time and interval; every counter stays 0.
     */
    public NetSample(long timestamp, long intervalMillis) {
        this.timestamp = timestamp;
        this.intervalMillis = intervalMillis;
    }
}
