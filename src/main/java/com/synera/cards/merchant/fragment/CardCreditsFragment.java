/*
 * Generates credit QR codes for a card and prints them as receipts on a Bluetooth printer. The
 * submit button sends the typed amount and the credit selected in the spinner to CreditsGenTask.
 * On a 200 response the returned string is shown as text and as a QR image, and the print button
 * is enabled. Printing goes through a lazily created BluetoothPrintDriver. When Bluetooth is off
 * or no printer is connected, the flags isForPrint and isPrint carry the pending print through the
 * enable request, the device picker and the connection, and mHandler prints QRString once the
 * driver reports a device name. The receipt mixes driver commands with text rendered to bitmaps
 * and sent as raster blocks.
 */
package com.synera.cards.merchant.fragment;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.RT_Printer.BluetoothPrinter.BLUETOOTH.BluetoothPrintDriver;
import com.synera.cards.merchant.R;
import com.synera.cards.merchant.activity.PrinterDeviceListActivity;
import com.synera.cards.merchant.adapter.CreditsAdapter;
import com.synera.cards.merchant.helper.AccountHelper;
import com.synera.cards.merchant.helper.CardHelper;
import com.synera.cards.merchant.model.Credit;
import com.synera.cards.merchant.task.CreditsGenTask;
import com.synera.cards.merchant.task.MyAsyncTask;
import com.synera.cards.merchant.util.QrCodeUtils;
import com.synera.cards.merchant.util.Utils;
import com.mocoo.hang.rtprinter.driver.BitmapConvertUtil;
import com.mocoo.hang.rtprinter.driver.HsBluetoothPrintDriver;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CardCreditsFragment extends Fragment implements View.OnClickListener {
    // the fragment initialization parameters
    private static final String ARG_CARDID = "cardid";
    private static final String ARG_CARDNAME = "cardname";
    private static final String TAG = "mymy";
    // Message types sent from the BluetoothPrintDriver Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    // Key names received from the BluetoothPrintDriver Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 100;
    private static final int REQUEST_ENABLE_BT = 200;
    private ProgressDialog mProgress;
    private Context mContext;
    private int cardid;
    private String mConnectedDeviceName = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothPrintDriver mChatService = null;
    /**
     * True while a print waits for a printer connection; the MESSAGE_DEVICE_NAME branch prints and
     * clears it.
     */
    private boolean isPrint = false;
    /**
     * Last code from a successful generation and the string print sends; it stays empty until
     * then, but the print button is also disabled until then.
     */
    private String QRString = "";
    private String pointString = "";
    /**
     * Set when the print button had to ask for Bluetooth, so onActivityResult carries on with the
     * print flow after the user answers.
     */
    boolean isForPrint = false;
    private String CardName;
    /**
     * A Handler created without a Looper binds to the creating thread's looper, so driver events
     * are handled on that thread; setupChat hands this handler to the driver.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:

                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case BluetoothPrintDriver.STATE_CONNECTING:
                            break;
                        case BluetoothPrintDriver.STATE_LISTEN:
                        case BluetoothPrintDriver.STATE_NONE:
                            break;
                    }
                    break;

                case MESSAGE_WRITE:

                    break;
                case MESSAGE_READ:
                    // Needs at least three bytes: the first two are read as a voltage value and
                    // the third as a flag byte tested bit by bit.
                    byte[] readBuf = (byte[]) msg.obj;
                    Log.i(TAG, "readBuf[0]:" + readBuf[0] + "  readBuf[1]:" + readBuf[1]  + "  readBuf[2]:" + readBuf[2] );

                    if (readBuf[2] != 0x00) {

                        boolean label = (readBuf[2] & 2) > 0;
                        boolean cash = (readBuf[2] & 4) > 0;
                        boolean buzzer = (readBuf[2] & 8) > 0;
                        boolean pulse = (readBuf[2] & 0x40) > 0;
                    }

                    // Worked example: bytes 0x00 and 0x7B give 0*256+123 = 123, and dividing by
                    // 10.0 logs 12.3.
                    Log.i(TAG, "Voltage: " + (float) ((readBuf[0] * 256 + readBuf[1]) / 10.0));
                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    Toast.makeText(getContext(), "Connected to "
                            + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    // Completes a print that onClick or onActivityResult deferred until a printer
                    // connected; clearing the flag stops later reconnections from printing again.
                    if (isPrint) {
                        print(QRString);
                        isPrint = false;
                    }
                    break;
                case MESSAGE_TOAST:
                    Toast.makeText(getContext(), msg.getData().getString(TOAST),
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    EditText amountInput;
    ImageView qrImage;
    TextView qrCode;
    private CreditsAdapter adapter;
    CreditsGenTask mPointGenTask;
    Button print;
    View qrblock;
    Spinner spinner;

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "++ ON START ++");
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.e(TAG, "+ ON RESUME +");

        // Restarts the driver only if a print has already created it and it is idle; before the
        // first print nothing is started here.
        if (mChatService != null) {
            if (mChatService.getState() == BluetoothPrintDriver.STATE_NONE) {
                // Start the Bluetooth chat services
                mChatService.start();
            }
        }
    }

    public CardCreditsFragment() {
        // Required empty public constructor
    }
    /**
     * The card name in the arguments heads the receipt until setCardname gives a newer one, and
     * comes back when the system recreates the fragment.
     */
    public static CardCreditsFragment newInstance(int cardid, String cardname) {
        CardCreditsFragment fragment = new CardCreditsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CARDID, cardid);
        args.putString(ARG_CARDNAME, cardname);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCardname(String carname){
        CardName = carname;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the card name is read here; the card id is read from the same arguments in
        // onCreateView.
        if (getArguments() != null) CardName = getArguments().getString(ARG_CARDNAME);
    }

    public void onAttach(Context context) {
        this.mContext = context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final long before = System.currentTimeMillis();
        View view = inflater.inflate(R.layout.fragment_card_credits, container, false);
        View button = view.findViewById(R.id.button2);
        button.setOnClickListener(this);
        amountInput = (EditText) view.findViewById(R.id.editText);
        qrImage = (ImageView) view.findViewById(R.id.qr);
        qrCode = (TextView) view.findViewById(R.id.qr_code);
        qrblock = (View) view.findViewById(R.id.print_block);
        if (getArguments() != null) {
            cardid = getArguments().getInt(ARG_CARDID);
        }
        // Loads the credit choices for the card id from the arguments; without arguments cardid
        // stays 0.
        adapter = new CreditsAdapter(mContext, CardHelper.getCreditList(cardid, mContext));
        spinner = (Spinner) view.findViewById(R.id.credit_list);
        spinner.setAdapter(adapter);
        qrblock.setDrawingCacheEnabled(true);
        qrblock.buildDrawingCache();

        print = (Button) view.findViewById(R.id.print);
        // Disabled until onPostExecute receives a code, and disabled again by print(), so each
        // generated code prints once unless a new one is generated.
        print.setEnabled(false);
        print.setOnClickListener(this);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Runs before every draw and sets the height to the measured width to keep the QR image
        // square, e.g. width 600 gives height 600; returning true lets the draw go ahead.
        qrImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                qrImage.getLayoutParams().height = qrImage.getMeasuredWidth();
                return true;
            }
        });
        final long after = System.currentTimeMillis();
        Log.d("mymy oncreateview", String.valueOf(after - before));
        return view;
    }

    private void showProgressBar() {
        mProgress = ProgressDialog.show(getContext(), null, getResources().getString(R.string.loading), true);
    }

    private void hideProgressBar() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    /**
     * Sends the generation request only for a non-empty amount; otherwise no task is created and
     * focus returns to the amount field.
     */
    private void requestSubmitPost() {
        String amount = amountInput.getText().toString();
        if (amount.length() > 0) {
            // Of the callbacks, only onPreExecute and onPostExecute act: the progress dialog opens
            // before the request and closes after any response code.
            mPointGenTask = new CreditsGenTask(getContext(), new MyAsyncTask.TaskCallbacks() {
                @Override
                public void onAttatchAgain() {

                }

                @Override
                public void onPreExecute() {
                    showProgressBar();
                }

                @Override
                public void onCancelled() {

                }

                @Override
                public void onProgressUpdate(Bundle b) {

                }

                @Override
                public void onPostExecute(Bundle b) {
                    int responsecode = b.getInt("code");
                    // Only code 200 updates the view and enables printing; any other code leaves
                    // the earlier code and QRString in place and just hides the dialog.
                    if (responsecode == 200) {
                        String data = b.getString("data");
                        qrCode.setText(data);
                        QrCodeUtils.getQrCodeToImageView(data, qrImage);
                        print.setEnabled(true);
                        QRString = data;
                    }
                    hideProgressBar();
                }

                @Override
                public void onAllFinished() {

                }
            });

            Bundle param = new Bundle();
            param.putString("uuid", AccountHelper.getUUID(getContext()));
            param.putString("token", AccountHelper.getToken(getContext()));
            param.putInt("card_id", cardid);
            // Both the credit id and the remark come from the Credit currently selected in the
            // spinner.
            param.putString("cdid", ((Credit) adapter.getItem(spinner.getSelectedItemPosition())).cdid);
            param.putString("remark", ((Credit) adapter.getItem(spinner.getSelectedItemPosition())).credit_name);
            param.putString("amount", amount);
            pointString = amount;
            mPointGenTask.execute(param);
        } else {
            amountInput.requestFocus();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button2:
                // Hides the soft keyboard opened by the amount field before the request starts.
                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                requestSubmitPost();
                break;
            case R.id.print:
                // On a device without a Bluetooth adapter, the print button does nothing.
                if (mBluetoothAdapter != null) {
                    // If BT is not on, request that it be enabled.
                    // setupChat() will then be called during onActivityResult
                    if (!mBluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                        // After this flag is set, onActivityResult resumes printing once the
                        // enable dialog returns, whether or not the user accepted.
                        isForPrint = true;
                        // Otherwise, setup the session
                    } else {

                        if (mChatService == null) {
                            setupChat();
                        }
                        // Only if the state is STATE_NONE, do we know that we haven't started already
                        if (mChatService != null) {
                            if (mChatService.getState() == BluetoothPrintDriver.STATE_NONE) {
                                // Start the Bluetooth chat services
                                mChatService.start();
                            }
                        }

                        // With no printer connected, the print is deferred: isPrint is set and the
                        // device picker opens, and the print runs only when mHandler gets
                        // MESSAGE_DEVICE_NAME.
                        if (BluetoothPrintDriver.IsNoConnection()) {
                            isPrint = true;
                            Intent serverIntent = new Intent(getActivity(), PrinterDeviceListActivity.class);
                            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                        } else {
                            print(QRString);
                        }
                    }
                }

                break;
        }
    }


    private Bitmap BitmapFromView(View v) {
        qrblock.buildDrawingCache();
        Bitmap bitmap = qrblock.getDrawingCache();
        Log.d("mymy measure", v.getWidth() + "," + v.getMeasuredHeight());
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);
        String s = MediaStore.Images.Media.insertImage(getContext().getContentResolver(), bitmap, "yoyo", "testtest");
        if (s != null)
            createNotification("testtest", "yoyo", s);
        return bitmap;
    }

    private void createNotification(String aMessage, String aTitle, String URI) {
        Bitmap bmp = null;
        try {
            bmp = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), Uri.parse(URI));
        } catch (IOException e) {
            e.printStackTrace();
        }
        final int NOTIFY_ID = 100; // ID of notification
        PendingIntent pendingIntent;
        NotificationCompat.Builder builder;
        NotificationManager notifManager = null;

        Intent notificationIntent = new Intent();
        notificationIntent.setAction(Intent.ACTION_VIEW);
        notificationIntent.setDataAndType(Uri.parse(URI), "image/*");

        pendingIntent = PendingIntent.getActivity(getContext(), 0, notificationIntent, 0);
        builder = new NotificationCompat.Builder(getContext());
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setColor(getResources().getColor(R.color.bar_red));
        builder.setContentTitle(aMessage);
        builder.setContentText(aTitle);
        builder.setTicker("Used Point Success");
        builder.setLargeIcon(bmp).
        setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp));

        builder.setContentIntent(pendingIntent);
        notifManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = builder.build();
        notifManager.notify(NOTIFY_ID, notification);
    }

    private void setupChat() {

        // Created once and reused; the driver reports state, reads, device name and toasts through
        // mHandler.
        mChatService = new BluetoothPrintDriver(getContext(), mHandler);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // When DeviceListActivity returns with a device to connect
        if (requestCode == REQUEST_CONNECT_DEVICE) {
            if (resultCode == Activity.RESULT_OK) {
                // Get the device MAC address
                String address = data.getExtras().getString(PrinterDeviceListActivity.EXTRA_DEVICE_ADDRESS);
                // Get the BluetoothDevice object
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                // Attempt to connect to the device; with Bluetooth declined there is no driver yet
                if (mChatService == null) setupChat();
                mChatService.connect(device);
            }
            // When the request to enable Bluetooth returns
        } else if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so set up a chat session
                setupChat();
            } else {
                // User did not enable Bluetooth or an error occurred
                Log.d(TAG, "BT not enabled");
            }
            // Runs for any enable result, following onClick's path; if Bluetooth was declined,
            // mChatService may still be null, and the connect branch above then creates it.
            if (isForPrint) {
                if (mChatService != null) {
                    if (mChatService.getState() == BluetoothPrintDriver.STATE_NONE) {
                        // Start the Bluetooth chat services
                        mChatService.start();
                    }
                }
                if (BluetoothPrintDriver.IsNoConnection()) {
                    isPrint = true;
                    Intent serverIntent = new Intent(getActivity(), PrinterDeviceListActivity.class);
                    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                } else {
                    print(QRString);
                }
                // Cleared so each enable request resumes at most one print.
                isForPrint = false;
            }
        }
    }


    public Bitmap BITMAP_RESIZER(Bitmap bitmap, int newWidth, int newHeight) {
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        float ratioX = newWidth / (float) bitmap.getWidth();
        float ratioY = newHeight / (float) bitmap.getHeight();
        float middleX = newWidth / 2.0f;
        float middleY = newHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2, middleY - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaledBitmap;
    }

    private void printText(String s, int size, boolean isBold) {
        // scale is always 1, so printYo uses the 640-wide setting for all text; size sets the text
        // size for Utils.BitmapFromText.
        int scale = 1;
        printYo(Utils.BitmapFromText(getContext(), s, size), scale);
        // LF then CR after each text image moves the paper past it.
        BluetoothPrintDriver.LF();
        BluetoothPrintDriver.CR();
    }

    // Sends the bitmap to the printer as raster image blocks of 30 rows each
    private void printYo(Bitmap bitmap, int scale) {
        // scale 0 selects 384, any other value 640; the bitmap is passed to
        // decodeSampledBitmapFromBitmap with that width and a 4000 height bound before it is
        // split.
        int perWidth;
        if (scale == 0) {
            perWidth = 384;
        } else {
            perWidth = 640;
        }

        bitmap = BitmapConvertUtil.decodeSampledBitmapFromBitmap(bitmap, perWidth, 4000);
        int h = 30;

        // Row width in bytes, rounded up to whole bytes and split into low and high bytes: width
        // 640 gives 80, so gl 80 and gh 0; width 2100 gives 263, so gl 7 and gh 1.
        byte gl = (byte) ((((bitmap.getWidth() + 7) / 8) % 256));
        byte gh = (byte) ((((bitmap.getWidth() + 7) / 8) / 256));

        // Rounded-up division into 30-row blocks: a height of 100 gives (100+29)/30 = 4 blocks.
        int nLines = (bitmap.getHeight() + h - 1) / h;
        int LineByteLen = (bitmap.getWidth() + 7) / 8;

        byte[] yo = BitmapConvertUtil.convert(bitmap);

        for (int i = 0; i < nLines; i++) {
            if (i != nLines - 1) {
                // GS v 0 raster header with mode 0, width in bytes as gl/gh and height as 30 rows
                // low byte with a zero high byte; the rows and a line feed follow.
                byte[] tempByte = new byte[]{0x1d, 'v', '0', 0x00, gl, gh, (byte) h, 0x00};
                BluetoothPrintDriver.BT_Write(tempByte);

                // Block i covers rows i*30 to i*30+29, taking LineByteLen bytes per row on the
                // assumption that convert packs rows that way.
                BluetoothPrintDriver.BT_Write(java.util.Arrays.copyOfRange(yo, i * LineByteLen * h, LineByteLen * h * (i + 1)));
                tempByte = new byte[]{(byte) 0x0a};
                BluetoothPrintDriver.BT_Write(tempByte);
            } else {
                // (height-1)%30+1 gives the rows left, from 1 to 30: height 100 gives 99%30+1 =
                // 10, and height 90 gives 30 rather than 0.
                byte[] tempByte = new byte[]{0x1d, 'v', '0', 0x00, gl, gh, (byte) ((bitmap.getHeight() - 1) % h + 1), 0x00};
                BluetoothPrintDriver.BT_Write(tempByte);
                // The last slice runs to the end of the array, so it takes whatever rows remain.
                BluetoothPrintDriver.BT_Write(java.util.Arrays.copyOfRange(yo, i * LineByteLen * h, yo.length));
                tempByte = new byte[]{(byte) 0x0a};
                BluetoothPrintDriver.BT_Write(tempByte);

            }
        }
    }

    private void print(String qrstring) {
        // Disabled so one generated code prints once; onPostExecute re-enables the button on the
        // next 200 response.
        print.setEnabled(false);
        BluetoothPrintDriver.Begin();
        Log.d(TAG, "print: " + CardName);
        BluetoothPrintDriver.SetDefaultLineSpacing();                                                  //Set Line Spacing
        BluetoothPrintDriver.SetFontEnlarge((byte) 0x00);                                 //Set The text size position
        // The code is drawn as a 100x100 QR bitmap and stretched to 300x100, tripling its width
        // and keeping its height, before Utils.getReadBitMapBytes turns it into raster bytes
        // below.
        Bitmap cray = QrCodeUtils.generateBitmapQrCode(qrstring, 100, 100);
        BluetoothPrintDriver.SetCharacterPrintMode((byte) 0x00);                            //Set the character print attributes
        Bitmap b = Bitmap.createScaledBitmap(cray, 300, 100, false);
        HsBluetoothPrintDriver.getInstance();
        BluetoothPrintDriver.SetAlignMode((byte) 0x01);                              //Set the text position
        BluetoothPrintDriver.SetFontEnlarge((byte) 0x00);
        BluetoothPrintDriver.SetCharacterPrintMode((byte) 0x00);
        BluetoothPrintDriver.SetDefaultLineSpacing();
        BluetoothPrintDriver.SetLineSpacing((byte) 0);
        BluetoothPrintDriver.LF();
        BluetoothPrintDriver.CR();
        // The heading is CardName, taken from the arguments or a later setCardname, rendered at
        // size 16; the two fixed lines below use size 10 and the code text size 8.
        printText(CardName, 16, false);
        // Dividers and the timestamp go straight to the printer as strings, while all other text
        // is printed as bitmaps through printText.
        BluetoothPrintDriver.printString("=========================");
        BluetoothPrintDriver.LF();
        BluetoothPrintDriver.CR();

        printText("แลกของรางวัล", 10, false);
        printText("เพียงสแกน QR ใน App ของเรา", 10, false);
        BluetoothPrintDriver.LF();
        BluetoothPrintDriver.CR();
        BluetoothPrintDriver.printString("-------------------------");
        byte rasterBytes[] = Utils.getReadBitMapBytes(b);
        // The QR raster goes straight to the driver and is not split into blocks by printYo.
        BluetoothPrintDriver.BT_Write(rasterBytes, rasterBytes.length);
        printText(qrstring, 8, false);
        BluetoothPrintDriver.LF();
        BluetoothPrintDriver.CR();
        // Stamps the local time of printing as day-month-year with a 24-hour clock.
        Calendar cal = Calendar.getInstance();
        //date and time
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        BluetoothPrintDriver.printString(sdf.format(cal.getTime()));
        BluetoothPrintDriver.LF();
        BluetoothPrintDriver.CR();

        // The closing divider is followed by several blank line feeds before FeedAndCutPaper.
        BluetoothPrintDriver.printString("-------------------------");
        BluetoothPrintDriver.LF();
        BluetoothPrintDriver.CR();
        BluetoothPrintDriver.LF();
        BluetoothPrintDriver.CR();
        BluetoothPrintDriver.LF();
        BluetoothPrintDriver.CR();
        BluetoothPrintDriver.LF();
        BluetoothPrintDriver.CR();
        BluetoothPrintDriver.LF();
        BluetoothPrintDriver.FeedAndCutPaper((byte) 0x42);
    }

}
