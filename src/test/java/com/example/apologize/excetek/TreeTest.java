/*
 * Tests for the repair-code tree: one drives Menu2's tree button and reads the Porduct_Fragment
 * list as it expands, collapses and switches series, and one builds nodes with TreeHelper and
 * drives a TreeListViewAdapter directly. rows reads the text of every row the adapter currently
 * exposes, and toggle clicks the arrow image of the row with a given name. Both helpers fetch row
 * views from the adapter, so they see only what is visible at that moment.
 */
package com.example.apologize.excetek;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.apologize.excetek.Base.Bean;
import com.example.apologize.excetek.Base.Node;
import com.example.apologize.excetek.Base.TreeHelper;
import com.example.apologize.excetek.Base.TreeListViewAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** Job 6 (the repair-code tree of Menu2) and the tree's order and collapsing. */
public class TreeTest extends AppTest {

    static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh row, so the text reflects
            // the current visible list.
            View row = a.getView(i, null, list);
            assertEquals("no code button here", View.GONE, row.findViewById(R.id.btncode).getVisibility());
            names.add(((TextView) row.findViewById(R.id.tv)).getText().toString());
        }
        return names;
    }

    /** Taps the arrow of the row showing this name. */
    static void toggle(ListView list, String name) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            if (((TextView) row.findViewById(R.id.tv)).getText().toString().equals(name)) {
                // performClick returns true only when a click listener is set, so an arrow without
                // a listener fails here.
                assertTrue(row.findViewById(R.id.iv).performClick());
                return;
            }
        }
        // Reached when no visible row has this name, for example a child of a collapsed node.
        throw new AssertionError("no row " + name);
    }

    @Test
    public void subclassBuildsItsRepairTreeWithAncestorsThatExpandsAndCollapses() throws Exception {
        Menu2 menu2 = Robolectric.buildActivity(Menu2.class, signIn("tech", "tech1234")).setup().get();
        ShadowLooper.idleMainLooper();
        click(menu2, R.id.btnTree);
        Porduct_Fragment tree = (Porduct_Fragment) menu2.getFragmentManager().findFragmentById(R.id.container);
        // The adapter is set only after the tree data arrives.
        waitFor(() -> tree.ListView.getAdapter() != null);
        assertEquals("Controllers", ((Map<?, ?>) tree.sp_class.getSelectedItem()).get("name"));
        assertEquals(2, tree.sp_sun.getCount());
        // EX-300 series lists 101;102;111: with ancestors 100 and 103, only the root shows at first
        ListView list = tree.ListView;
        assertEquals(List.of("Power"), rows(list));
        toggle(list, "Power");
        assertEquals(List.of("Power", "P01-No power", "P02-Fuse blown", "Overheat"), rows(list));
        toggle(list, "Overheat");
        assertEquals(List.of("Power", "P01-No power", "P02-Fuse blown", "Overheat", "P11-Fan stopped"), rows(list));
        // Collapsing Power also hides P11, and re-expanding it shows Overheat collapsed again:
        // four rows, not five.
        toggle(list, "Power");
        assertEquals(List.of("Power"), rows(list));
        toggle(list, "Power");
        assertEquals(List.of("Power", "P01-No power", "P02-Fuse blown", "Overheat"), rows(list));

        // EX-500 series lists 112;121: two roots
        ListAdapter before = list.getAdapter();
        tree.sp_sun.setSelection(1);
        // Choosing the second series installs a new adapter instance, so the wait compares by
        // identity with the old one.
        waitFor(() -> list.getAdapter() != before);
        assertNotSame(before, list.getAdapter());
        assertEquals(List.of("Power", "Motion"), rows(list));
        toggle(list, "Power");
        toggle(list, "Overheat");
        toggle(list, "Motion");
        // Only 112, 121 and their ancestors appear, so Power holds just Overheat, and P12 sits
        // under Overheat.
        assertEquals(List.of("Power", "Overheat", "P12-Dusty heat sink", "Motion", "M01-Axis alarm"), rows(list));
    }

    static Bean bean(String id, String pid, String code, String name) {
        // The name fills two fields and the other five are blank.
        return new Bean(id, pid, code, name, name, "", "", "", "", "");
    }

    @Test
    public void nodesSortDepthFirstInGivenOrderAndCollapseWholeSubtrees() throws Exception {
        // children given before their parents, two roots, three levels
        List<Node> nodes = TreeHelper.data2Node(List.of(bean("3", "1", "", "c"), bean("4", "3", "X1", "d"),
                bean("5", "2", "", "e"), bean("1", "", "", "a"), bean("2", "", "000", "b"), bean("6", "1", "", "f")));
        List<Node> sorted = TreeHelper.sort(nodes);
        List<String> order = new ArrayList<>();
        for (Node n : sorted) order.add(n.getName() + n.getLevel());
        // Each root is followed depth-first by its children in input order: a, c, c's child d, f,
        // then b and its child e. The level is 0, 1 or 2. d's code X1 is prefixed to its name,
        // while b's "000" is not.
        assertEquals(List.of("a0", "c1", "X1-d2", "f1", "b0", "e1"), order);
        assertEquals("1", sorted.get(2).getParent().getParent().getId());
        // d, with code X1, is marked as a code. b, with "000", is not.
        assertTrue(sorted.get(2).code);
        assertFalse(sorted.get(4).code);

        TreeListViewAdapter adapter = new TreeListViewAdapter(RuntimeEnvironment.getApplication(), sorted);
        // Only the two roots are visible at first.
        assertEquals(2, adapter.getCount());
        adapter.viewclick(sorted.get(0));
        adapter.viewclick(sorted.get(1));
        // Expanding a adds c and f, and expanding c adds d: a, c, d, f, b.
        assertEquals(5, adapter.getCount());
        adapter.viewclick(sorted.get(0));
        // Collapsing a also clears c's expanded flag, so the whole subtree closes.
        assertFalse(sorted.get(1).isExpand);
        assertEquals(2, adapter.getCount());
        adapter.viewclick(sorted.get(0));
        // Re-expanding a shows c and f but not d, since c is now collapsed: a, c, f, b.
        assertEquals(4, adapter.getCount());
    }
}
