/*
 * Retrofit declaration of the app server's HTTP API. RestClient builds its implementation against
 * a base URL ending in the API path, so relative paths such as "user/sign-in" resolve under it.
 * Paths starting with "/", like the home page, resolve from the host root instead. Methods taking
 * @Url use whatever address the caller passes, including any query string. Account and delivery
 * calls parse replies into JsonObjectResponse, region and brand calls into model lists or objects,
 * and the rest return the raw ResponseBody. Each Call does nothing until it is executed or
 * enqueued.
 */
package com.taldavia.beston.service;

import com.taldavia.beston.model.Brand;
import com.taldavia.beston.model.JsonObjectResponse;
import com.taldavia.beston.model.Region;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface APIService {

    // Home
    @GET("/")
    Call<ResponseBody> getHomePage();

    // Sign up via phone number
    @GET
    Call<ResponseBody> getMessageCode(@Url String url);

    /**
     * Sends the phone, both passwords and the message code all under the user[...] key. The phone
     * reset call below sends its message_code as a top-level field instead, so the two field sets
     * are not interchangeable. The passwords are sent as given, with no local check that they
     * match.
     */
    @FormUrlEncoded
    @POST("user/sign-up-phone")
    Call<JsonObjectResponse> signUpPhone(@Field("user[phone]") String phone,
                                         @Field("user[password]") String password,
                                         @Field("user[password_confirmation]") String password_confirm,
                                         @Field("user[message_code]") String message_code);

    // Sign up via email
    @FormUrlEncoded
    @POST("user/sign-up-email")
    Call<JsonObjectResponse> signUpEmail(@Field("user[email]") String email,
                                         @Field("user[password]") String password,
                                         @Field("user[password_confirmation]") String password_confirm);

    // Sign in
    @FormUrlEncoded
    @POST("user/sign-in")
    Call<JsonObjectResponse> signIn(@Field("account") String account,
                                    @Field("password") String password);

    // WeChat Sign in
    @FormUrlEncoded
    @POST("user/wechat-login")
    Call<JsonObjectResponse> wechatLogin(@Field("openid") String openId,
                                         @Field("access_token") String accessToken);

    // QQ Sign in
    @FormUrlEncoded
    @POST("user/qq-login")
    Call<JsonObjectResponse> qqLogin(@Field("openid") String openId,
                                     @Field("access_token") String accessToken);

    // Verify phone number to reset password
    @FormUrlEncoded
    @POST("user/forgot-password/phone")
    Call<ResponseBody> forgetPasswordPhone(@Field("user[phone]") String phone,
                                           @Field("user[password]") String password,
                                           @Field("user[password_confirmation]") String password_confirm,
                                           @Field("message_code") String message_code);

    // Reset password
    @FormUrlEncoded
    @POST("user/forgot-password/email")
    Call<ResponseBody> forgetPasswordEmail(@Field("email") String email);

    // Add delivery information
    @FormUrlEncoded
    @POST("delivery-info")
    Call<JsonObjectResponse> postDeliveryInfo(@Field("delivery_info[address]") String address,
                                              @Field("delivery_info[suburb]") String suburb,
                                              @Field("delivery_info[city]") String city,
                                              @Field("delivery_info[state]") String state,
                                              @Field("delivery_info[postcode]") String postcode,
                                              @Field("delivery_info[receiver_name]") String receiver_name,
                                              @Field("delivery_info[default_info]") boolean defaultInfo,
                                              @Field("delivery_info[phone]") String phone);

    // Update delivery information
    @FormUrlEncoded
    @PUT("delivery-info")
    Call<JsonObjectResponse> putDeliveryInfo(@Query("id") String id,
                                             @Field("delivery_info[address]") String address,
                                             @Field("delivery_info[suburb]") String suburb,
                                             @Field("delivery_info[city]") String city,
                                             @Field("delivery_info[state]") String state,
                                             @Field("delivery_info[postcode]") String postcode,
                                             @Field("delivery_info[receiver_name]") String receiver_name,
                                             @Field("delivery_info[default_info]") boolean defaultInfo,
                                             @Field("delivery_info[phone]") String phone);

    // Delete delivery information
    @DELETE("delivery-info")
    Call<ResponseBody> deleteDeliveryInfo(@Query(value = "id") String id);

    // Update personal information
    @PUT
    Call<JsonObjectResponse> updateUser(@Url String url);

    // Get personal information
    @GET("user")
    Call<JsonObjectResponse> getUser();

    // Post comment
    @FormUrlEncoded
    @POST("review")
    Call<JsonObjectResponse> postReview(@Field("product_id") String product_id);

    // Get a QR code
    @GET("qr_code")
    Call<ResponseBody> getQRCode(@Query("code") String code);

    // Load image
    @GET
    Call<ResponseBody> getImage(@Url String url);

    // Upload avatar
    @Multipart
    @POST("user/avatar")
    Call<JsonObjectResponse> updateAvatar(@Part MultipartBody.Part file);

    // Get regions
    @GET
    Call<List<Region>> getRegions(@Url String url);

    // Get Brands
    @GET("brands")
    Call<List<Brand>> getBrands();

    /**
     * The singular "brand" path takes an id and is separate from the "brands" listing. Both are
     * parsed into Brand.
     */
    @GET("brand")
    Call<Brand> getBrand(@Query("id") String id);
}
