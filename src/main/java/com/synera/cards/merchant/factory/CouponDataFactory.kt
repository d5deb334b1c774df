/*
 * Creates paged coupon data sources for Android Paging from query values fixed at construction.
 * Every CouponDatasource it builds gets the same load-state LiveData, so observers of loadState
 * follow whichever source is current. refresh invalidates the current source, which leads Paging
 * to call create again for a fresh one.
 */
package com.synera.cards.merchant.factory

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource

import com.synera.cards.merchant.model.CouponDatasource
import com.synera.cards.merchant.model.CouponResponse

class CouponDataFactory(
    token: String,
    uuid: String,
    cardId: String,
    cuid: String,
    pcardid: String,
    filter: String,
) : DataSource.Factory<Int, CouponResponse.Coupon>() {
    private var couponDatasource: CouponDatasource? = null
    private var couponLiveDatasource = MutableLiveData<CouponDatasource>()
    private var couponLiveDataState = MutableLiveData<Int>()

    private val mToken = token
    private val mUuid = uuid
    private val mCardId = cardId
    private val mCuid = cuid
    private val mPcardId = pcardid
    private val mFilter = filter

    val loadState:MutableLiveData<Int> get() = couponLiveDataState
    init{
        // The initial state of 0 is posted, so observers receive it asynchronously on the main
        // thread.
        couponLiveDataState.postValue(0)
    }

    override fun create(): DataSource<Int, CouponResponse.Coupon> {
        couponDatasource = CouponDatasource(
            mToken,
            mUuid,
            mCardId,
            mCuid,
            mPcardId,
            mFilter,
            couponLiveDataState
        )
        couponLiveDatasource.postValue(couponDatasource)
        return couponDatasource as CouponDatasource
    }

    fun refresh() {
        // This does nothing before the first create call, because couponDatasource is still null
        // then.
        couponDatasource?.invalidate()
    }

}
