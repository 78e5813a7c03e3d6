/*
 * Retrofit interface for the Graph API: list the user's pages, open a live video on a page or on
 * the user, end one, and read its viewer count and reaction totals. Each call passes the access
 * token as a query parameter.
 */
package com.talvevel.live.http;

import com.talvevel.live.http.json.AccountsResponse;
import com.talvevel.live.http.json.CreateStreamResponse;
import com.talvevel.live.http.json.LiveViewsResponse;
import com.talvevel.live.http.json.ReactionsResponse;

import retrofit.Call;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Graph API calls made by the http tasks.
 */
public interface FacebookService {

    @GET("/me/accounts")
    Call<AccountsResponse> getUserAccounts(@Query("access_token") String accessToken);

    @POST("/{id}/live_videos")
    Call<CreateStreamResponse> createPageStream(@Path("id") String pageId, @Query("access_token") String accessToken);

    @POST("/me/live_videos")
    Call<CreateStreamResponse> createUserStream(@Query("access_token") String accessToken);

    /**
     * Ending is a POST on the video id itself, with end_live_video fixed in the request path.
     */
    @POST("/{id}?end_live_video=true")
    Call<CreateStreamResponse> finishStream(@Path("id") String videoId, @Query("access_token") String accessToken);

    @GET("/{id}?fields=live_views")
    Call<LiveViewsResponse> getLiveViews(@Path("id") String videoId, @Query("access_token") String accessToken);

    /**
     * summary=total_count asks for the total in the reply's summary, and type selects one reaction
     * kind.
     */
    @GET("/{id}/reactions?summary=total_count")
    Call<ReactionsResponse> getReactions(@Path("id") String videoId, @Query("type") String type, @Query("access_token") String accessToken);
}
