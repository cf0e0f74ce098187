/*
 * Shows the bitmap left in History_PhotoInfo.selectBitmap in a zoomable view, with a back button
 * and a button that turns the picture by 90 degrees on each tap.
 */
package com.example.apologize.excetek;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.example.apologize.excetek.Base.BaseActivity;
import com.example.apologize.excetek.Base.ZoomImageView;
import com.example.apologize.excetek.Media.History_PhotoInfo;

public class History_Photo extends BaseActivity {
    ImageView btnBack;
    ImageView btnRotate;
    ZoomImageView image;
    Bitmap bitmap=null;
    /**
     * Wraps after 270; the fourth tap gives 360, which is set back to 0.
     */
    int degree=0;//0,90,180,270
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_photo);
        // Read before findViews, which puts this bitmap into the view.
        bitmap= History_PhotoInfo.selectBitmap;
        findViews();
    }
    void findViews(){

        image=(ZoomImageView)findViewById(R.id.image);
        image.setImageBitmap(bitmap);
        btnBack=(ImageView)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnRotate=(ImageView)findViewById(R.id.btnRotate);
        btnRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(bitmap!=null){
                    degree+=90;
                    if(degree>270) degree=0;
                    Matrix m = new Matrix();
                    // Each tap turns the already turned bitmap by another 90 degrees; degree
                    // tracks the total turn.
                    m.postRotate(90);
                    // Builds a new, filtered bitmap from the current one, so width and height swap
                    // on each tap; for example, 800x600 becomes 600x800.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                            bitmap.getHeight(),m, true);
                    image.setImageBitmap(bitmap);
                }
            }
        });
    }
}
