/*
 * Provides a finger-signature surface: touches build a smoothed path, and each finished stroke is
 * drawn into a screen-sized off-screen bitmap. onDraw paints the background, then the cached
 * bitmap, then the stroke in progress, so the live stroke shows above the finished ones. clear
 * empties both the path and the bitmap, and saveToFile writes the bitmap out as a PNG.
 */
package com.beltevan.qingyu.definewidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.beltevan.qingyu.tools.BitmapUtil;
import com.beltevan.qingyu.tools.SystemUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignView extends View {
    //背景画笔颜色
    private int clr_bg;
    //字符画笔颜色
    private int clr_fg;
    //画笔对象
    private Paint paint;
    //画布背景
    private Canvas cacheCanvas;
    //路径对象
    private Path path;
    //位图对象缓存画布的颜色
    private Bitmap cachebBitmap;
    //保存当前手指点击到的位置
    private float cur_x, cur_y;
    //是否开始移动
    private boolean isMoving;

    public SignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        clr_bg = Color.WHITE;
        clr_fg = Color.CYAN;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(clr_fg);
        path = new Path();
        //创建缓存位图
        cachebBitmap = Bitmap.createBitmap(SystemUtil.getPhoneWidth(context), SystemUtil.getPhoneHeight(context), Bitmap.Config.ARGB_4444);

        // Holds every completed stroke; its size is the whole screen, not the view, so a saved
        // image has screen dimensions.
        cacheCanvas = new Canvas(cachebBitmap);
        //为画布设置背景颜色
        cacheCanvas.drawColor(clr_bg);

    }

    /**
     * Constructor for creating the view in code, without XML attributes.
     */
    public SignView(Context context) {
        this(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(clr_bg);
        // Drawn at the view's origin; parts of the bitmap beyond the view bounds are clipped.
        canvas.drawBitmap(cachebBitmap, 0, 0, null);
        canvas.drawPath(path, paint);
    }

    public void clear() {
        this.path.reset();
        // Repainting the bitmap with the background erases all finished strokes, and invalidate
        // triggers the redraw.
        cacheCanvas.drawColor(clr_bg);
        this.invalidate();
    }

    public File saveToFile(String path) throws FileNotFoundException {
        File file = new File(path);
        // Writes only when nothing exists at the path; an existing file is returned untouched, so
        // a caller must delete an old file to save again.
        if (!file.exists()) {
            FileOutputStream fileOutputStream = new FileOutputStream(new File(path));
            // PNG is lossless, so the quality value 50 has no effect on the output.
            cachebBitmap.compress(Bitmap.CompressFormat.PNG, 50, fileOutputStream);
            BitmapUtil.getSmallBitmap(file.getAbsolutePath());
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                cur_x = x;
                cur_y = y;
                // Each stroke starts a new subpath at the touch point.
                path.moveTo(cur_x, cur_y);
                isMoving = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isMoving) {
                    // The previous point is the control point and the new point is the end, which
                    // gives a smoother line than straight segments.
                    path.quadTo(cur_x, cur_y, x, y);
                    cur_x = x;
                    cur_y = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                // The stroke is committed to the cache before the path is reset; in the reverse
                // order it would be lost.
                cacheCanvas.drawPath(path, paint);
                path.reset();
                isMoving = false;
                break;
        }
        this.invalidate();
        // Returning true, including for ACTION_DOWN, keeps the later MOVE and UP events of the
        // gesture coming to this view.
        return true;
    }
}
