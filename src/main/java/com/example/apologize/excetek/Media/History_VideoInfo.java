/*
 * Shows the films of the call picked in CallHistory, using the photo-info layout with the title
 * changed to films. onCreate reads Call_Film from the static CallHistory.SelectItem map. It splits
 * the text on commas, trims each name and drops blanks, so " a.mp4,,b.mp4 " gives [a.mp4, b.mp4].
 * nameList is filled before InitListView sets the adapter. The adapter and the click handler both
 * index nameList by list position. A tap joins Common.Repair_FilmDownload_Path and the name into a
 * URL and hands it to any app that plays video/mp4.
 */
package com.example.apologize.excetek.Media;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.apologize.excetek.Base.BaseActivity;
import com.example.apologize.excetek.Base.CallHistory;
import com.example.apologize.excetek.Base.Common;
import com.example.apologize.excetek.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the comma-separated film names in Call_Film of the call chosen in CallHistory; tapping an
 * item plays it from the server. Photo twin: History_PhotoInfo.
 */
public class History_VideoInfo extends BaseActivity {

    ImageView btnBack;
    ListView listView;
    List<String> nameList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_photoinfo);
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.films);

        findViews();
        String Call_Film = CallHistory.SelectItem.get("Call_Film");
        // The map has no Call_Film entry when the chosen call has no films, and then the list
        // stays empty.
        if (Call_Film != null) {
            for (String item : Call_Film.split(",")) {
                if (item.trim().length() > 0)
                    nameList.add(item.trim());
            }
        }
        InitListView();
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
                try {
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    // The name is appended to the URL as it is, without encoding. When no app can
                    // play it, the exception is only logged.
                    it.setDataAndType(Uri.parse(Common.Repair_FilmDownload_Path + nameList.get(i)), "video/mp4");
                    startActivity(it);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    void InitListView() {
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return nameList.size();
            }

            @Override
            public Object getItem(int i) {
                return nameList.get(i);
            }

            @Override
            public long getItemId(int i) {
                // Ids are not used, because the click handler finds the film by position.
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // A recycled row already holds its TextView in the tag, so only its text changes
                // below.
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.videoinfo, null);
                    // The name label is added to lin1 in code, because the videoinfo row layout
                    // has no text view for it.
                    TextView tv = new TextView(view.getContext());
                    tv.setTextSize(18);
                    tv.setPadding(20, 20, 20, 20);
                    LinearLayout lin1 = (LinearLayout) view.findViewById(R.id.lin1);
                    lin1.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // The whole row plays the film, so the row's own buttons are hidden.
                    ((Button) view.findViewById(R.id.btnPlay)).setVisibility(View.GONE);
                    ((Button) view.findViewById(R.id.btnDelete)).setVisibility(View.GONE);
                    // Keeping the label in the tag avoids a findViewById on every bind.
                    view.setTag(tv);
                }
                ((TextView) view.getTag()).setText(nameList.get(i));
                return view;
            }
        });
    }
}
