package com.example.apologize.excetek.Base;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;

import com.example.apologize.excetek.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Photo twin of TakeVideo's static helpers. File names are relative to the EXCETEK folder on
 * external storage; camera and album results come back with request code 77.
 */
public class TakePhoto {

    /**
     * Asks for the camera, storage and microphone permissions that are still missing, and says
     * whether all of them are granted now.
     */
    public static boolean picture(final Activity activity) {
        // Before Android 6 permissions are granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        final List<String> permissionsList = new ArrayList<>();
        for (String p : new String[]{CAMERA, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO}) {
            if (ActivityCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED)
                permissionsList.add(p);
        }
        if (permissionsList.size() < 1)
            return true;
        // Only the first missing permission decides whether the explanation is shown first.
        if (activity.shouldShowRequestPermissionRationale(permissionsList.get(0))) {
            new AlertDialog.Builder(activity).setMessage("Photos and films need the camera, storage and microphone permissions.")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The user's answer comes back to the activity with request code 98.
                            ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[0]), 98);
                        }
                    }).setNegativeButton(R.string.cancel, null).show();
        } else {
            ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[0]), 98);
        }
        // False while the request is pending. The caller must act again once the user has
        // answered.
        return false;
    }

    public static void TakePhoto(Activity activity) {
        if (picture(activity))
            activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 77);
    }

    /**
     * Uses the same request code 77 as TakePhoto, so the result handler cannot tell album from
     * camera by the code alone.
     */
    public static void GetPhoto(Activity activity) {
        Intent albumIntent = new Intent(Intent.ACTION_PICK);
        albumIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(albumIntent, 77);
    }

    /**
     * The stored photo decoded with a sample size that keeps it at least width x height, then cut
     * to that size around its centre. Null when the file cannot be read.
     */
    public static Bitmap FileToBitmap(String fileName, int width, int height) {
        String path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/EXCETEK/" + fileName;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        // Without a target size or readable bounds, the file is decoded at full size, or null when
        // it cannot be read.
        if (width <= 0 || height <= 0 || opts.outWidth <= 0 || opts.outHeight <= 0)
            return BitmapFactory.decodeFile(path);
        // The smaller ratio keeps both sides at least the target. For example, 4000 x 3000 for 400
        // x 400 gives min(10, 7) = 7. The decoder may round this down to a power of two, which
        // only makes the image larger.
        opts.inSampleSize = Math.max(1, Math.min(opts.outWidth / width, opts.outHeight / height));
        opts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        // OPTIONS_RECYCLE_INPUT frees the decoded bitmap once the centre crop has been made.
        return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    public static void showJPG(Activity activity, String fileName) {
        try {
            // Plain file paths are handed to the viewer, as CallPhoto does.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(Uri.fromFile(new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/EXCETEK/" + fileName)),
                    "image/jpeg");
            activity.startActivity(it);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same multipart upload as TakeVideo.UpLoadVideo; returns the last line of the reply.
     */
    public static String UpLoadPhoto(File file, String url) {
        return TakeVideo.UpLoadVideo(file, url);
    }

    /**
     * Filled by UpLoadPhotoToServer with one "name update fail..." entry per failed file.
     */
    public static String errorTxt = "";

    /**
     * fileNames is a comma-separated list of file names in EXCETEK. Always returns true; callers
     * check errorTxt. A blank fileNames uploads nothing.
     */
    public static boolean UpLoadPhotoToServer(String fileNames) {
        // Cleared first, so errorTxt reports only this run.
        errorTxt = "";
        if (fileNames.trim().length() != 0) {
            // Each name is used exactly as split, spaces included.
            for (String photoname : fileNames.split(",")) {
                try {
                    File file = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/EXCETEK/" + photoname);
                    String ret = UpLoadPhoto(file, Common.UpLoadPhoto_Path);
                    // A file counts as uploaded only when the reply's last line ends with this
                    // text.
                    if (!ret.endsWith("has been uploaded"))
                        errorTxt += photoname + " update fail,";
                } catch (Exception ex) {
                    // A failing file is recorded and the remaining files are still tried.
                    errorTxt += photoname + " update fail " + ex.getMessage() + ",";
                }
            }
        }
        return true;
    }
}
