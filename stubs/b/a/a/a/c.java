// Stand-in for the crash-reporting kit's entry point that App initialises: it does nothing.
package b.a.a.a;

import android.content.Context;

public final class c {

    private c() {
    }

    public static void a(Context context, Object... kits) {
    }
}
