/*
 * Declares Retrofit calls for one customer's record: editing a remark and listing that customer's
 * coupons. Each request carries token, uuid and card_id, plus cuid and pcard_id, as query
 * parameters. The two coupon listings differ in how they page: one uses a from/to range, the other
 * uses offset and limit.
 */
package com.synera.cards.merchant.api;

import com.synera.cards.merchant.model.CouponResponse;
import com.synera.cards.merchant.model.Response;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface CustomerInterface
{
	@GET("editRemark")
	Observable<Response> editRemark(@Query("token") String token,
	                                @Query("uuid") String uuid,
	                                @Query("card_id") String card_id,
	                                @Query("cuid") String cuid, //c user id
	                                @Query("pcard_id") String pcard_id,
	                                @Query("remark") String remark);

	/**
	 * Pages by the from and to strings. Retrofit leaves out any of these query parameters that is
	 * passed as null.
	 */
	@GET("getCustomerCoupons")
	Observable<CouponResponse> getCustomerCoupons(@Query("token") String token,
	                                              @Query("uuid") String uuid,
	                                              @Query("card_id") String card_id,
	                                              @Query("cuid") String cuid, //c user id
	                                              @Query("pcard_id") String pcard_id,
	                                              @Query("filter") String filter,
	                                              @Query("from") String from,
	                                              @Query("to") String to);

	/**
	 * Returns a Call rather than an Observable, so the caller must execute or enqueue it. Offset
	 * and limit are primitive ints, so they are always sent.
	 */
	@GET("v3get_customer_coupons")
	Call<CouponResponse> getCustomerCouponsV3(@Query("token") String token,
	                                          @Query("uuid") String uuid,
	                                          @Query("card_id") String card_id,
	                                          @Query("cuid") String cuid, //c user id
	                                          @Query("pcard_id") String pcard_id,
	                                          @Query("filter") String filter,
	                                          @Query("offset") int offset,
	                                          @Query("limit") int limit);
}
