/*
 * Drives LoginActivity under Robolectric against the local HTTPS server of StandInServer, which
 * answers both the resolve call and the PIN panel. Before each test, setUp starts or reuses that
 * server and turns automatic time on, because with it off the activity shows only a date alert.
 * verify grants the phone permission, submits a PIN and runs the main looper until an alert shows
 * or another activity starts. Tests then check the status text, the latest dialog, the started
 * intents and the application's preferences.
 */
package app.openconnect;

import static app.openconnect.Launch.message;
import static app.openconnect.Launch.runUntilAnswered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.openconnect.stubs.StandInServer;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Granted only inside verify; the permission test leaves it ungranted.
     */
    private static final String PHONE = android.Manifest.permission.READ_PHONE_STATE;
    private MyVpnApp app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Robolectric gives each test a fresh application and preferences, but start returns the
        // one running server, so its switches and paid PINs carry over between tests; hence the
        // finally blocks that reset them.
        server = StandInServer.start();
        app = (MyVpnApp) RuntimeEnvironment.getApplication();
        // Automatic time on lets the activity past its date check.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
    }

    /**
     * Neither grants the permission nor waits for replies, for tests of the form and the
     * permission prompt.
     */
    private LoginActivity enterPin(String pin) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.edit_pin)).setText(pin);
        login.findViewById(R.id.btn_connect).performClick();
        return login;
    }

    private LoginActivity verify(String pin) throws InterruptedException {
        shadowOf(app).grantPermissions(PHONE);
        LoginActivity login = enterPin(pin);
        // The returned dialog is ignored; callers read the latest dialog through alert().
        runUntilAnswered(login);
        return login;
    }

    private static String status(LoginActivity login) {
        return ((TextView) login.findViewById(R.id.status)).getText().toString();
    }

    private static Dialog alert() {
        Dialog alert = ShadowDialog.getLatestDialog();
        // A ProgressDialog or a dismissed alert fails here.
        assertTrue(alert instanceof AlertDialog && alert.isShowing());
        return alert;
    }

    private static void assertLoginUsable(LoginActivity login) {
        // After any error the progress HUD must be hidden and connect enabled again, so the user
        // can retry.
        assertFalse(login.hud.isShowing());
        assertTrue(login.findViewById(R.id.btn_connect).isEnabled());
    }

    @Test
    public void dateGuardShowsAlertAndWiresNothing() {
        // Turned off before setup, so the alert must come from creating the activity alone.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("Please Enabled Automatic date&time in Settings.", message(alert()).toString());
        assertFalse(login.findViewById(R.id.btn_connect).hasOnClickListeners());
        ((AlertDialog) alert()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A dialog button reaches its listener through a posted message, so the looper is idled
        // before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(login).getNextStartedActivity().getAction());
    }

    @Test
    public void pinFormChecksLength() {
        LoginActivity login = enterPin("");
        assertEquals("Please Enter PIN", status(login));
        EditText pin = (EditText) login.findViewById(R.id.edit_pin);
        pin.setText("12345");
        login.findViewById(R.id.btn_connect).performClick();
        assertEquals("Pin Must Be 12 Digits", status(login));
        // Thirteen digits typed leave twelve in the field, so the field itself caps the length.
        pin.setText("1234567890123");
        assertEquals(12, pin.length());
    }

    @Test
    public void showButtonTogglesPinAndDrawable() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        Button show = (Button) login.findViewById(R.id.btn_pwd);
        EditText pin = (EditText) login.findViewById(R.id.edit_pin);
        show.performClick();
        assertTrue(pin.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        // The background resource tells whether the PIN is shown or hidden.
        assertEquals(R.drawable.ic_visibile, shadowOf(show.getBackground()).getCreatedFromResId());
        show.performClick();
        assertTrue(pin.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.ic_invisibile, shadowOf(show.getBackground()).getCreatedFromResId());
    }

    @Test
    public void phonePermissionIsAskedThenSentToSettings() {
        LoginActivity login = enterPin("123456789012");
        // Without the grant, the first connect must request READ_PHONE_STATE.
        assertEquals(PHONE, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        // Pops whatever the first click started, so the later read sees only the settings intent.
        shadowOf(login).getNextStartedActivity();
        // The second click, with the permission asked before and still denied, must show an alert
        // whose button opens this app's details screen.
        login.findViewById(R.id.btn_connect).performClick();
        ((AlertDialog) alert()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(login).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:app.openconnect", settings.getDataString());
    }

    @Test
    public void offlineShowsAlert() throws InterruptedException {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // No active network makes IsNetworkAvailable false before any request is sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        verify("123456789012");
        assertEquals(app.getString(R.string.offline), message(alert()).toString());
    }

    @Test
    public void refusedPinShowsPanelReason() throws InterruptedException {
        // The PIN is not registered, so the panel answers Invalid Pin, which must appear both as
        // status and as alert.
        LoginActivity login = verify("123456789012");
        assertEquals("https://127.0.0.1/komfort/terrace/", app.getApp_preference().getString("cp_url", null));
        assertEquals("Invalid Pin", status(login));
        assertEquals("Invalid Pin", message(alert()).toString());
        // The default is true, so false here means login was written as false.
        assertFalse(app.getApp_preference().getBoolean("login", true));
    }

    @Test
    public void paidPinOpensMainAndStaysLoggedIn() throws InterruptedException {
        // Expiry far ahead, so the panel accepts the PIN and diffdays stays positive.
        server.registerPaidPin("111122223333", "2999-12-31");
        LoginActivity login = verify("111122223333");
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("111122223333", app.getApp_preference().getString("pin", null));
        assertTrue(status(login).startsWith("Expiry Date : 2999-12-31"));
        // With login saved, a fresh LoginActivity must start MainActivity at once and finish
        // itself.
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void expiredPinShowsExpiryAlert() throws InterruptedException {
        // The panel accepts this PIN, but the date is past; save_pindetails clamps the negative
        // day count to 0 and stores "0".
        server.registerPaidPin("444455556666", "2020-01-31");
        LoginActivity login = verify("444455556666");
        assertEquals("Pin Expired, Please contact your provider to recharge Pin", status(login));
        assertTrue(message(alert()).toString().contains("expired"));
        assertEquals("0", app.getApp_preference().getString("diffdays", null));
    }

    @Test
    public void unreachableResolverBlocksEveryHostThenClears() throws InterruptedException {
        // Records every key written, because the blocked-host marks are removed again by the end
        // and could not be seen in the store afterwards.
        Set<String> marked = new HashSet<>();
        SharedPreferences.OnSharedPreferenceChangeListener marks = (preferences, key) -> marked.add(key);
        app.getApp_preference().registerOnSharedPreferenceChangeListener(marks);
        // Every connection then drops before the TLS handshake, so each base URL in turn fails;
        // the finally resets it for later tests.
        server.setReachable(false);
        LoginActivity login;
        try {
            login = verify("123456789012");
        } finally {
            server.setReachable(true);
        }
        assertEquals("501:Please Contact Support:Please Contact Service Provider", message(alert()).toString());
        assertLoginUsable(login);
        // Each host must have been marked blocked at some point and cleared by the end.
        for (String host : app.getResources().getStringArray(R.array.base_url)) {
            assertTrue(marked.contains(host));
            assertFalse(app.getApp_preference().contains(host));
        }
    }

    @Test
    public void blockedHostsOrUnknownNameLeaveLoginUsable() throws InterruptedException {
        // Marks every host as blocked up front, so IsAllBaseurlblocked is true before any request
        // and the 501 alert must follow.
        SharedPreferences.Editor marks = app.getApp_preference().edit();
        for (String host : app.getResources().getStringArray(R.array.base_url)) {
            marks.putString(host, host);
        }
        marks.commit();
        LoginActivity login = verify("123456789012");
        assertEquals("501:Please Contact Support:Please Contact Service Provider", message(alert()).toString());
        assertLoginUsable(login);
        // Dismissed so that runUntilAnswered does not return on the old alert, which would still
        // be the latest showing dialog.
        alert().dismiss();
        // The resolver then answers Status 3 with no Answer list, so getAnswer returns null and
        // the 500 alert must follow.
        server.setResolving(false);
        try {
            login.findViewById(R.id.btn_connect).performClick();
            runUntilAnswered(login);
        } finally {
            server.setResolving(true);
        }
        assertEquals("500:Please Contact Support:Please Contact Support", message(alert()).toString());
        assertLoginUsable(login);
    }
}
