/*
 * Shows the error records stored locally for one Call_ID, newest first, and uploads one to the
 * server when it is tapped and confirmed. GetData copies rows from the SQLite errortable into
 * errorlist, which the list adapter reads directly. An upload runs on a background thread through
 * DBSearch. It deletes any server row for the same Call_ID and time, inserts one with an empty
 * message, then appends the full text in 300-character pieces. A progress dialog and the final
 * toast are handled on the main thread through myHandler, using the shared done flag.
 */
package com.example.apologize.excetek.Base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.apologize.excetek.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ErrorMessage extends BaseActivity {

    ListView listView;
    ImageView btnBack;

    /**
     * Taken from the launching intent's Call_ID extra; used both for the local query and as an
     * upload parameter.
     */
    String Call_ID="";
    /**
     * Each item holds title, errortime, message and the full text under hide.
     */
    List<HashMap<String,String>>  errorlist=new ArrayList<>();

    ProgressDialog dialog=null;
    Handler myHandler=new Handler();
    /**
     * Set true at the start of each upload and cleared by any failing step; the result toast reads
     * it afterwards.
     */
    boolean done=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_errormessage);

        findviews();
        Call_ID= getIntent().getStringExtra("Call_ID");
        // Rows are loaded synchronously on the main thread before the adapter is attached.
        GetData();
        ListToListView();
    }

    void findviews(){
        listView=(ListView)findViewById(R.id.listView);

        btnBack=(ImageView)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(ErrorMessage.this)
                        .setMessage(R.string.SendErrorToServer)
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The tapped position indexes errorlist directly, since the
                                // adapter shows it in the same order.
                                UploadErrorTxt(position);
                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
            }
        });
    }


    void UploadErrorTxt(final int i){
        done=true;
        dialog=new ProgressDialog(this);
        dialog=ProgressDialog.show(ErrorMessage.this,getString(R.string.loading),getString(R.string.wait));
        new Thread(new Runnable() {
            @Override
            public void run() {
                DBSearch db=new DBSearch();

                // The names match the @Call_ID and @DateTime placeholders in the SQL text.
                db.PutParameter("Call_ID",Call_ID);
                db.PutParameter("DateTime",errorlist.get(i).get("errortime"));
                // Deleting first lets a repeated upload of the same record start again from an
                // empty Message instead of appending to old text.
                String sql="delete FROM web_errorrecord where Call_ID=@Call_ID and DateTime=@DateTime ; INSERT INTO web_errorrecord(Call_ID, DateTime,Message) VALUES(@Call_ID,@DateTime,'')";

                if(db.Update(sql)== DBSearch.Result.modified) {
                    try {

                        String message = errorlist.get(i).get("hide");
                       //set error message
                        for (int j = 0; j < message.length(); j += 300) {
                            String updatestr ="";

                            if (j + 300 > message.length())
                                updatestr = message.substring(j, message.length());
                            else
                                updatestr = message.substring(j, j + 300);
                            // The parameters are queued again for every piece because each
                            // successful Connection clears them.
                            db.PutParameter("DateTime", errorlist.get(i).get("errortime"));
                            db.PutParameter("Call_ID", Call_ID);
                            db.PutParameter("hide", updatestr);
                            // A failed piece marks done false, but the loop keeps sending the
                            // remaining pieces.
                            if (db.Update("update web_errorrecord set Message=concat(Message,@hide) where Call_ID=@Call_ID and DateTime=@DateTime") != DBSearch.Result.modified)
                                done = false;
                        }
                    } catch (Exception ex) {
                        // Covers errors inside the chunk loop, e.g. a null hide value throwing on
                        // length().
                        done=false;
                   }
                }else{
                    done=false;
                }
                // myHandler was created on the activity's main thread, so the dialog and toast are
                // touched only there.
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if(done) {
                            ToastError("上傳成功");
                        }else{
                            ToastError("上傳失敗");
                        }
                    }
                });
            }
        }).start();
    }


    void GetData(){
        MyDBHelper dbhelper=new MyDBHelper(this);
        SQLiteDatabase db=dbhelper.getWritableDatabase();
        Cursor cursor=null;
        try{
            cursor = db.rawQuery("select * from errortable where Call_ID=? order by errortime desc", new String[]{String.valueOf(Call_ID)});
            if (cursor == null) {
                return;
            }
            while(cursor.moveToNext()){
                HashMap<String,String> item=new HashMap<>();
                // Columns are read by position 1 to 4, so the title is column 1, a space, then the
                // error time.
                item.put("title",cursor.getString(1)+" "+cursor.getString(2));
                item.put("errortime",cursor.getString(2));
                item.put("message",cursor.getString(3));
                item.put("hide",cursor.getString(4));
                errorlist.add(item);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }finally {
            db.close();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    void ListToListView(){
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return errorlist.size();
            }

            @Override
            public Object getItem(int position) {
                return errorlist.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates a new two-line view for every row; text1 shows the title and text2 the
                // short message.
                View view=getLayoutInflater().inflate(android.R.layout.simple_expandable_list_item_2, null);
                ((TextView)view.findViewById(android.R.id.text1)).setText(errorlist.get(position).get("title"));
                ((TextView)view.findViewById(android.R.id.text2)).setText(errorlist.get(position).get("message"));
                return view;
            }
        });
    }
}
