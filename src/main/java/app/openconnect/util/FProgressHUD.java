/*
 * Wraps one non-cancelable ProgressDialog behind a chained builder: create, then setStyle and
 * setLabel each return the same object, then show and dismiss. Whatever Style is passed, the
 * dialog takes the horizontal bar, on which setMaxProgress and setProgress act.
 */
package app.openconnect.util;

import android.app.ProgressDialog;
import android.content.Context;

public class FProgressHUD {

    public enum Style {
        PIE_DETERMINATE
    }

    private final ProgressDialog dialog;

    private FProgressHUD(Context context) {
        dialog = new ProgressDialog(context);
        // The back key does not close it; only dismiss does.
        dialog.setCancelable(false);
    }

    public static FProgressHUD create(Context context) {
        return new FProgressHUD(context);
    }

    public FProgressHUD setStyle(Style style) {
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        return this;
    }

    public FProgressHUD setLabel(String label) {
        dialog.setMessage(label);
        return this;
    }

    public void setMaxProgress(int maxProgress) {
        dialog.setMax(maxProgress);
    }

    public void setProgress(int progress) {
        dialog.setProgress(progress);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
