/*
 * Hands a downloaded APK file to the system installer by starting a view intent.
 */
package com.synera.cards.merchant.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class UpdateUtils {
    // Opens the system installer for the downloaded APK
    public static void installApk(String path, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // Lets the intent start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
