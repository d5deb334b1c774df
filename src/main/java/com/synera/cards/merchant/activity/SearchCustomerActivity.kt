/*
 * Lists customers that match a search keyword, in pages of 20 rows fetched through Retrofit from
 * Host.SERVER_URL. onCreate starts a search with an empty keyword. Each text change in the action
 * bar SearchView resets the row count and starts a new search. Scrolling to the last row requests
 * the next page, using the current item count as the offset. The callbacks share three fields:
 * searchTxt (the current keyword), sizeSearchResponse (the rows loaded for it) and
 * statusSearchResponse (whether another page request may start). Retrofit's enqueue delivers these
 * callbacks on the Android main thread.
 */
package com.synera.cards.merchant.activity

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.synera.cards.merchant.BuildConfig
import com.synera.cards.merchant.Host
import com.synera.cards.merchant.R
import com.synera.cards.merchant.adapter.SearchCustomerAdapter
import com.synera.cards.merchant.api.ApiSearchInterface
import com.synera.cards.merchant.helper.AccountHelper
import com.synera.cards.merchant.helper.CardHelper
import com.synera.cards.merchant.model.SearchCustomerResponse
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SearchCustomerActivity : AppCompatActivity() {
    lateinit var recyclerView: RecyclerView
    /**
     * Running count of rows loaded for the current keyword. The % 20 check reads it to tell
     * whether the last page was full.
     */
    var sizeSearchResponse = 0
    /**
     * False at start and while a load-more request is in flight. Because of this, scrolling before
     * the first successful or failed response never loads more.
     */
    var statusSearchResponse = false
    /**
     * Type codes passed to initSetAdapter to choose between replacing the list and appending to
     * it.
     */
    private var PARAM_NEW_SEARCH = 1
    private var PARAM_LOAD_MORE_SEARCH = 2
    private var searchTxt = ""
    private var adapter: SearchCustomerAdapter? = null
    private lateinit var mContext: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_customer)
        mContext = this
        initSetVariable()
        initListener()
        // searchTxt is still "", so the response to this empty-keyword search passes the keyword
        // check in onResponse.
        initSetAdapter("", "0", PARAM_NEW_SEARCH)
    }

    fun initSetVariable() {
        recyclerView = findViewById(R.id.rv_search_customer)
    }

    fun initListener() {

    }

    /**
     * Builds a new OkHttp client and Retrofit instance on every call, then sends one asynchronous
     * page request. The offset is passed as a string.
     */
    private fun initSetAdapter(keywordSearch: String, offset: String, type: Int) {

        // Level.BODY logs full request and response bodies, including the token argument passed to
        // getSearchRemark, so it is set only in debug builds.
        val interceptor = HttpLoggingInterceptor()
        if (BuildConfig.DEBUG) {
            interceptor.level = HttpLoggingInterceptor.Level.BODY
        }
        val client = OkHttpClient.Builder()
        client.addInterceptor(interceptor)
        val retrofit = Retrofit.Builder()
            .baseUrl(Host.SERVER_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client.build())
            .build()
        val service = retrofit.create(ApiSearchInterface::class.java)
        // Arguments in order: token, UUID, current card id, page size "20", keyword, offset.
        val call = service.getSearchRemark(
            AccountHelper.getToken(mContext),
            AccountHelper.getUUID(mContext),
            CardHelper.getCurrentCardId(mContext).toString(),
            "20",
            keywordSearch,
            offset
        )
        call.enqueue(object : Callback<SearchCustomerResponse> {
            override fun onResponse(
                call: Call<SearchCustomerResponse>, response: Response<SearchCustomerResponse>
            ) {
                // A new search replaces the adapter, while a load-more appends to it. For that
                // reason PARAM_LOAD_MORE_SEARCH relies on a new search having created the adapter
                // first. An answer for an older keyword, or an error status without a body, is
                // dropped.
                if (keywordSearch != searchTxt) return
                val searchCustomerResponse = response.body() ?: return
                // When data is null, the empty view is shown only if no rows have been loaded yet.
                // As a result, a load-more that returns nothing leaves the existing rows visible.
                if (searchCustomerResponse.data != null) {
                    recyclerView.visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvNotFound).visibility = View.GONE
                    if (type == PARAM_NEW_SEARCH) {
                        setSearchRecycleView(searchCustomerResponse)
                        // For example, a first page of 20 rows gives 20, and 20 % 20 == 0 lets
                        // scrolling ask for more. A page of 7 rows blocks further requests.
                        sizeSearchResponse = searchCustomerResponse.data!!.size
                        statusSearchResponse = true
                    } else if (type == PARAM_LOAD_MORE_SEARCH) {
                        adapter!!.addItems(searchCustomerResponse.data!!)
                        // For example, 20 + 20 = 40 still allows another page, while 20 + 5 = 25
                        // stops paging.
                        sizeSearchResponse += searchCustomerResponse.data!!.size
                        statusSearchResponse = true
                    }

                } else {
                    if (sizeSearchResponse == 0) {
                        findViewById<TextView>(R.id.tvNotFound).visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    }
                }
            }

            override fun onFailure(call: Call<SearchCustomerResponse>, t: Throwable) {
                Log.e("error", t.toString())
                // the next scroll to the end may ask again
                statusSearchResponse = true
            }
        })
    }


    /**
     * Replaces the layout manager and adapter on each new search. Old scroll listeners are cleared
     * first, so only one listener at a time triggers paging.
     */
    fun setSearchRecycleView(searchCustomerResponse: SearchCustomerResponse) {
        val llm = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = llm
        if (searchCustomerResponse.data != null) {
            recyclerView.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvNotFound).visibility = View.GONE
            adapter = SearchCustomerAdapter(this, searchCustomerResponse.data!!)
            recyclerView.adapter = adapter
        } else {
            recyclerView.visibility = View.GONE
            findViewById<TextView>(R.id.tvNotFound).visibility = View.VISIBLE
        }
        recyclerView.clearOnScrollListeners()
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }

            override fun onScrollStateChanged(
                recyclerView: RecyclerView, newState: Int
            ) {

                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // Load the next page of 20 when the last item is reached and the previous page was full
                if (layoutManager.findLastVisibleItemPosition() == adapter!!.itemCount - 1) {
                    // This runs on every scroll-state change. Because statusSearchResponse is
                    // cleared before the request, a second change while the request is pending
                    // does not send a duplicate.
                    if (sizeSearchResponse % 20 == 0 && statusSearchResponse) {
                        statusSearchResponse = false
                        initSetAdapter(
                            searchTxt,
                            recyclerView.adapter!!.itemCount.toString(),
                            PARAM_LOAD_MORE_SEARCH
                        )
                        // Moves the view to the second-to-last row, counted before the new page
                        // arrives.
                        layoutManager.scrollToPositionWithOffset(adapter!!.itemCount - 2, 0)
                    }
                }
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        menuInflater.inflate(R.menu.menu_search_remark, menu)
        val searchView = MenuItemCompat
            .getActionView(menu?.findItem(R.id.action_search_remark)) as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves submit to SearchView's default handling. The search has
                // already run on each text change.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Resets the count so the new keyword starts at offset 0 and the not-found check
                // counts from zero.
                sizeSearchResponse = 0
                // searchTxt is set before the request, so responses still arriving for earlier
                // keywords fail the keyword check in onResponse and are dropped.
                searchTxt = newText.toString()
                initSetAdapter(newText.toString(), sizeSearchResponse.toString(), PARAM_NEW_SEARCH)
                return false
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Makes the action bar up arrow behave like the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
