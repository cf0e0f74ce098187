/*
 * Shows the service history rows for one machine, identified by ASSNO, and lets the user insert,
 * edit and delete rows locally before writing them all back. GetData fills the shared Data list on
 * a worker thread, then builds the table through DetailSupport on the main thread. The insert,
 * edit and delete handlers change Data at the row DetailSupport reports as selected, then rebuild
 * the table. Upload deletes every server row for the machine and inserts the list in order, so the
 * server ends up holding exactly what the screen showed.
 */
package com.example.apologize.excetek;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.example.apologize.excetek.Base.BaseActivity;
import com.example.apologize.excetek.Base.DBSearch;
import com.example.apologize.excetek.Base.DetailSupport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ProductionHistory extends BaseActivity {

    /**
     * Machine key read from the intent. It is the only filter for both the load query and the
     * delete-and-reinsert upload.
     */
    String ASSNO;

    ImageView btnBack;
    Button btnInsert, btnEdit, btnDelete, btnUpload;
    TableLayout tablelayout1;

    /**
     * Working copy of the rows, in table order. Each map holds 序號, Title, Content and Sdate. The
     * table, the edit handlers and the upload all use this one list, so a row's index here is its
     * position on screen and its insert order on upload.
     */
    List<HashMap<String, String>> Data = new ArrayList<>();

    DetailSupport detailSupport;
    Handler myHandler = new Handler();
    ProgressDialog dialog = null;

    boolean CanModify = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productionhistory);

        ASSNO = getIntent().getStringExtra("ASSNO");
        // Editing is off unless the caller passes canmodify as true and names a machine, and the
        // four edit buttons follow this flag.
        CanModify = getIntent().getBooleanExtra("canmodify", false) && !ASSNO.trim().equals("");

        findViews();

        if (ASSNO.trim().equals(""))
            ToastError("No Data");
        else
            GetData();

    }

    void findViews() {

        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnInsert = (Button) findViewById(R.id.btnInsert);
        btnInsert.setEnabled(CanModify);
        btnEdit = (Button) findViewById(R.id.btnEdit);
        btnEdit.setEnabled(CanModify);
        btnDelete = (Button) findViewById(R.id.btnDelete);
        btnDelete.setEnabled(CanModify);
        btnUpload = (Button) findViewById(R.id.btnUpload);
        btnUpload.setEnabled(CanModify);

        tablelayout1 = (TableLayout) findViewById(R.id.tablelayout1);
        tablelayout1.setStretchAllColumns(true);


    }

    /**
     * Runs the query on a worker thread and posts table building back through myHandler, because
     * views may only be touched on the main thread.
     */
    void GetData() {

        dialog = new ProgressDialog(this);
        dialog = ProgressDialog.show(ProductionHistory.this, getString(R.string.loading), getString(R.string.wait));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    DBSearch dbSearch = new DBSearch();
                    dbSearch.PutParameter("ASSNO", ASSNO);
                    dbSearch.SearchForGet("SELECT ASSd_Title,ASSd_Content,ASSd_Sdate FROM web_aftersaleserviced WHERE ASS_NO=@ASSNO");

                    if (dbSearch.dataArray.length() > 0) {
                        for (int idt = 0; idt < dbSearch.dataArray.length(); idt++) {
                            JSONObject row = dbSearch.dataArray.getJSONObject(idt);
                            HashMap<String, String> item = new HashMap<>();
                            // Rows are numbered from 1 in the order the query returns them. Rows
                            // added later get an empty number, and nothing renumbers the rows
                            // after an insert or delete.
                            item.put("序號", "" + (idt + 1 ));
                            item.put("Title", row.getString("ASSd_Title"));
                            item.put("Content", row.getString("ASSd_Content"));
                            // Keeps only the part before the T and strips the dashes, so a value
                            // shaped yyyy-MM-ddThh:mm:ss becomes yyyyMMdd. This matches the form
                            // onAppend writes.
                            item.put("Sdate", row.getString("ASSd_Sdate").split("T")[0].replace("-", ""));
                            Data.add(item);
                        }
                    }


                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Rows that did not all load must not replace the server's rows on upload.
                    CanModify = false;
                    ToastError("Loading failed");
                } finally {
                    // This runs from finally, so the dialog closes and the table is built even
                    // when the query throws. Data may then be empty or only partly filled, and
                    // upload is then off.
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            btnUpload.setEnabled(CanModify);

                            // Each heading in the first array pairs with the key at the same
                            // position in the second array.
                            detailSupport = new DetailSupport(ProductionHistory.this, tablelayout1,
                                    Data,
                                    new String[]{"No", "Title", "Content", "Date"},
                                    new String[]{"序號_str", "Title_str", "Content_str", "Sdate_str"});
                            detailSupport.Create();
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Adds a row built from the dialog's title and content. The insert position is chosen when Add
     * is pressed, not when the dialog opens.
     */
    public void onAppend(View view) {//新增


        View append = getLayoutInflater().inflate(R.layout.productionhistory_append, null);
        final EditText edTitle = (EditText) append.findViewById(R.id.edTitle);
        final EditText edContent = (EditText) append.findViewById(R.id.edContent);

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setView(append);
        b.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                int addplace;
                // currentRowIndex counts table rows from 1, and 0 means no row is selected. With
                // nothing selected the row goes at the end. With row 3 selected it goes in at
                // index 2, taking that row's place and pushing the selected row down one.
                if (detailSupport.currentRowIndex == 0)
                    addplace = Data.size();
                else
                    addplace = detailSupport.currentRowIndex - 1;

                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("序號", "");
                hashMap.put("Title", edTitle.getText().toString().trim());
                hashMap.put("Content", edContent.getText().toString().trim());
                // Today's date in the same eight-digit form the loader produces, so the upload
                // sends one format for old and new rows.
                hashMap.put("Sdate", new SimpleDateFormat("yyyyMMdd").format(new Date()));
                Data.add(addplace, hashMap);

                detailSupport.Create();

            }
        });

        b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        b.create().show();
    }

    /**
     * Removes the selected row. currentRowIndex is 1-based, so a selection of 3 removes Data index
     * 2.
     */
    public void onDelete(View view) {

        // Nothing is selected.
        if (detailSupport.currentRowIndex == 0) return;

        if (detailSupport.currentRowIndex > Data.size()) return;

        Data.remove(detailSupport.currentRowIndex - 1);
        detailSupport.Create();
    }

    public void onEdit(View view) {

        if (detailSupport.currentRowIndex == 0) return;

        // The selection points past the end of the list, as in onDelete.
        if (detailSupport.currentRowIndex > Data.size()) return;

        View append = getLayoutInflater().inflate(R.layout.productionhistory_append, null);

        final EditText edTitle = (EditText) append.findViewById(R.id.edTitle);
        final EditText edContent = (EditText) append.findViewById(R.id.edContent);

        // The dialog opens filled with the selected row's current title and content.
        edTitle.setText(Data.get(detailSupport.currentRowIndex - 1).get("Title"));
        edContent.setText(Data.get(detailSupport.currentRowIndex - 1).get("Content"));

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setView(append);
        b.setPositiveButton("Edit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                int updateplace;

                // The map is changed in place, so its number and Sdate stay as they were.
                updateplace = detailSupport.currentRowIndex - 1;
                Data.get(updateplace).put("Title", edTitle.getText().toString().trim());
                Data.get(updateplace).put("Content", edContent.getText().toString().trim());
                detailSupport.Create();

            }
        });
        b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        b.create().show();

    }

    /**
     * Replaces all of this machine's server rows with the current list, on a worker thread.
     */
    public void onUpload(View view) {

        dialog = ProgressDialog.show(ProductionHistory.this, getString(R.string.loading), getString(R.string.wait));
        new Thread(new Runnable() {
            @Override
            public void run() {
                DBSearch dbSearch = new DBSearch();
                dbSearch.PutParameter("ASS_NO", ASSNO);
                // The inserts run only when the delete reports modified. Any other result leaves
                // the server rows as they were, and the upload counts as failed.
                DBSearch.Result r = dbSearch.Update("delete from web_aftersaleserviced where ASS_NO=@ASS_NO");
                boolean done = r == DBSearch.Result.modified;

                if (r == DBSearch.Result.modified) {
                    for (HashMap<String, String> item : Data) {
                        dbSearch.PutParameter("ASS_NO", ASSNO);
                        // Only Title, Content and Sdate are sent. The 序號 number exists for display
                        // only.
                        dbSearch.PutParameter("Title", item.get("Title").trim());
                        dbSearch.PutParameter("Content", item.get("Content").trim());
                        dbSearch.PutParameter("Sdate", item.get("Sdate").trim());
                        // A failed insert marks the whole upload as failed, but the loop goes on
                        // with the remaining rows.
                        if (dbSearch.Update("insert into web_aftersaleserviced(ASS_NO, ASSd_Title, ASSd_Content, ASSd_Sdate)VALUES(@ASS_NO, @Title, @Content, @Sdate)") != DBSearch.Result.modified) {
                            done = false;
                        }
                    }
                }
                final boolean uploaded = done;

                // The activity closes only when the delete and every insert went through;
                // otherwise it stays open with the list, so the upload can be tried again.
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (uploaded)
                            finish();
                        else
                            ToastError(getString(R.string.uploadfailed));
                    }
                });
            }
        }).start();
    }
}
