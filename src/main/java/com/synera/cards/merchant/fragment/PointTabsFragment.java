/*
 * Lets a merchant add points to the card held by CustomerActivity, or redeem points from it, in
 * two tabs. onAttach loads the card's add and use products from GetCardDetailTask's cache and sets
 * isHasPointApp. onCreateView then inflates the layout only when that flag is set, and runs
 * initView, initPointTab, initSpinnerWheel (ending in setDefaultPointLayout) and initListener in
 * that order, because each later step uses views or adapters made by an earlier one. The buttons
 * hand the chosen product, remarks and amount to the activity's dialogs, and every text edit
 * renews transactionId. The activity drives the fragment afterwards through clearInput,
 * saveSentPoint, setEnabled and checkUpdateCurrentPoint.
 */
package com.synera.cards.merchant.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;

import com.synera.cards.merchant.R;
import com.synera.cards.merchant.activity.CustomerActivity;
import com.synera.cards.merchant.adapter.PointWheelAdapter;
import com.synera.cards.merchant.helper.AccountHelper;
import com.synera.cards.merchant.helper.CardHelper;
import com.synera.cards.merchant.task.GetCardDetailTask;
import com.synera.cards.merchant.util.PrefUtils;
import com.synera.cards.merchant.view.ScrollSwipeRefreshLayout;

/**
 * Acts as the scroll-up listener for ScrollSwipeRefreshLayout, and its canChildScrollUp answers
 * true in every case.
 */
public class PointTabsFragment extends Fragment implements ScrollSwipeRefreshLayout.canScrollUpListerner {
    /**
     * Preference keys are built per card in onAttach, so card 12 uses "LAST_SEND_POINT_12" and
     * "LAST_SEND_REMARK_12".
     */
    private String KEY_SEND_POINT;
    private String KEY_SEND_REMARK;
    /**
     * Set in onAttach and set again in setDefaultPointLayout. Nearly every public method does
     * nothing while it is false, because the views are never inflated in that case.
     */
    private boolean isHasPointApp;
    /**
     * The wheels are only attached and shown when there is more than one product. With zero or one
     * product the amount field and a label carry the choice.
     */
    private AbstractWheel swSendPoint;
    private AbstractWheel swUsePoint;

    /**
     * A millisecond timestamp from generateTransactionId, or 0 before the first view is created.
     * It is renewed on view creation and on each change to the send amount, send remark or use
     * amount, and only the send dialog receives it.
     */
    public long transactionId;

    private EditText etSendPoint;
    private EditText etUsePoint;
    private Button btSendPoint;
    private Button btUsePoint;

    private TabHost thPoint;
    /**
     * Set by the wheel touch listeners and read by isTouch.
     */
    private boolean isSendPointTouch;
    private boolean isUsePointTouch;
    private EditText etSendPointRemark;
    private EditText etSendPointPrivateRemark;
    private EditText etUsePointRemark;
    private EditText etUsePointPrivateRemark;
    private TextView tvSendPoint;
    private TextView tvSendPointRemarkLabel;
    private TextView tvUsePoint;
    /**
     * Parallel arrays filled from the cached card Bundle; index i in each array describes the same
     * product. mAddFormula is read with the wheel position, so its order has to match the items
     * built from these arrays.
     */
    private String[] mAddNames;
    private String[] mAddIds;
    private String[] mUseNames;
    private String[] mUseIds;
    private String[] mAddPoints;
    private String[] mUsePoints;
    /**
     * Created in initSpinnerWheel. They may hold zero items, and their item count chooses which
     * layout setDefaultPointLayout and the click handlers use.
     */
    PointWheelAdapter mSendPointWheelAdapter;
    PointWheelAdapter mUsePointWheelAdapter;
    private String[] mAddEditables;
    private String[] mAddUnit;
    private String[] mUseEditables;
    private boolean[] mAddFormula;
    /**
     * Assigned in onAttach and cast to CustomerActivity wherever the activity's fields or dialogs
     * are used.
     */
    Activity mActivity;

    /**
     * The inflated root; it stays null when onCreateView returns the empty view.
     */
    View mView;
    private int mCardId;
    private View addpointblock;

    /**
     * Two calls in the same millisecond give the same id.
     */
    public void generateTransactionId() {
        transactionId = System.currentTimeMillis();
    }

    public PointTabsFragment() {
        transactionId = 0;
        isSendPointTouch = false;
        isUsePointTouch = false;
    }

    /**
     * Renews the transaction id each time the view is rebuilt. The init order matters:
     * initListener reads mSendPointWheelAdapter, which initSpinnerWheel creates.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        generateTransactionId();
        if (isHasPointApp) {
            mView = inflater.inflate(R.layout.fragment_point_tabs, container, false);
            initView(mView);
            initPointTab();
            initSpinnerWheel();
            initListener();
            return mView;
        }
        // On this path initView never runs and every view field stays null. That is why setEnabled
        // checks thPoint for null when the flag is false.
        return new View(mActivity); // Return Empty View
    }


    @Override
    public void onAttach(Activity activity) {
        // mActivity must be assigned before requestPointProducts, which passes it to
        // GetCardDetailTask.
        mActivity=activity;
        mCardId = ((CustomerActivity) activity).mCardId;
        requestPointProducts(mCardId);
        KEY_SEND_POINT = "LAST_SEND_POINT_" + mCardId;
        KEY_SEND_REMARK = "LAST_SEND_REMARK_" + mCardId;

        // Coupon mode turns the fragment off even for a card that has the point app enabled.
        isHasPointApp = CardHelper.isCurrentCardEnablePointApp(activity) && !((CustomerActivity)activity).isCouponMode();
        super.onAttach(activity);
    }

    /**
     * Reads ten parallel arrays from the cached card detail Bundle. Bundle.getStringArray and
     * getBooleanArray return null for a key that is absent, so an array can be null when the cache
     * lacks it.
     */
    private void requestPointProducts(int cardId) {
        Bundle mBundle = new GetCardDetailTask(mActivity,null).getCardDetailFromCache(cardId);
        mAddNames = mBundle.getStringArray("point_product.add.name");
        mAddIds = mBundle.getStringArray("point_product.add.id");
        mAddFormula = mBundle.getBooleanArray("point_product.add.formula");
        mAddUnit = mBundle.getStringArray("point_product.add.unit");
        mAddPoints = mBundle.getStringArray("point_product.add.amount");
        mAddEditables = mBundle.getStringArray("point_product.add.editable");
        mUseNames = mBundle.getStringArray("point_product.use.name");
        mUseIds = mBundle.getStringArray("point_product.use.id");
        mUsePoints = mBundle.getStringArray("point_product.use.amount");
        mUseEditables = mBundle.getStringArray("point_product.use.editable");
    }

    /**
     * Does nothing before the view exists, because etSendPoint is still null. clearInput, called
     * next, also requires the fragment to be added and the point app to be on.
     */
    public void resetSendPoint(){
        if(etSendPoint!=null){
            etSendPoint.setText("0");
            clearInput();
        }
    }

    /**
     * Every id looked up here is used without a null check by later steps, so each one must exist
     * in fragment_point_tabs.
     */
    private void initView(View view) {
        this.thPoint = ((TabHost)view.findViewById(R.id.th_point));
        this.etSendPoint = ((EditText)view.findViewById(R.id.et_send_point));
        this.etUsePoint = ((EditText)view.findViewById(R.id.et_use_point));
        this.btSendPoint = ((Button)view.findViewById(R.id.bt_send_point));
        this.btUsePoint = ((Button)view.findViewById(R.id.bt_use_point));
        this.swSendPoint = ((AbstractWheel)view.findViewById(R.id.sw_send_point));
        // Returns false so the wheel still receives every event. Only DOWN, UP and CANCEL change the
        // flag that isTouch reports.
        this.swSendPoint.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                try
                {
                    switch (event.getActionMasked())
                    {
                        default:
                            return false;
                        case MotionEvent.ACTION_DOWN:
                            isSendPointTouch = true;
                            return false;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isSendPointTouch = false;
                            return false;
                    }
                }
                catch (Exception e)
                {
                    Log.d("Exception", e.getMessage());
                }
                return false;
            }
        });
        this.swUsePoint = ((AbstractWheel)view.findViewById(R.id.sw_use_point));
        this.swUsePoint.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                try
                {
                    switch (event.getActionMasked())
                    {
                        default:
                            return false;
                        case MotionEvent.ACTION_DOWN:
                            isUsePointTouch = true;
                            return false;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            isUsePointTouch = false;
                            return false;
                    }
                }
                catch (Exception e)
                {
                    Log.d("Exception", e.getMessage());
                }
                return false;
            }
        });
        this.tvSendPoint = ((TextView)view.findViewById(R.id.tv_send_point));
        this.tvUsePoint = ((TextView)view.findViewById(R.id.tv_use_point));
        this.etSendPointRemark = ((EditText)view.findViewById(R.id.et_send_point_remark));
        this.etSendPointPrivateRemark = ((EditText)view.findViewById(R.id.et_send_point_private_remark));
        this.etUsePointRemark = ((EditText)view.findViewById(R.id.et_use_point_remark));
        this.etUsePointPrivateRemark = ((EditText)view.findViewById(R.id.et_use_point_private_remark));
        this.tvSendPointRemarkLabel = ((TextView)view.findViewById(R.id.tv_send_point_remark_label));
        // Focusing the remark selects it, so typing replaces a restored or hinted remark instead
        // of adding to it.
        this.etSendPointRemark.setSelectAllOnFocus(true);
        addpointblock = view.findViewById(R.id.addpoint_block);
    }
    private void initListener() {
        this.btSendPoint.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                String sendprivateremark = "";
                // The private remark defaults to an empty string when the field is blank.
                if(etSendPointPrivateRemark!=null && etSendPointPrivateRemark.getText().length()>0){
                    sendprivateremark = etSendPointPrivateRemark.getText().toString();
                }
                String sendId;
                String sendName;
                boolean isFormula=false;
                String sendRemark;
                // With several products the wheel's current position chooses the product, and the
                // remark is taken as typed, even when it is empty.
                if (mSendPointWheelAdapter.getItemsCount() > 1) {
                    int i = swSendPoint.getCurrentItem();
                    sendId = mSendPointWheelAdapter.getId(i);
                    sendName = mSendPointWheelAdapter.getName(i);
                    isFormula = mAddFormula[i];
                    sendRemark = etSendPointRemark.getText().toString();
                } else {
                    // With exactly one product that product is used, and an empty remark falls
                    // back to the field's hint text.
                    if (mAddIds != null && mAddIds.length == 1) {
                        sendId = mAddIds[0];
                        sendName = mAddNames[0];
                        isFormula = mAddFormula[0];

                        sendRemark = etSendPointRemark.getText().toString();
                        if(sendRemark.isEmpty()){
                            sendRemark = etSendPointRemark.getHint().toString();
                        }
                    } else {
                        // With no products the id is "0", and the remark text (or its hint) serves
                        // as both name and remark. For example, a blank field with hint "Visit"
                        // sends name "Visit" and remark "Visit".
                        sendId = "0";
                        sendName = etSendPointRemark.getText().toString();
                        if (sendName.length() == 0) {
                            sendName = etSendPointRemark.getHint().toString();
                        }
                        sendRemark = sendName;
                    }
                }

                String point = etSendPoint.getText().toString();
                // Non-formula products need a whole positive number, while formula products also
                // accept decimals. So "2.5" on a non-formula product fails parseInt and no dialog
                // opens. This stricter check is applied only here, not by the watchers that enable
                // the button.
                if (isValidPointFormat(point,isFormula,false) && isValidRemarkFormat(sendRemark)) {
                    Double sendPoint = Double.valueOf(point);
                    ((CustomerActivity)mActivity).showSendPointDialog(sendId, sendName, sendRemark, sendprivateremark, sendPoint, isFormula, transactionId);
                }
            }
        });
        this.btUsePoint.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                String useRemark = etUsePointRemark.getText().toString();
                String usePrivateRemark = etUsePointPrivateRemark.getText().toString();
                if (usePrivateRemark == null) {
                    usePrivateRemark = "";
                }
                if (useRemark == null) {
                    useRemark = "";
                }
                String useId;
                String useName;
                // Chooses the product the same way as the send button. With no use products the
                // name is the text shown in tvUsePoint.
                if (mUsePointWheelAdapter.getItemsCount() > 1) {
                    int i = swUsePoint.getCurrentItem();
                    useId = mUsePointWheelAdapter.getId(i);
                    useName = mUsePointWheelAdapter.getName(i);
                } else {
                    if (mUseIds.length == 1) {
                        useId = mUseIds[0];
                        useName = mUseNames[0];
                    } else {
                        useId = "0";
                        useName = tvUsePoint.getText().toString();
                    }
                }
                // The button is only enabled after checkUsePointAble has parsed this same text as
                // an int, so the text is expected to be a whole number here.
                int usePoint = Integer.valueOf(etUsePoint.getText().toString());
                ((CustomerActivity)mActivity).showUsePointDialog(useId, useName, useRemark, usePrivateRemark, usePoint);
            }
        });
        this.etSendPointRemark.addTextChangedListener(new TextWatcher()
        {
            // Each watcher uses the formula rule (decimals allowed, must be above zero) to enable
            // the send button, whatever product is selected.
            public void afterTextChanged(Editable editable)
            {
                // The remark is only checked while its field is shown. An empty remark is judged by
                // its hint.
                if (etSendPointRemark.getVisibility() == View.VISIBLE)
                {
                    String remark = etSendPointRemark.getText().toString();
                    if (remark.length() == 0) {
                        remark = etSendPointRemark.getHint().toString();
                    }
                    btSendPoint.setEnabled(isValidRemarkFormat(remark) && isValidPointFormat(etSendPoint.getText().toString(),true,false));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Any edit to the form gives the next send a fresh transaction id.
                generateTransactionId();
            }
        });
        this.etSendPoint.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable editable)
            {
                // This watcher judges only the amount, so the last field edited decides whether
                // the button is enabled.
                btSendPoint.setEnabled(isValidPointFormat(etSendPoint.getText().toString(),true,false));
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                generateTransactionId();
            }
        });
        this.etUsePoint.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                generateTransactionId();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Rechecks the amount against the customer's balance on every edit.
                checkUsePointAble();
            }
        });
        // Sets the initial state of the use button once the listeners are in place.
        checkUsePointAble();
    }

    /**
     * A public entry so the activity can rerun the balance check on the use button.
     */
    public void checkUpdateCurrentPoint(){
        checkUsePointAble();
    }

    // Enables the use button only when the entered amount is valid and not above the customer's current points.
    private void checkUsePointAble(){
        if(this.mActivity==null || ((CustomerActivity) this.mActivity).tvPoint==null){
            this.btUsePoint.setEnabled(false);
        }else {
            // Integer.MAX_VALUE stands for an empty or unparsable amount so that the comparison
            // below fails. For example, "" or "2.5" leaves MAX_VALUE and the button disabled.
            int usePoint = Integer.MAX_VALUE;
            if (this.etUsePoint != null) {
                String tmpUsePoint = this.etUsePoint.getText().toString();
                if (tmpUsePoint.length() > 0) {
                    try {
                        usePoint = Integer.valueOf(tmpUsePoint);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The balance is read from the activity's displayed text with commas removed, so
            // "1,250" becomes 1250. Text that cannot be parsed leaves 0.
            String totalPoint = (((CustomerActivity) this.mActivity).tvPoint.getText().toString());
            int tmpTotalPoint = 0;
            try {
                tmpTotalPoint = Integer.valueOf(totalPoint.replaceAll(",", ""));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (this.btUsePoint != null) {
                // With a balance of 1250, an amount of "300" passes and "1300" fails. "0" also
                // passes, because the use rule accepts zero.
                boolean canUse = (usePoint <= tmpTotalPoint) && isValidPointFormat(this.etUsePoint.getText().toString(), true, true);
                this.btUsePoint.setEnabled(canUse);
            }
        }
    }

    public void saveSentPoint(String remark, Double point)
    {
        // These saved values are what setDefaultPointLayout restores when the card has no add
        // products.
        if (isHasPointApp)
        {
            // A whole amount is stored without a decimal, e.g. 5 as "5", so the free entry's whole
            // number check accepts it again.
            String pointText = point % 1 == 0 ? String.valueOf(point.longValue()) : String.valueOf(point);
            PrefUtils.saveString(this.mActivity, KEY_SEND_REMARK, remark);
            PrefUtils.saveString(this.mActivity, KEY_SEND_POINT, pointText);
        }
    }

    public void initPointTab()
    {
        if (isHasPointApp)
        {
            // setup() must run before getTabWidget and addTab when a TabHost is not hosted by a
            // TabActivity.
            this.thPoint.setup();
            TabWidget widget = this.thPoint.getTabWidget();
            final FrameLayout tabContent = this.thPoint.getTabContentView();
            final int length = widget.getTabCount();
            // Keeps the layout's own tab TextViews so their text, tag and background can be reused
            // after the widget is cleared.
            TextView[] tabViews = new TextView[length];
            int i = 0;
            while (i < widget.getTabCount())
            {
                tabViews[i] = ((TextView)widget.getChildTabViewAt(i));
                i += 1;
            }
            // The static tab views are removed so that only the indicators made by addTab remain.
            widget.removeAllViews();
            i = 0;
            while (i < tabContent.getChildCount())
            {
                // All content panes start hidden, and TabHost shows the pane for the selected tab.
                // Pane i is paired with the tab TextView at index i.
                tabContent.getChildAt(i).setVisibility(View.GONE);
                i += 1;
            }


            i = 0;
            while(i < length){
                TextView tabView = tabViews[i];
                final View contentView = tabContent.getChildAt(i);
                // Each tab's tag comes from the TextView's tag, which must be a String for this
                // cast.
                TabHost.TabSpec spec = this.thPoint.newTabSpec((String)tabView.getTag());
                spec.setContent(new TabHost.TabContentFactory()
                {
                    public View createTabContent(String tag)
                    {
                        return contentView;
                    }
                });
                // Uses the TextView's background as the indicator icon when it has one.
                if (tabView.getBackground() == null) {
                    spec.setIndicator(tabView.getText());
                } else {
                    spec.setIndicator(tabView.getText(), tabView.getBackground());
                }

                Log.d("mymy",String.valueOf(spec.getTag()));
                Log.d("mymy",AccountHelper.getPermission(getActivity()));

                // The use tab, tagged "tb_use_point", is not added when AccountHelper reports
                // permission "S".
                if (spec.getTag().contentEquals("tb_use_point") && AccountHelper.getPermission(getActivity()).contentEquals("S")) {
                }
                else {
                    this.thPoint.addTab(spec);
                    this.thPoint.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_indicator_ab_apptheme);
                }
                i += 1;
            }

            // Only the first two indicators get their send and use backgrounds. The second one is
            // null when the use tab was skipped, hence the check.
            final View addtab = this.thPoint.getTabWidget().getChildAt(0);
            final View usetab = this.thPoint.getTabWidget().getChildAt(1);

            addtab.setBackgroundResource(R.drawable.bg_tab_send_point);
            if(usetab != null) {
                usetab.setBackgroundResource(R.drawable.bg_tab_use_point);
            }
            i = 0;
            // Every remaining tab title is set to white at 20sp.
            while (i < this.thPoint.getTabWidget().getChildCount())
            {
                TextView titleView = (TextView)this.thPoint.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                titleView.setTextColor(Color.parseColor("#FFFFFF"));
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
                i += 1;
            }

        }
    }

    /**
     * Editability is expressed as enabled state, so a fixed amount cannot be focused or changed.
     */
    private void setEditable(EditText editText, boolean isEditable) {
        editText.setEnabled(isEditable);
    }

    /**
     * Add items carry formula and unit data, and use items pass null for both. A wheel is attached
     * only when there are two or more items. This method ends by applying the default layout.
     */
    private void initSpinnerWheel() {
        PointWheelAdapter.PointItem[] mAddPointItems = PointWheelAdapter.generatePointUseItems
                (mAddIds, mAddNames, mAddPoints,mAddEditables,mAddFormula ,mAddUnit);
        mSendPointWheelAdapter = new PointWheelAdapter(mActivity);

        if (mAddPointItems.length > 0) {
            mSendPointWheelAdapter.setPointItem(mAddPointItems);

            if (mAddPointItems.length > 1) {
                swSendPoint.setViewAdapter(mSendPointWheelAdapter);
                swSendPoint.setInterpolator(new AnticipateOvershootInterpolator());
                swSendPoint.setCyclic(false);
                swSendPoint.setVisibility(View.VISIBLE);
                tvSendPoint.setVisibility(View.GONE);
                swSendPoint.addChangingListener(new OnWheelChangedListener() {
                    @Override
                    public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                        // A formula product keeps the amount the merchant typed and leaves it
                        // editable. Any other product puts its fixed point value into the field
                        // and applies its editability. For example, moving to a non-editable
                        // product worth 50 writes "50" and locks the field.
                        if(mAddFormula[newValue]){
                            setEditable(etSendPoint,true);
                            etSendPoint.setSelectAllOnFocus(true);
                            etSendPoint.setSelection(etSendPoint.getText().length());
                        }else{
                            etSendPoint.setText(String.valueOf(mSendPointWheelAdapter.getPoint(newValue)));
                            boolean b = mSendPointWheelAdapter.isEditable(newValue);
                            setEditable(etSendPoint, b);
                            if (b) {
                                etSendPoint.setSelectAllOnFocus(true);
                                etSendPoint.setSelection(etSendPoint.getText().length());
                            }
                        }
                    }
                });
                // Starts editable; setDefaultPointLayout then applies the current item's
                // editability.
                setEditable(etSendPoint, true);
            }
        }

        PointWheelAdapter.PointItem[] mUsePointItems = PointWheelAdapter.generatePointUseItems
                (mUseIds, mUseNames, mUsePoints,mUseEditables,null,null);
        mUsePointWheelAdapter = new PointWheelAdapter(mActivity);

        if (mUsePointItems.length > 0) {
            mUsePointWheelAdapter.setPointItem(mUsePointItems);

            if (mUsePointItems.length > 1) {
                swUsePoint.setViewAdapter(mUsePointWheelAdapter);
                swUsePoint.setInterpolator(new AnticipateOvershootInterpolator());
                swUsePoint.setCyclic(false);
                swUsePoint.setVisibility(View.VISIBLE);
                tvUsePoint.setVisibility(View.GONE);
                swUsePoint.addChangingListener(new OnWheelChangedListener() {
                    @Override
                    public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                        // Choosing a use product also writes the product's name into the use
                        // remark field.
                        etUsePoint.setText(String.valueOf(mUsePointWheelAdapter.getPoint(newValue)));
                        etUsePointRemark.setText(String.valueOf(mUsePointWheelAdapter.getName(newValue)));
                        boolean b = mUsePointWheelAdapter.isEditable(newValue);
                        setEditable(etUsePoint, b);
                        if (b) {
                            etUsePoint.setSelectAllOnFocus(true);
                            etUsePoint.setSelection(etUsePoint.getText().length());
                        }
                    }
                });
                setEditable(etUsePoint, true);
            }
        }

        // Runs after both adapters exist, because the layout is chosen from their item counts.
        setDefaultPointLayout();
    }

    public void setDefaultPointLayout()
    {
        // The flag is computed again, so a card or coupon-mode change since onAttach is picked up
        // here.
        isHasPointApp = CardHelper.isCurrentCardEnablePointApp(mActivity) && !((CustomerActivity)mActivity).isCouponMode();
        if (isHasPointApp)
        {
            this.mView.setVisibility(View.VISIBLE);
            // Everything is hidden first, and each case then shows only the widgets it needs.
            this.swSendPoint.setVisibility(View.GONE);
            this.tvSendPoint.setVisibility(View.GONE);
            this.etSendPointRemark.setVisibility(View.VISIBLE);
            this.tvSendPointRemarkLabel.setVisibility(View.GONE);
            switch (this.mSendPointWheelAdapter.getItemsCount())
            {
                case 0:
                    // With no add products the whole TabHost is hidden, the use tab included, and
                    // the last saved remark and amount are restored.
                    this.thPoint.setVisibility(View.GONE);
                    this.etSendPointRemark.setVisibility(View.VISIBLE);
                    this.tvSendPointRemarkLabel.setVisibility(View.VISIBLE);
                    // Falls back to the default_send_point_remark string, and to an empty amount
                    // that fails validation and keeps the button disabled.
                    String savedRemark = PrefUtils.loadString(this.mActivity, this.KEY_SEND_REMARK, getResources().getString(R.string.default_send_point_remark));
                    String savedPoint = PrefUtils.loadString(this.mActivity, this.KEY_SEND_POINT, "");
                    this.etSendPointRemark.setText(savedRemark);
                    this.etSendPoint.setText(savedPoint);

                    boolean isValidRemark = isValidRemarkFormat(savedRemark);
                    // A saved amount such as "5" or "2.5", written by saveSentPoint, parses as a
                    // float here and passes.
                    boolean isValidPoint = isValidPointFormat(savedPoint, true,false);
                    this.btSendPoint.setEnabled(isValidRemark && isValidPoint);
                    break;
                case 1:
                    this.tvSendPoint.setVisibility(View.VISIBLE);
                    // A formula product's label shows its unit in parentheses after the product
                    // name.
                    if(mAddFormula[0]) {
                        tvSendPoint.setText(this.mSendPointWheelAdapter.getName(0) + "(" + this.mAddUnit[0] + ")");
                    }else{
                        tvSendPoint.setText(this.mSendPointWheelAdapter.getName(0));
                    }
                    this.etSendPoint.setText(String.valueOf(this.mSendPointWheelAdapter.getPoint(0)));
                    setEditable(this.etSendPoint, this.mSendPointWheelAdapter.isEditable(0));
                    break;
                default:
                    this.swSendPoint.setVisibility(View.VISIBLE);
                    // Reads the wheel's current item so that redrawing keeps the merchant's
                    // selection.
                    int i = this.swSendPoint.getCurrentItem();
                    this.etSendPoint.setText(String.valueOf(this.mSendPointWheelAdapter.getPoint(i)));
                    setEditable(this.etSendPoint, this.mSendPointWheelAdapter.isEditable(i));
            }

            this.tvUsePoint.setVisibility(View.GONE);
            this.swUsePoint.setVisibility(View.GONE);
            switch (this.mUsePointWheelAdapter.getItemsCount())
            {
                case 0:
                    // With no use products the amount field is locked and the use button stays
                    // disabled.
                    this.tvUsePoint.setVisibility(View.VISIBLE);
                    setEditable(this.etUsePoint, false);
                    this.btUsePoint.setEnabled(false);
                    break;
                case 1:
                    this.tvUsePoint.setVisibility(View.VISIBLE);
                    this.tvUsePoint.setText(this.mUsePointWheelAdapter.getName(0));
                    this.etUsePoint.setText(String.valueOf(this.mUsePointWheelAdapter.getPoint(0)));
                    setEditable(this.etUsePoint, this.mUsePointWheelAdapter.isEditable(0));
                    break;
                default:
                    this.swUsePoint.setVisibility(View.VISIBLE);
                    int i = this.swUsePoint.getCurrentItem();
                    this.etUsePoint.setText(String.valueOf(this.mUsePointWheelAdapter.getPoint(i)));
                    setEditable(this.etUsePoint, this.mUsePointWheelAdapter.isEditable(i));
            }
        }
    }

    /**
     * An empty string is rejected first. Formula amounts parse as float: sends need a value above
     * 0 and uses accept 0 or more. Other amounts must be an int above 0. So ("0", formula, use) is
     * true, ("0", formula, send) is false, and ("3.5", not formula) fails parseInt and returns
     * false.
     */
    private boolean isValidPointFormat(String string, boolean isFormula, boolean isUsePoint)
    {
        int mLength = string.length();
        if (mLength == 0)
        {
            return false;
        }

        try
        {
            if(isFormula) {
                float f = Float.parseFloat(string);
                if (isUsePoint) {
                    return f >= 0f;
                } else {
                    return f > 0f;
                }
            }else{
                return Integer.parseInt(string) > 0;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public void clearInput()
    {
        // Both flags are required, because the view fields exist only after inflation.
        if ((isAdded()) && (this.isHasPointApp))
        {
            // The buttons are disabled first, but each setText below fires the text watchers, so
            // the final button states come from those checks. Sending "0" fails the send check,
            // while the use amount may re-enable the use button.
            btSendPoint.setEnabled(false);
            btUsePoint.setEnabled(false);
            this.etSendPoint.setText("0");
            // Reads the wheel's current item even when the wheel is hidden and holds one item; a
            // card without use products has none to read.
            if (mUsePointWheelAdapter.getItemsCount() > 0) {
                this.etUsePoint.setText(String.valueOf(mUsePointWheelAdapter.getPoint(this.swUsePoint.getCurrentItem())));
            }
            this.etUsePointPrivateRemark.setText("");
            this.etSendPointPrivateRemark.setText("");
            this.etSendPointRemark.setText("");
        }
    }

    public void hideKeyboard()
    {
        if (this.isHasPointApp)
        {
            // Runs only when the point app is on, because otherwise these fields were never looked
            // up.
            InputMethodManager inputMethodManager = (InputMethodManager)this.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(this.etSendPoint.getWindowToken(), 0);
            inputMethodManager.hideSoftInputFromWindow(this.etUsePoint.getWindowToken(), 0);
            inputMethodManager.hideSoftInputFromWindow(this.etSendPointRemark.getWindowToken(), 0);
        }
    }

    /**
     * Shows or hides the whole TabHost. When the flag is false it always hides it, checking for
     * null because the view may never have been inflated.
     */
    public void setEnabled(boolean isEnabled)
    {
        if (isAdded())
        {
            if (isHasPointApp)
            {
                if (isEnabled) {
                    thPoint.setVisibility(View.VISIBLE);
                } else {
                    thPoint.setVisibility(View.GONE);
                }
            } else {
                if (thPoint != null) {
                    thPoint.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Answers true in every case.
     */
    public boolean canChildScrollUp() {
        return true;
    }

    /**
     * True while a finger is down on either wheel, as tracked by the two touch listeners.
     */
    public boolean isTouch()
    {
        return (this.isSendPointTouch) || (this.isUsePointTouch);
    }

    /**
     * Accepts every remark, so remarks never block the send button in any of the checks that call
     * this method.
     */
    private boolean isValidRemarkFormat(String remark)
    {
        return true;
    }

}
