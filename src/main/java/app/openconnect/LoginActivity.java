/*
 * Runs the PIN sign-in screen. It first requires automatic date and time, then jumps straight to
 * MainActivity when a stored "login" or "vpn" flag is set, and otherwise accepts only a
 * 12-character PIN. Once READ_PHONE_STATE is granted and a network is available, it either reuses
 * a saved "cp_url" server address or finds one in GetBaseUrl, then posts the PIN there in
 * VerifyPin. GetBaseUrl and VerifyPin call each other after connection-level failures, storing
 * each failed host as a preference key that GetBaseUrl checks before using a host, until MyVpnApp
 * reports every base address blocked. All lasting results live in the MyVpnApp preferences, which
 * onCreate reads on later launches.
 */
package app.openconnect;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.openconnect.Pojos.Answer;
import app.openconnect.Pojos.Pinpojo;
import app.openconnect.Pojos.ProxyIpPojo;
import app.openconnect.Services.IWebmethods;
import app.openconnect.util.FProgressHUD;
import app.openconnect.util.PermissionUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {
    /**
     * Request code matched in onRequestPermissionsResult to recognise this activity's phone-state
     * request.
     */
    private static final int REQUEST_ACCESS = 10;
    MyVpnApp appclass;
    Button btnenter, showpwd;
    TelephonyManager telephonMangr;
    String imei_number;
    EditText editpin;
    FProgressHUD hud;
    /**
     * Whether the PIN is currently drawn as plain text; flipped by the showpwd button.
     */
    Boolean isvisible = false;
    /**
     * Serves both as the input length cap and as the exact length the Enter button requires, so
     * only 12-character PINs reach LoginWithPermissionCheck.
     */
    int MAXLENGTH = 12;
    int reset;
    Boolean fromlogin = false;
    TextView versionstatus, statustextview;
    /**
     * Counts connection-level failures in VerifyPin; the retries stop once it equals the base_url
     * array length minus one. With four base URLs, failures one to three raise it to 1, 2 and 3,
     * and the fourth failure finds 3 and stops with a 501 dialog.
     */
    int cp_count = 0;

    /**
     * Reads the Global AUTO_TIME setting on API 17 and later and the older System setting below
     * that; a missing value defaults to 0, which counts as manual time.
     */
    public static boolean isTimeAutomatic(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(c.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
        } else {
            return Settings.System.getInt(c.getContentResolver(), Settings.System.AUTO_TIME, 0) == 1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        appclass = (MyVpnApp) getApplicationContext();
        if (getIntent().hasExtra("fromlogin")) {
            fromlogin = true;
        }
        // Without automatic time the method returns here after showing a dialog, before the HUD,
        // views and click listeners are set up.
        if (!isTimeAutomatic(this)) {
            appclass.invalid_Datedailog(this, "Please Enabled Automatic date&time in Settings.");
            return;
        }

        hud = FProgressHUD.create(LoginActivity.this)
                .setStyle(FProgressHUD.Style.PIE_DETERMINATE)
                .setLabel("Please wait");

        statustextview = (TextView) findViewById(R.id.status);
        editpin = (EditText) findViewById(R.id.edit_pin);
        btnenter = (Button) findViewById(R.id.btn_connect);
        showpwd = (Button) findViewById(R.id.btn_pwd);


        versionstatus = (TextView) findViewById(R.id.vrsion);
        versionstatus.setText("Version " + "1.0");



        // The length filter stops typing past MAXLENGTH; the Enter click handler below enforces
        // the lower bound.
        editpin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAXLENGTH)});
        showpwd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each branch swaps how the PIN is drawn and the button icon, then puts the cursor
                // back at the end of the text.
                if (isvisible) {
                    editpin.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    showpwd.setBackgroundResource(R.drawable.ic_invisibile);
                    isvisible = false;
                    editpin.setSelection(editpin.getText().length());

                } else {
                    editpin.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    showpwd.setBackgroundResource(R.drawable.ic_visibile);
                    isvisible = true;
                    editpin.setSelection(editpin.getText().length());
                }
            }
        });
        btnenter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty and short input are rejected with a status message; only a PIN of exactly
                // MAXLENGTH characters goes on to the permission check.
                if (editpin.getText().toString().isEmpty()) {
                    statustextview.setText("Please Enter PIN");
                    return;
                } else {
                    if (editpin.getText().toString().length() < MAXLENGTH) {


                        statustextview.setTextColor(getResources().getColor(R.color.textcolor));
                        statustextview.setText("Pin Must Be 12 Digits");

                        return;
                    } else {

                        LoginWithPermissionCheck();

                    }

                }

            }
        });

        // A stored login or vpn flag sends the user straight to MainActivity and finishes this
        // screen, so the PIN form is only used when neither flag is set.
        if (appclass.getApp_preference().getBoolean("login", false)) {
            Intent i  = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(i);
            finish();
        } else if (appclass.getApp_preference().getBoolean("vpn", false)) {
            Intent i  = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(i);
            finish();
        }
        // Prefills the last saved PIN with the cursor after it, so a returning user can press
        // Enter directly.
        editpin.setText(appclass.getApp_preference().getString("pin", ""));
        editpin.setSelection(editpin.getText().length());


    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only a grant of this activity's phone-state request restarts the login flow; a denial
        // leaves the screen waiting for another Enter press.
        if (requestCode == REQUEST_ACCESS && permissions[0].equalsIgnoreCase(android.Manifest.permission.READ_PHONE_STATE)) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LoginWithPermissionCheck();
            }
        }
    }

    /**
     * Routes through PermissionUtil: a first request and a previously denied one both ask the
     * system again, a disabled permission shows a dialog leading to the app's settings page, and
     * only the granted branch goes on to contact the server.
     */
    public void LoginWithPermissionCheck() {


        PermissionUtil.checkPermission(this, android.Manifest.permission.READ_PHONE_STATE,
                new PermissionUtil.PermissionAskListener() {
                    @Override
                    public void onNeedPermission() {
                        ActivityCompat.requestPermissions(LoginActivity.this, new String[]{android.Manifest.permission.READ_PHONE_STATE},
                                REQUEST_ACCESS);
                    }


                    @Override
                    public void onPermissionPreviouslyDenied() {
                        ActivityCompat.requestPermissions(LoginActivity.this, new String[]{android.Manifest.permission.READ_PHONE_STATE},
                                REQUEST_ACCESS);
                    }


                    @Override
                    public void onPermissionDisabled() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                        builder.setTitle(LoginActivity.this.getResources().getString(R.string.app_name));
                        builder.setMessage("Please allow Phone permission to use Yalla Pro");
                        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Opens this app's details page in system settings, where the user
                                // can switch the permission on by hand.
                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", LoginActivity.this.getPackageName(), null));
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
                                LoginActivity.this.startActivity(i);
                            }
                        });
                        builder.setCancelable(false);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                        // The dialog's buttons exist only after show(), so the colour is set
                        // afterwards.
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(LoginActivity.this.getResources().getColor(R.color.colorAccentt));
                    }


                    @Override
                    public void onPermissionGranted() {
                        // Saves the device id under "devid" before any network call is made.
                        appclass.app_preference.edit().putString("devid", appclass.UniqueDeviceId()).commit();

                        if (appclass.IsNetworkAvailable(LoginActivity.this)) {
                            hud.show();
                            simulateProgressUpdate();
                            btnenter.setEnabled(false);
                            statustextview.setText("Verifying Pin...");
                            // With no saved server address a new one must be found first;
                            // GetBaseUrl then calls VerifyPin itself once a host is resolved.
                            if (appclass.getApp_preference().getString("cp_url", null) == null) {

                                GetBaseUrl();
                            } else {
                                // If the PIN matches the saved one and neither login nor
                                // resetlogin is set, MainActivity opens without contacting the
                                // server; in every other case pininuse is cleared and the PIN is
                                // checked against the saved server.
                                if (editpin.getText().toString().equalsIgnoreCase(appclass.getApp_preference().getString("pin", ""))) {
                                    if (!appclass.app_preference.getBoolean("login", false) && !appclass.app_preference.getBoolean("resetlogin", false)) {
                                        hud.dismiss();
                                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                            startActivity(intent);
                                            finish();
                                    } else {
                                        appclass.app_preference.edit().putBoolean("pininuse", false).commit();
                                        appclass.InitializeRetroAdapter(getApplicationContext(), appclass.getApp_preference().getString("cp_url", null));
                                        VerifyPin(editpin.getText().toString());
                                    }
                                } else {
                                    appclass.app_preference.edit().putBoolean("pininuse", false).commit();
                                    appclass.InitializeRetroAdapter(getApplicationContext(), appclass.getApp_preference().getString("cp_url", null));
                                    VerifyPin(editpin.getText().toString());
                                }

                            }

                        } else {
                            appclass.invalid_pindailog(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.offline));

                        }
                    }
                });
    }


    /**
     * Drives a progress animation that does not track the request: starting 50 ms after the call,
     * the runnable adds 1 to the HUD progress every 30 ms, so 100 is reached at about 50 + 99 × 30
     * = 3020 ms.
     */
    private void simulateProgressUpdate() {
        hud.setMaxProgress(100);
        final Handler handler = new Handler();

        /*
         * Prepare a loop that's called every 30 ms to increment the progress field
         */
        Runnable myRunnable = new Runnable() {
            int currentProgress = 0;

            public void run() {
                hud.setProgress(++currentProgress);

                /*
                Increment progress till it reaches 100.
                  */
                if (currentProgress < 100) {
                    handler.postDelayed(this, 30);  // every 30 millisecond, increase current progress
                } else {
                    // Resetting lets the same runnable count from zero if it is posted again.
                    currentProgress = 0;
                }
            }

        };

        handler.postDelayed(myRunnable, 50); // delay for 50 ms to start
    }

    /**
     * Takes a candidate host from MyVpnApp.RandomPic. A host already stored as a preference key
     * has failed before, so the method either stops with a 501 dialog when all are blocked or
     * calls itself to pick again. Below Lollipop the host goes straight into cp_url; otherwise its
     * address is first looked up through the public DNS service. In both cases the result is saved
     * as cp_url and VerifyPin runs against it.
     */
    private void GetBaseUrl() {

        // Recursive retries arrive here with the HUD already visible, so it is shown only when
        // hidden.
        if (!hud.isShowing()) {
            hud.show();
        }
        String dynamicip = appclass.RandomPic();
        if (!appclass.getApp_preference().contains(dynamicip)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // The host is placed into a fixed https path pattern and saved as cp_url, so later
                // logins skip this lookup.
                String dynpattern = "https://%s/komfort/terrace/";
                String cp_url = String.format(dynpattern, dynamicip);
                appclass.app_preference.edit().putString("cp_url", cp_url).commit();
                appclass.InitializeRetroAdapter(getApplicationContext(), appclass.getApp_preference().getString("cp_url", null));
                VerifyPin(editpin.getText().toString());
            } else {
                // The Retrofit adapter is pointed at the DNS service here; VerifyPin points it
                // back at cp_url before posting the PIN.
                appclass.InitializeRetroAdapter(getApplicationContext(), "https://dns.google/");

                IWebmethods webmethods = appclass.getRetrofit().create(IWebmethods.class);

                try {
                    webmethods.ProxyIp(dynamicip, "A").enqueue(new Callback<ProxyIpPojo>() {
                        @Override
                        public void onResponse(Call<ProxyIpPojo> call, Response<ProxyIpPojo> response) {
                            ProxyIpPojo proxyIpPojo = response.body();
                            if (proxyIpPojo != null && proxyIpPojo.getAnswer() != null) {
                                for (Answer answer : proxyIpPojo.getAnswer()) {
                                    // DNS record type 1 is an A record, so the first IPv4 address
                                    // answer is used and other answer types are skipped.
                                    if (answer.getType() == 1) {
                                        String dynpattern = "https://%s/komfort/terrace/";
                                        String cp_url = String.format(dynpattern, answer.getData());
                                        appclass.app_preference.edit().putString("cp_url", cp_url).commit();
                                        appclass.InitializeRetroAdapter(getApplicationContext(), appclass.getApp_preference().getString("cp_url", null));
                                        VerifyPin(editpin.getText().toString());
                                        return;
                                    }
                                }
                            }
                            // Reached when the body is null or has no A record: the HUD is
                            // dismissed, Enter is enabled again and a 500 dialog is shown.
                            if (hud.isShowing()) {
                                hud.dismiss();

                            }
                            btnenter.setEnabled(true);

                            appclass.invalid_pindailog(LoginActivity.this, "500:Please Contact Support:Please Contact Support");
                            statustextview.setText("");
                        }

                        @Override
                        public void onFailure(Call<ProxyIpPojo> call, Throwable t) {
                            // Only these connection-level errors mark the host as failed, by
                            // storing it as a key named after itself; other errors go on to the
                            // check below without marking the host.
                            if (t instanceof SocketTimeoutException
                                    || t instanceof UnknownHostException
                                    || t instanceof ConnectException
                                    || t instanceof SSLHandshakeException) {
                                appclass.getApp_preference().edit().putString(dynamicip, dynamicip).commit();
                            }
                            // When MyVpnApp reports every host blocked, the lookup stops with
                            // Enter enabled again and a 501 dialog; otherwise GetBaseUrl makes
                            // another pick.
                            if (appclass.IsAllBaseurlblocked()) {
                                hud.dismiss();
                                btnenter.setEnabled(true);
                                appclass.clearallipsandindexes();
                                appclass.invalid_pindailog(LoginActivity.this, "501:Please Contact Support:Please Contact Service Provider");
                                statustextview.setText("");
                            } else {
                                GetBaseUrl();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();


                }

            }
        } else {
            // The picked host is already marked as failed, so it is not used: either the flow
            // stops with a 501 dialog or another pick is made.
            if (appclass.IsAllBaseurlblocked()) {
                hud.dismiss();
                btnenter.setEnabled(true);
                appclass.clearallipsandindexes();
                appclass.invalid_pindailog(LoginActivity.this, "501:Please Contact Support:Please Contact Service Provider");
            } else {
                GetBaseUrl();
            }

        }


    }


    /**
     * Builds a JSON body with the PIN, app identifiers from string resources, the device id and
     * the stored reset count, Base64-encodes its UTF-8 bytes and posts it to cp_url. The reply's
     * authenticated field is also Base64 and is decoded before it is compared.
     */
    private void VerifyPin(final String pin) {
        appclass.InitializeRetroAdapter(getApplicationContext(), appclass.getApp_preference().getString("cp_url", null));
        IWebmethods webmethods = appclass.getRetrofit().create(IWebmethods.class);
        // reset is filled in with %d inside quotes, so a stored int of 0 is sent as "reset":"0".
        String pinpattern = "{\"pin\":\"%s\",\"os_type\":\"%s\",\"unique_no\":\"%s\",\"version\":\"%s\",\"appname\":\"%s\",\"app_id\":\"%s\",\"reset\":\"%d\"}";

        String pin_json = String.format(pinpattern, pin, getResources().getString(R.string.os_type), appclass.UniqueDeviceId(), getResources().getString(R.string.version),
                getResources().getString(R.string.appName),getResources().getString(R.string.app_id),  appclass.app_preference.getInt("reset",0));

        try {

            webmethods.VerifyPin(Base64.encodeToString(pin_json.getBytes("UTF-8"), Base64.DEFAULT)).enqueue(new Callback<Pinpojo>() {
                @Override
                public void onResponse(Call<Pinpojo> call, Response<Pinpojo> response) {
                    btnenter.setEnabled(true);
                    hud.dismiss();
                    // Any reply clears resetlogin, and a non-null body also sets the stored reset
                    // count back to 0.
                    appclass.app_preference.edit().putBoolean("resetlogin", false).apply();
                    Pinpojo pinpojo = response.body();
                    if (pinpojo != null) {
                        appclass.app_preference.edit().putInt("reset",0).apply();
                        if (MyVpnApp.decodebase64Text(pinpojo.getAuthenticated()).equalsIgnoreCase("Authenticated")) {

                            // A PIN that differs from the saved one clears pininuse before
                            // save_pindetails stores the new details.
                            if (!appclass.getApp_preference().getString("pin", "").equalsIgnoreCase(pin)) {
                                appclass.getApp_preference().edit().putBoolean("pininuse", false).commit();
                            }
                            appclass.save_pindetails(pinpojo, pin);
                            statustextview.setText(appclass.generate_expirystring());
                            // A diffdays of "0" is treated as expired: the PIN is kept, but vpn
                            // and autologin are switched off and the expiry dialog is shown
                            // instead of opening MainActivity.
                            if (appclass.app_preference.getString("diffdays", "0").equalsIgnoreCase("0")) {
                                SharedPreferences.Editor editor = appclass.app_preference.edit();
                                editor.putString("pin", editpin.getText().toString());
                                editor.putBoolean("vpn", false);
                                editor.putBoolean("autologin", false);
                                editor.commit();
                                statustextview.setText("Pin Expired, Please contact your provider to recharge Pin");
                                appclass.show_expirydailog(LoginActivity.this);

                            } else {
                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                            }
                        } else {
                            // Any decoded text other than Authenticated is shown as the reason,
                            // and login is cleared so the next launch stays on this screen.
                            statustextview.setText(MyVpnApp.decodebase64Text(pinpojo.getAuthenticated()));
                            appclass.app_preference.edit().putBoolean("login", false).apply();

                            appclass.invalid_pindailog(LoginActivity.this, MyVpnApp.decodebase64Text(pinpojo.getAuthenticated()));
                        }

                    } else {

                        appclass.invalid_pindailog(LoginActivity.this, "500:Please Contact Support:Please Contact Support");
                        statustextview.setText("");
                    }
                }

                @Override
                public void onFailure(Call<Pinpojo> call, Throwable e) {
                    btnenter.setEnabled(true);
                    hud.dismiss();
                    Log.v("Error", String.valueOf(e.getMessage()));
                    // Connection-level failures count toward cp_count and try another host; any
                    // other failure shows a 500 dialog without retrying.
                    if (e instanceof SocketTimeoutException
                            || e instanceof UnknownHostException
                            || e instanceof ConnectException
                            || e instanceof SSLHandshakeException) {
                        if (cp_count == getResources().getStringArray(R.array.base_url).length - 1) {
                            Log.v("$$$", "Blocked");
                            cp_count = 0;
                            appclass.clearallipsandindexes();
                            appclass.invalid_pindailog(LoginActivity.this, "501:Please Contact Support:Please Contact Service Provider");
                            statustextview.setText("");
                        } else {
                            // Marks the host currently in use as failed, so GetBaseUrl will not
                            // use it again.
                            appclass.getApp_preference().edit().putString(appclass.getCurrent_dynamicip(), appclass.getCurrent_dynamicip()).apply();
                            cp_count = cp_count + 1;
                            Log.v("$$$", "increment : " + cp_count);
                            GetBaseUrl();
                        }

                    } else {
                        appclass.invalid_pindailog(LoginActivity.this, "500:Please Contact Support:Please Contact Support");
                        statustextview.setText("");
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


    }

    /**
     * Returns the IMEI, using getImei on Android 8 and later and getDeviceId before that, and
     * falls back to Build.SERIAL when the result is null or empty. Without the permission it
     * returns "not_found", and if anything throws it returns the stack trace text.
     */
    public static String getUniqueIMEIId(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

                String imei;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    imei = telephonyManager.getImei();
                } else {
                    imei = telephonyManager.getDeviceId();
                }

                if (imei != null && !imei.isEmpty()) {
                    return imei;
                } else {
                    return android.os.Build.SERIAL;
                }
            } else
                return "not_found";
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            return sw.toString();
        }

    }

}
