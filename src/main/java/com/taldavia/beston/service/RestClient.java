/*
 * Builds and holds the two Retrofit clients the app uses: one for its own server and one for
 * WeChat. Both are created once, in the static initializer, when the class is first used. The two
 * system properties that set their addresses must therefore be in place before then. Every server
 * request passes through an interceptor that attaches the current user's id and token, while
 * WeChat requests carry no such headers. get and getWeChat hand out the same shared instances.
 */
package com.taldavia.beston.service;

import com.taldavia.beston.model.User;
import com.taldavia.beston.util.AppController;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {

    /**
     * Both server addresses can be set with a system property (beston.wechat.url,
     * beston.server.url), so a run or a test can point them at a server on this machine.
     */
    private static final String WE_CHAT_URL = System.getProperty("beston.wechat.url", "https://api.weixin.qq.com");
    /**
     * Retrofit requires a base URL whose path ends in "/", so an override must keep the trailing
     * slash for relative paths like "user" to land under /api/v1/.
     */
    private static final String SERVER_URL = System.getProperty("beston.server.url", "https://www.market.example/api/v1/");
    private static final String API_LEVEL = "/api/v1/";

    public static final String MARKET = "https://www.market.example";

    public static final String ROOT_URL = "https://www.market.example";

    public static final String ABOUT = "https://www.market.example/our-story";
    public static final String AGREEMENT = "https://www.market.example/mobile-policy";

    public static final String ORDERS = "https://www.market.example/orders";

    public static final String CART = "https://www.market.example/orders/new";

    private static APIService REST_CLIENT;
    private static WeChatService WE_CHAT_CLIENT;

    static {
        setupRestClient();
    }

    private RestClient() {
    }

    private static void setupRestClient() {

        OkHttpClient.Builder builder = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder builder = chain.request().newBuilder();
                // Looked up on every request, so a change of current user takes effect on the next
                // call. getCurrentUser must not return null here. If either the id or the token is
                // null, the request goes out without both headers.
                User user = AppController.getInstance().getCurrentUser();
                String user_id = user.getId();
                String token = user.getAccess_token();
                if (user_id != null && token != null) {
                    builder.addHeader("X-USER-ID", user_id);
                    builder.addHeader("X-AUTH-TOKEN", token);
                }
                return chain.proceed(builder.build());
            }
        });

        // Server API
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(SERVER_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(builder.build())
                .build();
        REST_CLIENT = retrofit.create(APIService.class);

        // WeChat
        OkHttpClient.Builder builder2 = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder ongoing = chain.request().newBuilder();
                return chain.proceed(ongoing.build());
            }
        });
        Retrofit retrofit2 = new Retrofit.Builder()
                .baseUrl(WE_CHAT_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(builder2.build())
                .build();
        WE_CHAT_CLIENT = retrofit2.create(WeChatService.class);
    }

    public static APIService get() {
        return REST_CLIENT;
    }

    public static WeChatService getWeChat() {
        return WE_CHAT_CLIENT;
    }
}
