/*
 * Declares the Retrofit endpoints of the tracker server, each returning a Call of APIModel that
 * the Gson converter set up in Configs parses. Login has two steps: login sends the mobile number,
 * then verify sends a code together with its code_id. Most later calls take an Authorization
 * header value; checkMission does not. Mission endpoints are addressed by an imei path segment
 * plus a mission id, and the start, reach and end calls report the current lat and lng.
 */
package ir.cybero.Tracker;

import retrofit2.Call;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

import ir.cybero.Tracker.Models.APIModel;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public interface API {
    @FormUrlEncoded
    @POST("user/login")
    Call<APIModel> login(@Field("mobile") String mobile);

    @FormUrlEncoded
    @POST("user/verify")
    Call<APIModel> verify(@Field("code_id") String code_id, @Field("code") String code);

    @FormUrlEncoded
    @POST("user/fcm_token")
    Call<APIModel> updateFCMToken(@Header("Authorization") String Authorization, @Field("fcm_token") String FCMToken);

    @FormUrlEncoded
    @POST("user/logout")
    Call<APIModel> logout(@Header("Authorization") String Authorization, @Field("token") String token);

    @GET("user/login_check/")
    Call<APIModel> loginCheck(@Header("Authorization") String Authorization);

    @GET("user/message")
    Call<APIModel> getMessages(@Header("Authorization") String Authorization);

    @GET("mission/list/{imei}/all")
    Call<APIModel> getMissions(@Header("Authorization") String Authorization, @Path("imei") String imei);

    @GET("mission/{imei}/{mission_id}")
    Call<APIModel> getMissionInfo(@Header("Authorization") String Authorization, @Path("imei") String imei, @Path("mission_id") String mission_id);

    @GET("mission/{imei}")
    Call<APIModel> checkMission(@Path("imei") String imei);

    /**
     * mission_id is an int here and in reachMission but a String in getMissionInfo and endMission;
     * in every case it is only written into the path.
     */
    @FormUrlEncoded
    @POST("mission/start/{imei}/{mission_id}")
    Call<APIModel> startMission(@Header("Authorization") String Authorization, @Path("imei") String imei, @Path("mission_id") int mission_id, @Field("lat") double lat, @Field("lng") double lng);

    @FormUrlEncoded
    @POST("mission/reach/{imei}/{mission_id}")
    Call<APIModel> reachMission(@Header("Authorization") String Authorization, @Path("imei") String imei, @Path("mission_id") int mission_id, @Field("lat") double lat, @Field("lng") double lng);

    /**
     * Multipart lets the photo part travel with the text fields, so the caller must wrap each text
     * field in a RequestBody.
     */
    @Multipart
    @POST("mission/end/{imei}/{mission_id}")
    Call<APIModel> endMission(@Header("Authorization") String Authorization, @Path("imei") String imei, @Path("mission_id") String mission_id, @Part("lat") RequestBody lat, @Part("lng") RequestBody lng, @Part("delivered_by") RequestBody delivered_by, @Part("delivered_national_code") RequestBody delivered_national_code, @Part("delivered_mobile") RequestBody delivered_mobile, @Part MultipartBody.Part pic);

}
