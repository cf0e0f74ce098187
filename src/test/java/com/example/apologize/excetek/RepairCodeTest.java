/*
 * Exercises choosing a repair code under Robolectric: CallInfo starts Porduct for a result,
 * Porduct shows a product's repair tree and may start FixTree for one node, and a picked code
 * travels back up that same chain. Results are never delivered automatically here, so each test
 * reads the child's result with shadowOf and hands it to the parent with receiveResult. The
 * helpers flatten the tree list and CallInfo's code table into one string each, so one
 * assertEquals checks both order and content.
 */
package com.example.apologize.excetek;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.example.apologize.excetek.Base.Common;
import com.example.apologize.excetek.Base.TreeListViewAdapter;
import com.example.apologize.excetek.Media.PicShow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking a repair code for CallInfo through Porduct and FixTree. */
public class RepairCodeTest extends AppTest {
    static Porduct porduct(Intent it) throws Exception {
        Porduct p = Robolectric.buildActivity(Porduct.class, it).setup().get();
        // Porduct fills its tree in the background; polling until StartSearch is set and the
        // progress dialog has closed keeps later reads from seeing an empty or half-filled list.
        waitFor(() -> p.StartSearch && !p.dialog.isShowing());
        return p;
    }

    /** The row view the list shows at a position, as the list would make it. */
    static View row(android.widget.ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row on every call; positions count
        // only visible rows, so collapsed children have no position until their parent is
        // expanded.
        return list.getAdapter().getView(position, null, list);
    }

    static String rowText(View row) {
        // The adapter keeps a TreeListViewAdapter.ViewHolder as each row's tag, and its tv holds
        // the label.
        return ((TreeListViewAdapter.ViewHolder) row.getTag()).tv.getText().toString();
    }

    static String rows(android.widget.ListView list) {
        StringBuilder sb = new StringBuilder();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View r = row(list, i);
            // A row gets the [code] mark only when its btncode button is visible, as on coded
            // leaves; a group such as Motion has none, giving e.g. "Motion;M01-Axis alarm[code];".
            sb.append(rowText(r)).append(r.findViewById(R.id.btncode).getVisibility() == View.VISIBLE ? "[code]" : "").append(";");
        }
        return sb.toString();
    }

    static String codeRows(TableLayout t) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < t.getChildCount(); i++) {
            TableRow tr = (TableRow) t.getChildAt(i);
            // Cell 0 holds the code and cell 1 its name, joined by a space; cell 2 is the delete
            // control clicked in the first test.
            sb.append(((TextView) tr.getChildAt(0)).getText()).append(" ").append(((TextView) tr.getChildAt(1)).getText()).append(";");
        }
        return sb.toString();
    }

    @Test
    public void aPickedCodeComesBackToCallInfoOnceAndItsRowDeletes() throws Exception {
        signIn("boss", "boss5678");
        CallInfo ci = CallInfoTest.open("B2003").get(); // an EX-700, of the class Drives
        click(ci, R.id.btnAddCode);
        ShadowActivity.IntentForResult pick = shadowOf(ci).getNextStartedActivityForResult();
        assertEquals("EX-700", pick.intent.getStringExtra("Product_Name"));
        Porduct p = porduct(pick.intent);
        // B2003's product sits in the class at spinner position 1 and subclass 21, and the list
        // fills only after both spinners are set, so all four conditions are awaited together.
        waitFor(() -> p.sp_class.getSelectedItemPosition() == 1 && "21".equals(((HashMap<?, ?>) p.sp_sun.getSelectedItem()).get("id"))
                && p.ListView.getAdapter() != null && rows(p.ListView).startsWith("Motion;"));
        assertEquals("Motion;", rows(p.ListView));
        // Tapping iv toggles a group open; its two children then follow it at positions 1 and 2.
        row(p.ListView, 0).findViewById(R.id.iv).performClick(); // expand
        assertEquals("Motion;M01-Axis alarm[code];M02-Encoder fault[code];", rows(p.ListView));
        // Tapping a leaf's code button finishes Porduct at once with that code as its result.
        row(p.ListView, 1).findViewById(R.id.btncode).performClick();
        assertTrue(p.isFinishing());
        Intent result = shadowOf(p).getResultIntent();
        shadowOf(ci).receiveResult(pick.intent, Activity.RESULT_OK, result);
        // Delivering the same result a second time still leaves a single table row, so a code
        // already listed is not added again.
        shadowOf(ci).receiveResult(pick.intent, Activity.RESULT_OK, result);
        assertEquals("M01 Axis alarm;", codeRows(ci.tableLayout));

        ((TableRow) ci.tableLayout.getChildAt(0)).getChildAt(2).performClick();
        assertEquals("", codeRows(ci.tableLayout));
        // Saving after the delete writes the emptied list into the local call row, read back below
        // as an empty Call_RepairCode.
        click(ci, R.id.btnSave);
        waitFor(() -> !ci.dialog.isShowing());
        assertEquals("", CallInfoTest.local("select Call_RepairCode from call where Call_ID='B2003'").get(0).get("Call_RepairCode"));
    }

    @Test
    public void aProductOfALaterClassGetsItsOwnSubclass() throws Exception {
        // Adds subclass 22 under class 2 beside the existing subclass 21, and a product EX-800
        // that belongs to it.
        db("INSERT INTO web_productclass (PC_ID, PC_Name, PC_Name_EN, PC_Sort, PC_UpID, PC_Code) VALUES (22, 'EX-800系列', 'EX-800 series', 22, 2, '122')");
        db("INSERT INTO web_product (Product_ID, Product_Name, ProductC_ID) VALUES (4, 'EX-800', 22)");
        signIn("tech", "tech1234");
        Porduct p = porduct(new Intent(RuntimeEnvironment.getApplication(), Porduct.class).putExtra("Product_Name", "EX-800"));
        // The subclass spinner lands on 22, the product's own subclass, rather than on the first
        // subclass of that class.
        waitFor(() -> p.sp_class.getSelectedItemPosition() == 1 && "22".equals(((HashMap<?, ?>) p.sp_sun.getSelectedItem()).get("id")));
    }

    @Test
    public void fixTreeShowsTheNodesContentAndSubtreeAndItsCodeComesBackThroughPorduct() throws Exception {
        // Gives repair node 103 an English picture, a film and English content, so FixTree shows
        // its picture, film button and web page.
        db("UPDATE web_repair SET Repair_Mcp_EN = 'R101.png', Repair_Film = 'R101.mp4', Repair_Content_EN = '<p>Clean the fan.</p>'"
                + " WHERE Repair_ID = 103");
        signIn("tech", "tech1234");
        Intent it = new Intent(RuntimeEnvironment.getApplication(), Porduct.class).putExtra("Product_Name", "EX-300");
        Porduct p = porduct(it);
        row(p.ListView, 0).findViewById(R.id.iv).performClick();
        // Power is open with its two coded leaves; Overheat, at position 3, has children of its
        // own but stays collapsed.
        assertEquals("Power;P01-No power[code];P02-Fuse blown[code];Overheat;", rows(p.ListView));
        // Tapping the row itself rather than a code button starts FixTree for a result, with the
        // node id in the extra "id".
        row(p.ListView, 3).performClick(); // a node with content
        ShadowActivity.IntentForResult sub = shadowOf(p).getNextStartedActivityForResult();
        assertEquals("103", sub.intent.getStringExtra("id"));

        FixTree f = Robolectric.buildActivity(FixTree.class, sub.intent).setup().get();
        waitFor(() -> f.ListView.getAdapter() != null);
        assertNotNull(f.bitmap);
        assertEquals(View.VISIBLE, f.pic.getVisibility());
        // The content page is the repair id appended to Common.Repair_Content_Path, followed by
        // &lang=en.
        assertEquals(Common.Repair_Content_Path + "103&lang=en", shadowOf(f.webview).getLastLoadedUrl());
        assertEquals(View.VISIBLE, f.film.getVisibility());
        f.film.performClick();
        Intent film = shadowOf(f).getNextStartedActivity();
        // The film button starts an intent whose data is the film path plus the stored file name,
        // typed video/mp4.
        assertEquals(Common.Repair_Film_Path + "R101.mp4", film.getDataString());
        assertEquals("video/mp4", film.getType());
        // FixTree lists the chosen node followed by its own children.
        assertEquals("Overheat;P11-Fan stopped[code];P12-Dusty heat sink[code];", rows(f.ListView));

        f.pic.performClick();
        Intent show = shadowOf(f).getNextStartedActivity();
        assertEquals(PicShow.class.getName(), show.getComponent().getClassName());
        PicShow ps = Robolectric.buildActivity(PicShow.class, show).setup().get();
        // assertSame shows PicShow displays the very Bitmap object that FixTree holds.
        assertSame(f.bitmap, ((BitmapDrawable) ((android.widget.ImageView) ps.findViewById(R.id.pic)).getDrawable()).getBitmap());

        // Position 2 is P12, after Overheat and P11.
        row(f.ListView, 2).findViewById(R.id.btncode).performClick();
        // Handing FixTree's result to Porduct makes Porduct finish too, passing code and name on
        // with RESULT_OK.
        shadowOf(p).receiveResult(sub.intent, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals("P12", shadowOf(p).getResultIntent().getStringExtra("Call_RepairCode"));
        assertEquals("Dusty heat sink", shadowOf(p).getResultIntent().getStringExtra("Call_RepairName"));
    }
}
