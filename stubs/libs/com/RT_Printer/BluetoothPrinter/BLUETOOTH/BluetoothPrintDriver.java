/*
 * Working replacement of the RT Bluetooth receipt-printer driver (vendor code that no registry
 * serves), written from the app's calls. It connects to the chosen device over a Bluetooth RFCOMM
 * socket (serial port profile), reports its state to the caller's handler, and writes the ESC/POS
 * bytes of each print call to that socket. Under Robolectric the Bluetooth shadows are the printer.
 */
package com.RT_Printer.BluetoothPrinter.BLUETOOTH;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class BluetoothPrintDriver {
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    // Message types and keys that the caller's handler reads
    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int MESSAGE_DEVICE_NAME = 4;
    private static final int MESSAGE_TOAST = 5;
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static BluetoothSocket sSocket;
    private static OutputStream sOutput;

    private final Handler mHandler;
    private int mState = STATE_NONE;

    public BluetoothPrintDriver(Context context, Handler handler) {
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized void start() {
        setState(STATE_LISTEN);
    }

    public synchronized void connect(final BluetoothDevice device) {
        setState(STATE_CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                Message msg;
                try {
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                    socket.connect();
                    synchronized (BluetoothPrintDriver.class) {
                        close();
                        sSocket = socket;
                        sOutput = socket.getOutputStream();
                    }
                    msg = mHandler.obtainMessage(MESSAGE_DEVICE_NAME);
                    bundle.putString("device_name", device.getName());
                    setState(STATE_CONNECTED);
                } catch (IOException e) {
                    msg = mHandler.obtainMessage(MESSAGE_TOAST);
                    bundle.putString("toast", "Unable to connect device");
                    setState(STATE_LISTEN);
                }
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    private static synchronized void close() {
        try {
            if (sSocket != null) {
                sSocket.close();
            }
        } catch (IOException ignored) {
        }
        sSocket = null;
        sOutput = null;
    }

    public static synchronized boolean IsNoConnection() {
        return sOutput == null;
    }

    public static void BT_Write(byte[] data) {
        BT_Write(data, data.length);
    }

    public static synchronized void BT_Write(byte[] data, int length) {
        if (sOutput == null) {
            return;
        }
        try {
            sOutput.write(data, 0, length);
            sOutput.flush();
        } catch (IOException e) {
            close();
        }
    }

    // ESC @: reset the printer
    public static void Begin() {
        BT_Write(new byte[]{0x1B, 0x40});
    }

    public static void LF() {
        BT_Write(new byte[]{0x0A});
    }

    public static void CR() {
        BT_Write(new byte[]{0x0D});
    }

    // ESC 2
    public static void SetDefaultLineSpacing() {
        BT_Write(new byte[]{0x1B, 0x32});
    }

    // ESC 3 n
    public static void SetLineSpacing(byte dots) {
        BT_Write(new byte[]{0x1B, 0x33, dots});
    }

    // GS ! n
    public static void SetFontEnlarge(byte size) {
        BT_Write(new byte[]{0x1D, 0x21, size});
    }

    // ESC ! n
    public static void SetCharacterPrintMode(byte mode) {
        BT_Write(new byte[]{0x1B, 0x21, mode});
    }

    // ESC a n: 0 left, 1 centre, 2 right
    public static void SetAlignMode(byte mode) {
        BT_Write(new byte[]{0x1B, 0x61, mode});
    }

    public static void printString(String text) {
        BT_Write(text.getBytes(StandardCharsets.UTF_8));
    }

    // GS V m 0: feed and cut
    public static void FeedAndCutPaper(byte mode) {
        BT_Write(new byte[]{0x1D, 0x56, mode, 0x00});
    }
}
