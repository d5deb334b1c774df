/*
 * Pages coupons for the Android paging library as a positional source of CouponResponse.Coupon
 * items, using a Retrofit service at Config.API_GET_COUPONS_V3. loadInitial and then loadRange
 * each call getCustomerCouponsV3 asynchronously and pass the reply's data list to the paging
 * callback. Progress goes to the caller's state LiveData: 1 when a request starts, 2 when any
 * response arrives and 3 on a transport failure.
 */
package com.synera.cards.merchant.model

import androidx.lifecycle.MutableLiveData
import androidx.paging.PositionalDataSource

import com.synera.cards.merchant.BuildConfig
import com.synera.cards.merchant.Config
import com.synera.cards.merchant.api.CustomerInterface

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * All request values are vals, so one instance serves one token, card, member and filter; other
 * values need a new instance.
 */
class CouponDatasource(token:String,
                       uuid:String,
                       cardID:String ,
                       member_id:String,
                        pcard_id:String,
                        filter:String ,
                        state:MutableLiveData<Int>) : PositionalDataSource<CouponResponse.Coupon>(){

    lateinit var customerInterface: CustomerInterface

    val mToken = token
    val mUUID = uuid
    val mCardId = cardID
    val mCuid = member_id
    val mPcardId = pcard_id
    val mFilter = filter
    val mstate = state

    init {
        var logger = HttpLoggingInterceptor()
        // Requests carry the session token, so bodies are logged only in debug builds
        if (BuildConfig.DEBUG) {
            logger.level = HttpLoggingInterceptor.Level.BODY
        }
        // Each instance builds its own client and service; outside debug builds the interceptor
        // keeps its default level and logs nothing.
        val client = OkHttpClient.Builder().addInterceptor(logger).build()
        customerInterface = Retrofit.Builder()
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .baseUrl(Config.API_GET_COUPONS_V3)
            .build()
            .create(CustomerInterface::class.java)
    }

    /**
     * Passes params.startPosition and the constant 10 as the last two arguments, not
     * params.loadSize; for a start position of 20 the call gets 20 and 10.
     */
    override fun loadRange(params: LoadRangeParams, callback: LoadRangeCallback<CouponResponse.Coupon>) {
        mstate.postValue(1)

        customerInterface.getCustomerCouponsV3(
            mToken,mUUID,mCardId, mCuid,mPcardId,mFilter,params.startPosition,10).enqueue(object : Callback<CouponResponse>{
            // Only transport errors arrive here, and the paging callback is not invoked on this
            // path.
            override fun onFailure(call: Call<CouponResponse>, t: Throwable) {

                mstate.postValue(3)

            }

            // Retrofit also calls this for error HTTP statuses, where body() is null, so these
            // give an empty range and state 2 rather than 3.
            override fun onResponse(call: Call<CouponResponse>, response: Response<CouponResponse>) {

                response.let {

                    val data = it.body()

                    val result = data?.data

                   // A reply without a body or data fills the range with nothing, so the pager
                   // is not left waiting.
                   callback.onResult(result ?: emptyList())


                }
                mstate.postValue(2)
            }

        })



    }

    /**
     * Always requests from 0 with the constant 10, whatever position and size params asks for.
     */
    override fun loadInitial(
        params: LoadInitialParams,
        callback: LoadInitialCallback<CouponResponse.Coupon>
    ) {

        mstate.postValue(1)

        customerInterface.getCustomerCouponsV3(
            mToken,mUUID,mCardId, mCuid,mPcardId,mFilter,0,10).enqueue(object : Callback<CouponResponse>{
            override fun onFailure(call: Call<CouponResponse>, t: Throwable) {

                mstate.postValue(3)


            }

            override fun onResponse(call: Call<CouponResponse>, response: Response<CouponResponse>) {
                // Unlike loadRange, 2 is posted here before the items reach the callback.
                mstate.postValue(2)
                response.let {

                    val data = it.body()

                    val result = data?.data

                    // No total count is given, so the list grows only as later ranges load. A
                    // reply without data is an empty first page.
                    callback.onResult(result ?: emptyList(), 0)


                }
            }

        })


    }
}
