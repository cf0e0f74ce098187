/*
 * Loads the photos of the selected call-history item on a background thread and lists them. The
 * names come from the Call_Mcp entry of CallHistory.SelectItem. GetData shows a progress dialog,
 * and Download fetches each name from Common.Repair_PhotoDownload_Path into bitmapList and
 * urlList. A Runnable posted to myHandler then builds the adapter and closes the dialog.
 */
package com.example.apologize.excetek.Media;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.example.apologize.excetek.Base.BaseActivity;
import com.example.apologize.excetek.Base.CallHistory;
import com.example.apologize.excetek.Base.Common;
import com.example.apologize.excetek.History_Photo;
import com.example.apologize.excetek.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the comma-separated photo names in Call_Mcp and shows them as a list; tapping an item
 * opens its full URL, a long press shows it in History_Photo.
 */
public class History_PhotoInfo extends BaseActivity {

    ImageView btnBack;

    String Call_Mcp = "";
    ListView listView;

    ProgressDialog dialog = null;
    /**
     * Created during field initialisation on the main thread, so posted Runnables run on the UI
     * thread, where the list and the dialog may be touched.
     */
    Handler myHandler = new Handler();
    List<Bitmap> bitmapList = new ArrayList<>();
    List<String> urlList = new ArrayList<>();

    /**
     * Static hand-off read after the long press opens History_Photo; it holds the bitmap chosen
     * most recently.
     */
    public static Bitmap selectBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_photoinfo);


        findViews();
        Call_Mcp = CallHistory.SelectItem.get("Call_Mcp");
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
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // urlList and bitmapList are filled in the same order, so position i matches in
                // both; failed downloads add to neither.
                String path = urlList.get(i);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(path));
                startActivity(intent);

            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectBitmap = bitmapList.get(i);
                startActivity(new Intent(History_PhotoInfo.this, History_Photo.class));
                return true;
            }
        });
    }

    void GetData() {

        // A blank Call_Mcp skips loading, so no dialog is shown and the list gets no adapter.
        if (Call_Mcp.trim().length() == 0) {
            return;
        }
        //downLoad
        dialog = new ProgressDialog(this);
        dialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.wait));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The adapter is set only after this loop ends, so the list never reads
                    // bitmapList while the background thread is filling it.
                    bitmapList.clear();
                    for (String item : Call_Mcp.split(",")) {
                        Download(item);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Posted from finally so that the list is built and the dialog closed even
                    // when the download loop throws.
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            InitListView();
                            dialog.dismiss();
                        }
                    });

                }
            }
        }).start();

    }

    /**
     * Fetches one photo twice: the first request reads only its size, and the second decodes it
     * downsampled. Any failure is printed and the item is skipped, so it is added to neither list.
     */
    void Download(String item) {

        try {
            URL url = new URL(Common.Repair_PhotoDownload_Path + item);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.connect();
            InputStream inputStream = httpURLConnection.getInputStream();
            //get bound
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds=true;
            BitmapFactory.decodeStream(inputStream,null,opts);
            int imageheight=opts.outHeight;
            int imagewidth=opts.outWidth;
            int width=100;
            int scale=2;
            // The scale is the shorter side divided by 100, truncated, so a 1200x800 image gives
            // 800/100 = 8. An image whose shorter side is 100 or less keeps the default of 2. The
            // decoder rounds inSampleSize down to a power of two, so 8 stays 8 and 5 becomes 4.
            int min=Math.min(imageheight,imagewidth);
            if(min>width){
                scale =(int)((float)min/(float) width);
            }
            opts.inJustDecodeBounds=false;
            opts.inSampleSize=scale;
            inputStream.close();
            httpURLConnection.disconnect();
            // The bounds pass consumed the first stream, so a new connection is opened for the
            // full decode.
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.connect();
            inputStream = httpURLConnection.getInputStream();
            //get bitmap
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream,null,opts);
            inputStream.close();
            bitmapList.add(bitmap);
            urlList.add(Common.Repair_PhotoDownload_Path + item);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    class SubPhoto {
        ImageView imageView;
    }

    /**
     * Builds the adapter from bitmapList. It reuses the videoinfo row layout, hides that layout's
     * play and delete buttons, and adds an ImageView at wrap-content size.
     */
    void InitListView() {
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return bitmapList.size();
            }

            @Override
            public Object getItem(int i) {
                return bitmapList.get(i);
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {

                SubPhoto subPhoto = null;
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.videoinfo, null);
                    ImageView im1 = new ImageView(view.getContext());
                    LinearLayout lin1 = (LinearLayout) view.findViewById(R.id.lin1);
                    lin1.addView(im1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    Button btnPlay = (Button) view.findViewById(R.id.btnPlay);
                    btnPlay.setVisibility(View.GONE);

                    Button btnDelete = (Button) view.findViewById(R.id.btnDelete);
                    btnDelete.setVisibility(View.GONE);

                    subPhoto = new SubPhoto();
                    subPhoto.imageView = im1;
                    view.setTag(subPhoto);
                } else {

                    subPhoto = (SubPhoto) view.getTag();
                }

                // A reused row only needs the bitmap for its new position set.
                subPhoto.imageView.setImageBitmap(bitmapList.get(i));

                return view;
            }
        });

    }
}
