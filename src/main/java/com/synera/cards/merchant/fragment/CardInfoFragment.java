/*
 * Shows a card's name, verify code, image, remaining credit, an optional level picker and a QR
 * code built from a one-time code. setCardDetail and setCardCredit cache their bundles, post their
 * UI work to the main looper and skip drawing until the views exist, and onResume replays both
 * caches. The QR code needs the seed from the detail bundle and the uuid read in onAttach. Its
 * first generation also starts a handler loop that rebuilds it every 30 seconds, and onDestroyView
 * ends that loop. Picking a level changes levelIdChoose, which goes into the QR text and into the
 * card image URL.
 */
package com.synera.cards.merchant.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.R;
import com.synera.cards.merchant.helper.AccountHelper;
import com.synera.cards.merchant.helper.CardHelper;
import com.synera.cards.merchant.helper.CodeHelper;
import com.synera.cards.merchant.util.ImageDownloader;
import com.synera.cards.merchant.util.QrCodeUtils;
import com.synera.cards.merchant.util.TotpUtils;
import com.synera.cards.merchant.view.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardInfoFragment extends Fragment {

	private Activity mActivity;
	private RoundedImageView ivCardImage;
	private ImageView ivQrCode;
	private TextView tvCardName;
	private TextView tvVerifyCode;
	private int mCardId;
	private TextView tvCredit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Kept for the image downloads and resource lookups done inside the posted runnables.
		mActivity = getActivity();
		super.onCreate(savedInstanceState);
	}

	private boolean isViewReady = false;
	Bundle cardInfoCache;
	Bundle cardCreditCache;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_card_info, container, false);
		initViews(view);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (cardInfoCache != null) {
			setCardDetail(cardInfoCache);
		}
		if (cardCreditCache != null) {

			setCardCredit(cardCreditCache);
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The QR refresh stops with the view; the next detail shown starts it again
		if (mHandler != null) mHandler.removeCallbacks(mRunnable);
		// A null handler is what lets useHandler create and schedule a new one later.
		mHandler = null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public void setCardId(int id) {
		Log.d("mymy setCardId:", id + ";");
		this.mCardId = id;
	}

	private void initViews(View view) {
		ivCardImage = (RoundedImageView) view.findViewById(R.id.iv_card_image);
		ivQrCode = (ImageView) view.findViewById(R.id.iv_qr_code);
		chooseLevel = (Spinner) view.findViewById(R.id.level_choose);

		tvVerifyCode = (TextView) view.findViewById(R.id.tv_verify_code);
		tvCardName = (TextView) view.findViewById(R.id.tv_card_name);
		tvCredit = (TextView) view.findViewById(R.id.tv_credit);
		// Before each draw the QR view's height is set to its measured width, which keeps it
		// square; returning true lets the draw go ahead.
		ivQrCode.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				int width = ivQrCode.getMeasuredWidth();
				ivQrCode.getLayoutParams().height = width;
				return true;
			}
		});
		isViewReady = true;
	}

	private String seed;
	Handler mHandler;

	private void generateCardQrCard() {
		// Does nothing until both the seed from setCardDetail and the uuid from onAttach are
		// known; the one-time code is derived from the seed by TotpUtils.
		if (seed != null && uuid != null) {
			String totp = TotpUtils.getTotp(seed, 30, 6);
			setQrCode(totp, uuid);
			useHandler();
		}
	}

	String uuid = null;
	Context mContext = null;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Read at attach time, before any detail bundle can trigger a QR code.
		uuid = AccountHelper.getUUID(context);
		mContext = context;
	}

	private boolean isNeverSetQr = true;

	private void setQrCode(String totp, String uuid) {
		String qrText = CodeHelper.generateCardQrCode(mCardId, totp, uuid, levelIdChoose);

		// The QR code is only shown when CardHelper reports offline subscription for this card;
		// otherwise it is hidden.
		if (CardHelper.isCardEnableOfflineSubscription(mCardId, mContext)) {
			ivQrCode.setVisibility(View.VISIBLE);
			if (ivQrCode.getMeasuredWidth() == 0) {
				// Not laid out yet: the code is drawn at the view's size once it has one
				ivQrCode.post(() -> QrCodeUtils.getQrCodeToImageView(qrText, ivQrCode));
			} else if (isNeverSetQr) {
				QrCodeUtils.getQrCodeToImageView(qrText, ivQrCode);
				isNeverSetQr = false;
			} else {
				QrCodeUtils.getQrCodeToImageView(qrText, ivQrCode);

			}
		} else {
			ivQrCode.setVisibility(View.GONE);
		}
	}

	/**
	 * Milliseconds between QR rebuilds, i.e. 30 seconds.
	 */
	private int refreshTime = 30000;

	// regenerates the QR code periodically so the embedded one-time code stays current
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			generateCardQrCard();
			// Rescheduling itself inside run is what makes the rebuild repeat.
			mHandler.postDelayed(mRunnable, refreshTime);
		}
	};

	public void useHandler() {
		// Only the first call creates the handler and schedules the runnable. The regeneration
		// each run does calls this again but finds a handler, so one chain of callbacks runs at a
		// time.
		if (mHandler == null) {
			mHandler = new Handler();
			mHandler.postDelayed(mRunnable, refreshTime);
		}

	}

	/**
	 * Level ids in the same order as the spinner entries; index 0 is "0", the default level.
	 */
	List<String> levelsId;
	String levelIdChoose = "";
	private Spinner chooseLevel;

	public void setCardCredit(final Bundle result) {

		cardCreditCache = result;
		if (isAdded() && isViewReady) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					Boolean isPrivate = result.getBoolean("data.is_private");
					Boolean isFree = result.getBoolean("data.is_free");
					Integer remainingCredit = result.getInt("data.credit");
					// The credit is hidden only for a card that is public and free; INVISIBLE
					// keeps its space in the layout. Missing keys read as false and 0.
					if (!isPrivate && isFree) {
						tvCredit.setVisibility(View.INVISIBLE);

					} else {
						tvCredit.setText(String.format(getResources().getString(R.string.remaining_credit),
								remainingCredit));
						tvCredit.setVisibility(View.VISIBLE);

					}
				}
			});
		}

	}

	public void setCardDetail(final Bundle result) {

		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				int cardId = 0;
				try {
					// Strips "OL" before parsing, so "OL42" gives 42; a missing or unparsable id
					// leaves 0, and then the bundle is neither cached nor shown.
					cardId = Integer.valueOf(result.getString("data.card_id").replace("OL", ""));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (cardId > 0) {
					cardInfoCache = result;
					// Before the view exists the result is only kept, for onResume.
					if (!isViewReady) {
						return;
					}

					String levelJson = result.getString("levels");
					if (levelJson != null && !levelJson.isEmpty()) {

						// Slot 0 starts as "Default" with id "0". A level whose id is "0" renames
						// that slot, and every other level is appended; e.g.
						// [{"level_id":"0","name":"Basic"},{"level_id":"3","name":"Gold"}] gives
						// entries ["Basic","Gold"] and ids ["0","3"].
						levelsId = new ArrayList<>();
						levelsId.add("0");
						List<String> spinnerArray = new ArrayList<String>();
						spinnerArray.add("Default");
						JSONArray jsonArray;
						try {
							jsonArray = new JSONArray(levelJson);

							if (jsonArray.length() > 0) {
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObject = jsonArray.getJSONObject(i);
									if (jsonObject.getString("level_id").contentEquals("0")) {
										spinnerArray.set(0, jsonObject.getString("name"));
									} else {

										spinnerArray.add(jsonObject.getString("name"));
										levelsId.add(jsonObject.getString("level_id"));

									}
								}

							} else {
								if (chooseLevel != null)
									chooseLevel.setVisibility(View.GONE);
							}

						} catch (JSONException e) {
							e.printStackTrace();
							chooseLevel.setVisibility(View.GONE);
						}
						if (getActivity() != null && spinnerArray.size() > 0) {
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
									android.R.layout.simple_dropdown_item_1line, spinnerArray);
							chooseLevel.setAdapter(adapter);
							chooseLevel.setVisibility(View.VISIBLE);
							levelIdChoose = levelsId.get(0);
							chooseLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

								@Override
								public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
									// A new level regenerates the QR code with its id and loads
									// the image formatted from IMG_CARD_LEVEL_URL with the card id
									// and level id.
									levelIdChoose = levelsId.get(position);
									generateCardQrCard();

									new ImageDownloader(mActivity).loadDrawable(
											String.format(Config.IMG_CARD_LEVEL_URL, mCardId, levelIdChoose),
											ivCardImage,

											mActivity.getResources().getDrawable(R.drawable.card_loading), 500, 500);

								}

								@Override
								public void onNothingSelected(AdapterView<?> parent) {

								}
							});
						}
					} else {

						chooseLevel.setVisibility(View.GONE);

					}
					if (isViewReady) {
						tvCardName.setText(result.getString("data.name"));
						tvVerifyCode.setText(result.getString("data.verify_code"));

						new ImageDownloader(mActivity).loadDrawable(String.format(Config.IMG_CARD_URL, cardId),
								ivCardImage,

								mActivity.getResources().getDrawable(R.drawable.card_loading), 500, 500);

						// The seed is stored before generating, because generateCardQrCard needs
						// it; this first generation also starts the periodic refresh.
						seed = result.getString("data.seed");
						generateCardQrCard();

					}
				}

			}
		});
	}
}
