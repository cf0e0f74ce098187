/*
 * Lists the earlier calls for one ASSNO from the remote web_call table, newest first, leaving out
 * the current Call_ID and any row with Call_CSID below 5. onCreate reads both values from the
 * Intent and calls GetData, which runs the query through DBSearch on a worker thread and keeps the
 * rows in jsonArray. It then posts back to the main thread to close the progress dialog and bind
 * the adapter. Tapping a row copies that row into the static SelectItem map before
 * CallHistory_Detail opens, and that map is how the detail screen receives the row.
 */
package com.example.apologize.excetek.Base;

import android.app.ProgressDialog;
import android.content.Intent;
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
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallHistory extends BaseActivity {
    ImageView btnBack;
    ListView listView;
    TextView tvSearchCount;
    String ASSNO = "", Call_ID = "";
    List<HashMap<String, String>> Data = new ArrayList<>();
    /**
     * Static so the detail activity can read the tapped row; each tap replaces it with a new map.
     */
    public static HashMap<String, String> SelectItem;
    ProgressDialog dialog = null;
    /**
     * Created with the activity on the main thread, so runnables posted to it can touch views.
     */
    Handler myHandler = new Handler();
    JSONArray jsonArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_callhistory);
        findViews();
        ASSNO = getIntent().getStringExtra("ASSNO");
        Call_ID = getIntent().getStringExtra("Call_ID");
        // The ASSNO extra must be passed, because trim() is called on it; a blank value shows a
        // toast and runs no query, leaving the list empty.
        if (ASSNO.trim().equals("")) {
            ToastError("No Data");
        } else
            GetData();

    }

    void findViews() {
        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(onItemClickListener);
        tvSearchCount = (TextView) findViewById(R.id.tvSearchCount);
    }

    void GetData() {
        //建立進度條視窗
        dialog = new ProgressDialog(this);
        // This dialog is dismissed only inside the runnable posted back from the worker thread.
        dialog = ProgressDialog.show(this, getString(R.string.loading),
                getString(R.string.wait));
        //開啟執行緒
        new Thread(new Runnable() {
            // Set only when the query reports a fund result; the posted runnable reads it to
            // choose between binding data and the error toast.
            boolean getData = false;

            @Override
            public void run() {
                try {
                    DBSearch dbSearch = new DBSearch();
                    dbSearch.PutParameter("ASSNO", ASSNO);
                    dbSearch.PutParameter("Call_ID", Call_ID);
                    // The @ASSNO and @Call_ID placeholders are filled from the PutParameter calls
                    // above; any result other than fund leaves jsonArray untouched.
                    if (dbSearch.SearchForGet("SELECT * FROM web_call where Call_ASSNO=@ASSNO and Call_CSID>=5 and Call_ID !=@Call_ID order by Call_CallDate desc") == DBSearch.Result.fund) {
                        getData = true;
                        jsonArray = dbSearch.dataArray;
                    }
                    // Views may only be changed on the main thread, so the dialog, adapter and
                    // count are updated through myHandler.
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            if (getData)
                                DataToAdapter();
                            else
                                ToastError(getString(R.string.errorMsgLogIn_4));
                            // Runs after DataToAdapter, so the count reflects the bound rows, for
                            // example "3 Data", or "0 Data" when nothing was found.
                            tvSearchCount.setText(listView.getCount() + " Data");
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();

    }

    void DataToAdapter() {
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // A null jsonArray counts as zero rows, so binding before any data arrived shows
                // an empty list.
                return jsonArray == null ? 0 : jsonArray.length();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup viewGroup) {
                // A fresh row view is inflated for every position and convertView is not reused.
                convertView = getLayoutInflater().inflate(R.layout.callhistory_main_list, null);
                try {
                    TextView tvCall_CallDate = (TextView) convertView.findViewById(R.id.tvCall_CallDate);
                    TextView tvCall_Content = (TextView) convertView.findViewById(R.id.tvCall_Content);
                    TextView tvCall_RepairName = (TextView) convertView.findViewById(R.id.tvCall_RepairName);
                    TextView tvCall_Solution = (TextView) convertView.findViewById(R.id.tvCall_Solution);
                    TextView tvCall_EmployeeName1 = (TextView) convertView.findViewById(R.id.tvCall_EmployeeName1);

                    JSONObject jsonObject = jsonArray.getJSONObject(position);
                    // Drops the midnight time part that the server appends, so only the date
                    // shows.
                    tvCall_CallDate.setText(jsonObject.getString("Call_CallDate").replace("T00:00:00", ""));
                    tvCall_Content.setText(jsonObject.getString("Call_Content").replace("<br />", ""));
                    // Literal "null" text and HTML line breaks are removed; the replace also
                    // strips "null" when it appears inside longer text.
                    tvCall_Solution.setText(jsonObject.getString("Call_Solution").replace("null", "").replace("<br />", ""));
                    tvCall_RepairName.setText(jsonObject.getString("Call_RepairName").replace("null", "").replace("<br />", ""));
                    tvCall_EmployeeName1.setText(jsonObject.getString("Call_EmployeeName1").replace("null", ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return convertView;
            }
        };
        listView.setAdapter(adapter);
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            try {
                SelectItem = new HashMap<String, String>();
                // Position maps straight to the JSON index because getCount uses
                // jsonArray.length().
                JSONObject obj = jsonArray.getJSONObject(position);
                Iterator<String> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Every field of the row is copied as a string, with "null" text removed, so
                    // the detail screen needs no JSON parsing.
                    SelectItem.put(key, obj.getString(key).replace("null", ""));
                }
                Intent intent = new Intent(CallHistory.this, com.example.apologize.excetek.CallHistory_Detail.class);
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };


}
