/*
 * Turns text into a QR code image and shows it in an ImageView. getQrCodeToImageView takes its
 * size from the view's measured dimensions and passes it to generateBitmapQrCode, which encodes
 * the text with ZXing and converts the module matrix into black and white pixels.
 */
package com.synera.cards.merchant.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

public class QrCodeUtils {

    public static void getQrCodeToImageView(String content, ImageView theQrCodeImageview) {

        int screenWidth = theQrCodeImageview.getMeasuredWidth();
        int screenHeight= theQrCodeImageview.getMeasuredHeight();
        // The height is the larger of the two sides. A 300x500 view gives a 300x500 bitmap, and a
        // 500x300 view gives 500x500. Measured sizes stay zero until the view has been measured,
        // so call this after layout.
        int bitMapHeight = screenHeight<screenWidth?screenWidth:screenHeight;
        Bitmap bm = generateBitmapQrCode(content, screenWidth, bitMapHeight);
        theQrCodeImageview.setImageBitmap(bm);
    }

    public static Bitmap generateBitmapQrCode(String text, int width, int height) {
        QRCodeWriter writer = new QRCodeWriter();
        try {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            // Uses medium error correction, UTF-8 so that non-ASCII text encodes, and a quiet zone
            // two modules wide.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.MARGIN, 2);

            BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, width, height,hints);
            int[] pixels = new int[width * height];
            int pixelCtr = 0;
            // Fill pixels row by row, as Bitmap.createBitmap expects
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Set modules become opaque black and clear ones opaque white, so RGB_565
                    // loses nothing by dropping alpha.
                    pixels[pixelCtr] = bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                    pixelCtr++;
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.RGB_565);
        } catch (WriterException e) {
            e.printStackTrace();
            // An encoding failure is only logged, and the caller gets null instead of a bitmap.
            return null;
        }
    }
}
