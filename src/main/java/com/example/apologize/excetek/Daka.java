/*
 * Records the start and end times of one service call, chosen by the "Call_ID" extra, and shows
 * any times already stored. On open, the two fields are filled either from the local "call" table
 * through getData or from CallHistory.SelectItem, depending on the "datafromsqlite" extra.
 * Recording a start asks for confirmation, then on a worker thread updates the remote web_call row
 * through DBSearch and, only if that succeeds, the local row. It then posts the outcome back to
 * the UI thread through myHandler. Recording an end needs a start time in its field, runs on the
 * UI thread and writes only the local table.
 */
package com.example.apologize.excetek;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.example.apologize.excetek.Base.BaseActivity;
import com.example.apologize.excetek.Base.CallHistory;
import com.example.apologize.excetek.Base.DBSearch;
import com.example.apologize.excetek.Base.MyDBHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Daka extends BaseActivity {
    /**
     * Key for the remote and local updates and for the lookup in getData, taken from the launching
     * intent.
     */
    String Call_ID="";
    /**
     * Read from the "canmodify" extra with a default of true; false disables both buttons once the
     * fields are filled.
     */
    boolean CanModify=false;
    /**
     * Read from the "datafromsqlite" extra with a default of true; picks the local table rather
     * than CallHistory.SelectItem as the source of the shown times.
     */
    boolean DataFromSQLite=true;
    Button btnStartTime,btnEndTime;
    EditText edStartTime,edEndTime;
    LinearLayout lin1;
    ProgressDialog dialog;
    /**
     * Created with the activity on the UI thread, so runnables posted from the worker thread run
     * on the UI thread.
     */
    Handler myHandler=new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daka);
        // Must run before getData or the SelectItem branch, since both write to the views it looks
        // up.
        findViews();
        Call_ID=getIntent().getStringExtra("Call_ID");
        CanModify=getIntent().getBooleanExtra("canmodify",true);
        DataFromSQLite=getIntent().getBooleanExtra("datafromsqlite",true);
        if(DataFromSQLite){
            getData();
        }else{
            // Any "null" text in the stored value is removed, so a time that was never recorded
            // shows as an empty field.
            edStartTime.setText(CallHistory.SelectItem.get("Call_ServiceTimeS").replace("null",""));
            edEndTime.setText(CallHistory.SelectItem.get("Call_ServiceTimeE").replace("null",""));
        }
        // Runs after getData, so it can only disable buttons further; it never turns back on a
        // button that getData disabled.
        if(!CanModify){
            btnStartTime.setEnabled(false);
            btnEndTime.setEnabled(false);
        }
    }
    void findViews(){
        btnStartTime=(Button)findViewById(R.id.btnStartTime);
        btnEndTime=(Button)findViewById(R.id.btnEndTime);
        btnStartTime.setOnClickListener(btnStartTimeClick);
        btnEndTime.setOnClickListener(btnEndTimeClick);
        edStartTime=(EditText)findViewById(R.id.edStartTime);
        edEndTime=(EditText)findViewById(R.id.edEndTime);
        lin1=(LinearLayout)findViewById(R.id.lin1);
        // A tap on this area closes the screen without recording anything.
        lin1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }
    /**
     * Confirming records the start time; cancelling closes the whole screen, not just the dialog.
     */
    View.OnClickListener btnStartTimeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new AlertDialog.Builder(Daka.this).setTitle(getString(R.string.Isittimetorecord))
                    .setMessage(getString(R.string.Cantchangeafterconfirmation))
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Shown on the UI thread before the worker starts, and dismissed in
                            // the runnable posted from the worker's finally block.
                            dialog= ProgressDialog.show(Daka.this, getString(R.string.loading),  getString(R.string.wait));
                            new Thread(new Runnable() {
                                // Written on the worker thread and read in the posted runnable; it
                                // stays false unless the remote update and the local update both
                                // succeed.
                                boolean updateDone=false;
                                @Override
                                public void run() {
                                    MyDBHelper myDBHelper = new MyDBHelper(Daka.this);
                                    SQLiteDatabase db = myDBHelper.getWritableDatabase();
                                    // The time is formatted once, so the server row, the local row
                                    // and the field all get the same text.
                                    String timeTxt= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                                    // Location text comes from the static locationSupport in Menu2
                                    // and is stored as the start position.
                                    String Location=Menu2.locationSupport.GetLocation();
                                    try {
                                        DBSearch dbSearch=new DBSearch();
                                        dbSearch.PutParameter("Call_ID",Call_ID);
                                        dbSearch.PutParameter("Call_ServiceTimeS",timeTxt);
                                        dbSearch.PutParameter("Call_StartLat",Location);
                                        // The remote update also sets Call_CSID to 4. The local
                                        // table is touched only when DBSearch returns
                                        // Result.modified, so a remote write that fails or matches
                                        // no row leaves the local row as it was.
                                        if(dbSearch.Update("update web_call set Call_ServiceTimeS=@Call_ServiceTimeS , Call_StartLat=@Call_StartLat,Call_CSID=4 where Call_ID=@Call_ID")==DBSearch.Result.modified){
                                            ContentValues cv = new ContentValues();
                                            cv.put("Call_ServiceTimeS",timeTxt);
                                            cv.put("Call_StartLat", Location);
                                            // begionModify is set to 1 on the local row along with
                                            // the new start values.
                                            cv.put("begionModify", 1);
                                            int rows=db.update("call", cv, "Call_ID=?", new String[]{String.valueOf(Call_ID)});
                                            // rows is 0 when no local row has this Call_ID;
                                            // updateDone then stays false even though the server
                                            // row was changed.
                                            if(rows>0){
                                                updateDone=true;
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    } finally {
                                        // The finally block runs after success and after an
                                        // exception, so the database is closed and a result is
                                        // posted on every path.
                                        db.close();
                                        // Dialog and field changes must happen on the UI thread,
                                        // hence the post instead of touching the views here.
                                        myHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                                if(updateDone){
                                                    edStartTime.setText(timeTxt);
                                                    ToastError(getString(R.string.Recordedtime));
                                                    finish();
                                                }else{
                                                    // On failure the activity stays open, so the user
                                                    // can tap the button again.
                                                    ToastError(getString(R.string.Storagefailure));
                                                }
                                            }
                                        });
                                    }

                                }
                            }).start();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Daka.this.finish();
                        }
                    }).show();
        }
    };
    View.OnClickListener btnEndTimeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The end step needs a non-blank start field; a field holding only spaces counts as
            // empty.
            if(edStartTime.getText().toString().trim().length()==0){
                ToastError(getString(R.string.Pleasecompletethefirststepfirst));
                btnStartTime.requestFocus();
            }else{
                new AlertDialog.Builder(Daka.this).setTitle(getString(R.string.Isittimetorecord))
                        .setMessage(getString(R.string.Cantchangeafterconfirmation))
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Unlike the start step, this runs on the UI thread and makes no
                                // remote update; only the local row changes.
                                MyDBHelper myDBHelper = new MyDBHelper(Daka.this);
                                SQLiteDatabase db = myDBHelper.getWritableDatabase();
                                try {
                                    // The field is set before the update, so it shows the new time
                                    // even if the update then fails.
                                    edEndTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                    ContentValues cv = new ContentValues();
                                    cv.put("Call_ServiceTimeE",edEndTime.getText().toString());
                                    cv.put("Call_EndLat", Menu2.locationSupport.GetLocation());
                                    // begionModify is set to 1 here as well as in the start step.
                                    cv.put("begionModify", 1);
                                    int rows=db.update("call", cv, "Call_ID=?", new String[]{String.valueOf(Call_ID)});
                                    // When no row matched, no message is shown and the screen
                                    // stays open.
                                    if(rows>0){
                                        ToastError(getString(R.string.Recordedtime));
                                        finish();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } finally {
                                    db.close();
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Daka.this.finish();
                            }
                        }).show();
            }
        }
    };
    /**
     * Reads the first local row for Call_ID. For each time that holds non-blank text, it fills the
     * field and disables that button, so a recorded step cannot be recorded again.
     */
    void getData(){
        MyDBHelper myDBHelper = new MyDBHelper(Daka.this);
        SQLiteDatabase db = myDBHelper.getWritableDatabase();
        Cursor cursor=null;
        try {
            cursor=db.rawQuery("select * from call where Call_ID=?", new String[]{String.valueOf(Call_ID)});
            if(cursor!=null&&cursor.moveToNext()){
                String Call_ServiceTimeS=cursor.getString(cursor.getColumnIndex("Call_ServiceTimeS"));
                String Call_ServiceTimeE=cursor.getString(cursor.getColumnIndex("Call_ServiceTimeE"));

                if(Call_ServiceTimeS.trim().length()>0){
                    btnStartTime.setEnabled(false);
                    edStartTime.setText(Call_ServiceTimeS);
                }
                if(Call_ServiceTimeE.trim().length()>0){
                    btnEndTime.setEnabled(false);
                    edEndTime.setText(Call_ServiceTimeE);
                }
            }
        } catch (Exception ex) {

        } finally {
            // cursor stays null if rawQuery threw, hence the check before closing.
            if(cursor!=null)
                cursor.close();
            db.close();
        }
    }
    /**
     * Every close, from any button or the lin1 tap, plays the activity_close animation instead of
     * the default one.
     */
    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(0,R.anim.activity_close);
    }
}
