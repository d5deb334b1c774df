/*
 * Turns an amount typed by a merchant into a point code from the server, shows it as grouped text
 * and a QR image, and prints it as a receipt on a Bluetooth printer. The submit button runs
 * requestSubmitPost, whose task callback stores QRString, shows the code and enables the print
 * button. The print button, onActivityResult and the handler's device-name message form one chain:
 * turn Bluetooth on if needed, pick a printer if none is connected, connect, then print. The flags
 * isForPrint and isPrint carry the wish to print across the activity results and the connection
 * message, so print runs once the link is up.
 */
package com.synera.cards.merchant.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.RT_Printer.BluetoothPrinter.BLUETOOTH.BluetoothPrintDriver;
import com.synera.cards.merchant.R;
import com.synera.cards.merchant.activity.PrinterDeviceListActivity;
import com.synera.cards.merchant.helper.AccountHelper;
import com.synera.cards.merchant.task.MyAsyncTask;
import com.synera.cards.merchant.task.PointGenTask;
import com.synera.cards.merchant.util.QrCodeUtils;
import com.synera.cards.merchant.util.Utils;
import com.mocoo.hang.rtprinter.driver.BitmapConvertUtil;
import com.mocoo.hang.rtprinter.driver.HsBluetoothPrintDriver;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public class CardPointsFragment extends Fragment implements View.OnClickListener {
    /**
     * Set from the DEVICE_NAME extra of a MESSAGE_DEVICE_NAME message and used only in the
     * "Connected to" toast.
     */
    private String mConnectedDeviceName = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Stays null until setupChat runs, which happens on the print path or when Bluetooth is
     * switched on from here; every use first checks for null or creates it.
     */
    private BluetoothPrintDriver mChatService = null;
    /**
     * The handler compares msg.what against these values; a message with any other value is
     * ignored.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    /**
     * Bundle keys the handler reads from the data of MESSAGE_DEVICE_NAME and MESSAGE_TOAST
     * messages.
     */
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    /**
     * Request codes that onActivityResult uses to tell the device-list result from the
     * Bluetooth-enable result.
     */
    private static final int REQUEST_CONNECT_DEVICE = 100;
    private static final int REQUEST_ENABLE_BT = 200;

    /**
     * Set just before the device list opens; the next MESSAGE_DEVICE_NAME prints QRString and
     * clears it, so a connection made without a pending print prints nothing.
     */
    private boolean isPrint = false;
    /**
     * Holds "TK:" plus the serial of the last successful request; print sends it as the QR content
     * and prints the part after the first colon.
     */
    private String QRString = "";
    /**
     * The amount text as it was when the last request was sent, printed as the points line of the
     * receipt.
     */
    private String pointString = "";
    /**
     * Set when printing had to wait for the Bluetooth-enable screen; the REQUEST_ENABLE_BT result
     * then carries on with the print path and clears it.
     */
    boolean isForPrint = false;

    /**
     * Sent as card_id with every point request; stays 0 when the fragment has no arguments.
     */
    private int cardid;
    private final static String TAG = "mymy";
    PointGenTask mPointGenTask;
    private ProgressDialog mProgress;
    private static final String ARG_CARDID = "cardid";
    private static final String ARG_CARDNAME = "cardname";
    EditText amountInput;
    EditText remarkInput;
    ImageView qrImage;
    TextView qrCode;
    View qrblock;
    Button print;
    private String CardName;

    /**
     * Overrides the name read from the arguments until the next onCreate reads the arguments
     * again.
     */
    public void setCardname(String cardname) {
        this.CardName = cardname;
    }

    public CardPointsFragment() {
    }


    /**
     * The card name in the arguments is what print() reads until setCardname gives a newer one,
     * and comes back when the system recreates the fragment.
     */
    public static CardPointsFragment newInstance(int cid, String cname) {
        CardPointsFragment fragment = new CardPointsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CARDID, cid);
        args.putString(ARG_CARDNAME, cname);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "++ ON START ++");
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.e(TAG, "+ ON RESUME +");
        // Restarts the driver service when it is back in STATE_NONE, e.g. after returning from the
        // Bluetooth enable screen or the device list.
        if (mChatService != null && mChatService.getState() == BluetoothPrintDriver.STATE_NONE) {
            mChatService.start();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs again when the system recreates the fragment, so both values come back from the
        // arguments bundle.
        if (getArguments() != null) {
            cardid = getArguments().getInt(ARG_CARDID);
            CardName = getArguments().getString(ARG_CARDNAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        long StartTime = System.currentTimeMillis();

        View view = inflater.inflate(R.layout.fragment_card_points, container, false);

        view.findViewById(R.id.button2).setOnClickListener(this);
        amountInput = view.findViewById(R.id.editText);
        remarkInput = view.findViewById(R.id.remark);
        qrImage = view.findViewById(R.id.qr);
        qrCode = view.findViewById(R.id.qr_code);
        qrblock = view.findViewById(R.id.print_block);
        // The drawing cache of this block is the bitmap BitmapFromView draws into.
        qrblock.setDrawingCacheEnabled(true);
        qrblock.buildDrawingCache();

        print = (Button) view.findViewById(R.id.print);
        // Stays disabled until a request returns code 200, so print cannot run before QRString
        // holds a code.
        print.setEnabled(false);
        print.setOnClickListener(this);

        // Null on a device without Bluetooth; the print click then does nothing.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        qrImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Makes the QR view as tall as it is wide on every pre-draw pass; returning true
                // lets the draw go ahead.
                qrImage.getLayoutParams().height = qrImage.getMeasuredWidth();
                return true;
            }
        });

        long EndTime = System.currentTimeMillis();
        Log.d(TAG + " oncreateview", String.valueOf(EndTime - StartTime));

        return view;
    }

    private void showProgressBar() {
        this.mProgress = ProgressDialog.show(getContext(),
                null, getResources().getString(R.string.loading), true);
    }

    private void hideProgressBar() {
        // Guards against a dialog that was never shown or is already gone.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    private void requestSubmitPost() {
        final String amountvalue = amountInput.getText().toString();
        // An empty amount sends nothing and moves focus back to the amount field; any other text
        // is sent as it is.
        if (amountvalue.length() > 0) {
            mPointGenTask = new PointGenTask(getContext(), new MyAsyncTask.TaskCallbacks() {
                @Override
                public void onPreExecute() {
                    showProgressBar();
                }

                @Override
                public void onAllFinished() {

                }

                @Override
                public void onAttatchAgain() {

                }

                @Override
                public void onCancelled() {

                }

                @Override
                public void onProgressUpdate(Bundle progress) {

                }

                @Override
                public void onPostExecute(Bundle response) {
                    // Any code other than 200 takes the error branch and shows the server's msg
                    // text.
                    if (response.getInt("code") == 200) {
                        String serial = response.getString("serial");
                        StringBuilder builder = new StringBuilder(serial);
                        // Group the serial in blocks of four characters
                        for (int i = 4; i < builder.length(); i += 5) {
                            builder.insert(i, " ");
                        }
                        qrCode.setText(builder.toString());
                        // The QR content carries the "TK:" prefix while the text field shows only
                        // the grouped serial.
                        QrCodeUtils.getQrCodeToImageView("TK:" + serial, qrImage);
                        print.setEnabled(true);
                        QRString = "TK:" + serial;
                    } else {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setMessage(response.getString("msg"));
                        builder.setCancelable(true);
                        builder.setNeutralButton(getResources().getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.show();
                    }
                    // Runs after both branches, so the dialog from onPreExecute is always
                    // dismissed.
                    hideProgressBar();
                }
            });
            Bundle bundle = new Bundle();
            bundle.putString("uuid", AccountHelper.getUUID(getContext()));
            bundle.putString("token", AccountHelper.getToken(getContext()));
            bundle.putInt("card_id", cardid);
            bundle.putString("amount", amountvalue);
            bundle.putString("remark", remarkInput.getText().toString());
            // Recorded before the task runs, so it holds this amount even when the request fails.
            pointString = amountvalue;
            mPointGenTask.execute(bundle);
        } else {
            amountInput.requestFocus();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button2:
                // Hides the keyboard before the request so the progress dialog and result are not
                // covered.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                requestSubmitPost();
                break;
            case R.id.print:
                if (mBluetoothAdapter == null) {
                    break;
                }
                if (!mBluetoothAdapter.isEnabled()) {
                    // isForPrint is set right after; the result arrives later in onActivityResult,
                    // which then resumes the print path.
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                    isForPrint = true;
                }
                else {
                    // Creating the driver here and starting it from STATE_NONE readies it to
                    // connect before the device check below.
                    if (mChatService == null) setupChat();
                    if (mChatService != null)
                        if (mChatService.getState() == BluetoothPrintDriver.STATE_NONE) {
                            mChatService.start();
                        }

                    // When no printer is connected, printing waits for the device list, the
                    // connect and the MESSAGE_DEVICE_NAME that follows.
                    if (BluetoothPrintDriver.IsNoConnection()) {
                        isPrint = true;
                        Intent serverIntent = new Intent(getActivity(), PrinterDeviceListActivity.class);
                        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                    } else {
                        // A link that already exists prints straight away.
                        print(this.QRString);
                    }
                }
                break;
        }
    }

    /**
     * Created while the fragment is constructed, so it runs on that thread's Looper; the driver
     * posts its state, read, name and toast messages here.
     */
    private android.os.Handler mHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CardPointsFragment.MESSAGE_STATE_CHANGE:
                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    break;
                case CardPointsFragment.MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    Log.i(TAG, "readBuf[0]:" + readBuf[0] + "  readBuf[1]:" + readBuf[1] + "  readBuf[2]:" + readBuf[2]);
                    if (readBuf[2] != 0x00) {
                        if ((readBuf[2] & 0x02) != 0) {

                        }
                        if ((readBuf[2] & 0x04) != 0) {
                        }
                        if ((readBuf[2] & 0x08) != 0) {
                        }
                        if ((readBuf[2] & 0x40) != 0) {
                        }
                    }

                    // The first two status bytes form a big-endian count in tenths of a volt, e.g.
                    // 0x00, 0x7B gives 123 and 12.3 V. Java bytes are signed, so a byte of 0x80 or
                    // above makes the value negative. Three bytes must be present for readBuf[2].
                    double number = readBuf[0] * 256 + readBuf[1];
                    float vol = (float) (number / 10);
                    Log.i(TAG, "Voltage: " + vol);
                    break;
                case CardPointsFragment.MESSAGE_DEVICE_NAME:
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    Toast.makeText(getContext(), "Connected to " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    // Only a connection started from the print path prints; the flag is cleared
                    // after the print so later reconnects do not print again.
                    if (isPrint) {
                        print(QRString);
                        isPrint = false;
                    }
                    break;
                case CardPointsFragment.MESSAGE_TOAST:
                    Toast.makeText(getContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    /**
     * Draws v into the drawing-cache bitmap of qrblock, saves that bitmap to the media store and
     * posts a notification for it; the bitmap returned is qrblock's cache bitmap.
     */
    private Bitmap BitmapFromView(View v) {

        qrblock.buildDrawingCache();
        Bitmap b = qrblock.getDrawingCache();
        Log.d(TAG + " measure", v.getWidth() + "," + v.getMeasuredHeight());
        Canvas c = new Canvas(b);
        v.draw(c);
        // insertImage returns the content URI of the saved image, or null when saving fails, in
        // which case no notification is posted.
        String path = MediaStore.Images.Media.insertImage(getContext().getContentResolver(), b, "yoyo", "testtest");
        if (path != null) {
            createNotification("testtest", "yoyo", path);
        }
        return b;
    }

    /**
     * Reads the saved image back by its URI for the large icon and big picture, and opens it in an
     * image viewer when tapped.
     */
    private void createNotification(String tittle, String Message, String uri) {
        Bitmap bit = null;

        try {
            // On failure bit stays null and the notification is built without a picture.
            bit = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), Uri.parse(uri));
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent i = new Intent();
        i.setAction(android.content.Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(uri), "image/*");
        // Request code 0 and no flags, so the pending intent is matched by the view intent itself.
        PendingIntent contentIntent = PendingIntent.getActivity(getContext(), 0, i, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.
                Builder(getContext());
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setColor(getResources().getColor(R.color.bar_red));
        mBuilder.setContentTitle(tittle);
        mBuilder.setContentText(Message);
        mBuilder.setTicker("Used Point Success");
        mBuilder.setLargeIcon(bit).setStyle(new NotificationCompat.BigPictureStyle()
                .bigPicture(bit));
        mBuilder.setContentIntent(contentIntent);

        NotificationManager mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id of 100 makes each new notification replace the one before.
        mNotificationManager.notify(100, mBuilder.build());
    }

    private void setupChat() {
        // Every driver gets mHandler, so all its messages reach the handler above.
        mChatService = new BluetoothPrintDriver(getContext(), mHandler);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes start from the print click, so each result continues the print path.
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                if (resultCode == Activity.RESULT_OK) {
                    // Both routes to the device list create mChatService when Bluetooth was on;
                    // after Bluetooth was declined it is made here.
                    String address = data.getExtras().getString(PrinterDeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    if (mChatService == null) setupChat();
                    mChatService.connect(device);
                }
                break;
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is on only after RESULT_OK, so the driver is created only then.
                    setupChat();
                } else {
                    Log.d(TAG, "BT not enabled");
                }

                // Runs whether or not the user turned Bluetooth on, following the same steps as
                // the print click once Bluetooth is enabled.
                if (isForPrint) {
                    if (mChatService != null)
                        if (mChatService.getState() == BluetoothPrintDriver.STATE_NONE) {
                            mChatService.start();
                        }

                    if (BluetoothPrintDriver.IsNoConnection()) {
                        isPrint = true;
                        Intent serverIntent = new Intent(getActivity(), PrinterDeviceListActivity.class);
                        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                    } else {
                        print(this.QRString);
                    }
                    isForPrint = false;
                }

        }
    }

    /**
     * Scales about the centre: 200x100 to 100x100 gives ratios 0.5 and 1.0 and centre (50,50); the
     * bitmap drawn at (-50,0) has its edges -50 and 150 mapped to 0 and 100, so it fills the
     * target exactly.
     */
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
        // The halves use integer division, so an odd source size puts the image half a pixel off
        // centre.
        canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2, middleY - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        return scaledBitmap;

    }

    private void printText(String text, int size, boolean isEnlarge) {
        // Turns the text into a bitmap through Utils and prints it as raster bands in the 640-dot
        // width mode, then ends the line.
        Bitmap bitmap = Utils.BitmapFromText(getContext(), text, size);
        printYo(bitmap,1);
        BluetoothPrintDriver.LF();
        BluetoothPrintDriver.CR();
    }

    // Sends the bitmap as raster image bands (GS v 0) of 30 rows each
    private void printYo(Bitmap bitmap, int maxWidth) {
        int max_Width = 0, max_Height = 0;
        // A maxWidth of 0 chooses 384 dots and any other value 640; the bitmap is then sampled to
        // fit inside that width and 4000 rows.
        max_Width = maxWidth == 0 ? 384 : 640;
        max_Height = 4000;

        Bitmap mbit = BitmapConvertUtil.decodeSampledBitmapFromBitmap(bitmap, max_Width, max_Height);

        byte temp = 0;
        // temp is the padding that rounds the width up to whole bytes: a width of 385 gives 385 %
        // 8 = 1 and temp = 7.
        if (mbit.getWidth() % 8 != 0) {
            temp = (byte) ((8 - mbit.getWidth() % 8) % 8);
        }

        int m_nbxL = 0, m_nbxH = 0, m_nb = 30;
        // Bytes per row split into low and high bytes; 640 dots give (640 + 7) / 8 = 80, so xL is
        // 80 and xH is 0.
        m_nbxH = ((mbit.getWidth() + temp + 7) / 8) / 256;
        m_nbxL = ((mbit.getWidth() + temp + 7) / 8) % 256;

        // The band slices below take the buffer as rows of (width + temp) / 8 bytes each, laid end
        // to end.
        byte[] newBitmapBuf = BitmapConvertUtil.convert(mbit);

        // Band count rounds up: a 100-row image gives 4 bands, three of 30 rows and a last one
        // carrying 100 % 30 = 10 rows; a 90-row image ends with a full band of 30.
        for (int i = 0; i < ((mbit.getHeight() + m_nb - 1) / m_nb); i++) {
            if (i != (((mbit.getHeight() + m_nb - 1) / m_nb) - 1)) {
                // Header bytes in order: command, mode 0, row bytes low and high, then 30 rows as
                // yL with yH 0, since a band never passes 255 rows.
                byte[] nbuf = new byte[8];
                nbuf[0] = 0x1D;
                nbuf[1] = 0x76;
                nbuf[2] = 0x30;
                nbuf[3] = 0x00;
                nbuf[4] = (byte) m_nbxL;
                nbuf[5] = (byte) m_nbxH;
                nbuf[6] = (byte) m_nb;
                nbuf[7] = (byte) 0x00;
                BluetoothPrintDriver.BT_Write(nbuf);
                // Band i starts at rowBytes * 30 * i: with 80 bytes per row, band 2 covers bytes
                // 4800 up to 7200.
                byte[] bandBytes = Arrays.copyOfRange(newBitmapBuf, ((((mbit.getWidth() + temp) / 8) * i) * m_nb), (((mbit.getWidth() + temp) / 8) * m_nb) * (i + 1));
                BluetoothPrintDriver.BT_Write(bandBytes);

                // A line feed follows every band.
                byte[] lineFeed = {0x0A};
                BluetoothPrintDriver.BT_Write(lineFeed);
            } else {
                byte[] nbuf = new byte[8];
                nbuf[0] = 0x1D;
                nbuf[1] = 0x76;
                nbuf[2] = 0x30;
                nbuf[3] = 0x00;
                nbuf[4] = (byte) m_nbxL;
                nbuf[5] = (byte) m_nbxH;
                // (height - 1) % 30 + 1 always lies between 1 and 30, so the last band never asks
                // for zero rows.
                nbuf[6] = (byte) ((mbit.getHeight() - 1) % m_nb + 1);
                nbuf[7] = (byte) 0x00;
                BluetoothPrintDriver.BT_Write(nbuf);
                // The last slice runs to the end of the buffer instead of a computed end.
                byte[] bandBytes = Arrays.copyOfRange(newBitmapBuf, ((((mbit.getWidth() + temp) / 8) * i) * m_nb), newBitmapBuf.length);
                BluetoothPrintDriver.BT_Write(bandBytes);

                byte[] lineFeed = {0x0A};
                BluetoothPrintDriver.BT_Write(lineFeed);
            }
        }
    }

    private void print(String qrstring) {
        // One print per code: the button is enabled again only by the next successful request.
        print.setEnabled(false);
        BluetoothPrintDriver.Begin();

        Log.d(TAG, "print: " + CardName);
        BluetoothPrintDriver.SetDefaultLineSpacing();
        BluetoothPrintDriver.SetFontEnlarge((byte) 0);
        // A 100x100 QR bitmap is stretched to 300x100 without filtering and sent below as raw
        // image bytes.
        Bitmap bmpFill = QrCodeUtils.generateBitmapQrCode(qrstring, 100, 100);

        BluetoothPrintDriver.SetCharacterPrintMode((byte) 0x00);
        Bitmap bmpAds = Bitmap.createScaledBitmap(bmpFill, 300, 100, false);
        HsBluetoothPrintDriver.getInstance();

        BluetoothPrintDriver.SetAlignMode((byte) 1);
        BluetoothPrintDriver.SetFontEnlarge((byte) 0);
        BluetoothPrintDriver.SetCharacterPrintMode((byte) 0x00);
        BluetoothPrintDriver.SetDefaultLineSpacing();
        BluetoothPrintDriver.SetLineSpacing((byte) 0x00);

        BluetoothPrintDriver.LF();
        BluetoothPrintDriver.CR();

        // CardName comes from the arguments or from setCardname; this is the header line of the
        // receipt.
        printText(CardName, 16, false);

        BluetoothPrintDriver.printString("=========================");
        BluetoothPrintDriver.LF();
        BluetoothPrintDriver.CR();
        // These three lines are printed as rendered text bitmaps, the middle one holding
        // pointString followed by a word.
        printText("รับแต้มสะสม", 10, false);
        printText(pointString + " แต้ม", 14, true);
        printText("เพียงสแกน QR ใน App ของเรา", 10, false);

        BluetoothPrintDriver.LF();
        BluetoothPrintDriver.CR();
        BluetoothPrintDriver.printString("-------------------------");
        // Utils turns the stretched QR bitmap into printer bytes, and all of them are written in
        // one call.
        byte[] qrBytes = Utils.getReadBitMapBytes(bmpAds);
        BluetoothPrintDriver.BT_Write(qrBytes,qrBytes.length);
        // split(":")[1] takes the text after the "TK:" prefix, which is the serial, printed under
        // the QR.
        BluetoothPrintDriver.printString(qrstring.split(":")[1]);
        BluetoothPrintDriver.LF();
        BluetoothPrintDriver.CR();
        Calendar cal = Calendar.getInstance();
        // The receipt time uses the device clock as day-month-year and 24-hour time.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        BluetoothPrintDriver.printString(sdf.format(cal.getTime()));
        BluetoothPrintDriver.LF();
        BluetoothPrintDriver.CR();
        BluetoothPrintDriver.printString("-------------------------");
        // The extra line feeds push the printed part past the cutter before the cut command.
        BluetoothPrintDriver.LF();
        BluetoothPrintDriver.CR();
        BluetoothPrintDriver.LF();
        BluetoothPrintDriver.CR();
        BluetoothPrintDriver.LF();
        BluetoothPrintDriver.CR();
        BluetoothPrintDriver.LF();
        BluetoothPrintDriver.CR();
        BluetoothPrintDriver.LF();
        BluetoothPrintDriver.FeedAndCutPaper((byte) 66);
    }
}
