/*
 * Declares one Retrofit GET call that fetches a card's details, sending token, uuid and card_id as
 * query parameters on a path relative to the base URL.
 */
package com.synera.cards.merchant.api;

import com.synera.cards.merchant.model.CardDetailResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiInterface
{
	@GET("api/main/get_card_detail")
	Call<CardDetailResponse> getCardDetail(@Query("token") String token,
	                                       @Query("uuid") String uuid,
	                                       @Query("card_id") String card_id);
}
