/*
 * Activity that shows one coupon pass: its image, description, status, expiry text and user id,
 * all passed in as string extras. It reports the user's choice back to the caller through
 * setResult with an int goto extra, then finishes. The detail button sends 2, scan sends 1, and
 * back or the toolbar up arrow sends 0.
 */
package com.synera.cards.merchant.debughost.debug;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.synera.cards.merchant.R;
import com.synera.cards.merchant.util.ImageDownloader;

public class PassLiveActivity extends AppCompatActivity
{

	public static final String ARG_USERID = "arg_userid";
	public static final String ARG_STATUS = "arg_status";
	public static final String ARG_COUPON_DESCRIPTION = "arg_coupon_description";
	public static final String ARG_COUPON_UNTIL = "arg_coupon_until";
	public static final String ARG_COUPON_IMG = "arg_coupon_img";
	private String uid;
	private String status;
	private String coupon_des;
	private String coupon_until;
	private String coupon_img;

	/**
	 * Saves the five values so they can be rebuilt if the activity is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putString(ARG_USERID, uid);
		outState.putString(ARG_STATUS, status);
		outState.putString(ARG_COUPON_DESCRIPTION, coupon_des);
		outState.putString(ARG_COUPON_UNTIL, coupon_until);
		outState.putString(ARG_COUPON_IMG, coupon_img);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pass_live);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Intent extras take precedence over saved state. Saved state is read only when the intent
		// carries no extras at all.
		Bundle mBundle = getIntent().getExtras();
		if (mBundle != null)
		{
			uid = mBundle.getString(ARG_USERID);
			status = mBundle.getString(ARG_STATUS);
			coupon_des = mBundle.getString(ARG_COUPON_DESCRIPTION);
			coupon_until = mBundle.getString(ARG_COUPON_UNTIL);
			coupon_img = mBundle.getString(ARG_COUPON_IMG);

		}
		else if (savedInstanceState != null)
		{
			uid = savedInstanceState.getString(ARG_USERID);
			status = savedInstanceState.getString(ARG_STATUS);
			coupon_des = savedInstanceState.getString(ARG_COUPON_DESCRIPTION);
			coupon_until = savedInstanceState.getString(ARG_COUPON_UNTIL);
			coupon_img = savedInstanceState.getString(ARG_COUPON_IMG);
		}

		ImageView avatar = (ImageView) findViewById(R.id.iv_coupon_image);
		ImageDownloader imageDownloader = new ImageDownloader(this);
		// Hands ImageDownloader the coupon_img value, the target view, the cover_loading drawable
		// and a size of 500 by 500.
		imageDownloader.loadDrawable(
				coupon_img,
				avatar,
				getResources().getDrawable(R.drawable.cover_loading),
				500,
				500);

		TextView des = (TextView) findViewById(R.id.pass_name);
		des.setText(coupon_des);

		// Status code L is shown as the word Live; any other status text is shown unchanged.
		if (status.contentEquals("L"))
		{
			TextView intro = (TextView) findViewById(R.id.pass_status);
			intro.setText("Live");
		}
		else
		{
			TextView intro = (TextView) findViewById(R.id.pass_status);
			intro.setText(status);
		}

		TextView until = (TextView) findViewById(R.id.pass_until);
		until.setText(coupon_until);

		TextView user_id = (TextView) findViewById(R.id.pass_userid);
		user_id.setText(uid);

		findViewById(R.id.detail).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent returnIntent = new Intent();
				returnIntent.putExtra("goto", 2);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});

		findViewById(R.id.scan).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent returnIntent = new Intent();
				returnIntent.putExtra("goto", 1);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		// Routes the toolbar up arrow through onBackPressed, so it returns goto 0 just like the
		// back key.
		onBackPressed();
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// The result code is always RESULT_OK, even on back, so callers must tell the cases apart
		// by the goto extra rather than by the result code.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("goto", 0);
		setResult(RESULT_OK, returnIntent);
		finish();
	}
}
