/*
 * Shows the videos recorded for one call and lets the user record, play and delete them. The video
 * names are stored as one comma-separated string in the Call_Film column of the call row chosen by
 * the Call_ID extra. GetData reads that string, and ListViewGetData splits it into video_list and
 * builds the list adapter. Recording creates an empty .mp4 under the EXCETEK folder and hands its
 * Uri to the camera app with request code 11. onActivityResult then appends the file name, writes
 * the joined list back through SaveFilmNameToSQLite and reloads through GetData; deleting rewrites
 * the column the same way, minus the removed name.
 */
package com.example.apologize.excetek.Media;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.example.apologize.excetek.Base.BaseActivity;
import com.example.apologize.excetek.Base.MyDBHelper;
import com.example.apologize.excetek.Base.TakePhoto;
import com.example.apologize.excetek.Base.TakeVideo;
import com.example.apologize.excetek.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CallVideoInfo extends BaseActivity {

    ImageView btnBack;
    String Call_ID = "";
    boolean CanModify = false;
    ListView listView;
    Button btnStart;
    String Call_Film = "";
    List<String> video_list = new ArrayList<>();
    // Static so that a screen rebuilt while the camera app records (the phone turned) still has it.
    static File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_callvideoinfo);


        findViews();

        Call_ID = getIntent().getStringExtra("Call_ID");
        // The canmodify extra defaults to true, so a caller that omits it gets an editable screen;
        // false disables recording here and each row's delete button in the adapter.
        CanModify = getIntent().getBooleanExtra("canmodify", true);
        GetData();
        if (!CanModify) {
            btnStart.setEnabled(false);
        }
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
        btnStart = (Button) findViewById(R.id.btnStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Recording goes ahead only when TakePhoto.picture returns true for this activity;
                // otherwise the click does nothing.
                if (TakePhoto.picture(CallVideoInfo.this)) {

                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        ToastError("SDCard Not Found");
                    } else {
                        if (createVideoFile()) {

                            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                            // Quality 0 asks the camera app for its low-quality setting.
                            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                            Uri uri = Uri.fromFile(file);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            // Request code 11 is matched in onActivityResult, and the file just
                            // created by createVideoFile is the one that receives the recording.
                            startActivityForResult(intent, 11);

                        }
                    }
                }

            }
        });

    }

    /**
     * Makes sure the EXCETEK folder exists on external storage, then creates a new empty file
     * named from the current time in milliseconds, such as 1234567890123.mp4, and stores it in the
     * static file field. It returns false and shows a toast when the file cannot be created.
     */
    private boolean createVideoFile() {

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        boolean IsSuccess = true;

        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EXCETEK");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // Create the video file
        file = new File(Environment.getExternalStorageDirectory() + "/EXCETEK", System.currentTimeMillis() + ".mp4");
        try {
            // createNewFile returns false when a file of that name already exists, and that also
            // counts as failure here.
            IsSuccess = file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            IsSuccess = false;
        }

        if (!IsSuccess) {
            Toast.makeText(this, getString(R.string.Filefailed), Toast.LENGTH_LONG).show();
        }
        return IsSuccess;
    }

    /**
     * Reads Call_Film for the current Call_ID and rebuilds the list. If no row matches, Call_Film
     * keeps its earlier value, so the previously loaded names are shown again. Exceptions are only
     * printed, and the database and cursor are closed on every path.
     */
    void GetData() {
        MyDBHelper myDBHelper = new MyDBHelper(this);
        SQLiteDatabase db = myDBHelper.getWritableDatabase();
        Cursor cursor = null;
        try {

            cursor = db.rawQuery("select * from call where Call_ID=?", new String[]{String.valueOf(Call_ID)});
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    Call_Film = cursor.getString(cursor.getColumnIndex("Call_Film"));
                }
            }
            // Called inside the try so that a failure while building the adapter is also caught
            // and printed.
            ListViewGetData();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            db.close();
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Row holder kept in each list row's tag: the thumbnail view, the two buttons and the bitmap
     * currently shown, so that a reused row can release its old thumbnail.
     */
    class PhotoSub {

        ImageView im1;
        Button btnPlay, btnDelete;
        Bitmap bitmap;
    }

    /**
     * Splits Call_Film on commas, so "a.mp4,b.mp4" gives two rows and an empty or blank string
     * gives none. A new adapter is set on every call, so each reload rebuilds all rows.
     */
    void ListViewGetData() {
        video_list.clear();
        if (Call_Film.trim().length() > 0) {
            for (String item : Call_Film.split(",")) {
                video_list.add(item);
            }
        }

        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return video_list.size();
            }

            @Override
            public Object getItem(int i) {
                return video_list.get(i);
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                PhotoSub holder = null;
                // A new row gets an ImageView added in code to lin1, and its click handlers are
                // set once. The handlers read the file name from the button tag, which is reset on
                // every bind below, so they act on whatever item the row currently shows.
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.videoinfo, null);

                    ImageView im1 = new ImageView(view.getContext());
                    LinearLayout lin1 = (LinearLayout) view.findViewById(R.id.lin1);
                    lin1.addView(im1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    Button btnPlay = (Button) view.findViewById(R.id.btnPlay);
                    btnPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // The tag holds only the file name; playback builds the full path
                                // under the EXCETEK folder.
                                if (TakeVideo.FileExists(view.getTag().toString())) {
                                    Intent it = new Intent(Intent.ACTION_VIEW);
                                    it.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/EXCETEK/" + view.getTag().toString())), "video/mp4");
                                    startActivity(it);
                                } else {
                                    ToastError("Not Found");
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                    });

                    Button btnDelete = (Button) view.findViewById(R.id.btnDelete);
                    btnDelete.setEnabled(CanModify);
                    btnDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // After the file is deleted, every entry equal to the tag is dropped,
                            // so duplicate names go together. The remaining names are joined,
                            // saved and reloaded through GetData.
                            TakeVideo.FileDelete(view.getTag().toString());
                            //listview update
                            List<String> remaining = new ArrayList<String>();
                            for (String item : video_list) {
                                if (!item.equals(view.getTag().toString())) {
                                    remaining.add(item);
                                }
                            }
                            SaveFilmNameToSQLite(TextUtils.join(",", remaining));
                            GetData();
                        }
                    });

                    holder = new PhotoSub();
                    holder.im1 = im1;
                    holder.btnPlay = btnPlay;
                    holder.btnDelete = btnDelete;
                    view.setTag(holder);
                } else {
                    // On a reused row, the image is cleared before the previous bitmap is
                    // recycled, so the view never draws a recycled bitmap.
                    holder = (PhotoSub) view.getTag();
                    holder.im1.setImageBitmap(null);
                    holder.bitmap.recycle();

                }
                // A missing file gets the emptyvideo placeholder instead of a 200 by 200
                // thumbnail.
                if (TakeVideo.FileExists(video_list.get(i))) {
                    holder.bitmap = TakeVideo.getVideoThumbnail(video_list.get(i), 200, 200);
                } else {
                    holder.bitmap = BitmapFactory.decodeResource(view.getResources(), R.drawable.emptyvideo);
                }
                holder.im1.setImageBitmap(holder.bitmap);
                holder.im1.setTag(video_list.get(i));
                holder.btnPlay.setTag(video_list.get(i));
                holder.btnDelete.setTag(video_list.get(i));
                return view;
            }
        });

    }

    /**
     * Overwrites Call_Film for the current Call_ID with the given comma-joined names and sets
     * begionModify to 1. Errors are printed, and the database is closed either way.
     */
    void SaveFilmNameToSQLite(String filmNames) {
        SQLiteDatabase db = null;
        try {
            MyDBHelper dbHelper = new MyDBHelper(this);
            db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("Call_Film", filmNames);
            cv.put("begionModify", 1);
            db.update("call", cv, "Call_ID=?", new String[]{String.valueOf(Call_ID)});
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful capture with request code 11 adds a name; a cancelled capture leaves
        // the empty file created beforehand and the list unchanged.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            try {
                // Relies on the file field set by createVideoFile before capture started.
                video_list.add(file.getName());
                SaveFilmNameToSQLite(TextUtils.join(",", video_list));
                GetData();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
