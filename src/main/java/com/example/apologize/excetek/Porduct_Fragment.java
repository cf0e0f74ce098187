/*
 * Fragment form of the product tree, with the same two spinners and the same repair-table loading,
 * using the context and inflater kept from onAttach. It starts by selecting the first class and
 * does no product lookup. The class listener refills the sub-class spinner. A sub-class selection
 * splits that entry's code on ';', loads those repair rows and their ancestors on a worker thread,
 * and shows the tree. The list adapter is made with ShowGetBtn set to false.
 */
package com.example.apologize.excetek;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.apologize.excetek.Base.Bean;
import com.example.apologize.excetek.Base.Common;
import com.example.apologize.excetek.Base.MyDBHelper;
import com.example.apologize.excetek.Base.Node;
import com.example.apologize.excetek.Base.TreeHelper;
import com.example.apologize.excetek.Base.TreeListViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Porduct_Fragment extends Fragment {

    /**
     * Creates the fragment with text stored under the "string" argument key.
     */
    public static Porduct_Fragment newInstance(String text) {
        Porduct_Fragment f=new Porduct_Fragment();
        Bundle args = new Bundle();
        args.putString("string", text);
        f.setArguments(args);
        return f;
    }

    Context mainActivity;
    LayoutInflater inflater;

    @Override
    public void onAttach(Context context) {
        // Kept for the whole attachment: the spinner rows are inflated with inflater, and the
        // dialog and database helpers use mainActivity.
        mainActivity=context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the same layout as the activity, so the same spinner and list ids are found.
        View view=inflater.inflate(R.layout.activity_porduct, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because getView() returns the view made in onCreateView only after that method
        // has returned.
        findViews();
        searchData();
    }

    Spinner sp_class,sp_sun;
    List<HashMap<String, String>> sp_sun_list = new ArrayList<>();

    ListView ListView;
    /**
     * Holds the rows of the current load; Add2beans, GetParent and the worker thread all read and
     * write it.
     */
    List<Bean> beans = new ArrayList<>();
    List<Node> nodes = new ArrayList<>();
    List<Node> sortedNodes = new ArrayList<>();
    TreeListViewAdapter adapter;
    ProgressDialog dialog = null;
    Handler myHandler = new Handler();
    String Product_Name="";
    boolean StartSearch=false;
    void searchData()
    {
        // Only the first class is selected; no server lookup is made.
        if (Common.PorductClass.size() > 0)
            sp_class.setSelection(0);
    }

    void findViews()
    {
        // getView() is the layout from onCreateView, so this must run after it.
        sp_class = (Spinner)getView() .findViewById(R.id.sp_class);
        sp_sun = (Spinner)getView().findViewById(R.id.sp_sun);
        ListView = (ListView)getView() .findViewById(R.id.ListView);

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
                if (view == null) {
                    // Rows are inflated with the inflater kept in onAttach, and the tag holds the
                    // class id.
                    view = inflater.inflate(android.R.layout.simple_spinner_item, null);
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
                // The class id is read by position, and from the row view's tag when a view is
                // passed.
                String id=Common.PorductClass.get(i).get("id");
                if(view!=null) {
                    id = view.getTag().toString();
                }
                // Rebuilds the list with the sub-classes of that class before a new adapter is set
                // on sp_sun.
                sp_sun_list.clear();
                for (HashMap<String, String> subClass : Common.PorductSubClass) {
                    if (subClass.get("pid").equals(id))
                        sp_sun_list.add(subClass);
                }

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
                            view = inflater.inflate(android.R.layout.simple_spinner_item, null);
                            ((TextView) view).setTextSize(20);
                        }
                        ((TextView) view).setText(sp_sun_list.get(i).get("name"));
                        ((TextView) view).setTag(sp_sun_list.get(i).get("id"));
                        return view;
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        sp_sun.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                final HashMap<String, String> spmap = (HashMap<String, String>) sp_sun.getSelectedItem();
                // The selected sub-class's code lists repair ids separated by ';'.
                CreateListViewData(spmap.get("code"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * beans is emptied on the UI thread before the worker starts; the worker then fills it,
     * replaces it and turns it into the tree.
     */
    void CreateListViewData(final  String code) {
        beans.clear();
        dialog = new ProgressDialog(mainActivity);
        dialog = ProgressDialog.show(mainActivity, getString(R.string.loading), getString(R.string.wait));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With "12;15", rows 12 and 15 and their ancestors are collected; a blank code
                    // collects nothing.
                    if(code.trim().length()>0)
                        Add2beans(code.split(";"));//加入该机型的所有其它数据
                    List<String> order=new ArrayList<>();
                    // Quotes are doubled for the quoted SQL list; for example, a'b becomes a''b.
                    for (Bean b : beans)
                        order.add(String.valueOf(b.GetID()).replace("'", "''"));

                    MyDBHelper myDBHelper=new MyDBHelper(mainActivity);
                    SQLiteDatabase sqLiteDatabase=myDBHelper.getReadableDatabase();
                    // All columns are read again for the collected ids, ordered by lv then sort,
                    // because the first pass kept only five fields.
                    Cursor cursor=sqLiteDatabase.rawQuery("select * from repair where id in ('" + TextUtils.join("','", order) + "') order by lv,sort",null);
                    //从数据库获取所有维修数据
                    beans.clear();
                    // The list was just cleared, so these full rows replace the partial ones.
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

                    nodes = TreeHelper.data2Node(beans);
                    sortedNodes = TreeHelper.sort(nodes);
                    adapter = new TreeListViewAdapter(mainActivity, sortedNodes);
                    // The fragment's tree adapter is made with ShowGetBtn off.
                    adapter.ShowGetBtn=false;
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Dismisses whatever dialog the field holds when this runs, then
                            // attaches the adapter.
                            dialog.dismiss();
                            ListView.setAdapter(adapter);
                            StartSearch = true;
                        }
                    });
                } catch (IllegalAccessException e) {
                    // The exception is printed and nothing is posted, so the list keeps its old
                    // adapter.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Adds the requested rows with only their first five fields, then every missing ancestor of
     * each; the ids array is changed in place.
     */
    void Add2beans(String[] ids)
    {
        MyDBHelper myDBHelper=new MyDBHelper(mainActivity);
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
            // Taking the count once limits this loop to the requested rows; GetParent recurses for
            // the ancestors it adds.
            int count=beans.size();
            for(int i=0;i<count;i++)
            {
                GetParent(beans.get(i).GetPID());
            }
        }
        catch (Exception e)
        {
            // Any failure is printed; the finally block still closes the cursor, database and
            // helper.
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
     * Walks upward from pid, adding each row not yet in beans, until it reaches an empty pid, an
     * already loaded row or a missing id. For example, 15 with parent 7, whose parent 1 has an
     * empty pid, adds 7 and 1.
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
        if(notLoaded)
        {
            MyDBHelper myDBHelper=new MyDBHelper(mainActivity);
            SQLiteDatabase sqLiteDatabase=myDBHelper.getReadableDatabase();
            // The id is bound as an argument, and this level's database is closed before the next
            // call.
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
}
