/*
 * Shows one service call from the local SQLite store so it can be viewed and edited, keeps its fee
 * totals current, saves it back and uploads it to the server. onCreate loads the call row and its
 * part rows through MyDBHelper into the views, RepairCodeData and ComponentData. It then settles
 * the price column in UsingCurrency and recomputes the totals with SumMny. Part edits go through
 * ComponentEdit by way of the static EditComponentRow and come back in onActivityResult.
 * SaveMether writes the screen to the call and calld tables, and UploadToServer sends those saved
 * rows rather than the views through DBSearch, so a save has to come before an upload. A call
 * whose Call_CSID is "6" is shown read-only.
 */
package com.example.apologize.excetek;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.example.apologize.excetek.Base.BaseActivity;
import com.example.apologize.excetek.Base.CallHistory;
import com.example.apologize.excetek.Base.DBSearch;
import com.example.apologize.excetek.Base.DetailSupport;
import com.example.apologize.excetek.Base.ErrorMessage;
import com.example.apologize.excetek.Base.MyDBHelper;
import com.example.apologize.excetek.Base.TakePhoto;
import com.example.apologize.excetek.Base.TakeVideo;
import com.example.apologize.excetek.Base.WebMailReport;
import com.example.apologize.excetek.Base.CallPhoto;
import com.example.apologize.excetek.Media.CallVideoInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * ToastError, FormatToDouble, FormatToString, CallPhone, Map and bitmapToHex are not defined here
 * and come from BaseActivity or its ancestors.
 */
public class CallInfo extends BaseActivity {

    /**
     * Read-only call and customer details filled by getData. tvCall_ID is not taken from the
     * layout; onCreate creates it only to hold the call id, which every query, save and upload
     * reads back and trims.
     */
    TextView tvCall_CustomerName1, tvCall_CustomerTel, tvCall_CustomerPerson, tvCall_CustomerMobile, tvCall_CustomerAddress, tvCall_ASSName, tvCall_ASSNO, tvCall_Warranty,
            tvCall_Content, tvCall_ID;
    /**
     * Editable fields saved by SaveMether. SumMny writes ComponentMny, Subtotal and Total from the
     * others, and edits to WorkingHours, Freight, ServiceFee and Discount rerun it through
     * mnyWatcher.
     */
    EditText edCall_Solution, edCall_ComponentMny, edCall_WorkingHours, edCall_Freight, edCall_ServiceFee, edCall_Discount, edCall_Subtotal, edCall_Total,
            edCall_InvoiceTitle, edCall_Note, edASS_SWVersion;
    /**
     * Spinner positions are linked to stored values by offsets. getData maps a stored
     * Responsibility of n to position n-1 and a stored Tax of n to position n-5. Currency is
     * matched by item text against R.array.Currency.
     */
    Spinner spCall_Responsibility, spCall_Tax, spCall_Currency;
    Button btnAddCode, btnAddComponent, btnLessComponent, btnDelComponent, btnSave, btnUpLoad;
    /**
     * ck1 to ck4 stand for four service-type strings and ckA to ckD for four repair-completion
     * strings. getData and SaveMether use the same escaped strings, so the two lists must stay in
     * step.
     */
    CheckBox ck1, ck2, ck3, ck4, ckA, ckB, ckC, ckD;


    /**
     * Created after getData has filled ComponentData. Create is called again after every change to
     * that list to redraw tablelayout1, and currentRowIndex is read from it as the picked row.
     */
    DetailSupport detailSupport;
    /**
     * One map per part row, keyed by the escaped part columns. detailSupport receives this same
     * list to draw it. SumMny, ReSetPrice and SaveMether all read it, and SaveMether turns each
     * entry into one calld row.
     */
    List<HashMap<String, String>> ComponentData = new ArrayList<>();
    TableLayout tableLayout, tablelayout1;
    /**
     * Shared by the currency lookup, the save and the upload. Each of them shows a new progress
     * dialog here and dismisses it from a task posted to myHandler.
     */
    ProgressDialog dialog = null;
    /**
     * Built during field initialisation on the UI thread, so the tasks posted to it from worker
     * threads run on the UI thread, where touching views is allowed.
     */
    Handler myHandler = new Handler();
    /**
     * Replaced with a new builder at the start of SaveMether and UploadToServer. Failure tags are
     * appended while those run, and the toast then shows what was collected.
     */
    StringBuilder error_sb;
    boolean hasSave = false;
    List<ImageView> Call_RepairCodeDeleteBtn = new ArrayList<>();
    /**
     * Set from the loaded call row. The currency lookup in getCurrencyID passes it as the
     * Customer_NO parameter.
     */
    String Call_CustomerNO = "";
    /**
     * Becomes true only when the stored Call_Currency exactly matches an item of R.array.Currency.
     * getCurrencyID then takes the price column from the spinner instead of asking the server.
     */
    boolean IsGetCurrencyID = false;
    /**
     * Name of the component table column that unit prices are read from. ReSetPrice uses it, and
     * it is passed to ComponentEdit.
     */
    String UsingCurrency = "";
    /**
     * Lets the currency spinner ignore its first selection event, so the prices loaded with the
     * call are not recomputed on opening.
     */
    boolean firstIn = true;
    /**
     * Holds the repair codes shown in tableLayout, one map with Call_RepairCode and
     * Call_RepairName per row and no code twice. SaveMether joins the codes and the names into two
     * comma lists from it.
     */
    List<HashMap<String, String>> RepairCodeData=new ArrayList<>();
    /**
     * Static so ComponentEdit, started with request code 22, can reach the row being added or
     * modified. It is set before that start and set back to null when the result arrives.
     */
    public static HashMap<String, String> EditComponentRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the views must exist before getData fills them, getData must run
        // before getCurrencyID, which needs IsGetCurrencyID and Call_CustomerNO, and the read-only
        // check runs last so it can disable the repair-code delete buttons getData created.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_callinfo);
        ComponentData.clear();
        findViews();

        // The call id comes only from the intent extra Call_ID. The toolbar title and every
        // database key use it.
        String id = getIntent().getStringExtra("Call_ID");
        tvCall_ID=new TextView(CallInfo.this);
        tvCall_ID.setText(id);
        IsGetCurrencyID = false;
        // Loads the call fields and part rows. The money watchers are attached only afterwards, so
        // filling the fields here does not run SumMny once per field.
        getData();
        getCurrencyID();
        // Recomputes Subtotal and Total from the loaded parts and fees, overwriting the stored
        // Call_Subtotal and Call_Total shown by getData.
        SumMny();

        // Any change in these four fee fields recomputes the totals straight away.
        edCall_WorkingHours.addTextChangedListener(mnyWatcher);
        edCall_Freight.addTextChangedListener(mnyWatcher);
        edCall_ServiceFee.addTextChangedListener(mnyWatcher);
        edCall_Discount.addTextChangedListener(mnyWatcher);

        spCall_Tax.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A different tax item changes only the tax amount, so recomputing the totals is
                // enough.
                SumMny();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spCall_Currency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // After the first event, a currency change reprices every part row from the
                // component table in the new column and then recomputes the totals.
                if (!firstIn) {
                    ReSetPrice();
                    SumMny();
                } else {
                    firstIn = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The header strings and the data keys are paired by position, seven of each. Each data
        // key is an item map key with a _str or _num suffix added.
        detailSupport = new DetailSupport(CallInfo.this, tablelayout1, ComponentData, new String[]{getString(R.string.No), getString(R.string.PartsNo), getString(R.string.PartsName), getString(R.string.Specificationoneline), getString(R.string.Qty), getString(R.string.UnitPrice), getString(R.string.Price)}, new String[]{"\u5e8f\u865f_str", "\u96f6\u4ef6\u7de8\u865f_str", "\u96f6\u4ef6\u540d\u7a31_str", "\u54c1\u540d\u898f\u683c_str", "\u6578\u91cf_num", "\u55ae\u50f9_num", "\u91d1\u984d_num"});
        detailSupport.Create();

        // Runs after detailSupport.Create and getData, so every repair-code delete button already
        // sits in Call_RepairCodeDeleteBtn and can be disabled.
        signDoneCantEdit();
        callDoneCantModify();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(id);
        toolbar.inflateMenu(R.menu.menu_main);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btnback);

        // The navigation icon only closes the screen; onStop still saves the entries on the way
        // out.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        toolbar.setOnMenuItemClickListener(menuItemClickListener);

    }

    void findViews() {
        tvCall_CustomerName1 = (TextView) findViewById(R.id.tvCall_CustomerName1);
        tvCall_CustomerTel = (TextView) findViewById(R.id.tvCall_CustomerTel);
        tvCall_CustomerPerson = (TextView) findViewById(R.id.tvCall_CustomerPerson);
        tvCall_CustomerMobile = (TextView) findViewById(R.id.tvCall_CustomerMobile);
        tvCall_CustomerAddress = (TextView) findViewById(R.id.tvCall_CustomerAddress);
        tvCall_ASSName = (TextView) findViewById(R.id.tvCall_ASSName);
        tvCall_ASSNO = (TextView) findViewById(R.id.tvCall_ASSNO);
        tvCall_Warranty = (TextView) findViewById(R.id.tvCall_Warranty);
        tvCall_Content = (TextView) findViewById(R.id.tvCall_Content);

        tableLayout = (TableLayout) findViewById(R.id.tablelayout);
        // Stretching all columns lets the code, name and delete-icon cells share the row width.
        tableLayout.setStretchAllColumns(true);
        tablelayout1 = (TableLayout) findViewById(R.id.tablelayout1);
        tablelayout1.setStretchAllColumns(true);

        edCall_Solution = (EditText) findViewById(R.id.edCall_Solution);
        edCall_ComponentMny = (EditText) findViewById(R.id.edCall_ComponentMny);
        edCall_WorkingHours = (EditText) findViewById(R.id.edCall_WorkingHours);
        edCall_Freight = (EditText) findViewById(R.id.edCall_Freight);
        edCall_ServiceFee = (EditText) findViewById(R.id.edCall_ServiceFee);
        edCall_Discount = (EditText) findViewById(R.id.edCall_Discount);
        edCall_Subtotal = (EditText) findViewById(R.id.edCall_Subtotal);
        edCall_Total = (EditText) findViewById(R.id.edCall_Total);
        edCall_InvoiceTitle = (EditText) findViewById(R.id.edCall_InvoiceTitle);
        edCall_Note = (EditText) findViewById(R.id.edCall_Note);
        edASS_SWVersion = (EditText) findViewById(R.id.edASS_SWVersion);

        spCall_Responsibility = (Spinner) findViewById(R.id.spCall_Responsibility);
        spCall_Tax = (Spinner) findViewById(R.id.spCall_Tax);
        spCall_Currency = (Spinner) findViewById(R.id.spCall_Currency);
        btnAddCode = (Button) findViewById(R.id.btnAddCode);
        // Starts Porduct with the product name; its result comes back under request code 11 with a
        // code and a name to add.
        btnAddCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(CallInfo.this, Porduct.class);
                it.putExtra("Product_Name", tvCall_ASSName.getText().toString());
                startActivityForResult(it, 11);
            }
        });
        btnAddComponent = (Button) findViewById(R.id.btnAddComponent);
        btnAddComponent.setOnClickListener(btnAddComponentClick);
        btnLessComponent = (Button) findViewById(R.id.btnLessComponent);
        btnLessComponent.setOnClickListener(btnLessComponentClick);
        btnDelComponent = (Button) findViewById(R.id.btnDelComponent);
        btnDelComponent.setOnClickListener(btnDelComponentClick);
        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(btnSaveClick);
        btnUpLoad = (Button) findViewById(R.id.btnUpLoad);
        btnUpLoad.setOnClickListener(btnUpLoadClick);

        ck1 = (CheckBox) findViewById(R.id.ck1);
        ck2 = (CheckBox) findViewById(R.id.ck2);
        ck3 = (CheckBox) findViewById(R.id.ck3);
        ck4 = (CheckBox) findViewById(R.id.ck4);
        ckA = (CheckBox) findViewById(R.id.ckA);
        ckB = (CheckBox) findViewById(R.id.ckB);
        ckC = (CheckBox) findViewById(R.id.ckC);
        ckD = (CheckBox) findViewById(R.id.ckD);

    }

    void getData() {
        // GetCallInfo returns the call row for this id. Only the first row is read; if there is
        // none, the views keep their layout defaults.
        Cursor cursor = new MyDBHelper(CallInfo.this).GetCallInfo(tvCall_ID.getText().toString().trim());
        if (cursor != null) {
            if (cursor.moveToNext()) {
                Call_CustomerNO = cursor.getString(cursor.getColumnIndex("Call_CustomerNO"));
                tvCall_CustomerName1.setText(cursor.getString(cursor.getColumnIndex("Call_CustomerName1")));
                tvCall_CustomerTel.setText(cursor.getString(cursor.getColumnIndex("Call_CustomerTel")));
                // The contact person is shown in parentheses, so an empty name shows as "()".
                tvCall_CustomerPerson.setText("(" + cursor.getString(cursor.getColumnIndex("Call_CustomerPerson")) + ")");
                tvCall_CustomerMobile.setText(cursor.getString(cursor.getColumnIndex("Call_CustomerMobile")));
                tvCall_CustomerAddress.setText(cursor.getString(cursor.getColumnIndex("Call_CustomerAddress")));
                tvCall_ASSName.setText(cursor.getString(cursor.getColumnIndex("Call_ASSName")));
                tvCall_ASSNO.setText(cursor.getString(cursor.getColumnIndex("Call_ASSNO")));
                tvCall_Warranty.setText(cursor.getString(cursor.getColumnIndex("Call_Warranty")));
                // "<br />" markers from stored text are removed for display. SaveMether writes the
                // field back without them.
                tvCall_Content.setText(cursor.getString(cursor.getColumnIndex("Call_Content")).replace("<br />", ""));
                edCall_Solution.setText(cursor.getString(cursor.getColumnIndex("Call_Solution")).replace("<br />", ""));
                edCall_WorkingHours.setText(cursor.getString(cursor.getColumnIndex("Call_WorkingHours")));
                edCall_Freight.setText(cursor.getString(cursor.getColumnIndex("Call_Freight")));
                edCall_ServiceFee.setText(cursor.getString(cursor.getColumnIndex("Call_ServiceFee")));
                edCall_Discount.setText(cursor.getString(cursor.getColumnIndex("Call_Discount")));
                edCall_Subtotal.setText(cursor.getString(cursor.getColumnIndex("Call_Subtotal")));
                edCall_Total.setText(cursor.getString(cursor.getColumnIndex("Call_Total")));
                edCall_InvoiceTitle.setText(cursor.getString(cursor.getColumnIndex("Call_InvoiceTitle")));
                edCall_Note.setText(cursor.getString(cursor.getColumnIndex("Call_Note")));
                edASS_SWVersion.setText(cursor.getString(cursor.getColumnIndex("ASS_SWVersion")));

                // A blank invoice title falls back to the customer name, and that value is saved
                // with the rest.
                if (edCall_InvoiceTitle.getText().toString().trim().length() == 0) {
                    edCall_InvoiceTitle.setText(tvCall_CustomerName1.getText());
                }

                // Codes and names are stored as two comma lists and paired by position. For
                // example, "A1,B2" with "Noise,Leak" gives two rows, A1/Noise and B2/Leak. A blank
                // first code skips every entry, so an empty stored column adds no rows.
                String[] Call_RepairCode = cursor.getString(cursor.getColumnIndex("Call_RepairCode")).split(",");
                String[] Call_RepairName = cursor.getString(cursor.getColumnIndex("Call_RepairName")).split(",");
                for (int i = 0; i < Call_RepairCode.length; i++) {
                    if(Call_RepairCode[0].trim().length()==0)
                        continue;
                    AddCall_RepairCodeToList(Call_RepairCode[i], Call_RepairName[i]);
                }
                try {
                    // A stored value of "1" selects position 0. A non-numeric or missing value
                    // throws, and the empty catch leaves the spinner at its default.
                    String index = cursor.getString(cursor.getColumnIndex("Call_Responsibility"));
                    spCall_Responsibility.setSelection(Integer.parseInt(index) - 1);
                } catch (Exception ex) {
                }
                try {
                    String index = cursor.getString(cursor.getColumnIndex("Call_Tax"));
                    // The stored tax is moved down by 5, so "5" selects position 0 and "10"
                    // selects position 5. Bad values leave the default selection.
                    spCall_Tax.setSelection(Integer.parseInt(index) - 5);
                } catch (Exception ex) {
                }
                String[] items = getResources().getStringArray(R.array.Currency);
                String Obj_Currency = cursor.getString(cursor.getColumnIndex("Call_Currency"));
                // Only an exact text match selects the item and marks the currency as found.
                // Otherwise getCurrencyID asks the server for the customer's company currency.
                for (int i = 0; i < items.length; i++)
                    if (items[i].equals(Obj_Currency)) {
                        spCall_Currency.setSelection(i);
                        IsGetCurrencyID = true;
                        break;
                    }

                String[] Call_ServiceType = cursor.getString(cursor.getColumnIndex("Call_ServiceType")).split(",");
                for (String serviceType :
                        Call_ServiceType) {
                    // Each comma item of Call_ServiceType checks at most one box; items matching
                    // none of the four strings are ignored.
                    if (serviceType.equals("\u6545\u969c\u7dad\u4fee"))
                        ck1.setChecked(true);
                    else if (serviceType.equals("\u4fdd\u990a\u670d\u52d9"))
                        ck2.setChecked(true);
                    else if (serviceType.equals("\u61c9\u7528\u6280\u8853\u670d\u52d9"))
                        ck3.setChecked(true);
                    else if (serviceType.equals("\u5b89\u6a5f\u548c\u6559\u80b2\u8a13\u7df4"))
                        ck4.setChecked(true);
                }

                String[] Call_RepairCompletion = cursor.getString(cursor.getColumnIndex("Call_RepairCompletion")).split(",");
                for (String repairCompletion :
                        Call_RepairCompletion) {
                    // Call_RepairCompletion is decoded the same way into ckA to ckD.
                    if (repairCompletion.equals("\u4e00\u6b21\u7dad\u4fee"))
                        ckA.setChecked(true);
                    else if (repairCompletion.equals("\u4e00\u6b21\u5b8c\u6210"))
                        ckB.setChecked(true);
                    else if (repairCompletion.equals("\u4e8c\u6b21\u7dad\u4fee"))
                        ckC.setChecked(true);
                    else if (repairCompletion.equals("\u4e8c\u6b21\u5b8c\u6210"))
                        ckD.setChecked(true);

                }
            }
            cursor.close();
        }

        // Reads every calld row of this call into ComponentData, mapping each Calld_ column onto
        // the escaped key that DetailSupport and SumMny use. The row number is stored as "0" at
        // load.
        cursor = new MyDBHelper(CallInfo.this).GetCalldInfo(tvCall_ID.getText().toString().trim());
        if (cursor != null) {
            while (cursor.moveToNext()) {
                HashMap<String, String> item = new HashMap<>();
                item.put("\u5e8f\u865f", "0");
                item.put("\u96f6\u4ef6\u7de8\u865f", cursor.getString(cursor.getColumnIndex("Calld_ComponentNO")));
                item.put("\u96f6\u4ef6\u540d\u7a31", cursor.getString(cursor.getColumnIndex("Calld_ComponentName")));
                item.put("\u54c1\u540d\u898f\u683c", cursor.getString(cursor.getColumnIndex("Calld_ComponentIntro")));
                item.put("\u6578\u91cf", cursor.getString(cursor.getColumnIndex("Calld_ComponentQuantity")));
                item.put("\u55ae\u50f9", cursor.getString(cursor.getColumnIndex("Calld_ComponentPrice")));
                item.put("\u91d1\u984d", cursor.getString(cursor.getColumnIndex("Calld_ComponentMny")));
                ComponentData.add(item);
            }
            cursor.close();
        }
    }

    void getCurrencyID() {
        // When the stored currency was found, the column follows the selected item. The three
        // matched items pick their USD, EUR or CNY column, and any other item picks
        // Component_Price.
        if (IsGetCurrencyID) {
            switch (spCall_Currency.getSelectedItem().toString()) {
                case "\u7f8e\u91d1":
                    UsingCurrency = "Component_PriceUSD";
                    break;
                case "\u6b50\u5143":
                    UsingCurrency = "Component_PriceEUR";
                    break;
                case "\u4eba\u6c11\u5e63":
                    UsingCurrency = "Component_PriceCNY";
                    break;
                default:
                    UsingCurrency = "Component_Price";
                    break;
            }
        } else {
            // Otherwise the company currency of the customer is looked up on a worker thread while
            // a progress dialog blocks the screen.
            dialog = new ProgressDialog(CallInfo.this);
            dialog = ProgressDialog.show(CallInfo.this, getString(R.string.loading), getString(R.string.wait));
            new Thread(new Runnable() {
                // Starts as "1", so a failed lookup or a missing field keeps Component_Price and
                // selects position 0.
                String id = "1";

                @Override
                public void run() {
                    UsingCurrency = "Component_Price";
                    DBSearch dbSearch = new DBSearch();
                    dbSearch.PutParameter("Customer_NO", Call_CustomerNO);
                    String sql = "select Company_CurrencyID from web_company WHERE Company_NO =(SELECT Company_NO FROM web_customer WHERE Customer_NO=@Customer_NO)";
                    // Only a fund result is read, and only its first record. Ids 1 to 4 map to
                    // Component_Price, CNY, EUR and USD, and any other id keeps Component_Price.
                    if (dbSearch.SearchForGet(sql) == DBSearch.Result.fund) {
                        try {
                            id = dbSearch.dataArray.getJSONObject(0).getString("Company_CurrencyID");
                            if (id.equals("1")) {
                                UsingCurrency = "Component_Price";
                            } else if (id.equals("2")) {
                                UsingCurrency = "Component_PriceCNY";
                            } else if (id.equals("3")) {
                                UsingCurrency = "Component_PriceEUR";
                            } else if (id.equals("4")) {
                                UsingCurrency = "Component_PriceUSD";
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Back on the UI thread, ids 1 to 4 select spinner positions 0 to 3. An
                    // unknown id leaves the selection as it is, while UsingCurrency has already
                    // been set to Component_Price.
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            if (id.equals("1")) {
                                spCall_Currency.setSelection(0);
                            } else if (id.equals("2")) {
                                spCall_Currency.setSelection(1);
                            } else if (id.equals("3")) {
                                spCall_Currency.setSelection(2);
                            } else if (id.equals("4")) {
                                spCall_Currency.setSelection(3);
                            }
                        }
                    });

                }
            }).start();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The signature screen is started with 33, and its result needs no handling here, whatever
        // the result code.
        if (requestCode == 33) {

        } else if (resultCode == RESULT_OK) {
            if (requestCode == 11) {
                // A repair code picked in Porduct is added unless the same code is already listed.
                String repairCode = data.getStringExtra("Call_RepairCode");
                String repairName = data.getStringExtra("Call_RepairName");
                AddCall_RepairCodeToList(repairCode, repairName);
            } else if (requestCode == 22) {
                // Append adds the prepared row to the list. For Modify, EditComponentRow refers to
                // the list's own map, so nothing is added and any change made through it is
                // already in ComponentData.
                if (data.getStringExtra("EditType").equals(ComponentEdit.EditType.Append.toString()))
                    ComponentData.add(EditComponentRow);
                // Cleared so a later request starts from a fresh row. The table is then redrawn
                // and the totals are recomputed with the returned values.
                EditComponentRow = null;
                detailSupport.Create();
                SumMny();
            }
        }
    }

    void AddCall_RepairCodeToList(String Call_RepairCode, String Call_RepairName) {

        // Duplicates are matched on the code alone; a second entry with the same code but another
        // name is dropped.
        for (HashMap<String, String> map :
                RepairCodeData) {
            if(map.get("Call_RepairCode").equals(Call_RepairCode))
                return;
        }

        HashMap<String,String>hashMap =new HashMap<>();
        hashMap.put("Call_RepairCode",Call_RepairCode);
        hashMap.put("Call_RepairName",Call_RepairName);
        RepairCodeData.add(hashMap);

        TableRow tr = new TableRow(CallInfo.this);
        TextView tv1 = new TextView(CallInfo.this);
        tv1.setText(Call_RepairCode);
        // The row tag holds the code, so the delete icon can find its RepairCodeData entry from
        // the row it sits in.
        tr.setTag(Call_RepairCode);
        tr.addView(tv1);
        TextView tv2 = new TextView(CallInfo.this);
        tv2.setText(Call_RepairName);
        tr.addView(tv2);
        ImageView Call_RepairCodeDeleteBtn_tmp = new ImageView(CallInfo.this);
        Call_RepairCodeDeleteBtn_tmp.setImageResource(R.drawable.btnclear);
        Call_RepairCodeDeleteBtn_tmp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the first data entry with this row's code and then the row itself. The
                // icon stays in Call_RepairCodeDeleteBtn.
                TableRow tr = (TableRow) view.getParent();
                for (HashMap<String, String> item :
                        RepairCodeData) {
                    if(item.get("Call_RepairCode").equals(tr.getTag().toString())){
                        RepairCodeData.remove(item);
                        break;
                    }
                }
                tableLayout.removeView(tr);
            }
        });
        // Collected so callDoneCantModify can disable every delete icon of a finished call.
        Call_RepairCodeDeleteBtn.add(Call_RepairCodeDeleteBtn_tmp);
        tr.addView(Call_RepairCodeDeleteBtn_tmp);
        tableLayout.addView(tr);
    }

    void SumMny() {
        // Part amounts are summed as whole numbers; a blank or non-integer amount counts as 0
        // through StringToNumber.
        int ComponentMny=0;
        for (HashMap<String, String> map:
                ComponentData) {
            ComponentMny+=StringToNumber(map.get("\u91d1\u984d"));
        }
        edCall_ComponentMny.setText(""+ComponentMny);
        
        // An empty fee field is filled with "0". That setText fires mnyWatcher and so runs SumMny
        // once more from inside this call, and the nested run finds the field filled and goes on
        // normally.
        if (edCall_WorkingHours.getText().toString().trim().length() == 0)
            edCall_WorkingHours.setText("0");
        int WorkingHours = StringToNumber(edCall_WorkingHours.getText().toString().trim());
        if (edCall_Freight.getText().toString().trim().length() == 0)
            edCall_Freight.setText("0");
        int Freight = StringToNumber(edCall_Freight.getText().toString().trim());
        if (edCall_ServiceFee.getText().toString().trim().length() == 0)
            edCall_ServiceFee.setText("0");
        int ServiceFee = StringToNumber(edCall_ServiceFee.getText().toString().trim());
        if (edCall_Discount.getText().toString().trim().length() == 0)
            edCall_Discount.setText("0");
        int Discount = StringToNumber(edCall_Discount.getText().toString().trim());

        // The discount is subtracted last. For example, parts 1500, working hours 500, freight
        // 200, service fee 0 and discount 100 give a subtotal of 2100.
        int Subtotal=ComponentMny+WorkingHours+Freight+ServiceFee-Discount;
        edCall_Subtotal.setText(""+Subtotal);
        // The tax rate is the selected spinner item read as a number and used as a percentage.
        double Tax  = FormatToDouble(spCall_Tax.getSelectedItem(),"###0");
        // Continuing the example, a tax item of 5 gives 2100 × 5 / 100 = 105, and Total is written
        // as 2205.
        double taxAmount = FormatToDouble(Subtotal*(Tax / 100.0),"###0");
        double Total=Subtotal+taxAmount;
        edCall_Total.setText(FormatToString(Total,"###0"));
    }

    void ReSetPrice() {
        // Picks the price column from the selected text. Text that matches none of the four leaves
        // UsingCurrency as it was.
        if (spCall_Currency.getSelectedItem().toString().equals("\u7f8e\u91d1"))
            UsingCurrency = "Component_PriceUSD";
        else if (spCall_Currency.getSelectedItem().toString().equals("\u6b50\u5143"))
            UsingCurrency = "Component_PriceEUR";
        else if (spCall_Currency.getSelectedItem().toString().equals("\u4eba\u6c11\u5e63"))
            UsingCurrency = "Component_PriceCNY";
        else if (spCall_Currency.getSelectedItem().toString().equals("\u65b0\u53f0\u5e63"))
            UsingCurrency = "Component_Price";

        MyDBHelper myDBHelper = null;
        SQLiteDatabase dbR = null;
        Cursor cursor = null;
        try {
            myDBHelper = new MyDBHelper(CallInfo.this);
            dbR = myDBHelper.getReadableDatabase();
            for (HashMap<String, String> item :
                    ComponentData) {
                // Each row is looked up in the local component table by its part number. Rows
                // without a match keep their current unit price and amount.
                cursor = dbR.rawQuery("select * from component where Component_NO=?", new String[]{String.valueOf(item.get("\u96f6\u4ef6\u7de8\u865f"))});
                int qty = StringToNumber(item.get("\u6578\u91cf"));
                // The amount is quantity times the new unit price: quantity 3 at a price of 250
                // stores "250" and "750". The quantity stays untouched.
                if (cursor.moveToNext()) {
                    int price = StringToNumber(cursor.getString(cursor.getColumnIndex(UsingCurrency)));
                    int mny =qty*price;
                    item.put("\u55ae\u50f9", "" + price);
                    item.put("\u91d1\u984d", "" + mny);
                }
                cursor.close();
            }
            // Redraws the part table with the new prices; the currency listener recomputes the
            // totals afterwards.
            detailSupport.Create();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Each row's cursor is closed in the loop; this closes one left open by an error.
            if (dbR != null)
                dbR.close();
            if (cursor != null)
                cursor.close();
        }
    }

    int StringToNumber(String str) {
        int result=0;
        try{
            // Null, blank and unparsable text all give 0, so "12.5" or "1,000" count as 0 and only
            // log a stack trace. Surrounding spaces are trimmed before parsing.
            result=str==null?0:str.trim().length()==0?0:Integer.parseInt(str);
        }catch (Exception ex){
            ex.printStackTrace();
        }finally {
            return result;
        }
    }

    View.OnClickListener btnAddComponentClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EditComponentRow = new HashMap<>();
            // The new row is numbered one past the current count, for example 4 when three rows
            // exist. It starts with quantity 1 and a price and amount of 0.
            EditComponentRow.put("\u5e8f\u865f", "" + (ComponentData.size() + 1));
            EditComponentRow.put("\u96f6\u4ef6\u7de8\u865f", "");
            EditComponentRow.put("\u96f6\u4ef6\u540d\u7a31", "");
            EditComponentRow.put("\u54c1\u540d\u898f\u683c", "");
            EditComponentRow.put("\u6578\u91cf", "1");
            EditComponentRow.put("\u55ae\u50f9", "0");
            EditComponentRow.put("\u91d1\u984d", "0");
            Intent it = new Intent(CallInfo.this, ComponentEdit.class);
            it.putExtra("EditType", ComponentEdit.EditType.Append.toString());
            // The edit screen receives the current price column name along with the Append type.
            it.putExtra("UsingCurrency",UsingCurrency);
            startActivityForResult(it, 22);
        }
    };

    View.OnClickListener btnLessComponentClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // currentRowIndex is 1-based and 0 means no row is picked, so 0 or any index past the
            // end does nothing. Index 2 edits ComponentData entry 1.
            if(detailSupport.currentRowIndex==0||detailSupport.currentRowIndex>ComponentData.size())
                return;
            EditComponentRow = ComponentData.get(detailSupport.currentRowIndex-1);
            Intent it = new Intent(CallInfo.this, ComponentEdit.class);
            it.putExtra("EditType", ComponentEdit.EditType.Modify.toString());
            it.putExtra("UsingCurrency",UsingCurrency);
            startActivityForResult(it, 22);
        }
    };

    View.OnClickListener btnDelComponentClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(detailSupport.currentRowIndex==0||detailSupport.currentRowIndex>ComponentData.size())
                return;
            // Removes the picked row by the same 1-based rule, redraws the table and recomputes
            // the totals.
            ComponentData.remove(detailSupport.currentRowIndex-1);
            detailSupport.Create();
            SumMny();
        }
    };

    /**
     * Only afterTextChanged acts, so every finished edit of a fee field recomputes the totals.
     */
    TextWatcher mnyWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            SumMny();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };

    /**
     * Public with a single View parameter, the form a layout onClick attribute needs. The trimmed
     * number goes to CallPhone from the base class.
     */
    public void CallMobile(View v) {
        CallPhone(tvCall_CustomerMobile.getText().toString().trim());
    }

    public void CallTel(View v) {
        CallPhone(tvCall_CustomerTel.getText().toString().trim());
    }

    public void GoMap(View v) {
        Map(tvCall_CustomerAddress.getText().toString().trim());
    }

    /**
     * Saves on a worker thread behind a progress dialog, then reports on the UI thread.
     */
    View.OnClickListener btnSaveClick = new View.OnClickListener() {
        // Kept in the listener and set by each save that returns. The toast shows error_sb when it
        // is false.
        boolean saveOK = false;

        @Override
        public void onClick(View view) {
            dialog = new ProgressDialog(CallInfo.this);
            dialog = ProgressDialog.show(CallInfo.this, getString(R.string.loading), getString(R.string.wait));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        saveOK = SaveMether();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // Posted from the finally block, so the dialog is dismissed even when
                        // SaveMether throws.
                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                if (saveOK) {
                                    ToastError(getString(R.string.Successfulstorage));
                                    // Marks that the screen has been saved at least once.
                                    hasSave = true;
                                } else {
                                    ToastError(getString(R.string.Storagefailure) + "\n" + error_sb.toString());
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    };
    View.OnClickListener btnUpLoadClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Saves first, because the upload and CheckEmptyInfo read the saved row, not the
            // views. A failed save stops the upload and shows the collected errors.
            if (!SaveMether()) {
                ToastError(error_sb.toString());
                return;
            } else
                hasSave = true;

            // An empty string means every required item is filled in, and the upload starts at
            // once.
            String missingItems=CheckEmptyInfo();
            if(missingItems.length()>0){
                // The dialog lists the missing items, and confirming uploads anyway. The dialog
                // has no other button, so the upload starts only through confirm.
                new AlertDialog.Builder(CallInfo.this).setIcon(R.drawable.error).setTitle(R.string.Projectnotyetcompleted).setMessage(missingItems).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        UploadToServer();
                    }
                }).show();
            }else {
                UploadToServer();
            }
        }
    };

    View.OnClickListener btnHistoryClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent it=new Intent(CallInfo.this,CallHistory.class);
            it.putExtra("ASSNO",tvCall_ASSNO.getText().toString().trim());
            it.putExtra("Call_ID",tvCall_ID.getText().toString().trim());
            startActivity(it);
        }
    };

    boolean SaveMether() {
        // A fresh builder per call, so the toast after a save shows only this save's failures.
        error_sb = new StringBuilder();

        List<String>Call_RepairCode=new ArrayList<>();
        List<String>Call_RepairName=new ArrayList<>();
        for (HashMap<String,String> item:
             RepairCodeData) {
            Call_RepairCode.add(item.get("Call_RepairCode"));
            Call_RepairName.add(item.get("Call_RepairName"));
        }

        // Only the first character of the selected responsibility text is stored, which is the
        // value getData later turns back into position n-1.
        String Call_Responsibility = spCall_Responsibility.getSelectedItem().toString().substring(0, 1);
        // The whole tax item text is stored, and getData moves it down by 5 to find the position
        // again.
        String Call_Tax = spCall_Tax.getSelectedItem().toString();
        String Call_Currency = spCall_Currency.getSelectedItem().toString();
        // The checked boxes are joined into comma lists in fixed order, so an unchecked set saves
        // an empty string that CheckEmptyInfo reports as undone.
        List<String> Call_ServiceType = new ArrayList<>();
        if (ck1.isChecked())
            Call_ServiceType.add("\u6545\u969c\u7dad\u4fee");
        if (ck2.isChecked())
            Call_ServiceType.add("\u4fdd\u990a\u670d\u52d9");
        if (ck3.isChecked())
            Call_ServiceType.add("\u61c9\u7528\u6280\u8853\u670d\u52d9");
        if (ck4.isChecked())
            Call_ServiceType.add("\u5b89\u6a5f\u548c\u6559\u80b2\u8a13\u7df4");

        List<String> Call_RepairCompletion = new ArrayList<>();
        if (ckA.isChecked())
            Call_RepairCompletion.add("\u4e00\u6b21\u7dad\u4fee");
        if (ckB.isChecked())
            Call_RepairCompletion.add("\u4e00\u6b21\u5b8c\u6210");
        if (ckC.isChecked())
            Call_RepairCompletion.add("\u4e8c\u6b21\u7dad\u4fee");
        if (ckD.isChecked())
            Call_RepairCompletion.add("\u4e8c\u6b21\u5b8c\u6210");

        MyDBHelper myDBHelper = new MyDBHelper(CallInfo.this);
        SQLiteDatabase db = myDBHelper.getWritableDatabase();
        String Call_ID = tvCall_ID.getText().toString().trim();

        ContentValues cv = new ContentValues();
        cv.put("Call_Solution", edCall_Solution.getText().toString());
        cv.put("Call_RepairCode", TextUtils.join(",",Call_RepairCode));
        cv.put("Call_RepairName", TextUtils.join(",",Call_RepairName));
        cv.put("Call_Responsibility", Call_Responsibility);
        cv.put("Call_WorkingHours", edCall_WorkingHours.getText().toString());
        cv.put("Call_Freight", edCall_Freight.getText().toString());
        cv.put("Call_ServiceFee", edCall_ServiceFee.getText().toString());
        cv.put("Call_Discount", edCall_Discount.getText().toString());
        cv.put("Call_Subtotal", edCall_Subtotal.getText().toString());
        cv.put("Call_Tax", Call_Tax);
        cv.put("Call_Currency", Call_Currency);
        cv.put("Call_Total", edCall_Total.getText().toString());
        cv.put("Call_InvoiceTitle", edCall_InvoiceTitle.getText().toString());
        cv.put("Call_Note", edCall_Note.getText().toString());
        cv.put("Call_ServiceType", TextUtils.join(",",Call_ServiceType));
        cv.put("Call_RepairCompletion", TextUtils.join(",",Call_RepairCompletion));
        // begionModify is set to 1 on the call row here and on each calld row below.
        cv.put("begionModify", 1);
        cv.put("ASS_SWVersion", edASS_SWVersion.getText().toString());
        // Part rows are written only when the call row exists. The count from update tells whether
        // a row with this id was found.
        if (db.update("call", cv, "Call_ID=?", new String[]{Call_ID}) != 0) {
            // All part rows of the call are deleted and rewritten from ComponentData, so removed
            // rows disappear and the stored order follows the list.
            db.delete("calld", "Call_ID=?", new String[]{Call_ID});
            // kept across rows: a failed insert after a successful one is only logged
            long insertcount = 0;
            for (HashMap<String, String> item :
                    ComponentData) {
                ContentValues cvd = new ContentValues();
                cvd.put("Call_ID", Call_ID);
                cvd.put("Calld_ComponentNO", item.get("\u96f6\u4ef6\u7de8\u865f"));
                cvd.put("Calld_ComponentName", item.get("\u96f6\u4ef6\u540d\u7a31"));
                cvd.put("Calld_ComponentIntro", item.get("\u54c1\u540d\u898f\u683c"));
                cvd.put("Calld_ComponentQuantity", item.get("\u6578\u91cf"));
                cvd.put("Calld_ComponentPrice", item.get("\u55ae\u50f9"));
                cvd.put("Calld_ComponentMny", item.get("\u91d1\u984d"));
                cvd.put("begionModify", 1);
                try {
                    insertcount = db.insertOrThrow("calld", null, cvd);
                } catch (Exception ex) {
                    new MyDBHelper(CallInfo.this).SaveErrorTxt(Call_ID, "calld\u5132\u5b58\u5931\u6557", ex.getMessage());
                } finally {
                    if (insertcount == 0) {
                        error_sb.append("calld\u5132\u5b58\u5931\u6557,");
                        return false;
                    }
                }
            }
        } else {
            // No call row was updated: every value that would have been saved is logged as
            // key=value pairs with SaveErrorTxt before false is returned.
            try {
                StringBuilder errortext = new StringBuilder();
                for (String key :
                        cv.keySet()) {
                    errortext.append(key).append("=").append(cv.get(key)).append(",");
                }
                new MyDBHelper(CallInfo.this).SaveErrorTxt(Call_ID, "call\u5132\u5b58\u5931\u6557", errortext.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            error_sb.append("call\u5132\u5b58\u5931\u6557,");
            return false;
        }
        return true;
    }

    /**
     * Reads the saved call row, so it reflects the last SaveMether and not unsaved edits. Each
     * missing item adds its label plus "undone" on its own line, and an exception ends the check
     * with what was collected so far.
     */
    String CheckEmptyInfo(){
        StringBuilder sb=new StringBuilder();
        SQLiteDatabase db=new MyDBHelper(CallInfo.this).getReadableDatabase();
        try {
            // The row comes from a second helper; the db opened above is only closed in finally.
            Cursor cursor = new MyDBHelper(CallInfo.this).GetCallInfo(tvCall_ID.getText().toString().trim());
            cursor.moveToNext();
            // No signature blob, or one of one byte or less, counts as not signed.
            if (cursor.isNull(cursor.getColumnIndex("Call_signin")) || cursor.getBlob(cursor.getColumnIndex("Call_signin")).length <=1)
                sb.append(getString(R.string.Customersignature)).append(" ").append(getString(R.string.undone)).append("\n");
            // Start and end repair times, codes, solution, service type and completion each count
            // as missing when blank after trimming.
            if(cursor.getString(cursor.getColumnIndex("Call_ServiceTimeS")).trim().length()==0)
                sb.append(getString(R.string.Initialrepairtime)).append(" ").append(getString(R.string.undone)).append("\n");
            if(cursor.getString(cursor.getColumnIndex("Call_ServiceTimeE")).trim().length()==0)
                sb.append(getString(R.string.Endrepairtime)).append(" ").append(getString(R.string.undone)).append("\n");
            if(cursor.getString(cursor.getColumnIndex("Call_RepairCode")).trim().length()==0)
                sb.append(getString(R.string.KMCode).replace("\uff1a","")).append(" ").append(getString(R.string.undone)).append("\n");
            if(cursor.getString(cursor.getColumnIndex("Call_Solution")).trim().length()==0)
                sb.append(getString(R.string.ServiceContent).replace("\uff1a","")).append(" ").append(getString(R.string.undone)).append("\n");
            if(cursor.getString(cursor.getColumnIndex("Call_ServiceType")).trim().length()==0)
                sb.append(getString(R.string.Servicetype)).append(" ").append(getString(R.string.undone)).append("\n");
            if(cursor.getString(cursor.getColumnIndex("Call_RepairCompletion")).trim().length()==0)
                sb.append(getString(R.string.Serviceeffectiveness)).append(" ").append(getString(R.string.undone)).append("\n");
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.close();
            return sb.toString();
        }
    }

    /**
     * Sends the saved call to the server on a worker thread. Each later step runs only while
     * uploadOK is still true, so the first failure skips the rest and leaves the call not marked
     * as uploaded.
     */
    void UploadToServer() {
        dialog = new ProgressDialog(CallInfo.this);
        dialog = ProgressDialog.show(CallInfo.this, getString(R.string.loading), getString(R.string.wait));
        // Reset so the failure toast lists only this upload's errors.
        error_sb = new StringBuilder();
        new Thread(new Runnable() {
            // This field is initialised when the Runnable is built, so the call row is queried on
            // the calling thread before the worker starts.
            Cursor cursor = new MyDBHelper(CallInfo.this).GetCallInfo(tvCall_ID.getText().toString().trim());
            boolean uploadOK = false;

            @Override
            public void run() {
                try {
                    // The call fields are sent as named parameters. Solution and Note go
                    // separately through UpdateLongTxt.
                    if (cursor.moveToNext()) {
                        DBSearch dbSearch = new DBSearch();
                        dbSearch.PutParameter("RepairCode", cursor.getString(cursor.getColumnIndex("Call_RepairCode")));
                        dbSearch.PutParameter("RepairName", cursor.getString(cursor.getColumnIndex("Call_RepairName")));
                        dbSearch.PutParameter("Responsibility", cursor.getString(cursor.getColumnIndex("Call_Responsibility")));
                        dbSearch.PutParameter("ServiceTimeS", cursor.getString(cursor.getColumnIndex("Call_ServiceTimeS")));
                        dbSearch.PutParameter("ServiceTimeE", cursor.getString(cursor.getColumnIndex("Call_ServiceTimeE")));
                        dbSearch.PutParameter("ServiceType", cursor.getString(cursor.getColumnIndex("Call_ServiceType")));
                        dbSearch.PutParameter("RepairCompletion", cursor.getString(cursor.getColumnIndex("Call_RepairCompletion")));
                        dbSearch.PutParameter("InvoiceTitle", cursor.getString(cursor.getColumnIndex("Call_InvoiceTitle")));
                        dbSearch.PutParameter("WorkingHours", cursor.getString(cursor.getColumnIndex("Call_WorkingHours")));
                        dbSearch.PutParameter("Freight", cursor.getString(cursor.getColumnIndex("Call_Freight")));
                        dbSearch.PutParameter("ServiceFee", cursor.getString(cursor.getColumnIndex("Call_ServiceFee")));
                        dbSearch.PutParameter("Discount", cursor.getString(cursor.getColumnIndex("Call_Discount")));
                        dbSearch.PutParameter("Subtotal", cursor.getString(cursor.getColumnIndex("Call_Subtotal")));
                        dbSearch.PutParameter("Tax", cursor.getString(cursor.getColumnIndex("Call_Tax")));
                        dbSearch.PutParameter("Currency", cursor.getString(cursor.getColumnIndex("Call_Currency")));
                        dbSearch.PutParameter("Total", cursor.getString(cursor.getColumnIndex("Call_Total")));
                        dbSearch.PutParameter("Satisfaction", cursor.getString(cursor.getColumnIndex("Call_Satisfaction")));
                        dbSearch.PutParameter("ID", tvCall_ID.getText().toString().trim());
                        dbSearch.PutParameter("StartLat", cursor.getString(cursor.getColumnIndex("Call_StartLat")));
                        dbSearch.PutParameter("EndLat", cursor.getString(cursor.getColumnIndex("Call_EndLat")));
                        // Call_CSID is sent as the constant "5".
                        dbSearch.PutParameter("Call_CSID", "5");
                        dbSearch.PutParameter("Mcp", cursor.getString(cursor.getColumnIndex("Call_Mcp")));
                        dbSearch.PutParameter("Film", cursor.getString(cursor.getColumnIndex("Call_Film")));
                        String sql;
                        // The main update counts as done only when DBSearch reports modified; any
                        // other result is logged with its ResultText.
                        if (dbSearch.UpdateCall() == DBSearch.Result.modified)
                            uploadOK = true;
                        else {
                            uploadOK = false;
                            new MyDBHelper(CallInfo.this).SaveErrorTxt(tvCall_ID.getText().toString().trim(), "web_call\u4e0a\u50b3\u5931\u6557", dbSearch.ResultText);
                            error_sb.append("web_call uploadfailed,");
                        }

                        String ass_no = cursor.getString(cursor.getColumnIndex("Call_ASSNO")).trim();
                        String ass_ver = cursor.getString(cursor.getColumnIndex("ASS_SWVersion")).trim();
                        // The software version is written to web_aftersaleservice only when both
                        // the number and the version are non-blank, and only an unmodified result
                        // fails the upload.
                        if (uploadOK && ass_no.length() > 0 && ass_ver.length() > 0) {
                            dbSearch.PutParameter("no", ass_no);
                            dbSearch.PutParameter("ver", ass_ver);
                            sql = "UPDATE web_aftersaleservice SET ASS_SWVersion=@ver where ASS_NO=@no";
                            if (dbSearch.Update(sql) == DBSearch.Result.unmodified) {
                                uploadOK = false;
                                error_sb.append(getString(R.string.versionloadfailed)).append(",");
                                new MyDBHelper(CallInfo.this).SaveErrorTxt(tvCall_ID.getText().toString().trim(), "\u8edf\u9ad4\u7248\u672c\u56de\u5beb\u5931\u6557", dbSearch.ResultText);
                            }
                        }

                        // Solution and Note fail the upload only on a notfund result from
                        // UpdateLongTxt.
                        if (uploadOK && dbSearch.UpdateLongTxt(tvCall_ID.getText().toString().trim(), "Call_Solution", cursor.getString(cursor.getColumnIndex("Call_Solution"))) == DBSearch.Result.notfund) {
                            uploadOK = false;
                            error_sb.append("web_call Solution uploadfailed").append(",");
                            new MyDBHelper(CallInfo.this).SaveErrorTxt(tvCall_ID.getText().toString().trim(), "web_call_Solution\u4e0a\u50b3\u5931\u6557", dbSearch.ResultText);
                        }
                        if (uploadOK && dbSearch.UpdateLongTxt(tvCall_ID.getText().toString().trim(), "Call_Note", cursor.getString(cursor.getColumnIndex("Call_Note"))) == DBSearch.Result.notfund) {
                            uploadOK = false;
                            error_sb.append("web_call Note uploadfailed").append(",");
                            new MyDBHelper(CallInfo.this).SaveErrorTxt(tvCall_ID.getText().toString().trim(), "web_call_Note\u4e0a\u50b3\u5931\u6557", dbSearch.ResultText);
                        }
                        if (uploadOK) {
                            try {
                                // A NULL signature column gives a null blob. upLoadSign then
                                // throws NullPointerException, which is caught below and leaves
                                // uploadOK true, so an absent signature does not block the upload.
                                if (!upLoadSign(cursor.getBlob(cursor.getColumnIndex("Call_signin")))) {
                                    uploadOK = false;
                                    error_sb.append(getString(R.string.Signuploadfailed)).append(",");
                                    new MyDBHelper(CallInfo.this).SaveErrorTxt(tvCall_ID.getText().toString().trim(), "\u7c3d\u540d\u6a94\u4e0a\u50b3\u5931\u6557", "");
                                }
                            } catch (NullPointerException e) {

                            }
                        }
                        if (uploadOK) {
                            // Photo and video failures are only logged from the static errorTxt
                            // fields and do not clear uploadOK.
                            TakePhoto.UpLoadPhotoToServer(cursor.getString(cursor.getColumnIndex("Call_Mcp")));
                            if (TakePhoto.errorTxt.length() > 0)
                                new MyDBHelper(CallInfo.this).SaveErrorTxt(tvCall_ID.getText().toString().trim(), "\u7167\u7247\u4e0a\u50b3\u5931\u6557", TakePhoto.errorTxt);
                        }
                        if (uploadOK) {
                            TakeVideo.UpLoadVideoToServer(cursor.getString(cursor.getColumnIndex("Call_Film")));
                            if (TakeVideo.errorTxt.length() > 0)
                                new MyDBHelper(CallInfo.this).SaveErrorTxt(tvCall_ID.getText().toString().trim(), "\u5f71\u7247\u4e0a\u50b3\u5931\u6557", TakeVideo.errorTxt);
                        }
                        if (uploadOK) {
                            dbSearch.PutParameter("Call_ID", tvCall_ID.getText().toString().trim());
                            // The server's part rows for this call are deleted first, and the
                            // local calld rows are re-inserted from a fresh cursor.
                            sql = "DELETE FROM web_calld WHERE Call_ID=@Call_ID";
                            dbSearch.Update(sql);
                            cursor.close();
                            cursor = new MyDBHelper(CallInfo.this).GetCalldInfo(tvCall_ID.getText().toString().trim());
                            StringBuilder sbd = new StringBuilder();
                            sbd.append("insert into web_calld")
                                    .append("(Call_ID")
                                    .append(",Calld_ComponentNO")
                                    .append(",Calld_ComponentName")
                                    .append(",Calld_ComponentIntro")
                                    .append(",Calld_ComponentQuantity")
                                    .append(",Calld_ComponentPrice")
                                    .append(",Calld_ComponentMny")
                                    .append(",Calld_ID)")
                                    .append("values               ")
                                    .append("(@Call_ID")
                                    .append(",@Calld_ComponentNO")
                                    .append(",@Calld_ComponentName")
                                    .append(",@Calld_ComponentIntro")
                                    .append(",@Calld_ComponentQuantity")
                                    .append(",@Calld_ComponentPrice")
                                    .append(",@Calld_ComponentMny")
                                    .append(",@Calld_ID)");
                            sql=sbd.toString();
                            int recordno=0;
                            while (cursor.moveToNext()) {
                                recordno++;
                                dbSearch.PutParameter("Call_ID", tvCall_ID.getText().toString().trim());
                                dbSearch.PutParameter("Calld_ComponentNO", cursor.getString(cursor.getColumnIndex("Calld_ComponentNO")));
                                dbSearch.PutParameter("Calld_ComponentName", cursor.getString(cursor.getColumnIndex("Calld_ComponentName")));
                                dbSearch.PutParameter("Calld_ComponentIntro", cursor.getString(cursor.getColumnIndex("Calld_ComponentIntro")));
                                dbSearch.PutParameter("Calld_ComponentQuantity", cursor.getString(cursor.getColumnIndex("Calld_ComponentQuantity")));
                                dbSearch.PutParameter("Calld_ComponentPrice",  cursor.getString(cursor.getColumnIndex("Calld_ComponentPrice")));
                                dbSearch.PutParameter("Calld_ComponentMny", cursor.getString(cursor.getColumnIndex("Calld_ComponentMny")));
                                // Each part row gets an id made from the call id and a running
                                // number from 1. Call C100 with two parts sends C100_1 and C100_2.
                                dbSearch.PutParameter("Calld_ID", tvCall_ID.getText().toString().trim() + "_" + recordno);
                                // The first unmodified insert fails the upload and stops the loop;
                                // rows already inserted stay on the server.
                                if (dbSearch.Update(sql) == DBSearch.Result.unmodified) {
                                    uploadOK = false;
                                    error_sb.append("web_calld\u4e0a\u50b3\u5931\u6557");
                                    new MyDBHelper(CallInfo.this).SaveErrorTxt(tvCall_ID.getText().toString().trim(), "web_calld\u4e0a\u50b3\u5931\u6557", dbSearch.ResultText);
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // The return inside the try still runs the finally below, so the dialog is
                    // dismissed and the failure toast is shown.
                    uploadOK = false;
                    return;
                } finally {
                    // Closes whichever cursor is current, the call row or the calld rows opened
                    // for the part upload.
                    if (cursor != null)
                        cursor.close();
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            // Only a full success marks the call as uploaded, returns RESULT_OK
                            // and closes the screen.
                            if (uploadOK) {
                                new MyDBHelper(CallInfo.this).MakeCallIsUpLoad(tvCall_ID.getText().toString().trim());
                                ToastError(getString(R.string.Successfulupload));
                                setResult(RESULT_OK, new Intent());
                                finish();
                            } else {
                                ToastError(getString(R.string.uploadfailed) + "\n" + error_sb.toString());
                            }
                        }
                    });
                }
            }
        }).start();
    }

    boolean upLoadSign(byte[] img) {
        // A blob of one byte or less means no signature, and nothing is sent.
        if (img.length <= 1)
            return true;
        Bitmap Pic = BitmapFactory.decodeByteArray(img, 0, img.length);
        int oldwidth = Pic.getWidth();
        int oldheight = Pic.getHeight();
        // Starts just above 1 so the first pass subtracts 0.1 and tries full size, then 0.9, 0.8
        // and so on.
        double Scale = 1.1d;
        char[] picHex;
        // shrink by 10% steps until the hex string fits the upload limit
        do {
            Scale -= 0.1d;
            Matrix matrix = new Matrix();
            matrix.postScale((float) Scale, (float) Scale);
            // recreate the new Bitmap
            Log.d("doint", "create the new Bitmap object");
            Bitmap resizedBitmap = Bitmap.createBitmap(Pic, 0, 0, oldwidth, oldheight, matrix, true);
            // The hex text is rebuilt at each smaller scale until it has at most 43670 characters.
            picHex = bitmapToHex(resizedBitmap);
        } while (picHex.length > 43670);
        // The hex text gets a "0x" prefix and goes to confirmPic with the call id. Only a fund
        // result counts as success, and other results are logged with ResultText.
        String picStr = "0x" + String.valueOf(picHex);
        DBSearch dbSearch = new DBSearch();
        if (dbSearch.confirmPic(tvCall_ID.getText().toString().trim(), picStr) == DBSearch.Result.fund)
            return true;
        else {
            new MyDBHelper(CallInfo.this).SaveErrorTxt(tvCall_ID.getText().toString().trim(), "\u7c3d\u540d\u6a94\u4e0a\u8239\u5931\u6557", dbSearch.ResultText);
            return false;
        }
    }

    void signDoneCantEdit() {

    }

    /**
     * Reads Call_CSID straight from the local call table. Only the value "6" makes the call
     * read-only, and a missing row or a query error leaves it editable.
     */
    void callDoneCantModify() {
        boolean _CallDoneCantModify = false;
        MyDBHelper myDBHelper = new MyDBHelper(this);
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = myDBHelper.getReadableDatabase();

            Cursor cursor = sqLiteDatabase.rawQuery("select Call_CSID from call where Call_ID=?", new String[]{tvCall_ID.getText().toString().trim()});
            if (cursor.moveToNext())
                if (cursor.getString(0).equals("6"))
                    _CallDoneCantModify = true;
                else
                    _CallDoneCantModify = false;
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (sqLiteDatabase != null)
                sqLiteDatabase.close();
        }

        // Stored for later: the menu passes its opposite as canmodify to the child screens, and
        // onStop and the web mail item skip saving when it is set.
        CallDoneCantModify = _CallDoneCantModify;
        // Disables every control that changes the call, including save and upload, so nothing can
        // be written back from this screen.
        if (_CallDoneCantModify) {
            btnUpLoad.setEnabled(false);
            btnSave.setEnabled(false);
            edCall_Solution.setEnabled(false);
            edCall_WorkingHours.setEnabled(false);
            edCall_Freight.setEnabled(false);
            edCall_ServiceFee.setEnabled(false);
            edCall_Discount.setEnabled(false);
            edCall_InvoiceTitle.setEnabled(false);
            edCall_Note.setEnabled(false);
            edASS_SWVersion.setEnabled(false);
            spCall_Responsibility.setEnabled(false);
            spCall_Tax.setEnabled(false);
            spCall_Currency.setEnabled(false);
            btnAddCode.setEnabled(false);
            btnAddComponent.setEnabled(false);
            btnLessComponent.setEnabled(false);
            btnDelComponent.setEnabled(false);
            ck1.setEnabled(false);
            ck2.setEnabled(false);
            ck3.setEnabled(false);
            ck4.setEnabled(false);
            ckA.setEnabled(false);
            ckB.setEnabled(false);
            ckC.setEnabled(false);
            ckD.setEnabled(false);
            // Also disables the delete icons of the repair codes loaded so far.
            for (ImageView im :
                    Call_RepairCodeDeleteBtn) {
                if (im != null)
                    im.setEnabled(false);
            }
        }
    }

    /**
     * Set by callDoneCantModify during onCreate; false means the call may still be edited and
     * saved.
     */
    boolean CallDoneCantModify = false;
    Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Each item opens one related screen for this call. History and production history are
            // keyed by the machine number, and the others by the call id.
            if (item.getItemId() == R.id.Maintenancerecord) {
                Intent it = new Intent(CallInfo.this, CallHistory.class);
                it.putExtra("ASSNO", tvCall_ASSNO.getText().toString().trim());
                it.putExtra("Call_ID", tvCall_ID.getText().toString().trim());
                startActivity(it);
            } else if (item.getItemId() == R.id.Customersignature) {
                Intent it = new Intent(CallInfo.this, Sign.class);
                it.putExtra("Call_ID", tvCall_ID.getText().toString().trim());
                it.putExtra("canmodify", !CallDoneCantModify);
                // The signature screen is started for a result under code 33, which
                // onActivityResult passes over.
                startActivityForResult(it, 33);
            } else if (item.getItemId() == R.id.Repairtime) {
                Intent it = new Intent(CallInfo.this, Daka.class);
                it.putExtra("Call_ID", tvCall_ID.getText().toString().trim());
                it.putExtra("canmodify", !CallDoneCantModify);
                startActivity(it);
            } else if (item.getItemId() == R.id.photo) {
                Intent it = new Intent(CallInfo.this, CallPhoto.class);
                it.putExtra("Call_ID", tvCall_ID.getText().toString().trim());
                it.putExtra("canmodify", !CallDoneCantModify);
                startActivity(it);
            } else if (item.getItemId() == R.id.film) {
                Intent it = new Intent(CallInfo.this, CallVideoInfo.class);
                it.putExtra("Call_ID", tvCall_ID.getText().toString().trim());
                it.putExtra("canmodify", !CallDoneCantModify);
                startActivity(it);
            } else if (item.getItemId() == R.id.ProductionHistory) {
                Intent it = new Intent(CallInfo.this, ProductionHistory.class);
                it.putExtra("ASSNO", tvCall_ASSNO.getText().toString().trim());
                it.putExtra("canmodify", !CallDoneCantModify);
                startActivity(it);
            } else if (item.getItemId() == R.id.contract) {
                Intent it = new Intent(CallInfo.this, Contract.class);
                it.putExtra("Call_ID", tvCall_ID.getText().toString().trim());
                startActivity(it);
            } else if (item.getItemId() == R.id.erroetxt) {
                Intent it = new Intent(CallInfo.this, ErrorMessage.class);
                it.putExtra("Call_ID", tvCall_ID.getText().toString().trim());
                startActivity(it);
            } else if (item.getItemId() == R.id.webmail) {
                // The report reads SQLite, so what was just typed is saved first.
                if (!CallDoneCantModify && !SaveMether()) {
                    ToastError(error_sb.toString());
                }
                Intent it = new Intent(CallInfo.this, WebMailReport.class);
                it.putExtra("Call_ID", tvCall_ID.getText().toString().trim());
                startActivity(it);
            } else
                return false;
            return true;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Inflates the same menu_main resource that onCreate already puts on the toolbar.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    @Override
    protected void onStop() {
        // The screen is saved whenever the activity stops, so leaving it keeps the entered values;
        // a finished call is read-only and is not saved.
        if(!CallDoneCantModify&&!SaveMether()){
            ToastError(error_sb.toString());
        }
        super.onStop();
    }
}
