/*
 * Looks up a customer from the UID extra and shows the reply in showCustomer. The UID is sent as a
 * tag id when isTag is set and as a customer id otherwise. Every later action takes its customer
 * fields from that stored reply: adding or using points, redeeming a coupon, adding a member,
 * binding a plastic card and moving credits. Each action starts a task with this activity as its
 * callback, and onPostExecute routes the result by the task's name. The two lookups redraw the
 * screen, errors become a dialog, point and coupon successes open a completion screen, and the
 * rest toast and look the customer up again. Sending points, using points, cancelling a use and
 * unbinding a plastic card each pass through confirm first. In coupon mode, the coupon lookup is
 * chained after each customer lookup that finds someone.
 */
package com.synera.cards.merchant.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.synera.cards.merchant.R;
import com.synera.cards.merchant.adapter.CreditsAdapter;
import com.synera.cards.merchant.adapter.PointHistoryAdapter;
import com.synera.cards.merchant.debughost.debug.PassLiveActivity;
import com.synera.cards.merchant.fragment.CouponStatusFragment;
import com.synera.cards.merchant.fragment.PointTabsFragment;
import com.synera.cards.merchant.helper.AccountHelper;
import com.synera.cards.merchant.helper.CardHelper;
import com.synera.cards.merchant.helper.CouponHelper;
import com.synera.cards.merchant.helper.NumberHelper;
import com.synera.cards.merchant.model.Credit;
import com.synera.cards.merchant.task.AddCreditTask;
import com.synera.cards.merchant.task.AddCustomerPointTask;
import com.synera.cards.merchant.task.AddMemberTask;
import com.synera.cards.merchant.task.AddNfcMemberTask;
import com.synera.cards.merchant.task.AddPMemberTask;
import com.synera.cards.merchant.task.BindPlasticTask;
import com.synera.cards.merchant.task.GetCustomerCouponTask;
import com.synera.cards.merchant.task.GetCustomerInfoTask;
import com.synera.cards.merchant.task.MyAsyncTask;
import com.synera.cards.merchant.task.RemovePlasticTask;
import com.synera.cards.merchant.task.UseCreditTask;
import com.synera.cards.merchant.task.UseCustomerCouponTask;
import com.synera.cards.merchant.task.UseCustomerPointCancelTask;
import com.synera.cards.merchant.task.UseCustomerPointTask;
import com.synera.cards.merchant.util.DateTimeUtils;
import com.synera.cards.merchant.view.ScrollSwipeRefreshLayout;

import java.io.ByteArrayOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One customer of the current card, found by the code, tag or text that opened this screen: who
 * they are, their points and history, credits and plastic card, with the point tabs to give and
 * use points. Opened with COUPON_ID it shows that coupon instead of the point tabs, to redeem it.
 */
public class CustomerActivity extends AppCompatActivity implements MyAsyncTask.TaskCallbacks {
    /**
     * Request codes for the live pass screen and for the NFC scan used when binding;
     * onActivityResult matches on them.
     */
    private static final int REQUEST_PASS_LIVE = 1130;
    private static final int REQUEST_NFC_BIND = 1140;

    /**
     * Public and static so it can be set from outside this instance; the next onResume clears it
     * and reloads the customer.
     */
    public static boolean isNeedRefresh = false;
    public int mCardId;
    public TextView tvPoint;

    /**
     * The identifier from the UID extra. It is replaced by the typed phone number when a new phone
     * member is added.
     */
    private String mUid;
    private String mUuid;
    private boolean isTag;
    /**
     * isTag marks a tag lookup, and isQRTag marks a tag read from a QR code. Such a tag never
     * shows the new member button and, in the new member form, gets the phone form instead of the
     * NFC one.
     */
    private boolean isQRTag;
    /**
     * The last lookup reply that found someone, with code 200 or 252. Its user.* keys feed every
     * later request, so those requests depend on a lookup having found the customer.
     */
    private Bundle mCustomer;
    /**
     * The last coupon reply with code 200; its feed and coupon ids are used when the coupon is
     * redeemed.
     */
    private Bundle mCoupon;
    /**
     * The transaction id of the last point use, kept for the cancel button.
     */
    private int mLastUseTid;
    /**
     * The remark and amount of the point send the user confirmed. They are handed to the point
     * tabs only when the add succeeds.
     */
    private String mSendRemark;
    private Double mSendPoint;
    /**
     * The coupon detail and image given to requestUseCustomerCoupons, kept until the use reply
     * opens the completion screen.
     */
    private String mCouponDetail;
    private Drawable mCouponImage;

    private PointTabsFragment mPointTabsFragment;
    private CouponStatusFragment mCouponStatusFragment;
    private ScrollSwipeRefreshLayout mRefresh;
    private TextView tvName;
    private TextView tvCard;
    private TextView tvExpiring;
    private TextView tvRemark;
    private TextView tvNotFound;
    private TextView tvCredits;
    private LinearLayout llHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_customer);
        Intent intent = getIntent();
        mUid = intent.getStringExtra("UID");
        mUuid = intent.getStringExtra("UUID");
        isTag = intent.getBooleanExtra("isTag", false);
        isQRTag = intent.getBooleanExtra("isQRTag", false);
        // The card id falls back to the current card when the caller gives none.
        mCardId = intent.getIntExtra("CARD_ID", CardHelper.getCurrentCardId(this));

        mRefresh = (ScrollSwipeRefreshLayout) findViewById(R.id.customer_refresh);
        tvName = (TextView) findViewById(R.id.tv_customer_name);
        tvCard = (TextView) findViewById(R.id.tv_customer_card);
        tvPoint = (TextView) findViewById(R.id.tv_customer_point);
        tvExpiring = (TextView) findViewById(R.id.tv_customer_expiring);
        tvRemark = (TextView) findViewById(R.id.tv_customer_remark);
        tvNotFound = (TextView) findViewById(R.id.tv_customer_not_found);
        tvCredits = (TextView) findViewById(R.id.tv_customer_credits);
        llHistory = (LinearLayout) findViewById(R.id.ll_point_history);

        // Coupon mode puts a status fragment where the point tabs would go. Only one of the two is
        // created, so the other field stays null.
        if (isCouponMode()) {
            mCouponStatusFragment = new CouponStatusFragment();
            // The status fragment uses the platform fragment manager, so its commit is flushed
            // with executePendingTransactions; the point tabs use the support manager and
            // commitNow. Either way the fragment is attached before onCreate continues.
            getFragmentManager().beginTransaction().add(R.id.coupon_status, mCouponStatusFragment).commit();
            getFragmentManager().executePendingTransactions();
        } else {
            mPointTabsFragment = new PointTabsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.point_tabs, mPointTabsFragment).commitNow();
            mRefresh.setCanScrollUpListerner(mPointTabsFragment);
        }
        // Pulling down repeats the lookup, and every reply stops the spinner in onPostExecute.
        mRefresh.setOnRefreshListener(this::requestCustomerInfo);
        findViewById(R.id.bt_add_member).setOnClickListener(v -> requestAddMember());
        findViewById(R.id.bt_new_member).setOnClickListener(v -> showNewMemberDialog());
        findViewById(R.id.bt_customer_coupons).setOnClickListener(v -> startActivity(
                new Intent(this, CouponListActivity.class).putExtra("member_id", mCustomer.getString("user.uid"))));
        findViewById(R.id.bt_customer_credits).setOnClickListener(v -> showCreditDialog());
        findViewById(R.id.bt_bind_plastic).setOnClickListener(v ->
                startActivityForResult(new Intent(this, NFCScanActivity.class), REQUEST_NFC_BIND));
        findViewById(R.id.bt_unbind_plastic).setOnClickListener(v -> requestUnbindPlastic());
        // The cancel button is shown after a point use succeeds and hidden again after the cancel
        // succeeds.
        findViewById(R.id.bt_cancel_use).setOnClickListener(v -> confirm(getString(R.string.confirm_cancel_use),
                this::requestCancelUsePoint));
        requestCustomerInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the reload, so one set causes exactly one refresh.
        if (isNeedRefresh) {
            isNeedRefresh = false;
            requestCustomerInfo();
        }
    }

    public boolean isCouponMode() {
        // Depends only on whether the COUPON_ID extra is present, and reads the intent again on
        // each call.
        return getIntent().hasExtra("COUPON_ID");
    }

    private Bundle requestParams() {
        Bundle params = new Bundle();
        params.putString("uuid", AccountHelper.getUUID(this));
        params.putString("token", AccountHelper.getToken(this));
        return params;
    }

    // The customer as the later tasks name them: plastic card id or app user id, and username
    private Bundle customerParams() {
        // Reads the user.* keys from mCustomer, so it only works after a lookup has found the
        // customer.
        Bundle params = requestParams();
        params.putInt("card_id", mCardId);
        params.putString("cuuid", mUuid);
        params.putBoolean("plastic", mCustomer.getBoolean("user.plastic"));
        params.putString("cuid", mCustomer.getString("user.uid"));
        params.putString("username", mCustomer.getString("user.username"));
        return params;
    }

    /**
     * The same UID is sent as uid and, depending on isTag, as puid for a tag or cuid otherwise.
     * card_id goes as a string here, while customerParams puts it as an int.
     */
    private void requestCustomerInfo() {
        Bundle params = requestParams();
        params.putString("uid", mUid);
        params.putString("card_id", String.valueOf(mCardId));
        if (isTag) {
            params.putString("puid", mUid);
        } else {
            params.putString("cuid", mUid);
        }
        new GetCustomerInfoTask(this, this).execute(params);
    }

    private void requestCustomerCoupon() {
        Bundle params = customerParams();
        // The FEED_ID and COUPON_ID extras arrive as strings and are parsed; a missing or
        // non-numeric value makes Integer.parseInt throw NumberFormatException.
        params.putInt("feed_id", Integer.parseInt(getIntent().getStringExtra("FEED_ID")));
        params.putInt("coupon_id", Integer.parseInt(getIntent().getStringExtra("COUPON_ID")));
        new GetCustomerCouponTask(this, this).execute(params);
    }

    /**
     * Redeems the coupon last fetched into mCoupon, using its ids rather than the intent's. The
     * detail and image are kept for the completion screen.
     */
    public void requestUseCustomerCoupons(String remark, String detail, Drawable couponImage) {
        mCouponDetail = detail;
        mCouponImage = couponImage;
        Bundle params = customerParams();
        params.putString("private_remark", remark);
        params.putInt("feed_id", Integer.parseInt(mCoupon.getString("data.feed_id")));
        params.putInt("coupon_id", Integer.parseInt(mCoupon.getString("data.coupon_id")));
        new UseCustomerCouponTask(this, this).execute(params);
    }

    public void showSendPointDialog(final String id, final String name, final String remark, final String privateRemark,
                                    final Double point, final boolean isFormula, final long transactionId) {
        // The amount is formatted with the locale's grouping, for example 1500.5 as 1,500.5 in an
        // English locale, and isFormula picks the spend wording. The remark and amount are stored
        // only on OK, so a cancelled dialog leaves the previous values.
        confirm(getString(isFormula ? R.string.confirm_send_spend : R.string.confirm_send_point,
                NumberFormat.getNumberInstance().format(point), name, customerName()), () -> {
            mSendRemark = remark;
            mSendPoint = point;
            Bundle params = customerParams();
            params.putBoolean("isformula", isFormula);
            params.putString("id", id);
            params.putString("remark", remark);
            params.putString("private_remark", privateRemark);
            params.putString("transaction_token", String.valueOf(transactionId));
            params.putDouble("point", point);
            new AddCustomerPointTask(this, this).execute(params);
        });
    }

    public void showUsePointDialog(final String id, final String name, final String remark, final String privateRemark,
                                   final int point) {
        // Used points are whole numbers and are formatted with the integer formatter, for example
        // 2000 as 2,000 in an English locale.
        confirm(getString(R.string.confirm_use_point, NumberFormat.getIntegerInstance().format(point), name, customerName()), () -> {
            Bundle params = customerParams();
            params.putString("id", id);
            params.putInt("trans_id", 0);
            params.putString("remark", remark);
            params.putString("private_remark", privateRemark);
            params.putInt("point", point);
            // The token is the current time in milliseconds, so each confirmed use sends a new
            // value.
            params.putString("transaction_token", String.valueOf(System.currentTimeMillis()));
            new UseCustomerPointTask(this, this).execute(params);
        });
    }

    /**
     * Cancels the use recorded in mLastUseTid, which stays 0 until a use succeeds on this screen.
     */
    private void requestCancelUsePoint() {
        Bundle params = customerParams();
        params.putInt("tid", mLastUseTid);
        new UseCustomerPointCancelTask(this, this).execute(params);
    }

    // A customer found but not yet a member of the card, as plastic card holder or as app user
    private void requestAddMember() {
        Bundle params = requestParams();
        params.putInt("card_id", mCardId);
        // istag carries the found customer's plastic flag, and the looked-up UID goes as
        // plastic_ident.
        params.putBoolean("istag", mCustomer.getBoolean("user.plastic"));
        params.putString("plastic_ident", mUid);
        params.putString("cuid", mCustomer.getString("user.uid"));
        params.putString("username", mCustomer.getString("user.username"));
        new AddMemberTask(this, this).execute(params);
    }

    // Nobody has this code yet: a new NFC card gets its holder, otherwise a member by phone
    private void showNewMemberDialog() {
        // An NFC card is a tag not read from a QR code, and only then are the card id, birthday,
        // level and gender sent. Otherwise the phone field is prefilled with the UID and the NFC
        // block is hidden.
        final boolean isNfcCard = isTag && !isQRTag;
        final View form = getLayoutInflater().inflate(R.layout.dialog_member, null);
        final EditText phone = (EditText) form.findViewById(R.id.et_member_phone);
        if (!isNfcCard) {
            phone.setText(mUid);
            form.findViewById(R.id.nfc_member_block).setVisibility(View.GONE);
        }
        new MaterialDialog.Builder(this)
                .title(R.string.new_member)
                .customView(form, true)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .onPositive((dialog, which) -> {
                    Bundle params = requestParams();
                    params.putInt("card_id", mCardId);
                    params.putString("phone", phone.getText().toString());
                    params.putString("fname", text(form, R.id.et_member_fname));
                    params.putString("lname", text(form, R.id.et_member_lname));
                    if (isNfcCard) {
                        params.putString("pcard_id", mUid);
                        params.putString("birthday", text(form, R.id.et_member_birthday));
                        params.putString("level", text(form, R.id.et_member_level));
                        params.putString("sex", text(form, R.id.et_member_gender));
                        new AddNfcMemberTask(this, this).execute(params);
                    } else {
                        // Found by the phone from now on
                        mUid = params.getString("phone");
                        new AddPMemberTask(this, this).execute(params);
                    }
                })
                .show();
    }

    private void showCreditDialog() {
        final View form = getLayoutInflater().inflate(R.layout.dialog_credit, null);
        final Spinner types = (Spinner) form.findViewById(R.id.credit_type);
        // The spinner lists the card's credit types, and the selected one's cdid goes with the
        // request.
        final CreditsAdapter adapter = new CreditsAdapter(this, CardHelper.getCreditList(mCardId, this));
        types.setAdapter(adapter);
        new MaterialDialog.Builder(this)
                .title(R.string.credits)
                .customView(form, true)
                .positiveText(R.string.credit_add)
                .negativeText(R.string.credit_use)
                .neutralText(R.string.cancel)
                .onAny((dialog, which) -> {
                    // One handler serves all three buttons: neutral cancels, positive adds and
                    // negative uses the same amount and remarks. Add and use send the plastic flag
                    // under different keys, plastic and istag.
                    if (which == DialogAction.NEUTRAL) {
                        return;
                    }
                    Bundle params = requestParams();
                    params.putString("card_id", String.valueOf(mCardId));
                    params.putString("cuid", mCustomer.getString("user.uid"));
                    params.putString("cdid", adapter.getItem(types.getSelectedItemPosition()).cdid);
                    // The amount is sent as the typed text, without parsing.
                    params.putString("amount", text(form, R.id.credit_amount));
                    params.putString("remark", text(form, R.id.credit_remark));
                    params.putString("private_remark", text(form, R.id.credit_private_remark));
                    params.putString("transaction_token", String.valueOf(System.currentTimeMillis()));
                    if (which == DialogAction.POSITIVE) {
                        params.putBoolean("plastic", mCustomer.getBoolean("user.plastic"));
                        new AddCreditTask(this, this).execute(params);
                    } else {
                        params.putBoolean("istag", mCustomer.getBoolean("user.plastic"));
                        new UseCreditTask(this, this).execute(params);
                    }
                })
                .show();
    }

    private void requestBindPlastic(final String nfc) {
        // The barcode is typed into a plain field in the dialog, while the scanned NFC id is shown
        // in the title.
        final EditText barcode = new EditText(this);
        barcode.setHint(R.string.plastic_barcode);
        new MaterialDialog.Builder(this)
                .title(getString(R.string.plastic_bind) + ": " + nfc)
                .customView(barcode, true)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .onPositive((dialog, which) -> {
                    Bundle params = requestParams();
                    params.putString("card_id", String.valueOf(mCardId));
                    params.putString("cuid", mCustomer.getString("user.uid"));
                    params.putString("nfc", nfc);
                    params.putString("barcode", barcode.getText().toString());
                    new BindPlasticTask(this, this).execute(params);
                })
                .show();
    }

    private void requestUnbindPlastic() {
        // The card number from the last lookup appears in the message, and the same number is sent
        // as the barcode to unbind.
        confirm(getString(R.string.confirm_unbind_plastic, mCustomer.getString("user.pcard_no")), () -> {
            Bundle params = requestParams();
            params.putString("card_id", String.valueOf(mCardId));
            params.putString("cuid", mCustomer.getString("user.uid"));
            params.putString("barcode", mCustomer.getString("user.pcard_no"));
            new RemovePlasticTask(this, this).execute(params);
        });
    }

    /**
     * Reads the text of an EditText inside an inflated dialog form; the id must belong to an
     * EditText in that form.
     */
    private static String text(View form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }

    private void confirm(String message, final Runnable action) {
        new MaterialDialog.Builder(this)
                .content(message)
                .positiveText(R.string.ok)
                .positiveColor(getResources().getColor(R.color.tx_pink))
                .negativeText(R.string.cancel)
                .negativeColor(getResources().getColor(R.color.tx_gray))
                .onPositive((dialog, which) -> action.run())
                .show();
    }

    private void showMessage(String message) {
        new MaterialDialog.Builder(this).content(message).positiveText(R.string.ok).show();
    }

    private String customerName() {
        // Joins the first and last name, using empty strings for missing keys. When the result is
        // empty, or the literal "null null" from names stored as the text null, the username is
        // shown instead.
        String name = (mCustomer.getString("user.fname", "") + " " + mCustomer.getString("user.lname", "")).trim();
        return name.isEmpty() || name.equals("null null") ? mCustomer.getString("user.username") : name;
    }

    // Tasks put "code" as an int or a double
    private static double code(Bundle result) {
        // Anything that is not a number, including a missing code, counts as 0, which matches none
        // of the success codes.
        Object code = result.get("code");
        return code instanceof Number ? ((Number) code).doubleValue() : 0;
    }

    @Override
    public void onPostExecute(Bundle result) {
        String task = result.getString("task");
        double code = code(result);
        // Every reply stops the refresh spinner, whichever task sent it.
        mRefresh.setRefreshing(false);
        // The two lookups handle their own codes. Any other task counts as failed unless it
        // returned 200 or 201, and a failure shows its msg in a dialog.
        if (GetCustomerInfoTask.NAME.equals(task)) {
            showCustomer(result, code);
        } else if (GetCustomerCouponTask.NAME.equals(task)) {
            showCoupon(result, code);
        } else if (code != 200 && code != 201) {
            showMessage(result.getString("msg"));
        } else if (AddCustomerPointTask.NAME.equals(task) || UseCustomerPointTask.NAME.equals(task)) {
            // A use keeps its tid for the cancel button and shows that button. An add stores the
            // sent remark and amount in the point tabs and clears their send form.
            boolean isUse = UseCustomerPointTask.NAME.equals(task);
            if (isUse) {
                mLastUseTid = result.getInt("data.tid");
                findViewById(R.id.bt_cancel_use).setVisibility(View.VISIBLE);
            } else {
                mPointTabsFragment.saveSentPoint(mSendRemark, mSendPoint);
                mPointTabsFragment.resetSendPoint();
            }
            Intent intent = new Intent(this, PointCompleteActivity.class);
            // The point values are read as ints and passed on as floats; getInt returns 0 when a
            // key is missing or holds another type.
            intent.putExtra(PointCompleteActivity.EXTRA_NEW_POINT, (float) result.getInt("point.new"));
            intent.putExtra(PointCompleteActivity.EXTRA_CURRENT_POINT, (float) result.getInt("point.now"));
            intent.putExtra(PointCompleteActivity.EXTRA_USERNAME, customerName());
            intent.putExtra(PointCompleteActivity.EXTRA_TRANSACTION_ID,
                    isUse ? String.valueOf(mLastUseTid) : result.getString("tid"));
            intent.putExtra(PointCompleteActivity.EXTRA_DATE_TIME,
                    DateTimeUtils.unixTimeToFormattedDateTime(System.currentTimeMillis(), this));
            intent.putExtra(PointCompleteActivity.EXTRA_IS_USE_POINT, isUse);
            startActivity(intent);
            // Looks the customer up again so the balance and history match the change.
            requestCustomerInfo();
        } else if (UseCustomerCouponTask.NAME.equals(task)) {
            Intent intent = new Intent(this, CouponCompleteActivity.class);
            // The coupon image is drawn into PNG bytes for the next screen; with no image, a blank
            // 1x1 PNG is sent.
            intent.putExtra(CouponCompleteActivity.EXTRA_BITMAP_COUPON, toPng(mCouponImage));
            intent.putExtra(CouponCompleteActivity.EXTRA_USERNAME, customerName());
            intent.putExtra(CouponCompleteActivity.EXTRA_DATE_TIME, DateTimeUtils.unixTimeToFormattedDateTime(
                    Long.parseLong(result.getString("data.time")) * 1000L, this));
            intent.putExtra(CouponCompleteActivity.EXTRA_TRANSACTION_ID, result.getString("data.feed_id"));
            intent.putExtra(CouponCompleteActivity.EXTRA_COUPON_DETAIL, mCouponDetail);
            startActivity(intent);
        } else {
            // Members, plastic cards, credits and a cancelled use: the lookup shows what changed
            Toast.makeText(this, result.getString("msg"), Toast.LENGTH_SHORT).show();
            if (UseCustomerPointCancelTask.NAME.equals(task)) {
                findViewById(R.id.bt_cancel_use).setVisibility(View.GONE);
            }
            requestCustomerInfo();
        }
    }

    private void showCustomer(Bundle result, double code) {
        // Code 252 counts as found but not a member: the customer block shows, the member block
        // hides and the add member button appears. Code 200 is a member.
        boolean isFound = code == 200 || code == 252;
        findViewById(R.id.customer_block).setVisibility(isFound ? View.VISIBLE : View.GONE);
        tvNotFound.setVisibility(isFound ? View.GONE : View.VISIBLE);
        tvNotFound.setText(isFound ? "" : result.getString("msg"));
        // The new member button needs all of these: a not-found reply other than 408 or 409, no QR
        // tag, and the card allowing NFC members for a tag or phone members otherwise.
        findViewById(R.id.bt_new_member).setVisibility(!isFound && code != 408 && code != 409 && !isQRTag
                && ((isTag && CardHelper.isCardEnablePlasticNfc(mCardId, this))
                || (!isTag && CardHelper.isCurrentCardEnablePMember(this))) ? View.VISIBLE : View.GONE);
        // Nothing below runs when no one is found, so mCustomer keeps the previously found
        // customer, if there was one.
        if (!isFound) {
            return;
        }
        mCustomer = result;
        boolean isMember = code == 200;
        tvName.setText(customerName());
        String pcardNo = result.getString("user.pcard_no", "");
        // The card line shows the plastic card number, or the uid when there is none, plus the
        // branch; non-members get a fixed text.
        tvCard.setText(isMember ? getString(R.string.member_card, pcardNo.isEmpty() ? result.getString("user.uid") : pcardNo,
                result.getString("user.branch", "")) : getString(R.string.not_member));
        tvPoint.setText(NumberHelper.formatInt(result.getInt("point.now")));
        tvExpiring.setText(getString(R.string.points_expiring, NumberHelper.formatInt(result.getInt("point.expiring"))));
        // Remark, tags and level are joined by spaces, and trim removes outer spaces left by empty
        // parts. An empty middle part still leaves two spaces, so "A", "" and "B" give "A  B".
        tvRemark.setText((result.getString("user.remark", "") + " " + result.getString("user.tags", "") + " "
                + result.getString("user.level", "")).trim());
        findViewById(R.id.member_block).setVisibility(isMember ? View.VISIBLE : View.GONE);
        findViewById(R.id.bt_add_member).setVisibility(isMember ? View.GONE : View.VISIBLE);
        // The plastic controls depend on the card's plastic setting and this customer's plastic
        // flag. Bind shows when no card number is linked, and unbind shows when one is.
        boolean isPlastic = CardHelper.isCurrentCardEnablePlastic(this, result.getBoolean("user.plastic"));
        findViewById(R.id.bt_bind_plastic).setVisibility(isPlastic && pcardNo.isEmpty() ? View.VISIBLE : View.GONE);
        findViewById(R.id.bt_unbind_plastic).setVisibility(isPlastic && !pcardNo.isEmpty() ? View.VISIBLE : View.GONE);
        findViewById(R.id.bt_customer_credits).setVisibility(CardHelper.isCurrentCardEnableCreditsApp(this) ? View.VISIBLE : View.GONE);
        showCredits(result.getString("rawdata"));

        // History rows are built from four parallel arrays and added straight into a LinearLayout,
        // after the earlier rows are removed.
        PointHistoryAdapter history = new PointHistoryAdapter(this);
        history.setData(result.getStringArray("point.history.names"), result.getIntArray("point.history.ats"),
                result.getIntArray("point.history.amounts"), result.getIntArray("point.history.balances"));
        llHistory.removeAllViews();
        for (int i = 0; i < history.getCount(); i++) {
            llHistory.addView(history.getView(i, null, llHistory));
        }
        if (mPointTabsFragment != null) {
            // The point tabs are enabled only for members, and checkUpdateCurrentPoint runs after
            // tvPoint already holds the new balance.
            mPointTabsFragment.setEnabled(isMember);
            mPointTabsFragment.checkUpdateCurrentPoint();
        }
        // In coupon mode the coupon is fetched after each successful lookup, because its request
        // needs the customer fields just stored.
        if (isCouponMode()) {
            requestCustomerCoupon();
        }
    }

    // The member's balance of each of the card's credit types
    private void showCredits(String raw) {
        StringBuilder text = new StringBuilder();
        try {
            // rawdata is the lookup's raw JSON, and its data.credits array holds the balances by
            // cdid. A parse failure, such as a missing array, leaves only the lines built before
            // it.
            JSONArray balances = new JSONObject(raw).getJSONObject("data").getJSONArray("credits");
            // Walks the card's credit types in order and, for each type, every balance with a
            // matching cdid, so the lines follow the card's order; a type with no balance gets no
            // line.
            for (Credit credit : CardHelper.getCreditList(mCardId, this)) {
                for (int i = 0; i < balances.length(); i++) {
                    if (balances.getJSONObject(i).getString("cdid").equals(credit.cdid)) {
                        // For example, a balance with current 12.5 for a type named Cash with unit
                        // pts adds the line "Cash: 12.5 pts".
                        credit.current_amount = (float) balances.getJSONObject(i).getDouble("current");
                        text.append(credit.credit_name).append(": ")
                                .append(NumberFormat.getNumberInstance().format(credit.current_amount))
                                .append(' ').append(credit.credit_unit).append('\n');
                    }
                }
            }
        } catch (Exception e) {
            // no credits in the reply
        }
        tvCredits.setText(text.toString().trim());
    }

    private void showCoupon(Bundle result, double code) {
        // A failed coupon lookup shows the server message and disables use.
        if (code != 200) {
            mCouponStatusFragment.setStatus(result.getString("msg"));
            mCouponStatusFragment.setUsable(false);
            return;
        }
        mCoupon = result;
        // The usage letter decides the display: L opens the live pass first, U shows used with its
        // feed id, and E shows expired. Only N makes the coupon usable, and any other letter shows
        // no status.
        String usage = result.getString("data.usage_status");
        int couponId = Integer.parseInt(result.getString("data.coupon_id"));
        String image = CouponHelper.getCouponURL(mCardId, couponId);
        if ("L".equals(usage)) {
            // The task has already used the live coupon: show its pass
            Intent intent = new Intent(this, PassLiveActivity.class);
            intent.putExtra(PassLiveActivity.ARG_USERID, customerName());
            intent.putExtra(PassLiveActivity.ARG_STATUS, usage);
            intent.putExtra(PassLiveActivity.ARG_COUPON_DESCRIPTION, result.getString("data.coupon_detail"));
            intent.putExtra(PassLiveActivity.ARG_COUPON_UNTIL, DateTimeUtils.unixTimeToFormattedDateTime(
                    Long.parseLong(result.getString("data.coupon_until")) * 1000L, this));
            intent.putExtra(PassLiveActivity.ARG_COUPON_IMG, image);
            // In onActivityResult, the pass screen's reply decides whether this screen closes too.
            startActivityForResult(intent, REQUEST_PASS_LIVE);
        }
        // The status fragment is filled even when the pass screen opens, so it is ready if that
        // screen returns here.
        mCouponStatusFragment.setImage(mCardId, couponId);
        mCouponStatusFragment.setDetail(result.getString("data.coupon_detail"));
        if ("U".equals(usage)) {
            mCouponStatusFragment.setStatus(getString(R.string.coupon_used), result.getString("data.feed_id"));
        } else if ("E".equals(usage)) {
            mCouponStatusFragment.setStatus(getString(R.string.coupon_expired));
        } else {
            mCouponStatusFragment.setStatus("");
        }
        // data.time is optional; without it, 0 goes to the fragment.
        mCouponStatusFragment.setTime(result.containsKey("data.time") ? Long.parseLong(result.getString("data.time")) * 1000L : 0);
        mCouponStatusFragment.setUsable("N".equals(usage));
    }

    private static byte[] toPng(Drawable drawable) {
        // Uses the drawable's own size, or 1 pixel when it is null or reports no size, because
        // createBitmap rejects a zero width or height.
        int width = drawable != null && drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1;
        int height = drawable != null && drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (drawable != null) {
            drawable.setBounds(0, 0, width, height);
            drawable.draw(new Canvas(bitmap));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The quality argument has no effect for PNG, which is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PASS_LIVE && resultCode == RESULT_OK && data != null) {
            // "detail" stays on this screen; back and scan go back to the home screen
            if (data.getIntExtra("goto", 0) != 2) {
                setResult(RESULT_OK, data);
                finish();
            }
        } else if (requestCode == REQUEST_NFC_BIND && resultCode == RESULT_OK && data != null) {
            // The scanned NFC id opens the barcode dialog; the bind request is sent only after OK
            // is pressed there.
            requestBindPlastic(data.getStringExtra("result"));
        }
    }

    /**
     * The remaining task callbacks are not used by this screen.
     */
    @Override
    public void onAttatchAgain() {
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onProgressUpdate(Bundle data_pack) {
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onAllFinished() {
    }
}
