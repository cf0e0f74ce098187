/*
 * Shows and captures a customer signature and a satisfaction rating for one call. The stored
 * signature comes either from the local SQLite call table or from the hex text in
 * CallHistory.SelectItem. ByteArrayDrawing decides what fills lin1: a decoded image with the
 * rating locked, or an empty SignDrawl canvas to sign on. Save is allowed only after the canvas
 * has been touched. It writes a JPEG of the drawing, the rating and begionModify set to 1 to the
 * call row. Clear blanks the stored signature and puts a fresh canvas in place of the image.
 */
package com.example.apologize.excetek;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.example.apologize.excetek.Base.BaseActivity;
import com.example.apologize.excetek.Base.CallHistory;
import com.example.apologize.excetek.Base.MyDBHelper;
import com.example.apologize.excetek.Base.SignDrawl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Sign extends BaseActivity {


    LinearLayout lin1;

    ImageView im1;
    SignDrawl signDrawl;
    RatingBar ratingBar;
    Button btnSave, btnClear;
    ImageView btnBack;
    ProgressDialog dialog;
    Handler myHandler = new Handler();
    /**
     * Key of the row in the local call table that this screen reads and writes.
     */
    String Call_ID = "";
    boolean CanModify = false;
    /**
     * Chooses where the stored signature comes from: the local call table, or the hex text in
     * CallHistory.SelectItem.
     */
    boolean DataFromSQLite = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        findViews();


        Call_ID = getIntent().getStringExtra("Call_ID");
        // Unlike the history screen, editing is on unless the caller turns it off.
        CanModify = getIntent().getBooleanExtra("canmodify", true);
        DataFromSQLite = getIntent().getBooleanExtra("datafromsqlite", true);

        if (DataFromSQLite)
            getData();
        else //取得主網的案件
        {

            // The first two characters are dropped, and the rest is read as hex text with two
            // digits per byte. An odd trailing digit is ignored.
            // A call never signed has an empty text, which gives no bytes.
            String Call_signin = CallHistory.SelectItem.get("Call_signin");
            String FullData = Call_signin.length() < 2 ? "" : Call_signin.substring(2).toUpperCase();

            char[] hexdata = FullData.toCharArray();//切16碼
            // Two hex digits make one byte, so 10 digits give 5 bytes.
            int len = hexdata.length / 2;
            byte[] out = new byte[len];
            for (int i = 0; i < len; i++) {
                int high = Character.digit(hexdata[i * 2], 16);
                int low = Character.digit(hexdata[i * 2 + 1], 16);
                // For example, the digits 8F give high 8 and low 15, so value is 143. This is then
                // stored as the byte -113.
                int value = high << 4 | low;
                if (value > 127) value -= 256;//大於127轉成負值以放入byte[]
                out[i] = (byte) (value);
            }
            // decodeByteArray returns null for the empty array or for bytes it cannot decode.
            // ByteArrayDrawing then shows a blank canvas instead of an image.
            Bitmap signature = BitmapFactory.decodeByteArray(out, 0, out.length);

            ByteArrayDrawing(signature);
            try {
                // A missing or non-numeric satisfaction value makes the parse throw, so the rating
                // falls back to 0.
                ratingBar.setRating(Float.parseFloat(CallHistory.SelectItem.get("Call_Satisfaction")));
            } catch (Exception ex) {
                ratingBar.setRating(0);
            }
        }

        // A read-only view also locks the rating bar, which ByteArrayDrawing may have left enabled
        // when it showed a blank canvas.
        if (!CanModify) {
            btnSave.setEnabled(false);
            btnClear.setEnabled(false);
            ratingBar.setEnabled(false);
            lin1.setEnabled(false);
        }

    }

    void findViews() {
        lin1 = (LinearLayout) findViewById(R.id.lin1);

        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(btnSaveClick);
        btnClear = (Button) findViewById(R.id.btnClear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If a canvas is already present it is wiped. Otherwise a stored image is showing,
                // or nothing was loaded, so that image is replaced by a new canvas.
                if (signDrawl != null) {
                    signDrawl.clear();
                } else {
                    lin1.removeView(im1);
                    signDrawl = new SignDrawl(Sign.this);
                    signDrawl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    lin1.addView(signDrawl);
                }

                // The stored signature is blanked in SQLite right away, before any new one is
                // saved. The update matches by Call_ID, so it changes nothing when there is no
                // local row.
                MyDBHelper myDBHelper = new MyDBHelper(Sign.this);
                SQLiteDatabase db = myDBHelper.getWritableDatabase();
                try {
                    ContentValues cv = new ContentValues();
                    byte[] emptybyte = new byte[0];
                    cv.put("Call_signin", emptybyte);
                    db.update("call", cv, "Call_ID=?", new String[]{String.valueOf(Call_ID)});
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    db.close();
                }

                // A cleared signature also resets the rating and unlocks it, since
                // ByteArrayDrawing locks it while an image is shown.
                ratingBar.setRating(0);
                ratingBar.setEnabled(true);
            }
        });
        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        // Five whole stars, starting at 3. getData or the parse in onCreate then overwrites this
        // default.
        ratingBar.setMax(5);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        ratingBar.setRating(3);
    }

    View.OnClickListener btnSaveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            // Only a canvas the user has drawn on can be saved. While a stored image is showing,
            // signDrawl is null until Clear is pressed.
            if (signDrawl == null || !signDrawl.getTouched()) {
                ToastError(getString(R.string.Notsignedyet));
                return;
            }

            // Both buttons stay off while the save runs, so a second tap cannot start another
            // write or wipe the drawing mid-save. They come back on only if the save fails.
            btnSave.setEnabled(false);
            btnClear.setEnabled(false);

            dialog = new ProgressDialog(Sign.this);
            dialog = ProgressDialog.show(Sign.this, "", getString(R.string.wait));
            //儲存到SQLite
            new Thread(new Runnable() {
                // These fields are set up when the Runnable is built, so the database is opened on
                // the main thread before the worker starts.
                Bitmap bitmap = null;
                MyDBHelper myDBHelper = new MyDBHelper(Sign.this);
                SQLiteDatabase db = myDBHelper.getWritableDatabase();
                boolean saveOK = false;

                @Override
                public void run() {
                    try {
                        bitmap = signDrawl.save();

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // The drawing is stored as JPEG at quality 100, and that byte array
                        // becomes the Call_signin blob.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        bos.flush();
                        bos.close();
                        byte[] vByteArray = bos.toByteArray();

                        ContentValues cv = new ContentValues();
                        cv.put("Call_Satisfaction", ratingBar.getRating());
                        cv.put("Call_signin", vByteArray);
                        // Sets begionModify to 1 on the row together with the new signature and
                        // rating.
                        cv.put("begionModify", 1);
                        int rows = db.update("call", cv, "Call_ID=?", new String[]{String.valueOf(Call_ID)});
                        // The save counts as done only if some row has this Call_ID. With no local
                        // row, nothing is written and the failure message is shown.
                        if (rows > 0) saveOK = true;

                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (dialog != null) dialog.dismiss();
                                if (saveOK) {
                                    ToastError(getString(R.string.Successfulstorage));
                                    finish();
                                }
                                else {
                                    ToastError(getString(R.string.Storagefailure));
                                    btnSave.setEnabled(true);
                                    btnClear.setEnabled(true);
                                }
                            }
                        });

                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        db.close();
                    }

                }
            }).start();

        }
    };

    void getData() {
        MyDBHelper myDBHelper = new MyDBHelper(this);
        SQLiteDatabase db = myDBHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            // Only the first matching row is read. If none matches, nothing is added to lin1 and
            // the rating keeps its default of 3.
            cursor = db.rawQuery("select * from call where Call_ID=?", new String[]{String.valueOf(Call_ID)});
            if (cursor != null && cursor.moveToNext()) {
                int Call_Satisfaction = cursor.getInt(cursor.getColumnIndex("Call_Satisfaction"));
                ratingBar.setRating(Call_Satisfaction);
                byte[] vByteArray = cursor.getBlob(cursor.getColumnIndex("Call_signin"));
                // A null blob gives a null bitmap, and so a blank canvas. An empty blob, as
                // written by Clear, also fails to decode and gives a canvas too.
                Bitmap vBitmap = vByteArray == null ? null : BitmapFactory.decodeByteArray(vByteArray, 0, vByteArray.length);

                ByteArrayDrawing(vBitmap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
            cursor.close();
        }
    }

    void ByteArrayDrawing(Bitmap vBitmap) {

        if (vBitmap != null) {//有資料就用ImageView顯示，否則放上畫布
            im1 = new ImageView(Sign.this);
            im1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            lin1.addView(im1);
            im1.setImageBitmap(vBitmap);
            // A stored signature keeps its rating fixed until Clear replaces the image with a
            // canvas.
            ratingBar.setEnabled(false);
        } else {
            signDrawl = new SignDrawl(this);
            signDrawl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            lin1.addView(signDrawl);
        }

    }
    /**
     * Opens the PayCode screen. It passes no Call_ID or other extras.
     */
    public void paycode(View view) {
        Intent intent = new Intent(this,PayCode.class);
        this.startActivity(intent);
    }
}
