/*
 * Sorts one runtime permission into one of four listener callbacks. A private preferences file
 * named permissions records for each permission whether it was asked for before, so a permission
 * that is neither granted nor due a rationale counts as first-time once and as disabled on every
 * later check.
 */
package app.openconnect.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {

    public interface PermissionAskListener {
        void onNeedPermission();

        void onPermissionPreviouslyDenied();

        void onPermissionDisabled();

        void onPermissionGranted();
    }

    public static void checkPermission(Activity activity, String permission, PermissionAskListener listener) {
        SharedPreferences asked = activity.getSharedPreferences("permissions", Context.MODE_PRIVATE);
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionGranted();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            listener.onPermissionPreviouslyDenied();
        } else if (!asked.getBoolean(permission, false)) {
            // The flag is written before the callback, so the next check for this permission
            // reaches onPermissionDisabled.
            asked.edit().putBoolean(permission, true).commit();
            listener.onNeedPermission();
        } else {
            listener.onPermissionDisabled();
        }
    }
}
