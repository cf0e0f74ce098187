/*
 * Runs the employee login screen, authenticating either online against the web_employee table or
 * offline against the account saved in the "LogIn" SharedPreferences. On the online path, onOK
 * calls HasNetWorkCheck, which queries on a worker thread, saves the profile through
 * SaveSharedPreferences, refreshes the local SQLite data through the Update* methods and then
 * posts back to the main thread to open Menu2. Both paths fill the static Common user fields that
 * later screens read. On first launch the Privacy screen must be accepted, and declining it closes
 * this activity.
 */
package com.example.apologize.excetek;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.example.apologize.excetek.Base.BaseActivity;
import com.example.apologize.excetek.Base.Common;
import com.example.apologize.excetek.Base.DBSearch;
import com.example.apologize.excetek.Base.MyDBHelper;
import com.example.apologize.excetek.Base.NetWork;
import com.example.apologize.excetek.Media.Privacy;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserLogIn extends BaseActivity {
    private EditText ERP_ID,ERP_PW;
    private Button btnOK,btnERP_Clear;
    private CheckBox ckCheckBox;
    /**
     * Created while the activity is constructed on the main thread, so Runnables posted here from
     * loginThread run on the UI thread, where dialogs and views may be touched.
     */
    Handler myHandler = new Handler();
    ProgressDialog dialog = null;
    SharedPreferences sp;
    /**
     * connectOK is written by loginThread and read later inside the Runnable that thread posts, so
     * it carries the login outcome across threads.
     */
    boolean connectOK = false,updateOK = false;
    /**
     * Filled only in onCreate from saved preferences; left empty when no account was saved, which
     * makes NotNetWorkCheck refuse offline login.
     */
    String PassWord = "",Account = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userlogin);
        StaticUserLogIn = this;
        findviews();
        sp = getSharedPreferences("LogIn", MODE_PRIVATE);

        // The flag defaults to false, so a fresh install opens the Privacy screen before anything
        // else.
        if(!sp.getBoolean("privacy",false)){
            OnPrivacy(null);
        }
        // Restores the last account so an offline login still has user number, name, company and
        // permission flags; the two flags fall back to "0" when absent.
        if(!sp.getString("id","").equals("")){
            ERP_ID.setText(sp.getString("id",""));
            Account = sp.getString("id","");
            PassWord = sp.getString("pw","");

            Common.user_no = sp.getString("no","");
            Common.user_name = sp.getString("name","");
            Common.Company_NO = sp.getString("Company_NO","");
            Common.Employee_ViewAllTF = sp.getString("Employee_ViewAllTF","0");
            Common.Employee_ManagerCalendar = sp.getString("Employee_ManagerCalendar","0");
        }
        // With the ID already filled in, focus moves to the password field.
        if(!ERP_ID.getText().toString().trim().equals("")){
            ERP_PW.requestFocus();
        }
    }

    void findviews(){
        ERP_ID = (EditText)findViewById(R.id.ERP_ID);
        ERP_PW = (EditText)findViewById(R.id.ERP_PW);
        btnOK = (Button)findViewById(R.id.ERP_OK);
        btnERP_Clear = (Button)findViewById(R.id.ERP_Clear);
        ckCheckBox = (CheckBox)findViewById(R.id.ckCheckBox);
        TextView AppVers = (TextView)findViewById(R.id.AppVers);
        AppVers.setText("Version : "+Common.Vers);
    }

    /**
     * Both fields are checked after trimming, so input made only of spaces counts as empty and
     * shows the error dialog.
     */
    public void onOK(View v){
        if(!ERP_ID.getText().toString().trim().equals("")
           && !ERP_PW.getText().toString().trim().equals("")){
            //偵測有無網路
            boolean hasNetWork = NetWork.CheckNetWorkState(UserLogIn.this);
            if(hasNetWork)HasNetWorkCheck();
            else NotNetWorkCheck();

        }else {
            DialogeError(getString(R.string.error), getString(R.string.errorMsgLogIn_1));
        }
    }
    //有網路執行
    void HasNetWorkCheck(){
        // Disabling the button keeps a second login thread from starting; only the failure paths
        // re-enable it, since success finishes the activity.
        btnOK.setEnabled(false);
        dialog = new ProgressDialog(UserLogIn.this);
        dialog = ProgressDialog.show(UserLogIn.this,getString(R.string.loading),getString(R.string.wait));
        //使用執行緒抓取
        Thread loginThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DBSearch dbSearch = new DBSearch();
                    String sqlCmd = "select * from web_employee where Employee_Acc=@scname and Employee_Pwd=@scpass";
                    dbSearch.PutParameter("scname",ERP_ID.getText().toString().trim());
                    // The password is sent through Common.Turnencode for the query, while
                    // SaveSharedPreferences stores it through Common.HashPassword, so the server
                    // form and the offline form differ.
                    dbSearch.PutParameter("scpass",Common.Turnencode(ERP_PW.getText().toString().trim()));
                    // Reset before each query so a failed lookup leaves the flag false.
                    connectOK = false;
                    if(dbSearch.SearchForGet(sqlCmd)== DBSearch.Result.fund){
                        //SharedPreferences儲存
                        //儲存登入資訊
                        if(SaveSharedPreferences(dbSearch)){
                            connectOK = true;
                            UpdateProductClass();//取得產品類別
                            UpdateCall();//更新工單資料
                            UpdateComponent();//更新配件資料
                            UpdateCall_CSID();//更新狀態
                            UpdateFireBaseID();
                        }

                    }

                    // Success forwards the FCM extra from the launching intent to Menu2 and
                    // finishes this screen; failure shows the errorMsgLogIn_2 dialog.
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(connectOK){
                                dialog.dismiss();
                                Intent it = new Intent(UserLogIn.this,Menu2.class);
                                it.putExtra("FCM",getIntent().getStringExtra("FCM"));
                                startActivity(it);
                                finish();
                            }else{
                                dialog.dismiss();
                                btnOK.setEnabled(true);
                                DialogeError(getString(R.string.errorMsgLogIn_1),getString(R.string.errorMsgLogIn_2));
                            }
                        }
                    });
                }catch (Exception ex){ex.printStackTrace();
                    // Exception path: the progress dialog is closed and the button re-enabled, but
                    // no error dialog is shown.
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            btnOK.setEnabled(true);
                        }
                    });
                }
            }
        });
        loginThread.start();
    }

    //儲存登入資訊
    boolean SaveSharedPreferences(DBSearch dbSearch){
        // Each key is committed on its own, so if reading the first result row throws midway, the
        // keys written before it stay saved while the method returns false and login fails. Server
        // booleans are kept as strings, for example true becomes "1" and false becomes "0".
        try {
            sp.edit().putString("id",ERP_ID.getText().toString().trim()).commit();
            // The hash is made with an empty second argument; the offline check passes the stored
            // value itself as that argument and compares the result with it.
            sp.edit().putString("pw",Common.HashPassword(ERP_PW.getText().toString().trim(),"")).commit();

            sp.edit().putString("no",dbSearch.dataArray.getJSONObject(0).getString("Employee_NO")).commit();
            sp.edit().putString("name",dbSearch.dataArray.getJSONObject(0).getString("Employee_Name1")).commit();
            sp.edit().putString("Company_NO", dbSearch.dataArray.getJSONObject(0).getString("Company_NO")).commit();
            sp.edit().putString("Employee_ViewAllTF",dbSearch.dataArray.getJSONObject(0).getBoolean("Employee_ViewAllTF")?"1":"0").commit();
            sp.edit().putString("Employee_ManagerCalendar",dbSearch.dataArray.getJSONObject(0).getBoolean("Employee_ManagerCalendar")?"1":"0").commit();

            Common.user_id = ERP_ID.getText().toString().trim();
            Common.user_no = dbSearch.dataArray.getJSONObject(0).getString("Employee_NO");
            Common.user_name = dbSearch.dataArray.getJSONObject(0).getString("Employee_Name1");
            Common.Company_NO = dbSearch.dataArray.getJSONObject(0).getString("Company_NO");
            Common.Employee_ViewAllTF = dbSearch.dataArray.getJSONObject(0).getBoolean("Employee_ViewAllTF")?"1":"0";
            Common.Employee_ManagerCalendar = dbSearch.dataArray.getJSONObject(0).getBoolean("Employee_ManagerCalendar")?"1":"0";
            return true;
        }catch (Exception e){e.printStackTrace();return false;}
    }
    //沒網路執行
    void NotNetWorkCheck(){
        // No account was saved in onCreate, so there is nothing to check against offline.
        if(PassWord.equals("") || Account.equals("")){
            DialogeError(getString(R.string.error),getString(R.string.errorMsgLogIn_1));
        }else{
            // The trimmed ID must equal the saved account exactly. A saved password containing ":"
            // is compared by hashing the typed one against it; otherwise the plain text must
            // match, so a stored "abc" accepts a typed "abc".
            if(ERP_ID.getText().toString().trim().equals(Account)
                    && (PassWord.contains(":") ? Common.HashPassword(ERP_PW.getText().toString().trim(),PassWord).equals(PassWord)
                        : ERP_PW.getText().toString().trim().equals(PassWord))){ // as saved before it was hashed

                // Offline login only continues after the user confirms the errorMsgLogIn_3 dialog.
                // Product classes are then loaded from the local database, since no sync ran, and
                // Menu2 gets an empty FCM extra.
                new AlertDialog.Builder(UserLogIn.this)
                        .setIcon(R.drawable.error)
                        .setMessage(getString(R.string.errorMsgLogIn_3))
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MyDBHelper myDBHelper = new MyDBHelper(UserLogIn.this);
                                myDBHelper.SetCommonPorductClass();
                                myDBHelper.SetCommonPorductSubClass();

                                Intent it = new Intent(UserLogIn.this,Menu2.class);
                                it.putExtra("FCM","");
                                startActivity(it);
                                finish();
                            }
                        })
                        .show();

            }else{
                DialogeError(getString(R.string.error),getString(R.string.errorMsgLogIn_2));
            }
        }

    }

    public void onClear(View v){
        ERP_ID.setText("");
        ERP_PW.setText("");
    }

    //更新產品類別
    void UpdateProductClass(){
        DBSearch dbSearch = new DBSearch();
        if(dbSearch.GetPorductClass()== DBSearch.Result.fund){
            new MyDBHelper(UserLogIn.this).ReFreshPClass(dbSearch.dataArray);
        }

        // Each media or content column becomes a flag rather than being downloaded: 'V' when it
        // has data, '' when it is null or empty. Rows come ordered by Repair_Lv, then Repair_Sort,
        // so lower levels arrive first.
        String sqlCmd = "select Repair_ID id,Repair_Name name,Repair_Name_EN name_en," +
                "Repair_Code code,Repair_Sort sort,Repair_UpMID pid,Repair_Lv lv, \n" +
                "(case when Repair_Mcp is null then '' when length(Repair_Mcp) = 0 then '' else 'V' end) as pic, \n"+
                "(case when Repair_Mcp_EN is null then '' when length(Repair_Mcp_EN) = 0 then '' else 'V' end) as pic_en, \n"+
                "(case when Repair_Film is null then '' when length(Repair_Film) = 0 then '' else 'V' end) as film, \n"+
                "(case when Repair_Content is null then '' when length(Repair_Content) = 0 then '' else 'V' end) as con,\n"+
                "(case when Repair_Content_EN is null then '' when length(Repair_Content_EN) = 0 then '' else 'V' end) as con_en\n"+
                "from web_repair where Repair_Open=1 order by Repair_Lv,Repair_Sort";
        if(dbSearch.SearchForGet(sqlCmd)== DBSearch.Result.fund){
            new MyDBHelper(UserLogIn.this).ReFreshRepair(dbSearch.dataArray);
        }

        MyDBHelper myDBHelper = new MyDBHelper(UserLogIn.this);
        myDBHelper.SetCommonPorductClass();
        myDBHelper.SetCommonPorductSubClass();
    }
    //更新工單
    public void UpdateCall(){
        DBSearch dbSearch = new DBSearch();
        String strDate ="";
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date currentTime = new Date();
        strDate = dateFormat.format(currentTime);

        MyDBHelper myDBHelper = new MyDBHelper(UserLogIn.this);
        // The contract and software version columns are ensured on the local call table before
        // ReFreshCall writes rows that carry them; the database is closed in finally even when a
        // check fails.
        SQLiteDatabase db = myDBHelper.getWritableDatabase();
        try{
            myDBHelper.CheckColumnsEXISTS(db,"call","ASS_ContractSDate","VARCHAR(20)");
            myDBHelper.CheckColumnsEXISTS(db,"call","ASS_ContractEDate","VARCHAR(20)");
            myDBHelper.CheckColumnsEXISTS(db,"call","ASS_ContractType","VARCHAR(10)");
            myDBHelper.CheckColumnsEXISTS(db,"call","ASS_ContractContent","text");
            myDBHelper.CheckColumnsEXISTS(db,"call","ASS_SWVersion","VARCHAR(20)");
        }catch (Exception ex){ToastError(ex.toString());
        }finally {db.close();}


        StringBuilder sb = new StringBuilder();
        // Missing contract data from the two left joins turns into empty strings through IFNULL,
        // and the contract type column holds the type title (CT_Title), not its ID.
        sb.append(" SELECT web_call.*,IFNULL(ASS_ContractSDate,'')ASS_ContractSDate,IFNULL(ASS_ContractEDate,'')ASS_ContractEDate,IFNULL(CT_Title,'')ASS_ContractType,IFNULL(ASS_SWVersion,'')ASS_SWVersion")
                .append(" FROM web_call")
                .append(" left join web_aftersaleservice on web_call.Call_ASSNO = web_aftersaleservice.ASS_NO")
                .append(" left join web_contracttype on web_aftersaleservice.ASS_ContractType = web_contracttype.CT_ID")
                .append(" where Call_ServiceDate>=@servicedate and Call_CSID=3 and Call_EmployeeNO like @employeeno");
        dbSearch.PutParameter("servicedate",strDate);
        dbSearch.PutParameter("employeeno","%"+Common.user_no+"%");

        if(dbSearch.SearchForGet(sb.toString())== DBSearch.Result.fund){
            new MyDBHelper(UserLogIn.this).ReFreshCall(dbSearch.dataArray);
        }
    }
    void UpdateComponent(){
        DBSearch dbSearch = new DBSearch();
        // Only components with Component_Open=1 are copied to the local database.
        if(dbSearch.SearchForGet("SELECT * FROM web_component where Component_Open=1")== DBSearch.Result.fund){
            new MyDBHelper(UserLogIn.this).ReComponent(dbSearch.dataArray);
        }
    }
    void UpdateCall_CSID(){
        MyDBHelper myDBHelper = new MyDBHelper(UserLogIn.this);
        myDBHelper.UpdateCall_CSID();
    }
    void UpdateFireBaseID(){
        String id = new MyDBHelper(UserLogIn.this).GetFireBaseID();
        // No locally stored Firebase ID means nothing to send; errors from the update are printed
        // and ignored, so they never block login.
        if(id.length() == 0){
            return;
        }
        try {
            DBSearch dbSearch = new DBSearch();
            dbSearch.PutParameter("Employee_FirebaseID",id);
            dbSearch.PutParameter("Employee_Acc",ERP_ID.getText().toString().trim());
            dbSearch.Update("update web_employee set Employee_FirebaseID=@Employee_FirebaseID where Employee_Acc=@Employee_Acc");
        }catch (Exception ex){ex.printStackTrace();}
    }

    public void AdminClick(View v){
        ERP_PW.setText(ERP_ID.getText());
    }

    /**
     * The checkbox is toggled at once; when the Privacy screen returns, onActivityResult sets it
     * to the real outcome.
     */
    public void OnPrivacy(View v){
        Intent it = new Intent(UserLogIn.this,Privacy.class);
        startActivityForResult(it,88);

        if(ckCheckBox.isChecked())
            ckCheckBox.setChecked(false);
        else
            ckCheckBox.setChecked(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 88 matches the Privacy launch. Only RESULT_OK records consent; any other
        // result, including going back, stores false and closes the login screen.
        if(requestCode == 88){
            if(resultCode== RESULT_OK){
                sp.edit().putBoolean("privacy",true).commit();
                ckCheckBox.setChecked(true);
            }else {
                ckCheckBox.setChecked(false);
                sp.edit().putBoolean("privacy",false).commit();
                finish();
            }
        }
    }

    /**
     * Set in onCreate so other code can reach the running login activity; nothing in this class
     * clears it.
     */
    public static UserLogIn StaticUserLogIn = null;
}
