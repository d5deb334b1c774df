/*
 * Shows a card's post feed and a dialog for writing a new post with an optional picked image.
 * setCardFeeds always keeps the bundle it gets and only builds the list adapter once the fragment
 * is added and its views exist, and onResume replays that cached bundle. The floating new-post
 * button slides by animating its bottom margin: scrolling down or opening the dialog hides it, and
 * scrolling up or any dialog dismissal brings it back. An image goes through the storage
 * permission check, then PickActivity, then onActivityResult into selectedImageUri, and
 * PostFeedTask sends it with the message. setCardId must be called before the view is created,
 * because the post permission is looked up by mCardId.
 */
package com.synera.cards.merchant.fragment;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import at.markushi.ui.CircleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.synera.cards.merchant.R;
import com.synera.cards.merchant.activity.CardActivity;
import com.synera.cards.merchant.adapter.CardFeedAdapter;
import com.synera.cards.merchant.helper.AccountHelper;
import com.synera.cards.merchant.helper.PermissionHelper;
import com.synera.cards.merchant.task.MyAsyncTask;
import com.synera.cards.merchant.task.PostFeedTask;
import com.synera.cards.merchant.util.UriUtils;
import com.synera.imagepickercropper.PickActivity;

import java.io.File;

public class CardFeedFragment extends Fragment {

	CardFeedAdapter mCardFeedAdapter;
	private ListView lvFeed;
	private Activity mActivity;
	private MaterialDialog mNewFeedDialog;
	private ProgressDialog mProgress;
	private int mCardId;
	/**
	 * Request code passed to startActivityForResult when the image picker is opened.
	 */
	final int SELECT_PICTURE = 12323;
	private ImageView ivPreviewBlank;
	private void start_select_image() {

		Intent intent = new Intent(getActivity(), PickActivity.class);
		startActivityForResult(intent, SELECT_PICTURE);
	}

	private ImageView ivPreview;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK changes state: the returned URI is kept, the file at its path is loaded
		// into the preview, and the blank placeholder is swapped for it; any other result keeps
		// the previous selection.
		if (resultCode == Activity.RESULT_OK) {
			selectedImageUri = data.getData();
			Glide.with(getActivity()).load(new File(selectedImageUri.getPath())).into(ivPreview);

			ivPreviewBlank.setVisibility(View.GONE);
			ivPreview.setVisibility(View.VISIBLE);
		}

	}

	private boolean isViewReady = false;
	private EditText etMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Kept here and used later for dialogs, permission checks, resources and the post task.
		mActivity = getActivity();
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_card_feed, container, false);

		// Order matters: initViews finds cbNewFeed, and initNewFeedDialog creates ivPreview and
		// ivPreviewBlank, so initListener has to run after both.
		initViews(view);
		initNewFeedDialog();
		initListener();

		return view;
	}

	/**
	 * The last bundle given to setCardFeeds, so data that arrives before the view is ready is
	 * shown when onResume runs.
	 */
	Bundle cardFeedCache;

	@Override
	public void onResume() {
		super.onResume();
		if (cardFeedCache != null) {
			setCardFeeds(cardFeedCache);
		}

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
		this.mCardId = id;
	}

	/**
	 * Returns false when it closed an open dialog and true when no dialog was showing, so false
	 * means the close was consumed here.
	 */
	public boolean closeNewFeedWindow() {
		Log.d("nono", "close");
		if (mNewFeedDialog != null && mNewFeedDialog.isShowing()) {
			mNewFeedDialog.dismiss();

			return false;
		}

		return true;

	}

	private void initViews(View view) {
		lvFeed = (ListView) view.findViewById(R.id.lv_feed);
		cbNewFeed = (CircleButton) view.findViewById(R.id.cv_new_feed);
		// With the default mCardId of 0 the permission is read for "0", which is why the card id
		// has to be set before this runs.
		if (!PermissionHelper.getInstance().getPermission(String.valueOf(mCardId)).post) {
			cbNewFeed.setVisibility(View.GONE);
		}
		isViewReady = true;
	}

	private void initListener() {

		ivPreviewBlank.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				select_image();
			}
		});

		ivPreview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				select_image();
			}
		});

		// The new-post click, the scroll hide/show and the long-click handler are only registered
		// when posting is allowed for this card.
		if (PermissionHelper.getInstance().getPermission(String.valueOf(mCardId)).post) {
			cbNewFeed.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mNewFeedDialog.show();
					showNewFeedButton(false);
				}
			});

			lvFeed.setOnScrollListener(new AbsListView.OnScrollListener() {
				int lastY = 0;

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// rough scroll offset: each item above the first visible one counts as 5000
					int currentY = -lvFeed.getChildAt(0).getTop() + lvFeed.getFirstVisiblePosition() * 5000;
					// An offset that is getting smaller (scrolling toward the top) shows the
					// button, a growing one hides it, and an equal one leaves it alone; e.g. lastY
					// 0, then first visible position 2 with top -40 gives 10040, so the button
					// hides.
					if (lastY > currentY) {
						showNewFeedButton(true);
					}
					if (lastY < currentY) {
						showNewFeedButton(false);
					}

					lastY = currentY;

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {

				}
			});

			lvFeed.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					showDialogForFeedPosition(position);
					// Returning false leaves the long click unconsumed.
					return false;
				}

			});
		}
	}

	private void showDialogForFeedPosition(int position) {
	}

	private void showNewFeedButton(boolean isShow) {
		// A running slide is cancelled so two animators don't both write the margin, and the new
		// one starts from currentMargin, so reversing halfway continues from the current spot over
		// 300 ms.
		if (buttonAnimator != null && buttonAnimator.isRunning()) {
			buttonAnimator.cancel();
		}
		buttonAnimator = ValueAnimator.ofInt(currentMargin, isShow ? marginShow : marginHide);
		buttonAnimator.setDuration(300);
		buttonAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int newMargin = (Integer) animation.getAnimatedValue();
				currentMargin = newMargin;
				setButtonMargin(newMargin);
			}
		});
		buttonAnimator.start();
	}

	/**
	 * Values in dp: 8 keeps the button just above the bottom edge, and -70 moves it 70 dp past
	 * that edge, out of view.
	 */
	final int marginShow = 8, marginHide = -70;
	int currentMargin = marginShow;

	public void setButtonMargin(int margin) {
		// Converts dp to pixels with the screen density; e.g. a density of 2.0 turns -70 into -140
		// px.
		float scale = mActivity.getResources().getDisplayMetrics().density;
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) cbNewFeed.getLayoutParams();
		lp.bottomMargin = (int) (margin * scale);
		cbNewFeed.setLayoutParams(lp);
	}

	private CircleButton cbNewFeed;

	private void select_image() {
		// Below API 23 storage access is granted at install, so the picker opens directly.
		// Otherwise it opens if access is already granted, only a toast is shown when a rationale
		// is due, and in every other case access is requested with code 1247.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			start_select_image();
		} else {
			if (mActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				start_select_image();
			} else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
				Toast.makeText(mActivity, "For choose image please enable storage permission", Toast.LENGTH_SHORT)
						.show();
			} else {
				requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 1247);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1247) {
			// An empty grantResults, as from an interrupted request, is handled like a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				start_select_image();
			} else {
				Toast.makeText(mActivity, "For choose image please enable storage permission", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	private void initNewFeedDialog() {
		View view = mActivity.getLayoutInflater().inflate(R.layout.dialog_new_feed, null);
		ivPreviewBlank = (ImageView) view.findViewById(R.id.iv_preview_blank);

		ivPreview = (ImageView) view.findViewById(R.id.iv_preview);

		etMessage = (EditText) view.findViewById(R.id.et_message);

		MaterialDialog.Builder builder = new MaterialDialog.Builder(mActivity);
		builder.customView(view, true);
		builder.positiveText(R.string.ok);
		builder.negativeText(R.string.cancel);
		// With auto-dismiss off, the buttons don't close the dialog on their own: OK only closes
		// it through closeNewFeedWindow after the post finishes, so an empty message leaves it
		// open, and Cancel dismisses it explicitly.
		builder.autoDismiss(false);
		builder.negativeColor(getResources().getColor(R.color.tx_gray));
		builder.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				requestSubmitPost();
				Log.d("not lcose", "nono");
				super.onPositive(dialog);
			}

			@Override
			public void onNegative(MaterialDialog dialog) {
				// Cancel clears the chosen image, the preview and the text, so the next opening
				// starts blank.
				selectedImageUri = null;
				ivPreview.setVisibility(View.GONE);
				ivPreviewBlank.setVisibility(View.VISIBLE);
				etMessage.setText("");

				super.onNegative(dialog);
				dialog.dismiss();
			}
		});

		builder.dismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Runs on every dismissal, including the one after a successful post, and slides
				// the button back into view.
				showNewFeedButton(true);

			}
		});

		mNewFeedDialog = builder.build();

	}

	PostFeedTask mPostFeedTask;

	/**
	 * Returns false and starts nothing when the message is empty; the image is optional. Returns
	 * true once the task has been executed with the bundle.
	 */
	private boolean requestSubmitPost() {

		String detail = etMessage.getText().toString();
		if (!detail.isEmpty() && detail.length() > 0) {

			mPostFeedTask = new PostFeedTask(mActivity, new MyAsyncTask.TaskCallbacks() {

				@Override
				public void onProgressUpdate(Bundle data) {

				}

				@Override
				public void onPreExecute() {
					showProgressBar();
				}

				@Override
				public void onPostExecute(Bundle data) {

					// Closes the dialog and asks the host to reload; the cast needs the fragment
					// to be hosted by CardActivity.
					closeNewFeedWindow();
					((CardActivity) mActivity).refreshData();
					hideProgressBar();
					etMessage.setText("");
					selectedImageUri = null;
					ivPreview.setVisibility(View.GONE);
					ivPreviewBlank.setVisibility(View.VISIBLE);
				}

				@Override
				public void onCancelled() {

				}

				@Override
				public void onAllFinished() {

				}

				@Override
				public void onAttatchAgain() {
				}
			});

			Bundle post = new Bundle();
			post.putString("uuid", AccountHelper.getUUID(mActivity));
			post.putString("token", AccountHelper.getToken(mActivity));
			post.putInt("card_id", mCardId);
			post.putString("detail", detail);
			// When no image was picked, no path is resolved and the entry is left empty.
			post.putString("image_path", selectedImageUri != null ? UriUtils.getPath(mActivity, selectedImageUri) : "");

			mPostFeedTask.execute(post);
		} else {

			etMessage.requestFocus();
			return false;
		}

		return true;
	}

	ValueAnimator buttonAnimator;

	/**
	 * The bundle is cached on every call, but the adapter is only built once the fragment is added
	 * and initViews has run. Each adapter field is filled from a "data."-prefixed string list, and
	 * attaching to the ListView is posted to the main looper, so this method can be called from
	 * another thread.
	 */
	public void setCardFeeds(final Bundle data) {
		this.cardFeedCache = data;
		if (isAdded() && isViewReady) {

			mCardFeedAdapter = new CardFeedAdapter(mActivity, mCardId);
			mCardFeedAdapter.pid = data.getStringArrayList("data.pid");
			mCardFeedAdapter.card_id = data.getStringArrayList("data.card_id");
			mCardFeedAdapter.detail = data.getStringArrayList("data.detail");
			mCardFeedAdapter.img_count = data.getStringArrayList("data.img_count");
			mCardFeedAdapter.post_date = data.getStringArrayList("data.post_date");
			mCardFeedAdapter.expire_date = data.getStringArrayList("data.expire_date");
			mCardFeedAdapter.status = data.getStringArrayList("data.status");
			mCardFeedAdapter.create_by = data.getStringArrayList("data.create_by");
			mCardFeedAdapter.create_date = data.getStringArrayList("data.create_date");

			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					lvFeed.setAdapter(mCardFeedAdapter);

					mCardFeedAdapter.notifyDataSetChanged();

				}
			});

		}

	}

	private void showProgressBar() {
		// Shows an indeterminate loading dialog that stays up until hideProgressBar runs from
		// onPostExecute.
		mProgress = ProgressDialog.show(mActivity, null, getResources().getString(R.string.loading), true);
	}

	private void hideProgressBar() {
		// Dismissal is posted to the main thread, and the check skips a dialog that was never
		// shown or is already closed.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				if (mProgress != null && mProgress.isShowing()) {
					mProgress.dismiss();
				}
			}
		});
	}

	/**
	 * Set by the picker result and cleared on cancel and after a successful post.
	 */
	Uri selectedImageUri = null;
}
