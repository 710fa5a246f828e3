/*
 * Retrofit call for WeChat's OAuth token endpoint, with all query parameters taken from the
 * caller's map.
 */
package com.taldavia.beston.service;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface WeChatService {

    @GET("/sns/oauth2/access_token")
    Call<ResponseBody> getToken(@QueryMap Map<String, String> options);
}
