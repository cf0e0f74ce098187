/*
 * Keeps a local SQLite copy of product classes, repair items, service calls with their detail
 * lines, components, a single stored ID string and an error log. Callers pass downloaded JSONArray
 * data into the ReFresh and ReComponent methods, which replace or merge the local rows. The
 * SetCommon methods then read product classes back into the shared lists on Common, and the Get
 * and Has methods answer lookups. Each public method opens its own database handle and closes it
 * before returning, except GetCallInfo and GetCalldInfo, which return cursors that stay open. The
 * one instance field is the Context used to show Toast messages when a step fails.
 */
package com.example.apologize.excetek.Base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import com.example.apologize.excetek.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps SQLiteOpenHelper so that the schema is created on first open and migrated step by step
 * when DATABASE_VERSION is higher than the version stored on the device; the same class also holds
 * the read and write helpers for every table it creates.
 */
public class MyDBHelper extends SQLiteOpenHelper {
    /**
     * File name of the database inside the app's private storage; changing it starts a fresh,
     * empty database rather than migrating the old one.
     */
    public final static String DATABASE_NAME = "mydb.db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored version on the next
     * open, so each increase needs a matching "oldVersion <" block there as well as the same
     * column in onCreate.
     */
    public final static int DATABASE_VERSION = 6;
    /**
     * Kept only so that failures can be reported with Toast.makeText.
     */
    Context context = null;

    /**
     * The Context is passed to SQLiteOpenHelper for locating the database file and is kept for the
     * Toast messages raised by the methods below.
     */
    public MyDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Runs only when no database file exists yet, so it must build the full current schema in one
     * go: columns added through onUpgrade (the ASS_ contract fields, errortable.hide, the three
     * component price columns) are also declared here. IF NOT EXISTS keeps a repeat call from
     * onUpgrade's else branch from failing on tables that are already there.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS productclass(")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("id VARCHAR(11),")
                .append("name VARCHAR(20),")
                .append("name_en VARCHAR(30),")
                .append("sort INT,")
                .append("pid VARCHAR(11),")
                .append("code text")
                .append(");");
        db.execSQL(sql.toString());

        // repair mirrors the productclass layout of id, pid and sort and adds lv plus
        // two-character columns for pictures, film and content in two languages.
        sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS repair(")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("id VARCHAR(11),")
                .append("name VARCHAR(100),")
                .append("name_en VARCHAR(100),")
                .append("code VARCHAR(20),")
                .append("sort INT,")
                .append("pid VARCHAR(11),")
                .append("lv INT,")
                .append("pic VARCHAR(2),")
                .append("pic_en VARCHAR(2),")
                .append("film VARCHAR(2),")
                .append("con VARCHAR(2),")
                .append("con_en VARCHAR(2)")
                .append(");");
        db.execSQL(sql.toString());

        // One row per service call; nearly every column defaults to '' or 0, so rows built only
        // from the keys a download happens to contain still read back as empty values rather than
        // SQL NULL. begionModify and isupload are local flags that ReFreshCall and
        // MakeCallIsUpLoad read and set.
        sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS call(")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("Call_ID VARCHAR(20) DEFAULT ''," )
                .append("Call_CallDate VARCHAR(20) DEFAULT ''," )
                .append("Call_CallTime VARCHAR(20) DEFAULT ''," )
                .append("Call_CustomerNO VARCHAR(20) DEFAULT ''," )
                .append("Call_CustomerName1 VARCHAR(20) DEFAULT ''," )
                .append("Call_ASSName VARCHAR(20) DEFAULT ''," )
                .append("Call_ASSNO VARCHAR(20) DEFAULT ''," )
                .append("Call_Warranty VARCHAR(10) DEFAULT ''," )
                .append("Call_AreaID VARCHAR(20) DEFAULT ''," )
                .append("Call_AreaTitle VARCHAR(20) DEFAULT ''," )
                .append("Call_ASSLocation VARCHAR(30) DEFAULT ''," )
                .append("Call_CustomerUniform INT DEFAULT 0," )
                .append("Call_CustomerAddress VARCHAR(100) DEFAULT ''," )
                .append("Call_CustomerPerson VARCHAR(10) DEFAULT ''," )
                .append("Call_CustomerTel VARCHAR(15) DEFAULT ''," )
                .append("Call_CustomerMobile VARCHAR(15) DEFAULT ''," )
                .append("Call_CustomerEmail VARCHAR(50) DEFAULT ''," )
                .append("Call_CSID VARCHAR(20) DEFAULT ''," )
                .append("Call_CSTitle VARCHAR(20) DEFAULT ''," )
                .append("Call_Content text DEFAULT ''," )
                .append("Call_HopeDate VARCHAR(20) DEFAULT ''," )
                .append("Call_Maker VARCHAR(10) DEFAULT ''," )
                .append("Call_AssignDateTime VARCHAR(20) DEFAULT ''," )
                .append("Call_ServiceID VARCHAR(20) DEFAULT ''," )
                .append("Call_ServiceTitle VARCHAR(20) DEFAULT ''," )
                .append("Call_EmployeeNO VARCHAR(20) DEFAULT ''," )
                .append("Call_EmployeeName1 VARCHAR(20) DEFAULT ''," )
                .append("Call_Joint VARCHAR(20) DEFAULT ''," )
                .append("Call_ServiceDate VARCHAR(20) DEFAULT ''," )
                .append("Call_ServiceTime VARCHAR(20) DEFAULT ''," )
                .append("Call_ServiceTimeS VARCHAR(20) DEFAULT ''," )
                .append("Call_ServiceTimeE VARCHAR(20) DEFAULT ''," )
                .append("Call_RepairCode VARCHAR(20) DEFAULT ''," )
                .append("Call_RepairName VARCHAR(50) DEFAULT ''," )
                .append("Call_Responsibility VARCHAR(20) DEFAULT ''," )
                .append("Call_Solution text DEFAULT ''," )
                .append("Call_ServiceType VARCHAR(50) DEFAULT ''," )
                .append("Call_RepairCompletion VARCHAR(50) DEFAULT ''," )
                .append("Call_BIOSVer VARCHAR(20) DEFAULT ''," )
                .append("Call_SoftwareVer VARCHAR(20) DEFAULT ''," )
                .append("Call_Mcp VARCHAR(60) DEFAULT ''," )
                .append("Call_Film VARCHAR(80) DEFAULT ''," )
                .append("Call_Invoice VARCHAR(20) DEFAULT ''," )
                .append("Call_InvoiceTitle VARCHAR(20) DEFAULT ''," )
                .append("Call_Note VARCHAR(50) DEFAULT ''," )
                .append("Call_WorkingHours INT DEFAULT 0,")
                .append("Call_Freight INT DEFAULT 0,")
                .append("Call_ServiceFee INT DEFAULT 0,")
                .append("Call_Discount INT DEFAULT 0,")
                .append("Call_Subtotal INT DEFAULT 0,")
                .append("Call_Tax VARCHAR(10) DEFAULT '',")
                .append("Call_Currency VARCHAR(10) DEFAULT '',")
                .append("Call_Total INT DEFAULT 0,")
                .append("begionModify INT DEFAULT 0,")
                .append("isupload INT DEFAULT 0,")
                .append("Call_StartLat varchar(30),")
                .append("Call_EndLat varchar(30),")
                .append("Call_Satisfaction INT DEFAULT 0,")
                .append("Call_signin BLOB,")
                .append("ASS_ContractSDate varchar(10) DEFAULT '',")
                .append("ASS_ContractEDate varchar(10) DEFAULT '',")
                .append("ASS_ContractType varchar(10) DEFAULT '',")
                .append("ASS_ContractContent text DEFAULT '',")
                .append("ASS_SWVersion varchar(20) DEFAULT ''")
                .append(");");
        db.execSQL(sql.toString());


        // Detail lines of a call, linked to call only by matching Call_ID text; there is no
        // foreign key, so the code deletes and marks both tables itself.
        sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS calld(")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("Call_ID VARCHAR(20),")
                .append("Calld_ComponentNO VARCHAR(20),")
                .append("Calld_ComponentName VARCHAR(20),")
                .append("Calld_ComponentNote VARCHAR(20),")
                .append("Calld_ComponentIntro text,")
                .append("Calld_ComponentQuantity VARCHAR(20),")
                .append("Calld_ComponentPrice INT,")
                .append("Calld_ComponentMny INT DEFAULT 0,")
                .append("begionModify INT DEFAULT 0,")
                .append("isupload INT DEFAULT 0")
                .append(");");
        db.execSQL(sql.toString());

        sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS component(")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("Component_ID VARCHAR(11),")
                .append("Component_NO VARCHAR(20),")
                .append("Component_Name VARCHAR(30),")
                .append("Component_Note VARCHAR(20),")
                .append("Component_Intro text,")
                .append("Component_Unit VARCHAR(3),")
                .append("Component_Price INT,")
                .append("Component_Sort INT,")
                .append("Component_Open INT,")
                .append("Component_Sdate VARCHAR(20),")
                .append("Component_PriceUSD INT,")
                .append("Component_PriceEUR INT,")
                .append("Component_PriceCNY INT")
                .append(");");
        db.execSQL(sql.toString());

        // Holds the single ID string written by InsertFireBaseID, which clears the table before
        // each insert.
        sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS firebaseid(")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("firebase_id text")
                .append(");");
        db.execSQL(sql.toString());

        // Log of errors per call, written by SaveErrorTxt; hide is part of the table here and is
        // added by the version 4 step on upgraded databases.
        sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS errortable(")
                .append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append("Call_ID VARCHAR(20) DEFAULT '',")
                .append("errortime VARCHAR(20) DEFAULT '',")
                .append("errortext text,")
                .append("hide text")
                .append(");");
        db.execSQL(sql.toString());
    }

    /**
     * Each "oldVersion < n" block runs in order, so a device moving from version 3 to 6 runs the
     * steps for 4, 5 and 6 in turn. Every step has its own try block: a failed step shows a Toast
     * and the later steps still run, and the stored version is still raised to newVersion
     * afterwards, so a failed step is not retried on the next open.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            // Adds the contract columns that onCreate now declares for call; ASS_SWVersion is left
            // for the version 6 step.
            if (oldVersion < 2) {
                try {
                    db.execSQL("ALTER TABLE call ADD COLUMN ASS_ContractSDate VARCHAR(20) DEFAULT ''");
                    db.execSQL("ALTER TABLE call ADD COLUMN ASS_ContractEDate VARCHAR(20) DEFAULT ''");
                    db.execSQL("ALTER TABLE call ADD COLUMN ASS_ContractType VARCHAR(10) DEFAULT ''");
                    db.execSQL("ALTER TABLE call ADD COLUMN ASS_ContractContent text DEFAULT ''");
                }catch (Exception ex){
                    Toast.makeText(context,"SQLite Update(2) failed",Toast.LENGTH_LONG).show();
                }
            }
            // Creates errortable without hide; the version 4 step that follows adds that column,
            // giving the same layout that onCreate builds.
            if (oldVersion < 3) {
                try {
                    StringBuilder sql = new StringBuilder();
                    sql.append("CREATE TABLE IF NOT EXISTS errortable(")
                            .append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ")
                            .append("Call_ID VARCHAR(20) DEFAULT '',")
                            .append("errortime VARCHAR(20) DEFAULT '',")
                            .append("errortext text")
                            .append(");");
                    db.execSQL(sql.toString());
                }catch (Exception ex){
                    Toast.makeText(context,"SQLite Update(3) failed",Toast.LENGTH_LONG).show();
                }
            }
            if (oldVersion < 4) {
                try {
                    db.execSQL("ALTER TABLE errortable ADD COLUMN hide text");
                }catch (Exception ex){
                    Toast.makeText(context,"SQLite Update(4) failed",Toast.LENGTH_LONG).show();
                }
            }
            if (oldVersion < 5) {
                try {
                    // The three price columns default to 0, so component rows that were already
                    // stored read back as 0 until ReComponent reloads the table.
                    db.execSQL("ALTER TABLE component ADD COLUMN Component_PriceUSD int DEFAULT 0");
                    db.execSQL("ALTER TABLE component ADD COLUMN Component_PriceEUR int DEFAULT 0");
                    db.execSQL("ALTER TABLE component ADD COLUMN Component_PriceCNY int DEFAULT 0");
                }catch (Exception ex){
                    Toast.makeText(context,"SQLite Update(5) failed",Toast.LENGTH_LONG).show();
                }
            }
            if (oldVersion<6){
                try {
                    db.execSQL("ALTER TABLE call ADD COLUMN ASS_SWVersion VARCHAR(20) DEFAULT ''");
                }catch (Exception ex){
                    Toast.makeText(context,"SQLite Update(6) failed",Toast.LENGTH_LONG).show();
                }
            }
        } else {
            onCreate(db);
        }
    }

    /**
     * Replaces the whole productclass table with the rows in JA. The delete runs before the try
     * and outside any transaction, so if one element fails to parse, the rows inserted before it
     * stay in place, the rest are missing, and a Toast is shown.
     */
    public void ReFreshPClass(JSONArray JA) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("productclass", null, null);
        try {
            for (int i = 0; i < JA.length(); i++) {
                JSONObject obj = JA.getJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put("id", obj.getString("id"));
                cv.put("name", obj.getString("name"));
                cv.put("name_en", obj.getString("name_en"));
                // sort is stored from a string; the INT column affinity in SQLite converts numeric
                // text such as "3" to an integer.
                cv.put("sort", obj.getString("sort"));
                // A pid equal to "null" in any letter case is stored as '', which is the marker
                // SetCommonPorductClass uses to pick top-level classes; any other value makes the
                // row a subclass.
                if (obj.getString("pid").toUpperCase().equals("NULL"))
                    cv.put("pid", "");
                else
                    cv.put("pid", obj.getString("pid"));
                cv.put("code", obj.getString("code"));
                db.insert("productclass", null, cv);
            }
        } catch (Exception ex) {
            Toast.makeText(context, R.string.pclassDwonloadError, Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Same replace-all pattern as ReFreshPClass, applied to the repair table; a parse error
     * partway through leaves only the rows that came before it.
     */
    public void ReFreshRepair(JSONArray JA) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("repair", null, null);
        try {
            for (int i = 0; i < JA.length(); i++) {
                JSONObject obj = JA.getJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put("id", obj.getString("id"));
                cv.put("name", obj.getString("name"));
                cv.put("name_en", obj.getString("name_en"));
                cv.put("sort", obj.getString("sort"));
                if (obj.getString("pid").toUpperCase().equals("NULL"))
                    cv.put("pid", "");
                else
                    cv.put("pid", obj.getString("pid"));
                // code gets the same "null" to '' mapping as pid, so a missing code is stored as
                // an empty string rather than the text null.
                if (obj.getString("code").toUpperCase().equals("NULL"))
                    cv.put("code", "");
                else
                    cv.put("code", obj.getString("code"));
                cv.put("lv", obj.getString("lv"));
                cv.put("pic", obj.getString("pic"));
                cv.put("pic_en", obj.getString("pic_en"));
                cv.put("film", obj.getString("film"));
                cv.put("con", obj.getString("con"));
                cv.put("con_en", obj.getString("con_en"));
                db.insert("repair", null, cv);
            }
        } catch (Exception ex) {
            Toast.makeText(context, R.string.repairDwonloadError, Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Rebuilds Common.PorductClass from the top-level rows (pid = '') in sort order, each row as a
     * map of id, name, sort, pid and code. name holds the Chinese or the English name depending on
     * Common.UseChinese.
     */
    public void SetCommonPorductClass() {
        Common.PorductClass.clear();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from productclass where pid='' order by sort", null);
        while (cursor.moveToNext()) {
            // Every occurrence of the text null becomes a space, so a name_en stored as "null"
            // turns into " " and the check below then falls back to the Chinese name.
            String name = cursor.getString(cursor.getColumnIndex("name")).replace("null", " ");
            String name_en = cursor.getString(cursor.getColumnIndex("name_en")).replace("null", " ");
            if (name_en.equals(" "))
                name_en = name;
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("id", cursor.getString(cursor.getColumnIndex("id")));
            item.put("name", Common.UseChinese ? name : name_en);
            item.put("sort", cursor.getString(cursor.getColumnIndex("sort")));
            item.put("pid", cursor.getString(cursor.getColumnIndex("pid")));
            item.put("code", cursor.getString(cursor.getColumnIndex("code")));
            Common.PorductClass.add(item);
        }
        cursor.close();
        db.close();
    }

    /**
     * Same as SetCommonPorductClass but for the rows whose pid is not empty, stored in
     * Common.PorductSubClass. Each map also carries name_en taken straight from the column,
     * without the null-to-space mapping used for the displayed name.
     */
    public void SetCommonPorductSubClass() {
        Common.PorductSubClass.clear();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from productclass where pid !='' order by sort", null);
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("name")).replace("null", " ");
            String name_en = cursor.getString(cursor.getColumnIndex("name_en")).replace("null", " ");
            if (name_en.equals(" "))
                name_en = name;
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("id", cursor.getString(cursor.getColumnIndex("id")));
            item.put("name", Common.UseChinese ? name : name_en);
            item.put("name_en", cursor.getString(cursor.getColumnIndex("name_en")));
            item.put("sort", cursor.getString(cursor.getColumnIndex("sort")));
            item.put("pid", cursor.getString(cursor.getColumnIndex("pid")));
            item.put("code", cursor.getString(cursor.getColumnIndex("code")));
            Common.PorductSubClass.add(item);
        }
        cursor.close();
        db.close();
    }

    /**
     * Merges downloaded call headers into the local tables one Call_ID at a time. A call whose
     * local row has begionModify = 1 is left untouched. Any other call is deleted from call and
     * calld and then inserted again, but only when the current user is among its assigned
     * employees. Because the delete comes before that check, calls that are no longer assigned to
     * the user are dropped locally. There is no transaction, so an error partway through keeps the
     * calls already processed.
     */
    public void ReFreshCall(JSONArray JA) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            for (int i = 0; i < JA.length(); i++) {
                JSONObject obj = JA.getJSONObject(i);
                String Call_ID = obj.getString("Call_ID");
                // Finding a row here means the call has local edits, so both of its tables are
                // left as they are and this download element is skipped.
                Cursor cursor = db.rawQuery("select * from call where Call_ID=? and begionModify=1", new String[]{Call_ID});
                if (cursor == null || !cursor.moveToNext()) {
                    db.delete("call", "Call_ID=?", new String[]{Call_ID});
                    db.delete("calld", "Call_ID=?", new String[]{Call_ID});
                    // Call_EmployeeNO is a comma-separated list matched whole against
                    // Common.user_no: with "A01,B02" and user B02 the call is kept, while user B0
                    // matches neither entry.
                    if (Arrays.asList(obj.getString("Call_EmployeeNO").split(",")).contains(Common.user_no)) {
                        //Update call
                        Iterator<String> keys = obj.keys();
                        ContentValues cv = new ContentValues();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Only JSON keys that are existing columns of call are copied, so
                            // extra fields in the download are ignored instead of making the
                            // insert fail. Each value has every occurrence of the text null
                            // removed.
                            if (CheckColumnExsit(db, "call", key))
                                cv.put(key, obj.getString(key).replace("null", ""));
                        }

                        long insertID = db.insert("call", null, cv);
                        Log.d("mydbhelper", "" + insertID);

                        //update calld
                        DBSearch calld = new DBSearch();
                        calld.PutParameter("Call_ID", Call_ID);
                        if (calld.SearchForGet("SELECT * FROM web_calld WHERE Call_ID=@Call_ID") == DBSearch.Result.fund) {
                            for (int j = 0; j < calld.dataArray.length(); j++) {
                                JSONObject calldRow = calld.dataArray.getJSONObject(j);
                                keys = calldRow.keys();
                                // The same ContentValues object is reused for every detail row, so
                                // it is cleared first to keep keys from the header or from a
                                // previous row out of this insert.
                                cv.clear();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    if (CheckColumnExsit(db, "calld", key))
                                        cv.put(key, calldRow.getString(key).replace("null", ""));
                                }
                                db.insert("calld", null, cv);
                            }
                        }
                    }
                }
                if (cursor != null) cursor.close();
            }
        } catch (Exception ex) {
            Toast.makeText(context, R.string.callDwonloadError, Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Runs a LIMIT 0 query, which returns no rows but still exposes the table's column names, and
     * checks whether column is among them. Any failure, such as a missing table, gives false.
     * ReFreshCall and ReComponent call this once per JSON key per row, so each check costs one
     * query.
     */
    public boolean CheckColumnExsit(SQLiteDatabase db, String table, String column) {
        boolean result;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
            result = cursor.getColumnIndex(column) != -1;
        } catch (Exception e) {
            Log.d("mydbhelper", e.toString());
            return false;
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns an open cursor over the call rows for Call_ID, or null if the query throws. The
     * database is not closed here because the cursor still reads from it, so the caller owns the
     * cursor and must close it.
     */
    public Cursor GetCallInfo(String Call_ID) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery("select * from call where Call_ID=?", new String[]{String.valueOf(Call_ID)});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Same as GetCallInfo for the calld detail rows; the returned cursor is also left open for the
     * caller to close.
     */
    public Cursor GetCalldInfo(String Call_ID) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery("select * from calld where Call_ID=?", new String[]{String.valueOf(Call_ID)});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Sets isupload to 1 on the call header and on every detail row of Call_ID. An unknown Call_ID
     * updates no rows and raises no error.
     */
    public void MakeCallIsUpLoad(String Call_ID) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("isupload", 1);
            db.update("call", cv, "Call_ID=?", new String[]{String.valueOf(Call_ID)});
            db.update("calld", cv, "Call_ID=?", new String[]{String.valueOf(Call_ID)});
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Replaces the component table with the rows in JA, copying only keys that match component
     * columns and removing the text null from each value. As with the other refresh methods, the
     * delete runs first and there is no transaction, so a failure partway through leaves a partial
     * table.
     */
    public void ReComponent(JSONArray JA) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("component", null, null);
        try {
            for (int i = 0; i < JA.length(); i++) {
                JSONObject obj = JA.getJSONObject(i);
                Iterator<String> keys = obj.keys();
                ContentValues cv = new ContentValues();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (CheckColumnExsit(db, "component", key))
                        cv.put(key, obj.getString(key).replace("null", ""));
                }

                long insertID = db.insert("component", null, cv);
                Log.d("mydbhelper", "" + insertID);
            }
        } catch (Exception ex) {
            Toast.makeText(context, R.string.repairDwonloadError, Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * For each local call whose Call_CSID is not 6, reads Call_CSID from web_call for the same
     * Call_ID and copies the first returned value into the local row; calls that return no result
     * keep their current value. The remote lookups run while the local cursor is still open, and
     * an error stops the loop after the rows already updated.
     */
    public void UpdateCall_CSID() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getWritableDatabase();
            cursor = db.rawQuery("select * from call where Call_CSID != 6", null);
            while (cursor.moveToNext()) {
                String Call_ID = cursor.getString(cursor.getColumnIndex("Call_ID"));
                DBSearch dbSearch = new DBSearch();
                dbSearch.PutParameter("Call_ID", Call_ID);
                if (dbSearch.SearchForGet("select Call_CSID from web_call where Call_ID=@Call_ID") == DBSearch.Result.fund) {
                    ContentValues cv = new ContentValues();
                    cv.put("Call_CSID", dbSearch.dataArray.getJSONObject(0).getString("Call_CSID"));
                    db.update("call", cv, "Call_ID=?", new String[]{String.valueOf(Call_ID)});
                }
            }
        } catch (Exception ex) {
            Toast.makeText(context, R.string.csidDwonloadError, Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
    }

    /**
     * Deletes every row before inserting, so the table holds at most one ID at a time; if the
     * insert fails after the delete, the table is left empty.
     */
    public void InsertFireBaseID(String firebaseid) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete("firebaseid", null, null);
            ContentValues cv = new ContentValues();
            cv.put("firebase_id", firebaseid);
            db.insert("firebaseid", null, cv);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Returns the first stored ID, or "" when the table is empty or the query throws.
     */
    public String GetFireBaseID() {
        String result = "";
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            cursor = db.rawQuery("select firebase_id from firebaseid", null);
            if (cursor.moveToNext())
                result = cursor.getString(0);
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }

        return result;
    }

    /**
     * True only if at least one call row has this Call_ID; a query error is printed and gives
     * false.
     */
    public boolean HasCall_ID(String callid) {
        boolean hascall = false;
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("select Call_ID from call where Call_ID=?", new String[]{String.valueOf(callid)});
            if (cursor.moveToNext()) hascall = true;
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }

        return hascall;
    }

    /**
     * Adds one error row stamped with the current local time as a 14-digit yyyyMMddHHmmss string.
     * CheckErrorTableEXISTS runs first on its own handle so the table and all four columns exist
     * even if an earlier upgrade step failed. insertOrThrow reports failures as exceptions, which
     * are caught and printed here.
     */
    public void SaveErrorTxt(String call_id, String errortxt,String hide) {
        CheckErrorTableEXISTS();
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("Call_ID", call_id);
            cv.put("errortime", new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime()));
            cv.put("errortext", errortxt);
            cv.put("hide",hide);
            db.insertOrThrow("errortable", null, cv);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
        }
    }

    /**
     * Makes sure errortable exists with Call_ID, errortime, errortext and hide, whatever the
     * outcome of earlier migrations. A missing table is created with only _id, and each missing
     * column is then added as nullable. Any error is shown as a Toast with the exception text, and
     * the handle is closed in every case.
     */
    public void CheckErrorTableEXISTS(){
        SQLiteDatabase db=getWritableDatabase();
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE TABLE IF NOT EXISTS errortable(")
                    .append("_id INTEGER PRIMARY KEY AUTOINCREMENT ")
                    .append(");");
            db.execSQL(sql.toString());
            CheckColumnsEXISTS(db,"errortable","Call_ID","VARCHAR(20)");
            CheckColumnsEXISTS(db,"errortable","errortime","VARCHAR(20)");
            CheckColumnsEXISTS(db,"errortable","errortext","text");
            CheckColumnsEXISTS(db,"errortable","hide","text");
        }catch (Exception ex){
            Toast.makeText(context,ex.toString(),Toast.LENGTH_LONG).show();
        }finally {
            if(db!=null)
                db.close();
        }

    }

    /**
     * Adds columnName with the given SQL type and a NULL default when the LIMIT 0 query shows that
     * the column is missing. If that query itself throws, the ALTER is run anyway, and any
     * exception from it is thrown on to the caller, which is CheckErrorTableEXISTS when called
     * from this class.
     */
    public void CheckColumnsEXISTS(SQLiteDatabase db,String tableName ,String columnName,String type){
        Cursor cursor=null;
        try{
            cursor=db.rawQuery("SELECT * FROM "+tableName+" LIMIT 0",null);
            if(cursor!=null) {
                if(cursor.getColumnIndex(columnName)==-1)
                    db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + type +" default null");
            }
        }catch (Exception e){
            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + type +" default null");
        }finally {
            if(null != cursor && !cursor.isClosed())
                cursor.close();
        }

    }
}
