/*
 * Reads Linux network interface counters from a /proc net/dev style file and computes how much
 * they changed between two snapshots. Each data line becomes a 16-slot Long array indexed by the
 * RECV_ and SENT_ constants. The map form keys arrays by the line's first token, and its getDiff
 * sums deltas over keys with a given prefix. The list form keeps file order, and its getDiff
 * returns the largest delta at matching positions. Pass the older snapshot first so that deltas
 * come out positive.
 */
package com.welnelin.systemmonitor.backend;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkUtils {

	/**
	 * These are indices into each counter array: receive counters occupy 0 to 7 and transmit
	 * counters 8 to 15.
	 */
	public static final int RECV_BYTES = 0, RECV_PACKS = 1, RECV_ERRS = 2,
			RECV_DROP = 3, RECV_FIFO = 4, RECV_FRAME = 5, RECV_COMPRESSED = 6,
			RECV_MULTICAST = 7, SENT_BYTES = 8, SENT_PACKS = 9, SENT_ERRS = 10,
			SENT_DROP = 11, SENT_FIFO = 12, SENT_FRAME = 13,
			SENT_COMPRESSED = 14, SENT_MULTICAST = 15;

	private static final String netFile = "/proc/net/dev";

	public static Map<String, Long[]> readNetStat(String file) {
		Map<String, Long[]> ret;
		try {
			BufferedReader br = new BufferedReader(new FileReader(new File(file)));
			String line;
			String[] fields;
			Long[] lFields;
			int i, index;

			// The first two lines are column headers, so parsing begins on the third line.
			br.readLine(); // skip first lines
			br.readLine();
			line = br.readLine();

			ret = new HashMap<String, Long[]>();
			while (line != null) {
				// Splitting on a single space leaves empty tokens for runs of spaces, and the loop
				// skips them, so "lo:  5   7" fills the array with [5, 7].
				fields = line.trim().split(" ");
				lFields = new Long[16];
				index = 0;
				for (i = 1; i < fields.length; i++) {
					if (fields[i].equals(" ") || fields[i].equals("")) {
						continue;
					}
					lFields[index] = Long.parseLong(fields[i]);
					++index;
				}
				// The first token is used unchanged as the key, and a repeated name replaces the
				// earlier array.
				ret.put(fields[0], lFields);
				line = br.readLine();
			}

			br.close();
		}catch (Exception e){
			return null;
		}

		return ret;
	}

	public static List<Long[]> readNetStats(String file) {
		List<Long[]> ret;
		try {
			BufferedReader br = new BufferedReader(new FileReader(new File(file)));
			String line;
			String[] fields;
			Long[] lFields;
			int i, index;

			br.readLine(); // skip first lines
			br.readLine();
			line = br.readLine();

			ret = new ArrayList<Long[]>(20);
			while (line != null) {
				fields = line.trim().split(" ");
				lFields = new Long[16];
				index = 0;
				for (i = 1; i < fields.length; i++) {
					if (fields[i].equals(" ") || fields[i].equals("")) {
						continue;
					}
					lFields[index] = Long.parseLong(fields[i]);
					++index;
				}
				ret.add(lFields);
				line = br.readLine();
			}

			br.close();
		}catch (Exception e){
			return null;
		}

		return ret;
	}

	public static Map<String, Long[]> readNetStat() {
		return readNetStat(netFile);
	}
	public static List<Long[]> readNetStats() {
		return readNetStats(netFile);
	}
	public static List<Long[]> readNetStats(int pid) {
		return readNetStats("/proc/"+pid+"/net/dev");
	}

	public static long getDiff(Map<String, Long[]> stat1,
							   Map<String, Long[]> stat2, int field, String interfaceName) {
		if (stat1 == null || stat2 == null) {
			return 0;
		}
		long diff = 0;

		// Matching by prefix lets "eth" add up every eth interface: eth0 going from 100 to 150 and
		// eth1 going from 20 to 30 give 60.
		for (String key : stat1.keySet()) {
			if (!key.startsWith(interfaceName)) {
				continue;
			}
			try {
				long val1 = stat1.get(key)[field];
				long val2 = stat2.get(key)[field];
				diff += (val2 - val1);
			}catch (NullPointerException e){
				// interface or field missing in one of the snapshots
			}
		}

		return diff;
	}

	public static long getDiff(List<Long[]> stat1,
							   List<Long[]> stat2, int field) {
		if (stat1 == null || stat2 == null) {
			return 0;
		}
		long diff;
		long maxDiff = 0;

		// Entries are paired by position, and the result is 0 if no delta is positive: deltas of
		// 50 and 10 give 50.
		for (int i=0; i < stat1.size(); i++) {
			if (i >= stat1.size() || i >= stat2.size()) {
				continue;
			}
			long val1 = stat1.get(i)[field];
			long val2 = stat2.get(i)[field];
			diff = (val2 - val1);
			if (diff > maxDiff) {
				maxDiff = diff;
			}
		}

		return maxDiff;
	}
}
