/*
 * Shows one repair item, chosen by the "id" extra, and lets the user pick a repair code from the
 * tree of its sub-items. A worker thread started by CreateView looks up the item's picture,
 * content flag and film on the server through DBSearch, downloads the picture in GetPic, and
 * builds the tree from the local "repair" table in CreateSubNode and GetNextNode. It then posts
 * all view updates to the UI thread through myHandler. Columns and the content language follow
 * Common.UseChinese. The chosen code and name go back to the caller as the activity result, either
 * from btncodeClick or passed on from a child activity's result.
 */
package com.example.apologize.excetek;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.apologize.excetek.Base.BaseActivity;
import com.example.apologize.excetek.Base.Bean;
import com.example.apologize.excetek.Base.Common;
import com.example.apologize.excetek.Base.DBSearch;
import com.example.apologize.excetek.Base.MyDBHelper;
import com.example.apologize.excetek.Base.Node;
import com.example.apologize.excetek.Base.TreeHelper;
import com.example.apologize.excetek.Base.TreeListViewAdapter;
import com.example.apologize.excetek.Media.PicShow;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class FixTree extends BaseActivity {
    String ID="";
    /**
     * Read from the "showgetbtn" extra with a default of true, and copied onto the adapter before
     * the list is shown.
     */
    boolean ShowGetBtn=true;
    TreeListViewAdapter adapter;
    ProgressDialog dialog=null;
    URL url;
    /**
     * Set by GetPic on the worker thread; it stays null when there is no picture or the download
     * fails, and the picture view is then hidden.
     */
    Bitmap bitmap;
    HttpURLConnection httpURLConnection;
    InputStream inputStream;
    ImageView pic;
    WebView webview;
    /**
     * Flat rows gathered depth-first by CreateSubNode and GetNextNode, then turned into tree nodes
     * by TreeHelper.
     */
    List<Bean> beans=new ArrayList<>();
    List<Node> nodes=new ArrayList<>();
    List<Node> sortedNodes=new ArrayList<>();
    Handler myHandler=new Handler();
    /**
     * Both flags are set on the worker thread and read in the runnable it posts to the UI thread.
     */
    boolean HasContent=false;
    boolean HasFilm=false;
    TextView film;
    ListView ListView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixtree);
        // findviews reads ID from the intent, so it must run before CreateView, which queries by
        // ID.
        findviews();
        CreateView();
    }


    void findviews(){
        bitmap=null;
        pic=(ImageView)findViewById(R.id.pic);
        pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens PicShow only after a picture has loaded. The bitmap is handed over through
                // the static Common.FixTreeShowIngPic, not through the intent.
                if(bitmap!=null){
                    Intent intent=new Intent(FixTree.this,PicShow.class);
                    Common.FixTreeShowIngPic=bitmap;
                    startActivity(intent);
                }
            }
        });
        ListView=(ListView)findViewById(R.id.ListView);
        webview=(WebView)findViewById(R.id.webview);
        film=(TextView)findViewById(R.id.film);
        film.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag holds the film file name set in CreateView. The view is made visible
                // only after the tag is set, so a tap always finds it.
                String  newVideoPath=Common.Repair_Film_Path+film.getTag().toString();
                Intent it = new Intent(Intent.ACTION_VIEW,Uri.parse(newVideoPath));
                it.setDataAndType(Uri.parse(newVideoPath), "video/mp4");
                FixTree.this.startActivity(it);
            }
        });
        ID=getIntent().getStringExtra("id");
        ShowGetBtn=getIntent().getBooleanExtra("showgetbtn",true);
    }
    void CreateView(){
        dialog= new ProgressDialog(this);
        dialog= ProgressDialog.show(FixTree.this, getString(R.string.loading), getString(R.string.wait));
        new Thread(new Runnable() {
            // Chosen once when the runnable is created: "pic" and "content" when Common.UseChinese
            // is true, otherwise "pic_en" and "content_en", matching the aliases in the query.
            String column_pic=Common.UseChinese?"pic":"pic_en";
            String column_content=Common.UseChinese?"content":"content_en";
            String film_filename=null;
            @Override
            public void run() {
                DBSearch dbSearch=new DBSearch();
                dbSearch.PutParameter("id",ID);
                // For each language the query returns a picture name, a 'V' or '' flag for whether
                // content exists, and the film name; only the first row is read. When nothing is
                // found, the picture, content and film all stay unset and only the tree is built.
                if(dbSearch.SearchForGet("SELECT Repair_Mcp pic,Repair_Mcp_EN pic_en,(case when Repair_Content is null then '' when length(Repair_Content) = 0 then '' else 'V' end) as content,(case when Repair_Content_EN is null then '' when length(Repair_Content_EN) = 0 then '' else 'V' end) as content_en,Repair_Film film FROM web_repair WHERE Repair_ID=@id")== DBSearch.Result.fund){
                    try {
                        String pic_filename=dbSearch.dataArray.getJSONObject(0).getString(column_pic);
                        // A blank value or the text "NULL" in any case counts as absent; for
                        // example "null" becomes "NULL" and is skipped.
                        if(pic_filename.trim().length()>0&&!pic_filename.toUpperCase().equals("NULL")){
                            GetPic(pic_filename);
                        }
                        String content = dbSearch.dataArray.getJSONObject(0).getString(column_content);
                        if(content.trim().length()>0&&!content.toUpperCase().equals("NULL")){
                            HasContent=true;
                        }
                        film_filename = dbSearch.dataArray.getJSONObject(0).getString("film");
                        if(film_filename.trim().length()>0&&!film_filename.toUpperCase().equals("NULL")){
                            HasFilm=true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The tree is built whether or not the server lookup found the item.
                CreateSubNode();
                // Everything the worker gathered is applied to the views in one runnable on the UI
                // thread, which ends by closing the progress dialog.
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(bitmap==null){
                            pic.setVisibility(View.GONE);
                        }else{
                            pic.setImageBitmap(bitmap);
                        }
                        if(HasContent){
                            webview.getSettings().setJavaScriptEnabled(true);
                            webview.requestFocus();
                            webview.setWebViewClient(new MyWebViewClient());
                            // The page address is Repair_Content_Path followed by the ID and
                            // "&lang=" with "tw" or "en". Links in it go through MyWebViewClient.
                            webview.loadUrl(Common.Repair_Content_Path+ID+"&lang="+(Common.UseChinese?"tw":"en"));
                        }
                        if(HasFilm){
                            film.setTag(film_filename);
                            film.setVisibility(View.VISIBLE);
                        }
                        adapter.ShowGetBtn=ShowGetBtn;
                        ListView.setAdapter(adapter);
                        // The list is given a height that shows every row at once.
                        setListViewHeightBasedOnChildren(ListView);
                        dialog.dismiss();
                    }
                });
            }
        }).start();
    }
    /**
     * Leaves bitmap null on any failure, and the picture view is then hidden. The connection, and
     * with it the stream, is let go either way.
     */
    void GetPic(String filename){
        try {
            // The picture address is Common.Repair_Mcp_Path followed by the file name.
            url = new URL( Common.Repair_Mcp_Path + filename);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.connect();
            inputStream = httpURLConnection.getInputStream();
            bitmap = BitmapFactory.decodeStream(inputStream);
        }catch (Exception ex){
            ex.printStackTrace();
        }finally {
            if(httpURLConnection!=null)
                httpURLConnection.disconnect();
        }
    }
    /**
     * Clears the three lists and reads the root row for ID, whose picture, film and content fields
     * are left blank. It then adds all descendants through GetNextNode, converts the beans to
     * nodes, expands the first node, sorts them and builds the adapter.
     */
    void CreateSubNode(){
        beans.clear();
        nodes.clear();
        sortedNodes.clear();
        MyDBHelper dbHelper = new MyDBHelper(FixTree.this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from repair where id=?", new String[]{String.valueOf(ID)});
        if(cursor.moveToNext()){
            beans.add(new Bean(
                    cursor.getString(cursor.getColumnIndex("id")),
                    cursor.getString(cursor.getColumnIndex("pid")),
                    cursor.getString(cursor.getColumnIndex("code")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getString(cursor.getColumnIndex("name_en")),
                    "",
                    "",
                    "",
                    "",
                    ""));
            // Closed before the recursion because each GetNextNode call opens its own database.
            // The isOpen check below then covers the case where no root row was found.
            db.close();
            GetNextNode(ID);
        }
        cursor.close();
        if(db.isOpen())
            db.close();
        try {
            nodes= TreeHelper.data2Node(beans);
            if(nodes.size()>0){
                // Only the first node is expanded, so the tree starts with one level open.
                nodes.get(0).setExpand(true);
            }
            sortedNodes=TreeHelper.sort(nodes);
            adapter=new TreeListViewAdapter(FixTree.this, sortedNodes) {
                @Override
                public void viewclick(Node node) {
                    // The list height is recomputed after every row click, so the full list stays
                    // visible as rows are shown or hidden.
                    super.viewclick(node);
                    setListViewHeightBasedOnChildren(ListView);
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds each child of id and then, by recursion, that child's own children before moving to the
     * next sibling; children are ordered by lv, then sort. For example, a root A with children B
     * and C, where B has child D, gives the order A, B, D, C. Each level of the recursion holds
     * its own database and cursor open until its loop ends.
     */
    void GetNextNode(String id){
        MyDBHelper dbHelper = new MyDBHelper(FixTree.this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from repair where pid=? order by lv,sort", new String[]{String.valueOf(id)});
        while(cursor.moveToNext()){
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
                    cursor.getString(cursor.getColumnIndex("con_en"))));
            GetNextNode(cursor.getString(cursor.getColumnIndex("id")));
        }
        cursor.close();
        db.close();
    }
    /**
     * Sizes a ListView to show all rows at once. For example, 3 rows of 50px with 2px dividers
     * give 154px. An empty adapter gives 0.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        if(listView == null) return;
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        // Each row is built with a null convertView and measured with zero, that is UNSPECIFIED,
        // specs, so it reports its natural height.
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();//添加了dit的高度
        // Dividers are counted one fewer times than rows; Math.max keeps an empty list at 0
        // instead of going negative.
        params.height = totalHeight +(listView.getDividerHeight()*Math.max(0, listAdapter.getCount()-1));
        listView.setLayoutParams(params);
    }

    /**
     * Takes the tapped row's text from the ViewHolder stored as its parent's tag and splits it at
     * "-". For example, "A01-Fan" returns code "A01" and name "Fan" as the result, then the screen
     * closes.
     */
    public View.OnClickListener btncodeClick=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TreeListViewAdapter.ViewHolder holder=(TreeListViewAdapter.ViewHolder)((View)view.getParent()).getTag();
            String[] arr=holder.tv.getText().toString().split("-");
            Intent intent=new Intent();
            intent.putExtra("Call_RepairCode",arr[0]);
            intent.putExtra("Call_RepairName",arr[1]);
            setResult(Activity.RESULT_OK,intent);
            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode== Activity.RESULT_OK){
            // A result for request code 11 is passed on unchanged to this activity's own caller,
            // and this screen closes as well.
            if(requestCode==11){
                Intent intent=new Intent();
                intent.putExtra("Call_RepairCode",data.getStringExtra("Call_RepairCode"));
                intent.putExtra("Call_RepairName",data.getStringExtra("Call_RepairName"));
                setResult(Activity.RESULT_OK,intent);
                finish();
            }
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean flag = false;
            // 如果點擊的是pdf路徑，用瀏覽器開啟
            if (url.endsWith(".pdf")) {
                flag = true;
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                startActivity(intent);
            }
            return flag;
        }
    }
}
