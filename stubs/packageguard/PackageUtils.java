// Stand-in for the package-guard helper: hands straight on to PackageManager.getPackageInfo.
package packageguard;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class PackageUtils {

    private PackageUtils() {
    }

    public static PackageInfo getPackageInfoSafe(PackageManager pm, String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return pm.getPackageInfo(packageName, flags);
    }
}
