/*
 * Runs the login screen's logic by checking the input, asking the view to run the login task, and
 * turning results into alert codes. SignIn checks the username and then the password, and either
 * shows an alert or passes the credentials to the view. ActionLoginResult and ActionLoginError
 * receive the outcome: on success they save the token, permission and mid and open home; otherwise
 * they show an alert code. GetMsgFromResponse maps a code to a localized string. ActionDialogMsg
 * uses the stored dialog type, which must first be set through setDialogType, to move focus or
 * clear fields after an alert.
 */
package com.synera.cards.merchant.presentors;

import com.synera.cards.merchant.R;
import com.synera.cards.merchant.contractor.LoginContractor;
import com.synera.cards.merchant.model.Response;

public class LoginPresentor implements LoginContractor.Interactor {

    private LoginContractor.View mView;
    /**
     * Last alert code handed in by the view; ActionDialogMsg branches on it, and it starts as
     * NORESPONSE until setDialogType is called.
     */
    private int DialogType = LoginContractor.NORESPONSE;


    public LoginPresentor (LoginContractor.View view) {
        mView = view;

    }


    // alert codes: 0 no username, 1 no password, 2 incorrect login,
    // 3 no internet, 4 not a merchant, 5 unsuccessful
    @Override
    public void SignIn() {
        // The data files are reset on every attempt, before any validation runs.
        mView.resetDataFiles();

        String uname  = mView.getUsername();
        String pass = mView.getPassword();

        // The username is checked first, so when both fields are empty only NO_USER is shown; the
        // getters must not return null, since length() would then throw.
        if (uname.length() == 0) {
            mView.showAlert(LoginContractor.NO_USER);
        } else if (pass.length() == 0) {
            mView.showAlert(LoginContractor.NO_PASS);
        }  else {
            mView.CallLoginTask(uname, pass);
        }
    }


    @Override
    public void Route() {
        // An existing session skips the form entirely; otherwise the view is built, data files
        // reset and listeners attached in that order.
        if (mView.isLogin()) {
            mView.startHome();
        } else {
            mView.initView();
            mView.resetDataFiles();
            mView.initListener();
        }
    }

    @Override
    public String GetMsgFromResponse(int code) {
        String root = "";

        // Codes with no case here leave root as the empty string, which is what the caller then
        // receives.
        switch (code) {

            case LoginContractor.NO_USER:
                root = mView.getString(R.string.login_no_username);
                break;
            case LoginContractor.NO_PASS:
                root = mView.getString(R.string.login_no_password);
                break;

            case LoginContractor.INCORECT_PASS:
                root = mView.getString(R.string.login_incorrect_username_or_password);
                break;

            case LoginContractor.NO_INTERNET:
                root = mView.getString(R.string.no_internet);
                break;

            case LoginContractor.NOT_MERCHANT:
                root = mView.getString(R.string.not_a_merchant);
                break;

            case LoginContractor.LOGIN_FAIL:
                root = mView.getString(R.string.login_unsuccessfully);
                break;

        }

        return root;
    }


    @Override
    public void setDialogType(int dialogType) {
        this.DialogType = dialogType;
    }


    @Override
    public int getDialogType() {
        return this.DialogType;
    }


    @Override
    public void ActionDialogMsg() {
        int type = this.getDialogType();
        // Types with no case, such as NO_INTERNET, leave the form unchanged; for a wrong password
        // the field is cleared before focus returns to it.
        switch (type) {

            case LoginContractor.NO_USER:
                mView.focusUsername();
                break;
            case LoginContractor.NO_PASS:
                mView.focusPassword();
                break;

            case LoginContractor.INCORECT_PASS:
                mView.clearPassword();
                mView.focusPassword();
                break;

            case LoginContractor.NOT_MERCHANT:
            case LoginContractor.LOGIN_FAIL:
                mView.resetInput();
                break;
        }
    }

    /*on View Call Back connect to login Response*/

    @Override
    public void ActionLoginResult (Response result) {

        // The progress indicator is dismissed first, whatever the code.
        mView.dismissProgress();

        // Response codes map to alert codes: 409 shows no internet, 411 a wrong login, 451 not a
        // merchant, and any other value, for example 500, falls through to LOGIN_FAIL.
        switch (result.getCode()) {
            case 200:
                // On 200 the response data must be present, because the token, position and mid
                // are read from it before home is opened.
                mView.saveToken(result.getData().getToken());
                mView.savePermission(result.getData().getPosition());
                mView.saveMid(result.getData().getMid());
                mView.startHome();
                break;
            case 409:
                mView.showAlert(LoginContractor.NO_INTERNET);
                break;
            case 411:
                mView.showAlert(LoginContractor.INCORECT_PASS);
                break;
            case 451:
                mView.showAlert(LoginContractor.NOT_MERCHANT);
                break;
            default:
                mView.showAlert(LoginContractor.LOGIN_FAIL);
                break;
        }


    }


    @Override
    public void ActionLoginError() {
        // A failed request shows the same LOGIN_FAIL alert as an unrecognised response code.
        mView.dismissProgress();
        mView.showAlert(LoginContractor.LOGIN_FAIL);
    }


}
