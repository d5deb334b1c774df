package com.synera.cards.merchant.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.Toast;

import com.mocoo.hang.rtprinter.driver.BitmapConvertUtil;

public class Utils {
    public static void ShowMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Draws black text on white at the given size in sp, so that any script prints as an image.
     */
    public static Bitmap BitmapFromText(Context context, String text, int size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                context.getResources().getDisplayMetrics()));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, (int) Math.ceil(metrics.bottom - metrics.top));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawText(text, 0, -metrics.top, paint);
        return bitmap;
    }

    /**
     * The whole raster command for the bitmap: GS v 0 with the row width in bytes and the height,
     * then the rows, one bit per dot, dark dots set.
     */
    public static byte[] getReadBitMapBytes(Bitmap bitmap) {
        byte[] rows = BitmapConvertUtil.convert(bitmap);
        int rowBytes = (bitmap.getWidth() + 7) / 8;
        int height = bitmap.getHeight();
        byte[] out = new byte[8 + rows.length];
        out[0] = 0x1D;
        out[1] = 0x76;
        out[2] = 0x30;
        out[3] = 0x00;
        out[4] = (byte) (rowBytes % 256);
        out[5] = (byte) (rowBytes / 256);
        out[6] = (byte) (height % 256);
        out[7] = (byte) (height / 256);
        System.arraycopy(rows, 0, out, 8, rows.length);
        return out;
    }
}
