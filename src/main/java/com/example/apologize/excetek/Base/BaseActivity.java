package com.example.apologize.excetek.Base;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.example.apologize.excetek.R;

import java.io.ByteArrayOutputStream;

/**
 * Base of the app's screens: while alive it is listed in Common.openingActivity, and it holds the
 * shared toast, dialog, dialer, map and number-format helpers.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added here and removed in onDestroy, so the list holds only screens that have not been
        // destroyed.
        Common.openingActivity.add(this);
    }

    @Override
    protected void onDestroy() {
        Common.openingActivity.remove(this);
        super.onDestroy();
    }

    // Callers may be on a worker thread, so the toast is always shown on the UI thread.
    public void ToastError(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Unlike ToastError this is not posted to the UI thread, so call it from there. The button has
     * no listener and only closes the dialog.
     */
    public void DialogeError(String title, String message) {
        new AlertDialog.Builder(this).setIcon(R.drawable.error).setTitle(title).setMessage(message)
                .setPositiveButton(getString(R.string.confirm), null).show();
    }

    public void DialogeSuccess(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(getString(R.string.confirm), null).show();
    }

    /**
     * ACTION_DIAL only fills in the dialer, so no call permission is needed. With no app to handle
     * it, the exception is only logged.
     */
    public void CallPhone(String tel) {
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The address is URI-encoded so spaces, commas and '&' stay inside the q parameter. The
     * geo:0,0 point makes the map app search for the text.
     */
    public void Map(String address) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The value rounded by SelfFormat(pattern) (half up) and read back, e.g. 70.05 with "###0"
     * gives 70. A value that is no number gives 0.
     */
    public double FormatToDouble(Object value, String pattern) {
        try {
            // A Number is taken as is and anything else is parsed from its trimmed text. A null
            // value ends in the catch and gives 0.
            double d = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
            SelfFormat format = new SelfFormat(pattern);
            return format.parse(format.format(d)).doubleValue();
        } catch (Exception ex) {
            return 0;
        }
    }

    public String FormatToString(double value, String pattern) {
        return new SelfFormat(pattern).format(value);
    }

    /**
     * The bitmap's JPEG bytes (quality 100) as hex digits, two per byte, high digit first.
     */
    public char[] bitmapToHex(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        byte[] bytes = bos.toByteArray();
        char[] digits = "0123456789ABCDEF".toCharArray();
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift sign-extends a negative byte, so the mask keeps just the high digit: 0xA5
            // gives 'A', then '5'.
            hex[i * 2] = digits[(bytes[i] >> 4) & 0x0F];
            hex[i * 2 + 1] = digits[bytes[i] & 0x0F];
        }
        return hex;
    }
}
