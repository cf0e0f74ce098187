package com.example.apologize.excetek.Base;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DBSearch {

    public JSONArray dateArray = null;
    public String json = null;
    public Result getResult=Result.notfund;
    public String data="";
    public String ResultText="";
    String sqlCmdTxt="";
    public enum Result{fund,notfund,tolong,modified,unmodified,inserted,uninsert,update,unupdate}

    private HashMap<String,Object> Parameter=new HashMap<>();

    public void PutParameter(String name,Object values){
        Parameter.put(name,values);
    }

    String ParameterToString(){
        String s;
        if(Parameter.size()==0){
            s="";
        }else{
            JSONObject js=new JSONObject(Parameter);
            s= "["+js.toString()+"]";
        }
        return s;
    }

    public Result SearchForGet(String sqltxt){
        sqlCmdTxt=Common.cn+"&function=get";
        if(!Connection(sqltxt)){
            getResult = Result.notfund;
        }else{
            getResult=Result.fund;
        }
        return getResult;
    }

    public Result Update(String sqltxt){
        sqlCmdTxt=Common.cn+"&function=modify"; //更新資料庫資料
        if(!Connection(sqltxt)){
            getResult=Result.unmodified;
        }else{
            getResult=Result.modified;
        }
        return getResult;
    }

    public Result UpdateCall(){
        sqlCmdTxt=Common.cn+"&function=updatecall";
        if(!Connection("")){
            getResult=Result.unmodified;
        }else{
            getResult=Result.modified;
        }
        return getResult;
    }

    public Result GetPorductClass(){
        sqlCmdTxt=Common.cn+"&function=product";
        if(!Connection("")){
            getResult = Result.notfund;
        }else{
            getResult=Result.fund;
        }
        return getResult;
    }

    boolean Connection(String CN){
        ResultText="";
        try{
            URL Url = new URL(sqlCmdTxt+"&parameter="+ URLEncoder.encode(ParameterToString(), "UTF-8")+"&sqlcmd="+URLEncoder.encode(CN, "UTF-8"));
            HttpURLConnection conn = (HttpURLConnection) Url.openConnection();
            conn.setConnectTimeout(20000);//設定連線Timeout
            conn.setReadTimeout(20000);//設定讀取Timeout
            conn.connect();    //建立連線

            conn.getResponseCode(); //確認回應碼
            InputStream in = new BufferedInputStream(conn.getInputStream()); //取得InputStream
            ByteArrayOutputStream baos = new ByteArrayOutputStream(); //需先將InputStream內容存進ByteArrayOutputStream才能呼叫toByteArray()
            int lenght = 0;
            byte[] buff = new byte[1024]; //1kb
            while( (lenght = in.read(buff)) != -1){
                baos.write(buff, 0 , lenght);
            }
            byte[] bytes = baos.toByteArray();

            in.close();
            baos.close();
            dateArray=null;
            Parameter.clear();
            if(bytes.length>0){
                json=new String(bytes);
                ResultText+=json;
                dateArray=new JSONArray(json);
            }
            if (dateArray==null){
                return false;
            }else{
                if(dateArray.length()>0){
                    return true;
                }else{
                    return false;
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
            ResultText+=ex.getMessage();
            return false;
        }
    }

    public Result UpdateLongTxt(String Call_ID,String Columns,String Txt){
        sqlCmdTxt=Common.cn+"&function=longtxt"; //更新大型資料資料
        ArrayList<NameValuePair> params= new ArrayList<NameValuePair>(); //建立POST參數
        params.add(new BasicNameValuePair("Call_ID", Call_ID)); //設定POST參數
        params.add(new BasicNameValuePair("Columns", Columns)); //設定POST參數
        params.add(new BasicNameValuePair("Txt", Txt)); //設定POST參數
        if(PostConnection("",params)){
            getResult=Result.fund;
        }else{
            getResult=Result.notfund;
        }
        return getResult;
    }
    public Result confirmPic(String Call_ID,String photo){
        sqlCmdTxt=Common.cn+"&function=sign"; //更新大型資料資料
        ArrayList<NameValuePair> params= new ArrayList<NameValuePair>(); //建立POST參數
        params.add(new BasicNameValuePair("Call_ID", Call_ID)); //設定POST參數
        params.add(new BasicNameValuePair("sign", photo)); //設定POST參數
        if(PostConnection("",params)){
            getResult=Result.fund;
        }else{
            getResult=Result.notfund;
        }
        return getResult;
    }

    public boolean PostConnection(String CN, ArrayList<NameValuePair> param){
        try {
            Log.d("connection post",sqlCmdTxt+"&parameter="+ URLEncoder.encode(ParameterToString(), "UTF-8")+"&sqlcmd="+URLEncoder.encode(CN, "UTF-8"));

            DefaultHttpClient httpClient = new DefaultHttpClient(); //建立HTTPPOST連線
            HttpPost httpPost = new HttpPost(sqlCmdTxt+"&parameter="+ URLEncoder.encode(ParameterToString(), "UTF-8")+"&sqlcmd="+URLEncoder.encode(CN, "UTF-8")); //以POST方式與伺服器建立連線
            httpPost.setEntity(new UrlEncodedFormEntity(param, "UTF-8")); //設定要Post出去的內容
            HttpResponse response = httpClient.execute(httpPost); //取得回傳內容

            if(response.getStatusLine().getStatusCode() == 200) //當連線成功時才可進行
            {
                //顯示回傳內容
                data = EntityUtils.toString(response.getEntity(),"UTF-8");
                ResultText=data;
                Log.d("result",data);
                dateArray=new JSONArray(data);
                return true;
            }
            else
            {
                data = EntityUtils.toString(response.getEntity(),"UTF-8");
                ResultText=data;
                Log.d("result",data);
                dateArray=new JSONArray(data);
                return false;
            }
        } catch (IOException e) {
            Log.d("cmd",param.toString());
            e.printStackTrace();
            ResultText+=e.getMessage();
            return false;
        } catch (Exception ex){
            Log.d("cmd",param.toString());
            ex.printStackTrace();
            ResultText+=ex.getMessage();
            return false;
        }
    }
}
