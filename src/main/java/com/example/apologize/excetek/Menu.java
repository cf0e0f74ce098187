/*
 * Presents the main menu screen. Its button handlers open the Porduct screen, start photo capture
 * or picking through TakePhoto, or open TakeVideo when TakePhoto.picture allows it. Picked media
 * come back through onActivityResult. It resolves the returned content Uri to a file path, checks
 * the path's extension against the request code, and uploads the file on a background thread. The
 * upload result returns to the UI thread through myHandler and is shown in a success dialog. A
 * Uri, path, extension or request code that fails these checks ends in the same error dialog.
 */
package com.example.apologize.excetek;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;

import com.example.apologize.excetek.Base.BaseActivity;
import com.example.apologize.excetek.Base.Common;
import com.example.apologize.excetek.Base.TakePhoto;
import com.example.apologize.excetek.Base.TakeVideo;

import java.io.File;

public class Menu extends BaseActivity
{
    /**
     * Built during construction on the UI thread, so it is bound to that thread's Looper.
     * Runnables posted from the upload threads therefore run where dialogs may be shown.
     */
    Handler myHandler = new Handler();
@Override
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_menu);
    findviews();
}

    void findviews()
    {

    }

    /**
     * Click handler that opens the Porduct activity. The View argument is not used.
     */
    public void onfixcode(View v)
    {
        Intent intent = new Intent(Menu.this,Porduct.class);

        startActivity(intent);
    }

    public void onphoto(View v)
    {
        TakePhoto.TakePhoto(this);
    }

    public void onuoloadphoto(View v)
    {
        TakePhoto.GetPhoto(this);
    }

    /**
     * Opens TakeVideo only when TakePhoto.picture returns true for this activity; otherwise the
     * tap does nothing here.
     */
    public void onuploadfilm(View v)
    {
        if(TakePhoto.picture(Menu.this))
        {
            Intent intent = new Intent(Menu.this,TakeVideo.class);

            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a cancelled picker, is dropped without a
        // dialog.
        if(resultCode==RESULT_OK)
        {
            Uri uri = data.getData();
            //取得真实地址
            String[] proj = {MediaStore.Images.Media.DATA};
            // Maps the returned content Uri to a file path; a null cursor means there was no Uri or
            // it could not be resolved.
            Cursor cursor = uri == null ? null : managedQuery( uri, proj, null, null, null);
            if(cursor==null)
            {
                DialogeError("上傳檔案失敗","您選擇的不是有效檔案");
            }
            else
            {

                // getColumnIndexOrThrow throws IllegalArgumentException when the resolved row has
                // no DATA column, instead of returning -1.
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                // Only the first row is read; a Uri resolves to a single media item. No row or no
                // stored path gives an empty path, which no case below accepts.
                String imgPath = cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
                if(imgPath==null) imgPath = "";

                // Set only when a branch below accepts the file and starts its upload. It stays
                // false for an unmatched request code too, so that case also ends in the error
                // dialog.
                boolean   FileIsOK = false;

                switch (requestCode)
                {
                    case  77:
                        // Only the end of the path is matched, and the match is case-sensitive:
                        // "a.jpg" passes, while "a.JPG" and "a.jpeg" do not.
                        if(imgPath.endsWith("jpg")||imgPath.endsWith("png"))
                        {
                                final File file = new File(imgPath);
                                if(file!=null)
                                {
                                    FileIsOK=true;
                                    // The upload runs on a plain new Thread so onActivityResult
                                    // returns at once; the thread is not tied to the activity's
                                    // lifecycle.
                                    Thread t   = new Thread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            final String result  = TakePhoto.UpLoadPhoto(file, Common.UpLoadPhoto_Path);

                                            // The result text is posted back through myHandler
                                            // because the dialog must be shown from the UI thread.
                                            myHandler.post(new Runnable() {
                                                @Override
                                                public void run()
                                                {
                                                    DialogeSuccess("",result);
                                                }
                                            });

                                        }

                                    });
                                    t.start();
                                }
                        }
                        break;

                    case 88:
                            // Only paths ending in "mp4" pass. Videos go through the same upload
                            // helper as photos, and only the target Common.UpLoadVideo_Path
                            // differs.
                            if(imgPath.endsWith("mp4"))
                            {
                                final File file = new File(imgPath);
                                    if(file!=null)
                                    {
                                        FileIsOK=true;
                                        Thread t =new Thread(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                final String result  = TakePhoto.UpLoadPhoto(file, Common.UpLoadVideo_Path);

                                                myHandler.post(new Runnable() {
                                                    @Override
                                                    public void run()
                                                    {
                                                        DialogeSuccess("",result);
                                                    }
                                                });
                                            }
                                        });
                                        t.start();
                                    }
                            }
                    break;
                }
                // Reached after a failed extension check or an unmatched request code. A started
                // upload reports its own result later through the posted Runnable.
                if(!FileIsOK)
                {
                    DialogeError("上傳檔案失敗","您選擇的不是有效檔案");
                }
            }
        }
    }
}
