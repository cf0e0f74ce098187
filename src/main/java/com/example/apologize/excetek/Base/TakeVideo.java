/*
 * Records an MP4 video in full-screen landscape into the EXCETEK folder on external storage and
 * returns the new file's name to the calling activity, while static helpers check, delete,
 * thumbnail, play and upload files in that same folder. One button toggles the recording. The
 * first press creates a timestamped file and starts a MediaRecorder at the camera's narrowest
 * supported size. The second press stops and releases it, then finishes with the "filename" extra,
 * or with no result when nothing was recorded. Uploads send each named file as a multipart POST
 * and collect failures in the shared static errorTxt.
 */
package com.example.apologize.excetek.Base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.example.apologize.excetek.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TakeVideo extends AppCompatActivity {
    /**
     * Created on each start press and released on stop or on a start failure, so it is only usable
     * while isStart is true.
     */
    MediaRecorder mRecorder;
    SurfaceView surfaceView;
    boolean isStart = false;
    Button btnVideo;
    /**
     * Target of the current recording; set by createVideoFile and set to null when a failed stop
     * leaves an empty file.
     */
    File file;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_takevideo);
        // Full screen plus forced landscape keeps the preview surface in the same orientation as
        // the recorded frames.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        findViews();
    }
    void findViews(){
        btnVideo = (Button)findViewById(R.id.btnVideo);
        surfaceView = (SurfaceView)findViewById(R.id.View);
        // Before Honeycomb a surface must be declared as push-buffers for the camera or recorder
        // to draw its preview into it.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
            surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        surfaceView.getHolder().setKeepScreenOn(true);
        btnVideo.setOnClickListener(click);
    }

    View.OnClickListener click = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(isStart){
                // stop() throws when nothing was recorded yet; the empty file is then dropped.
                try {
                    mRecorder.stop();
                } catch (RuntimeException ex) {
                    file.delete();
                    file = null;
                }
                // After a successful or failed stop, reset returns the recorder to its initial
                // state before release frees the camera and codec.
                mRecorder.reset();
                mRecorder.release();
                // A null file means stop failed, so the activity finishes without calling
                // setResult and the caller gets the default RESULT_CANCELED.
                if(file==null){
                    finish();
                }else {
                    Intent intent = new Intent();
                    intent.putExtra("filename",file.getName());
                    setResult(RESULT_OK,intent);
                    finish();
                }
            }else {
                // Recording only begins when external storage is mounted and TakePhoto.picture
                // returns true; otherwise the press does nothing.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    try {
                        if (TakePhoto.picture(TakeVideo.this)){
                            if (createVideoFile()) {
                                mRecorder = new MediaRecorder();
                                mRecorder.reset();
                                // MediaRecorder's state machine needs this order: sources first,
                                // then output format, then encoders, sizes and output file, then
                                // prepare before start.
                                mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                                mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                                mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
                                // 5 * 1024 * 1024 = 5,242,880 bits per second video bitrate, at 20
                                // frames per second.
                                mRecorder.setVideoEncodingBitRate(5 * 1024 * 1024);
                                int[] size = GetSize();
                                mRecorder.setVideoSize(size[0], size[1]);
                                mRecorder.setVideoFrameRate(20);
                                mRecorder.setOutputFile(file.getAbsolutePath());
                                mRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
                                mRecorder.prepare();
                                mRecorder.start();
                                // isStart flips only after start succeeds, so a failed attempt
                                // leaves the button in "start" mode and the next press tries
                                // again.
                                isStart = true;
                                btnVideo.setText("結束錄影");
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Any failure while setting up releases the half-configured recorder and
                        // removes the just-created file so no empty video is left behind.
                        if (mRecorder != null) mRecorder.release();
                        mRecorder = null;
                        if (file != null) file.delete();
                    }
                }
            }
        }
    };
    private boolean createVideoFile() {

        boolean result = true;
        // Replace the VM policy with an empty one so plain file paths can be handed to other apps
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        // The folder is created on demand; the result of mkdirs is not checked, and a missing
        // folder shows up as the IOException below.
        File folder = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/EXCETEK");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // The name is the current time in milliseconds plus ".mp4", which keeps names unique for
        // presses at least a millisecond apart.
        file = new File(android.os.Environment.getExternalStorageDirectory() + "/EXCETEK", System.currentTimeMillis() + ".mp4");

        try {
            // Only an IOException counts as failure; if createNewFile returns false because the
            // file already exists, result stays true.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "新增影片檔失敗", Toast.LENGTH_LONG).show();
            result = false;
        }
        return result;
    }

    // Returns the smallest supported video size (width, height)
    int[] GetSize(){
        // Camera 0 is opened only to read its parameters and is released at once, so that
        // MediaRecorder can take the camera afterwards.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        camera.release();
        List<Size> sizes = parameters.getSupportedVideoSizes();
        // Null when the camera has no separate video sizes; then the preview sizes are used.
        if (sizes == null) sizes = parameters.getSupportedPreviewSizes();
        // Sorts by width in descending order; Collections.sort is stable, so sizes of equal width
        // keep their original relative order.
        Collections.sort(sizes, new Comparator<Size>() {
            public int compare(Size s1, Size s2) {
                if (s1.width > s2.width) {
                    return -1;
                } else if (s1.width == s2.width) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        // Picks the last entry whose width is at most the running minimum. For sorted widths 1920,
        // 1280, 640, 640, minWidth ends at 640 and index at 3. If every width exceeds 9999, index
        // stays 0, the widest size.
        int minWidth = 9999;
        int index=0;
        for (int i=0;i<sizes.size();i++){
            if(sizes.get(i).width<=minWidth){
                minWidth =sizes.get(i).width;
                index=i;
            }
        }
        return new int[]{sizes.get(index).width,sizes.get(index).height};
    }
    /**
     * Shared by all callers and cleared at the start of each UpLoadVideoToServer call; it holds
     * comma-terminated "name update fail" entries.
     */
    public static String errorTxt="";
    /**
     * fileName is resolved inside the EXCETEK folder, like every other static helper here.
     */
    public static boolean FileExists(String fileName){
        boolean result = false;
        File file = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath()+"/EXCETEK/"+fileName);
        if(file.exists()){
            result = true;
        }
        return result;
    }
    /**
     * Returns false both when the file is missing and when File.delete fails.
     */
    public static boolean FileDelete(String fileName){
        boolean result = false;
        File file = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath()+"/EXCETEK/"+fileName);
        if(file.exists()){
            result = file.delete();
        }
        return result;
    }
    public static Bitmap getVideoThumbnail(String fileName, int width, int height) {
        // Decodes a micro-kind frame, then scales it to exactly width by height;
        // OPTIONS_RECYCLE_INPUT recycles the intermediate bitmap.
        return ThumbnailUtils.extractThumbnail(ThumbnailUtils.createVideoThumbnail(android.os.Environment.getExternalStorageDirectory().getAbsolutePath()+"/EXCETEK/"+fileName, MediaStore.Images.Thumbnails.MICRO_KIND), width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }
    public static void playVideo(Activity activity,String fileName){
        try {
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(Uri.fromFile(new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath()+"/EXCETEK/"+fileName)),
                    "video/mp4");
            activity.startActivity(it);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * fileNames is a comma-separated list of file names in EXCETEK, for example "a.mp4,b.mp4".
     * The method always returns true. Callers must check errorTxt to detect failures. A blank
     * fileNames uploads nothing.
     */
    public static boolean UpLoadVideoToServer(String fileNames){
        errorTxt="";
        if(fileNames.trim().length()!=0){
            // Names are split on commas and not trimmed, so "a.mp4, b.mp4" looks for a file named
            // " b.mp4".
            String[] names = fileNames.split(",");
            for (String videoname:names) {
                try{
                    File file = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath()+"/EXCETEK/"+videoname);
                    String ret =UpLoadVideo(file, Common.UpLoadVideo_Path);
                    // UpLoadVideo reports its own errors as returned exception text rather than
                    // throwing, so such a failure fails this check and is recorded here.
                    if(!ret.endsWith("has been uploaded")){errorTxt+=videoname+" update fail,";
                    }
                }catch (Exception ex){
                    errorTxt+=videoname+" update fail "+ex.getMessage()+",";
            }
            }
        }
        return true;
    }
    static String UpLoadVideo(File file, String RequestURL)
    {
        // Pieces of the multipart/form-data body: each boundary line is "--" plus the boundary,
        // and the final one adds a trailing "--".
        String end="\r\n";
        String twoHyphens="--";
        String boundary="*****";

        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        int maxBufferSize=1*1024*1024;
        HttpURLConnection conn = null;
        String mResponseMsg="";
        try {
            java.io.FileInputStream mFileInputStream = new FileInputStream(file);
            URL url=new URL(RequestURL);
            conn=(HttpURLConnection)url.openConnection();
            // Both timeouts are 1000 * 120 ms, that is two minutes.
            conn.setReadTimeout(1000 * 120);
            conn.setConnectTimeout(1000 * 120);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;" +
                    "boundary=" + boundary);

            DataOutputStream dos=new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(twoHyphens + boundary + end);
            // A single form part named "uploadedfile" carries the file's own name. A blank line
            // separates the part headers from the raw bytes.
            dos.writeBytes("Content-Disposition: form-data; " +
                    "name=\"uploadedfile\";filename=\"" +
                    file.getName() + "\"" + end);
            dos.writeBytes(end);

            // Chunks are sized by available() and capped at 1 MiB; the buffer is allocated once at
            // the first size, and later chunks are never larger. A 2.5 MiB file goes out as 1 MiB,
            // 1 MiB and 0.5 MiB, then available() is 0, read returns 0 and the loop ends. An empty
            // file writes no bytes.
            bytesAvailable=mFileInputStream.available();
            bufferSize=Math.min(bytesAvailable, maxBufferSize);
            buffer=new byte[bufferSize];

            bytesRead=mFileInputStream.read(buffer, 0, bufferSize);
            while(bytesRead > 0){
                dos.write(buffer, 0, bufferSize);
                bytesAvailable=mFileInputStream.available();
                bufferSize=Math.min(bytesAvailable, maxBufferSize);
                bytesRead=mFileInputStream.read(buffer, 0, bufferSize);
            }
            dos.writeBytes(end);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + end);

            mFileInputStream.close();
            dos.flush();
            dos.close();
        }catch(Exception e){
            mResponseMsg=e.toString();
        }
        // conn is still null only when opening the file or parsing the URL failed, so the
        // exception text is returned without reading a response.
        if (conn == null) return mResponseMsg;

        try {
            DataInputStream inStream=new DataInputStream(conn.getInputStream());
            String str;
            // Only the last line of the response body is kept; that line is what
            // UpLoadVideoToServer matches against "has been uploaded".
            while ((str=inStream.readLine()) != null) {
                mResponseMsg=str;
            }
            inStream.close();

        } catch (IOException e) {
            mResponseMsg=e.toString();
        }
        return mResponseMsg;
    }
}
