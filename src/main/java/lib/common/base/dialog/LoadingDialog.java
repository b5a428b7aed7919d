package lib.common.base.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

public class LoadingDialog {

    /**
     * Shows a spinner that the user cannot dismiss; it goes with the activity.
     */
    public static Dialog showLoading(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
