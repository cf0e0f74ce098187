/*
 * Exercises CallInfo, the screen of one service call, against the local copy of calls downloaded
 * at sign-in. The helpers open the screen and wait for its dialog to close. They also read and
 * write the phone's SQLite tables call and calld through MyDBHelper and read the parts table row
 * by row. The tests cover money totals with tax rounding and currency repricing, and parts added,
 * edited and deleted through ComponentEdit. They also cover saving by button and on leaving, a
 * finished call shown read-only, and the list CheckEmptyInfo builds from the stored record.
 */
package com.example.apologize.excetek;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toolbar;

import com.example.apologize.excetek.Base.MyDBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** CallInfo: money, parts, save, a finished call, and what CheckEmptyInfo reports. */
public class CallInfoTest extends AppTest {
    /** Two parts of A1001 on the server, downloaded with the call at sign-in. */
    static void serverParts() throws Exception {
        // The rows reach the phone only through a later sign-in, so tests call this before signIn.
        // Together the parts come to 1 × 1200 + 2 × 800 = 2800.
        db("INSERT INTO web_calld (Calld_ID, Call_ID, Calld_ComponentNO, Calld_ComponentName, Calld_ComponentIntro,"
                + " Calld_ComponentQuantity, Calld_ComponentPrice, Calld_ComponentMny) VALUES"
                + " ('A1001_1', 'A1001', 'PS-100', 'Power supply', '24 V 100 W', 1, 1200, 1200),"
                + " ('A1001_2', 'A1001', 'FN-80', 'Cooling fan', '80 mm 24 V', 2, 800, 1600)");
    }

    /** CallInfo as the calendar opens it, once the company's currency has come back. */
    static ActivityController<CallInfo> open(String id) throws Exception {
        // Waits until dialog is null or hidden; null covers a screen that built no dialog, so
        // open() never blocks on it.
        ActivityController<CallInfo> c = Robolectric.buildActivity(CallInfo.class,
                new Intent(RuntimeEnvironment.getApplication(), CallInfo.class).putExtra("Call_ID", id)).setup();
        waitFor(() -> c.get().dialog == null || !c.get().dialog.isShowing());
        return c;
    }

    /** Rows of the phone's SQLite, each column as text. */
    static List<Map<String, String>> local(String sql, String... args) {
        // Each call opens the database through a new MyDBHelper. Every column is read as text
        // except blobs, which are reported as "blob" plus their length, so a 5-byte blob gives
        // "blob5" and byte content is never compared.
        List<Map<String, String>> rows = new ArrayList<>();
        SQLiteDatabase d = new MyDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor c = d.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++)
                    row.put(c.getColumnName(i), c.getType(i) == Cursor.FIELD_TYPE_BLOB ? "blob" + c.getBlob(i).length : c.getString(i));
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Writes the call row directly, bypassing the screen, so CheckEmptyInfo can be tested on
     * chosen stored values.
     */
    static void setLocal(String callId, ContentValues cv) {
        new MyDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().update("call", cv, "Call_ID=?", new String[]{callId});
    }

    /**
     * A real 40 × 20 JPEG, many bytes long, in contrast to the one-byte blob that must count as no
     * signature.
     */
    static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /**
     * Idles after setting the text so the recalculation it triggers has run before the next
     * assertion.
     */
    static void type(CallInfo ci, int id, String text) {
        ((EditText) ci.findViewById(id)).setText(text);
        ShadowLooper.idleMainLooper();
    }

    /** The texts of a part row of the parts table (row 0 is the header). */
    static String partRow(CallInfo ci, int row) {
        // Joins the texts of the row's cells from index 1 on with "|", skipping cell 0. For
        // example: "PS-100|Power supply|24 V 100 W|1|40|40".
        TableRow tr = (TableRow) ci.tablelayout1.getChildAt(row);
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < tr.getChildCount(); i++)
            sb.append(i > 1 ? "|" : "").append(((TextView) tr.getChildAt(i)).getText());
        return sb.toString();
    }

    static String text(CallInfo ci, int id) {
        return ((TextView) ci.findViewById(id)).getText().toString();
    }

    /**
     * Subtotal: 2800 in parts + 300 working hours + 100 freight + 50 service fee − 200 discount =
     * 3050.
     */
    @Test
    public void moneySumsPartsAndFeesRoundsTheTaxAndCurrencyRepricesParts() throws Exception {
        serverParts();
        signIn("tech", "tech1234");
        CallInfo ci = open("A1001").get();
        waitFor(() -> ci.tablelayout1.getChildCount() == 3);
        assertEquals("2800", text(ci, R.id.edCall_ComponentMny));
        type(ci, R.id.edCall_WorkingHours, "300");
        type(ci, R.id.edCall_Freight, "100");
        type(ci, R.id.edCall_ServiceFee, "50");
        type(ci, R.id.edCall_Discount, "200");
        assertEquals("3050", text(ci, R.id.edCall_Subtotal));
        assertEquals("3203", text(ci, R.id.edCall_Total)); // 5 % of 3050 = 152.5 -> 153
        // Index 2 of the tax spinner is the 7 % rate the next check expects.
        ci.spCall_Tax.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals("3264", text(ci, R.id.edCall_Total)); // 7 % = 213.5 -> 214

        ci.spCall_Currency.setSelection(3); // US dollars: PS-100 40, FN-80 27
        // Waits until the parts are repriced: FN-80 becomes 2 × 27 = 54.
        waitFor(() -> ci.tablelayout1.getChildCount() == 3 && partRow(ci, 2).endsWith("|27|54"));
        assertEquals("PS-100|Power supply|24 V 100 W|1|40|40", partRow(ci, 1));
        // Parts 40 + 54 = 94, while hours, freight, fee and discount keep their values: 94 + 300 +
        // 100 + 50 − 200 = 344. Tax of 7 % is 24.08, rounded to 24, giving a total of 368.
        assertEquals("94", text(ci, R.id.edCall_ComponentMny));
        assertEquals("344", text(ci, R.id.edCall_Subtotal));
        assertEquals("368", text(ci, R.id.edCall_Total));
    }

    @Test
    public void partsArePickedInTheCallsCurrencyAddedEditedAndDeleted() throws Exception {
        signIn("boss", "boss5678");
        // B2001 belongs to "boss", so that account signs in here.
        CallInfo ci = open("B2001").get(); // customer of C02: yuan
        ci.findViewById(R.id.btnAddComponent).performClick();
        ShadowActivity.IntentForResult add = shadowOf(ci).getNextStartedActivityForResult();
        ComponentEdit ce = Robolectric.buildActivity(ComponentEdit.class, add.intent).setup().get();
        // Four components are listed before filtering, and typing "fan" narrows them to one.
        assertEquals(4, ce.listView.getAdapter().getCount());
        ce.edSearch.setText("fan");
        waitFor(() -> ce.listView.getAdapter().getCount() == 1);
        // The view is null; only position 0 picks the component.
        ce.listView.performItemClick(null, 0, 0);
        assertEquals("FN-80", ce.tvComponent_NO.getText().toString());
        // The price comes in the call's currency: 185, so a quantity of 3 gives 555.
        assertEquals("185", ce.edComponent_Price.getText().toString());
        ce.edQty.setText("3");
        assertEquals("555", ce.edMny.getText().toString());
        ce.btnOK.performClick();
        // The result is handed back with receiveResult so CallInfo's onActivityResult runs with
        // ComponentEdit's code and intent.
        shadowOf(ci).receiveResult(add.intent, shadowOf(ce).getResultCode(), shadowOf(ce).getResultIntent());
        // The header plus one part row make two children.
        waitFor(() -> ci.tablelayout1.getChildCount() == 2);
        assertEquals("FN-80|Cooling fan|80 mm 24 V|3|185|555", partRow(ci, 1));
        assertEquals("555", text(ci, R.id.edCall_ComponentMny));

        // Clicking the row selects it, so btnLessComponent opens ComponentEdit prefilled with that
        // part, as its quantity of 3 shows.
        ci.tablelayout1.getChildAt(1).performClick();
        ci.findViewById(R.id.btnLessComponent).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(ci).getNextStartedActivityForResult();
        ComponentEdit ce2 = Robolectric.buildActivity(ComponentEdit.class, edit.intent).setup().get();
        assertEquals("3", ce2.edQty.getText().toString());
        ce2.edQty.setText("2");
        ce2.btnOK.performClick();
        shadowOf(ci).receiveResult(edit.intent, shadowOf(ce2).getResultCode(), shadowOf(ce2).getResultIntent());
        // 2 × 185 = 370.
        waitFor(() -> ci.tablelayout1.getChildCount() == 2 && partRow(ci, 1).endsWith("|2|185|370"));
        assertEquals("370", text(ci, R.id.edCall_ComponentMny));

        // The row is selected again, and after deletion only the header remains and the parts sum
        // is 0.
        ci.tablelayout1.getChildAt(1).performClick();
        click(ci, R.id.btnDelComponent);
        waitFor(() -> ci.tablelayout1.getChildCount() == 1);
        assertEquals("0", text(ci, R.id.edCall_ComponentMny));
    }

    @Test
    public void saveWritesTheCallAndItsPartsMarkedChangedAndLeavingSavesToo() throws Exception {
        serverParts();
        signIn("tech", "tech1234");
        // The controller is kept so the screen can later be paused and stopped to check saving on
        // leaving.
        ActivityController<CallInfo> c = open("A1001");
        CallInfo ci = c.get();
        type(ci, R.id.edCall_Solution, "Replaced the fuse.");
        type(ci, R.id.edCall_WorkingHours, "400");
        ((CheckBox) ci.findViewById(R.id.ck1)).setChecked(true);
        ((CheckBox) ci.findViewById(R.id.ckB)).setChecked(true);
        click(ci, R.id.btnSave);
        waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        // Total 3360: parts 2800 + hours 400 = 3200, plus 5 % = 160. begionModify "1" marks the
        // row as changed; ck1 and ckB set the two stored texts below.
        Map<String, String> call = local("select * from call where Call_ID='A1001'").get(0);
        assertEquals("1", call.get("begionModify"));
        assertEquals("Replaced the fuse.", call.get("Call_Solution"));
        assertEquals("400", call.get("Call_WorkingHours"));
        assertEquals("3360", call.get("Call_Total"));
        assertEquals("\u6545\u969c\u7dad\u4fee", call.get("Call_ServiceType"));
        assertEquals("\u4e00\u6b21\u5b8c\u6210", call.get("Call_RepairCompletion"));
        List<Map<String, String>> parts = local("select * from calld where Call_ID='A1001' order by Calld_ComponentNO");
        assertEquals(2, parts.size());
        // Ordering by component number puts FN-80 first; the part carries its server values and is
        // marked changed too.
        assertEquals("FN-80 2 800 1600 1", String.join(" ", parts.get(0).get("Calld_ComponentNO"), parts.get(0).get("Calld_ComponentQuantity"),
                parts.get(0).get("Calld_ComponentPrice"), parts.get(0).get("Calld_ComponentMny"), parts.get(0).get("begionModify")));

        // The note is never saved by button, yet pausing and stopping must write it.
        type(ci, R.id.edCall_Note, "Left without saving.");
        c.pause().stop();
        assertEquals("Left without saving.", local("select Call_Note from call where Call_ID='A1001'").get(0).get("Call_Note"));
    }

    @Test
    public void aFinishedCallOpensReadOnlyAndLeavingDoesNotSave() throws Exception {
        signIn("tech", "tech1234");
        // The state is changed on the server between two sign-ins.
        db("UPDATE web_call SET Call_CSID = 6 WHERE Call_ID = 'A1003'");
        signIn("tech", "tech1234"); // the next sign-in takes the state
        ActivityController<CallInfo> c = open("A1003");
        CallInfo ci = c.get();
        // Each assertion message names the view's resource entry, so a failure shows which control
        // is still enabled.
        for (int id : new int[]{R.id.btnSave, R.id.btnUpLoad, R.id.btnAddCode, R.id.btnAddComponent, R.id.btnLessComponent,
                R.id.btnDelComponent, R.id.edCall_Solution, R.id.edCall_WorkingHours, R.id.edCall_Note, R.id.edASS_SWVersion,
                R.id.spCall_Tax, R.id.spCall_Currency, R.id.ck1, R.id.ck2, R.id.ck3, R.id.ck4, R.id.ckA, R.id.ckD})
            assertFalse(ci.getResources().getResourceEntryName(id), ci.findViewById(id).isEnabled());
        ((Toolbar) ci.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.Customersignature, 0);
        // The customer-signature screen is started with canmodify false.
        assertFalse(shadowOf(ci).getNextStartedActivity().getBooleanExtra("canmodify", true));

        type(ci, R.id.edCall_Note, "Not to be kept.");
        // Leaving the read-only screen must leave the stored note empty and the row unmarked.
        c.pause().stop().destroy();
        Map<String, String> call = local("select * from call where Call_ID='A1003'").get(0);
        assertEquals("", call.get("Call_Note"));
        assertEquals("0", call.get("begionModify"));
    }

    @Test
    public void checkEmptyInfoListsWhatTheSavedCallLacks() throws Exception {
        signIn("tech", "tech1234");
        // CheckEmptyInfo reads the stored row at each call, which is why setLocal changes show
        // without reopening the screen.
        CallInfo ci = open("A1001").get();
        // a fresh call: the upload warns with every item, and without confirming nothing is sent
        click(ci, R.id.btnUpLoad);
        AlertDialog warn = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Customer signature not done\nStart of repair time not done\nEnd of repair time not done\n"
                + "Repair code not done\nService content not done\nService type not done\nService result not done\n",
                shadowOf(warn).getMessage().toString());
        // Without confirming the warning, the server's call state stays 3.
        assertEquals("3", String.valueOf(db("SELECT Call_CSID FROM web_call WHERE Call_ID = 'A1001'").get(0).get("Call_CSID")));

        // a one-byte signature counts as none, a blank solution as empty; the rest filled
        ContentValues cv = new ContentValues();
        // A one-byte signature, times, a code and both texts are set, with a solution of blanks
        // only.
        cv.put("Call_signin", new byte[]{1});
        cv.put("Call_ServiceTimeS", "2024-01-02 08:00:00");
        cv.put("Call_ServiceTimeE", "2024-01-02 09:00:00");
        cv.put("Call_RepairCode", "P01");
        cv.put("Call_Solution", "   ");
        cv.put("Call_ServiceType", "\u4fdd\u990a\u670d\u52d9");
        cv.put("Call_RepairCompletion", "\u4e00\u6b21\u7dad\u4fee");
        setLocal("A1001", cv);
        // Only the signature and the blank service content are reported.
        assertEquals("Customer signature not done\nService content not done\n", ci.CheckEmptyInfo());

        cv.clear();
        // A real JPEG and a non-blank solution leave nothing lacking, so the result is "".
        cv.put("Call_signin", jpeg());
        cv.put("Call_Solution", "Cleaned.");
        setLocal("A1001", cv);
        assertEquals("", ci.CheckEmptyInfo());

        cv.clear();
        // A null signature is reported again.
        cv.putNull("Call_signin");
        setLocal("A1001", cv);
        assertEquals("Customer signature not done\n", ci.CheckEmptyInfo());
    }
}
