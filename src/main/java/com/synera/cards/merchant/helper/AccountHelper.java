/*
 * Keeps the merchant session in small files read and written through FileUtils, with the token,
 * MID and permission string each in its own file. Reads pass "" as the fallback value. A token
 * that reads back non-empty counts as logged in. Logout first blanks the token file and then
 * deletes every file whose name starts with LM_DATA_ except LM_DATA_UUID, so the device identifier
 * survives a logout.
 */
package com.synera.cards.merchant.helper;

import android.content.Context;

import com.synera.cards.merchant.util.DeviceUtils;
import com.synera.cards.merchant.util.FileUtils;

public class AccountHelper {
    public static boolean isLoggedIn(Context context) {
        // Since unsetToken writes "" into the token file, a blanked token reads as logged out just
        // like a missing one.
        return (!getToken(context).contentEquals(""));
    }

    public static void logout(Context context) {
        AccountHelper.unsetToken(context);
        AccountHelper.removeDataFiles(context);
    }

    public static void removeDataFiles(Context context) {
        for (String filename : FileUtils.getFileList(context)) {
            // The token, MID and permission files all carry this prefix, so logout removes them
            // too; only LM_DATA_UUID is exempted by name.
            if (filename.startsWith("LM_DATA_") && !filename.contentEquals("LM_DATA_UUID")) {
                FileUtils.deleteFile_old(filename, context);
            }
        }
    }

    public static String getUUID(Context context) {
        return DeviceUtils.getUUID(context);
    }

    public static String getToken(Context context) {
        return FileUtils.readFileAsString("LM_DATA_TOKEN", "", context);
    }

    public static String getMid(Context context) {
        return FileUtils.readFileAsString("LM_DATA_MID", "", context);
    }

    /**
     * unset/remove token
     */
    public static void unsetToken(Context context) {
        FileUtils.writeFile("LM_DATA_TOKEN", "", context);

    }

    /**
     * save/store new token
     */
    public static void saveToken(Context context, String token) {
        FileUtils.writeFile("LM_DATA_TOKEN", token, context);

    }

    public static void savePermission(Context context, String permission) {
        FileUtils.writeFile("LM_DATA_PERMISSION", permission, context);
    }

    public static void saveMid(Context mContext, String mid) {
        FileUtils.writeFile("LM_DATA_MID", mid, mContext);
    }

    public static String getPermission(Context context) {
        return FileUtils.readFileAsString("LM_DATA_PERMISSION", "", context);
    }
}
