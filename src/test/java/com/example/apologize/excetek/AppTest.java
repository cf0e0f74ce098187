package com.example.apologize.excetek;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.example.apologize.excetek.Base.Common;
import com.example.standin.StandInServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/** Base of the app's tests: the stand-in server, fresh for each test, with Common pointed at it. */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
    /**
     * One server for the whole JVM run. The first test starts it, and every test resets it. It is
     * static so later test classes reuse it instead of starting another.
     */
    static StandInServer server;

    @Before
    public void freshServer() throws Exception {
        if (server == null) {
            // Without the project.dir property the working directory is used; the server keeps its
            // files under target/standin.
            File dir = new File(System.getProperty("project.dir", "."));
            server = StandInServer.start(dir, new File(dir, "target/standin"));
        }
        // Reset comes before pointing Common at the server, so every test starts from the same
        // server data whatever the last test wrote.
        server.reset();
        pointCommonAt(server);
        // Common keeps sign-in state in statics. Clearing it means no test runs as the user a
        // previous test signed in.
        Common.isLogIn = false;
        Common.user_id = Common.user_no = Common.user_name = Common.Company_NO = Common.firebaseID = "";
        Common.Employee_ViewAllTF = Common.Employee_ManagerCalendar = "0";
        Common.PorductClass.clear();
        Common.PorductSubClass.clear();
        Common.openingActivity.clear();
    }

    /** Points the app's service and file-host addresses at the stand-in (same paths, loopback host). */
    static void pointCommonAt(StandInServer server) {
        Common.cn = server.base() + "/Service.aspx?";
        String host = server.base() + "/webhost/app_knbase/";
        Common.Repair_Mcp_Path = host + "sys_images/app_knbase/Repair/";
        Common.Repair_Content_Path = host + "app_getdata.php?id=";
        Common.Repair_Film_Path = host + "sys_files/app_knbase/Repair/";
        Common.UpLoadPhoto_Path = host + "app_getimages.php";
        Common.UpLoadVideo_Path = host + "app_getfilms.php";
        Common.Repair_PhotoDownload_Path = host + "app_images/";
        Common.Repair_FilmDownload_Path = host + "app_films/";
    }

    static List<Map<String, Object>> db(String sql, Object... params) throws Exception {
        return server.query(sql, params);
    }

    /** Idles the main looper until the condition holds (background threads post back to it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The limit is 20 seconds of wall-clock time, not of the shadow clock.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // The looper is idled before the condition is checked, so results posted by background
            // threads are handled first. The timeout is checked after the condition, so a
            // condition met on the last try still passes.
            ShadowLooper.idleMainLooper();
            if (condition.call())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Signs in on UserLogIn as a user would (privacy accepted) and returns the Menu2 intent it starts. */
    static Intent signIn(String account, String password) throws Exception {
        UserLogIn login = Robolectric.buildActivity(UserLogIn.class).setup().get();
        // commit() writes synchronously, so UserLogIn already sees privacy accepted when onOK
        // runs.
        login.getSharedPreferences("LogIn", Activity.MODE_PRIVATE).edit().putBoolean("privacy", true).commit();
        ((EditText) login.findViewById(R.id.ERP_ID)).setText(account);
        ((EditText) login.findViewById(R.id.ERP_PW)).setText(password);
        login.onOK(login.findViewById(R.id.ERP_OK));
        // Sign-in answers on a background thread; the screen finishing marks that it is done.
        waitFor(() -> login.isFinishing());
        Intent next = Shadows.shadowOf(login).getNextStartedActivity();
        // UserLogIn may start other screens besides Menu2; those are skipped. The result is null
        // when no Menu2 intent was started.
        while (next != null && !Menu2.class.getName().equals(next.getComponent().getClassName()))
            next = Shadows.shadowOf(login).getNextStartedActivity();
        return next;
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick returns false when the view has no click listener, so a button that does
        // nothing fails here.
        assertTrue(view.performClick());
        ShadowLooper.idleMainLooper();
    }

    /** Opens a downloaded call on CallInfo as Menu2_Calendar does. */
    static CallInfo openCall(String callId) {
        return Robolectric.buildActivity(CallInfo.class, new Intent().putExtra("Call_ID", callId)).setup().get();
    }

    /** Picks an item of a screen's toolbar menu (CallInfo, CallHistory_Detail) and returns the intent it starts. */
    static Intent menuItem(Activity activity, int itemId) {
        android.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // False when the toolbar menu has no item with this id or nothing handles it.
        assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
        ShadowLooper.idleMainLooper();
        // Null when picking the item started no screen.
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }
}
