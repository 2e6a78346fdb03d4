// Stand-in for the unnamed file helper: hands straight on to File.lastModified.
package unnamed;

import java.io.File;

public final class apkmania {

    private apkmania() {
    }

    public static long lastModified(File file) {
        return file.lastModified();
    }
}
