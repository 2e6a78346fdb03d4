// Stand-in for the root-shell library: runs the given commands in a real shell process on this
// machine ("sh", or "su" for the root shell) and returns the lines it prints on stdout.
package lib.root.shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Shell {

    /**
     * Returns the shell's stdout lines (stderr is dropped), or null when the shell can't be run.
     */
    public static List<String> run(String shell, String[] commands) {
        try {
            Process process = new ProcessBuilder(shell)
                    .redirectError(ProcessBuilder.Redirect.to(new File("/dev/null"))).start();
            OutputStream stdin = process.getOutputStream();
            for (String command : commands) {
                stdin.write((command + "\n").getBytes("UTF-8"));
            }
            stdin.write("exit\n".getBytes("UTF-8"));
            stdin.close();
            List<String> lines = new ArrayList<String>();
            BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            for (String line = stdout.readLine(); line != null; line = stdout.readLine()) {
                lines.add(line);
            }
            process.waitFor();
            return lines;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }

    public static class RootShell {

        /**
         * True when "su" answers as uid 0.
         */
        public static boolean isAvailable() {
            List<String> id = run(new String[]{"id"});
            return id != null && !id.isEmpty() && id.get(0).startsWith("uid=0");
        }

        public static List<String> run(String command) {
            return run(new String[]{command});
        }

        public static List<String> run(List<String> commands) {
            return run(commands.toArray(new String[commands.size()]));
        }

        public static List<String> run(String[] commands) {
            return Shell.run("su", commands);
        }
    }
}
