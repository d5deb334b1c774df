/*
 * Runs the sign-in screen as the view half of a presenter pair. onCreate hands the activity to a
 * LoginPresentor and calls its Route. The overridden LoginContractor.View methods are how that
 * presenter reads input, shows alerts, stores the token, permission and mid, and opens
 * HomeActivity. CallLoginTask builds the actual Retrofit request, and its result or error returns
 * to the presenter on the main thread. The progress dialog and the live Subscription are state
 * shared between that request, dismissProgress and onDestroy; other buttons open web pages, and a
 * long press on the logo opens DebugActivity.
 */
package com.synera.cards.merchant.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.synera.cards.merchant.BuildConfig;
import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.R;
import com.synera.cards.merchant.api.LoginInterface;
import com.synera.cards.merchant.application.AnalyticsApplication;
import com.synera.cards.merchant.contractor.LoginContractor;
import com.synera.cards.merchant.helper.AccountHelper;
import com.synera.cards.merchant.presentors.LoginPresentor;
import com.synera.cards.merchant.util.DeviceUtils;
import com.synera.cards.merchant.util.HashUtils;
import com.synera.cards.merchant.util.LogUtils;
import com.synera.cards.merchant.util.gcmUTIL;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LoginActivity extends AppCompatActivity
        implements DialogInterface.OnClickListener, LoginContractor.View, View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = LogUtils.makeLogTag(LoginActivity.class);

    public EditText etUsername;
    public EditText etPassword;

    private LoginPresentor mLoginPresentor;
    private Context mContext;
    private ProgressDialog mProgress;
    /**
     * Held so onDestroy can cancel a pending request; each CallLoginTask call overwrites it.
     */
    private Subscription mLoginSubscription;

    /**
     * Hands the recovery page to whatever app handles web links; if no such app exists,
     * startActivity throws ActivityNotFoundException.
     */
    public void btForgot_Onclick() {
        Intent mIntent = new Intent(Intent.ACTION_VIEW);
        mIntent.setData(Uri.parse("https://www.loga.app/iforget"));
        startActivity(mIntent);
    }

    public void btApplyMerchant() {
        Intent mIntent = new Intent(Intent.ACTION_VIEW);
        mIntent.setData(Uri.parse("https://merchant.loga.app/apply"));
        startActivity(mIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces day mode app-wide before the layout is inflated.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.activity_login);
        mContext = this;
        initialTracker();
        mLoginPresentor = new LoginPresentor(this);
        // Route is called before the listeners and input fields below are assigned, so any work it
        // does at once must not rely on etUsername or etPassword.
        mLoginPresentor.Route();

        findViewById(R.id.bt_forgot).setOnClickListener(this);
        findViewById(R.id.bt_apply).setOnClickListener(this);
        findViewById(R.id.bt_sign_in).setOnClickListener(this);
        findViewById(R.id.iv_logo).setOnLongClickListener(this);

        etUsername = (EditText) findViewById(R.id.et_username);
        etPassword = (EditText) findViewById(R.id.et_password);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A sign-in still in flight answers no closed screen
        if (mLoginSubscription != null) {
            mLoginSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * Clears the application's analytics data, then records package name, app label and version
     * name. If the package lookup fails, the trace is printed and app info stays unset.
     */
    private void initialTracker() {
        PackageInfo pInfo = null;
        try {
            pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((AnalyticsApplication) getApplication()).clearApplicationData();
        if (pInfo != null) {
            AnalyticsApplication.setAppInfo(pInfo.packageName, getResources().getString(R.string.app_name), pInfo.versionName);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mLoginPresentor.ActionDialogMsg();
    }

    @Override
    public void resetInput() {
        etUsername.setText("");
        etPassword.setText("");
        etUsername.requestFocus();
    }

    @Override
    public void resetDataFiles() {
        AccountHelper.removeDataFiles(mContext);
    }

    @Override
    public String getUsername() {
        // Surrounding whitespace is dropped, so " bob " is sent as "bob"; an empty field gives an
        // empty string.
        return etUsername.getText().toString().trim();
    }

    @Override
    public String getPassword() {
        // Trimmed like the username, so a password that begins or ends with spaces is sent without
        // them.
        return etPassword.getText().toString().trim();
    }

    /**
     * Builds a new client and Retrofit instance on every call. Shows a non-cancelable progress
     * dialog that stays until dismissProgress, then sends the username, hashed password, device
     * UUID and Bluetooth name. The arguments are used as given; trimming happens in the getters.
     */
    @Override
    public void CallLoginTask(String Username, String Password) {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Request bodies carry login credentials; only log them in debug builds
        if (BuildConfig.DEBUG) {
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        }
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(loggingInterceptor).build();

        mProgress = ProgressDialog.show(mContext, null, getResources().getString(R.string.signing_in), true);

        Retrofit retroFit = new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .baseUrl(Config.API_URL)
                .build();

        // The password leaves the device only as HashUtils.md5 output, never as typed.
        HashUtils hashUtils = new HashUtils();

        // Work runs on a new thread and results arrive on the main thread, so the presenter may
        // touch views and dialogs; both success and any error end in a presenter call.
        mLoginSubscription = retroFit.create(LoginInterface.class)
                .login(Username, hashUtils.md5(Password), DeviceUtils.getUUID(mContext), getDeviceUserName())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ResponseData -> {
                            Log.e("Current Weather", ResponseData.getMsg());
                            mLoginPresentor.ActionLoginResult(ResponseData);
                        },

                        ErrorResponse -> mLoginPresentor.ActionLoginError());
    }

    /**
     * Static, so it needs no activity. Returns the Bluetooth adapter name, or "Unknown" when there
     * is no adapter, when the name is null, or when the lookup throws.
     */
    public static String getDeviceUserName() {
        BluetoothAdapter myDevice;
        String deviceName = "Unknown";
        try {
            myDevice = BluetoothAdapter.getDefaultAdapter();
            if (myDevice != null) {
                deviceName = myDevice.getName();
            } else {
                deviceName = "Unknown";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // getName can return null, and an exception caught above leaves the earlier value, so this
        // is the final guard.
        if (deviceName == null) {
            deviceName = "Unknown";
        }
        return deviceName;
    }

    /**
     * Message text comes from the presenter for the given type. The dialog cannot be cancelled, so
     * OK is the only way out, and the type is stored on the presenter before show so the OK click
     * can act on it.
     */
    @Override
    public void showAlert(int DialogType) {
        AlertDialog.Builder alertDialogbuilder = new AlertDialog.Builder(mContext);
        alertDialogbuilder.setMessage(mLoginPresentor.GetMsgFromResponse(DialogType));
        alertDialogbuilder.setCancelable(false);
        alertDialogbuilder.setNeutralButton(getResources().getString(R.string.ok), this);
        mLoginPresentor.setDialogType(DialogType);
        alertDialogbuilder.show();
    }

    @Override
    public boolean isLogin() {
        return AccountHelper.isLoggedIn(mContext);
    }

    /**
     * finish removes the login screen from the back stack, so Back from HomeActivity does not
     * return here.
     */
    @Override
    public void startHome() {
        LogUtils.LOGV(TAG, "already logged in");

        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Inflating the layout again replaces the view tree, which is why initListener looks up
     * et_password afresh.
     */
    @Override
    public void initView() {
        clearOld();

        setContentView(R.layout.activity_login);
    }

    /**
     * Empties every entry in the private "myname" preferences, then calls
     * gcmUTIL.clearRegisterationSync.
     */
    public void clearOld() {
        SharedPreferences preferences = getSharedPreferences("myname", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear().apply();

        gcmUTIL g = new gcmUTIL(this);
        g.clearRegisterationSync();
    }

    @Override
    public void initListener() {
        etPassword = (EditText) findViewById(R.id.et_password);
        if (etPassword != null) {
            // Send on the keyboard starts sign-in; returning false lets the default editor action
            // still run.
            etPassword.setOnEditorActionListener((v, id, event) -> {
                if (id == EditorInfo.IME_ACTION_SEND) {
                    btSignIn_Onclick();
                }
                return false;
            });
        }

    }

    @Override
    public void focusPassword() {
        focusEditText(etPassword);
    }

    /**
     * Focus first, then ask for the soft keyboard; the keyboard step is skipped when the input
     * service is unavailable.
     */
    private void focusEditText(EditText editText) {
        editText.requestFocus();
        showKeybard(editText);
    }

    private void showKeybard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, 0);
        }
    }

    @Override
    public void focusUsername() {
        focusEditText(etUsername);
    }

    @Override
    public void clearPassword() {
        clearEditText(etPassword);
    }

    private void clearEditText(EditText editText) {
        editText.setText("");
    }

    @Override
    public void saveToken(String Token) {
        AccountHelper.saveToken(mContext, Token);
    }

    @Override
    public void savePermission(String pms) {
        AccountHelper.savePermission(mContext, pms);
    }

    /**
     * Expects mProgress to have been set by CallLoginTask.
     */
    @Override
    public void dismissProgress() {
        mProgress.cancel();
    }

    @Override
    public void saveMid(String mid) {
        AccountHelper.saveMid(mContext, mid);
    }

    @Override
    public void showKeyboard(EditText editText) {

    }

    public void btSignIn_Onclick() {
        mLoginPresentor.SignIn();
    }

    /**
     * Dispatches by view id; ids other than the three buttons are ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_forgot) {
            btForgot_Onclick();
        } else if (id == R.id.bt_apply) {
            btApplyMerchant();
        } else if (id == R.id.bt_sign_in) {
            btSignIn_Onclick();
        }
    }

    /**
     * Returning true consumes the long press, so no ordinary click follows on the logo.
     */
    @Override
    public boolean onLongClick(View v) {
        Intent mIntent = new Intent(this, DebugActivity.class);
        startActivity(mIntent);
        return true;
    }
}
