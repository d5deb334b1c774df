/*
 * Thin wrappers over android.util.Log plus a tag builder: makeLogTag(Foo.class) gives
 * "merchant_Foo".
 */
package com.synera.cards.merchant.util;

import android.util.Log;

public class LogUtils {
    private static final String LOG_PREFIX = "merchant_";

    public static String makeLogTag(Class<?> cls) {
        return LOG_PREFIX + cls.getSimpleName();
    }

    public static void LOGD(String tag, String message) {
        // String.valueOf turns a null message into "null" before it reaches Log.
        Log.d(tag, String.valueOf(message));
    }

    public static void LOGV(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    public static void LOGI(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
