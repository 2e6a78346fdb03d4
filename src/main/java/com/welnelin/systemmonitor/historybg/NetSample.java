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
     * construction. usage holds the Wi-Fi total and usageCount the mobile total.
     */
    public NetSample(long wifiTotal, long wifiRecv, long wifiSend, long mobileTotal, long mobileRecv, long mobileSend, long intervalMillis){
        this.usage = wifiTotal;
        this.wifiRecv = wifiRecv;
        this.wifiSend = wifiSend;
        this.usageCount = mobileTotal;
        this.mobileRecv = mobileRecv;
        this.mobileSend = mobileSend;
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
