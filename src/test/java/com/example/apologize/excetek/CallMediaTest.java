/*
 * Tests CallPhoto and CallVideoInfo, opened from CallInfo's toolbar, and Menu's photo upload and
 * its film recording through TakeVideo. Album is registered under the "media" authority, so the
 * app's album query and scan calls are answered from a file the test writes. phoneWith grants the
 * permissions and mounts external storage first. Results are checked in the EXCETEK folder of
 * external storage and in the call row's Call_Mcp and Call_Film columns. Uploads are checked by
 * downloading from the file-host paths AppTest points at the server.
 */
package com.example.apologize.excetek;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.apologize.excetek.Base.CallPhoto;
import com.example.apologize.excetek.Base.Common;
import com.example.apologize.excetek.Base.TakeVideo;
import com.example.apologize.excetek.Media.CallVideoInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.*;

/** Jobs 16 (the call's photo), 17 (the call's films) and 25 (Menu's uploads and TakeVideo). */
public class CallMediaTest extends AppTest {

    /** The phone's media store: a picked album Uri whose DATA column is a file; a capture's output file scanned as itself. */
    public static class Album extends ContentProvider {
        /**
         * Static, so a test can change what the provider returns after creating it; null makes the
         * answered row hold null.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the Uri, projection and selection, and answers with one row whose DATA column is
         * path.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }
        /**
         * Answers any method with the arg path turned into a file Uri under EXTRA_STREAM.
         */
        @Override public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle scanned = new android.os.Bundle(); // scan_file of a capture's output file
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Its "media" authority routes the app's query for this Uri to Album.
     */
    static final Uri PICKED = Uri.parse("content://media/external/images/media/7");

    /** Camera, storage and microphone granted, and a media store that answers the album's Uri with this file. */
    static void phoneWith(File picked) {
        // Permissions and storage state are set before the provider, and path last, so any pick
        // made afterwards resolves to picked.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(Album.class).create("media");
        Album.path = picked.getPath();
    }

    /**
     * A 40 × 30 red JPEG at quality 90 under DCIM; those dimensions are checked later on the
     * stored copy.
     */
    static File jpeg(String name) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /**
     * With name "" this gives the EXCETEK folder itself, which is listed for films.
     */
    static File excetek(String name) {
        return new File(Environment.getExternalStorageDirectory(), "EXCETEK/" + name);
    }

    /**
     * Reads one column of the stored call as a string; moveToFirst is asserted so a missing row
     * fails plainly.
     */
    static String column(String column, String callId) {
        Cursor c = new com.example.apologize.excetek.Base.MyDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("select " + column + " from call where Call_ID=?", new String[]{callId});
        assertTrue(c.moveToFirst());
        return c.getString(0);
    }

    /** The button of a layout that shows this text (Menu's buttons have no id). */
    static View button(View root, String text) {
        // Searches depth-first and returns the first Button whose text equals text, or null when
        // none is found.
        if (root instanceof Button && text.equals(((Button) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = button(((ViewGroup) root).getChildAt(i), text);
                if (v != null)
                    return v;
            }
        return null;
    }

    /**
     * Uses the string resource's text, so the search matches the label the button shows.
     */
    static void press(Activity a, int stringId) {
        assertTrue(button(a.getWindow().getDecorView(), a.getString(stringId)).performClick());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void albumPhotoIsStoredNamedInCallMcpAndDeleted() throws Exception {
        File picked = jpeg("pick.jpg");
        phoneWith(picked);
        signIn("tech", "tech1234");
        // The photo item of CallInfo's toolbar must start CallPhoto.
        Intent it = menuItem(openCall("A1001"), R.id.photo);
        assertEquals(CallPhoto.class.getName(), it.getComponent().getClassName());
        CallPhoto p = Robolectric.buildActivity(CallPhoto.class, it).setup().get();
        // The last child of lin1 is the image view; its tag is compared with the stored file name.
        View image = ((LinearLayout) p.findViewById(R.id.lin1)).getChildAt(((LinearLayout) p.findViewById(R.id.lin1)).getChildCount() - 1);

        p.findViewById(R.id.btnStart).performClick();
        // Item 1 of the choice dialog is the album.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Album
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(p).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // Returning PICKED makes CallPhoto resolve the file through Album. It must then store a 40
        // × 30 copy in EXCETEK under the name kept in Call_Mcp and in the view's tag, and mark the
        // call changed.
        Shadows.shadowOf(p).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(PICKED));

        String name = column("Call_Mcp", "A1001");
        assertTrue(name, name.endsWith(".jpg"));
        assertEquals(name, image.getTag());
        assertEquals("1", column("begionModify", "A1001"));
        Bitmap stored = BitmapFactory.decodeFile(excetek(name).getPath());
        assertEquals(40, stored.getWidth());
        assertEquals(30, stored.getHeight());

        // One photo a call: another is refused until this one is deleted.
        p.findViewById(R.id.btnStart).performClick();
        assertEquals(p.getString(R.string.Pleasedeletethephotofirst), ShadowToast.getTextOfLatestToast());

        // Deletion removes the file and empties both Call_Mcp and the tag.
        p.findViewById(R.id.btnDelete).performClick();
        assertFalse(excetek(name).exists());
        assertEquals("", column("Call_Mcp", "A1001"));
        assertEquals("", image.getTag());
    }

    @Test
    public void finishedCallPhotoAndFilmsAreReadOnly() throws Exception {
        signIn("tech", "tech1234");
        // The office closes the call; the next sign-in brings its state 6 down.
        db("update web_call set Call_CSID=6 where Call_ID=?", "A1001");
        signIn("tech", "tech1234");
        // A film name is written locally after the second sign-in, so the film list has one row to
        // check.
        ContentValues film = new ContentValues();
        film.put("Call_Film", "old.mp4");
        new com.example.apologize.excetek.Base.MyDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .update("call", film, "Call_ID=?", new String[]{"A1001"});
        CallInfo ci = openCall("A1001");
        // Both toolbar items pass canmodify false to the screens they start.
        Intent it = menuItem(ci, R.id.photo);
        assertFalse(it.getBooleanExtra("canmodify", true));
        CallPhoto p = Robolectric.buildActivity(CallPhoto.class, it).setup().get();
        assertFalse(p.findViewById(R.id.btnStart).isEnabled());
        assertFalse(p.findViewById(R.id.btnDelete).isEnabled());

        it = menuItem(ci, R.id.film);
        assertFalse(it.getBooleanExtra("canmodify", true));
        CallVideoInfo v = Robolectric.buildActivity(CallVideoInfo.class, it).setup().get();
        assertFalse(v.findViewById(R.id.btnStart).isEnabled());
        ListView list = v.findViewById(R.id.listView);
        // The only row is old.mp4's, and its delete button must be disabled.
        assertFalse(list.getAdapter().getView(0, null, list).findViewById(R.id.btnDelete).isEnabled());
    }

    /** Taps record on CallVideoInfo; the camera app records into the file asked for and returns OK,
     *  after the screen was rebuilt if the phone turned meanwhile. */
    static String record(org.robolectric.android.controller.ActivityController<CallVideoInfo> c, boolean turned) throws Exception {
        CallVideoInfo v = c.get();
        v.findViewById(R.id.btnStart).performClick();
        Intent capture = Shadows.shadowOf(v).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // Writes into the file named by the capture intent's EXTRA_OUTPUT, as the camera app
        // would.
        File out = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(out.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // When turned, the activity is recreated and the result goes straight to the new
        // instance's onActivityResult with request code 11. The file must still be recorded, so
        // the screen has to keep the requested file across recreation.
        if (turned)
            Shadows.shadowOf(c.recreate().get()).callOnActivityResult(11, Activity.RESULT_OK, new Intent());
        else
            Shadows.shadowOf(v).receiveResult(capture, Activity.RESULT_OK, new Intent());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // the next file gets another time stamp
        return out.getName();
    }

    @Test
    public void recordedFilmsAreAddedToCallFilmAndDeleted() throws Exception {
        // Only the permissions and mounted storage are needed here; no album file is picked.
        phoneWith(new File("none"));
        signIn("tech", "tech1234");
        Intent it = menuItem(openCall("A1001"), R.id.film);
        assertEquals(CallVideoInfo.class.getName(), it.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<CallVideoInfo> c = Robolectric.buildActivity(CallVideoInfo.class, it).setup();
        // The second film is recorded across a rebuilt screen.
        String first = record(c, false), second = record(c, true);
        // Call_Film holds the names comma-joined in recording order.
        assertEquals(first + "," + second, column("Call_Film", "A1001"));
        CallVideoInfo v = c.get();
        ListView list = v.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());

        View row = list.getAdapter().getView(0, null, list);
        // Play starts a viewer on the file's Uri in EXCETEK.
        row.findViewById(R.id.btnPlay).performClick();
        assertEquals(Uri.fromFile(excetek(first)), Shadows.shadowOf(v).getNextStartedActivity().getData());
        // Deleting the first film removes it from the column, the list and storage, and leaves the
        // second.
        row.findViewById(R.id.btnDelete).performClick();
        assertEquals(second, column("Call_Film", "A1001"));
        assertFalse(excetek(first).exists());
        assertTrue(excetek(second).exists());
        assertEquals(1, list.getAdapter().getCount());
    }

    /**
     * Signs in as "tech", builds Menu2 from the returned intent, and follows btnMenu to Menu.
     */
    static com.example.apologize.excetek.Menu openMenu() throws Exception {
        Menu2 main = Robolectric.buildActivity(Menu2.class, signIn("tech", "tech1234")).setup().get();
        main.findViewById(R.id.btnMenu).performClick();
        Intent it = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(com.example.apologize.excetek.Menu.class.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(com.example.apologize.excetek.Menu.class, it).setup().get();
    }

    /**
     * Gives null when no alert dialog exists yet, so waitFor can poll it before the upload
     * reports.
     */
    static String latestDialogMessage() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(Shadows.shadowOf(d).getMessage());
    }

    @Test
    public void menuUploadsAnAlbumPhotoToTheFileHost() throws Exception {
        File picked = jpeg("menu_upload.jpg");
        phoneWith(picked);
        com.example.apologize.excetek.Menu menu = openMenu();
        press(menu, R.string.uploadphoto);
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(menu).getNextStartedActivityForResult();
        // The album pick is started with request code 77.
        assertEquals(77, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Shadows.shadowOf(menu).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(PICKED));
        // The upload reports through a dialog once it finishes. The file is then fetched from the
        // photo download path under its own name and must match byte for byte.
        waitFor(() -> latestDialogMessage() != null && latestDialogMessage().endsWith("has been uploaded"));
        try (InputStream in = new URL(Common.Repair_PhotoDownload_Path + "menu_upload.jpg").openStream()) {
            assertArrayEquals(Files.readAllBytes(picked.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void menuRefusesOtherFilesAndUnknownPicks() throws Exception {
        File doc = new File(Environment.getExternalStorageDirectory(), "Download/report.pdf");
        doc.getParentFile().mkdirs();
        Files.write(doc.toPath(), "%PDF-1.4".getBytes());
        phoneWith(doc);
        com.example.apologize.excetek.Menu menu = openMenu();
        // The text Menu shows for every refused pick.
        String refused = "您選擇的不是有效檔案";
        // Three picks are tried: PICKED resolving to the PDF, a Uri of an authority nobody serves,
        // and PICKED again after path is set to null.
        for (Uri uri : Arrays.asList(PICKED, Uri.parse("content://nowhere/1"), PICKED)) {
            // The dialog record is reset so latestDialogMessage reflects only this pick; the
            // assertion message carries the Uri tried.
            ShadowAlertDialog.reset();
            press(menu, R.string.uploadphoto);
            Intent pick = Shadows.shadowOf(menu).getNextStartedActivityForResult().intent;
            Shadows.shadowOf(menu).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
            assertEquals(uri.toString(), refused, latestDialogMessage());
            Album.path = null; // the next picks find no stored file
        }
        try {
            // HttpURLConnection throws FileNotFoundException for a missing resource, so reaching
            // fail means the PDF was stored on the host.
            new URL(Common.Repair_PhotoDownload_Path + "report.pdf").openStream().close();
            fail("the refused file reached the file host");
        } catch (java.io.FileNotFoundException expected) {
        }
    }

    @Test
    public void filmOpensTakeVideoWhichRecordsAndReturnsTheFileName() throws Exception {
        com.example.apologize.excetek.Menu menu = openMenu();
        // Without camera, storage and microphone rights it asks for them and opens nothing.
        Shadows.shadowOf(menu).clearNextStartedActivities();
        press(menu, R.string.uploadfilm);
        assertTrue(Arrays.asList(Shadows.shadowOf(menu).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        for (Intent i; (i = Shadows.shadowOf(menu).getNextStartedActivity()) != null; )
            assertNull(i.getComponent()); // permission requests only

        // With the permissions now granted, the same button must start TakeVideo.
        phoneWith(new File("none"));
        press(menu, R.string.uploadfilm);
        Intent it = Shadows.shadowOf(menu).getNextStartedActivity();
        assertEquals(TakeVideo.class.getName(), it.getComponent().getClassName());
        TakeVideo rec = Robolectric.buildActivity(TakeVideo.class, it).setup().get();
        TextView btn = rec.findViewById(R.id.btnVideo);
        CharSequence ready = btn.getText();
        // The first tap must change the button's text and create exactly one .mp4 in EXCETEK.
        btn.performClick();
        assertNotEquals("recording", ready, btn.getText());
        File[] films = excetek("").listFiles((d, n) -> n.endsWith(".mp4"));
        assertEquals(1, films.length);

        // The second tap must finish TakeVideo with RESULT_OK and that file's name in the
        // "filename" extra.
        btn.performClick();
        assertTrue(rec.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(rec).getResultCode());
        assertEquals(films[0].getName(), Shadows.shadowOf(rec).getResultIntent().getStringExtra("filename"));
    }
}
