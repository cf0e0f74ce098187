/*
 * Holds global static state shared by every screen and offers helpers. The state covers server and
 * database settings, the signed-in user, the language switch read by Bean, product class lists and
 * the list of open activities. The helpers convert between Western yyyyMMdd dates and 7-digit
 * dates whose year is offset by 1911, build number format patterns, cut strings to a display
 * width, and hash passwords. All fields are plain mutable statics with no locking, so a value set
 * by one screen is seen by all of them.
 */
package com.example.apologize.excetek.Base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.widget.Toast;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class Common {

    public static boolean haveRepairFunction = false;

    public static String ip = "";
    public static String port = "";
    public static String db_name = "";
    public static String db_user = "";
    public static String db_pw = "";
    public static String cn = "http://203.0.113.10/Service.aspx?";

    public static boolean isLogIn = false;
    public static String user_id = "", user_no = "", user_name = "", Company_NO = "";
    public static String Employee_ViewAllTF = "0", Employee_ManagerCalendar = "0";
    public static String firebaseID="";
    public static String SMSBody="感謝您註冊成為示範APP會員\n超多折扣優惠任您拿\n您的簡訊認證碼為：";
    /**
     * False selects the English fields in Bean; it must be set before any Bean is built.
     */
    public static boolean UseChinese = false;

    public static double Vers = 3.2;
    public static List<HashMap<String, String>> PorductClass = new ArrayList<>();
    public static List<HashMap<String, String>> PorductSubClass = new ArrayList<>();
    public static String
            Repair_Mcp_Path = "http://203.0.113.20/webhost/app_knbase/sys_images/app_knbase/Repair/",
            Repair_Content_Path = "http://203.0.113.20/webhost/app_knbase/app_getdata.php?id=",
            Repair_Film_Path = "http://203.0.113.20/webhost/app_knbase/sys_files/app_knbase/Repair/",
            UpLoadPhoto_Path = "http://203.0.113.20/webhost/app_knbase/app_getimages.php",
            UpLoadVideo_Path = "http://203.0.113.20/webhost/app_knbase/app_getfilms.php",
            Repair_PhotoDownload_Path = "http://203.0.113.20/webhost/app_knbase/app_images/",
            Repair_FilmDownload_Path = "http://203.0.113.20/webhost/app_knbase/app_films/";
    public static Bitmap FixTreeShowIngPic = null;

    public static ArrayList<Activity> openingActivity = new ArrayList<>();    //全域ArrayList 紀錄開啟的Activity

    /**
     * Calendar.MONTH counts from zero, hence the +1, and month and day are padded to two digits,
     * for example month 5 becomes "05". Passing 1 gives the year minus 1911; any other value gives
     * the four-digit year.
     */
    public static String GetDate(int i) {
        Calendar Today = Calendar.getInstance();
        String day = "", month = "", year = "";
        month = (Today.get(Calendar.MONTH) + 1 < 10) ? "0" + (Today.get(Calendar.MONTH) + 1) : "" + (Today.get(Calendar.MONTH) + 1);
        day = (Today.get(Calendar.DATE) < 10) ? "0" + Today.get(Calendar.DATE) : "" + Today.get(Calendar.DATE);
        if (i == 1)
            year = "" + (Today.get(Calendar.YEAR) - 1911);
        else
            year = "" + Today.get(Calendar.YEAR);
        return year + month + day;
    }

    /**
     * For example, point 2 gives "###,###,##0.00" and point 0 gives "###,###,##0"; the dot is
     * added only before the first zero.
     */
    public static String GetFormatStr(int point) {
        String result = "###,###,##0";
        for (int i = 0; i < point; i++) {
            if (i == 0)
                result += ".";
            result += "0";
        }
        return result;
    }

    /**
     * An empty string stays empty and a 7-character string is returned unchanged; any other length
     * is read as yyyyMMdd, and its four-digit year has 1911 taken off. A string shorter than 6
     * characters, or one with non-digits in the year, throws.
     */
    public static String DateToTWD(String date) {
        if (date.length() == 0)
            return "";
        else if (date.length() != 7) {
            int year = Integer.parseInt(date.substring(0, 4)) - 1911;
            return year + date.substring(4, 6) + date.substring(6);
        }
        return date;
    }

    /**
     * Only a 7-character string is converted, by adding 1911 to its first three digits; every
     * other non-empty string is returned as is.
     */
    public static String DateToUSD(String date) {
        if (date.length() == 0)
            return "";
        else if (date.length() == 7) {
            int year = Integer.parseInt(date.substring(0, 3)) + 1911;
            return year + date.substring(3, 5) + date.substring(5);
        }

        return date;
    }

    /**
     * Seven-digit dates are first converted to yyyyMMdd; other lengths leave _date empty, so
     * parsing fails. Strict parsing also rejects impossible values such as month 13, and every
     * failure shows a toast and returns false.
     */
    public static boolean IsDatetime(String date, Context context) {
        try {
            String _date = "";
            if (date.length() == 7)
                _date = DateToUSD(date);
            else if (date.length() == 8)
                _date = date;
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
            f.setLenient(false);
            f.parse(_date);
        } catch (Exception e) {
            Toast.makeText(context, "日期格式錯誤", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Printable ASCII (0x20 to 0x7e) counts as width 1 and every other character as 2, and the
     * loop stops before the character that would pass Maxlength. For example, "ab" followed by a
     * Chinese character with Maxlength 3 gives widths 1, 2 and 4, so the result is "ab".
     */
    public static String GetUTF8(String source, int Maxlength) {
        String mResult = "";
        char[] chars = source.toCharArray();
        int nowLen = 0;
        for (char ch : chars) {
            if (ch >= 0x20 && ch <= 0x7e)
                nowLen++;
            else
                nowLen += 2;
            if (nowLen > Maxlength)
                break;
            mResult += ch;
        }
        return mResult;
    }

    /**
     * Each password character found in the first table is replaced by the character at the same
     * position in the second; characters not in the first table are dropped, and the mapped string
     * is then hashed with md5.
     */
    public static String Turnencode(String password) {
        String TURNCODES = "UuVvWwXxYyZzGgHhIiJjKkLlMmNnOoPpQqRrSsTt_AaBb012345CcDdEeFf6789";
        String TURNCODEE = "_0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String mResult = "";
        for (char S : password.toCharArray()) {
            int index = TURNCODES.indexOf(S);
            if (index == -1) continue;
            char mE = TURNCODEE.toCharArray()[index];
            mResult += mE;
        }
        return md5(mResult);
    }

    /**
     * The password as kept on the phone for offline sign-in: a new random salt, or the one of saved
     * ("salt:key"), and the PBKDF2 key of the password with it, both in Base64.
     */
    public static String HashPassword(String password, String saved) {
        try {
            byte[] salt = new byte[16];
            // Reusing the salt of the saved value makes the same password produce the same
            // "salt:key" string, so a login can compare the two directly; a saved value without a
            // colon gets a fresh 16-byte random salt.
            if (saved.contains(":")) salt = Base64.decode(saved.split(":")[0], Base64.NO_WRAP);
            else new SecureRandom().nextBytes(salt);
            // 10000 iterations and a 256-bit length give a 32-byte key; the 16-byte salt encodes
            // to 24 Base64 characters.
            byte[] key = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new javax.crypto.spec.PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns an empty string instead of throwing.
            return "";
        }
    }

    public static String md5(String input) {
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(input.getBytes());
            // Signum 1 keeps the number non-negative, but toString(16) drops leading zeros, which
            // the loop below restores to 32 hex digits.
            result = new BigInteger(1, hash).toString(16);
            while (result.length() < 32) { //40 for SHA-1
                result = "0" + result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the digest cannot be made, the result is the empty string it started as.
        return result; // return empty if failing.
    }
}
