/*
 * Working replacement of the RT printer SDK's driver holder (vendor code that no registry serves):
 * the app only asks for the instance; printing goes through BluetoothPrintDriver.
 */
package com.mocoo.hang.rtprinter.driver;

public class HsBluetoothPrintDriver {
    private static HsBluetoothPrintDriver instance;

    public static synchronized HsBluetoothPrintDriver getInstance() {
        if (instance == null) {
            instance = new HsBluetoothPrintDriver();
        }
        return instance;
    }
}
