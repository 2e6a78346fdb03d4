/*
 * Bundles the CPU, RAM, I/O and network sample lists into one Serializable object; the constructor
 * stores the given list references as they are, without copying them.
 */
package com.welnelin.systemmonitor.historybg;

import java.io.Serializable;
import java.util.List;

public class BgData implements Serializable {

	private static final long serialVersionUID = 5034509093687830490L;

	public List<CpuData> cpuData;
	public List<RamData> ramData;
	public List<IoData> ioData;
	public List<NetData> netData;

	public BgData(final List<CpuData> cpuData, final List<RamData> ramData, final List<IoData> ioData,
			final List<NetData> netData) {
		this.cpuData = cpuData;
		this.ramData = ramData;
		this.ioData = ioData;
		this.netData = netData;
	}

}
