/*
 * An ImageView drawn through one shared Matrix. fitCenter resets the matrix to fit the picture
 * whenever the bitmap or the view size changes. Each pinch step then post-multiplies a scale
 * around the fingers, so zoom builds on the current state. There is no panning, and every touch
 * goes to the scale detector.
 */
package com.example.apologize.excetek.Base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that fits its bitmap to the view and zooms it with a pinch around the fingers.
 */
public class ZoomImageView extends ImageView {
    Matrix matrix = new Matrix();
    ScaleGestureDetector detector;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The matrix set with setImageMatrix only takes effect in MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The factor is the change since the last scale event, so steps multiply: 1.1
                // twice gives 1.21 of the fitted size.
                matrix.postScale(d.getScaleFactor(), d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitCenter();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitCenter();
    }

    // Scales the image to fit the view, centred: the zoom starts from here.
    void fitCenter() {
        Drawable d = getDrawable();
        // Before layout, or without a picture, there is nothing to fit. onSizeChanged and
        // setImageBitmap call this again later.
        if (matrix == null || d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0)
            return;
        // CENTER keeps the aspect ratio. For example, a 200x100 picture in a 400x400 view is
        // scaled by 2 to 400x200, with 100 pixels of space above and below.
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        // Every event is consumed, so the view never reports clicks or long presses.
        return true;
    }
}
