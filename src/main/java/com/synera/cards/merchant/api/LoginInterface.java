/*
 * Declares the Retrofit endpoints for a merchant session: login, the activity list with its detail
 * and update calls, helpdesk boards and their messages, plastic card registration, and feed or
 * message posts with optional images. Login is the only call that sends credentials, as a
 * form-encoded POST; the others identify the session by uuid, token and card_id. Most list
 * endpoints come in pairs that share one path: a first-page variant, and a next-page variant that
 * adds a from/to range or a page handle. Message and feed posts are multipart, with each text
 * field wrapped in a RequestBody.
 */
package com.synera.cards.merchant.api;

import com.synera.cards.merchant.model.HelpdeskBoard;
import com.synera.cards.merchant.model.HelpdeskMSGResult;
import com.synera.cards.merchant.model.HelpdeskResponse;
import com.synera.cards.merchant.model.PostMSGResult;
import com.synera.cards.merchant.model.Response;
import com.synera.cards.merchant.model.ResponseBind;
import com.synera.cards.merchant.model.TransactionDetailResult;
import com.synera.cards.merchant.model.TransactionResponse;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

import rx.Observable;

public interface LoginInterface {
    /**
     * Because of FormUrlEncoded, these fields go in the request body as form-url-encoded pairs,
     * not in the query string.
     */
    @FormUrlEncoded
    @POST("login")
    Observable<Response> login(@Field("user") String username,
                               @Field("pass") String pass,
                               @Field("uuid") String uuid,
                               @Field("device_name") String device_name);

    /**
     * The Java parameter is named currentStatus but is sent under the query key status.
     */
    @GET("updatestatusmsg")
    Observable<HelpdeskResponse> updateStatusMSG(@Query("uuid") String uuid,
                                                 @Query("token") String token,
                                                 @Query("card_id") String card_id,
                                                 @Query("board_id") String board_id,
                                                 @Query("status") String currentStatus);

    /**
     * Gets the first page of activities narrowed by filter. It sends no from or to, unlike
     * getTransactionsFNext, which shares the same path.
     */
    @GET("get_activities")
    Observable<TransactionResponse> getTransactionsFStart(@Query("uuid") String uuid,
                                                          @Query("token") String token,
                                                          @Query("card_id") String card_id,
                                                          @Query("filter") String filter);

    /**
     * Gets the next page of filtered activities. From and to are boxed Longs, so passing null
     * drops that bound from the query instead of sending zero.
     */
    @GET("get_activities")
    Observable<TransactionResponse> getTransactionsFNext(@Query("uuid") String uuid,
                                                         @Query("token") String token,
                                                         @Query("card_id") String card_id,
                                                         @Query("from") Long from,
                                                         @Query("to") Long to,
                                                         @Query("filter") String filter);

    /**
     * The two calls starting here are the unfiltered counterparts of the two above, on the same
     * get_activities path.
     */
    @GET("get_activities")
    Observable<TransactionResponse> getTransactionsStart(@Query("uuid") String uuid,
                                                         @Query("token") String token,
                                                         @Query("card_id") String card_id);

    @GET("get_activities")
    Observable<TransactionResponse> getTransactionsNext(@Query("uuid") String uuid,
                                                        @Query("token") String token,
                                                        @Query("card_id") String card_id,
                                                        @Query("from") Long from,
                                                        @Query("to") Long to);

    /**
     * Reads one activity by transaction_id. update_activity below returns the same result type
     * after it is sent an action.
     */
    @GET("get_activity_detail")
    Observable<TransactionDetailResult> getTransactionDetail(@Query("uuid") String uuid,
                                                             @Query("token") String token,
                                                             @Query("card_id") String card_id,
                                                             @Query("transaction_id") String transaction_id);

    @GET("update_activity")
    Observable<TransactionDetailResult> updateTransaction(@Query("uuid") String uuid,
                                                          @Query("token") String token,
                                                          @Query("card_id") String card_id,
                                                          @Query("transaction_id") String transaction_id,
                                                          @Query("action") String action);

    /**
     * Gets the first page of boards, with status, ordering, page size and search text.
     * getAllBoardNext continues from a page handle.
     */
    @GET("getallboard")
    Observable<HelpdeskBoard> getAllBoardNew(@Query("uuid") String uuid,
                                             @Query("token") String token,
                                             @Query("card_id") String card_id,
                                             @Query("board_status") String board_status,
                                             @Query("orderby") String orderby,
                                             @Query("limit") int limit,
                                             @Query("search") String search);

    /**
     * page_handle is marked encoded, so Retrofit inserts it without percent-encoding it. The
     * caller must pass it exactly as it should appear in the URL.
     */
    @GET("getallboard")
    Observable<HelpdeskBoard> getAllBoardNext(@Query("uuid") String uuid,
                                              @Query("token") String token,
                                              @Query("card_id") String card_id,
                                              @Query("board_status") String board_status,
                                              @Query("orderby") String orderby,
                                              @Query(value = "page_handle", encoded = true) String page_handle,//handle (encoded) string
                                              @Query("limit") int limit,
                                              @Query("search") String search);

    /**
     * Gets the messages of one board for the given user_type within a from/to range. getAllMSG
     * below uses the same path with no range.
     */
    @GET("getmsg")
    Observable<HelpdeskMSGResult> getAllMSGNext(@Query("uuid") String uuid,
                                                @Query("token") String token,
                                                @Query("card_id") String card_id,
                                                @Query("board_id") String board_id,
                                                @Query("user_type") String user_type,
                                                @Query("from") Long from,
                                                @Query("to") Long to);

    @GET("getmsg")
    Observable<HelpdeskMSGResult> getAllMSG(@Query("uuid") String uuid,
                                            @Query("token") String token,
                                            @Query("card_id") String card_id,
                                            @Query("board_id") String board_id,
                                            @Query("user_type") String user_type);

    /**
     * Sends a plastic card's nfc and barcode identifiers along with card_id. The parameter id_nfc
     * goes out as nfc and id_barcode as barcode.
     */
    @GET("register_plastic_card")
    Observable<ResponseBind> register(@Query("uuid") String uuid,
                                      @Query("token") String token,
                                      @Query("nfc") String id_nfc,
                                      @Query("barcode") String id_barcode,
                                      @Query("card_id") String card_id);

    /**
     * Posts a message with an attached file part. That part carries its own name inside
     * MultipartBody.Part, so the annotation gives it none.
     */
    @Multipart
    @POST("postmsg")
    Observable<PostMSGResult> postMSG_img(@Part("uuid") RequestBody uuid,
                                          @Part("token") RequestBody token,
                                          @Part("card_id") RequestBody card_id,
                                          @Part("board_id") RequestBody board_id,
                                          @Part("user_type") RequestBody user_type,
                                          @Part("msg") RequestBody msg,
                                          @Part("staffnote") RequestBody staffnote,
                                          @Part MultipartBody.Part profile_photo);

    /**
     * Same message post without the file part.
     */
    @Multipart
    @POST("postmsg")
    Observable<PostMSGResult> postMSG(@Part("uuid") RequestBody uuid,
                                      @Part("token") RequestBody token,
                                      @Part("card_id") RequestBody card_id,
                                      @Part("board_id") RequestBody board_id,
                                      @Part("user_type") RequestBody user_type,
                                      @Part("msg") RequestBody msg,
                                      @Part("staffnote") RequestBody staffnote);

    /**
     * Posts to the feed with an image. Unlike the message calls, it returns a Call<String> to
     * execute or enqueue rather than an Observable.
     */
    @Multipart
    @POST("post_feed")
    Call<String> postFeed_img(@Part("uuid") RequestBody uuid,
                              @Part("token") RequestBody token,
                              @Part("card_id") RequestBody card_id,
                              @Part("detail") RequestBody detail,
                              @Part MultipartBody.Part image);

    /**
     * Text-only feed post on the same path.
     */
    @Multipart
    @POST("post_feed")
    Call<String> postFeed(@Part("uuid") RequestBody uuid,
                          @Part("token") RequestBody token,
                          @Part("card_id") RequestBody card_id,
                          @Part("detail") RequestBody detail);
}
