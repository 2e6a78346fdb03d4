/*
 * Small helpers that read the first value of a sysfs or proc file, returning -1 or "-1" when it
 * can't be read.
 */
package com.welnelin.systemmonitor.backend;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class SysFileReader {

	public static int readIntFile(RandomAccessFile raf) {
		int result = -1;

		try {
			// Seeks to 0 so the same open file can be read again for a fresh value; an IOException
			// leaves -1.
			raf.seek(0);
			result = Integer.valueOf(raf.readLine());
		} catch (IOException e) {

		}

		return result;
	}

	public static String readFirstLine(String location) {
		File file = new File(location);

		String result = "-1";

		FileReader reader = null;

		if (file.exists()) {
			try {
				StringBuilder stringBuilder = new StringBuilder();
				reader = new FileReader(location);
				int read;

				// Stops at the first newline or carriage return, so only the first line is kept; a
				// file that exists but fails to read still gives "-1".
				while (((read = reader.read()) != -1)
						&& ((char) read) != '\n' && ((char) read) != '\r') {
					stringBuilder.append((char) read);
				}

				result = stringBuilder.toString();
			} catch (IOException e) {
			} finally {
				try {
					if (reader != null)
						reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

}
