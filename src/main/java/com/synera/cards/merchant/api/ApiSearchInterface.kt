/*
 * Declares the Retrofit customer search endpoint; every query value, including the limit and
 * offset paging numbers, is sent as a string, and the caller executes the returned Call.
 */
package com.synera.cards.merchant.api

import com.synera.cards.merchant.model.SearchCustomerResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiSearchInterface{

    @GET("/merchantjson/get_customers/")
    fun getSearchRemark(
        @Query("token") token: String,
        @Query("uuid") uuid: String,
        @Query("card_id") card_id: String,
        @Query("limit") limit: String,
        @Query("keyword") keyword: String,
        @Query("offset") offset: String
    ): Call<SearchCustomerResponse>
}
