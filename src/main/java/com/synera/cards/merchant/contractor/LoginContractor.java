/*
 * Defines the login screen's contract: int result codes grouped under the ResponseMode annotation,
 * a View interface for the screen's UI actions, and an Interactor interface for sign-in, routing
 * and dialog handling.
 */
package com.synera.cards.merchant.contractor;

import android.widget.EditText;

import androidx.annotation.IntDef;

import com.synera.cards.merchant.model.Response;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LoginContractor
{
	/**
	 * Codes run from -1 for no response up to 5 for a failed login. Each value passed to showAlert
	 * or getString should be one of these.
	 */
	public static final int NORESPONSE = -1;
	public static final int NO_USER = 0;
	public static final int NO_PASS = 1;
	public static final int INCORECT_PASS = 2;
	public static final int NO_INTERNET = 3;
	public static final int NOT_MERCHANT = 4;
	public static final int LOGIN_FAIL = 5;

	/**
	 * SOURCE retention means the IntDef check is seen only by lint and the compiler and is not
	 * kept in the class file.
	 */
	@IntDef(
			{NORESPONSE, NO_USER, NO_PASS, INCORECT_PASS, NO_INTERNET, NOT_MERCHANT, LOGIN_FAIL})
	@Retention(RetentionPolicy.SOURCE)
	public @interface ResponseMode
	{
	}

	public interface View
	{

		void initView();

		void resetInput();

		void saveToken(String result);

		void saveMid(String result);

		void startHome();

		void resetDataFiles();

		void initListener();

		void CallLoginTask(String username, String password);

		void showAlert(@ResponseMode int response);

		String getString(@ResponseMode int response);

		String getUsername();

		String getPassword();

		void dismissProgress();

		void showKeyboard(EditText editText);

		void focusUsername();

		void focusPassword();

		void clearPassword();

		void savePermission(String permission);

		boolean isLogin();
	}

	public interface Interactor
	{
		void SignIn();

		void Route();

		void setDialogType(int dialogType);

		int getDialogType();

		String GetMsgFromResponse(int response);

		void ActionDialogMsg();

		void ActionLoginError();

		void ActionLoginResult(Response response);
	}
}
