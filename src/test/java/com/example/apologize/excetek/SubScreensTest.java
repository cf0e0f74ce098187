/*
 * Robolectric tests that sign in, open call A1001 and start its production-history and contract
 * screens from the call's menu. Each test then checks both what the screen shows and the rows that
 * db returns from the server tables afterward. fill types into whichever title/content dialog was
 * shown last, so each onAppend or onEdit must come just before it. The tests wait on table child
 * counts, a closed dialog or the activity finishing, because loading and uploading finish only
 * after the calls return. The second test points the static Common.cn at an unreachable address
 * and restores it before asserting anything, so a failed assert does not leave that address in
 * place.
 */
package com.example.apologize.excetek;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TableLayout;

import com.example.apologize.excetek.Base.Common;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static com.example.apologize.excetek.HistoryTest.cell;
import static com.example.apologize.excetek.HistoryTest.start;
import static com.example.apologize.excetek.HistoryTest.text;
import static org.junit.Assert.*;

/** Jobs 18 (ProductionHistory) and 19 (Contract), from CallInfo's toolbar menu. */
public class SubScreensTest extends AppTest {

    /** Fills the title/content dialog that onAppend and onEdit show and presses its positive button. */
    static void fill(String title, String content) {
        // getLatestAlertDialog gives the most recently shown dialog, so this fills the dialog
        // opened by the call just before fill, not an older one.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.edTitle)).setText(title);
        ((EditText) d.findViewById(R.id.edContent)).setText(content);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the positive button posted to the main looper, so the row change has
        // started before the caller begins waiting on the table.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void productionHistoryLoadsEditsAndReplacesTheServersRows() throws Exception {
        signIn("tech", "tech1234");
        ProductionHistory p = start(ProductionHistory.class, menuItem(openCall("A1001"), R.id.ProductionHistory));
        TableLayout table = p.findViewById(R.id.tablelayout1);
        // Three children: index 0 plus the two seeded entries that are read below at rows 1 and 2.
        waitFor(() -> table.getChildCount() == 3);
        assertEquals("Installed", cell(table, 1, 1));
        assertEquals("Firmware update", cell(table, 2, 1));
        // Column 3 holds the entry's date as exactly eight digits.
        assertTrue(cell(table, 2, 3).matches("\\d{8}"));

        // Add (nothing selected: at the end), edit row 1, delete row 2.
        p.onAppend(null);
        // Nothing is selected, so the new row lands at index 3, after the two seeded rows.
        fill("Fan replaced", "New cooling fan fitted.");
        waitFor(() -> table.getChildCount() == 4);
        assertEquals("Fan replaced", cell(table, 3, 1));
        // Clicking row 1 selects it, so onEdit opens the dialog prefilled with that row's title,
        // which is checked before it is overwritten.
        table.getChildAt(1).performClick();
        p.onEdit(null);
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Installed", ((EditText) edit.findViewById(R.id.edTitle)).getText().toString());
        fill("Installed", "Installed, tested and signed off.");
        // An edit leaves the count at 4, so the wait also needs the new content in column 2.
        waitFor(() -> table.getChildCount() == 4 && "Installed, tested and signed off.".equals(cell(table, 1, 2)));
        // Row 2 is still "Firmware update". Deleting it moves "Fan replaced" up from index 3 to
        // index 2.
        table.getChildAt(2).performClick();
        p.onDelete(null);
        waitFor(() -> table.getChildCount() == 3);
        assertEquals("Fan replaced", cell(table, 2, 1));

        p.onUpload(null);
        // A successful upload finishes the activity, so its finishing marks that the upload has
        // completed.
        waitFor(p::isFinishing);
        // Call A1001's rows are stored under ASS_NO M001. Ordering by date puts the older edited
        // "Installed" entry first and today's new entry last.
        List<Map<String, Object>> rows = db("select ASSd_Title, ASSd_Content, ASSd_Sdate from web_aftersaleserviced where ASS_NO=? order by ASSd_Sdate", "M001");
        assertEquals(2, rows.size());
        assertEquals("Installed, tested and signed off.", rows.get(0).get("ASSd_Content"));
        assertEquals("Fan replaced", rows.get(1).get("ASSd_Title"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), String.valueOf(rows.get(1).get("ASSd_Sdate")));
        // The deleted entry is gone from the server too, so the upload replaces the rows rather
        // than adding to them.
        assertEquals(0, db("select * from web_aftersaleserviced where ASSd_Title='Firmware update'").size());
    }

    @Test
    public void productionHistoryChangesNothingItCannotKeep() throws Exception {
        signIn("tech", "tech1234");
        CallInfo call = openCall("A1001");
        // With an empty ASSNO extra, insert, edit and delete all start disabled.
        ProductionHistory none = start(ProductionHistory.class, menuItem(call, R.id.ProductionHistory).putExtra("ASSNO", ""));
        assertFalse(none.btnInsert.isEnabled() || none.btnEdit.isEnabled() || none.btnDelete.isEnabled());
        // the service out of reach while the rows load: what shows can't replace the server's rows
        String cn = Common.cn;
        Common.cn = "http://127.0.0.1:1/Service.aspx?";
        ProductionHistory cut = start(ProductionHistory.class, menuItem(call, R.id.ProductionHistory));
        waitFor(() -> !cut.dialog.isShowing());
        Common.cn = cn;
        assertFalse(cut.btnUpload.isEnabled());

        ProductionHistory p = start(ProductionHistory.class, menuItem(call, R.id.ProductionHistory));
        TableLayout table = p.findViewById(R.id.tablelayout1);
        waitFor(() -> table.getChildCount() == 3);
        // the last row deleted and tapped again before the table is redrawn, then Edit
        table.getChildAt(2).performClick();
        p.onDelete(null);
        while (p.detailSupport.currentRowIndex != 0) Thread.sleep(10);
        table.getChildAt(2).performClick();
        p.onEdit(null);
        // Two children: index 0 and the one remaining entry. The Edit on the deleted row changed
        // nothing.
        waitFor(() -> table.getChildCount() == 2);
        // a title too long for the server: the upload fails and the screen stays with its rows
        p.onAppend(null);
        // This title is longer than the server will take.
        fill("Replaced the fan, the filter and the power supply unit", "Tested.");
        p.onUpload(null);
        waitFor(() -> !p.dialog.isShowing());
        assertFalse(p.isFinishing());
        assertEquals("Upload failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contractTakesDatesAndTypeFromTheCallAndContentFromTheServer() throws Exception {
        signIn("tech", "tech1234");
        // Changed on the server after the download: the dates stay as downloaded, the content is fetched anew.
        String downloaded = (String) db("select ASS_ContractSDate from web_aftersaleservice where ASS_NO='M001'").get(0).get("ASS_ContractSDate");
        db("update web_aftersaleservice set ASS_ContractSDate='2000-01-01', ASS_ContractContent='Extended to three years.' where ASS_NO='M001'");
        Contract c = start(Contract.class, menuItem(openCall("A1001"), R.id.contract));
        assertEquals("Warranty", text(c, R.id.tvASS_ContractType));
        // The shown start date is the one read before the update, not the server's new
        // '2000-01-01'.
        assertEquals(downloaded, text(c, R.id.tvASS_ContractSDate));
        assertFalse(text(c, R.id.tvASS_ContractEDate).isEmpty());
        // The content is waited for because it comes from the server after the screen starts, and
        // it shows the updated text.
        waitFor(() -> "Extended to three years.".equals(text(c, R.id.tvASS_ContractContent)));
    }
}
