package com.synera.cards.merchant.util;

import android.content.Context;
import android.net.Uri;

public class UriUtils {
    // A local copy of the picked image, as a file path
    public static String getPath(Context context, Uri uri) {
        return ImageLoaderUtils.getFileFromUri(context, uri);
    }
}
