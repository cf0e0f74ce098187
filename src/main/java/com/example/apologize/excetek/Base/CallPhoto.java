/*
 * Lets the user attach one photo to a call stored in the local SQLite call table. The photo's file
 * name is kept in the Call_Mcp column of the row for Call_ID, and on screen in im1's tag, where an
 * empty tag means no photo. onCreate reads Call_ID and the canmodify flag, and GetData loads an
 * existing name if its file still exists. Taking or picking a photo first creates a new file under
 * EXCETEK on external storage. The camera writes straight into that file, while an album pick is
 * decoded and re-encoded into it. SaveImageFileNameToSQLite then records the name and sets
 * begionModify before showing the image, and delete removes the file and clears the column.
 */
package com.example.apologize.excetek.Base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.example.apologize.excetek.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CallPhoto extends BaseActivity {
    ImageView im1, btnBack;
    Button btnDelete, btnStart, btnPlay;
    // Static so that a screen rebuilt while the camera app is open (the phone turned) still has it.
    private static File mImageFile;
    String Call_ID = "";   //記錄故障代號
    /**
     * Defaults to true when the canmodify extra is absent, so editing is allowed unless the caller
     * passes false.
     */
    boolean CanModify = false;
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult.
     */
    public static final int REQUEST_CAMERA = 1;
    public static final int REQUEST_ALBUM = 2;
    public static final int REQUEST_CROP = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_callphoto);

        findViews();
        Call_ID = getIntent().getStringExtra("Call_ID");
        CanModify = getIntent().getBooleanExtra("canmodify", true);
        GetData();
        // Only capture and delete are disabled; play stays enabled so a read-only call can still
        // show its photo.
        if (!CanModify) {
            btnStart.setEnabled(false);
            btnDelete.setEnabled(false);
        }

    }

    void findViews() {
        //動態建立ImageView
        im1 = new AppCompatImageView(this) {
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                if (getTag().toString().trim().length() > 0)
                    im1.setImageBitmap(TakePhoto.FileToBitmap(getTag().toString(), im1.getWidth(), im1.getHeight()));
            }
        };
        // The tag must hold a string before layout, since onSizeChanged calls getTag().toString().
        im1.setTag("");
        im1.setImageResource(R.drawable.emptyphoto);
        LinearLayout lin1 = (LinearLayout) findViewById(R.id.lin1);
        lin1.addView(im1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnDelete = (Button) findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty tag means there is no photo to delete.
                if (im1.getTag().toString().trim().equals(""))
                    return;
                // The tag and the Call_Mcp column are cleared only when the file delete succeeds,
                // so a failed delete keeps the record pointing at the file.
                if (TakeVideo.FileDelete(im1.getTag().toString().trim())) {
                    im1.setTag("");
                    im1.setImageResource(R.drawable.emptyphoto);
                    //從SQLite把檔案名稱刪除
                    SQLiteDatabase sqLiteDatabase = null;
                    try {
                        MyDBHelper dbHelper = new MyDBHelper(CallPhoto.this);
                        sqLiteDatabase = dbHelper.getWritableDatabase();
                        ContentValues cv = new ContentValues();
                        cv.put("Call_Mcp", "");
                        // If no row has this Call_ID, nothing is updated.
                        sqLiteDatabase.update("call", cv, "Call_ID=?", new String[]{String.valueOf(Call_ID)});
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Closed in finally so the database is released even when the update
                        // throws.
                        if (sqLiteDatabase != null)
                            sqLiteDatabase.close();
                    }
                }
            }
        });

        btnPlay = (Button) findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (im1.getTag().toString().trim().equals(""))
                    return;
                TakePhoto.showJPG(CallPhoto.this, im1.getTag().toString().trim());
            }
        });

        btnStart = (Button) findViewById(R.id.btnStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only one photo per call is allowed: an existing one must be deleted before a new
                // one is taken.
                if (im1.getTag().toString().trim().length() > 0)
                    ToastError(getString(R.string.Pleasedeletethephotofirst));
                else {
                    // The source chooser opens only when TakePhoto.picture returns true.
                    if (TakePhoto.picture(CallPhoto.this)) {
                        new AlertDialog.Builder(CallPhoto.this)
                                .setTitle(getString(R.string.ImageSource)).setItems(new String[]{getString(R.string.Takeaphoto), getString(R.string.Album)},
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Item 0 is the camera entry and item 1 the album entry,
                                        // matching the order of the array above.
                                        if (i == 0)
                                            selectCamera();
                                        else
                                            selectAlbum();
                                    }
                                }).create().show();
                    }
                }

            }
        });
    }

    void GetData() {
        MyDBHelper myDBHelper = new MyDBHelper(this);
        SQLiteDatabase dbR = myDBHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            // Only the first matching row is read.
            cursor = dbR.rawQuery("select * from call where Call_ID=?", new String[]{String.valueOf(Call_ID)});
            if (cursor != null && cursor.moveToNext()) {
                String Call_Mcp = cursor.getString(cursor.getColumnIndex("Call_Mcp"));
                // The name is kept only when it is non-blank and its file still exists; otherwise
                // the tag stays empty and the placeholder image remains.
                if (Call_Mcp.trim().length() > 0)
                    if (TakeVideo.FileExists(Call_Mcp))
                        im1.setTag(Call_Mcp);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            dbR.close();
            cursor.close();
        }
    }


    private void createImageFile() {
        // 存放照片的資料夾
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EXCETEK");

        if (!folder.exists()) {
            folder.mkdirs();
        }
        // 存放照片的檔名
        String filename = System.currentTimeMillis() + ".jpg";
        // The millisecond timestamp gives each capture a new name; mImageFile is then shared by
        // selectCamera, the album branch and SaveImageFileNameToSQLite, so it must be set before
        // either result arrives.
        mImageFile = new File(Environment.getExternalStorageDirectory() + "/EXCETEK", filename);

        try {
            // Creates an empty file up front; callers check exists() afterwards, and if creation
            // failed they stop after this toast.
            mImageFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            ToastError(getString(R.string.Filefailed));
        }
    }

    //呼叫系統照相機
    private void selectCamera() {
        createImageFile();
        if (mImageFile.exists()) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT the camera writes the full image into mImageFile instead of
            // returning a thumbnail in the result Intent.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mImageFile));
            startActivityForResult(cameraIntent, REQUEST_CAMERA);
        }
    }

    //呼叫系統相簿
    private void selectAlbum() {
        // 從相簿取得照片
        Intent albumIntent = new Intent(Intent.ACTION_PICK);
        // Restricts the picker to images in shared external storage.
        albumIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(albumIntent, REQUEST_ALBUM);
    }

    // 裁切圖片
    private void cropImage(Uri pictureUri) {
        // 裁切照片的指令
        Intent cropIntent = new Intent("com.android.camera.action.CROP");

        // Equal aspect values ask the cropper for a square crop; its output goes into mImageFile
        // like the camera's.
        int aspectX = 2;
        int aspectY = 2;

        cropIntent.setDataAndType(pictureUri, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("aspectX", aspectX);
        cropIntent.putExtra("aspectY", aspectY);
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mImageFile));
        startActivityForResult(cropIntent, REQUEST_CROP);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 太多 Action，使用 switch 來判斷
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_CAMERA:
                    // The camera has already written into mImageFile, so only the name needs
                    // saving.
                    SaveImageFileNameToSQLite();
                    break;
                case REQUEST_ALBUM:
                    // The album image is copied into a new file of the app's own rather than
                    // linked, so later deletion never touches the user's original.
                    createImageFile();
                    if (mImageFile.exists()) {
                        Uri uri = data.getData();
                        try {
                            // Resolves the picked content Uri to a file path through the DATA
                            // column, then decodes that file and re-encodes it as JPEG at quality
                            // 100 into mImageFile.
                            String[] filePath = {MediaStore.Images.Media.DATA};
                            Cursor cursor = getContentResolver().query(uri, filePath, null, null, null);
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(filePath[0]);
                            String picturePath = cursor.getString(columnIndex);
                            cursor.close();
                            Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
                            FileOutputStream fos = new FileOutputStream(mImageFile);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.flush();
                            fos.close();
                            SaveImageFileNameToSQLite();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any failure along the way removes the new file so no empty or
                            // partial file is left behind.
                            mImageFile.delete();
                            ToastError(getString(R.string.Filefailed));
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Records mImageFile's name for this call and marks the row as modified through begionModify.
     */
    void SaveImageFileNameToSQLite() {
        //把檔案名稱存在SQLite
        SQLiteDatabase sqLiteDatabase = null;
        try {
            MyDBHelper dbHelper = new MyDBHelper(this);
            sqLiteDatabase = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("Call_Mcp", mImageFile.getName());
            cv.put("begionModify", 1);
            int rows = sqLiteDatabase.update("call", cv, "Call_ID=?", new String[]{String.valueOf(Call_ID)});
            // The screen is updated only when a row was actually changed; when no row has this
            // Call_ID, the file is deleted because nothing would refer to it.
            if (rows > 0) {
                im1.setTag(mImageFile.getName());
                // Scaled to the view's current size, which is already set by the time a result
                // returns.
                im1.setImageBitmap(TakePhoto.FileToBitmap(mImageFile.getName(), im1.getWidth(), im1.getHeight()));
            } else
                TakeVideo.FileDelete(mImageFile.getName());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (sqLiteDatabase != null)
                sqLiteDatabase.close();
        }
    }


}
