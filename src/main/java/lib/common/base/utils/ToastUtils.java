/*
 * Shows short toasts through the application context that init stores, so callers pass no Context;
 * init must run before the first show.
 */
package lib.common.base.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    private static Context appContext;

    /**
     * Called once from Application.onCreate.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void show(String message) {
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
    }
}
