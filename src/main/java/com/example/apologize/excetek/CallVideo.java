/*
 * Lets the user record, play and delete one video for a service call. The file path lives in the
 * Call_Film column of the local SQLite table call, and at runtime in im1's tag, where "" means no
 * video. GetData loads the path when the screen is created, and the thumbnail is drawn once the
 * view knows its size. Recording goes through the TakeVideo screen, whose returned filename is
 * saved to the row, and deleting clears both the file and the column.
 */
package com.example.apologize.excetek;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.apologize.excetek.Base.BaseActivity;
import com.example.apologize.excetek.Base.MyDBHelper;
import com.example.apologize.excetek.Base.TakePhoto;
import com.example.apologize.excetek.Base.TakeVideo;

public class CallVideo extends BaseActivity {

    String Call_ID="";
    boolean CanModify=false;
    ImageView btnBack,im1;
    Button btnDelete,btnStart,btnPlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_callvideo);

        //查找按件
        findViews();

        Call_ID=getIntent().getStringExtra("Call_ID");
        // With no extra the screen is editable; read-only callers pass false, which disables
        // recording and deleting but leaves playback on.
        CanModify=getIntent().getBooleanExtra("canmodify",true);

        //取得資料
        GetData();

        if (CanModify==false){
            btnStart.setEnabled(false);
            btnDelete.setEnabled(false);
        }
    }

    void findViews(){
        im1 = new AppCompatImageView(this){
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                if (getTag().toString().trim().length()>0){
                    im1.setImageBitmap(TakeVideo.getVideoThumbnail(getTag().toString(),im1.getWidth(),im1.getHeight()));
                }
            }
        };
        // The tag must be set before the view is added to the layout, because onSizeChanged reads
        // it.
        im1.setTag("");
        im1.setImageResource(R.drawable.emptyvideo);
        ((LinearLayout)findViewById(R.id.lin1)).addView(im1,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));//放到視圖

        //回上一頁
        btnBack=(ImageView)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CallVideo.this.finish();
            }
        });

        //刪除
        btnDelete=(Button)findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (im1.getTag().toString().trim().equals("")==false){
                    // The database row is cleared only when the file delete succeeds, so the
                    // stored path and the file stay in step.
                    if (TakeVideo.FileDelete(im1.getTag().toString().trim())){
                        im1.setTag("");

                        im1.setImageResource(R.drawable.emptyvideo);

                        SQLiteDatabase db = null;
                        try{
                            MyDBHelper mHelper = new MyDBHelper(CallVideo.this);
                            db = mHelper.getWritableDatabase();
                            ContentValues cv = new ContentValues();
                            cv.put("Call_Film","");
                            db.update("call", cv,"Call_ID=?", new String[]{String.valueOf(Call_ID)});

                        }catch(Exception ex){
                            ex.printStackTrace();
                        }finally {
                            if (db != null)
                                db.close();
                        }
                    }
                }
            }
        });

        //播放
        btnPlay=(Button)findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (im1.getTag().toString().trim().equals("")==false) {
                    TakeVideo.playVideo(CallVideo.this,im1.getTag().toString().trim());
                }
            }
        });

        //開始錄影
        btnStart=(Button)findViewById(R.id.btnStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //判斷是否已存在影像
                if (im1.getTag().toString().trim().length()>0){
                    ToastError(getString(R.string.Pleasedeletethefilmfirst));
                    return;
                }
                //檢查錄影權限
                if (TakePhoto.picture(CallVideo.this)){
                    Intent intent =new Intent(CallVideo.this, TakeVideo.class);
                    // Request code 11 is matched in onActivityResult.
                    startActivityForResult(intent, 11);
                }
            }
        });
    }

    void GetData(){
        MyDBHelper mHelper = new MyDBHelper(this);
        SQLiteDatabase db = mHelper.getWritableDatabase();

        Cursor cursor = null;
        try {
                //抓待修資料（從call表)
                cursor = db.rawQuery("select * from call where Call_ID=?",new String[]{String.valueOf(Call_ID)});
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        String filmname = cursor.getString(cursor.getColumnIndex("Call_Film"));
                        // A path is kept only if it is non-empty and the file still exists;
                        // otherwise the empty placeholder stays.
                        if (filmname.trim().length()>0 && TakeVideo.FileExists(filmname)) {
                            im1.setTag(filmname);
                        }
                    }
                }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally{
            db.close();
            cursor.close();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11 && resultCode == RESULT_OK)
        {
            SQLiteDatabase db=null;
            try{
                String filename = data.getStringExtra("filename");
                MyDBHelper mHelper = new MyDBHelper(this);
                db = mHelper.getWritableDatabase();
                ContentValues cv = new ContentValues();

                cv.put("Call_Film",filename);
                // Marks the call row as changed.
                cv.put("begionModify",1);//是否開始修改

                int rows=db.update("call", cv,"Call_ID=?", new String[]{String.valueOf(Call_ID)});

                // If no row has this Call_ID, nothing is saved, and the new file is deleted so no
                // unreferenced recording is left behind.
                if (rows>0){
                    im1.setImageBitmap(TakeVideo.getVideoThumbnail(filename,im1.getWidth(),im1.getHeight()));
                    im1.setTag(filename);
                }
                else {
                    TakeVideo.FileDelete(filename);
                }

            }catch(Exception ex){
                ex.printStackTrace();
            }finally {
                if (db != null)
                    db.close();
            }
        }
    }
}
