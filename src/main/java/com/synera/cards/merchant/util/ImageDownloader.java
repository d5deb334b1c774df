/*
 * Loads remote images into ImageView instances in two ways. The public loadDrawable overloads hand
 * the URL to Glide with a placeholder and, when both sizes are positive, a fixed target size. The
 * private pipeline starts at queueJob, which submits downloadDrawable to a fixed thread pool.
 * downloadDrawable fetches the bytes through getInputStream and readBytes, optionally crops them
 * with cropImageLoader, and writes them to the app cache directory under a key from hash.md5 of
 * the URL. It then decodes a subsampled Bitmap and records it in the in-memory cache, and a
 * Handler posts it back to the view; loadBitmapFromCache later reads the saved files back using
 * the same key.
 */
package com.synera.cards.merchant.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDownloader {

    /**
     * Memory cache keyed by the hashed URL. Values are soft references, so the platform may clear
     * a Bitmap under memory pressure, and a lookup then yields null even though the key remains.
     */
    private final Map<String, SoftReference<Bitmap>> mCache = new HashMap<String, SoftReference<Bitmap>>();
    int densityDpi;
    private HashUtils hash;
    /**
     * Holds strong references to recently cached bitmaps in insertion order, which keeps their
     * soft references in mCache from being cleared; putDrawableInCache trims it from the front.
     */
    private final LinkedList<Bitmap> mCacheController = new LinkedList<Bitmap>();
    private Context context;
    private String image_path;
    /**
     * Shared by all instances and writable; it is read on each put, so a change takes effect at
     * the next trim.
     */
    public static int MAX_CACHE_SIZE = 50;

    /**
     * Maps each view to the URL it should show. The WeakHashMap drops an entry once its view is
     * collected, and the synchronized wrapper lets pool threads and the UI thread share it.
     */
    private final Map<ImageView, String> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * The pool below is built during field initialisation from this value, so assigning
     * THREAD_POOL_SIZE after construction does not change the number of threads.
     */
    public int THREAD_POOL_SIZE = 20;

    private ExecutorService mThreadPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

    /**
     * Captures the screen density and the app's internal cache directory path; every file this
     * class reads or writes lives directly under that directory.
     */
    public ImageDownloader(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        densityDpi = dm.densityDpi;

        this.context = context;
        image_path = context.getCacheDir().getPath();
        hash = new HashUtils();
    }

    /**
     * Returns a power-of-two decode divisor from the bounds already in options
     * (outWidth/outHeight), so it must run after a decode with inJustDecodeBounds set. Zero on
     * both requested sides means no scaling. Example: a 4000x3000 image asked for 1000x1000 has
     * halves 2000x1500; the loop doubles to 2 and stops because 1500/2 = 750 is not above 1000, so
     * the decode yields 2000x1500, still at least the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        if(reqWidth == 0 && reqHeight == 0){
            return 1;
        }
        int inSampleSize = 1;
        // A non-positive requested side is ignored in this check, so subsampling starts only when
        // the image exceeds a positive requested side.
        if ((reqHeight > 0 && height > reqHeight) || (reqWidth > 0 && width > reqWidth)) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Convenience overload that always passes crop as false.
     */
    public void loadDrawable(String url, ImageView imageView, Drawable def, int w, int h) {loadDrawable(url,imageView,def,w,h,false);}
    /**
     * Placeholder given as a resource id. With both w and h positive the request is overridden to
     * exactly that size; otherwise Glide picks the size itself. Any exception during setup is only
     * printed.
     */
    public void loadDrawable(final String url, final ImageView imageView,
                             int def, int w, int h, boolean crop){
        try{
            if(w>0 && h>0){
                RequestOptions pic_request = new RequestOptions()
                        .placeholder(def)
                        .override(w, h)
                        .dontAnimate();
                Glide
                        .with(context)
                        .load(url)
                        .apply(pic_request)
                        .into(imageView);
            }
            else{

                RequestOptions pic_request = new RequestOptions()
                        .placeholder(def)
                        .dontAnimate();
                Glide
                        .with(context)
                        .load(url)
                        .apply(pic_request)
                        .into(imageView);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Same as the resource-id variant but with a Drawable placeholder; exceptions are also written
     * to the debug log.
     */
    public void loadDrawable(final String url, final ImageView imageView,
                             Drawable def, int w, int h, boolean crop){
        try{
            if(w>0 && h>0){
                RequestOptions pic_request = new RequestOptions()
                        .placeholder(def)
                        .override(w, h)
                        .dontAnimate();
                Glide
                        .with(context)
                        .load(url)
                        .apply(pic_request)
                        .into(imageView);
            }
            else{

                RequestOptions pic_request = new RequestOptions()
                        .placeholder(def)
                        .dontAnimate();
                Glide
                        .with(context)
                        .load(url)
                        .apply(pic_request)
                        .into(imageView);
            }
        }
        catch (Exception e){
            e.printStackTrace();
            Log.d("mymy",e.getLocalizedMessage());
        }
    }
    /**
     * Returns null both for an unknown URL and for one whose soft reference has been cleared, so
     * callers cannot tell the two apart.
     */
    private Bitmap getDrawableFromCache(String url) {
        if (mCache.containsKey(hash.md5(url))) {
            return mCache.get(hash.md5(url)).get();
        }
        return null;
    }

    /**
     * Once the list has grown past MAX_CACHE_SIZE (51 entries with the default 50), the oldest 25
     * strong references are dropped before the new bitmap is added, leaving 27. The dropped
     * bitmaps stay in mCache only as soft references.
     */
    private synchronized void putDrawableInCache(String url, Bitmap bitmap) {
        if (mCacheController.size() > MAX_CACHE_SIZE)
            mCacheController.subList(0, MAX_CACHE_SIZE / 2).clear();
        String key = hash.md5(url);
        mCacheController.addLast(bitmap);
        mCache.put(key, new SoftReference<Bitmap>(bitmap));
    }

    /**
     * Decodes the file saved by saveBitmapToCache in two passes: bounds only, then with the sample
     * size that calculateInSampleSize gives for w and h. If no file exists for the URL,
     * BitmapFactory returns null.
     */
    public Bitmap loadBitmapFromCache(String url, int w, int h) {
        String key = hash.md5(url);
        if (key != null) {


            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            String file_path = image_path + "/" + key;

            BitmapFactory.decodeFile(file_path, options);
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, w, h);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(file_path, options);
        }
        return null;
    }

    /**
     * Overwrites the file named by the hashed URL with the encoded image bytes, downloaded or
     * cropped. Write failures are only printed, so the file may then be missing.
     */
    private synchronized void saveBitmapToCache(String url, byte[] ob) {
        String key = hash.md5(url);

        try {
            try (FileOutputStream fos = new FileOutputStream(image_path + "/" + key)) {
                fos.write(ob);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Crops the image to the screen's aspect ratio and rounds its corners
    private byte[] cropImageLoader(byte[] imageInBytes) {

            // Requires context to be an Activity, since the screen size comes from its
            // WindowManager; any other Context makes the cast throw. Platforms without
            // Display.getSize use the older width and height getters.
            Point size = new Point();
            int width;
            int height;
            WindowManager w = ((Activity) context).getWindowManager();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                w.getDefaultDisplay().getSize(size);
                width = size.x;
                height = size.y;
            } else {
                Display d = w.getDefaultDisplay();
                width = d.getWidth();
                height = d.getHeight();
            }

            // If the bytes cannot be decoded, decodeByteArray returns null and the next line
            // throws a NullPointerException.
            Bitmap decodedByte = BitmapFactory.decodeByteArray(imageInBytes, 0, imageInBytes.length);

            int img_w = decodedByte.getWidth();
            int img_h = decodedByte.getHeight();

            int screenW = width;
            int screenH = height;
            // Treat the screen as landscape
            if (screenW < screenH) {
                int temp = screenW;
                // Swaps the two sides: a 1080x1920 screen becomes screenW 1920, screenH 1080.
                screenW = screenH;
                screenH = temp;
            }


            // Scale factor for the fixed sizes below, relative to an image height of 380; an image
            // 760 pixels high gives p = 2.
            double p = (double) img_h / 380;


            double crop_w;
            double crop_h;


            int stageRatio = 1;
            // Width-to-height ratio of the landscape-oriented screen.
            double screenRatio = (double) screenW / (double) screenH;

            if (screenH > screenW) {
                stageRatio = 0;
                screenRatio = (double) screenH / (double) screenW;
            }

            double golden_ratio = 1.61803398875;
            // Screens narrower than the golden ratio fix the crop width and derive the height;
            // wider ones fix the height and derive the width. Example: a 1034x760 image (p = 2) on
            // a 1920x1080 screen has a ratio of about 1.778, so crop_h = 642 and crop_w is about
            // 1141, which the caps below cut to 1034.
            if (screenRatio < golden_ratio) {
                crop_w = p * 517;
                if (crop_w > img_w) {
                    crop_w = img_w;
                }

                crop_h = crop_w / screenRatio;

                if (stageRatio == 0) {
                    crop_h = crop_w * screenRatio;
                }
            } else {
                crop_h = p * 321;
                if (crop_h > img_h) {
                    crop_h = img_h;
                }

                crop_w = crop_h * screenRatio;

                if (stageRatio == 0) {
                    crop_w = crop_h / screenRatio;
                }
            }


            // These final caps keep the crop inside the decoded image, which the createBitmap call
            // below requires.
            if (crop_h > img_h) {
                crop_h = img_h;
            }
            if (crop_w > img_w) {
                crop_w = img_w;
            }

            int out_w = (int) crop_w;
            int out_h = (int) crop_h;

            // ARGB_8888 keeps an alpha channel so the rounded corners can be transparent.
            Bitmap output = Bitmap.createBitmap(out_w, out_h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final int color = 0xffffffff;

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, out_w, out_h);
            final RectF rectF = new RectF(0, 0, out_w, out_h);
            final RectF dest = new RectF(0, 0, out_w, out_h);


            paint.setAntiAlias(true);
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);

            // Clears the canvas to fully transparent before the mask is drawn.
            canvas.drawARGB(0, 0, 0, 0);

            // Corner radius scales with p; for p = 2 it is 32 pixels.
            int r = (int) (16 * p);

            // The opaque white rounded rectangle acts as a mask: with SRC_IN set next, the later
            // bitmap draw keeps only the pixels inside it.
            canvas.drawRoundRect(rectF, r, r, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            // Centres the crop; in the example above left = 0 and top = (760 - 642) / 2 = 59.
            int left = ((int) ((double) img_w - crop_w)) / 2;
            int top = ((int) ((double) img_h - crop_h)) / 2;

            Bitmap cropBitmap = Bitmap.createBitmap(decodedByte, left, top, out_w, out_h);


            // Source and destination rectangles are the same size, so the crop is copied without
            // scaling.
            canvas.drawBitmap(cropBitmap, rect, dest, paint);

            decodedByte.recycle();

            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            // PNG is lossless and preserves the transparent corners; the quality argument does not
            // affect it.
            output.compress(Bitmap.CompressFormat.PNG, 100, bs);


            return bs.toByteArray();


    }

    /**
     * The Handler binds to the Looper of the calling thread, so this must run on a thread with a
     * Looper, normally the UI thread, where the result is applied.
     */
    private void queueJob(final String url, final ImageView imageView,
                          final Drawable def, final int w, final int h, final boolean crop) {
        /* Create handler in UI thread. */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A result is applied only if the view is still mapped to this URL, which discards
                // downloads for views that have since been given another URL.
                String tag = mImageViews.get(imageView);
                if (tag != null && tag.equals(url)) {
                    String tag2 = (String) imageView.getTag();
                    if (msg.obj != null) {
                        // A bitmap is shown only when the view's tag also equals the URL;
                        // otherwise it is dropped. A null result puts the default drawable in
                        // place.
                        if (tag2 != null && tag2.contentEquals(url)) {
                            Log.d("load image3",url);
                            imageView.setImageBitmap((Bitmap) msg.obj);
                        }
                        Log.d("load imageno1",url);
                    } else {
                        Log.d("load imageno2",url);
                        imageView.setImageDrawable(def);
                    }
                }
            }
        };

        mThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread, so the network, decoding and file work stay off the
                // calling thread; only the Message crosses back.
                final Bitmap bmp = downloadDrawable(url, w, h, crop);
                Log.d("load image 2",url);
                Message message = Message.obtain();
                message.obj = bmp;

                handler.sendMessage(message);
            }
        });
    }

    /**
     * Copies the stream into a byte array 1024 bytes at a time until read returns -1; an empty
     * stream gives an empty array. The stream is left open for the caller to close.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

    /**
     * Returns null on a malformed URL or any I/O failure. Other runtime exceptions, such as from
     * an undecodable image during cropping, propagate out of the pool task.
     */
    private Bitmap downloadDrawable(String url, int w, int h, boolean crop) {
        try {
            Log.d("load image",url);
            InputStream is = getInputStream(url);


            byte[] bytes = readBytes(is);
            is.close();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // Cropping runs before the bounds pass, so the sample size is computed from the
            // cropped dimensions, and the cropped bytes are what get saved.
            if (crop) {
                bytes = cropImageLoader(bytes);
            }

            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, w, h);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;


            // The encoded bytes are saved rather than the subsampled Bitmap, so
            // loadBitmapFromCache can later decode them at another size.
            saveBitmapToCache(url, bytes);


            // If the bytes cannot be decoded, bmp is null, and that null is also stored in the
            // memory cache.
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes,0,bytes.length,options);
            putDrawableInCache(url, bmp);

            return bmp;


        } catch (MalformedURLException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens a connection to path and sets a form Content-Type and a Basic Authorization header,
     * built by Base64-encoding a fixed string without line wrapping. It allows cached responses
     * and returns the response stream, which the caller must close; connection failures surface as
     * IOException.
     */
    private InputStream getInputStream(String path) throws IOException {
        URL url = new URL(path);
        URLConnection urlConnection = url.openConnection();
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String baseauth = "USERNAME:PASSWORD";
        String encodedAuthorization = Base64.encodeToString(baseauth.getBytes(), Base64.NO_WRAP);

        urlConnection
                .setRequestProperty("Authorization", "Basic " + encodedAuthorization);
        urlConnection.setUseCaches(true);
        urlConnection.connect();
        return urlConnection.getInputStream();
    }
}
