package com.example.apologize.excetek.Base;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * PicShow's picture: a ZoomImageView whose bitmap is set with SetmBitmap.
 */
public class ScaleImage extends ZoomImageView {

    public ScaleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void SetmBitmap(Bitmap bitmap) {
        // Goes through ZoomImageView.setImageBitmap, so each new bitmap is fitted to the view
        // again.
        setImageBitmap(bitmap);
    }
}
