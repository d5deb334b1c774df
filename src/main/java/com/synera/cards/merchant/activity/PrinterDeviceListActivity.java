/*
 * Lists paired Bluetooth devices as soon as the screen opens, and a scan appends unpaired ones as
 * the receiver reports them. Rows hold "name\naddress", and a tap sends back only the address. The
 * receiver is registered at the end of onCreate and unregistered in onDestroy, and discovery is
 * cancelled on a pick and on teardown.
 */
package com.synera.cards.merchant.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.synera.cards.merchant.R;

/**
 * Picks the printer: the paired Bluetooth devices, and those a scan finds. The chosen device's
 * address is the result, under EXTRA_DEVICE_ADDRESS.
 */
public class PrinterDeviceListActivity extends Activity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mDevices;

    /**
     * Found devices are appended only when unpaired and not already listed. The end of discovery
     * only puts back the title that the scan button replaced with the scanning text.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String item = device.getName() + "\n" + device.getAddress();
                // Paired devices were already added in onCreate, and a device can be reported more
                // than once per scan, so both checks keep rows unique.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED && mDevices.getPosition(item) < 0) {
                    mDevices.add(item);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                setTitle(R.string.select_printer);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_device_list);
        // The result stays cancelled unless a row is tapped, so backing out returns
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        setTitle(R.string.select_printer);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        mDevices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            // Uses the same "name\naddress" format as the receiver, which the click handler and
            // the duplicate check depend on.
            mDevices.add(device.getName() + "\n" + device.getAddress());
        }
        ListView list = (ListView) findViewById(R.id.printer_devices);
        list.setAdapter(mDevices);
        list.setOnItemClickListener((parent, view, position, id) -> {
            mBtAdapter.cancelDiscovery();
            String item = mDevices.getItem(position);
            // A Bluetooth address string is 17 characters, e.g. "00:11:22:33:44:55", so the last
            // 17 characters of "Printer\n00:11:22:33:44:55" are the address whatever the name is.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, item.substring(item.length() - 17)));
            finish();
        });
        findViewById(R.id.bt_printer_scan).setOnClickListener(v -> {
            setTitle(R.string.scanning);
            // A running scan is cancelled first so that each tap starts a fresh discovery.
            if (mBtAdapter.isDiscovering()) {
                mBtAdapter.cancelDiscovery();
            }
            mBtAdapter.startDiscovery();
        });
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Discovery is not tied to this activity, so it is stopped here, and the receiver from
        // onCreate is released.
        mBtAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }
}
