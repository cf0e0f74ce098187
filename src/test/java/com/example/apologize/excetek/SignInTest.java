/*
 * Covers signing in through UserLogIn online and offline, the Privacy screen shown on first start,
 * storing the Firebase token, and upgrading an old local database. signIn runs a full online
 * sign-in, which fills SQLite with the employee's calls, components and repair nodes and fills
 * Common's static class lists; local reads one column of a local query back for comparison. The
 * offline test signs in online first, because offline sign-in checks against the account that run
 * saved.
 */
package com.example.apologize.excetek;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.example.apologize.excetek.Base.Common;
import com.example.apologize.excetek.Base.MyDBHelper;
import com.example.apologize.excetek.Base.MyFirebaseInstanceIdService;
import com.example.apologize.excetek.Media.Privacy;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2, 3, 26 and 27: signing in online and offline, the privacy screen, the push token, the SQLite upgrade. */
public class SignInTest extends AppTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** One column of the rows the local SQLite query gives, in order. */
    static List<String> local(String column, String sql, String... args) {
        // Each call opens its own helper and closes the database afterwards; args fill the ?
        // placeholders in order.
        SQLiteDatabase db = new MyDBHelper(app()).getReadableDatabase();
        List<String> out = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) out.add(c.getString(c.getColumnIndexOrThrow(column)));
        }
        db.close();
        return out;
    }

    /**
     * Builds a fresh login screen and types the account and password without pressing OK.
     */
    static UserLogIn typeIn(String account, String password) {
        UserLogIn login = Robolectric.buildActivity(UserLogIn.class).setup().get();
        ((EditText) login.findViewById(R.id.ERP_ID)).setText(account);
        ((EditText) login.findViewById(R.id.ERP_PW)).setText(password);
        return login;
    }

    static String dialogMessage() {
        // Fails the test when no dialog was shown, otherwise returns the newest dialog's message.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        return shadowOf(d).getMessage().toString();
    }

    @Test
    public void onlineSignInDownloadsTheEmployeesDataAndOpensMenu2() throws Exception {
        Intent menu2 = signIn("tech", "tech1234");
        assertNotNull(menu2);
        assertEquals("E001", Common.user_no);
        // today's and later open calls of E001 only (A1004 is started, A1006 was yesterday, B* are E002's)
        assertEquals(List.of("A1001", "A1002", "A1003", "A1005"), local("Call_ID", "select Call_ID from call order by Call_ID"));
        // The downloaded call rows carry extra fields such as the software version.
        assertEquals("1.2.0", local("ASS_SWVersion", "select ASS_SWVersion from call where Call_ID='A1001'").get(0));
        // Components come back in Component_Sort order, not ordered by their numbers.
        assertEquals(List.of("PS-100", "FU-5A", "FN-80", "EN-1K"), local("Component_NO", "select Component_NO from component order by Component_Sort"));
        assertEquals(9, local("id", "select id from repair").size());
        // Sign-in fills Common's class lists with English names: two top classes and three
        // subclasses.
        assertEquals(List.of("Controllers", "Drives"), List.of(Common.PorductClass.get(0).get("name"), Common.PorductClass.get(1).get("name")));
        assertEquals(3, Common.PorductSubClass.size());
        assertNotNull(Robolectric.buildActivity(Menu2.class, menu2).setup().get());

        UserLogIn wrong = typeIn("tech", "nope");
        click(wrong, R.id.ERP_OK);
        // OK is disabled while the request runs; waiting for it to come back on means the reply
        // has been handled.
        waitFor(() -> wrong.findViewById(R.id.ERP_OK).isEnabled());
        assertEquals(wrong.getString(R.string.errorMsgLogIn_2), dialogMessage());
        assertFalse(wrong.isFinishing());

        // A blank password is refused before any request: errorMsgLogIn_1 shows and no screen
        // starts.
        UserLogIn empty = typeIn("tech", " ");
        shadowOf(empty.getApplication()).clearNextStartedActivities();
        click(empty, R.id.ERP_OK);
        assertEquals(empty.getString(R.string.errorMsgLogIn_1), dialogMessage());
        assertNull(shadowOf(empty).getNextStartedActivity());
    }

    @Test
    public void offlineSignInWithTheSavedAccount() throws Exception {
        // The account is trimmed before it is saved, as the offline screen later shows plain tech;
        // no value in the LogIn preferences equals the plain password.
        signIn("tech ", "tech1234"); // a keyboard's trailing space
        assertFalse(app().getSharedPreferences("LogIn", Context.MODE_PRIVATE).getAll().containsValue("tech1234"));
        // Emptied so the offline sign-in has to refill the class list from SQLite, checked below
        // as 2 entries.
        Common.PorductClass.clear();
        // Marks the active network disconnected, which sends UserLogIn down its offline path.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        // Offline, a password that does not match the saved one gets errorMsgLogIn_2, and no
        // screen starts.
        UserLogIn other = typeIn("tech", "tech9999");
        shadowOf(other.getApplication()).clearNextStartedActivities();
        click(other, R.id.ERP_OK);
        assertEquals(other.getString(R.string.errorMsgLogIn_2), dialogMessage());
        assertNull(shadowOf(other).getNextStartedActivity());

        UserLogIn login = Robolectric.buildActivity(UserLogIn.class).setup().get();
        // A new login screen fills in the saved account, and the user's number and flags are
        // already back in Common.
        assertEquals("tech", ((EditText) login.findViewById(R.id.ERP_ID)).getText().toString());
        assertEquals("E001 0 0", Common.user_no + " " + Common.Employee_ViewAllTF + " " + Common.Employee_ManagerCalendar);
        ((EditText) login.findViewById(R.id.ERP_PW)).setText("tech1234");
        click(login, R.id.ERP_OK);
        // The matching password gets errorMsgLogIn_3; only after OK is pressed does Menu2 start
        // and the login screen finish.
        assertEquals(login.getString(R.string.errorMsgLogIn_3), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Menu2.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals(2, Common.PorductClass.size());

        // A password saved in plain text by an earlier version still signs in.
        app().getSharedPreferences("LogIn", Context.MODE_PRIVATE).edit().putString("pw", "tech1234").commit();
        UserLogIn earlier = typeIn("tech", "tech1234");
        click(earlier, R.id.ERP_OK);
        assertEquals(earlier.getString(R.string.errorMsgLogIn_3), dialogMessage());
    }

    @Test
    public void firstStartOpensPrivacyAcceptIsRememberedDeclineCloses() throws Exception {
        UserLogIn login = Robolectric.buildActivity(UserLogIn.class).setup().get();
        // With no privacy choice saved yet, the login screen starts Privacy first.
        Intent ask = shadowOf(login).getNextStartedActivity();
        assertEquals(Privacy.class.getName(), ask.getComponent().getClassName());
        Privacy privacy = Robolectric.buildActivity(Privacy.class, ask).setup().get();
        // OnPrivacyS3 swaps the shown text for the English notice.
        privacy.OnPrivacyS3(null);
        assertTrue(((TextView) privacy.findViewById(R.id.tvStr)).getText().toString().startsWith("Dear customer"));
        privacy.OnOK(null);
        // Accepting and handing the result back ticks the checkbox and keeps the login screen
        // open.
        shadowOf(login).receiveResult(ask, shadowOf(privacy).getResultCode(), shadowOf(privacy).getResultIntent());
        assertTrue(((CheckBox) login.findViewById(R.id.ckCheckBox)).isChecked());
        assertFalse(login.isFinishing());

        UserLogIn again = Robolectric.buildActivity(UserLogIn.class).setup().get();
        // Once accepted, a new login screen starts nothing by itself.
        assertNull(shadowOf(again).getNextStartedActivity());
        // Tapping the checkbox opens Privacy again; declining there finishes the login screen and
        // saves privacy as false.
        click(again, R.id.ckCheckBox);
        Intent reread = shadowOf(again).getNextStartedActivity();
        Privacy second = Robolectric.buildActivity(Privacy.class, reread).setup().get();
        second.OnCancel(null);
        shadowOf(again).receiveResult(reread, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
        assertTrue(again.isFinishing());
        assertFalse(again.getSharedPreferences("LogIn", Activity.MODE_PRIVATE).getBoolean("privacy", true));
    }

    @Test
    public void refreshedFirebaseTokenIsStoredAndSentWithTheNextSignIn() throws Exception {
        MyFirebaseInstanceIdService service = Robolectric.buildService(MyFirebaseInstanceIdService.class).create().get();
        // A token refresh stores the new token in local SQLite only; the server row stays null
        // until the next sign-in sends it, and only for the employee who signs in.
        service.onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertTrue(token.length() > 0);
        assertEquals(token, new MyDBHelper(app()).GetFireBaseID());
        assertNull(db("select Employee_FirebaseID from web_employee where Employee_Acc='tech'").get(0).get("Employee_FirebaseID"));
        signIn("tech", "tech1234");
        assertEquals(token, db("select Employee_FirebaseID from web_employee where Employee_Acc='tech'").get(0).get("Employee_FirebaseID"));
        assertNull(db("select Employee_FirebaseID from web_employee where Employee_Acc='boss'").get(0).get("Employee_FirebaseID"));
    }

    @Test
    public void version1DatabaseUpgradesToThePresentOne() {
        // the old app's file: today's tables without what onUpgrade's steps 2 to 6 add
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath(MyDBHelper.DATABASE_NAME), null);
        new MyDBHelper(app()).onCreate(old);
        for (String column : new String[]{"ASS_ContractSDate", "ASS_ContractEDate", "ASS_ContractType", "ASS_ContractContent", "ASS_SWVersion"})
            old.execSQL("ALTER TABLE call DROP COLUMN " + column);
        for (String column : new String[]{"Component_PriceUSD", "Component_PriceEUR", "Component_PriceCNY"})
            old.execSQL("ALTER TABLE component DROP COLUMN " + column);
        old.execSQL("DROP TABLE errortable");
        old.execSQL("INSERT INTO call (Call_ID, Call_CSID) VALUES ('OLD1', '3')");
        old.execSQL("INSERT INTO component (Component_NO, Component_Price) VALUES ('PS-100', 1200)");
        old.setVersion(1);
        old.close();

        MyDBHelper helper = new MyDBHelper(app());
        // Opening with the current helper runs onUpgrade from version 1, which has to restore
        // every dropped column and the error table.
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(MyDBHelper.DATABASE_VERSION, db.getVersion());
        for (String column : new String[]{"ASS_ContractSDate", "ASS_ContractEDate", "ASS_ContractType", "ASS_ContractContent", "ASS_SWVersion"})
            assertTrue(column, helper.CheckColumnExsit(db, "call", column));
        assertTrue(helper.CheckColumnExsit(db, "component", "Component_PriceCNY"));
        assertTrue(helper.CheckColumnExsit(db, "errortable", "hide"));
        db.close();
        // Rows that already existed get the new columns with defaults: empty text for the version,
        // 0 for the prices.
        assertEquals(List.of(""), local("ASS_SWVersion", "select ASS_SWVersion from call where Call_ID='OLD1'"));
        assertEquals(List.of("0"), local("Component_PriceUSD", "select Component_PriceUSD from component"));
        // SaveErrorTxt writes its third argument into errortable's hide column.
        helper.SaveErrorTxt("OLD1", "upload failed", "step 1");
        assertEquals(List.of("step 1"), local("hide", "select hide from errortable where Call_ID='OLD1'"));
    }
}
