/*
 * Shows one past service call read-only. The header, money fields, repair codes and the
 * service-type and completion checkboxes come from the map in CallHistory.SelectItem, and the
 * parts list comes from the server table web_calld, fetched on a worker thread. onCreate must bind
 * the views first, then fill them from SelectItem, which also sets Call_ID, and only then start
 * the parts query keyed by that Call_ID. The worker fills ComponentData and posts back to the main
 * thread, which closes the progress dialog, sums the parts total and has DetailSupport build the
 * parts table.
 */
package com.example.apologize.excetek;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.example.apologize.excetek.Base.BaseActivity;
import com.example.apologize.excetek.Base.CallHistory;
import com.example.apologize.excetek.Base.DBSearch;
import com.example.apologize.excetek.Base.DetailSupport;
import com.example.apologize.excetek.Media.History_PhotoInfo;
import com.example.apologize.excetek.Media.History_VideoInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CallHistory_Detail extends BaseActivity {

    TextView tvCall_ASSName,tvCall_ASSNO,tvCall_Warranty,tvCall_Content;
    EditText edCall_Solution,edCall_ComponentMny,edCall_WorkingHours,edCall_Freight,edCall_ServiceFee,edCall_Discount,edCall_Subtotal,edCall_Total,edCall_InvoiceTitle,edCall_Note;
    Spinner spCall_Responsibility,spCall_Tax,spCall_Currency;
    CheckBox ck1,ck2,ck3,ckA,ckB,ckC,ckD;

    DetailSupport detailSupport;
    /**
     * One map per part row, keyed by plain labels; the column key list given to DetailSupport uses
     * the same labels with a _str or _num suffix. The worker thread writes it, and the main thread
     * reads it only after the post.
     */
    List<HashMap<String, String>> ComponentData = new ArrayList<>();
    ProgressDialog dialog=null;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * worker run on the UI thread.
     */
    Handler myHandler = new Handler();
    /**
     * Empty until getData reads it from SelectItem; the toolbar title, the parts query and the
     * menu extras all use it.
     */
    String Call_ID="";
    /**
     * Repair codes already added as table rows, so the same code is never shown twice.
     */
    List<HashMap<String, String>> RepairCodeData = new ArrayList<>();
    TableLayout tableLayout,tablelayout1;
    // This screen's call: its sub-screens read CallHistory.SelectItem, which a history opened from
    // here replaces, so it is handed back on resume.
    HashMap<String, String> SelectItem;

    @Override
    protected void onResume() {
        super.onResume();
        // A null check, because SelectItem stays null only if onCreate failed before getData ran.
        if (SelectItem != null) CallHistory.SelectItem = SelectItem;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callhistory_detail);

        //清空資料
        ComponentData.clear();

        //查找按件
        findViews();

        //取得資料
        getData();
        getComponentData();

        // Disabled after getData has set their selections, so the values show but the screen stays
        // read-only.
        spCall_Responsibility.setEnabled(false);
        spCall_Tax.setEnabled(false);
        spCall_Currency.setEnabled(false);

        //toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(Call_ID);
        toolbar.inflateMenu(R.menu.menu_main);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.btnback);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallHistory_Detail.this.finish();
            }
        });
        //選項表單點回應
        toolbar.setOnMenuItemClickListener(menuItemClickListener);
    }

    //查找控制項
    void findViews(){
        tvCall_ASSName=findViewById(R.id.tvCall_ASSName);
        tvCall_ASSNO=findViewById(R.id.tvCall_ASSNO);
        tvCall_Warranty=findViewById(R.id.tvCall_Warranty);
        tvCall_Content=findViewById(R.id.tvCall_Content);

        tableLayout=findViewById(R.id.tablelayout);
        // Stretching every column lets the code and name cells of each repair row fill the table
        // width.
        tableLayout.setStretchAllColumns(true);//所有欄位撐滿
        tablelayout1=findViewById(R.id.tablelayout1);
        tablelayout1.setStretchAllColumns(true);//所有欄位撐滿

        edCall_Solution=findViewById(R.id.edCall_Solution);
        edCall_ComponentMny=findViewById(R.id.edCall_ComponentMny);
        edCall_WorkingHours=findViewById(R.id.edCall_WorkingHours);
        edCall_Freight=findViewById(R.id.edCall_Freight);
        edCall_ServiceFee=findViewById(R.id.edCall_ServiceFee);
        edCall_Discount=findViewById(R.id.edCall_Discount);
        edCall_Subtotal=findViewById(R.id.edCall_Subtotal);
        edCall_Total=findViewById(R.id.edCall_Total);
        edCall_InvoiceTitle=findViewById(R.id.edCall_InvoiceTitle);
        edCall_Note=findViewById(R.id.edCall_Note);

        spCall_Responsibility=findViewById(R.id.spCall_Responsibility);
        spCall_Tax=findViewById(R.id.spCall_Tax);
        spCall_Currency=findViewById(R.id.spCall_Currency);

        ck1=findViewById(R.id.ck1);
        ck2=findViewById(R.id.ck2);
        ck3=findViewById(R.id.ck3);
        ckA=findViewById(R.id.ckA);
        ckB=findViewById(R.id.ckB);
        ckC=findViewById(R.id.ckC);
        ckD=findViewById(R.id.ckD);
    }

    //取得資料
    void getData(){
        //顯示資料
        SelectItem=CallHistory.SelectItem;
        // The calls below need Call_Content, Call_Solution, Call_RepairCode, Call_RepairName,
        // Call_ServiceType and Call_RepairCompletion to be present in the map, or the replace or
        // split on a null value throws.
        Call_ID=CallHistory.SelectItem.get("Call_ID");
        tvCall_ASSName.setText(CallHistory.SelectItem.get("Call_ASSName"));
        tvCall_ASSNO.setText(CallHistory.SelectItem.get("Call_ASSNO"));
        tvCall_Warranty.setText(CallHistory.SelectItem.get("Call_Warranty"));
        // Stored text carries HTML line-break tags, which are removed before display.
        tvCall_Content.setText(CallHistory.SelectItem.get("Call_Content").replace("<br />",""));
        edCall_Solution.setText(CallHistory.SelectItem.get("Call_Solution").replace("<br />",""));
        edCall_WorkingHours.setText(CallHistory.SelectItem.get("Call_WorkingHours"));
        edCall_Freight.setText(CallHistory.SelectItem.get("Call_Freight"));
        edCall_ServiceFee.setText(CallHistory.SelectItem.get("Call_ServiceFee"));
        edCall_Discount.setText(CallHistory.SelectItem.get("Call_Discount"));
        edCall_Subtotal.setText(CallHistory.SelectItem.get("Call_Subtotal"));
        edCall_Total.setText(CallHistory.SelectItem.get("Call_Total"));
        edCall_InvoiceTitle.setText(CallHistory.SelectItem.get("Call_InvoiceTitle"));
        edCall_Note.setText(CallHistory.SelectItem.get("Call_Note"));

        // Names are split with limit -1 so trailing empty names are kept and stay aligned by index
        // with the codes. For example, codes "A,B" with names "x," give names ["x",""]. The name
        // array must be at least as long as the code array.
        String[] Call_RepairCode=CallHistory.SelectItem.get("Call_RepairCode").split(",");
        String[] Call_RepairName=CallHistory.SelectItem.get("Call_RepairName").split(",", -1);
        for(int i=0;i<Call_RepairCode.length;i++){
            // An empty code string splits to [""], so no rows are added.
            if (Call_RepairCode[0].trim().length() != 0){
                AddCall_RepairCodeToList(Call_RepairCode[i],Call_RepairName[i]);
            }
        }

        //顯示責任
        try {
            String index = CallHistory.SelectItem.get("Call_Responsibility");
            // Stored values start at 1 while spinner positions start at 0, so "1" selects position
            // 0. A missing or non-numeric value throws and is ignored, leaving the default
            // selection.
            spCall_Responsibility.setSelection(Integer.parseInt(index) - 1);
        }catch (Exception e){}
        //顯示稅別
        try {
            String taxindex=CallHistory.SelectItem.get("Call_Tax");
            // Tax codes are shifted by 5, so "5" selects position 0 and "7" selects position 2;
            // bad values are ignored as above.
            spCall_Tax.setSelection(Integer.parseInt(taxindex) - 5);
        }catch (Exception e){}
        //顯示幣別
        String[] items = getResources().getStringArray(R.array.Currency);
        String currency=CallHistory.SelectItem.get("Call_Currency");
        // The currency is matched by exact text against R.array.Currency; with no match the
        // spinner keeps its default.
        for(int i = 0; i < items.length; i++){
            if(items[i].equals(currency)) {
                spCall_Currency.setSelection(i);
                break;
            }
        }
        // Each comma-separated label that equals one of three fixed strings checks ck1, ck2 or
        // ck3. Unknown labels are skipped, and no box is ever unchecked here.
        String[] Call_ServiceType = CallHistory.SelectItem.get("Call_ServiceType").split(",");
        for(String serviceType : Call_ServiceType){
            if (serviceType.equals("故障維修"))
                ck1.setChecked(true);
            else if (serviceType.equals("保養服務"))
                ck2.setChecked(true);
            else if (serviceType.equals("應用技術服務"))
                ck3.setChecked(true);
        }
        // The same approach maps four fixed completion labels onto ckA to ckD.
        String[] Call_RepairCompletion = CallHistory.SelectItem.get("Call_RepairCompletion").split(",");
        for(String repairCompletion : Call_RepairCompletion){
            if (repairCompletion.equals("一次維修"))
                ckA.setChecked(true);
            else if (repairCompletion.equals("一次完成"))
                ckB.setChecked(true);
            else if (repairCompletion.equals("二次維修"))
                ckC.setChecked(true);
            else if (repairCompletion.equals("二次完成"))
                ckD.setChecked(true);
        }

    }

    void AddCall_RepairCodeToList(String Call_RepairCode, String Call_RepairName){
        // A linear scan by code; the first occurrence wins, so codes "A,A" with names "x,y" give a
        // single row A/x.
        boolean isNew = true;
        for (HashMap<String, String> h : RepairCodeData) {
            if (h.get("Call_RepairCode").equals(Call_RepairCode)) {
                isNew = false;
                break;
            }
        }
        if (isNew == false) {
            return;
        }

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("Call_RepairCode", Call_RepairCode);
        hashMap.put("Call_RepairName", Call_RepairName);
        RepairCodeData.add(hashMap);

        //加入一列
        TableRow tr = new TableRow(this);
        TextView tv1 = new TextView(this);
        tv1.setText(Call_RepairCode);
        // The row is tagged with its code, so it can be found by code later.
        tr.setTag(Call_RepairCode);
        tr.addView(tv1);

        TextView tv2 = new TextView(this);
        tv2.setText(Call_RepairName);
        tr.addView(tv2);

        tableLayout.addView(tr);
    }

    void getComponentData(){
        dialog = new ProgressDialog(this);
        // The dialog stays up until the posted runnable dismisses it in finally.
        dialog = ProgressDialog.show(this, "抓取資料中", "請稍候...");
        Thread worker = new Thread(new Runnable(){
            public void run(){
                try {
                    DBSearch dbSearch = new DBSearch();
                    dbSearch.PutParameter("Call_ID", Call_ID);
                    // The query is parameterised with @Call_ID instead of concatenating the id.
                    // Only the fund result adds rows; any other result leaves ComponentData empty.
                    DBSearch.Result result = dbSearch.SearchForGet("SELECT * FROM web_calld where Call_ID=@Call_ID");
                    if (result == DBSearch.Result.fund) {
                        for (int i = 0; i < dbSearch.dataArray.length(); i++) {
                            JSONObject object = dbSearch.dataArray.getJSONObject(i);
                            HashMap<String, String> item = new HashMap<String, String>();
                            // Every row gets "0" as its sequence value.
                            item.put("序號", "0");//序號
                            item.put("零件編號", object.getString("Calld_ComponentNO"));
                            item.put("零件名稱", object.getString("Calld_ComponentName"));
                            item.put("品名規格", object.getString("Calld_ComponentIntro"));
                            item.put("數量", object.getString("Calld_ComponentQuantity"));
                            item.put("單價", object.getString("Calld_ComponentPrice"));

                            double qty = FormatToDouble(item.get("數量"),"###0");
                            double price = FormatToDouble(item.get("單價"),"###0");
                            // The amount is quantity times unit price, for example 3 × 250 gives
                            // "750".
                            item.put("金額",FormatToString(qty*price,"###0"));

                            ComponentData.add(item);
                        }
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
                finally {
                    // Posted from finally so the dialog is closed and the table built even when
                    // the query fails.
                    myHandler.post(new Runnable() {
                        public void run() {
                            dialog.dismiss();

                            SumMny();

                            detailSupport = new DetailSupport(CallHistory_Detail.this, tablelayout1, ComponentData,
                                    new String[]{
                                            getString(R.string.No),
                                            getString(R.string.PartsNo),
                                            getString(R.string.PartsName),
                                            getString(R.string.Specificationoneline),
                                            getString(R.string.Qty),
                                            getString(R.string.UnitPrice),
                                            getString(R.string.Price)
                                    },
                                    new String[]{"序號_str", "零件編號_str", "零件名稱_str", "品名規格_str", "數量_num", "單價_num", "金額_num"}
                            );
                            // Create is called only after ComponentData is complete, because it
                            // runs after the loop on the main thread.
                            detailSupport.Create();
                        }
                    });
                }
            }
        });
        worker.start();
    }

    void SumMny(){
        // Sums the stored amount strings, so two rows of 750 and 200 show 950. It runs only after
        // the worker has finished filling ComponentData.
        double ComponentMny=0;
        for(HashMap<String, String> h : ComponentData){
            ComponentMny+=FormatToDouble(h.get("金額"),"###0");
        }
        edCall_ComponentMny.setText(FormatToString(ComponentMny, "###0"));
    }

    //選項表單點回應
    Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Each handled item returns true; any other id returns false so the event is not
            // consumed.
            if(item.getItemId()==R.id.Maintenancerecord){
                //維修紀錄
                Intent intent = new Intent(CallHistory_Detail.this, CallHistory.class);
                intent.putExtra("ASSNO", tvCall_ASSNO.getText().toString().trim());
                intent.putExtra("Call_ID", Call_ID);
                startActivity(intent);
            }
            else if (item.getItemId() == R.id.Customersignature) {
                //客戶簽名
                Intent intent =new Intent(CallHistory_Detail.this, Sign.class);
                intent.putExtra("Call_ID", Call_ID);
                // The signature, clock-in and contract screens get canmodify false and
                // datafromsqlite false, opening them read-only with data from the server.
                intent.putExtra("canmodify", false);
                intent.putExtra("datafromsqlite", false);
                startActivity(intent);
            }
            else if (item.getItemId() == R.id.Repairtime) {
                //打卡
                Intent intent= new Intent();
                intent.putExtra("Call_ID", Call_ID);
                intent.putExtra("canmodify", false);
                intent.putExtra("datafromsqlite", false);
                // Resolved by class name instead of a class literal, then shown with the open
                // animation.
                intent.setClassName(CallHistory_Detail.this, "com.example.apologize.excetek.Daka");
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open, 0);
            }
            else if (item.getItemId() == R.id.photo) {
                // The photo and video screens get no extras.
                Intent intent =new Intent(CallHistory_Detail.this, History_PhotoInfo.class);
                startActivity(intent);
            }
            else if (item.getItemId() == R.id.film) {
                Intent intent =new Intent(CallHistory_Detail.this, History_VideoInfo.class);
                startActivity(intent);
            }
            else if (item.getItemId() == R.id.ProductionHistory) {
                Intent intent = new Intent(CallHistory_Detail.this, ProductionHistory.class);
                intent.putExtra("ASSNO", tvCall_ASSNO.getText().toString().trim());
                startActivity(intent);
            }
            else if (item.getItemId() == R.id.contract) {
                Intent intent =new Intent(CallHistory_Detail.this, Contract.class);
                intent.putExtra("Call_ID", Call_ID);
                intent.putExtra("datafromsqlite", false);
                startActivity(intent);
            }
            else {
                return false;
            }
            return true;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
}
