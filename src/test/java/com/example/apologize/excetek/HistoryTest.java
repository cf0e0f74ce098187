/*
 * Tests the history of finished calls for a machine and the screens opened from one of them, using
 * the test server's data. openA0901 signs in, opens the history from call A1001's menu, and checks
 * the list. It then clicks the second row, which stores that row in the static
 * CallHistory.SelectItem, and starts the detail from the started Intent. Each test then starts a
 * sub-screen through the detail's menu and asserts what it shows. Several screens load off the
 * main thread, so their checks are guarded by waitFor. The text, cell, start and shown helpers
 * cast views to the types the screens are expected to use.
 */
package com.example.apologize.excetek;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.example.apologize.excetek.Base.CallHistory;
import com.example.apologize.excetek.Base.Common;
import com.example.apologize.excetek.Media.History_PhotoInfo;
import com.example.apologize.excetek.Media.History_VideoInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.*;

/** Jobs 22 (CallHistory and CallHistory_Detail), 23 (history photos), 24 (history films), and the
 *  detail's Sign, Daka, Contract and ProductionHistory with the server's data. */
public class HistoryTest extends AppTest {

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String cell(TableLayout table, int row, int column) {
        // Assumes every child of the table is a TableRow whose cells are TextViews, so row and
        // column are plain child indexes.
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    static <T extends android.app.Activity> T start(Class<T> type, Intent it) {
        // Checks that the Intent targets the expected screen before building it, so a wrong menu
        // target fails here rather than with a cast error.
        assertEquals(type.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(type, it).setup().get();
    }

    /** Signs in, opens call A1001 (machine M001), its history, and the earlier call A0901. */
    static CallHistory_Detail openA0901() throws Exception {
        signIn("tech", "tech1234");
        CallHistory history = start(CallHistory.class, menuItem(openCall("A1001"), R.id.Maintenancerecord));
        ListView list = history.findViewById(R.id.listView);
        // The adapter is set only after the list has loaded in the background.
        waitFor(() -> list.getAdapter() != null);
        // The machine's finished calls, newest first, without the open call itself.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2 Data", text(history, R.id.tvSearchCount));
        assertEquals("Cabinet too hot.", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvCall_Content)).getText().toString());
        android.view.View row = list.getAdapter().getView(1, null, list);
        assertEquals("No power,Fuse blown", ((TextView) row.findViewById(R.id.tvCall_RepairName)).getText().toString());
        // The click stores the row's data in the static CallHistory.SelectItem, which the detail
        // screen later reads.
        list.performItemClick(row, 1, 0);
        assertEquals("A0901", CallHistory.SelectItem.get("Call_ID"));
        return start(CallHistory_Detail.class, Shadows.shadowOf(history).getNextStartedActivity());
    }

    @Test
    public void historyListsEarlierCallsAndDetailShowsPartsAndAmounts() throws Exception {
        CallHistory_Detail d = openA0901();
        assertEquals("M001", text(d, R.id.tvCall_ASSNO));
        assertEquals("Replaced the power supply and the fuse.", text(d, R.id.edCall_Solution));
        TableLayout codes = d.findViewById(R.id.tablelayout);
        // The last row of the codes table holds the second code, and its name is the second entry
        // of "No power,Fuse blown".
        assertEquals("P02", cell(codes, codes.getChildCount() - 1, 0));
        assertEquals("Fuse blown", cell(codes, codes.getChildCount() - 1, 1));
        assertEquals("3255", text(d, R.id.edCall_Total));
        assertEquals("新台幣", ((Spinner) d.findViewById(R.id.spCall_Currency)).getSelectedItem());
        assertEquals("5", ((Spinner) d.findViewById(R.id.spCall_Tax)).getSelectedItem());
        assertTrue(((CheckBox) d.findViewById(R.id.ck1)).isChecked());
        assertTrue(((CheckBox) d.findViewById(R.id.ckB)).isChecked());
        assertFalse(((CheckBox) d.findViewById(R.id.ckC)).isChecked());
        // The detail is read-only, so even the currency choice is disabled.
        assertFalse(d.findViewById(R.id.spCall_Currency).isEnabled());

        // Parts from web_calld: quantity x price, and their sum.
        TableLayout parts = d.findViewById(R.id.tablelayout1);
        // The parts load asynchronously. Index 2 is the last of the three rows the table ends
        // with.
        waitFor(() -> parts.getChildCount() == 3);
        assertEquals("FU-5A", cell(parts, 2, 1));
        assertEquals("2", cell(parts, 2, 4));
        assertEquals("100", cell(parts, 2, 6));
        assertEquals("1300", text(d, R.id.edCall_ComponentMny));

        // A last code without a name shows with an empty name.
        CallHistory.SelectItem.put("Call_RepairName", "No power,");
        CallHistory_Detail blank = Robolectric.buildActivity(CallHistory_Detail.class, d.getIntent()).setup().get();
        TableLayout blankCodes = blank.findViewById(R.id.tablelayout);
        assertEquals("", cell(blankCodes, blankCodes.getChildCount() - 1, 1));
    }

    @Test
    public void machineWithoutEarlierCallsSaysSo() throws Exception {
        signIn("tech", "tech1234");
        CallHistory history = start(CallHistory.class, menuItem(openCall("A1002"), R.id.Maintenancerecord));
        // Waits for the count to settle at 0 before checking the toast that accompanies the empty
        // list.
        waitFor(() -> "0 Data".equals(text(history, R.id.tvSearchCount)));
        assertEquals(history.getString(R.string.errorMsgLogIn_4), ShadowToast.getTextOfLatestToast());
    }

    static Bitmap shown(ImageView image) {
        // Works only when the ImageView holds a BitmapDrawable.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void photosComeFromTheFileHostAndTurnByQuarters() throws Exception {
        CallHistory_Detail d = openA0901();
        History_PhotoInfo photos = start(History_PhotoInfo.class, menuItem(d, R.id.photo));
        ListView list = photos.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        Intent view = Shadows.shadowOf(photos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A short click hands the photo's file-host URL to a viewer, built from the download path
        // and the file name.
        assertEquals(Common.Repair_PhotoDownload_Path + "A0901_2.jpg", view.getDataString());

        // The long click must report that it consumed the event, and it opens History_Photo.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 0));
        History_Photo full = start(History_Photo.class, Shadows.shadowOf(photos).getNextStartedActivity());
        ImageView image = full.findViewById(R.id.image);
        Bitmap upright = shown(image);
        // The full-screen photo is the same object as the static selectBitmap set by the list
        // screen, not a copy.
        assertSame(History_PhotoInfo.selectBitmap, upright);
        // A non-square image is needed because only swapped sides show that a rotation happened.
        assertTrue(upright.getWidth() != upright.getHeight());
        // Each tap turns it by a quarter: sideways, upside down, sideways, upright.
        for (int tap = 1; tap <= 4; tap++) {
            full.findViewById(R.id.btnRotate).performClick();
            Bitmap b = shown(image);
            // Odd taps swap the sides and even taps restore them. For example, a 40 × 30 image
            // becomes 30 × 40 after tap 1 and 40 × 30 after tap 2.
            assertEquals("tap " + tap, tap % 2 == 1 ? upright.getHeight() : upright.getWidth(), b.getWidth());
            assertEquals("tap " + tap, tap % 2 == 1 ? upright.getWidth() : upright.getHeight(), b.getHeight());
        }
    }

    @Test
    public void filmsPlayFromTheFileHost() throws Exception {
        CallHistory_Detail d = openA0901();
        History_VideoInfo films = start(History_VideoInfo.class, menuItem(d, R.id.film));
        ListView list = films.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        // The file name is shown in the last child of lin1.
        assertEquals("A0901_1.mp4", ((TextView) ((LinearLayout) row.findViewById(R.id.lin1)).getChildAt(((LinearLayout) row.findViewById(R.id.lin1)).getChildCount() - 1)).getText().toString());
        list.performItemClick(row, 0, 0);
        Intent play = Shadows.shadowOf(films).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        try (InputStream in = new URL(play.getDataString()).openStream()) {
            // The file host must serve the same bytes as the seed file under project.dir, which
            // defaults to the working directory.
            File seed = new File(System.getProperty("project.dir", "."), "stubs/server/files/app_films/A0901_1.mp4");
            assertArrayEquals(Files.readAllBytes(seed.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void aDetailsOwnHistoryOpensAnUnsignedCallAndLeavesTheDetailItsOwnData() throws Exception {
        CallHistory_Detail d = openA0901();
        CallHistory history = start(CallHistory.class, menuItem(d, R.id.Maintenancerecord));
        ListView list = history.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        // Opens the newest earlier call from the detail's own history.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        CallHistory_Detail a0902 = start(CallHistory_Detail.class, Shadows.shadowOf(history).getNextStartedActivity());
        Sign unsigned = start(Sign.class, menuItem(a0902, R.id.Customersignature));
        // That call has no signature, and its Sign screen stays locked.
        assertFalse(unsigned.findViewById(R.id.btnSave).isEnabled());

        // Back on A0901: its own signature.
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnResume(d);
        assertEquals(60, shown(start(Sign.class, menuItem(d, R.id.Customersignature)).im1).getWidth());
    }

    @Test
    public void detailSubScreensShowTheServersDataReadOnly() throws Exception {
        CallHistory_Detail d = openA0901();

        // Sign: the server's hex JPEG (60 x 24), locked.
        Sign sign = start(Sign.class, menuItem(d, R.id.Customersignature));
        Bitmap signature = ((BitmapDrawable) sign.im1.getDrawable()).getBitmap();
        // 60 × 24 are the dimensions of the signature image the server holds for A0901.
        assertEquals(60, signature.getWidth());
        assertEquals(24, signature.getHeight());
        assertEquals(5f, ((android.widget.RatingBar) sign.findViewById(R.id.ratingBar)).getRating(), 0);
        assertFalse(sign.findViewById(R.id.btnSave).isEnabled());
        assertFalse(sign.findViewById(R.id.btnClear).isEnabled());

        // Daka: the recorded times, both buttons locked.
        Daka daka = start(Daka.class, menuItem(d, R.id.Repairtime));
        // Only the time part is checked, so the assertion does not depend on how the date is
        // formatted.
        assertTrue(text(daka, R.id.edStartTime).endsWith(" 10:05:00"));
        assertTrue(text(daka, R.id.edEndTime).endsWith(" 11:20:00"));
        assertFalse(daka.findViewById(R.id.btnStartTime).isEnabled());
        assertFalse(daka.findViewById(R.id.btnEndTime).isEnabled());

        // Contract: all from the server.
        Contract contract = start(Contract.class, menuItem(d, R.id.contract));
        // The contract loads in the background, so the test waits for its content to appear.
        waitFor(() -> text(contract, R.id.tvASS_ContractContent).length() > 0);
        assertEquals("Warranty for one year: parts and labour free of charge.", text(contract, R.id.tvASS_ContractContent));
        assertEquals("Warranty", text(contract, R.id.tvASS_ContractType));
        // The start date is compared with the raw server value, so the screen must show it without
        // reformatting.
        assertEquals(db("select ASS_ContractSDate from web_aftersaleservice where ASS_NO='M001'").get(0).get("ASS_ContractSDate"),
                text(contract, R.id.tvASS_ContractSDate));

        // ProductionHistory: the machine's rows, no editing.
        ProductionHistory production = start(ProductionHistory.class, menuItem(d, R.id.ProductionHistory));
        TableLayout rows = production.findViewById(R.id.tablelayout1);
        waitFor(() -> rows.getChildCount() == 3);
        // Production rows are read-only here, so both the insert and the upload buttons are
        // disabled.
        assertFalse(production.findViewById(R.id.btnInsert).isEnabled());
        assertFalse(production.findViewById(R.id.btnUpload).isEnabled());
    }
}
