/*
 * Shows two point tabs for the card open in a CustomerActivity: one sends (adds) points and one
 * uses (spends) points. onAttach reads the card's point products from the cached card detail
 * Bundle into parallel arrays and sets isHasPointApp. That runs before onCreateView, which either
 * inflates the tab layout or returns an empty View. The init calls must run in a fixed order:
 * initView fills the view fields, then initPointTab rebuilds the tabs, initSpinnerWheel builds the
 * adapters and sets the default layout, and initListener attaches the watchers. The watchers and
 * checkUsePointAble enable each button. The use button is only enabled when the amount does not
 * exceed the balance text shown by the activity.
 */
package com.synera.cards.merchant.fragment;

import android.app.Activity;
import android.app.Fragment;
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
 * Implements the ScrollSwipeRefreshLayout scroll callback, and isTouch reports whether a finger is
 * on either wheel.
 */
public class CouponTabsFragment extends Fragment implements ScrollSwipeRefreshLayout.canScrollUpListerner {
    private TabHost thPoint;
    private EditText etSendPoint;
    private EditText etUsePoint;
    private Button btSendPoint;
    private Button btUsePoint;
    private AbstractWheel swSendPoint;
    private AbstractWheel swUsePoint;
    private TextView tvSendPoint;
    private TextView tvUsePoint;
    private EditText etSendPointRemark;
    private TextView tvSendPointRemarkLabel;
    private View addpointblock;

    /**
     * Parallel arrays: the same index i in every mAdd* array, or in every mUse* array, describes
     * one product. mAddFormula is indexed with the send wheel position, so its order must match
     * the adapter's item order.
     */
    private String[] mAddIds;
    private String[] mAddNames;
    private String[] mAddPoints;
    private String[] mAddEditables;
    private boolean[] mAddFormula;
    private String[] mAddUnit;
    private String[] mUseIds;
    private String[] mUseNames;
    private String[] mUsePoints;
    private String[] mUseEditables;

    /**
     * Built in initSpinnerWheel. Their getItemsCount (0, 1 or more) decides which of label, wheel
     * or remark field is shown.
     */
    PointWheelAdapter mSendPointWheelAdapter;
    PointWheelAdapter mUsePointWheelAdapter;

    Activity mActivity;
    View mView;
    /**
     * Set in onAttach. When false, onCreateView inflates nothing, so every view field stays null;
     * public methods check this flag before touching views.
     */
    private boolean isHasPointApp;
    private int mCardId;
    /**
     * Per-card preference keys, e.g. card 42 gives "LAST_SEND_REMARK_42" and "LAST_SEND_POINT_42",
     * so each card remembers its own last send.
     */
    private String KEY_SEND_REMARK;
    private String KEY_SEND_POINT;

    /**
     * Set true on ACTION_DOWN and false on ACTION_UP by the wheel touch listeners, and read by
     * isTouch.
     */
    private boolean isSendPointTouch = false;
    private boolean isUsePointTouch = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // isHasPointApp must already be set, which holds because onAttach runs before onCreateView
        // in the fragment lifecycle.
        if(isHasPointApp) {
            View v = inflater.inflate(R.layout.fragment_point_tabs, container, false);
            mView = v;
            // Order matters: the later init methods dereference fields that initView assigns.
            // initSpinnerWheel ends with setDefaultPointLayout, which fills the amount fields
            // before initListener attaches its watchers.
            initView(v);
            initPointTab();
            initSpinnerWheel();
            initListener();
            return v;
        }
        // Placeholder when the card has no point app; none of the point views exist in this case.
        View v = new View(mActivity);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        mActivity = activity;
        // The host must be a CustomerActivity, or this cast throws ClassCastException; the card id
        // comes from that activity.
        mCardId = ((CustomerActivity) activity).mCardId;
        // Loads the product arrays now, before any view exists, so initSpinnerWheel can build its
        // adapters from them.
        requestPointProducts(mCardId);
        KEY_SEND_POINT = "LAST_SEND_POINT_" + mCardId;
        KEY_SEND_REMARK = "LAST_SEND_REMARK_" + mCardId;
        isHasPointApp = CardHelper.isCurrentCardEnablePointApp(activity);
        super.onAttach(activity);
    }

    /**
     * Each array is read from a "point_product.add.*" or "point_product.use.*" key of the cached
     * detail Bundle. Bundle returns null for a missing key, so any of these fields can be null.
     */
    private void requestPointProducts(int card_id) {
        GetCardDetailTask getCardDetailTask = new GetCardDetailTask(mActivity, null);
        Bundle b = getCardDetailTask.getCardDetailFromCache(card_id);

        mAddNames = b.getStringArray("point_product.add.name");
        mAddIds = b.getStringArray("point_product.add.id");
        mAddFormula = b.getBooleanArray("point_product.add.formula");
        mAddUnit = b.getStringArray("point_product.add.unit");
        mAddPoints = b.getStringArray("point_product.add.amount");
        mAddEditables = b.getStringArray("point_product.add.editable");
        mUseNames = b.getStringArray("point_product.use.name");
        mUseIds = b.getStringArray("point_product.use.id");
        mUsePoints = b.getStringArray("point_product.use.amount");
        mUseEditables = b.getStringArray("point_product.use.editable");
    }

    private void initView(View v) {
        thPoint = (TabHost) v.findViewById(R.id.th_point);
        etSendPoint = (EditText) v.findViewById(R.id.et_send_point);
        etUsePoint = (EditText) v.findViewById(R.id.et_use_point);
        btSendPoint = (Button) v.findViewById(R.id.bt_send_point);
        btUsePoint = (Button) v.findViewById(R.id.bt_use_point);
        swSendPoint = (AbstractWheel) v.findViewById(R.id.sw_send_point);
        // Returns false so the wheel still gets the event and scrolls. Only DOWN and UP change the
        // flag; other actions, including cancel, leave it as it was.
        swSendPoint.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            isSendPointTouch = true;
                            break;

                        case MotionEvent.ACTION_UP:
                            isSendPointTouch = false;
                            break;

                        default:
                            break;
                    }
                } catch (Exception e) {
                    Log.d("Exception", e.getMessage());
                }
                return false;
            }
        });

        swUsePoint = (AbstractWheel) v.findViewById(R.id.sw_use_point);
        swUsePoint.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            isUsePointTouch = true;
                            break;

                        case MotionEvent.ACTION_UP:
                            isUsePointTouch = false;
                            break;

                        default:
                            break;
                    }
                } catch (Exception e) {
                    Log.d("Exception", e.getMessage());
                }
                return false;
            }
        });
        tvSendPoint = (TextView) v.findViewById(R.id.tv_send_point);
        tvUsePoint = (TextView) v.findViewById(R.id.tv_use_point);
        etSendPointRemark = (EditText)v.findViewById(R.id.et_send_point_remark);
        tvSendPointRemarkLabel = (TextView)v.findViewById(R.id.tv_send_point_remark_label);
        // Selecting all on focus lets the first keystroke replace the prefilled remark.
        etSendPointRemark.setSelectAllOnFocus(true);

        addpointblock = v.findViewById(R.id.addpoint_block);
    }

    private void initListener() {
        // Decides which product and display name are sent; the remark, when filled, takes the
        // place of the product name.
        btSendPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String product_id;
                String product_name;
                boolean formula;
                String add_remark;

                // With several send products, the wheel's current position selects the id, name
                // and formula flag.
                if(mSendPointWheelAdapter.getItemsCount() > 1) {
                    int index = swSendPoint.getCurrentItem();
                    product_id = mSendPointWheelAdapter.getId(index);
                    product_name = mSendPointWheelAdapter.getName(index);
                    formula = mAddFormula[index];
                    add_remark = etSendPointRemark.getText().toString();

                    if(!add_remark.isEmpty())
                        product_name = add_remark;
                } else if(mAddIds.length == 1) {
                    product_id = mAddIds[0];
                    product_name = mAddNames[0];
                    formula = mAddFormula[0];
                    add_remark = etSendPointRemark.getText().toString();

                    if(!add_remark.isEmpty())
                        product_name = add_remark;
                    else
                        product_name = etSendPointRemark.getHint().toString();
                } else {
                    add_remark = etSendPointRemark.getText().toString();
                    if(add_remark.length() == 0) {
                        add_remark = etSendPointRemark.getHint().toString();
                    }
                    product_name = add_remark;
                }

                String point = etSendPoint.getText().toString();
                // Sends only when the amount is a positive integer and the name is non-empty.
                if(isValidPointFormat(point) && isValidRemarkFormat(product_name)) {
                    int amount = Integer.valueOf(point);
            }
        }
    });



        // Re-evaluates the send button when the remark changes.
        etSendPointRemark.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only applies while the remark field is shown. An empty field falls back to its hint,
            // so an empty remark with a non-empty hint still counts as valid.
            if(etSendPointRemark.getVisibility() == View.VISIBLE) {
                String newText = etSendPointRemark.getText().toString();
                if(newText.length()==0)
                    newText = etSendPointRemark.getHint().toString();

                // The point watcher sets the send button from the amount only; this one needs both.
                btSendPoint.setEnabled(isValidRemarkFormat(newText) && isValidPointFormat(etSendPoint.getText().toString()));
            }
        }
    });

        // Enables the send button from the amount alone, e.g. "15" enables it while "", "0" or
        // "abc" disable it.
        etSendPoint.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            btSendPoint.setEnabled(isValidPointFormat(etSendPoint.getText().toString()));
        }
    });

        // Any edit of the use amount rechecks it against the current balance.
        etUsePoint.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            checkUsePointAble();
        }
    });
        btUsePoint.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String product_id, product_name;
            // Picks the use product the same way as the send side: wheel position, then the single
            // product, then an empty id with the label text as name.
            if(mUsePointWheelAdapter.getItemsCount() > 1) {
                int index = swUsePoint.getCurrentItem();
                product_id = mUsePointWheelAdapter.getId(index);
                product_name = mUsePointWheelAdapter.getName(index);
            } else if(mUseIds.length == 1) {
                product_id = mUseIds[0];
                product_name = mUseNames[0];
            } else {
                product_id = "";
                product_name = tvUsePoint.getText().toString();
            }

            String point = etUsePoint.getText().toString();
            int amount = Integer.valueOf(point);
        }
    });

        // The amounts prefilled by setDefaultPointLayout were set before these watchers existed,
        // so no watcher fired for them; this call gives the use button its starting state.
        checkUsePointAble();
    }

    /**
     * Public entry that re-runs the use-button check against the balance currently shown in
     * CustomerActivity.tvPoint.
     */
    public void checkUpdateCurrentPoint() {
        checkUsePointAble();
    }

    /**
     * Enables the use button only when the typed amount is valid and not above the displayed
     * balance. The button is disabled when there is no activity or no balance view.
     */
    private void checkUsePointAble() {
        if(mActivity != null) {
            if(((CustomerActivity)mActivity).tvPoint != null) {
                // Starts at Integer.MAX_VALUE so an empty or unparsable entry can never be within
                // the balance.
                int pointToUse = Integer.MAX_VALUE;
                if(etUsePoint != null) {
                    String strPointToUse = etUsePoint.getText().toString();
                    if(strPointToUse.length() > 0) {
                        try {
                            pointToUse = Integer.valueOf(strPointToUse);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }

                String currentPointText = ((CustomerActivity) mActivity).tvPoint.getText().toString();
                int currentPoint = 0;
                try {
                    // Strips thousands separators, e.g. "1,250" becomes 1250. An unparsable
                    // balance stays 0, so any positive amount is then too large.
                    currentPointText = currentPointText.replaceAll(",", "");
                    currentPoint = Integer.valueOf(currentPointText);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                if(btUsePoint != null) {
                    // E.g. entry "300" with balance "1,250": 300 <= 1250 and the format is valid,
                    // so the button is enabled. Entry "0" passes the comparison but fails
                    // isValidPointFormat.
                    boolean canUse = (pointToUse <= currentPoint) && isValidPointFormat(etUsePoint.getText().toString());
                    btUsePoint.setEnabled(canUse);
                }
            } else {
                btUsePoint.setEnabled(false);
            }
        } else {
            btUsePoint.setEnabled(false);
        }
    }

    /**
     * Stores the last remark and amount under this card's keys; setDefaultPointLayout restores
     * them when the card has no send products.
     */
    public void saveSentPoint(String remark, int point) {
        if(isHasPointApp) {
            String pointValue = String.valueOf(point);
            PrefUtils.saveString(mActivity, KEY_SEND_REMARK, remark);
            PrefUtils.saveString(mActivity, KEY_SEND_POINT, pointValue);
        }
    }

    /**
     * Rebuilds the tabs declared in the layout. The i-th indicator TextView in the TabWidget is
     * paired with the i-th child of the tab content FrameLayout. The TextView tag becomes the tab
     * tag, so it must be a String or the cast throws.
     */
    public void initPointTab() {
        if(isHasPointApp) {
            thPoint.setup();
            TabWidget tw = thPoint.getTabWidget();
            FrameLayout tc = thPoint.getTabContentView();
            int nbTabs = tw.getTabCount();
            TextView[] tv = new TextView[nbTabs];
            // The indicator views are captured before removeAllViews, which would otherwise detach
            // them and lose their text and background.
            for (int i = 0; i < tw.getTabCount(); i++) {
                tv[i] = (TextView) tw.getChildTabViewAt(i);
            }
            tw.removeAllViews();
            // Every content child is hidden up front; TabHost then shows the content of the
            // selected tab.
            for (int i = 0; i < tc.getChildCount(); i++) {
                View v = tc.getChildAt(i);
                v.setVisibility(View.GONE);
            }



            for (int i = 0; i < nbTabs; i++) {
                final TextView currentTv = tv[i];
                final View currentV = tc.getChildAt(i);

                TabHost.TabSpec ts = thPoint.newTabSpec((String) currentTv.getTag());

                // The factory returns the layout's existing content view instead of creating a new
                // one, keeping the fields found in initView connected to what is shown.
                ts.setContent(new TabHost.TabContentFactory() {
                    @Override
                    public View createTabContent(String tag) {
                        return currentV;
                    }
                });
                // Keeps the layout's indicator background when one was set, otherwise shows text
                // only.
                if(currentTv.getBackground() == null) {
                    ts.setIndicator(currentTv.getText());
                } else {
                    ts.setIndicator(currentTv.getText(), currentTv.getBackground());
                }

                Log.d("mymy", ts.getTag());
                Log.d("mymy", AccountHelper.getPermission(getActivity()));


                // Accounts whose permission is "S" get no use tab, so only the send tab is added.
                if (ts.getTag().contentEquals("tb_use_point") && AccountHelper.getPermission(getActivity()).contentEquals("S")) {
                    // Pass!
                } else {
                    thPoint.addTab(ts);
                    View mView = thPoint.getTabWidget().getChildAt(i);
                    mView.setBackgroundResource(R.drawable.tab_indicator_ab_apptheme);
                }
            }

            // Index 0 is the send tab and index 1 is the use tab. The use tab view is null when it
            // was skipped above, hence the check.
            View mSendPointTapView = thPoint.getTabWidget().getChildAt(0);
            View mUsePointTapView = thPoint.getTabWidget().getChildAt(1);

            mSendPointTapView.setBackgroundResource(R.drawable.bg_tab_send_point);
            if (mUsePointTapView != null) {
                    mUsePointTapView.setBackgroundResource(R.drawable.bg_tab_use_point);
            }

            // Sets the title of every remaining tab to white 20sp text.
            for (int i = 0; i < thPoint.getTabWidget().getChildCount(); i++) {
                TextView textView = (TextView) thPoint.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                textView.setTextColor(Color.parseColor("#FFFFFF"));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            }
        }
    }

    /**
     * Only toggles enabled state; the text stays as it is.
     */
    private void setEditable(EditText et , boolean enable) {
        et.setEnabled(enable);
    }

    /**
     * Builds both adapters from the parallel arrays. Wheels are wired only when there is more than
     * one item, and the visibility set here is replaced by setDefaultPointLayout at the end.
     */
    private void initSpinnerWheel() {
        PointWheelAdapter.PointItem[] pointItem = PointWheelAdapter.generatePointUseItems(mAddIds, mAddNames, mAddPoints, mAddEditables, mAddFormula, mAddUnit);
        mSendPointWheelAdapter = new PointWheelAdapter(mActivity);
        if(pointItem.length>0) {
            mSendPointWheelAdapter.setPointItem(pointItem);
            if (pointItem.length > 1) {
                swSendPoint.setViewAdapter(mSendPointWheelAdapter);

                swSendPoint.setInterpolator(new AnticipateOvershootInterpolator());
                swSendPoint.setCyclic(false);

                swSendPoint.setVisibility(View.VISIBLE);
                tvSendPoint.setVisibility(View.GONE);

                swSendPoint.addChangingListener(new OnWheelChangedListener() {
                    @Override
                    public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                        // Formula products keep the typed amount and make it editable. Other
                        // products overwrite the amount with the product's fixed point and take
                        // editability from the adapter; setSelection puts the cursor at the end.
                        if(mAddFormula[newValue]) {
                            setEditable(etSendPoint,true);
                            etSendPoint.setSelectAllOnFocus(true);
                            etSendPoint.setSelection(etSendPoint.getText().length());
                        } else {
                            etSendPoint.setText(String.valueOf(mSendPointWheelAdapter.getPoint(newValue)));
                            boolean isEditable = mSendPointWheelAdapter.isEditable(newValue);
                            setEditable(etSendPoint, isEditable);
                            if (isEditable) {
                                etSendPoint.setSelectAllOnFocus(true);
                                etSendPoint.setSelection(etSendPoint.getText().length());
                            }
                        }
                    }
                });
            }
        }

        // Use products carry no formula or unit data, so null is passed for both.
        pointItem = PointWheelAdapter.generatePointUseItems(mUseIds, mUseNames, mUsePoints, mUseEditables, null, null);
        mUsePointWheelAdapter = new PointWheelAdapter(mActivity);
        if(pointItem.length>0) {
            mUsePointWheelAdapter.setPointItem(pointItem);
            if (pointItem.length > 1) {
                swUsePoint.setViewAdapter(mUsePointWheelAdapter);
                swUsePoint.setInterpolator(new AnticipateOvershootInterpolator());
                swUsePoint.setCyclic(false);

                swUsePoint.setVisibility(View.VISIBLE);
                tvUsePoint.setVisibility(View.GONE);

                swUsePoint.addChangingListener(new OnWheelChangedListener() {
                    @Override
                    public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                        etUsePoint.setText(String.valueOf(mUsePointWheelAdapter.getPoint(newValue)));
                        boolean isEditable = mUsePointWheelAdapter.isEditable(newValue);
                        setEditable(etUsePoint, isEditable);
                        if (isEditable) {
                            etUsePoint.setSelectAllOnFocus(true);
                            etUsePoint.setSelection(etUsePoint.getText().length());
                        }
                    }
                });
            }
        }
        setDefaultPointLayout();
    }

    /**
     * Resets both tabs to match the number of products: 0, 1 or several.
     */
    public void setDefaultPointLayout() {
        if(isHasPointApp) {
            //send point
            swSendPoint.setVisibility(View.GONE);
            tvSendPoint.setVisibility(View.GONE);
            etSendPointRemark.setVisibility(View.VISIBLE);
            tvSendPointRemarkLabel.setVisibility(View.GONE);

            // 0 products hides the whole tab host and restores the last saved remark and amount. 1
            // product shows its name in a label. More than one shows the wheel and takes the
            // amount from its current item.
            int spTabCount = mSendPointWheelAdapter.getItemsCount();
            switch (spTabCount) {
                case 0:
                    thPoint.setVisibility(View.GONE);
                    etSendPointRemark.setVisibility(View.VISIBLE);
                    tvSendPointRemarkLabel.setVisibility(View.VISIBLE);

                    String defaultRemark = getResources().getString(R.string.default_send_point_remark);
                    // Falls back to the default remark string when this card has no saved remark,
                    // and to an empty amount when none was saved.
                    String lsRemark = PrefUtils.loadString(mActivity, KEY_SEND_REMARK, defaultRemark);
                    String lsPoint = PrefUtils.loadString(mActivity, KEY_SEND_POINT, "");
                    etSendPointRemark.setText(lsRemark);
                    etSendPoint.setText(lsPoint);
                    // Set directly because the send watchers are not attached yet when this runs
                    // from onCreateView.
                    btSendPoint.setEnabled(isValidRemarkFormat(lsRemark) && isValidPointFormat(lsPoint));
                    break;
                case 1:
                    tvSendPoint.setVisibility(View.VISIBLE);
                    tvSendPoint.setText(mSendPointWheelAdapter.getName(0));
                    etSendPoint.setText(String.valueOf(mSendPointWheelAdapter.getPoint(0)));
                    setEditable(etSendPoint, mSendPointWheelAdapter.isEditable(0));
                    break;
                default:
                    swSendPoint.setVisibility(View.VISIBLE);
                    int index = swSendPoint.getCurrentItem();
                    etSendPoint.setText(String.valueOf(mSendPointWheelAdapter.getPoint(index)));
                    setEditable(etSendPoint, mSendPointWheelAdapter.isEditable(index));
                    break;
            }

            //use point
            tvUsePoint.setVisibility(View.GONE);
            swUsePoint.setVisibility(View.GONE);

            // With no use products, the label shows its layout text and both the amount field and
            // the use button are disabled.
            int upTabCount = mUsePointWheelAdapter.getItemsCount();
            switch (upTabCount) {
                case 0:
                    tvUsePoint.setVisibility(View.VISIBLE);
                    setEditable(etUsePoint, false);
                    btUsePoint.setEnabled(false);
                    break;
                case 1:
                    tvUsePoint.setVisibility(View.VISIBLE);
                    tvUsePoint.setText(mUsePointWheelAdapter.getName(0));
                    etUsePoint.setText(String.valueOf(mUsePointWheelAdapter.getPoint(0)));
                    setEditable(etUsePoint, mUsePointWheelAdapter.isEditable(0));
                    break;
                default:
                    swUsePoint.setVisibility(View.VISIBLE);
                    int index = swUsePoint.getCurrentItem();
                    etUsePoint.setText(String.valueOf(mUsePointWheelAdapter.getPoint(index)));
                    setEditable(etUsePoint, mUsePointWheelAdapter.isEditable(index));
                    break;
            }
        }
    }

    /**
     * A remark is valid when it is non-empty; whitespace-only text passes.
     */
    private boolean isValidRemarkFormat(String strRemark) {
        return (strRemark.length() != 0);
    }

    /**
     * Valid only when the text parses to an int greater than 0. "abc", "-5" or a value beyond int
     * range throws, leaving point at 0, so each returns false.
     */
    private boolean isValidPointFormat(String strPoint) {
        if(strPoint.length() == 0)
            return false;

        int point = 0;
        try{
            point = Integer.parseInt(strPoint);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (point > 0);
    }

    /**
     * Skipped when the fragment is detached or has no point views. Clearing fires the amount
     * watchers, which disable both buttons.
     */
    public void clearInput() {
        if(isAdded() && isHasPointApp) {
            etSendPoint.setText("");
            etUsePoint.setText("");
        }
    }

    /**
     * Hides the soft keyboard for all three input fields, whichever has focus.
     */
    public void hideKeyboard() {
        if(isHasPointApp) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etSendPoint.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(etUsePoint.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(etSendPointRemark.getWindowToken(), 0);
        }
    }

    /**
     * Shows or hides the tab host. Without a point app, thPoint is only non-null if initView ran,
     * hence the null check.
     */
    public void setEnabled(boolean enabled) {
        if(isAdded()) {
            if(isHasPointApp) {
                if(enabled) {
                    thPoint.setVisibility(View.VISIBLE);
                } else {
                    thPoint.setVisibility(View.GONE);
                }
            } else {
                if(thPoint!=null)
                    thPoint.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True while a finger is down on either wheel.
     */
    public boolean isTouch() {
        return isSendPointTouch || isUsePointTouch;
    }

    /**
     * Always reports that the child can scroll up.
     */
    @Override
    public boolean canChildScrollUp() {
        return true;
    }
}
