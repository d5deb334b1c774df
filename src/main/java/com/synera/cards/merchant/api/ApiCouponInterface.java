/*
 * Declares one Retrofit GET call that marks a coupon as used. Its leading slash makes the path
 * resolve from the server root, not from the base URL's path.
 */
package com.synera.cards.merchant.api;

import com.synera.cards.merchant.model.Response;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiCouponInterface
{
	@GET("/api/coupon/force_use_coupon/")
	Call<Response> useCoupon(@Query("token") String token,
	                         @Query("uuid") String uuid,
	                         @Query("card_id") String card_id,
	                         @Query("coupon_id") String coupon_id,
	                         @Query("cuid") String cuid);
}
