/*
 * Working replacement of Android-Image-Cropper (not served by any registry), written from the
 * app's calls: shows the picked image with the crop window, the centred square of the image, and
 * its guidelines; getCroppedImage cuts that square out.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Guidelines mGuidelines = Guidelines.ON;
    private Bitmap mBitmap;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setGuidelines(Guidelines guidelines) {
        mGuidelines = guidelines;
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    /**
     * The window is a fixed centred square: for example, a 400×300 bitmap gives left 50, top 0 and
     * side 300. The library's window is moved and resized by touch.
     */
    private Rect getCropRect() {
        int side = Math.min(mBitmap.getWidth(), mBitmap.getHeight());
        int left = (mBitmap.getWidth() - side) / 2;
        int top = (mBitmap.getHeight() - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    public Bitmap getCroppedImage() {
        Rect crop = getCropRect();
        return Bitmap.createBitmap(mBitmap, crop.left, crop.top, crop.width(), crop.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) {
            return;
        }
        RectF window = new RectF(getCropRect());
        getImageMatrix().mapRect(window);
        window.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(window, mPaint);
        if (mGuidelines == Guidelines.ON) {
            for (int i = 1; i < 3; i++) {
                float x = window.left + window.width() * i / 3;
                float y = window.top + window.height() * i / 3;
                canvas.drawLine(x, window.top, x, window.bottom, mPaint);
                canvas.drawLine(window.left, y, window.right, y, mPaint);
            }
        }
    }

    /**
     * Has no ON_TOUCH value, which the library's enum also has.
     */
    public enum Guidelines {
        OFF, ON
    }
}
