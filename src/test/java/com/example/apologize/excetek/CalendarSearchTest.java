/*
 * Drives Menu2's calendar and search fragments through Robolectric after a real sign-in against
 * the server that AppTest resets before each test. The helpers read what the screens show, such as
 * badge counts per day, list row tags and adapter items. They also act on the screens by clicking
 * days, rows and date pickers, idling the main looper so posted work runs before the next
 * assertion. The calendar test covers month paging, day lists, database handles on reload and the
 * "FCM" extra of a notification. The search tests cover the choices each account gets and the rows
 * the server returns.
 */
package com.example.apologize.excetek;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.apologize.excetek.Base.CallHistory;
import com.example.apologize.excetek.Base.MyDBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 and 5: the calendar and the call search of Menu2. */
public class CalendarSearchTest extends AppTest {

    /**
     * Formats today shifted by offset days as yyyy-MM-dd, the form Day.Date and the expected maps
     * use. For example, offset 3 on the 30th of a 31-day month gives the 2nd of the next month, so
     * a later day can fall outside the month shown.
     */
    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /**
     * Clears the application's queue of started activities after setup, so startedCall later sees
     * only what the test's own actions start.
     */
    static Menu2 openMenu2(Intent intent) {
        Menu2 menu2 = Robolectric.buildActivity(Menu2.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        shadowOf(menu2.getApplication()).clearNextStartedActivities();
        return menu2;
    }

    /** The badges the shown month carries, date -> count. */
    static Map<String, String> badges(Menu2_Calendar cal) {
        // Only days whose count view is visible are taken, so a month with no counted calls gives
        // an empty map.
        Map<String, String> shown = new TreeMap<>();
        for (Menu2_Calendar.Day d : cal.listDay)
            if (d.tvCount.getVisibility() == View.VISIBLE) shown.put(d.Date, d.tvCount.getText().toString());
        return shown;
    }

    /**
     * Keeps the entries of all whose year and month match the heading, which reads "year / month"
     * with the month unpadded. For example, key 2024-03-05 becomes "2024 / 3" through
     * Integer.parseInt("03").
     */
    static Map<String, String> expected(Menu2_Calendar cal, Map<String, String> all) {
        String month = cal.tvMon.getText().toString();
        Map<String, String> out = new TreeMap<>();
        for (Map.Entry<String, String> e : all.entrySet()) {
            String[] ymd = e.getKey().split("-");
            if ((ymd[0] + " / " + Integer.parseInt(ymd[1])).equals(month)) out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    /**
     * Builds each row with a null convertView and reads its tag, which the assertions compare with
     * call ids. A list with no adapter yet gives an empty list instead of failing.
     */
    static List<String> rowTags(ListView list) {
        List<String> tags = new ArrayList<>();
        Adapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) tags.add(a.getView(i, null, list).getTag().toString());
        return tags;
    }

    /**
     * Hands a freshly built row view to performItemClick so the list's item listener runs for
     * position i, then idles the looper for its posted work.
     */
    static void clickRow(ListView list, int i) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * A date outside the month shown matches no cell and clicks nothing, so callers page to the
     * right month first.
     */
    static void clickDay(Menu2_Calendar cal, String date) {
        for (Menu2_Calendar.Day d : cal.listDay)
            if (d.Date.equals(date)) d.tvDay.performClick();
    }

    /** The app's databases that are open now. */
    static int openDatabases() throws Exception {
        // Reads SQLiteDatabase's private static sActiveDatabases map by reflection and counts the
        // entries still open. It holds the map's lock while streaming, so opens or closes on other
        // threads cannot change the map mid-count.
        java.lang.reflect.Field f = android.database.sqlite.SQLiteDatabase.class.getDeclaredField("sActiveDatabases");
        f.setAccessible(true);
        Map<?, ?> all = (Map<?, ?>) f.get(null);
        synchronized (all) {
            return (int) all.keySet().stream().filter(db -> ((android.database.sqlite.SQLiteDatabase) db).isOpen()).count();
        }
    }

    /** The call of the CallInfo screen started last, or null. */
    static String startedCall(Menu2 menu2) {
        // Drains the application's started-activity queue and returns the Call_ID extra of the
        // first CallInfo intent found. Intents with no component are skipped, and every intent
        // ahead of the match is consumed.
        for (Intent it; (it = shadowOf(menu2.getApplication()).getNextStartedActivity()) != null; )
            if (CallInfo.class.getName().equals(it.getComponent() == null ? null : it.getComponent().getClassName()))
                return it.getStringExtra("Call_ID");
        return null;
    }

    /**
     * The expected map says one counted call each today, in three days and in a week.
     */
    @Test
    public void calendarCountsOpenCallsPagesMonthsListsADayAndOpensCalls() throws Exception {
        Intent intent = signIn("tech", "tech1234");
        // A1002 is started meanwhile: still listed on its day, no longer counted
        new MyDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .execSQL("update call set Call_CSID='4' where Call_ID='A1002'");
        // Menu2 is built only after the local update, so its calendar reads A1002 already in state
        // 4.
        Menu2 menu2 = openMenu2(intent);
        Menu2_Calendar cal = (Menu2_Calendar) menu2.getFragmentManager().findFragmentById(R.id.container);
        Map<String, String> all = new TreeMap<>(Map.of(day(0), "1", day(3), "1", day(7), "1"));
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1 to match the unpadded heading.
        assertEquals(now.get(Calendar.YEAR) + " / " + (now.get(Calendar.MONTH) + 1), cal.tvMon.getText().toString());
        assertEquals(expected(cal, all), badges(cal));
        // A1002 is listed next to A1001 although today's badge counts only one call.
        assertEquals(List.of("A1001", "A1002"), rowTags(cal.listView));

        // After paging forward, the badges must be whichever of today+3 and today+7 fall in the
        // next month, as expected() filters them.
        cal.btnMonAdd.performClick();
        now.add(Calendar.MONTH, 1);
        assertEquals(now.get(Calendar.YEAR) + " / " + (now.get(Calendar.MONTH) + 1), cal.tvMon.getText().toString());
        assertEquals(expected(cal, all), badges(cal));
        // Two pages back from the next month reach the previous month, which holds none of the
        // three dates, so no badge shows; the last btnMonAdd returns to the current month.
        cal.btnMonLess.performClick();
        cal.btnMonLess.performClick();
        now.add(Calendar.MONTH, -2);
        assertEquals(now.get(Calendar.YEAR) + " / " + (now.get(Calendar.MONTH) + 1), cal.tvMon.getText().toString());
        assertEquals(Map.of(), badges(cal));
        cal.btnMonAdd.performClick();

        // later is true when the yyyy-MM prefixes of today and today+3 differ; then the calendar
        // pages forward to reach that day and back afterwards.
        boolean later = !day(3).startsWith(day(0).substring(0, 7));
        if (later) cal.btnMonAdd.performClick();
        clickDay(cal, day(3));
        assertEquals(List.of("A1003"), rowTags(cal.listView));
        if (later) cal.btnMonLess.performClick();
        clickDay(cal, day(0));
        ListView list = cal.listView;
        assertEquals(List.of("A1001", "A1002"), rowTags(list));
        // Row 0 is A1001: its service time and customer name come from the stored call.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("09:30", ((TextView) row.findViewById(R.id.tvServiceTime)).getText().toString());
        assertEquals("Acme Tools Co., Ltd.", ((TextView) row.findViewById(R.id.tvCustName)).getText().toString());
        // Tapping the first row must start CallInfo for A1001.
        clickRow(list, 0);
        assertEquals("A1001", startedCall(menu2));
        // Selecting the same day twice must leave the open-database count unchanged, so each
        // reload of the day list closes what it opens.
        int open = openDatabases();
        clickDay(cal, day(0));
        clickDay(cal, day(0));
        assertEquals(open, openDatabases());

        // a notification's call: stored ones open at once, others after downloading the calls again
        Robolectric.buildActivity(Menu2.class, new Intent(intent).putExtra("FCM", "A1003")).setup();
        // A1003 is already stored, so the Menu2 built with it in "FCM" starts CallInfo at once;
        // menu2's application is shared, so its queue shows that start. Afterwards the static
        // FCMKey is back to "".
        assertEquals("A1003", startedCall(menu2));
        assertEquals("", Menu2.FCMKey);
        // A1006 is moved onto today only on the server; the new Menu2 downloads the calls, shown
        // by its dialog, and opens A1006 once the dialog closes.
        db("update web_call set Call_ServiceDate=CURRENT_DATE where Call_ID='A1006'");
        Menu2 fromNote = Robolectric.buildActivity(Menu2.class, new Intent(intent).putExtra("FCM", "A1006")).setup().get();
        Menu2_Calendar noteCal = (Menu2_Calendar) fromNote.getFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> !noteCal.dialog.isShowing());
        assertEquals("A1006", startedCall(fromNote));

        // the screen is gone before the notification's call is downloaded: nothing is redrawn or opened
        db("update web_call set Call_ServiceDate=CURRENT_DATE, Call_CSID=3 where Call_ID='A0902'");
        // The screen runs its whole lifecycle at once, so the download started for A0902 finishes
        // after it is destroyed.
        Robolectric.buildActivity(Menu2.class, new Intent(intent).putExtra("FCM", "A0902")).create().start().stop().destroy();
        MyDBHelper local = new MyDBHelper(RuntimeEnvironment.getApplication());
        // Waits until the background download has stored A0902, then sleeps and idles so anything
        // it posted runs against the destroyed screen; the test passes if nothing throws.
        waitFor(() -> local.HasCall_ID("A0902"));
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicking btnSearch puts Menu2_Search in the container. The employee field's adapter is set
     * only once the choices arrive, so the wait guards every later read.
     */
    static Menu2_Search openSearch(Intent intent) throws Exception {
        Menu2 menu2 = openMenu2(intent);
        click(menu2, R.id.btnSearch);
        Menu2_Search search = (Menu2_Search) menu2.getFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> search.edCall_EmployeeNO.getAdapter() != null);
        return search;
    }

    /**
     * Each adapter item's toString, in adapter order.
     */
    static List<String> items(Adapter a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) out.add(a.getItem(i).toString());
        return out;
    }

    /**
     * Sets the picker's dialog to today+offset, with the month made zero-based by the -1, and
     * confirms it with the positive button so the fragment's listener fills its date field.
     */
    static void pickDate(View picker, int offset) {
        picker.performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] ymd = day(offset).split("-");
        d.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * "tech" gets a single employee entry, fixed and disabled. "boss" gets two employees, an
     * enabled field and five customers.
     */
    @Test
    public void searchFollowsRightsListsServerCallsAndOpensDetail() throws Exception {
        Menu2_Search search = openSearch(signIn("tech", "tech1234"));
        assertEquals(List.of("Tech Chen-E001-C01"), items(search.edCall_EmployeeNO.getAdapter()));
        assertEquals("Tech Chen-E001-C01", search.edCall_EmployeeNO.getText().toString());
        assertFalse(search.edCall_EmployeeNO.isEnabled());
        assertEquals(List.of("Acme-K001", "Delta-K005"), items(search.edCall_CustomerNO.getAdapter()));
        assertEquals(List.of("EX-300", "EX-500", "EX-700"), items(search.edCall_ASSName.getAdapter()));

        // The range runs from 60 days ago to today, and the start field must show the date picked.
        pickDate(search.imSCall_DatePick, -60);
        pickDate(search.imECall_DatePick, 0);
        assertEquals(day(-60), search.edSCall_CallDate.getText().toString());
        // The customer text uses the "name-number" form the adapter offers.
        search.edCall_CustomerNO.setText("Acme-K001");
        search.btnSearch.performClick();
        waitFor(() -> search.listView.getAdapter() != null);
        // The server returns four calls of that customer in range, in this order. The first row's
        // time shows the date with the hour.
        assertEquals(List.of("A0901", "A0902", "A1006", "A1001"), rowTags(search.listView));
        View row = search.listView.getAdapter().getView(0, null, search.listView);
        assertEquals(day(-60) + " 10:00", ((TextView) row.findViewById(R.id.tvServiceTime)).getText().toString());
        clickRow(search.listView, 0);
        // A tap starts CallHistory_Detail and sets the static CallHistory.SelectItem to the tapped
        // call.
        Intent detail = shadowOf(search.getActivity().getApplication()).getNextStartedActivity();
        assertEquals(CallHistory_Detail.class.getName(), detail.getComponent().getClassName());
        assertEquals("A0901", CallHistory.SelectItem.get("Call_ID"));

        // a second search: the rows shown stay until the new ones are in
        search.edCall_CustomerNO.setText("Delta-K005");
        search.btnSearch.performClick();
        // Half a second into the second search, the four old rows must still be shown; only then
        // does the wait accept the two rows of the other customer.
        Thread.sleep(500);
        assertEquals(4, search.listView.getAdapter().getCount());
        waitFor(() -> rowTags(search.listView).equals(List.of("A1004", "A1002")));

        // A second sign-in in the same test reuses the server as it stands, since AppTest resets
        // it only before each test.
        Menu2_Search boss = openSearch(signIn("boss", "boss5678"));
        assertEquals(List.of("Tech Chen-E001-C01", "Boss Lin-E002-C02"), items(boss.edCall_EmployeeNO.getAdapter()));
        assertTrue(boss.edCall_EmployeeNO.isEnabled());
        assertEquals(5, boss.edCall_CustomerNO.getAdapter().getCount());
    }

    /**
     * Both the customer and the employee names are given hyphens on the server. The search must
     * still find number K001 in the customer text and match employee E001. With no dates picked,
     * the rows include A1003 and A1005 besides the four found before.
     */
    @Test
    public void searchTakesTheNumbersOfNamesWithHyphens() throws Exception {
        db("update web_customer set Customer_Name2='Acme-East' where Customer_NO='K001'");
        db("update web_employee set Employee_Name1='Tech-Chen' where Employee_NO='E001'");
        Menu2_Search search = openSearch(signIn("tech", "tech1234"));
        search.edCall_CustomerNO.setText("Acme-East-K001");
        search.btnSearch.performClick();
        waitFor(() -> search.listView.getAdapter() != null);
        assertEquals(List.of("A0901", "A0902", "A1006", "A1001", "A1003", "A1005"), rowTags(search.listView));
    }
}
