/*
 * Tests two screens reached from CallInfo's menu, using the app's local database and the test
 * server at server.base(). The first test saves two error records, opens the error list for one
 * call, then sends that record three times: once to an address with no service, then twice to the
 * server. It checks the toast after each send and the single server row left at the end. The
 * second test opens a call, types working hours without saving, and opens the mail report from the
 * toolbar. It then checks the report's computed lines and the mail intent that the send button
 * starts.
 */
package com.example.apologize.excetek;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.example.apologize.excetek.Base.Common;
import com.example.apologize.excetek.Base.ErrorMessage;
import com.example.apologize.excetek.Base.MyDBHelper;
import com.example.apologize.excetek.Base.WebMailReport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screens of CallInfo's menu: the error log and the mailed report. */
public class CallMenuTest extends AppTest {

    @Test
    public void errorMessageListsTheCallsErrorsAndSendsOneIn300CharacterPieces() throws Exception {
        // Builds "0,1,2,..." until it reaches at least 700 characters, so the hidden text is
        // longer than two 300-character pieces could hold.
        StringBuilder hide = new StringBuilder();
        for (int i = 0; hide.length() < 700; i++)
            hide.append(i).append(',');
        MyDBHelper helper = new MyDBHelper(RuntimeEnvironment.getApplication());
        // Two records for different calls, so the list's Call_ID filter can be seen to drop A1002.
        helper.SaveErrorTxt("A1001", "web_calld\u4e0a\u50b3\u5931\u6557", hide.toString());
        helper.SaveErrorTxt("A1002", "web_call\u4e0a\u50b3\u5931\u6557", "other call");
        // The error time is set when the record is saved, so the expected row text has to be read
        // back from the local table.
        String time = CallInfoTest.local("select errortime from errortable where Call_ID='A1001'").get(0).get("errortime");

        ErrorMessage em = Robolectric.buildActivity(ErrorMessage.class,
                new Intent(RuntimeEnvironment.getApplication(), ErrorMessage.class).putExtra("Call_ID", "A1001")).setup().get();
        ListView list = em.findViewById(R.id.listView);
        // Only A1001's record appears, because the Intent extra limits the list to that call.
        assertEquals(1, list.getAdapter().getCount());
        TextView row = list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
        assertEquals("A1001 " + time, row.getText().toString());

        for (int send = 0; send < 3; send++) { // the service down first; then sending again replaces the record
            Common.cn = send == 0 ? "http://127.0.0.1:9/Service.aspx?" : server.base() + "/Service.aspx?";
            // Clearing the toasts makes the wait below see this send's toast, not one left over
            // from the previous pass.
            ShadowToast.reset();
            list.performItemClick(null, 0, 0);
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The upload runs off the main thread, so the test polls until a toast appears.
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            // The first pass expects one message and every later pass expects the other, matching
            // the unreachable address on pass 0.
            assertEquals(send == 0 ? "\u4e0a\u50b3\u5931\u6557" : "\u4e0a\u50b3\u6210\u529f", ShadowToast.getTextOfLatestToast());
        }
        List<Map<String, Object>> sent = db("SELECT * FROM web_errorrecord");
        // Two successful sends still leave one row, so the second send replaced the first row
        // instead of adding another.
        assertEquals(1, sent.size());
        assertEquals("A1001 " + time, sent.get(0).get("Call_ID") + " " + sent.get(0).get("DateTime"));
        // The whole hidden text arrives intact under Message, however it was split on the way.
        assertEquals(hide.toString(), sent.get(0).get("Message"));
    }

    @Test
    public void webMailReportHandsTheReportToTheMailAppForTheCustomer() throws Exception {
        CallInfoTest.serverParts();
        signIn("tech", "tech1234");
        CallInfo ci = CallInfoTest.open("A1001").get();
        // The report must read this unsaved value straight from the screen, since nothing is
        // written to the database before the menu action.
        CallInfoTest.type(ci, R.id.edCall_WorkingHours, "400"); // typed, not yet saved
        ((Toolbar) ci.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.webmail, 0);
        Intent it = shadowOf(ci).getNextStartedActivity();
        assertEquals(WebMailReport.class.getName(), it.getComponent().getClassName());

        WebMailReport report = Robolectric.buildActivity(WebMailReport.class, it).setup().get();
        String text = ((TextView) report.findViewById(R.id.tvReport)).getText().toString();
        // The parts lines are quantity times price: 1 × 1200 = 1200 and 2 × 800 = 1600, giving
        // 2800. The total 3360 equals (2800 + 400) × 1.05.
        for (String line : new String[]{"Acme Tools Co., Ltd.", "Machine does not power on.", "PS-100 Power supply x 1 @ 1200 = 1200",
                "FN-80 Cooling fan x 2 @ 800 = 1600", "Parts total: 2800\n", "Working hours: 400\n", "Total: 3360 \u65b0\u53f0\u5e63"})
            assertTrue(line, text.contains(line));
        click(report, R.id.btnSend);
        // Runs the main-thread work posted by the send button before the started activity is read.
        ShadowLooper.idleMainLooper();
        Intent mail = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:wang@acme.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("A1001"));
        // The mail body is exactly the text shown on the report screen.
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
