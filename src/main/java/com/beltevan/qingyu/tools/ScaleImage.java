/*
 * Produces scaled copies of a bitmap by passing a Matrix to Bitmap.createBitmap. One overload
 * halves both sides, and the other scales the bitmap to fractions of a reference size.
 */
package com.beltevan.qingyu.tools;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ScaleImage {
    /**
     * 缩小一半显示
     */
    public static Bitmap scaleImage(Bitmap bitmap) {

        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        // Both factors are 0.5, so an 800x600 bitmap becomes 400x300.
        float scaleWidth = 0.5f;
        float scaleHeight = 0.5f;
        // 缩放图片
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight); // 长和宽放大缩小的比例
        return Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, true);
    }

    /**
     * 按大小来显示
     *
     * @param width  参考宽度，目标宽度为其四分之一
     * @param height 参考高度，目标高度为其七分之一
     */
    public static Bitmap scaleImage(Bitmap bitmap, int width, int height) {
        // Stays null, and is returned, when no bitmap is given.
        Bitmap mBitmap = null;
        if (bitmap != null) {
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();

            // The target is a quarter of the reference width and a seventh of the reference
            // height. A 1080x1920 reference with a 540x480 bitmap gives scales of 270/540 = 0.5
            // and 274/480 ≈ 0.57, so the aspect ratio is not kept.
            int newWidth = width / 4;
            int newHeight = height / 7;
            // 计算缩放比例
            float w = (float) newWidth / bmpWidth;
            float h = (float) newHeight / bmpHeight;
            // 缩放图片
            Matrix matrix = new Matrix();
            matrix.postScale(w, h);
            mBitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, true);

        }
        return mBitmap;
    }
}
