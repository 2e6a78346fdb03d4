/*
 * A pair of calls that start and stop a fragment's background monitor.
 */
package com.welnelin.systemmonitor.systemfragments;

public interface MonitorFragment{
	void resumeMonitor();
	void pauseMonitor();
}
