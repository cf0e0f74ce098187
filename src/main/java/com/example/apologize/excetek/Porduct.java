/*
 * Shows a tree of repair entries for a product, chosen through two spinners: classes from
 * Common.PorductClass, and the sub-classes whose pid is the chosen class's id. Choosing a
 * sub-class splits its code on ';' into repair ids. A worker thread then loads those rows and
 * their ancestors from the local repair table, builds nodes with TreeHelper and shows them in the
 * list. With network, another thread waits for the first load, looks up the product's sub-category
 * on the server and moves both spinners to it. A code button tap, or an OK result from request 11,
 * returns a repair code and name and finishes.
 */
package com.example.apologize.excetek;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.apologize.excetek.Base.BaseActivity;
import com.example.apologize.excetek.Base.Bean;
import com.example.apologize.excetek.Base.Common;
import com.example.apologize.excetek.Base.DBSearch;
import com.example.apologize.excetek.Base.MyDBHelper;
import com.example.apologize.excetek.Base.NetWork;
import com.example.apologize.excetek.Base.Node;
import com.example.apologize.excetek.Base.TreeHelper;
import com.example.apologize.excetek.Base.TreeListViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class Porduct  extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_porduct);
        // Name of the product whose sub-category searchData looks up, read from the starting
        // intent's "Product_Name" extra.
        Product_Name=getIntent().getStringExtra("Product_Name");
        // findViews must run first, because searchData selects on sp_class and the listeners set
        // in findViews start the list loads.
        findViews();
        searchData();
    }

    /**
     * sp_class lists product classes; sp_sun lists the entries of sp_sun_list, which is rebuilt on
     * each class selection.
     */
    Spinner sp_class,sp_sun;
    List<HashMap<String, String>> sp_sun_list = new ArrayList<>();

    ListView ListView;
    /**
     * Holds the repair rows of the load in progress; Add2beans and GetParent append to it and the
     * loading thread replaces it, all while that thread holds the lock on this list.
     */
    List<Bean> beans = new ArrayList<>();
    List<Node> nodes = new ArrayList<>();
    List<Node> sortedNodes = new ArrayList<>();
    TreeListViewAdapter adapter;
    ProgressDialog dialog = null;
    Handler myHandler = new Handler();
    String Product_Name="";
    // The product's sub-category, found by searchData; sp_class's listener selects it in the list it
    // builds.
    String Product_SubClass="";
    /**
     * Set true on the UI thread once a list load has finished; volatile so the spinning lookup
     * thread in searchData sees the write.
     */
    volatile boolean StartSearch=false;
    void searchData()
    {
        // Offline, no server lookup is made and only the first class is selected.
        if (!NetWork.CheckNetWorkState(this))
        {
            if (Common.PorductClass.size() > 0)
                sp_class.setSelection(0);
        }
        else
        {
            // The lookup runs off the UI thread and first spins until StartSearch is set, so the
            // spinner selections it posts come after the first list load.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //等待列表加载完成
                    while (!StartSearch) {}
                    try {
                        DBSearch dbSearch = new DBSearch();
                        dbSearch.PutParameter("Product_Name", Product_Name);
                        // Product_Name is bound as a parameter; only a found result is read, and
                        // only the first row's ProductC_ID, the product's sub-category id.
                        if(dbSearch.SearchForGet("SELECT ProductC_ID FROM web_product where Product_Name=@Product_Name")== DBSearch.Result.fund) {
                            final String spid = dbSearch.dataArray.getJSONObject(0).getString("ProductC_ID");
                            String pid="";
                            // Finds the parent class id of that sub-category; if several entries
                            // share the id, the last one wins.
                            for(HashMap<String,String> o:Common.PorductSubClass)
                            {
                                if(o.get("id").equals(spid))
                                {
                                    pid=o.get("pid");
                                }
                            }
                            // Stored before the posts below, so the runnables that run later on
                            // the UI thread can match it.
                            Product_SubClass=spid;
                            // Posts the selection of the first class whose id equals pid; if none
                            // matches, the class spinner stays where it is.
                            for(int i=0;i<Common.PorductClass.size();i++) {
                                if(Common.PorductClass.get(i).get("id").equals(pid))
                                {
                                    final int select=i;
                                    myHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            sp_class.setSelection(select);
                                        }
                                    });
                                    break;
                                }
                            }
                            // sp_sun_list is only refilled by sp_class's listener on the UI thread,
                            // so it is read there too: here when the class stays, and by the
                            // listener when the posted selection above changes the class.
                            myHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    selectProductSubClass();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // A malformed server reply is only printed, and no spinner is moved.
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
    /**
     * Looks up the views and wires the spinner chain: a class selection refills sp_sun, and a
     * sub-class selection starts CreateListViewData with its code.
     */
    void findViews() {
        sp_class = (Spinner) findViewById(R.id.sp_class);
        sp_sun = (Spinner) findViewById(R.id.sp_sun);
        ListView = (ListView) findViewById(R.id.ListView);

        sp_class.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return Common.PorductClass.size();
            }

            @Override
            public Object getItem(int i) {
                return Common.PorductClass.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(final int i, View view, ViewGroup viewGroup) {
                // Rows use the platform's simple spinner item at text size 20, and the tag keeps
                // the class id for the selection listener.
                if (view == null) {
                    view = getLayoutInflater().inflate(android.R.layout.simple_spinner_item, null);
                    ((TextView) view).setTextSize(20);
                }
                ((TextView) view).setText(Common.PorductClass.get(i).get("name"));
                ((TextView) view).setTag(Common.PorductClass.get(i).get("id"));
                return view;
            }
        });
        sp_class.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The class id comes from the tag that getView set on the selected row's view.
                String id = view.getTag().toString();
                // Keeps only sub-classes whose pid equals that id; for example, class id 3 keeps
                // every entry with pid 3.
                sp_sun_list.clear();
                for (HashMap<String, String> subClass : Common.PorductSubClass) {
                    if (subClass.get("pid").equals(id))
                        sp_sun_list.add(subClass);
                }

                // A new adapter is set each time, which makes sp_sun fire its own selection and
                // reload the list, at the product's sub-category when it is in this class.
                sp_sun.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return sp_sun_list.size();
                    }

                    @Override
                    public Object getItem(int i) {
                        return sp_sun_list.get(i);
                    }

                    @Override
                    public long getItemId(int i) {
                        return i;
                    }

                    @Override
                    public View getView(int i, View view, ViewGroup viewGroup) {
                        if (view == null) {
                            view = getLayoutInflater().inflate(android.R.layout.simple_spinner_item, null);
                            ((TextView) view).setTextSize(20);
                        }
                        ((TextView) view).setText(sp_sun_list.get(i).get("name"));
                        ((TextView) view).setTag(sp_sun_list.get(i).get("id"));
                        return view;
                    }
                });
                // Runs after the new adapter is set, so the index it picks refers to the freshly
                // filtered list.
                selectProductSubClass();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        sp_sun.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The selected entry's "code" holds the repair ids to show, separated by ';'.
                final HashMap<String, String> spmap = (HashMap<String, String>) sp_sun.getSelectedItem();
                CreateListViewData(spmap.get("code"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Shows a progress dialog on the UI thread, then loads on a worker thread; the result reaches
     * the list only through the posted runnable.
     */
    void CreateListViewData(final  String code) {
        dialog = new ProgressDialog(this);
        dialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.wait));
        new Thread(new Runnable() {
            // Each load dismisses the dialog it showed, even when a later load has replaced it.
            ProgressDialog shown=dialog;
            @Override
            public void run() {
                // One load at a time: beans, nodes and adapter are shared by every load.
                synchronized (beans) {
                // Cleared at the start so rows of a previous load do not mix with this one.
                beans.clear();
                try {
                    // A blank code adds nothing; otherwise "12;15" gives rows 12 and 15 plus their
                    // ancestors.
                    if(code.trim().length()>0)
                        Add2beans(code.split(";"));//加入该机型的所有其它数据
                    List<String> order=new ArrayList<>();
                    // Quotes are doubled because the ids are pasted into a quoted SQL list; for
                    // example, a'b becomes a''b.
                    for (Bean b : beans)
                        order.add(String.valueOf(b.GetID()).replace("'", "''"));

                    MyDBHelper myDBHelper=new MyDBHelper(Porduct.this);
                    SQLiteDatabase sqLiteDatabase=myDBHelper.getReadableDatabase();
                    // Re-reads the collected ids with all columns, ordered by lv then sort,
                    // because Add2beans kept only five fields.
                    Cursor cursor=sqLiteDatabase.rawQuery("select * from repair where id in ('" + TextUtils.join("','", order) + "') order by lv,sort",null);
                    //从数据库获取所有维修数据
                    beans.clear();
                    // beans was cleared just before, so these full rows replace the partial ones
                    // collected above.
                    while (cursor.moveToNext()) {
                        beans.add(new Bean(
                                cursor.getString(cursor.getColumnIndex("id")),
                                cursor.getString(cursor.getColumnIndex("pid")),
                                cursor.getString(cursor.getColumnIndex("code")),
                                cursor.getString(cursor.getColumnIndex("name")),
                                cursor.getString(cursor.getColumnIndex("name_en")),
                                cursor.getString(cursor.getColumnIndex("pic")),
                                cursor.getString(cursor.getColumnIndex("pic_en")),
                                cursor.getString(cursor.getColumnIndex("film")),
                                cursor.getString(cursor.getColumnIndex("con")),
                                cursor.getString(cursor.getColumnIndex("con_en"))
                        ));
                    }
                    cursor.close();
                    sqLiteDatabase.close();
                    myDBHelper.close();

                    // Nodes are built and sorted from the full rows; the adapter is made here but
                    // attached only on the UI thread.
                    nodes = TreeHelper.data2Node(beans);
                    sortedNodes = TreeHelper.sort(nodes);
                    adapter = new TreeListViewAdapter(Porduct.this, sortedNodes);
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Dismisses the dialog this load showed; setting StartSearch releases
                            // the lookup thread in searchData.
                            shown.dismiss();
                            ListView.setAdapter(adapter);
                            StartSearch = true;
                        }
                    });
                } catch (IllegalAccessException e) {
                    // An IllegalAccessException is printed and nothing is posted, so the list
                    // keeps its previous adapter.
                    e.printStackTrace();
                }
                }
            }
        }).start();
    }

    /**
     * Selects the product's sub-category in sp_sun when the list shown holds it.
     */
    void selectProductSubClass() {
        // Compares each entry's id with Product_SubClass and stops at the first match.
        for (int j = 0; j < sp_sun_list.size(); j++) {
            if (sp_sun_list.get(j).get("id").equals(Product_SubClass)) {
                sp_sun.setSelection(j);
                break;
            }
        }
    }

    /**
     * Appends the rows whose ids are given, with only id, pid, code, name and name_en filled, then
     * adds every missing ancestor of each through GetParent. The ids array is changed in place,
     * with its quotes doubled.
     */
    void Add2beans(String[] ids)
    {
        MyDBHelper myDBHelper=new MyDBHelper(this);
        SQLiteDatabase sqLiteDatabase=myDBHelper.getReadableDatabase();
        Cursor cursor=null;
        try{
            for(int i=0;i<ids.length;i++)
                ids[i]=ids[i].replace("'", "''");
            cursor=sqLiteDatabase.rawQuery("select * from repair where id in ('" + TextUtils.join("','", ids) + "') order by lv,sort",null);
            while (cursor.moveToNext()) {
                beans.add(new Bean(
                        cursor.getString(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("pid")),
                        cursor.getString(cursor.getColumnIndex("code")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("name_en")),
                        "","","","",""
                ));
            }
            // The size is taken once so that only the directly loaded rows are walked here;
            // ancestors added by GetParent walk their own parents by recursion.
            int count=beans.size();
            for(int i=0;i<count;i++)
            {
                GetParent(beans.get(i).GetPID());
            }
        }
        catch (Exception e)
        {
            // Any failure is printed and the rows added so far stay in beans; finally still closes
            // the cursor, database and helper.
            e.printStackTrace();
        }
        finally {
            if(cursor!=null)
                cursor.close();
            if(sqLiteDatabase!=null)
                sqLiteDatabase.close();
            if(myDBHelper!=null)
                myDBHelper.close();
        }
    }

    /**
     * Adds the row with id pid, then its parent, and so on upward, stopping at an empty pid, a row
     * already in beans, or an id not in the table. For example, for 15 with parent 7, whose parent
     * 1 has an empty pid, rows 7 and 1 are added.
     */
    void GetParent(String pid)
    {
        if(pid.equals(""))
            return;
        boolean notLoaded=true;
        for(Bean bean:beans)
        {
            if(bean.GetID().equals(pid))
            {
                notLoaded=false;
                break;
            }
        }
        // Each level opens and closes its own helper before recursing, so no cursor stays open
        // across levels.
        if(notLoaded)
        {
            MyDBHelper myDBHelper=new MyDBHelper(this);
            SQLiteDatabase sqLiteDatabase=myDBHelper.getReadableDatabase();
            // pid is bound as an argument, so no quote doubling is needed here.
            Cursor cursor=sqLiteDatabase.rawQuery("select * from repair where id = ?",new String[]{pid});
            boolean found=false;
            String nextpid="";
            if (cursor.moveToNext()) {
                found=true;
                nextpid=cursor.getString(cursor.getColumnIndex("pid"));
                beans.add(new Bean(
                        cursor.getString(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("pid")),
                        cursor.getString(cursor.getColumnIndex("code")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("name_en")),
                        "","","","",""
                ));
            }
            cursor.close();
            sqLiteDatabase.close();
            myDBHelper.close();
            if(found&&nextpid.length()>0)
                GetParent(nextpid);
        }
    }

    /**
     * Handles a code button in a list row: the button's parent is the row view, whose tag is
     * TreeListViewAdapter's ViewHolder. Its text is split on '-', so "A01-Fan" gives code "A01"
     * and name "Fan", which are returned to the caller.
     */
    public View.OnClickListener btncodeClick=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TreeListViewAdapter.ViewHolder viewHolder=(TreeListViewAdapter.ViewHolder)((View)view.getParent()).getTag();
            String[] parts=viewHolder.tv.getText().toString().split("-");
            Intent i=new Intent();
            i.putExtra("Call_RepairCode",parts[0]);
            i.putExtra("Call_RepairName",parts[1]);
            setResult(RESULT_OK,i);
            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from the activity started with request code 11 is passed straight to this
        // activity's caller, and this activity then ends.
        if(resultCode==RESULT_OK&&requestCode==11)
        {
            Intent i=new Intent();
            i.putExtra("Call_RepairCode",data.getStringExtra("Call_RepairCode"));
            i.putExtra("Call_RepairName",data.getStringExtra("Call_RepairName"));
            setResult(RESULT_OK,i);
            finish();
        }
    }
}
