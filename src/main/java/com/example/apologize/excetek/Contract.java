/*
 * Shows the contract type, start date, end date and content that belong to the call whose Call_ID
 * arrives in the intent. When the datafromsqlite extra is true, or absent, GetBaseData reads type
 * and dates from the local call table on the UI thread, and GetContractContent fetches only the
 * content remotely through DBSearch. Otherwise GetAllData fetches all four values remotely. Each
 * remote fetch runs on a new thread behind a progress dialog and posts back through myHandler to
 * dismiss the dialog and fill the text views.
 */
package com.example.apologize.excetek;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.apologize.excetek.Base.BaseActivity;
import com.example.apologize.excetek.Base.DBSearch;
import com.example.apologize.excetek.Base.MyDBHelper;

public class Contract extends BaseActivity {
    TextView tvASS_ContractType,tvASS_ContractSDate,tvASS_ContractEDate,tvASS_ContractContent;
    ImageView  btnBack;
    String Call_ID = "";
    ProgressDialog dialog ;
    /**
     * Chooses the local-plus-remote path or the fully remote path in onCreate.
     */
    boolean DataFromSQLite = true;
    Handler myHandler = new Handler();
    /**
     * Written by the worker threads and read by the runnables they post, so the initial empty
     * strings are what appear if a fetch finds nothing or fails.
     */
    String ContractContent = "",ASS_ContractType = "",ASS_ContractSDate = "",ASS_ContractEDate = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract);
        findviews();
        //設定是否由資料庫取得
        Call_ID = getIntent().getStringExtra("Call_ID");
        // A missing extra counts as true, so the local path is the default.
        DataFromSQLite = getIntent().getBooleanExtra("datafromsqlite",true);
        if (DataFromSQLite) {
            GetBaseData();//取得日期與類型
            GetContractContent();//取得合約內容
        }
        else
            GetAllData();
    }

    void findviews() {
        tvASS_ContractType = (TextView)findViewById(R.id.tvASS_ContractType);
        tvASS_ContractSDate = (TextView)findViewById(R.id.tvASS_ContractSDate);
        tvASS_ContractEDate = (TextView)findViewById(R.id.tvASS_ContractEDate);
        tvASS_ContractContent = (TextView)findViewById(R.id.tvASS_ContractContent);
        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    //取得日期與類型
    void GetBaseData() {
        MyDBHelper dbHelper = new MyDBHelper(this);//建立資料庫物件
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cCall = null;
        try {
            // The call is looked up by Call_ID in the local table; if several rows match, only the
            // first is shown, and if none match the three views stay as laid out.
            cCall = db.rawQuery("select ASS_ContractSDate,ASS_ContractEDate,ASS_ContractType from call where Call_ID=?", new String[]{Call_ID});
            if (cCall != null) {
                if (cCall.moveToNext()) {
                    tvASS_ContractType.setText(cCall.getString(cCall.getColumnIndex("ASS_ContractType")));
                    tvASS_ContractSDate.setText(cCall.getString(cCall.getColumnIndex("ASS_ContractSDate")));
                    tvASS_ContractEDate.setText(cCall.getString(cCall.getColumnIndex("ASS_ContractEDate")));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
            if (cCall != null)
                cCall.close();
        }
    }
    //取得合約內容
    void GetContractContent() {
        // A blank Call_ID starts no fetch and shows no dialog, leaving the content view empty.
        if (Call_ID.trim().length() != 0) {
            dialog = new ProgressDialog(this);//建立進度提示框
            dialog = ProgressDialog.show(this, "", getString(R.string.wait));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DBSearch dbSearch = new DBSearch();
                        dbSearch.PutParameter("Call_ID", Call_ID);
                        // DBSearch fills @Call_ID from the parameter put above; the subquery maps
                        // the call to its after-sale-service record, and IFNULL turns a null
                        // content into an empty string.
                        DBSearch.Result result = dbSearch.SearchForGet("select IFNULL(ASS_ContractContent,'')ASS_ContractContent from web_aftersaleservice where ASS_NO = (select Call_ASSNO from web_call where Call_ID=@Call_ID)");
                        if (result == DBSearch.Result.fund) {
                            ContractContent = dbSearch.dataArray.getJSONObject(0).getString("ASS_ContractContent");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Posted from finally, so the dialog is dismissed and the view refreshed
                        // even when the fetch throws or finds no row.
                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                tvASS_ContractContent.setText(ContractContent);
                            }
                        });

                    }
                }
            }).start();
        }
    }
    void GetAllData() {
        if (Call_ID.trim().length() != 0) {
            dialog = new ProgressDialog(this);//建立進度提示框
            dialog = ProgressDialog.show(this, "", getString(R.string.wait));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DBSearch dbSearch = new DBSearch();
                        dbSearch.PutParameter("Call_ID", Call_ID);
                        DBSearch.Result result = dbSearch.SearchForGet("select web_aftersaleservice.*,CT_Title from web_aftersaleservice left join web_contracttype on web_aftersaleservice.ASS_ContractType = web_contracttype.CT_ID where ASS_NO = (select Call_ASSNO from web_call where Call_ID=@Call_ID)");
                        if (result == DBSearch.Result.fund) {
                            // Every occurrence of the text "null" is removed from these fields,
                            // including one inside otherwise valid content.
                            ContractContent = dbSearch.dataArray.getJSONObject(0).getString("ASS_ContractContent").replace("null","");
                            ASS_ContractSDate = dbSearch.dataArray.getJSONObject(0).getString("ASS_ContractSDate").replace("null","");
                            ASS_ContractEDate = dbSearch.dataArray.getJSONObject(0).getString("ASS_ContractEDate").replace("null","");
                            ASS_ContractType = dbSearch.dataArray.getJSONObject(0).getString("CT_Title").replace("null","");
                            // Keeps only the text before the first "T" of a combined date and time
                            // value; the end date is trimmed only when the start date is
                            // non-empty.
                            if (ASS_ContractSDate.length() > 0) {
                                ASS_ContractSDate = ASS_ContractSDate.split("T")[0];
                                ASS_ContractEDate = ASS_ContractEDate.split("T")[0];
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Runs on the UI thread after the worker thread finishes, and sets all
                        // four views from whatever the fields hold by then.
                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                tvASS_ContractContent.setText(ContractContent);
                                tvASS_ContractSDate.setText(ASS_ContractSDate);
                                tvASS_ContractEDate.setText(ASS_ContractEDate);
                                tvASS_ContractType.setText(ASS_ContractType);
                            }
                        });

                    }
                }
            }).start();
        }
    }
}
