/*
 * Runs the merchant home screen, which identifies a customer in one of several ways and opens
 * CustomerActivity with the parsed identifiers. The customer can come from a camera QR scan, a
 * code typed or keyed into the query field by a scanner, an NFC tag read in reader mode, or a
 * manual search. On creation it shows cached cards, then fetches the card list through
 * GetCardsTask and checks for an update through CheckUpdateTask. Both tasks report through the
 * TaskCallbacks methods into processResponse, which branches on the bundle's "task" string. The
 * selected card is shared with other screens through CardHelper and an internal file, and QR codes
 * naming another card are rejected.
 */
package com.synera.cards.merchant.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.R;
import com.synera.cards.merchant.adapter.CardsAdapter;
import com.synera.cards.merchant.helper.AccountHelper;
import com.synera.cards.merchant.helper.CardHelper;
import com.synera.cards.merchant.helper.CodeHelper;
import com.synera.cards.merchant.services.GcmRegisterService;
import com.synera.cards.merchant.task.CheckUpdateTask;
import com.synera.cards.merchant.task.GetCardsTask;
import com.synera.cards.merchant.task.MyAsyncTask;
import com.synera.cards.merchant.util.DateTimeUtils;
import com.synera.cards.merchant.util.DeviceUtils;
import com.synera.cards.merchant.util.FileUtils;
import com.synera.cards.merchant.util.ImageDownloader;
import com.synera.cards.merchant.util.LogUtils;
import com.synera.cards.merchant.util.PrefUtils;
import com.synera.cards.merchant.util.UTIL;
import com.synera.cards.merchant.util.UpdateUtils;
import com.synera.cards.merchant.util.Utils;
import com.synera.cards.merchant.util.gcmUTIL;
import com.synera.cards.merchant.view.RoundedImageView;

/**
 * Acts as the callback target for its own background tasks, for NFC reader mode (onTagDiscovered)
 * and for the two search buttons registered in initView.
 */
public class HomeActivity extends AppCompatActivity implements MyAsyncTask.TaskCallbacks, NfcAdapter.ReaderCallback, View.OnClickListener {
    private static final String TAG = LogUtils.makeLogTag(HomeActivity.class);
    /**
     * Preference key pattern filled with the server's code_version; the stored value is the unix
     * time in seconds when the user pressed skip for that version.
     */
    private static final String SKIP_KEY = "skip-version-%s";
    /**
     * Data type added to the NDEF intent filter built in setupForegroundDispatch.
     */
    public static final String MIME_ANY_TYPE = "*/*";

    /**
     * Both context fields point at this activity and are set in onCreate before initView, which
     * already reads mContext.
     */
    private Context mContext;
    private Activity mActivity;
    /**
     * Created only by the "check update" menu item, so a showing dialog tells processResponse that
     * the user asked for the check rather than it running automatically.
     */
    private ProgressDialog mProgress;
    private RoundedImageView ivCurrentCard;
    private ImageView ivQrScanner;
    private TextView tvChangeCard;
    /**
     * Stays null on devices without NFC, and before initNFC runs; isSupportNFC tests exactly this.
     */
    private NfcAdapter mNfcAdapter;
    // Tasks
    private CheckUpdateTask mCheckUpdate;
    /**
     * Each request method cancels the task held here before replacing it, so at most one task of
     * each kind is tracked.
     */
    private GetCardsTask mGetCardsTask;

    /**
     * Inflated once in initView and reused as the custom view of mdCards, so the list and refresh
     * layout inside it survive between openings of the dialog.
     */
    private View fmDialogView;
    private ListView lvCards;
    private CardsAdapter mCardsAdapter;
    /**
     * Built in initCardsDialog, which needs fmDialogView, lvCards and mCardsAdapter from initView
     * to exist already.
     */
    private MaterialDialog mdCards;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Serves both typed phone or user searches and hardware scanners that type a code followed by
     * a newline.
     */
    private EditText mQuery;

    /**
     * Returns false until initNFC has stored an adapter, so callers that run earlier treat the
     * device as having no NFC.
     */
    private boolean isSupportNFC() {
        if (mNfcAdapter == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Called on every onResume, so ConsentActivity keeps reopening until UTIL records consent.
     */
    public void checkShowConsent() {
        if (!UTIL.getConsent(getApplicationContext())) {
            Intent intent = new Intent(mActivity, ConsentActivity.class);
            mActivity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_home);
        mContext = this;
        mActivity = this;
        initView();
        initListener();
        // if not register GCM yet, register GCM
        if (!GcmRegisterService.getIsRuning()) {
            registerGCM();
        }
        initCardsDialog();
        initNFC();
        // Get data
        requestGetCards(true);
        requestCheckUpdate();
    }

    private void startPointResultActivity() {
        Intent i = new Intent(this, PointCompleteActivity.class);
        startActivity(i);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1120) {
            if(resultCode == RESULT_OK){
                // A "goto" extra of 1 from the coupon flow reopens the QR scanner right away, so
                // the merchant can scan the next customer; a missing extra reads as 0.
                int goToCardScreen = intent.getIntExtra("goto",0);
                if(goToCardScreen == 1){
                    startScanQr();
                }
            }
        } else if (requestCode == 120) {
            if (resultCode == RESULT_OK && intent != null) {
                final Bundle extras = intent.getExtras();
                if (extras != null) {
                    String qrString = extras.getString("result");
                    LogUtils.LOGD(TAG, qrString);
                    if(qrString.startsWith("ldcd://BP")){
                        String[] t = qrString.split(":");
                        // With fewer than four fields the scan is dropped without any message.
                        if(t.length >= 4){
                            startMyCustomer(t[3].trim(),true,true);
                        }
                    }else {
                        // A code without any colon is treated as a bare UID, the same way an NFC
                        // tag id is.
                        if (! qrString.contains(":")) {
                            startMyCustomer(qrString,true,true);
                        }else{
                            // The colon format is tried first and the JSON parser only when it
                            // reports TYPE_ERROR; a result of any type other than coupon or user
                            // info does nothing.
                            Bundle b = CodeHelper.readQrCodeColonFormat(qrString);
                            if(b.getInt("type") == CodeHelper.TYPE_ERROR){ // not success try JSON Format
                                b = CodeHelper.readQrCodeJsonFormat(qrString);
                            }
                            if(b.getInt("type") == CodeHelper.TYPE_USE_COUPON){ // coupon
                                startCustomerCouponActivity(b.getString("uid"), b.getString("uuid"), b.getString("card_id"),
                                        b.getString("feed_id"),b.getString("coupon_id"),b.getString("totp"));
                            }else if(b.getInt("type") == CodeHelper.TYPE_USER_INFO){ // point
                                // The TOTP is checked only when the code carries a non-empty one;
                                // a mismatch shows a message and stops before any activity starts.
                                if(b.containsKey("totp")){
                                    String totp = b.getString("totp");
                                    if (totp != null && !totp.isEmpty() && !CardHelper.isCorrectCardTotp(this, totp)) {
                                        Utils.ShowMessage(this, "wrong totp");
                                        return;
                                    }
                                }
                                startCustomerActivity(b.getString("uid"), b.getString("uuid"), b.getString("card_id"), b.getString("code"),b.getString("totp"));
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        // Hides the card registration item on devices without NFC.
        MenuItem item = menu.findItem(R.id.action_registcard);
        if(!isSupportNFC()){
            item.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == R.id.action_sign_out) {
            LogUtils.LOGV(TAG, "click sign out");
            showSignOut();
            return true;
        } else if (id == R.id.action_check_update) {
            LogUtils.LOGV(TAG, "click check new update");
            // Showing the progress dialog before the request marks the check as manual, so
            // processResponse dismisses it and always reports a result, even "no update".
            mProgress = ProgressDialog.show(mContext, null,getResources().getString( R.string.loading), true);
            requestCheckUpdate();
            return true;
        }else if(id == R.id.action_about){
            LogUtils.LOGV(TAG, "click check new update");
            showAbout();
            return true;
        }else if(id == R.id.action_registcard){
            // This branch does not return, so control continues to the superclass call below.
            startActivity(new Intent(this,AddPlasticActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }
    /**
     * Opens the customer screen with a UID only, and UUID set to a single space. The flags report
     * the source: QR prefix or bare code (true, true), NFC tag (true, false), typed search (false,
     * false).
     */
    private void startMyCustomer(String data,boolean isTag,boolean isQRTag){
        Intent i = new Intent(mActivity,CustomerActivity.class);
        i.putExtra("UID",data);
        i.putExtra("UUID"," ");
        i.putExtra("isTag",isTag);
        i.putExtra("isQRTag",isQRTag);
        startActivity(i);
        Log.d("mymy start customer","end");
    }
    private void initView() {
        ivQrScanner = (ImageView) findViewById(R.id.bt_qr_scanner);
        ivCurrentCard = (RoundedImageView) findViewById(R.id.ib_current_card);
        findViewById(R.id.search_mobile).setOnClickListener(this);
        findViewById(R.id.btSearchCustomer).setOnClickListener(this);
        mQuery = (EditText) findViewById(R.id.text_user);
        // The constant passed here comes from Configuration's keyboard types and is used as the
        // field's raw input type.
        mQuery.setRawInputType(Configuration.KEYBOARD_12KEY);
        mQuery.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("mymy textchanged",s + ";" + start + ";" + before + ";" + count);
                // Fires on every keystroke but acts only once the text ends in a newline, as a
                // scanner's trailing Enter produces; partial input is ignored.
                if(s.length() > 0 && s.charAt(s.length() - 1) == '\n'){
                    Log.d("mymy textchanged","finish");
                    // The prefix is tested on the untrimmed text, while the split uses the trimmed
                    // text, so the trailing newline does not end up in the UID.
                    if(s.toString().startsWith("ldcd://BP")){
                        String[] t = s.toString().trim().split(":");
                        if(t.length >= 4){
                            startMyCustomer(t[3].trim(),true,true);
                        }
                    }else {
                        // Unlike the camera path, there is no branch for a bare code without a
                        // colon; every non-prefixed code goes through the two parsers.
                        Bundle b = CodeHelper.readQrCodeColonFormat(s.toString().trim());
                        if(b.getInt("type") == CodeHelper.TYPE_ERROR){ // not success try JSON Format
                            b = CodeHelper.readQrCodeJsonFormat(s.toString().trim());
                        }
                        if(b.getInt("type") == CodeHelper.TYPE_USE_COUPON){ // coupon
                            startCustomerCouponActivity(b.getString("uid"), b.getString("uuid"), b.getString("card_id"),
                                    b.getString("feed_id"),b.getString("coupon_id"),b.getString("totp"));
                        }else if(b.getInt("type") == CodeHelper.TYPE_USER_INFO){ // point
                            // The same TOTP check as a camera scan
                            String totp = b.getString("totp");
                            if (totp != null && !totp.isEmpty() && !CardHelper.isCorrectCardTotp(HomeActivity.this, totp)) {
                                Utils.ShowMessage(HomeActivity.this, "wrong totp");
                            } else {
                                startCustomerActivity(b.getString("uid"), b.getString("uuid"), b.getString("card_id"), b.getString("code"),b.getString("totp"));
                            }
                        }
                    }
                    // Clearing runs after every newline-terminated input, matched or not. It fires
                    // onTextChanged again with empty text, which the length check ignores, and
                    // leaves the field ready for the next scan.
                    mQuery.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d("mymy ","search:" + actionId);
                // Only the keyboard's search action hides the keyboard and looks up the typed text
                // as a non-tag customer. Returning false lets the editor's default handling
                // continue.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    startMyCustomer(mQuery.getText().toString(),false,false);
                }
                return false;
            }
        });
        tvChangeCard = (TextView) findViewById(R.id.tv_change_card);

        // Set default current card
        setDefaultCardId(CardHelper.getCurrentCardId(mContext));

        fmDialogView = getLayoutInflater().inflate(R.layout.dialog_cards, null);
        lvCards = (ListView) fmDialogView.findViewById(R.id.lv_cards);
        mSwipeRefreshLayout = (SwipeRefreshLayout) fmDialogView.findViewById(R.id.pr_layout);

        mCardsAdapter = new CardsAdapter(this);

        // Set QR Scanner width equal to height automatic
        ivQrScanner.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        int ivQrWidth = ivQrScanner.getMeasuredWidth();
                        int ivQrHeight = ivQrScanner.getMeasuredHeight();
                        if (ivQrWidth > ivQrHeight) {
                            if (ivQrWidth > 0) {
                                ivQrScanner.getLayoutParams().height = ivQrScanner
                                        .getMeasuredWidth();
                            }
                        } else {
                            if (ivQrHeight > 0) {
                                ivQrScanner.getLayoutParams().width = ivQrScanner
                                        .getMeasuredHeight();
                            }
                        }
                        // Returning true lets the current frame draw; the new size applies on the
                        // next layout pass.
                        return true;
                    }
                });
    }
    private void initNFC(){
        // NfcAdapter.getDefaultAdapter returns null when the device has no NFC hardware, which
        // turns off all later NFC setup.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if(mNfcAdapter != null){
            Log.d("mymy nfc","enable");
        }else{
            Log.d("mymy nfc","disable");
        }
    }
    /**
     * The pending intent targets this activity with FLAG_ACTIVITY_SINGLE_TOP, so an NFC intent
     * reaches the running instance instead of starting a new one. Reader mode for NFC-A, B and F
     * then delivers tags to onTagDiscovered.
     */
    public void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

        IntentFilter[] filters = new IntentFilter[1];

        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filters[0].addDataType(MIME_ANY_TYPE);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // Turns the checked MIME exception into an unchecked one so this method needs no
            // throws clause.
            throw new RuntimeException("Check your mime type.");
        }

        adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
        adapter.enableReaderMode(activity, this, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F, null);
    }

    /**
     * Turns off only foreground dispatch; reader mode enabled in setupForegroundDispatch is not
     * switched off here.
     */
    public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        adapter.disableForegroundDispatch(activity);
    }

    private void initListener() {
        ivQrScanner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The image dims to 0.8 on any touch event except ACTION_UP, which restores full
                // opacity. Returning false leaves the event unconsumed, so the click listener
                // below still fires.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        // return back alpha value
                        v.setAlpha(1f);
                        break;
                    default:
                        // dull the touch image
                        v.setAlpha(0.8f);
                        break;
                }
                return false;
            }
        });
        ivQrScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScanQr();
            }
        });
        ivCurrentCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCardActivity();
            }
        });
        tvChangeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCardsDialog();
            }
        });
        // Closes the dialog and makes the tapped card current. The adapter holds ids as strings,
        // so Integer.valueOf throws on a non-numeric id.
        lvCards.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mdCards.cancel();
                int cardId = Integer.valueOf(mCardsAdapter.getCardId(position));
                setDefaultCardId(cardId);
            }
        });

        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.accent));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh skips the cache and goes straight to the network; the spinner
                // is stopped in onPostExecute.
                requestGetCards(false);
            }
        });
    }

    private void startScanQr() {
        // Scanning is allowed only once a file named "LM_DATA_DETAIL" plus the current card id
        // exists; otherwise a toast asks the merchant to wait.
        boolean isCardDetailLoaded = FileUtils.isFileExist("LM_DATA_DETAIL" + String.valueOf(CardHelper.getCurrentCardId(mContext)), mContext);
        if (isCardDetailLoaded) {
            startActivityForResult(new Intent(getApplicationContext(), QrScannerActivity.class), 120);
        } else {
            // notify must wait a moment for loading card detail
            Toast.makeText(mContext, getResources().getString(R.string.waiting_card_detail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds the adapter to the list and wraps the shared dialog view, without scrollable content,
     * in a titled dialog that showCardsDialog only has to show.
     */
    private void initCardsDialog() {
        MaterialDialog.Builder mtl = new MaterialDialog.Builder(mContext);
        mtl.title(getResources().getString(R.string.select_a_card));
        mtl.titleColor(getResources().getColor(R.color.tx_pink));
        mtl.customView(fmDialogView, false);
        lvCards.setAdapter(mCardsAdapter);
        mdCards = mtl.build();
    }

    /**
     * Ids of zero or less are ignored, and signOut uses -1 for "no card". A positive id starts the
     * card's detail and coupon requests through a CardActivity object that is never shown. It then
     * saves the id in CardHelper and the "LM_DATA_CURRENT_CARD" file, and loads the card image.
     */
    private void setDefaultCardId(int cardId) {
        if (cardId > 0) {
            CardActivity c = new CardActivity();
            c.mContext = mContext;
            c.mCardId = cardId;
            c.requestGetCardDetail(false);
            c.requestGetCoupons(false);
            CardHelper.setCurrentCardId(cardId, mContext);
            // Save current card Id into internal file
            String strCardId = String.valueOf(cardId);
            FileUtils.writeFile("LM_DATA_CURRENT_CARD", strCardId, mContext);
            ImageDownloader imgDownloader = new ImageDownloader(mActivity);
            // The image URL is Config.IMG_CARD_URL formatted with the card id. A loading drawable
            // is shown until the download finishes, and the image is requested at 500 by 500.
            imgDownloader.loadDrawable(String.format(Config.IMG_CARD_URL, cardId),
                    ivCurrentCard, mActivity.getResources().getDrawable(R.drawable.card_loading),500,500);
        }
    }

    /**
     * Does nothing when no card is selected, that is when the stored id is zero or less.
     */
    private void startCardActivity() {
        int currentCardId = CardHelper.getCurrentCardId(mContext);
        if (currentCardId > 0) {
            Intent intent = new Intent(this, CardActivity.class);
            intent.putExtra("CARD_ID", currentCardId);
            startActivity(intent);
        }
    }

    /**
     * Start Customer activity to add point
     */
    private void startCustomerActivity(String uid, String uuid, String cardId, String verifyCode, String totp) {
        // A card id such as "OL42" becomes 42 once "OL" is removed, while an empty id stays 0 and
        // skips the card check. A value that is not numeric after the removal makes
        // Integer.valueOf throw.
        int iCardId = 0;
        if (cardId.length() > 0) {
            iCardId = Integer.valueOf(cardId.replace("OL", ""));
        }
        // A code bound to a card other than the selected one shows the incorrect-card dialog
        // instead of opening the customer screen.
        if (iCardId != 0 && iCardId != CardHelper.getCurrentCardId(mContext)) {
            showIncorrectCardDialog();
        } else if (uid != null && uid.length() > 0 && uuid.length() > 0) {
            Intent intent = new Intent(this, CustomerActivity.class);
            intent.putExtra("UID", uid);
            intent.putExtra("UUID", uuid);
            if (verifyCode != null) {
                intent.putExtra("CODE", verifyCode);
            }
            if (totp != null) {
                intent.putExtra("TOTP", totp);
            }
            intent.putExtra("isQRTag", true);
            startActivity(intent);
        }
    }

    /**
     * Works like startCustomerActivity, but sends the selected card id, feed and coupon ids. It
     * starts for result with code 1120 so onActivityResult can reopen the scanner.
     */
    private void startCustomerCouponActivity(String uid, String uuid, String cardId, String feedId, String couponId, String totp) {
        int iCardId = 0;
        if (cardId.length() > 0) {
            iCardId = Integer.valueOf(cardId.replace("OL", ""));
        }
        if (iCardId != 0 && iCardId != CardHelper.getCurrentCardId(mContext)) {
            showIncorrectCardDialog();
        } else if (uid != null && uid.length() > 0 && uuid.length() > 0) {
            Intent intent = new Intent(this, CustomerActivity.class);
            intent.putExtra("UID", uid);
            intent.putExtra("UUID", uuid);
            intent.putExtra("FEED_ID", feedId);
            intent.putExtra("COUPON_ID", couponId);
            intent.putExtra("CARD_ID", CardHelper.getCurrentCardId(mContext));
            intent.putExtra("TOTP", totp);
            startActivityForResult(intent,1120);
        }
    }

    /**
     * Deletes any leftover APK before asking the server for a version newer than this build's code
     * version. THREAD_POOL_EXECUTOR lets the check run alongside the card task, which uses the
     * default serial execute.
     */
    private void requestCheckUpdate() {
        // Cancel current task if running
        if (mCheckUpdate != null) {
            mCheckUpdate.cancel(true);
        }
        // Force delete old file APK if found
        FileUtils.deleteSdCardFile(Config.APK_FILE, mContext);
        mCheckUpdate = new CheckUpdateTask(mContext, this);

        String code_version = DeviceUtils.getCodeVersion(mContext);

        // Params
        Bundle params = new Bundle();
        params.putString("uuid", AccountHelper.getUUID(mContext));
        params.putString("token", AccountHelper.getToken(mContext));
        params.putString("code_version", code_version);

        // Begin request task
        LogUtils.LOGD(TAG, "begin check update");
        mCheckUpdate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Ignores the update bundle and opens the app's store listing through an ACTION_VIEW intent.
     */
    private void downloadUpdate(final Bundle bundle) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.synera.cards.merchant"));
        startActivity(i);
    }

    /**
     * Sends the account UUID and token. With isUseCache set, the cached bundle goes through
     * processResponse like a normal result before the network request starts.
     */
    private void requestGetCards(boolean isUseCache) {
        // Cancel current task if running
        if (mGetCardsTask != null) {
            mGetCardsTask.cancel(true);
        }
        mGetCardsTask = new GetCardsTask(mContext, this);

        // Params
        Bundle params = new Bundle();
        params.putString("uuid", AccountHelper.getUUID(mContext));
        params.putString("token", AccountHelper.getToken(mContext));

        // Begin request task
        LogUtils.LOGD(TAG, "begin get cards");
        if (isUseCache) {
            // Add default card list from cache
            processResponse(mGetCardsTask.getCardFromCache());
        }
        mGetCardsTask.execute(params);

    }

    /**
     * Handles every task result and cached bundle, branching on the "task" string. Each branch
     * reads the HTTP-like status from "code" as a double and treats only 200 as success.
     */
    private void processResponse(final Bundle data) {
        final String task = data.getString("task");
        if ("CHECK_UPDATE_TASK".contentEquals(task)) {
            LogUtils.LOGD(TAG, "finish check update");
            double code = data.getDouble("code");
            if (code == 200) {
                final boolean is_force = data.getBoolean("data.is_force");
                final String version_name = data.getString("data.version_name");
                final String code_version = data.getString("data.code_version");
                final String filename = data.getString("data.filename");
                final String md5 = data.getString("data.md5");
                final int size = data.getInt("data.size");
                boolean showDialog = true;
                // Dismiss progress
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                } else {
                    // on auto check, if this version was skipped within the last day, show only a mandatory update
                    boolean isSkippedRecently = Long.parseLong(PrefUtils.loadString(String.format(SKIP_KEY, code_version), "0", mContext)) + 86400L >= DateTimeUtils.unixNow();
                    if (isSkippedRecently) {
                        showDialog = is_force;
                    }
                }
                // Show update dialog
                if (showDialog) {
                    MaterialDialog.Builder mtl = new MaterialDialog.Builder(this);
                    String title = getResources().getString(R.string.update_new_version);
                    String message = getResources().getString(is_force ? R.string.update_new_mandatory_update :
                            R.string.update_new_optional_update);
                    // A forced update has no skip button, and because the dialog cannot be
                    // cancelled the merchant can only press update.
                    if (!is_force) {
                        mtl.negativeText(getResources().getString(R.string.skip));
                        mtl.negativeColor(getResources().getColor(R.color.tx_gray));
                    }
                    mtl.title(title);
                    mtl.content(message);
                    mtl.cancelable(false);
                    mtl.positiveText(getResources().getString(R.string.update));
                    mtl.positiveColor(getResources().getColor(R.color.bar_green));
                    mtl.callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // Download latest APK
                            downloadUpdate(data);
                            super.onPositive(dialog);
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            // Save skip time for this version to not show again
                            String current_version_saved = String.valueOf(DateTimeUtils.unixNow());
                            PrefUtils.saveString(String.format(SKIP_KEY, code_version), current_version_saved, mContext);
                            super.onNegative(dialog);
                        }
                    });
                    mtl.show();
                }
            } else {
                // Show message no update
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                    MaterialDialog.Builder mtl = new MaterialDialog.Builder(this);
                    mtl.content(getResources().getString(R.string.update_no_update));
                    mtl.positiveText(getResources().getString(R.string.ok));
                    mtl.positiveColor(getResources().getColor(R.color.tx_pink));
                    mtl.cancelable(false);
                    mtl.show();
                }
            }
        } else if ("DOWNLOAD_UPDATE_TASK".contentEquals(task)) {
            // The progress dialog is dismissed through a main-looper handler, so this works even
            // when the result arrives on another thread.
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (mProgress != null && mProgress.isShowing()) {
                        mProgress.dismiss();
                    }
                }
            });
            double code = data.getDouble("code");
            if (code == 200) {
                String apk_path = data.getString("apk_path");
                String md5 = data.getString("md5");
                Boolean is_force = data.getBoolean("is_force");
                String fileMd5 = FileUtils.getFileMd5(apk_path);
                // The APK installs only when its MD5 matches the expected one, compared
                // case-insensitively. A forced update then finishes this screen.
                if (fileMd5.toLowerCase().contentEquals(md5.toLowerCase())) {
                    UpdateUtils.installApk(apk_path, mContext);
                    if (is_force) {
                        finish();
                    }
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.update_incorrect), Toast.LENGTH_SHORT).show();
                }
            } else {
                MaterialDialog.Builder mtl = new MaterialDialog.Builder(this);
                mtl.content(getResources().getString(R.string.update_incorrect));
                mtl.positiveText(getResources().getString(R.string.ok));
                mtl.positiveColor(getResources().getColor(R.color.tx_pink));
                mtl.cancelable(false);
                mtl.show();
            }
        } else if ("GET_CARDS".contentEquals(task)) {
            LogUtils.LOGD(TAG, "finish get cards");
            double code = data.getDouble("code");
            if (code == 200) {
                LogUtils.LOGI(TAG, "get cards successfully");
                // The adapter's parallel lists are replaced as a whole with the server's lists,
                // one entry per card at the same index.
                mCardsAdapter.card_id = data.getStringArrayList("data.card_id");
                mCardsAdapter.name = data.getStringArrayList("data.name");
                mCardsAdapter.description = data.getStringArrayList("data.description");
                mCardsAdapter.expired = data.getStringArrayList("data.expired");
                mCardsAdapter.status = data.getStringArrayList("data.status");
                mCardsAdapter.notifyDataSetChanged();
                // if not select default card, set default if exist
                if (CardHelper.getCurrentCardId(mContext) <= 0) {
                    if (mCardsAdapter.card_id == null) {
                        MaterialDialog.Builder mtl = new MaterialDialog.Builder(this);
                        mtl.title(getResources().getString(R.string.no_card));
                        mtl.titleColor(getResources().getColor(R.color.tx_pink));
                        mtl.content(getResources().getString(R.string.not_card_des));
                        mtl.negativeText(getResources().getString(R.string.back));
                        mtl.negativeColor(getResources().getColor(R.color.tx_pink));
                        mtl.onAny(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                signOut();
                            }
                        });
                        mtl.show();
                    }
                    if (mCardsAdapter.card_id != null && mCardsAdapter.card_id.size() > 0) {
                        setDefaultCardId(Integer.valueOf(mCardsAdapter.card_id.get(0)));
                    }
                }
                // Set to show "change card" dialog if exist more than one card
                if (mCardsAdapter.getCount() > 1) {
                    tvChangeCard.setVisibility(View.VISIBLE);
                } else {
                    tvChangeCard.setVisibility(View.INVISIBLE);
                }
            } else {
                // require authentication
                if (code > 400 && code < 500 && code != 409) {
                    signOut();
                }
                LogUtils.LOGE(TAG, "get cards unsuccessful");
                LogUtils.LOGE(TAG, "code: " + code);
                LogUtils.LOGE(TAG, "msg: " + data.getString("msg"));
            }
        }
    }

    private void showIncorrectCardDialog() {
        MaterialDialog.Builder mtl = new MaterialDialog.Builder(this);
        mtl.title(getResources().getString(R.string.incorrect_card));
        mtl.titleColor(getResources().getColor(R.color.tx_pink));
        mtl.content(getResources().getString(R.string.scan_incorrect_card));
        mtl.negativeText(getResources().getString(R.string.back));
        mtl.negativeColor(getResources().getColor(R.color.tx_pink));
        mtl.show();
    }

    private void showCardsDialog() {
        mdCards.show();
    }

    private void showAbout() {
        String version = DeviceUtils.getVersionName(mContext);
        MaterialDialog.Builder mtl = new MaterialDialog.Builder(this);
        mtl.title(getResources().getString(R.string.menu_about));
        mtl.titleColor(getResources().getColor(R.color.tx_pink));
        mtl.content(getResources().getString(R.string.app_name) + " " + version);
        mtl.positiveText(getResources().getString(R.string.close));
        mtl.positiveColor(getResources().getColor(R.color.tx_gray));
        mtl.show();
    }

    private void showSignOut() {
        MaterialDialog.Builder mtl = new MaterialDialog.Builder(this);
        mtl.content(getResources().getString(R.string.confirm_signing_out));
        mtl.positiveText(getResources().getString(R.string.menu_sign_out));
        mtl.positiveColor(getResources().getColor(R.color.tx_pink));
        mtl.negativeText(getResources().getString(R.string.cancel));
        mtl.negativeColor(getResources().getColor(R.color.tx_gray));
        mtl.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                signOut();
                super.onPositive(dialog);
            }
        });
        mtl.show();
    }

    /**
     * Clears the account and opens the login screen, then resets the current card to -1 so the
     * next login picks the first card again. It also resets the stored registration id, stops the
     * registration service, clears all notifications and finishes this screen.
     */
    private void signOut() {
        // remove registration id from GCM
        LogUtils.LOGE(TAG, "Signing out");
        AccountHelper.logout(mContext);
        startActivity(new Intent(this, LoginActivity.class));
        CardHelper.setCurrentCardId(-1, mContext);
        new gcmUTIL(this).resetRegistrationId();
        GcmRegisterService.stopRunning();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        finish();
    }

    private void registerGCM() {
        startService(new Intent(this, GcmRegisterService.class));
    }

    @Override
    public void onPreExecute() {

    }

    @Override
    public void onProgressUpdate(final Bundle progress) {
        String task = progress.getString("task");
        if ("DOWNLOAD_UPDATE_TASK".contentEquals(task)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgress.setMessage(getResources().getString(R.string.downloading)
                            + " " + progress.getInt("percent") + "%");
                }
            });
        }
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onAllFinished() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        checkShowConsent();
        if(isSupportNFC()){
            setupForegroundDispatch(this,mNfcAdapter);
        }
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            processIntent(getIntent());
        }
        if (mQuery != null) {
            mQuery.selectAll();
            mQuery.requestFocus();
        }
    }

    @Override
    protected void onPause() {
        // Foreground dispatch is turned off before super.onPause, as the platform requires while
        // the activity is still resumed.
        if(isSupportNFC()){
            stopForegroundDispatch(this,mNfcAdapter);
        }
        super.onPause();
    }

    @Override
    public void onAttatchAgain() {

    }

    @Override
    public void onPostExecute(final Bundle data) {
        processResponse(data);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private static final char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * Writes bytes as lowercase hex in reverse order, so the last byte comes first; for example
     * {0x04, 0xA1} gives "a104". An empty array gives an empty string.
     */
    static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns a negative byte into 0..255 before it is split into its high
            // and low nibble.
            v = bytes[j] & 0xFF;
            hexChars[(bytes.length - j - 1) * 2] = hexArray[v >>> 4];
            hexChars[(bytes.length - j - 1) * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.search_mobile){
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            startMyCustomer(mQuery.getText().toString(),false,false);
        }else if(id == R.id.btSearchCustomer){
            startSearchCustomerActivity();
        }
    }

    private void startSearchCustomerActivity(){
        Intent i = new Intent(this,SearchCustomerActivity.class);
        startActivity(i);
    }
    @Override
    public void onTagDiscovered(Tag tag) {
        Log.d("mymy tags",bytesToHex(tag.getId()));
        mActivity.runOnUiThread(new TagLookupRunnable(bytesToHex(tag.getId())));
    }

    /**
     * Carries the hex tag id to the UI thread and opens the customer screen as a tag source (isTag
     * true, isQRTag false).
     */
    class TagLookupRunnable implements Runnable{
        String id;
        public TagLookupRunnable(String id){
            this.id = id;
        }
        @Override
        public void run() {
            startMyCustomer(id,true,false);
        }
    }
    /**
     * Only the id of the first record in the first NDEF message is used, written into the query
     * field as reversed hex. A hex string never ends in a newline, so the text watcher leaves it
     * for the merchant to submit.
     */
    void processIntent(Intent intent) {
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        NdefMessage msg = (NdefMessage) rawMsgs[0];
        mQuery.setText(bytesToHex(msg.getRecords()[0].getId()));
    }

}
