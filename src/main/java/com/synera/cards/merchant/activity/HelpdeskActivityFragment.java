/*
 * Shows the helpdesk conversation for one card and board as a paged list, and lets the merchant
 * send a message with a staff note and an optional picked image, and change the ongoing status.
 * The host activity must implement BoardGetCallback, which supplies the card id, board id and
 * status that every request carries. onStartLoad builds the Retrofit client and loads the newest
 * page, and onLoadNext then asks for older pages using currentUpdated as a cursor. send puts a
 * local placeholder in the list at once; PostMSGObserver removes it on failure, and onUpdateMSG
 * fills it in from the server on success. A broadcast receiver created with each view reloads the
 * list, or offers a refresh, when an update for this card and board arrives.
 */
package com.synera.cards.merchant.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.synera.cards.merchant.BuildConfig;
import com.synera.cards.merchant.Config;
import com.synera.cards.merchant.R;
import com.synera.cards.merchant.adapter.MsgHolder;
import com.synera.cards.merchant.api.LoginInterface;
import com.synera.cards.merchant.helper.AccountHelper;
import com.synera.cards.merchant.model.HelpdeskMSG;
import com.synera.cards.merchant.model.HelpdeskMSGResult;
import com.synera.cards.merchant.model.PostMSGResult;
import com.synera.endlessrecyclerview.EndlessAdapter;
import com.synera.endlessrecyclerview.EndlessView;
import com.synera.imagepickercropper.PickActivity;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The fragment is its own list listener, row factory, click handler and switch listener, so
 * onCreateView wires every widget back to this one instance.
 */
public class HelpdeskActivityFragment extends Fragment implements
        EndlessView.EndlessViewListener,
        EndlessAdapter.EndlessFactory<MsgHolder, HelpdeskMSG>,
        View.OnClickListener,
        SwitchCompat.OnCheckedChangeListener {
    private EndlessView listview;
    private EndlessAdapter<HelpdeskMSG, MsgHolder> adapter;
    /**
     * Paging cursor: one less than the timestamp of the oldest message loaded so far, or 0 when
     * onLoadNext must not request a page.
     */
    private long currentUpdated = 0;
    private EditText editText, notetext;
    private SwitchCompat ongoing_switch;
    private ImageButton imageAdd;
    /**
     * Image picked through PickActivity, held until the next send attaches it; send clears it once
     * it has been used.
     */
    private Uri mUri = null;
    private LoginInterface loginInterface;
    private BoardGetCallback mCallback;
    private Retrofit retrofit;
    private OkHttpClient client;
    private Context mContext;
    /**
     * Row layouts for client and merchant messages, handed to EndlessAdapter together with the row
     * types that getType returns.
     */
    int[] mviewid = new int[]{R.layout.item_helpdesk_client_msg,
            R.layout.item_helpdesk_merchant_msg};
    /**
     * Created in onViewCreated and cleared in onDestroyView, so it is non-null only while a view
     * exists.
     */
    BroadcastReceiver mReceiver;
    IntentFilter intentFilter;


    @Override
    public MsgHolder create(View itemView) {
        return new MsgHolder(itemView);
    }

    /**
     * Only a user type of exactly "C" gives type 1; any other value, including the "M" that send
     * sets, gives 2. getUserType() must not return null here.
     */
    @Override
    public int getType(HelpdeskMSG object) {
        if (object.getUserType().contentEquals("C"))
            return 1;
        return 2;
    }

    @Override
    public void onReset() {

    }

    /**
     * Implemented by the host activity, which onAttach casts the context to. getStatus is the last
     * confirmed ongoing state, and onCheckedChanged calls updateStatus only after the server
     * accepts a change.
     */
    public interface BoardGetCallback {
        String getCardId();

        String getBoard();

        void updateStatus(boolean b);

        boolean getStatus();
    }


    /**
     * Also runs on every reload from the broadcast receiver, so each call builds a fresh client
     * and replaces the adapter, which drops any older pages loaded so far.
     */
    @Override
    public void onStartLoad() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Requests carry the session token, so bodies are logged only in debug builds
        if (BuildConfig.DEBUG) {
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        }
        client = new OkHttpClient.Builder().addInterceptor(logging).build();

        retrofit = new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .baseUrl(Config.API_HELPDESK_URL)
                .build();

        loginInterface = retrofit.create(LoginInterface.class);

        String UUID = AccountHelper.getUUID(getActivity());
        String TOKEN = AccountHelper.getToken(getActivity());

        String cardid = mCallback.getCardId();
        String boardid = mCallback.getBoard();
        // The request runs on a new thread and the result comes back on the main thread, where the
        // adapter and list are changed directly.
        loginInterface.getAllMSG(UUID, TOKEN, cardid, boardid, "M")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ResponseData -> {
                            List<HelpdeskMSG> data = ResponseData.getResult();
                            adapter = new EndlessAdapter<>(data, this, mviewid);
                            // Pages are taken to be 10 long, so a first page of, say, 7 messages
                            // is passed to the adapter as done.
                            adapter.setDone(data.size() < 10);
                            adapter.setRevert(false);
                            if (!data.isEmpty())
                                currentUpdated = Long.valueOf(data.get(data.size() - 1).getTimestamp()) - 1;
                            listview.setAdapter(adapter);
                            listview.scrollToPosition(0);
                            listview.onStop();
                        },
                        ErrorResponse -> {
                            ErrorResponse.printStackTrace();
                            listview.onLoadingError("Error");
                            listview.onStop();
                        }
                );
    }

    /**
     * Asks for the page below the cursor. It does nothing while currentUpdated is 0: before any
     * non-empty page has loaded, while a page request is in flight, and after a page came back
     * empty or failed.
     */
    @Override
    public void onLoadNext() {
        String UUID = AccountHelper.getUUID(getActivity());
        String TOKEN = AccountHelper.getToken(getActivity());
        if (currentUpdated != 0) {
            Observable<HelpdeskMSGResult> ob = loginInterface.getAllMSGNext(UUID, TOKEN, mCallback.getCardId(),
                            mCallback.getBoard(),
                            "M",
                            0L,
                            currentUpdated);
            // Cleared before subscribing, so repeat scroll events are ignored until this page
            // answers. Only a non-empty result sets the cursor again; an error leaves it at 0.
            currentUpdated = 0;
            ob.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ResponseData -> {
                                List<HelpdeskMSG> data = ResponseData.getResult();
                                if (data.size() > 0) {
                                    currentUpdated = Long.valueOf(data.get(data.size() - 1).getTimestamp()) - 1;
                                    // The cursor moves to one below the oldest new message, and
                                    // the adapter is marked done when the page has fewer than 10
                                    // entries.
                                    adapter.addData(data, data.size() < 10);
                                } else
                                    adapter.setDone(true);
                            },
                            ErrorResponse -> {
                                ErrorResponse.printStackTrace();
                                listview.onLoadingError("Error");
                            }
                    );
        }
    }


    /**
     * Restoring the switch with setChecked also lands here, but then isChecked equals getStatus
     * and the guard skips the request. Checked sends "N" and unchecked sends "C". A 200 code
     * commits the new state through updateStatus; any other code, or an error, sets the switch
     * back to the stored status.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mCallback != null && isChecked != mCallback.getStatus()) {
            String UUID = AccountHelper.getUUID(getActivity());
            String TOKEN = AccountHelper.getToken(getActivity());
            String status = isChecked ? "N" : "C";
            loginInterface.updateStatusMSG(UUID, TOKEN,
                    mCallback.getCardId(),
                    mCallback.getBoard(),
                    status).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ResponseData -> {
                                if (ResponseData.getCode() == 200)
                                    this.mCallback.updateStatus(ongoing_switch.isChecked());
                                else
                                    ongoing_switch.setChecked(this.mCallback.getStatus());
                            },
                            ErrorResponse -> {
                                ErrorResponse.printStackTrace();
                                ongoing_switch.setChecked(this.mCallback.getStatus());
                            }
                    );
        }
    }

    /**
     * Fetches the single message at the given timestamp by passing it as both bounds.
     * PostUpdateMSGObserver then copies it onto the placeholder already in the list.
     */
    public void onUpdateMSG(long timestamp, HelpdeskMSG data) {
        String UUID = AccountHelper.getUUID(getActivity());
        String TOKEN = AccountHelper.getToken(getActivity());
        loginInterface.getAllMSGNext(UUID, TOKEN,
                mCallback.getCardId(),
                mCallback.getBoard(),
                "M",
                timestamp,
                timestamp)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new PostUpdateMSGObserver(data, this.adapter));
    }

    /**
     * Updates the placeholder object in place, so the row that already shows it is redrawn without
     * a second row being added. Errors are ignored and the placeholder stays as it was.
     */
    class PostUpdateMSGObserver implements Observer<HelpdeskMSGResult> {
        private HelpdeskMSG mdata;
        private EndlessAdapter<HelpdeskMSG, MsgHolder> madapter;

        public PostUpdateMSGObserver(HelpdeskMSG data, EndlessAdapter<HelpdeskMSG, MsgHolder> adapter) {
            this.mdata = data;
            this.madapter = adapter;
        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onNext(HelpdeskMSGResult resultData) {
            List<HelpdeskMSG> data = resultData.getResult();
            if (data != null && !data.isEmpty()) {
                // Only the first returned message is used. Its image is copied only when it is
                // non-empty, so the placeholder keeps its own image otherwise.
                HelpdeskMSG tmp = data.get(0);
                this.mdata.setUid(tmp.getUid());
                this.mdata.setMsg(tmp.getMsg());
                this.mdata.setUsername(tmp.getUsername());
                this.mdata.setTimestamp(tmp.getTimestamp());
                String img = tmp.getImage();
                if (img != null && !img.isEmpty())
                    this.mdata.setImage(tmp.getImage());
                madapter.notifyDataSetChanged();
            }
            // Scrolls back to the newest position even when the server returned nothing.
            listview.scrollToPositionWithOffset(0, 0);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the list with this fragment, which implements EndlessViewListener; onAttach does
        // the same whenever a view already exists.
        if (listview != null)
            listview.onStart(this);
        if (ongoing_switch != null)
            ongoing_switch.setChecked(mCallback.getStatus());
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.synera.cards.merchant.helpdeskupdate");
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("mymy receive", "yo");
                Bundle bb = intent.getExtras();
                if (bb != null) {
                    String cardid = bb.getString("cardid");
                    String boardid = bb.getString("msg");
                    String myid = mCallback.getCardId();
                    String myboard = mCallback.getBoard();
                    Log.d("mymy receive2", myid +";"+ cardid);
                    // A broadcast matches only when its "cardid" extra is "OL" followed by this
                    // card id and its "msg" extra equals this board id; for example, card 42 on
                    // board B needs "OL42" and "B".
                    if(cardid != null && cardid.contentEquals("OL"+myid) && boardid.contentEquals(myboard)){
                        // At the top of the list the reload happens straight away. Otherwise an
                        // indefinite snackbar waits, so the user's scroll position is kept until
                        // they press Refresh.
                        if(listview.isTop()) {
                            Log.d("mymy receive3", myid +";"+ cardid);
                            onStartLoad();
                        }
                        else
                        {
                            Log.d("mymy receive4", myid +";"+ cardid);
                            Snackbar snackbar = Snackbar.make(listview, "Has new message", Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction("Refresh", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    onStartLoad();
                                }
                            });
                            snackbar.show();
                        }
                    }
                }
            }
        };
        // Registered on the context saved in onAttach, so onAttach must run before this.
        mContext.registerReceiver(mReceiver,intentFilter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send_button:
                // The message joins the loaded list, so it waits for the first page
                if (adapter != null)
                    send(editText.getText().toString(), notetext.getText().toString());
                break;
            // Request code 1234 is the one onActivityResult checks.
            case R.id.add_image:
                Intent photoPickerIntent = new Intent(getActivity(), PickActivity.class);
                startActivityForResult(photoPickerIntent, 1234);
                break;
            // The button's text colour and icon flip together with the visibility of the note
            // field.
            case R.id.attach_note:
                Button mButton = (Button) view;
                if (notetext.getVisibility() == View.VISIBLE) {
                    notetext.setVisibility(View.GONE);
                    mButton.setTextColor(Color.parseColor("#df5986"));
                    mButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mytask, 0, 0, 0);
                } else {
                    notetext.setVisibility(View.VISIBLE);
                    mButton.setTextColor(Color.parseColor("#4a4a4a"));
                    mButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mytask_black, 0, 0, 0);
                }
                break;
        }
    }

    /**
     * Keeps the picked Uri for the next send and previews it in the add-image button, loading the
     * Uri's path as a local file.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        if (requestCode == 1234 && resultCode == Activity.RESULT_OK) {
            mUri = imageReturnedIntent.getData();
            Glide.with(getActivity())
                    .load(new File(mUri.getPath()))
                    .into(imageAdd);
        }
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    /**
     * Adds the message to the list before the network call, so it shows at once. Each field goes
     * to the server as its own form part.
     */
    private void send(String message, String note) {
        HelpdeskMSG msg = new HelpdeskMSG();
        msg.setBoardId(this.mCallback.getBoard());
        msg.setMsg(message);
        msg.setStaffNote(note);
        // Seconds, not milliseconds; for example, 1234567 ms gives "1234".
        msg.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
        msg.setUsername("");
        msg.setUserType("M");
        adapter.addNew(msg);
        listview.scrollToPosition(0);

        Observable<PostMSGResult> ob;
        RequestBody uid = RequestBody.create(MultipartBody.FORM, AccountHelper.getUUID(getActivity()));
        RequestBody token = RequestBody.create(MultipartBody.FORM, AccountHelper.getToken(getActivity()));
        RequestBody cardid = RequestBody.create(MultipartBody.FORM, mCallback.getCardId());
        RequestBody boardid = RequestBody.create(MultipartBody.FORM, mCallback.getBoard());
        RequestBody user_type = RequestBody.create(MultipartBody.FORM, "M");
        RequestBody msgbody = RequestBody.create(MultipartBody.FORM, message);
        RequestBody staffnote = RequestBody.create(MultipartBody.FORM, note);
        // With an image picked, the file is added as an "image" part labelled image/jpg, and mUri
        // is cleared so the next message goes without it.
        if (mUri != null) {
            File file = new File(mUri.getPath());
            RequestBody attach1 = RequestBody.create(MediaType.parse("image/jpg"), file);
            MultipartBody.Part multipart = MultipartBody.Part.createFormData("image", file.getName(), attach1);
            ob = loginInterface.postMSG_img(uid,
                    token,
                    cardid,
                    boardid,
                    user_type,
                    msgbody,
                    staffnote,
                    multipart);
            mUri = null;
        } else {
            ob = loginInterface.postMSG(uid,
                    token,
                    cardid,
                    boardid,
                    user_type,
                    msgbody,
                    staffnote);
        }
        // The inputs and the image button are reset before the request finishes; PostMSGObserver
        // puts the text back if sending fails.
        imageAdd.setImageResource(R.drawable.ic_camera);
        editText.setText("");
        notetext.setText("");
        ob.subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new PostMSGObserver(msg));
    }

    /**
     * Follows one placeholder created by send until the post request answers.
     */
    class PostMSGObserver implements Observer<PostMSGResult> {
        private HelpdeskMSG mdata;

        public PostMSGObserver(HelpdeskMSG data) {
            mdata = data;
        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            // Not sent: the placeholder goes and the text comes back to be sent again
            adapter.data.remove(mdata);
            adapter.notifyDataSetChanged();
            editText.setText(mdata.getMsg());
            notetext.setText(mdata.getStaffNote());
            Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onNext(PostMSGResult res) {
            // Any result other than "Success" leaves the placeholder unchanged.
            if (res.getResult().contentEquals("Success"))
                onUpdateMSG(res.getRequestTimestamp().intValue(), this.mdata);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * If the context does not implement BoardGetCallback, the ClassCastException is swallowed and
     * mCallback stays null. The receiver of a destroyed view is dropped, so a new view makes its own.
     */
    @Override
    public void onAttach(Context context) {
        mContext = context;
        if (context instanceof Activity) {
            try {
                mCallback = (BoardGetCallback) context;
                // mReceiver is non-null here only if a view was created and has not yet been
                // destroyed.
                if (mReceiver != null) {
                    context.registerReceiver(mReceiver, intentFilter);

                }
            } catch (ClassCastException e) {
            }
        }
        if (listview != null)
            listview.onStart(this);
        // mCallback must be set by this point, because getStatus is called on it.
        if (ongoing_switch != null)
            ongoing_switch.setChecked(mCallback.getStatus());
        super.onAttach(context);
    }

    /**
     * Only builds the views and wires their listeners. Data loads through the list listener, not
     * here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_helpdesk, container, false);
        listview = (EndlessView) rootView.findViewById(R.id.listview);
        // Items fill from the end of the list rather than from the start.
        listview.setStackFromEnd(true);

        rootView.findViewById(R.id.send_button).setOnClickListener(this);
        imageAdd = (ImageButton) rootView.findViewById(R.id.add_image);
        ongoing_switch = rootView.findViewById(R.id.ongoing);
        ongoing_switch.setOnCheckedChangeListener(this);

        imageAdd.setOnClickListener(this);
        rootView.findViewById(R.id.attach_note).setOnClickListener(this);
        editText = (EditText) rootView.findViewById(R.id.msg_text);
        notetext = (EditText) rootView.findViewById(R.id.msg_note);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registerReceiver call in onViewCreated, which makes the next one.
        this.getContext().unregisterReceiver(mReceiver);
        mReceiver = null;

    }

}
