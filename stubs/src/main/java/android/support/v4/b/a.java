// Stand-in for the minified support ActivityCompat (a), handing on to the platform permission calls.
package android.support.v4.b;

import android.app.Activity;
import android.content.Context;

public class a {
    /** checkSelfPermission */
    public static int b(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /** requestPermissions */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
