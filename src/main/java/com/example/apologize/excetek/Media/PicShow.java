/*
 * Shows the bitmap held in Common.FixTreeShowIngPic in a ScaleImage view. It reloads the bitmap on
 * every resume, so a bitmap set while this screen was in the background is shown on return; any
 * exception is ignored.
 */
package com.example.apologize.excetek.Media;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.example.apologize.excetek.Base.Common;
import com.example.apologize.excetek.Base.ScaleImage;
import com.example.apologize.excetek.R;

public class PicShow extends AppCompatActivity {

    ScaleImage pic;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picshow);
        pic=(ScaleImage) findViewById(R.id.pic);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            pic.SetmBitmap(Common.FixTreeShowIngPic);
        }catch (Exception ex ){

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
