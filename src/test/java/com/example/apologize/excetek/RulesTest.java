/*
 * Checks the helpers the screens rely on: Common's date, hash, text-width and number-format
 * helpers, SelfFormat's rounding, DBSearch's result codes against the live service and a closed
 * port, and MyDBHelper's merging of downloaded calls, product classes and repair nodes into local
 * SQLite. The DBSearch test points Common.cn at a dead port part way through, so its steps must
 * stay in that order. The MyDBHelper tests read the tables back through SignInTest.local.
 */
package com.example.apologize.excetek;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.example.apologize.excetek.Base.Common;
import com.example.apologize.excetek.Base.DBSearch;
import com.example.apologize.excetek.Base.MyDBHelper;
import com.example.apologize.excetek.Base.SelfFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static com.example.apologize.excetek.SignInTest.local;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the sign-in, calendar and tree jobs rest on. */
public class RulesTest extends AppTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void commonDateEncodingAndLengthHelpers() {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertEquals(today, Common.GetDate(0));
        // GetDate(1) writes the year minus 1911, then month and day, so a 2024 year becomes 113
        // and the result has seven digits.
        assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 1911) + today.substring(4), Common.GetDate(1));
        // DateToTWD and DateToUSD convert between the 8-digit form and the 7-digit minus-1911 form
        // (2024 and 113); input already in the target form, or empty, comes back unchanged.
        assertEquals("1130105", Common.DateToTWD("20240105"));
        assertEquals("1130105", Common.DateToTWD("1130105"));
        assertEquals("20240105", Common.DateToUSD("1130105"));
        assertEquals("20240105", Common.DateToUSD("20240105"));
        assertEquals("", Common.DateToTWD("") + Common.DateToUSD(""));
        // IsDatetime accepts both forms and checks that the day exists: a leap day passes in 2024
        // (113) but fails in 2023, which also raises the toast checked next; four digits alone
        // fail.
        assertTrue(Common.IsDatetime("1130229", app()));
        assertTrue(Common.IsDatetime("20240229", app()));
        assertFalse(Common.IsDatetime("20230229", app()));
        assertEquals("日期格式錯誤", ShadowToast.getTextOfLatestToast());
        assertFalse(Common.IsDatetime("2024", app()));

        // the stored password hash: letters and digits mapped, other characters dropped, md5 in 32 hex digits
        assertEquals("59be683013c37abde9e26b347d90701e", Common.Turnencode("tech1234"));
        // Characters other than letters and digits are dropped before hashing, so these two inputs
        // give the same hash.
        assertEquals(Common.Turnencode("tech1234"), Common.Turnencode("te-ch 12!34"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Common.Turnencode(""));

        // text length: ASCII counts 1, anything else 2
        assertEquals("ab中", Common.GetUTF8("ab中文", 4));
        assertEquals("ab", Common.GetUTF8("ab中文", 3));
        assertEquals("abc", Common.GetUTF8("abc", 10));
        // The argument is the number of decimal places appended after the grouped integer pattern.
        assertEquals("###,###,##0", Common.GetFormatStr(0));
        assertEquals("###,###,##0.00", Common.GetFormatStr(2));
    }

    @Test
    public void selfFormatRoundsHalfUp() {
        // Halves round away from zero, 2.5 to 3 and -2.5 to -3, where DecimalFormat's default
        // HALF_EVEN would give 2 and -2; likewise 1234.125 becomes 1,234.13.
        assertEquals("3", new SelfFormat("0").format(2.5));
        assertEquals("-3", new SelfFormat("0").format(-2.5));
        assertEquals("1,234.13", new SelfFormat(Common.GetFormatStr(2)).format(1234.125));
    }

    @Test
    public void dbSearchResultsForFoundEmptyAndFailedReplies() throws Exception {
        DBSearch found = new DBSearch();
        found.PutParameter("acc", "tech");
        // @acc in the SQL is filled from PutParameter, and the returned rows land in dataArray.
        assertEquals(DBSearch.Result.fund, found.SearchForGet("select Employee_NO from web_employee where Employee_Acc=@acc"));
        assertEquals("E001", found.dataArray.getJSONObject(0).getString("Employee_NO"));
        // Reusing the object with a new value replaces the parameter; a search that finds no rows
        // gives notfund and leaves dataArray empty.
        found.PutParameter("acc", "nobody");
        assertEquals(DBSearch.Result.notfund, found.SearchForGet("select Employee_NO from web_employee where Employee_Acc=@acc"));
        assertEquals(0, found.dataArray.length());
        assertEquals(DBSearch.Result.fund, new DBSearch().GetPorductClass());

        DBSearch change = new DBSearch();
        change.PutParameter("no", "E001");
        assertEquals(DBSearch.Result.modified, change.Update("update web_employee set Employee_FirebaseID='x' where Employee_NO=@no"));
        assertEquals("x", db("select Employee_FirebaseID from web_employee where Employee_NO='E001'").get(0).get("Employee_FirebaseID"));
        // SQL the server cannot run reports unmodified instead of throwing.
        assertEquals(DBSearch.Result.unmodified, change.Update("update no_such_table set a=1"));

        int closed;
        // Binding port 0 picks a free port; closing the socket leaves nothing listening on it, so
        // connections there are refused at once.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        Common.cn = "http://127.0.0.1:" + closed + "/Service.aspx?";
        DBSearch down = new DBSearch();
        // With the service unreachable, a search gives notfund with a message in ResultText, and
        // both kinds of update report failure.
        assertEquals(DBSearch.Result.notfund, down.SearchForGet("select 1"));
        assertTrue(down.ResultText.length() > 0);
        assertEquals(DBSearch.Result.unmodified, down.Update("update web_call set Call_Note=''"));
        assertEquals(DBSearch.Result.notfund, down.UpdateLongTxt("A1001", "Call_Note", "x"));
    }

    static JSONObject call(String id, String employees, String content) throws Exception {
        // Call_Note is the text null and NotAColumn names no local column; the assertions below
        // show the first stored as empty and the second ignored without error.
        return new JSONObject().put("Call_ID", id).put("Call_EmployeeNO", employees).put("Call_Content", content)
                .put("Call_CSID", "3").put("Call_Note", "null").put("NotAColumn", "x");
    }

    @Test
    public void reFreshCallKeepsLocalEditsAndOnlyTheUsersCallsAndReplacesParts() throws Exception {
        Common.user_no = "E001";
        MyDBHelper helper = new MyDBHelper(app());
        SQLiteDatabase db = helper.getWritableDatabase();
        // A1001 carries begionModify=1, marking a local edit; A0901 and A1002 are plain copies,
        // and calld holds one part each for A0901 and A1001.
        db.execSQL("insert into call (Call_ID, Call_Content, begionModify) values ('A1001', 'edited here', 1)");
        db.execSQL("insert into call (Call_ID, Call_Content) values ('A0901', 'old'), ('A1002', 'mine before')");
        db.execSQL("insert into calld (Call_ID, Calld_ComponentNO) values ('A0901', 'OLD'), ('A1001', 'KEEP')");
        db.close();
        helper.ReFreshCall(new JSONArray().put(call("A1001", "E001", "server"))
                .put(call("A0901", "E001", "from server")).put(call("A1002", "E002", "given away"))
                .put(call("X1", "E0011,E002", "not mine")).put(call("X2", "E002,E001", "shared")));

        // A1002 now belongs to E002 and is removed; X1 is skipped because E0011 is not E001, so
        // employee lists match per comma-separated entry; X2 lists E001 second and is added.
        assertEquals(List.of("A0901", "A1001", "X2"), local("Call_ID", "select Call_ID from call order by Call_ID"));
        // The locally edited A1001 keeps its own content over the server's.
        assertEquals(List.of("edited here"), local("Call_Content", "select Call_Content from call where Call_ID='A1001'"));
        assertEquals(List.of("from server"), local("Call_Content", "select Call_Content from call where Call_ID='A0901'"));
        // The text null from the server is stored as an empty string.
        assertEquals(List.of(""), local("Call_Note", "select Call_Note from call where Call_ID='A0901'"));
        // A0901's old part is replaced by FU-5A and PS-100, while the edited A1001 keeps its own
        // part.
        assertEquals(List.of("FU-5A", "PS-100"), local("Calld_ComponentNO", "select * from calld where Call_ID='A0901' order by 3"));
        assertEquals(List.of("KEEP"), local("Calld_ComponentNO", "select * from calld where Call_ID='A1001'"));
    }

    @Test
    public void reFreshClassesAndRepairsTreatNullParentsAsTop() throws Exception {
        MyDBHelper helper = new MyDBHelper(app());
        // A pid of 'NULL' or 'null' marks a top-level class.
        helper.ReFreshPClass(new JSONArray("[{id:1,name:'控制器',name_en:'null',sort:2,pid:'NULL',code:''},"
                + "{id:2,name:'驅動器',name_en:'Drives',sort:1,pid:'null',code:''},"
                + "{id:11,name:'EX-300系列',name_en:'EX-300 series',sort:3,pid:1,code:'101;102'}]"));
        helper.SetCommonPorductClass();
        helper.SetCommonPorductSubClass();
        // Top classes are ordered by sort, so Drives (sort 1) comes before class 1 (sort 2); class
        // 1's name_en is the text null, and its name falls back to the other name column.
        assertEquals("Drives", Common.PorductClass.get(0).get("name"));
        assertEquals("控制器", Common.PorductClass.get(1).get("name"));
        assertEquals(1, Common.PorductSubClass.size());
        // Only class 11 has a parent, so it is the single subclass, with pid and code kept as
        // text.
        assertEquals("1", Common.PorductSubClass.get(0).get("pid"));
        assertEquals("101;102", Common.PorductSubClass.get(0).get("code"));

        helper.ReFreshRepair(new JSONArray("[{id:100,name:'電源',name_en:'Power',code:'NULL',sort:1,pid:'Null',lv:1,pic:'',pic_en:'',film:'',con:'',con_en:''},"
                + "{id:101,name:'無法開機',name_en:'No power',code:'P01',sort:1,pid:100,lv:2,pic:'V',pic_en:'V',film:'V',con:'V',con_en:'V'}]"));
        // Ordered by id, node 100's pid 'Null' and code 'NULL' are stored as empty, while node 101
        // keeps pid 100 and code P01.
        assertEquals(List.of("", "100"), local("pid", "select pid from repair order by id"));
        assertEquals(List.of("", "P01"), local("code", "select code from repair order by id"));
        // a new download replaces the old rows
        helper.ReFreshRepair(new JSONArray("[{id:120,name:'運動控制',name_en:'Motion',code:'000',sort:2,pid:'NULL',lv:1,pic:'',pic_en:'',film:'',con:'',con_en:''}]"));
        assertEquals(List.of("120"), local("id", "select id from repair"));
    }
}
