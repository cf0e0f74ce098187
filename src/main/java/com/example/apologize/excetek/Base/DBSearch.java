/*
 * Sends requests to a server whose base address comes from Common.cn and parses each reply as a
 * JSON array. Callers queue named values with PutParameter, then call one request method. That
 * method sets requestUrl to the base address plus a function name, and runs either Connection
 * (GET) or PostConnection (POST with a form body). The boolean from the connection is mapped to a
 * Result, which is also kept in getResult. The last reply stays in dataArray, json, data and
 * ResultText, so each instance holds the state of one request at a time.
 */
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

    public JSONArray dataArray = null;
    public String json = null;
    /**
     * Outcome of the most recent request; it starts as notfund before any call.
     */
    public Result getResult=Result.notfund;
    /**
     * Body text of the last POST reply, written by PostConnection only.
     */
    public String data="";
    /**
     * Reply text or exception message of the last request: Connection clears it first,
     * PostConnection overwrites it on a reply and appends to it on an exception.
     */
    public String ResultText="";
    String requestUrl="";
    /**
     * The request methods shown here return only fund, notfund, modified and unmodified.
     */
    public enum Result{fund,notfund,tolong,modified,unmodified,inserted,uninsert,update,unupdate}

    /**
     * Values queued for the next request, keyed by name; putting the same name twice keeps only
     * the later value.
     */
    private HashMap<String,Object> Parameter=new HashMap<>();

    public void PutParameter(String name,Object values){
        Parameter.put(name,values);
    }

    /**
     * Serializes the queued values as a JSON object wrapped in square brackets, e.g. one entry
     * Call_ID=A1 gives [{"Call_ID":"A1"}], and an empty map gives an empty string; HashMap order
     * means key order in the text is not fixed.
     */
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

    /**
     * Returns fund only when Connection saw a non-empty JSON array; an empty array [] counts as
     * notfund.
     */
    public Result SearchForGet(String sqltxt){
        requestUrl=Common.cn+"&function=get";
        if(!Connection(sqltxt)){
            getResult = Result.notfund;
        }else{
            getResult=Result.fund;
        }
        return getResult;
    }

    public Result Update(String sqltxt){
        requestUrl=Common.cn+"&function=modify"; //更新資料庫資料
        if(!Connection(sqltxt)){
            getResult=Result.unmodified;
        }else{
            getResult=Result.modified;
        }
        return getResult;
    }

    /**
     * Sends an empty sqlcmd, so the server acts only on the function name and any queued
     * parameters.
     */
    public Result UpdateCall(){
        requestUrl=Common.cn+"&function=updatecall";
        if(!Connection("")){
            getResult=Result.unmodified;
        }else{
            getResult=Result.modified;
        }
        return getResult;
    }

    public Result GetPorductClass(){
        requestUrl=Common.cn+"&function=product";
        if(!Connection("")){
            getResult = Result.notfund;
        }else{
            getResult=Result.fund;
        }
        return getResult;
    }

    /**
     * Builds a GET URL with parameter and sqlcmd values, reads the whole body and returns true
     * only if it parses into a JSON array with at least one element; an empty body, [], non-array
     * JSON, a timeout or an error status all give false.
     */
    boolean Connection(String sqlCmd){
        ResultText="";
        try{
            // Both values are URL-encoded as UTF-8 so brackets, quotes, spaces and @ signs in SQL
            // text survive the query string.
            URL Url = new URL(requestUrl+"&parameter="+ URLEncoder.encode(ParameterToString(), "UTF-8")+"&sqlcmd="+URLEncoder.encode(sqlCmd, "UTF-8"));
            HttpURLConnection conn = (HttpURLConnection) Url.openConnection();
            // 20000 ms, i.e. 20 seconds each for connecting and for reading.
            conn.setConnectTimeout(20000);//設定連線Timeout
            conn.setReadTimeout(20000);//設定讀取Timeout
            conn.connect();    //建立連線

            // Reading the code completes the request; for an HTTP error status getInputStream on
            // the next line throws, which lands in the catch and returns false.
            conn.getResponseCode(); //確認回應碼
            InputStream in = new BufferedInputStream(conn.getInputStream()); //取得InputStream
            ByteArrayOutputStream baos = new ByteArrayOutputStream(); //需先將InputStream內容存進ByteArrayOutputStream才能呼叫toByteArray()
            int length = 0;
            byte[] buff = new byte[1024]; //1kb
            // Copies the body in chunks of up to 1024 bytes until read returns -1 at end of
            // stream.
            while( (length = in.read(buff)) != -1){
                baos.write(buff, 0 , length);
            }
            byte[] bytes = baos.toByteArray();

            in.close();
            baos.close();
            // Clearing dataArray keeps a previous reply from being seen as this one; queued
            // parameters are cleared only here, after a full read, so on an exception they stay
            // queued for the next call.
            dataArray=null;
            Parameter.clear();
            if(bytes.length>0){
                // Decodes with the platform default charset, which is UTF-8 on Android.
                json=new String(bytes);
                ResultText+=json;
                // A body that is not a JSON array throws JSONException here, which the catch turns
                // into false.
                dataArray=new JSONArray(json);
            }
            if (dataArray==null){
                return false;
            }else{
                if(dataArray.length()>0){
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

    /**
     * Sends the long text as POST form fields rather than in the URL; sqlcmd is empty.
     */
    public Result UpdateLongTxt(String Call_ID,String Columns,String Txt){
        requestUrl=Common.cn+"&function=longtxt"; //更新大型資料資料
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
    /**
     * Sends the photo string as the form field sign together with Call_ID.
     */
    public Result confirmPic(String Call_ID,String photo){
        requestUrl=Common.cn+"&function=sign"; //更新大型資料資料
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

    /**
     * Returns true on HTTP 200 when the body parses as a JSON array, including an empty [], unlike
     * Connection; queued parameters are not cleared here.
     */
    public boolean PostConnection(String sqlCmd, ArrayList<NameValuePair> param){
        try {
            Log.d("connection post",requestUrl+"&parameter="+ URLEncoder.encode(ParameterToString(), "UTF-8")+"&sqlcmd="+URLEncoder.encode(sqlCmd, "UTF-8"));

            DefaultHttpClient httpClient = new DefaultHttpClient(); //建立HTTPPOST連線
            HttpPost httpPost = new HttpPost(requestUrl+"&parameter="+ URLEncoder.encode(ParameterToString(), "UTF-8")+"&sqlcmd="+URLEncoder.encode(sqlCmd, "UTF-8")); //以POST方式與伺服器建立連線
            // Form fields are encoded as UTF-8 in the request body.
            httpPost.setEntity(new UrlEncodedFormEntity(param, "UTF-8")); //設定要Post出去的內容
            HttpResponse response = httpClient.execute(httpPost); //取得回傳內容

            if(response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) //當連線成功時才可進行
            {
                //顯示回傳內容
                data = EntityUtils.toString(response.getEntity(),"UTF-8");
                ResultText=data;
                Log.d("result",data);
                dataArray=new JSONArray(data);
                return true;
            }
            else
            {
                data = EntityUtils.toString(response.getEntity(),"UTF-8");
                ResultText=data;
                Log.d("result",data);
                // A non-200 reply is still parsed; if it is not a JSON array the exception is
                // caught below and its message is appended after the body text.
                dataArray=new JSONArray(data);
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
