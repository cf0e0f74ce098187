/*
 * Fills a TableLayout with a header row from head and one body row per map in Data, with columns
 * chosen by key. The constructor adds the header at once. Create rebuilds the body on a background
 * thread, posting the removal of old rows and each new row to the table's UI queue, so they run in
 * order on the UI thread. Tapping a row highlights it and stores its serial number in
 * currentRowIndex.
 */
package com.example.apologize.excetek.Base;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.example.apologize.excetek.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DetailSupport {

    Context context;
    TableLayout tableLayout;
    public List<HashMap<String, String>> Data=new ArrayList<>();
    String[] head;
    /**
     * Each key ends in a four-character suffix that is dropped for the map lookup, and a key
     * containing _str is left-aligned: e.g. Name_str reads Name and aligns left, Qty_num reads Qty
     * and aligns right.
     */
    String[] key;
    TableRow selectedRow;
    /**
     * 0 means nothing selected; otherwise holds the 1-based serial number of the tapped row.
     */
    public int currentRowIndex=0;
    public DetailSupport(Context context, TableLayout tableLayout,List<HashMap<String, String>> Data, String[] head,String[] key) {
        this.context=context;
        this.tableLayout = tableLayout;
        this.Data=Data;
        this.head=head;
        this.key=key;
        CreateHead();
    }

    private void CreateHead() {
        TableRow tr = new TableRow(context);
        for (int i = 0; i < head.length; i++) {
            TextView tv = new TextView(context);
            tv.setPadding(12,12,12,12);
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(15);
            tv.setBackgroundResource(R.drawable.list_line_sliver);
            tv.setGravity(Gravity.CENTER);
            tv.setText(head[i]);
            tr.addView(tv);
        }
        tableLayout.addView(tr, new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Clears the selection before the thread starts; the rows themselves are built off the UI
     * thread and attached through post.
     */
    public void Create(){
        selectedRow=null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                currentRowIndex=0;
                DeleteTable();
                CreateDetail();
            }
        }).start();
    }

    /**
     * Keeps child 0, the header, and removes the rest; because it is posted before the row
     * additions, it runs before they do.
     */
    private void DeleteTable(){
        final int totRowsCount = tableLayout.getChildCount();
        if(totRowsCount>0){
            tableLayout.post(new Runnable() {
                @Override
                public void run() {
                    tableLayout.removeViews(1, tableLayout.getChildCount()-1);
                }
            });
        }
    }

    private void CreateDetail() {
        for (int i = 0; i < Data.size(); i++) {
            final TableRow tr = new TableRow(context);
            for (int j = 0; j < key.length; j++) {

                TextView tv = new TextView(context);
                tv.setPadding(12,12,12,12);
                tv.setTextColor(Color.BLACK);
                tv.setTextSize(15);
                tv.setBackgroundResource(R.drawable.list_line);
                // A key shorter than four characters, or a missing map entry, throws here and
                // stops the loop for the remaining rows.
                tv.setText(Data.get(i).get(key[j].substring(0,key[j].length()-4)).toString().trim());
                // The serial column shows the 1-based position and writes it back into the map,
                // e.g. the third row shows and stores 3.
                if(key[j].contains("序號")){
                    tv.setText((i+1)+"");
                    Data.get(i).put("序號",(i+1)+"");
                }
                if(key[j].contains("_str")){//向左對齊
                    tv.setGravity(Gravity.LEFT);
                }else{//向右對齊
                    tv.setGravity(Gravity.RIGHT);
                }
                tr.addView(tv);
            }
            // The row id comes from the 序號 entry, so it must hold an integer; the click handler
            // reads it back as currentRowIndex.
            tr.setId(Integer.parseInt(Data.get(i).get("序號").toString().trim())); //將序號放進table的id裡 以便取得值
            tr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restores the plain background on the previously highlighted row before
                    // marking the new one.
                    if(selectedRow!=null){ //將前一個選的 變回白色
                        for (int i = 0; i < selectedRow.getChildCount(); i++) {
                            selectedRow.getChildAt(i).setBackgroundResource(R.drawable.list_line);
                        }
                    }
                    selectedRow = (TableRow)v;
                    currentRowIndex= v.getId();
                    for (int i = 0; i <  selectedRow.getChildCount(); i++) {
                        selectedRow.getChildAt(i).setBackgroundResource(R.drawable.list_line_yellow);
                    }
                    Log.d("DetailSupport", "id:" + selectedRow.getId());
                }
            });

            tableLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Attaching happens on the UI thread because views may only be added to the
                    // table there.
                    tableLayout.addView(tr, new TableLayout.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
                }
            });
        }
    }
}
