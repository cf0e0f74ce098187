/*
 * A view that gathers every finger stroke into one Path and paints it with a round-capped,
 * anti-aliased black paint 6 pixels wide. Each touch event extends the path and invalidates the
 * view, so onDraw repaints the whole path. Callers use getTouched to learn whether anything was
 * drawn, clear to start over, and save to render the same path onto a new bitmap.
 */
package com.example.apologize.excetek.Base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad: draws the finger's strokes in black on white.
 */
public class SignDrawl extends View {
    Path path = new Path();
    Paint paint = new Paint();
    /**
     * Only a move sets this, so a tap that never moves draws nothing and leaves it false.
     */
    boolean touched = false;

    public SignDrawl(Context context) {
        super(context);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(6);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the events unconsumed, so a disabled pad takes no strokes.
        if (!isEnabled())
            return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new subpath starts at each press, so separate strokes are not joined by a
                // line.
                path.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(event.getX(), event.getY());
                touched = true;
                break;
        }
        invalidate();
        // Consuming the press is what lets the move events of the same gesture arrive here.
        return true;
    }

    // True once a stroke has been drawn since the last clear.
    public boolean getTouched() {
        return touched;
    }

    public void clear() {
        path.reset();
        touched = false;
        invalidate();
    }

    // The drawing at the view's size, black strokes on white.
    public Bitmap save() {
        // Before layout the size is 0, and createBitmap refuses a 0 dimension, so at least 1x1 is
        // used.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The view's white background is not part of the path, so white is painted explicitly.
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        return bitmap;
    }
}
