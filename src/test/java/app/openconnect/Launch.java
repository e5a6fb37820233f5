package app.openconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import app.openconnect.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app on Robolectric, its host here, against the stand-in resolver and panel
 * of stubs/, on a phone with automatic date and time on and the phone permission granted:
 * {@code mvn -q test -Dtest=Launch -Dpin=123456789012}. Surefire's default test names leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // With automatic time off, login shows only the date alert and wires no buttons.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // With the permission granted, the permission check goes straight to onPermissionGranted.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        System.out.println(((TextView) login.findViewById(R.id.vrsion)).getText());
        // Without -Dpin only the version label is printed.
        String pin = System.getProperty("pin");
        if (pin != null) {
            ((EditText) login.findViewById(R.id.edit_pin)).setText(pin);
            login.findViewById(R.id.btn_connect).performClick();
            Dialog alert = runUntilAnswered(login);
            System.out.println("Status: " + ((TextView) login.findViewById(R.id.status)).getText());
            if (alert != null) {
                System.out.println("Alert: " + message(alert));
            }
            // peek leaves the intent queued for later reads.
            Intent next = shadowOf(login).peekNextStartedActivity();
            if (next != null) {
                System.out.println("Started: " + next.getComponent().getClassName());
            }
        }
    }

    /** Runs the main looper until an alert shows or another activity starts, ten seconds at most. */
    static Dialog runUntilAnswered(Activity activity) throws InterruptedException {
        // 500 rounds × 20 ms sleep gives the ten seconds. The sleeps let network threads answer
        // between idles.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The progress HUD is a ProgressDialog and shows while waiting, so it is never taken
            // as the answer.
            if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                return dialog;
            }
            if (shadowOf(activity).peekNextStartedActivity() != null) {
                return null;
            }
            Thread.sleep(20);
        }
        return null;
    }

    static CharSequence message(Dialog alert) {
        return ((TextView) alert.findViewById(android.R.id.message)).getText();
    }
}
