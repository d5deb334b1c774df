package com.synera.cards.merchant;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.RT_Printer.BluetoothPrinter.BLUETOOTH.BluetoothPrintDriver;
import com.synera.cards.merchant.activity.CardActivity;
import com.synera.cards.merchant.activity.PrinterDeviceListActivity;
import com.synera.cards.merchant.fragment.CardCreditsFragment;
import com.synera.cards.merchant.fragment.CardPointsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Point tickets (J25) and credit codes (J26), printed on a Bluetooth printer that Robolectric's Bluetooth plays. */
public class PrintTest extends AppTest {

    @Test
    public void pointTicketIsShownAndPrinted() throws Exception {
        CardActivity card = CardTest.openCard();
        CardTest.selectTab(card, R.string.tab_points);
        Fragment points = fragment(card, CardPointsFragment.class);
        TextView serial = points.getView().findViewById(R.id.qr_code);

        // an empty amount is refused before any request
        points.getView().findViewById(R.id.button2).performClick();
        idleFor(300);
        assertEquals("", serial.getText().toString());
        assertTrue(points.getView().findViewById(R.id.editText).isFocused());

        ((EditText) points.getView().findViewById(R.id.editText)).setText("20");
        ((EditText) points.getView().findViewById(R.id.remark)).setText("Welcome");
        points.getView().findViewById(R.id.button2).performClick();
        await("the ticket", () -> serial.getText().length() > 0);
        assertTrue(serial.getText().toString().matches("1000 \\d{4} \\d"));
        assertTrue(((ImageView) points.getView().findViewById(R.id.qr)).getDrawable() != null);

        byte[] printed = print(card, points);
        String text = new String(printed, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("\u001b@"));
        assertTrue(text.contains(serial.getText().toString().replace(" ", "")));
        assertBands(printed);
        assertTrue(text.endsWith("\u001dVB\u0000"));
    }

    @Test
    public void creditCodeIsShownAndPrinted() throws Exception {
        CardActivity card = CardTest.openCard();
        CardTest.selectTab(card, R.string.tab_credits);
        Fragment credits = fragment(card, CardCreditsFragment.class);
        ((android.widget.Spinner) credits.getView().findViewById(R.id.credit_list)).setSelection(1);
        ((EditText) credits.getView().findViewById(R.id.editText)).setText("3");
        credits.getView().findViewById(R.id.button2).performClick();
        TextView code = credits.getView().findViewById(R.id.qr_code);
        await("the code", () -> code.getText().length() > 0);
        assertTrue(code.getText().toString().matches("CR:1:2:\\d+"));

        // Bluetooth declined, then the printer picked anyway
        String text = new String(print(card, credits, false), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("\u001b@"));
        assertTrue(text.endsWith("\u001dVB\u0000"));
    }

    static Fragment fragment(CardActivity card, Class<? extends Fragment> type) {
        for (Fragment fragment : card.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    // Print with Bluetooth off: turn it on, pick the paired printer, and read what it received
    static byte[] print(CardActivity card, Fragment fragment) throws Exception {
        return print(card, fragment, true);
    }

    static byte[] print(CardActivity card, Fragment fragment, boolean turnOn) throws Exception {
        Printer printer = new Printer(card);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        fragment.getView().findViewById(R.id.print).performClick();
        Intent enable = CustomerTest.startedForResult(card, BluetoothAdapter.ACTION_REQUEST_ENABLE).intent;
        shadowOf(adapter).setEnabled(turnOn);
        shadowOf(card).receiveResult(enable, turnOn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        Intent pick = CustomerTest.startedForResult(card, PrinterDeviceListActivity.class).intent;
        PrinterDeviceListActivity list = Robolectric.buildActivity(PrinterDeviceListActivity.class, pick).setup().get();
        shadowOf((ListView) list.findViewById(R.id.printer_devices)).performItemClick(0);
        shadowOf(card).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        byte[] cut = {0x1D, 0x56, 0x42, 0x00};
        await("the cut", () -> {
            byte[] bytes = printer.received();
            return bytes.length >= 4 && Arrays.equals(Arrays.copyOfRange(bytes, bytes.length - 4, bytes.length), cut);
        });
        printer.sink.close();
        return printer.received();
    }

    /** A paired printer: Robolectric's Bluetooth socket, and a reader of the bytes written to it. */
    static final class Printer {
        final BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        final InputStream sink;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Printer(Activity activity) throws Exception {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
            shadowOf(device).setName("Receipt printer");
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device));
            // a printer left connected by an earlier test is gone: the next write finds that out
            BluetoothPrintDriver.LF();
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
                    UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
            sink = shadowOf(socket).getOutputStreamSink();
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[4096];
                try {
                    for (int n; (n = sink.read(buffer)) > 0; ) {
                        synchronized (received) {
                            received.write(buffer, 0, n);
                        }
                    }
                } catch (Exception end) {
                    // the test is over
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        byte[] received() {
            synchronized (received) {
                return received.toByteArray();
            }
        }
    }

    // printYo sends a bitmap in bands of 30 rows: full bands whole, the last one with the rows left
    @Test
    public void rasterBandsForHeightsThatAreAndAreNotMultiplesOf30() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Printer printer = new Printer(activity);
        new BluetoothPrintDriver(activity, new Handler(Looper.getMainLooper())).connect(printer.device);
        await("the connection", () -> !BluetoothPrintDriver.IsNoConnection());
        Method printYo = CardPointsFragment.class.getDeclaredMethod("printYo", Bitmap.class, int.class);
        printYo.setAccessible(true);
        for (int height : new int[]{60, 70}) {
            int before = printer.received().length;
            printYo.invoke(new CardPointsFragment(), Bitmap.createBitmap(64, height, Bitmap.Config.ARGB_8888), 1);
            int bands = height == 60 ? 2 : 3;
            int lastRows = height == 60 ? 30 : 10;
            await("the bands", () -> printer.received().length >= before + 8 * height + 9 * bands);
            byte[] bytes = Arrays.copyOfRange(printer.received(), before, printer.received().length);
            assertEquals(bands, assertBands(bytes));
            assertEquals(8 * height + 9 * bands, bytes.length);
            // the last band's header: its rows
            assertEquals(lastRows, bytes[bytes.length - 1 - 8 * lastRows - 2]);
        }
        printer.sink.close();
    }

    // Each band GS v 0 xL xH yL yH carries (xL + 256 xH) * yL bytes; a text band has 1 to 30 rows and ends in LF
    static int assertBands(byte[] printed) {
        int bands = 0;
        for (int i = 0; i + 8 <= printed.length; i++) {
            if (printed[i] == 0x1D && printed[i + 1] == 0x76 && printed[i + 2] == 0x30 && printed[i + 3] == 0x00) {
                int width = (printed[i + 4] & 0xFF) + 256 * (printed[i + 5] & 0xFF);
                int height = (printed[i + 6] & 0xFF) + 256 * (printed[i + 7] & 0xFF);
                assertTrue(height > 0);
                int end = i + 8 + width * height;
                if (height <= 30) {
                    assertEquals(0x0A, printed[end]);
                    bands++;
                }
                i = end - 1;
            }
        }
        assertTrue(bands > 0);
        return bands;
    }
}
