/*
 * Tests CallInfo's upload against the test server's tables and file host. readyCall fills call
 * A1001 locally and writes its photo and film into the EXCETEK folder on external storage. It then
 * opens the call and makes unsaved edits. The first test lets the upload run to the end and checks
 * every server table, both downloaded files, the parts rows and the local isupload flags. The
 * second test makes the parts step fail, then checks that the activity stays open, one error is
 * logged locally and the call stays marked not uploaded.
 */
package com.example.apologize.excetek;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Environment;
import android.widget.CheckBox;

import com.example.apologize.excetek.Base.Common;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CallInfo's upload: every step to the service and the file host, and a failing step. */
public class CallUploadTest extends AppTest {
    /**
     * These bytes are written to disk before the upload and compared with what the file host
     * serves afterwards.
     */
    byte[] photo = CallInfoTest.jpeg(), film = "a short film".getBytes(StandardCharsets.UTF_8);

    /** A1001 with its parts, as Sign, Daka and the photo and film screens leave it, then edited on CallInfo. */
    CallInfo readyCall() throws Exception {
        // Prepares the server's parts for A1001 before the call is opened.
        CallInfoTest.serverParts();
        signIn("tech", "tech1234");
        ContentValues cv = new ContentValues();
        cv.put("Call_signin", CallInfoTest.jpeg());
        cv.put("Call_ServiceTimeS", "2024-01-02 08:00:00");
        cv.put("Call_ServiceTimeE", "2024-01-02 09:30:00");
        cv.put("Call_RepairCode", "P01");
        cv.put("Call_RepairName", "No power");
        cv.put("Call_Mcp", "A1001_1.jpg");
        cv.put("Call_Film", "A1001_1.mp4");
        // Puts the values that the signature, time-clock and media screens would have stored
        // directly into the local call row.
        CallInfoTest.setLocal("A1001", cv);
        File folder = new File(Environment.getExternalStorageDirectory(), "EXCETEK");
        folder.mkdirs();
        Files.write(new File(folder, "A1001_1.jpg").toPath(), photo);
        // The file names match Call_Mcp and Call_Film above, which is how the upload finds the
        // files to send.
        Files.write(new File(folder, "A1001_1.mp4").toPath(), film);

        CallInfo ci = CallInfoTest.open("A1001").get();
        CallInfoTest.type(ci, R.id.edCall_Solution, "Replaced the fuse.");
        CallInfoTest.type(ci, R.id.edCall_Note, "Check the mains.");
        CallInfoTest.type(ci, R.id.edASS_SWVersion, "1.3.0");
        ((CheckBox) ci.findViewById(R.id.ck1)).setChecked(true);
        ((CheckBox) ci.findViewById(R.id.ckA)).setChecked(true);
        return ci;
    }

    static byte[] fetch(String url) throws Exception {
        // Try-with-resources closes the stream even when reading throws.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void uploadSendsTheCallItsFilesAndPartsAndMarksItUploaded() throws Exception {
        CallInfo ci = readyCall();
        // Clears the server's parts for A1001, so the two rows checked later can only come from
        // this upload.
        db("DELETE FROM web_calld WHERE Call_ID = 'A1001'");
        click(ci, R.id.btnUpLoad);
        // A finished upload finishes the activity, so the test waits for that instead of a fixed
        // delay.
        waitFor(ci::isFinishing);
        assertEquals("Uploaded", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(ci).getResultCode());

        Map<String, Object> call = db("SELECT * FROM web_call WHERE Call_ID = 'A1001'").get(0);
        assertEquals("5", String.valueOf(call.get("Call_CSID")));
        // 2940 equals 2800 × 1.05.
        assertEquals("P01 No power 2940 A1001_1.jpg A1001_1.mp4 \u6545\u969c\u7dad\u4fee \u4e00\u6b21\u7dad\u4fee", call.get("Call_RepairCode") + " "
                + call.get("Call_RepairName") + " " + call.get("Call_Total") + " " + call.get("Call_Mcp") + " " + call.get("Call_Film")
                + " " + call.get("Call_ServiceType") + " " + call.get("Call_RepairCompletion"));
        assertEquals("Replaced the fuse.", call.get("Call_Solution"));
        assertEquals("Check the mains.", call.get("Call_Note"));
        // The signature must reach the server as a 0x literal of upper-case hex byte pairs.
        assertTrue(String.valueOf(call.get("Call_signin")).matches("0x([0-9A-F]{2})+"));
        // The software version typed on CallInfo is stored on machine M001's after-sales row, not
        // on the call row.
        assertEquals("1.3.0", db("SELECT ASS_SWVersion FROM web_aftersaleservice WHERE ASS_NO = 'M001'").get(0).get("ASS_SWVersion"));
        assertArrayEquals(photo, fetch(Common.Repair_PhotoDownload_Path + "A1001_1.jpg"));
        assertArrayEquals(film, fetch(Common.Repair_FilmDownload_Path + "A1001_1.mp4"));
        List<Map<String, Object>> parts = db("SELECT * FROM web_calld WHERE Call_ID = 'A1001' ORDER BY Calld_ID");
        assertEquals(2, parts.size());
        // The second part keeps the id A1001_2, and its amount is 2 × 800 = 1600.
        assertEquals("A1001_2 FN-80 2 1600", parts.get(1).get("Calld_ID") + " " + parts.get(1).get("Calld_ComponentNO") + " "
                + parts.get(1).get("Calld_ComponentQuantity") + " " + parts.get(1).get("Calld_ComponentMny"));

        // Locally, the call and both of its parts are flagged as uploaded only after every step
        // has succeeded.
        assertEquals("1", CallInfoTest.local("select isupload from call where Call_ID='A1001'").get(0).get("isupload"));
        assertEquals(2, CallInfoTest.local("select * from calld where Call_ID='A1001' and isupload=1").size());
    }

    @Test
    public void aFailingStepIsLoggedAndLeavesTheCallNotUploaded() throws Exception {
        CallInfo ci = readyCall();
        db("DROP TABLE web_calld"); // the last step, the parts, fails
        click(ci, R.id.btnUpLoad);
        // String.valueOf turns a missing toast into "null", so the poll is false until the failure
        // toast appears, without a null check.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Upload failed"));
        // On failure the activity stays open, unlike the successful case.
        assertFalse(ci.isFinishing());
        List<Map<String, String>> errors = CallInfoTest.local("select * from errortable where Call_ID='A1001'");
        assertEquals(1, errors.size());
        assertEquals("web_calld\u4e0a\u50b3\u5931\u6557", errors.get(0).get("errortext"));
        // The hide column stores the service's reply and is filled on failure.
        assertTrue(errors.get(0).get("hide").length() > 0); // the service's reply
        // One failed step is enough to keep isupload at 0 for the call.
        assertEquals("0", CallInfoTest.local("select isupload from call where Call_ID='A1001'").get(0).get("isupload"));
    }
}
