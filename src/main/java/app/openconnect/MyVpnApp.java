/*
 * Holds application-wide state for the login flow: one private SharedPreferences store, a Retrofit
 * client built on request, and the base URL last picked at random from the base_url array. A base
 * URL counts as blocked while its string is a key in the store; IsAllBaseurlblocked checks every
 * one and clearallipsandindexes removes them all. save_pindetails records a verified PIN with its
 * expiry and days left, which generate_expirystring later formats. The dialog helpers build
 * AlertDialogs on the activity passed in.
 */
package app.openconnect;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Base64;

import app.openconnect.Pojos.Pinpojo;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MyVpnApp extends Application {
    SharedPreferences app_preference;
    private Retrofit retrofit;
    private String current_dynamicip;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, so getApp_preference returns null before the application has been
        // created.
        app_preference = getSharedPreferences("app_preference", MODE_PRIVATE);
    }

    public SharedPreferences getApp_preference() {
        return app_preference;
    }

    /**
     * Replaces any earlier client, and getRetrofit returns null until this has run once; Retrofit
     * rejects a base URL that does not end in a slash.
     */
    public void InitializeRetroAdapter(Context context, String url) {
        retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    public String RandomPic() {
        String[] ips = getResources().getStringArray(R.array.base_url);
        // Kept so getCurrent_dynamicip returns this pick until the next call; an empty array makes
        // nextInt(0) throw.
        current_dynamicip = ips[new Random().nextInt(ips.length)];
        return current_dynamicip;
    }

    public String getCurrent_dynamicip() {
        return current_dynamicip;
    }

    /**
     * Also returns true for an empty array, since the loop then never runs.
     */
    public boolean IsAllBaseurlblocked() {
        for (String ip : getResources().getStringArray(R.array.base_url)) {
            if (!app_preference.contains(ip)) {
                return false;
            }
        }
        return true;
    }

    public void clearallipsandindexes() {
        SharedPreferences.Editor editor = app_preference.edit();
        for (String ip : getResources().getStringArray(R.array.base_url)) {
            editor.remove(ip);
        }
        // commit writes synchronously, so every mark is gone from disk before this returns.
        editor.commit();
    }

    public boolean IsNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null info and so false.
        return info != null && info.isConnected();
    }

    public String UniqueDeviceId() {
        return LoginActivity.getUniqueIMEIId(this);
    }

    public static String decodebase64Text(String text) {
        // Base64.decode throws IllegalArgumentException on malformed input; the bytes are read as
        // UTF-8.
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    public void save_pindetails(Pinpojo pinpojo, String pin) {
        long diffdays = 0;
        try {
            // The date is parsed as local midnight and toDays truncates toward zero. At 15:00, an
            // expiry of tomorrow is 9 hours ahead, 0 + 1 = 1; yesterday is 39 hours past, -1 + 1 =
            // 0; anything earlier is clamped to 0.
            Date expiry = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(pinpojo.getExpirydate());
            diffdays = Math.max(0, TimeUnit.MILLISECONDS.toDays(expiry.getTime() - System.currentTimeMillis()) + 1);
        } catch (ParseException e) {
            // On a ParseException diffdays stays 0, yet the PIN is still saved with login true.
            e.printStackTrace();
        }
        // diffdays is stored as a string, which is how generate_expirystring reads it back.
        app_preference.edit()
                .putString("pin", pin)
                .putString("expirydate", pinpojo.getExpirydate())
                .putString("diffdays", String.valueOf(diffdays))
                .putBoolean("login", true)
                .commit();
    }

    public String generate_expirystring() {
        // For example "Expiry Date : 2999-12-31 (5 days left)"; with nothing saved the defaults
        // give an empty date and 0 days.
        return "Expiry Date : " + app_preference.getString("expirydate", "") + " (" + app_preference.getString("diffdays", "0") + " days left)";
    }

    public void invalid_pindailog(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public void show_expirydailog(Activity activity) {
        invalid_pindailog(activity, "Your PIN has expired. Please contact your provider to recharge it.");
    }

    /**
     * Not cancelable, so the Settings button is the only way out; it opens the system date
     * settings.
     */
    public void invalid_Datedailog(final Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                    }
                })
                .show();
    }
}
