/*
 * Replaces ActivityManager.getProcessMemoryInfo with one MemoryInfo per pid, in the order given.
 * Each is filled from this machine's /proc/PID/smaps_rollup: the digits of its Pss: line go into
 * otherPss, so that is the only PSS field set. A pid whose file can't be read, or that has no Pss
 * line, gets an all-zero MemoryInfo.
 */
package com.welnelin.systemmonitor.host;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Plays the system's part that Robolectric leaves out (it answers null): each pid's memory is its
 * PSS on this machine, from /proc/PID/smaps_rollup (0 once the process is gone).
 */
@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            try {
                // Stripping every non-digit turns a line such as "Pss:   12345 kB" into 12345,
                // kept in kB; a parse failure also lands in the catch below.
                for (String line : Files.readAllLines(Paths.get("/proc/" + pids[i] + "/smaps_rollup")))
                    if (line.startsWith("Pss:"))
                        infos[i].otherPss = Integer.parseInt(line.replaceAll("\\D", ""));
            } catch (Exception gone) {
                // the process ended
            }
        }
        return infos;
    }
}
