package com.synera.cards.merchant.presentors;

import com.synera.cards.merchant.R;
import com.synera.cards.merchant.contractor.LoginContractor;
import com.synera.cards.merchant.model.Response;

/**
 * Validates login input, maps server result codes to alert codes and decides what happens after an
 * alert is dismissed.
 */
public class LoginPresentor implements LoginContractor.Interactor {

    private LoginContractor.View mView;
    /**
     * -1 matches no case in ActionDialogMsg, so dismissing before any type is set does nothing.
     */
    private int DialogType = -1;


    public LoginPresentor (LoginContractor.View view) {
        mView = view;

    }


    // alert codes: 0 no username, 1 no password, 2 incorrect login,
    // 3 no internet, 4 not a merchant, 5 unsuccessful
    @Override
    public void SignIn() {
        // Runs before validation, so data files are reset even when the input is then rejected.
        mView.resetDataFiles();

        String uname  = mView.getUsername();
        String pass = mView.getPassword();

        // Username is checked first: when both fields are empty only alert 0 is shown.
        if (uname.length() == 0) {
            mView.showAlert(0);
        } else if (pass.length() == 0) {
            mView.showAlert(1);
        }  else {
            mView.CallLoginTask(uname, pass);
        }
    }


    @Override
    public void Route() {
        // On the not-logged-in path, initView runs before initListener.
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

        // Codes outside 0–5 fall through every case and return the empty string.
        switch (code) {

            case 0:
                root = mView.getString(R.string.login_no_username);
                break;
            case 1:
                root = mView.getString(R.string.login_no_password);
                break;

            case 2:
                root = mView.getString(R.string.login_incorrect_username_or_password);
                break;

            case 3:
                root = mView.getString(R.string.no_internet);
                break;

            case 4:
                root = mView.getString(R.string.not_a_merchant);
                break;

            case 5:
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
        // Code 3 (no internet) and unknown codes leave the form untouched.
        switch (type) {

            case 0:
                mView.focusUsername();
                break;
            case 1:
                mView.focusPassword();
                break;

            case 2:
                mView.clearPassword();
                mView.focusPassword();
                break;

            case 4:
            case 5:
                mView.resetInput();
                break;
        }
    }

    /*on View Call Back connect to login Response*/

    @Override
    public void ActionLoginResult (Response result) {

        // Dismissed before the switch so every result code, including unknown ones, closes the
        // progress dialog.
        mView.dismissProgress();

        // Mapping: 409→3, 411→2, 451→4, anything else except 200→5.
        switch (result.getCode()) {
            case 200:
                mView.saveToken(result.getData().getToken());
                mView.savePermission(result.getData().getPosition());
                mView.saveMid(result.getData().getMid());
                mView.startHome();
                break;
            case 409:
                mView.showAlert(3);
                break;
            case 411:
                mView.showAlert(2);
                break;
            case 451:
                mView.showAlert(4);
                break;
            default:
                mView.showAlert(5);
                break;
        }


    }


    @Override
    public void ActionLoginError() {
        // A transport error shows the same alert as an unrecognised result code.
        mView.dismissProgress();
        mView.showAlert(5);
    }


}
