/*
 * Turns images from content or file URIs into upright bitmaps no larger than about 2048 pixels on
 * a side, and writes bitmaps out as JPEG or PNG files in the app's external cache directory under
 * millisecond-timestamp names. An instance wraps one Uri: getFile calls getBitmap, which goes
 * through getCorrectlyOrientedImage, then saves the result with BitmapToFile and recycles it.
 * getCorrectlyOrientedImage reads the bounds, looks up rotation in getOrientation, decodes with
 * subsampling and rotates. The static helpers offer the same steps for paths and bitmaps, and
 * ResizedTofile chains orientation, resizedBitmap and saving.
 */
package com.synera.cards.merchant.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageLoaderUtils {
    class Pos{
        public int x,y,w,h;
    }
    Uri imageUri;
    Context mContext;
    /**
     * Upper bound in pixels, used both for the subsampling request and for the final scaling in
     * resizedBitmap.
     */
    static final int MAX_IMAGE_DIMENSION = 2048;
    /**
     * Name of the file getFile writes; it is set on first use and reused, so later getFile calls
     * overwrite the same file.
     */
    String imageFile = null;

    @Override
    public String toString() {
        return this.imageUri.toString();
    }

    public ImageLoaderUtils(Context context, Uri imageUri) {
        this.imageUri = imageUri;
        this.mContext = context;
    }

    public ImageLoaderUtils(Context context, String uri) {
        this.imageUri = Uri.parse(uri);
        this.mContext = context;
    }

    /**
     * Names come from the current time in milliseconds, so two calls within the same millisecond
     * return the same path.
     */
    public static String getTemporaryImagePath(Context context) {
        String name = String.valueOf(System.currentTimeMillis()) + ".jpg";
        File path = new File(context.getExternalCacheDir(), name);
        return path.getAbsolutePath();
    }

    /**
     * Same timestamp scheme as getTemporaryImagePath but without the directory; callers join it
     * with the external cache directory.
     */
    public static String getTemporaryImageName(Context context) {
        String name = String.valueOf(System.currentTimeMillis()) + ".jpg";
        return name;
    }

    /**
     * Encodes as JPEG at quality 100 into the external cache directory; an existing file with that
     * name is truncated and rewritten. Returns the absolute path, or throws IOException if the
     * file cannot be created or written.
     */
    public String BitmapToFile(Bitmap inImage, String file_name) throws IOException {

        File f = new File(this.mContext.getExternalCacheDir(), file_name);
        f.createNewFile();

        //Convert bitmap to byte array
        Bitmap bitmap = inImage;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        byte[] bitmapdata = bos.toByteArray();
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(bitmapdata);
        fos.close();

        String file = f.getAbsolutePath();

        return file;
    }

    /**
     * PNG output keeps any alpha channel; otherwise the file is written as in BitmapToFile.
     */
    public static  String BitmapToFileTmp(Context mContext, Bitmap bitmap, String file_name) throws IOException {

        File f = new File(mContext.getExternalCacheDir(), file_name);
        f.createNewFile();

        //Convert bitmap to byte array

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, bos);
        byte[] bitmapdata = bos.toByteArray();
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(bitmapdata);
        fos.close();

        String file = f.getAbsolutePath();

        return file;
    }

    /**
     * Static variant using JPEG quality 80, which gives smaller files than the instance method's
     * quality 100.
     */
    public static String BitmapToFile(Context mContext, Bitmap bitmap, String file_name) throws IOException {

        File f = new File(mContext.getExternalCacheDir(), file_name);
        f.createNewFile();

        //Convert bitmap to byte array

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        byte[] bitmapdata = bos.toByteArray();
        FileOutputStream fos = new FileOutputStream(f);
        fos.write(bitmapdata);
        fos.close();

        String file = f.getAbsolutePath();
        return file;
    }

    /**
     * Returns null when the bitmap is null or writing fails. The bitmap is not recycled, so the
     * caller keeps ownership.
     */
    public static String getFileFromBitmap(Context mContext, Bitmap bitmap) {
        String file = null;
        if (bitmap != null) {
            try {
                file = BitmapToFile(mContext, bitmap, getTemporaryImageName(mContext));
            } catch (IOException e) {
                file = null;
            }
        }
        else{
            Log.d("mymy Bitmap null","problem");
        }
        return file;
    }

    public String getOnlyFilename() {
        return imageFile;
    }

    /**
     * Returns the written path or null. The decoded bitmap is recycled after saving, so nothing
     * from getBitmap outlives this call.
     */
    public String getFile() {
        String file = null;
        Bitmap bitmap = getBitmap();
        if(bitmap==null){
            Log.d("mymy getFile cannot get bitmap","null");
        }
        else{
            Log.d("mymy getFile can get bitmap","success");
        }
        if (bitmap != null) {
            try {
                if (imageFile == null) imageFile = getTemporaryImageName(mContext);
                file = BitmapToFile(bitmap, imageFile);
            } catch (IOException e) {
                file = null;
            }
            bitmap.recycle();
        }
        else{
            Log.d("mymy Bitmap null","problem");
        }
        return file;
    }

    /**
     * Uses the MediaStore orientation column when the query returns exactly one row. Otherwise it
     * reads the EXIF tag from the URI's path and maps it to degrees, and a path that cannot be
     * read gives 0, meaning no rotation.
     */
    public static int getOrientation(Context context, Uri photoUri) {

        Cursor cursor = context.getContentResolver().query(photoUri, new String[]{ MediaStore.Images.ImageColumns.ORIENTATION }, null, null,null);

        if (cursor != null && cursor.getCount() == 1) {
            cursor.moveToFirst();
            int orientation = cursor.getInt(0);
            cursor.close();
            return orientation;
        }
        if (cursor != null) cursor.close();

        try {
            ExifInterface ei =  new ExifInterface( photoUri.getPath() );
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            return exifToDegrees(orientation);
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }

    }

    // Handle orientation
    public Bitmap getCorrectlyOrientedImage(Uri photoUri) throws IOException {
        return getCorrectlyOrientedImage(this.mContext,photoUri);
    }

    public static String getFileFromUri(Context mContext, Uri uri){
        String name = getTemporaryImageName(mContext);
        try{
            InputStream stream = mContext.getContentResolver().openInputStream(uri);
            Bitmap bmp = BitmapFactory.decodeStream(stream);
            stream.close();
            File file = new File(mContext.getExternalCacheDir(), name);
            file.createNewFile();
            FileOutputStream fOut = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
            bmp.recycle();
            return file.getAbsolutePath();
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The stream is opened twice because the bounds-only pass consumes it. Sample size is computed
     * on unrotated bounds, which does not matter because the request is square. Example: a
     * 4032x3024 photo with orientation 90 samples by 2 (3024 > 2048, then 1512 is not), decodes to
     * 2016x1512 and rotates to 1512x2016. Returns null if decoding fails.
     */
    public static Bitmap getCorrectlyOrientedImage(Context mContext, Uri photoUri) throws IOException {
        InputStream is = mContext.getContentResolver().openInputStream(photoUri);
        BitmapFactory.Options dbo = new BitmapFactory.Options();
        dbo.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, dbo);
        is.close();

        int orientation = getOrientation(mContext,photoUri);

        int rotatedWidth, rotatedHeight;
        if (orientation == 90 || orientation == 270) {
            rotatedWidth = dbo.outHeight;
            rotatedHeight = dbo.outWidth;
        } else {
            rotatedWidth = dbo.outWidth;
            rotatedHeight = dbo.outHeight;
        }


        is = mContext.getContentResolver().openInputStream(photoUri);

        Bitmap srcBitmap;

        Log.d("mymy getCorrectlyOrientedImage rotateHeigh rotateWidth",rotatedHeight+";"+rotatedWidth);

        dbo.inSampleSize = calculateInSampleSize(dbo, MAX_IMAGE_DIMENSION, MAX_IMAGE_DIMENSION);
        Log.d("mymy getCo size",dbo.inSampleSize+";");
        dbo.inJustDecodeBounds = false;
        srcBitmap = BitmapFactory.decodeStream(is, null,dbo);
        is.close();

        // Rotate when the orientation is non-zero and the image decoded
        if (orientation > 0 && srcBitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);

            // The filter flag smooths the rotation. The original is recycled once the rotated copy
            // exists, so only the returned bitmap remains valid.
            Bitmap rotatedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);

            srcBitmap.recycle();
            srcBitmap = rotatedBitmap;
        }

        return srcBitmap;
    }


    /**
     * Unlike ImageDownloader.calculateInSampleSize, this compares the full dimensions rather than
     * halves, so the result can fall below the request on one side: 4000x3000 against 2048x2048
     * gives 2, decoding to 2000x1500.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((height / inSampleSize) > reqHeight
                    && (width / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Only the three rotation tags map to degrees; flips, transposes and undefined values give 0.
     */
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }
        return 0;
    }

    /**
     * Applies orientation correction and the 2048 cap; returns null on I/O failure.
     */
    public static Bitmap getBitmapFromFile(Context context, String file){
        Uri photoUri = Uri.fromFile(new File(file));
        Bitmap photo = null;
        try {
            photo = getCorrectlyOrientedImage(context, photoUri);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return photo;
    }

    /**
     * Subsamples only, with no orientation correction; returns null when the file is missing or
     * cannot be decoded.
     */
    public static Bitmap getBitmapFromFile(Context context, String file, int maxsize){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        options.inSampleSize = calculateInSampleSize(options, maxsize, maxsize);
        options.inJustDecodeBounds = false;
        return  BitmapFactory.decodeFile(file, options);
    }

    public Bitmap getBitmap() {
        Bitmap photo = null;
        try {
            photo = getCorrectlyOrientedImage(this.imageUri);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return photo;
    }

    /**
     * Scales so the longer side becomes exactly MAX_IMAGE_DIMENSION, keeping the aspect ratio:
     * 3000x2000 gets a ratio of about 0.683 and becomes 2048x1365. Images within the limit are
     * returned unchanged. When a new bitmap is made the input is recycled, so callers must use
     * only the return value.
     */
    public static Bitmap resizedBitmap(Context context, Bitmap photo) {

        int width = photo.getWidth();
        int height = photo.getHeight();

        final boolean needsResize = (width > MAX_IMAGE_DIMENSION || height > MAX_IMAGE_DIMENSION);

        if (needsResize) {

            final boolean isLandscape = width > height;
            float max = isLandscape ? width : height;
            float ratio = MAX_IMAGE_DIMENSION / max;

            // Filtering is off, so scaling samples pixels without bilinear smoothing.
            final Bitmap scaledBitmap = Bitmap.createScaledBitmap(photo, (int)((float)width * ratio), (int)((float)height * ratio), false);

            if (photo != scaledBitmap) {
                photo.recycle();
            }

            return scaledBitmap;
        }

        return photo;
    }

    /**
     * Returns null if the file does not exist or cannot be decoded, and the path of a new resized
     * JPEG on success; an IOException partway through leaves the input path as the result.
     */
    public static String ResizedTofile(Context context, String file){
        String return_file = null;
        File outer_file = new File(file);
        if(outer_file.exists()){
            Log.d("mymy resized to File begin ",file);
            Uri photoUri = Uri.fromFile(new File(file));
            Bitmap photo = null;
            // Falls back to the input path if resizing fails
            return_file = file;
            try {
                Log.d("mymy resized to File step1 ",file);
                photo = getCorrectlyOrientedImage(context, photoUri);
                if(photo == null){
                    return null;
                }
                photo = resizedBitmap(context,photo);
                Log.d("mymy resized to File step2 ",file);
                return_file = BitmapToFile(context, photo, getTemporaryImageName(context));
                Log.d("mymy resized to File step3 ",return_file);
                photo.recycle();
            } catch (IOException e) {
                Log.d("mymy resized to File error ",return_file);
                e.printStackTrace();
            }
            Log.d("mymy resized to File end ",return_file);
        }
        return return_file;
    }

}
