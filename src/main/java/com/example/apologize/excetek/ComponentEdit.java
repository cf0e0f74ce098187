/*
 * Lets the user pick a component for one call row and set its quantity and unit price. putData
 * first fills the form from the shared map CallInfo.EditComponentRow, and searchListData lists
 * rows of the local component table that match the search box. Tapping a listed row copies its
 * number, name, description and price into the form. Any change to quantity or price recomputes
 * the amount through sumMny. OK writes the six values back into that same map and returns
 * RESULT_OK with the caller's EditType extra, while Cancel finishes without touching the map.
 */
package com.example.apologize.excetek;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.apologize.excetek.Base.BaseActivity;
import com.example.apologize.excetek.Base.MyDBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ComponentEdit extends BaseActivity {
    EditText edSearch,edQty,edComponent_Price,edMny;
    ListView listView;
    TextView tvComponent_NO,tvComponent_Name,tvComponent_Intro;
    Button btnOK,btnCancel;
    /**
     * Created while the activity is built on the main thread, so runnables posted from the search
     * worker threads run on the UI thread, where views may be changed.
     */
    Handler myHandler = new Handler();
    /**
     * Name of the component table column that holds the unit price in the chosen currency;
     * searchListData reads the price from this column.
     */
    String UsingCurrency = "";
    /**
     * Rows of the latest search, one map per component with keys Component_NO, Component_Name,
     * Component_Intro and Component_Price; the adapter and listClick both index into this list by
     * position.
     */
    List<HashMap<String,String>> listData = new ArrayList<>();
    BaseAdapter baseAdapter;
    public enum EditType {//編輯類型
        Append,//附加
        Modify//修改
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_component_edit);
        UsingCurrency = getIntent().getStringExtra("UsingCurrency");
        // findViews must run before putData, because putData writes into the views that findViews
        // looks up.
        findViews();
        putData();
        searchListData();
    }

    void findViews() {
        edSearch = (EditText)findViewById(R.id.edSearch);
        edQty = (EditText)findViewById(R.id.edQty);
        // Quantity and price share one watcher, so editing either field recomputes the amount.
        edQty.addTextChangedListener(textWatcher);
        edComponent_Price = (EditText)findViewById(R.id.edComponent_Price);
        edComponent_Price.addTextChangedListener(textWatcher);
        listView = (ListView)findViewById(R.id.listView);
        listView.setOnItemClickListener(listClick);
        tvComponent_NO = (TextView)findViewById(R.id.tvComponent_NO);
        tvComponent_Name = (TextView)findViewById(R.id.tvComponent_Name);
        tvComponent_Intro = (TextView)findViewById(R.id.tvComponent_Intro);
        edMny = (EditText)findViewById(R.id.edMny);
        btnOK = (Button)findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same keys that putData reads are written back here, so the calling screen
                // sees the edited row in the shared map once this activity returns.
                CallInfo.EditComponentRow.put("零件編號", tvComponent_NO.getText().toString().trim());
                CallInfo.EditComponentRow.put("零件名稱", tvComponent_Name.getText().toString().trim());
                CallInfo.EditComponentRow.put("品名規格", tvComponent_Intro.getText().toString().trim());

                CallInfo.EditComponentRow.put("數量", edQty.getText().toString().trim());
                CallInfo.EditComponentRow.put("單價", edComponent_Price.getText().toString().trim());
                CallInfo.EditComponentRow.put("金額", edMny.getText().toString().trim());

                Intent intent = new Intent();
                // The caller's EditType extra is echoed back unchanged, so the caller can tell
                // whether to append the row or replace one.
                intent.putExtra("EditType",getIntent().getStringExtra("EditType"));
                setResult(RESULT_OK,intent);
                finish();

            }
        });
        btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        edSearch.addTextChangedListener(new TextWatcher() {
            // Updated on every keystroke and read by the delayed worker threads to tell whether
            // typing has paused.
            long editTime;//最後一次編輯時間
            String lasttimeKey = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //編輯時取得現在時間
                editTime = System.currentTimeMillis();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a change in the trimmed text starts a delayed search, so adding or removing
                // surrounding spaces does not search again.
                if (!lasttimeKey.equals(edSearch.getText().toString().trim())) {
                    lasttimeKey = edSearch.getText().toString().trim();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Each change gets its own thread, which waits 500 ms and searches
                                // only if the last edit was at least 100 ms ago. With edits at 0
                                // and 450 ms, the first thread wakes at 500, sees only 50 ms and
                                // skips; the second wakes at 950 and searches.
                                Thread.sleep(500);
                                //判斷停止輸入超過0.1秒，執行搜尋動作
                                if (System.currentTimeMillis() - editTime >= 100)
                                    myHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                           searchListData();
                                        }
                                    });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                }

            }
        });
    }

    void putData() {
        tvComponent_NO.setText(CallInfo.EditComponentRow.get("零件編號"));
        tvComponent_Name.setText(CallInfo.EditComponentRow.get("零件名稱"));
        tvComponent_Intro.setText(CallInfo.EditComponentRow.get("品名規格"));

        // Each setText below fires the quantity and price watcher, which recomputes the amount;
        // edMny is set last, so the stored amount is what ends up on screen.
        edQty.setText(CallInfo.EditComponentRow.get("數量"));
        edComponent_Price.setText(CallInfo.EditComponentRow.get("單價"));
        edMny.setText(CallInfo.EditComponentRow.get("金額"));
    }

    void searchListData() {
        MyDBHelper dbHelper;//建立資料庫類別變數
        SQLiteDatabase db = null;
        Cursor c = null;
        // The list is emptied up front, so if the query fails only the rows read before the
        // failure remain.
        listData.clear();
        try {
            dbHelper = new MyDBHelper(this);//建立資料庫物件
            db = dbHelper.getReadableDatabase();//取得可讀取的資料庫

            StringBuilder sb = new StringBuilder();//建立字串建立器
            String[] args = null;

            String key = edSearch.getText().toString().trim();
            // The length test uses the untrimmed text, so a search box holding only spaces still
            // adds the filter, with the pattern "%%". An empty box leaves args null and lists
            // every component.
            if (edSearch.getText().toString().length() != 0) {
                sb.append(" where ( Component_NO like ?" +
                                                " or Component_Name like ?" +
                                                " or Component_Intro like ?)");
                String pattern = "%" + key + "%";
                args = new String[]{pattern, pattern, pattern};
            }
            // The filter is added only as a where clause, and the search text is bound as a
            // parameter rather than pasted into the SQL.
            c = db.rawQuery("select * from component " + sb.toString(), args);

            while (c.moveToNext()) {//當有資料的時候

                HashMap<String,String> data = new HashMap<>();
                data.put("Component_NO", c.getString(c.getColumnIndex("Component_NO")));
                data.put("Component_Name", c.getString(c.getColumnIndex("Component_Name")));
                data.put("Component_Intro", c.getString(c.getColumnIndex("Component_Intro")));
                // The price comes from the column named by UsingCurrency; if the table has no such
                // column, getColumnIndex gives -1, the read throws, and the catch leaves the
                // adapter unchanged.
                data.put("Component_Price", c.getString(c.getColumnIndex(UsingCurrency))); //依使用幣別取得單價

                listData.add(data);
            }
            // Every search installs a new adapter over the shared listData, which resets the list
            // view to the new results.
            listView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return listData.size();
                }

                @Override
                public Object getItem(int position) {
                    return listData.get(position);
                }

                @Override
                public long getItemId(int position) {
                    // Row ids are unused; listClick looks rows up by position in listData.
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    ViewHandler vh;
                    View v = convertView;
                    // Recycled row views keep their ViewHandler in the tag, so findViewById runs
                    // only when a row layout is first inflated.
                    if (v == null) {
                        vh = new ViewHandler();
                        v = getLayoutInflater().inflate(R.layout.componentlist,null);
                        vh.tvComponent_NO = (TextView) v.findViewById(R.id.tvComponent_NO);
                        vh.tvComponent_Name = (TextView) v.findViewById(R.id.tvComponent_Name);
                        vh.tvComponent_Intro = (TextView) v.findViewById(R.id.tvComponent_Intro);
                        vh.tvComponent_Price = (TextView) v.findViewById(R.id.tvComponent_Price);

                        v.setTag(vh);
                    } else {
                        vh = (ViewHandler) v.getTag();
                    }
                    vh.tvComponent_NO.setText(formatValues(listData.get(position).get("Component_NO")));
                    vh.tvComponent_Name.setText(formatValues(listData.get(position).get("Component_Name")));
                    vh.tvComponent_Intro.setText(formatValues(listData.get(position).get("Component_Intro")));
                    // The price is shown as stored, without formatValues, unlike the three text
                    // fields above.
                    vh.tvComponent_Price.setText(listData.get(position).get("Component_Price"));

                    return v;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The database and cursor are closed whether the query succeeds or throws.
            if (db != null)
                db.close();
            if (c != null)
                c.close();
        }
    }

    /**
     * Copies the tapped search result into the form without changing the quantity.
     */
    AdapterView.OnItemClickListener listClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HashMap<String,String> data = listData.get(position);
            tvComponent_NO.setText(data.get("Component_NO"));
            tvComponent_Name.setText(data.get("Component_Name"));
            tvComponent_Intro.setText(data.get("Component_Intro"));
            // Setting the price text already triggers the watcher; the explicit sumMny call below
            // computes the amount again from the same values.
            edComponent_Price.setText(data.get("Component_Price"));
            sumMny();//計算金額
        }
    };

    /**
     * Holds the four text views of one list row so they can be reused when the row view is
     * recycled.
     */
    class ViewHandler {
        TextView  tvComponent_NO,tvComponent_Name,tvComponent_Intro,tvComponent_Price;
    }
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            sumMny();
        }
    };
    /**
     * Quantity and price are parsed as whole numbers, so quantity 3 and price 25 give 75. An empty
     * field, a decimal such as 12.5, or a number outside int range throws, and the amount is then
     * shown as 0.
     */
    void sumMny() {//計算金額
        try {
            int Qty = Integer.parseInt(edQty.getText().toString());
            int Price = Integer.parseInt(edComponent_Price.getText().toString());
            int mny = Qty * Price;
            edMny.setText(mny + "");
        } catch (Exception ex) {
            edMny.setText("0");
        }
    }
    /**
     * Turns both a missing value and the literal text "null" into an empty string for display.
     */
    String formatValues(String v) {
        if (v == null)
            v = "";
        else if (v.equals("null"))
            v = "";
        return v;
    }
}
