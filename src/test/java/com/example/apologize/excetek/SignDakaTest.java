/*
 * Drives the signature screen Sign and the service-time screen Daka, both reached from CallInfo's
 * toolbar menu, along with Menu2's location tracking that Daka's records use. The signature test
 * draws a stroke on the SignDrawl pad, saves it, and reads the stored JPEG and rating back from
 * local SQLite, then reopens, clears and nulls the signature. The location tests fake
 * LocationManager fixes and permission grants; Menu2.locationSupport holds the latest fix, and
 * Daka sends that value when a start is saved.
 */
package com.example.apologize.excetek;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RatingBar;

import com.example.apologize.excetek.Base.Common;
import com.example.apologize.excetek.Base.MyDBHelper;
import com.example.apologize.excetek.Base.SignDrawl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.*;

/** Jobs 14 (Sign) and 15 (Daka), started from CallInfo's toolbar menu. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real JPEG decoding: an empty signature decodes to nothing
public class SignDakaTest extends AppTest {

    /**
     * Opens a fresh helper and returns the call's row already on its first record; the assertion
     * fails the test if the call is absent.
     */
    static Cursor call(String id) {
        SQLiteDatabase sql = new MyDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = sql.rawQuery("select * from call where Call_ID=?", new String[]{id});
        assertTrue(c.moveToFirst());
        return c;
    }

    static String text(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    /**
     * One finger stroke from (10,10) to (60,40), with down, move and up 10 ms apart; this is
     * enough for the pad to accept a save.
     */
    static void stroke(SignDrawl pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 40, 0));
    }

    static Sign sign(Intent it) {
        return Robolectric.buildActivity(Sign.class, it).setup().get();
    }

    @Test
    public void signatureAndRatingAreSavedClearedAndPayCodeOpens() throws Exception {
        signIn("tech", "tech1234");
        Intent it = menuItem(openCall("A1001"), R.id.Customersignature);
        assertEquals(Sign.class.getName(), it.getComponent().getClassName());
        assertTrue(it.getBooleanExtra("canmodify", false));

        Sign s = sign(it);
        SignDrawl pad = s.signDrawl;
        assertNotNull("an unsigned call gets a pad", pad);
        // Saving before anything is drawn shows Notsignedyet and leaves the screen open.
        s.findViewById(R.id.btnSave).performClick();
        assertEquals(s.getString(R.string.Notsignedyet), ShadowToast.getTextOfLatestToast());
        assertFalse(s.isFinishing());

        stroke(pad);
        ((RatingBar) s.findViewById(R.id.ratingBar)).setRating(4);
        s.findViewById(R.id.btnSave).performClick();
        waitFor(s::isFinishing);
        Cursor c = call("A1001");
        byte[] jpeg = c.getBlob(c.getColumnIndexOrThrow("Call_signin"));
        // The blob starts with the bytes FF D8 that open every JPEG file.
        assertTrue(jpeg.length > 2 && (jpeg[0] & 0xff) == 0xFF && (jpeg[1] & 0xff) == 0xD8);
        assertEquals(4, c.getInt(c.getColumnIndexOrThrow("Call_Satisfaction")));
        // begionModify becomes 1, the same flag RulesTest shows ReFreshCall using to keep a local
        // edit over a download.
        assertEquals("1", text(c, "begionModify"));

        // Opened again: the stored signature is shown as an image and the rating is locked.
        s = sign(it);
        // With a signature stored, no pad is made: im1 shows the image, the rating is read back
        // and disabled, and saving again is refused the same way.
        assertNull(s.signDrawl);
        assertNotNull(s.im1.getDrawable());
        RatingBar rating = s.findViewById(R.id.ratingBar);
        assertEquals(4f, rating.getRating(), 0);
        assertFalse(rating.isEnabled());
        s.findViewById(R.id.btnSave).performClick();
        assertEquals(s.getString(R.string.Notsignedyet), ShadowToast.getTextOfLatestToast());
        assertFalse(s.isFinishing());

        // Clear: a new pad, rating 0 and editable again, and no stored signature.
        s.findViewById(R.id.btnClear).performClick();
        assertNotNull(s.signDrawl);
        assertEquals(0f, rating.getRating(), 0);
        assertTrue(rating.isEnabled());
        c = call("A1001");
        assertEquals(0, c.getBlob(c.getColumnIndexOrThrow("Call_signin")).length);

        // No signature at all (NULL) also gets a pad.
        ContentValues none = new ContentValues();
        none.putNull("Call_signin");
        new MyDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().update("call", none, "Call_ID=?", new String[]{"A1001"});
        assertNotNull(sign(it).signDrawl);

        // paycode opens PayCode.
        s.paycode(null);
        Intent pay = Shadows.shadowOf(s).getNextStartedActivity();
        assertEquals(PayCode.class.getName(), pay.getComponent().getClassName());
        Robolectric.buildActivity(PayCode.class, pay).setup();
    }

    /**
     * Presses OK on the newest dialog, then runs the main looper so the work the click posted
     * happens before the next assertion.
     */
    static void confirm() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The phone gets a fix at 25.5,121.25 from this provider. */
    static Location fix(LocationManager lm, String provider) {
        Location here = new Location(provider);
        here.setLatitude(25.5);
        here.setLongitude(121.25);
        // simulateLocation hands the fix to listeners on that provider; idling the main looper
        // lets their callbacks run.
        Shadows.shadowOf(lm).simulateLocation(here);
        ShadowLooper.idleMainLooper();
        return here;
    }

    @Test
    public void menu2AsksForPreciseAndApproximateLocationAndStartsOnAnApproximateGrant() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is off and only the network provider is on, as on a phone granted approximate
        // location only.
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false); // satellites need precise location
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        org.robolectric.android.controller.ActivityController<Menu2> menu2 = Robolectric.buildActivity(Menu2.class, signIn("tech", "tech1234")).setup();
        // The request Menu2 makes on start includes coarse location, so the user can grant just
        // that.
        assertTrue(java.util.Arrays.asList(Shadows.shadowOf(menu2.get()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        // The user allows approximate location only, and Menu2 comes back to the front.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Pausing and resuming stands in for returning from the permission dialog, letting Menu2
        // start listening now that coarse location is granted.
        menu2.pause().resume();
        fix(lm, LocationManager.NETWORK_PROVIDER);
        // GetLocation gives latitude and longitude joined by a comma.
        assertEquals("25.5,121.25", Menu2.locationSupport.GetLocation());
    }

    @Test
    public void startTimeGoesToServerAndEndTimeOnlyAfterAStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        org.robolectric.android.controller.ActivityController<Menu2> menu2 = Robolectric.buildActivity(Menu2.class, signIn("tech", "tech1234")).setup();
        Location here = fix(lm, LocationManager.GPS_PROVIDER);
        assertEquals("25.5,121.25", Menu2.locationSupport.GetLocation());

        // The call opens over Menu2, which pauses; a fix that comes meanwhile is the one sent.
        menu2.pause();
        CallInfo info = openCall("A1001");
        Location later = new Location(here);
        later.setLatitude(25.75);
        Shadows.shadowOf(lm).simulateLocation(later);
        ShadowLooper.idleMainLooper();
        Intent it = menuItem(info, R.id.Repairtime);
        assertEquals(Daka.class.getName(), it.getComponent().getClassName());
        Daka d = Robolectric.buildActivity(Daka.class, it).setup().get();

        // End before start is refused.
        ShadowAlertDialog.reset();
        d.findViewById(R.id.btnEndTime).performClick();
        assertEquals(d.getString(R.string.Pleasecompletethefirststepfirst), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The service unreachable: nothing is recorded and the screen stays.
        Common.cn = "http://127.0.0.1:9/Service.aspx?";
        d.findViewById(R.id.btnStartTime).performClick();
        confirm();
        String failed = d.getString(R.string.Storagefailure);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(d.isFinishing());
        // After the failure the local start time is still empty; the failed attempt left nothing
        // behind.
        assertEquals("", text(call("A1001"), "Call_ServiceTimeS"));

        // Restores the test server before the second try.
        pointCommonAt(server);
        d.findViewById(R.id.btnStartTime).performClick();
        confirm();
        waitFor(d::isFinishing);
        Map<String, Object> row = db("select Call_ServiceTimeS, Call_StartLat, Call_CSID from web_call where Call_ID=?", "A1001").get(0);
        Cursor c = call("A1001");
        String start = text(c, "Call_ServiceTimeS");
        // The start time has the form yyyy-MM-dd HH:mm:ss, and the same string is stored on the
        // server and locally.
        assertTrue(start, start.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(start, row.get("Call_ServiceTimeS"));
        assertEquals("25.75,121.25", row.get("Call_StartLat"));
        // Saving the start also sets the server's Call_CSID to 4.
        assertEquals(4, ((Number) row.get("Call_CSID")).intValue());
        assertEquals("25.75,121.25", text(c, "Call_StartLat"));
        assertEquals("1", text(c, "begionModify"));

        // Opened again: the start is shown and locked; the end goes to SQLite only, with the location.
        d = Robolectric.buildActivity(Daka.class, menuItem(info, R.id.Repairtime)).setup().get();
        assertFalse(d.findViewById(R.id.btnStartTime).isEnabled());
        assertEquals(start, ((EditText) d.findViewById(R.id.edStartTime)).getText().toString());
        d.findViewById(R.id.btnEndTime).performClick();
        confirm();
        // Saving the end needs no network: the screen finishes right after confirming and writes
        // end time and location locally, while the server's Call_ServiceTimeE stays null.
        assertTrue(d.isFinishing());
        c = call("A1001");
        assertFalse(text(c, "Call_ServiceTimeE").isEmpty());
        assertEquals("25.75,121.25", text(c, "Call_EndLat"));
        assertNull(db("select Call_ServiceTimeE from web_call where Call_ID=?", "A1001").get(0).get("Call_ServiceTimeE"));
    }
}
