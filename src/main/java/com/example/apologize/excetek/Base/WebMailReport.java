/*
 * Builds a plain-text service report for the call id given in the "Call_ID" extra and shows it. It
 * reads the call's first row with MyDBHelper.GetCallInfo and its part rows with GetCalldInfo.
 * GetReport also sets Call_CustomerEmail, and the send button uses that address. So GetReport must
 * run before a send, and onCreate runs it at once. The mail body is whatever tvReport shows when
 * the button is pressed. When no call row is found, the report and the address both stay empty.
 */
package com.example.apologize.excetek.Base;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.apologize.excetek.R;

/**
 * The call's service report, read from SQLite, shown on screen and handed to the phone's mail app
 * addressed to the customer's e-mail.
 */
public class WebMailReport extends BaseActivity {
    ImageView btnBack;
    TextView tvReport;
    Button btnSend;
    String Call_ID = "";
    String Call_CustomerEmail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webmailreport);
        Call_ID = getIntent().getStringExtra("Call_ID");
        // getStringExtra gives null when the extra is absent. The "" here keeps "null" out of the
        // header and the mail subject.
        if (Call_ID == null) Call_ID = "";
        findViews();
        // tvReport is only found in findViews, so that call has to come first.
        tvReport.setText(GetReport());
    }

    void findViews() {
        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tvReport = (TextView) findViewById(R.id.tvReport);
        btnSend = (Button) findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // SENDTO with a mailto URI offers only mail apps. An empty address still opens
                    // a mail with no recipient. When no app can take it, startActivity throws, and
                    // the toast shows the error.
                    Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Call_CustomerEmail));
                    it.putExtra(Intent.EXTRA_SUBJECT, "Service report " + Call_ID);
                    it.putExtra(Intent.EXTRA_TEXT, tvReport.getText().toString());
                    startActivity(it);
                } catch (Exception ex) {
                    ToastError(ex.toString());
                }
            }
        });
    }

    // The column's text, "" when it is missing or null; "<br />" breaks become new lines.
    String Get(Cursor cursor, String column) {
        int i = cursor.getColumnIndex(column);
        // getColumnIndex gives -1 for an unknown column, so a misspelt or missing column prints as
        // blank instead of throwing.
        String s = i < 0 ? null : cursor.getString(i);
        return s == null ? "" : s.replace("<br />", "\n").trim();
    }

    String GetReport() {
        StringBuilder sb = new StringBuilder();
        MyDBHelper myDBHelper = new MyDBHelper(this);
        Cursor cursor = myDBHelper.GetCallInfo(Call_ID);
        try {
            // Only the first matching row is used. With no row, nothing is appended and the report
            // stays empty.
            if (cursor != null && cursor.moveToNext()) {
                Call_CustomerEmail = Get(cursor, "Call_CustomerEmail");
                sb.append("Service report ").append(Call_ID).append("\n\n")
                        .append("Customer: ").append(Get(cursor, "Call_CustomerName1")).append("\n")
                        .append("Contact: ").append(Get(cursor, "Call_CustomerPerson")).append("\n")
                        .append("Tel: ").append(Get(cursor, "Call_CustomerTel")).append("\n")
                        .append("Address: ").append(Get(cursor, "Call_CustomerAddress")).append("\n\n")
                        .append("Machine: ").append(Get(cursor, "Call_ASSName")).append("\n")
                        .append("Machine no.: ").append(Get(cursor, "Call_ASSNO")).append("\n")
                        .append("Service time: ").append(Get(cursor, "Call_ServiceTimeS")).append(" ~ ").append(Get(cursor, "Call_ServiceTimeE")).append("\n\n")
                        .append("Content: ").append(Get(cursor, "Call_Content")).append("\n")
                        .append("Repair code: ").append(Get(cursor, "Call_RepairName")).append("\n")
                        .append("Solution: ").append(Get(cursor, "Call_Solution")).append("\n\n")
                        .append("Parts:\n");
                // Each part amount is rounded to a whole number before it is added. For example,
                // "70.05" and "29.5" add 70 + 30 = 100. A blank or non-numeric amount adds 0
                // because FormatToDouble returns 0 for it.
                double ComponentMny = 0;
                Cursor calld = myDBHelper.GetCalldInfo(Call_ID);
                if (calld != null) {
                    while (calld.moveToNext()) {
                        ComponentMny += FormatToDouble(Get(calld, "Calld_ComponentMny"), "###0");
                        sb.append(Get(calld, "Calld_ComponentNO")).append(" ").append(Get(calld, "Calld_ComponentName"))
                                .append(" x ").append(Get(calld, "Calld_ComponentQuantity"))
                                .append(" @ ").append(Get(calld, "Calld_ComponentPrice"))
                                .append(" = ").append(Get(calld, "Calld_ComponentMny")).append("\n");
                    }
                    calld.close();
                }
                // Only the parts total is computed here. Every other money line is the stored
                // text, copied unchanged.
                sb.append("\n")
                        .append("Parts total: ").append(FormatToString(ComponentMny, "###0")).append("\n")
                        .append("Working hours: ").append(Get(cursor, "Call_WorkingHours")).append("\n")
                        .append("Freight: ").append(Get(cursor, "Call_Freight")).append("\n")
                        .append("Service fee: ").append(Get(cursor, "Call_ServiceFee")).append("\n")
                        .append("Discount: ").append(Get(cursor, "Call_Discount")).append("\n")
                        .append("Subtotal: ").append(Get(cursor, "Call_Subtotal")).append("\n")
                        .append("Tax: ").append(Get(cursor, "Call_Tax")).append("%\n")
                        .append("Total: ").append(Get(cursor, "Call_Total")).append(" ").append(Get(cursor, "Call_Currency")).append("\n");
            }
        } catch (Exception ex) {
            // An exception part way through keeps the text built so far, and that partial report
            // is still returned.
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return sb.toString();
    }
}
