/*
 * Retrofit endpoints of the login: a GET on resolve with name and type query parameters, and a
 * form-encoded POST of a single data field to verifypin, each mapped from JSON by Gson.
 */
package app.openconnect.Services;

import app.openconnect.Pojos.Pinpojo;
import app.openconnect.Pojos.ProxyIpPojo;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface IWebmethods {
    @GET("resolve")
    Call<ProxyIpPojo> ProxyIp(@Query("name") String name, @Query("type") String type);

    @FormUrlEncoded
    @POST("verifypin")
    Call<Pinpojo> VerifyPin(@Field("data") String data);
}
