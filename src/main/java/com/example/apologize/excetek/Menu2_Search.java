/*
 * Lets a user filter service call records by date range, employee, customer, product name and
 * service number, then lists the matches and opens a detail screen for a tapped one. When the view
 * is ready, one background thread loads the employee, customer and product lists from the
 * database, and a Handler post binds them as autocomplete choices on the UI thread. Leaving the
 * customer or product field starts a similar load of matching service numbers. The search button
 * builds a query from every non-empty field and replaces CallData with the rows. All three loaders
 * share the dialog field, and each posted callback dismisses the dialog held when it runs.
 */
package com.example.apologize.excetek;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.example.apologize.excetek.Base.CallHistory;
import com.example.apologize.excetek.Base.Common;
import com.example.apologize.excetek.Base.DBSearch;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class Menu2_Search extends Fragment
{

    /**
     * Builds the fragment with the given text stored under the "string" key of its arguments
     * Bundle, which the framework keeps when it recreates the fragment.
     */
    public static Menu2_Search newInstance(String text)
    {
        Menu2_Search f = new Menu2_Search();
        Bundle b = new Bundle();
        b.putString("string", text);
        f.setArguments(b);
        return f;
    }

    /**
     * Set in onAttach and used as the context for dialogs, adapters and the detail Intent.
     */
    Context mainActivity;
    /**
     * Row inflater used by CreateCallList, taken from the attached context and separate from the
     * one passed to onCreateView.
     */
    LayoutInflater inflater;

    @Override
    public void onAttach(Context context)
    {
        // Both fields are set before super.onAttach, so they exist before any later lifecycle step
        // reads them.
        mainActivity = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_menu2search, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        edSCall_CallDate = (EditText) getView().findViewById(R.id.edSCall_CallDate);
        edECall_CallDate = (EditText) getView().findViewById(R.id.edECall_CallDate);

        imSCall_DatePick = (ImageView) getView().findViewById(R.id.imSCall_DatePick);
        // Both picker icons share one listener, and DatePickToEditText tells them apart by view
        // id.
        imSCall_DatePick.setOnClickListener(DatePick);

        imECall_DatePick = (ImageView) getView().findViewById(R.id.imECall_DatePick);
        imECall_DatePick.setOnClickListener(DatePick);

        imSCall_Clear = (ImageView) getView().findViewById(R.id.imSCall_Clear);
        // The clear icons share one listener too; DateClear tells them apart through the R.id
        // constants.
        imSCall_Clear.setOnClickListener(DateClear);

        imECall_Clear = (ImageView) getView().findViewById(R.id.imECall_Clear);
        imECall_Clear.setOnClickListener(DateClear);

        edCall_EmployeeNO = (AutoCompleteTextView) getView().findViewById(R.id.edCall_EmployeeNO);
        edCall_EmployeeNO.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opens the full suggestion list on tap, so a choice can be made without typing a
                // first character.
                edCall_EmployeeNO.showDropDown();
            }
        });

        edCall_CustomerNO = (AutoCompleteTextView) getView().findViewById(R.id.edCall_CustomerNO);
        edCall_CustomerNO.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                edCall_CustomerNO.showDropDown();
            }
        });
        // Leaving this field, or the product name field below, reloads the service number choices
        // from whatever both fields hold.
        edCall_CustomerNO.setOnFocusChangeListener(onFocusChangeListener);

        edCall_ASSName = (AutoCompleteTextView) getView().findViewById(R.id.edCall_ASSName);
        edCall_ASSName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                edCall_ASSName.showDropDown();
            }
        });
        edCall_ASSName.setOnFocusChangeListener(onFocusChangeListener);

        edCall_ASSNO = (AutoCompleteTextView) getView().findViewById(R.id.edCall_ASSNO);
        edCall_ASSNO.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                edCall_ASSNO.showDropDown();
            }
        });

        btnSearch = (Button) getView().findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(btnSearchClick);

        listView = (ListView) getView().findViewById(R.id.listView);
        listView.setOnItemClickListener(listclick);

        // Runs last, after every view field is bound, because its posted callback sets adapters on
        // them and may disable the employee field.
        GetData();
    }

    AutoCompleteTextView edCall_EmployeeNO, edCall_CustomerNO, edCall_ASSName, edCall_ASSNO;
    ImageView imSCall_DatePick, imECall_DatePick, imSCall_Clear, imECall_Clear;
    Button btnSearch;
    EditText edSCall_CallDate, edECall_CallDate;
    ListView listView;

    /**
     * Built with no Looper argument, so it posts to the looper of the thread that constructs the
     * fragment; the posted callbacks touch views and rely on that being the UI thread.
     */
    Handler myHandler = new Handler();
    ProgressDialog dialog = null;

    /**
     * Backing lists for the autocomplete adapters; each is refilled by its loader and bound to an
     * adapter only on the UI thread.
     */
    List<String> EM_No = new ArrayList<String>();
    List<String> Cust_No = new ArrayList<String>();
    List<String> ProductNames = new ArrayList<String>();
    List<String> ASS_No = new ArrayList<String>();
    /**
     * Set by GetEMList when the user may see only their own calls; nothing in this class sets it
     * back to false.
     */
    boolean CheckOnlySelf = false;

    void GetData()
    {
        dialog = new ProgressDialog(mainActivity);
        dialog = ProgressDialog.show(mainActivity, getString(R.string.loading), getString(R.string.wait));

        // The three loads run one after another on this thread, and each catches its own errors,
        // so one failed query leaves only its own list empty.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    GetEMList();
                    GetCustList();
                    GetASSName();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // Posted from finally, so the lists are bound and the dialog is dismissed even
                    // when a load throws.
                    myHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            EMListToedEmployee_Name1();
                            CustListToedCall_CustomerNO();
                            ProductListToedCall_ASSName();
                            dialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    void GetEMList()
    {
        try
        {
            StringBuilder sbSql = new StringBuilder();
            // The "0=0" clause lets every optional filter be appended with a leading " and".
            sbSql.append("select Employee_NO,Employee_Name1,Company_NO from web_employee where 0=0");
            // A ViewAllTF of "0" limits rows to the user's company; if ManagerCalendar is also
            // "0", only the user's own row is kept and the field is later locked to it.
            if (Common.Employee_ViewAllTF.equals("0"))
            {
                sbSql.append(" and Company_NO=@Company_NO");

                if (Common.Employee_ManagerCalendar.equals("0"))
                {
                    sbSql.append(" and Employee_NO=@Employee_NO");
                    CheckOnlySelf = true;
                }
            }

            // Cleared first, so a result other than fund, or an exception, leaves the list empty
            // instead of holding the previous load.
            EM_No.clear();
            DBSearch searchdb = new DBSearch();
            searchdb.PutParameter("Company_NO", Common.Company_NO);
            searchdb.PutParameter("Employee_NO", Common.user_no);
            // Only a fund result reads dataArray, in which each element is one row object keyed by
            // column name.
            if (searchdb.SearchForGet(sbSql.toString()) == DBSearch.Result.fund)
            {
                for (int i = 0; i < searchdb.dataArray.length(); i++)
                {
                    JSONObject obj = searchdb.dataArray.getJSONObject(i);
                    // The entry format is Name-EmployeeNO-CompanyNO. btnSearchClick splits on "-"
                    // and takes the part before the company as the employee number, so a name
                    // that contains "-" does not move it.
                    EM_No.add(obj.getString("Employee_Name1") + "-" + obj.getString("Employee_NO") + "-" + obj.getString("Company_NO"));
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    void EMListToedEmployee_Name1()
    {
        // The adapter wraps EM_No itself, so the list may only change on the UI thread while it is
        // bound.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_list_item_1, EM_No);
        edCall_EmployeeNO.setAdapter(adapter);

        if (CheckOnlySelf)
        {
            // Fills the field with the user's own entry in the same Name-EmployeeNO-CompanyNO
            // form, so the search still finds the employee number second from the end, and
            // disables the field so it cannot be changed.
            edCall_EmployeeNO.setText(Common.user_name + "-" + Common.user_no + "-" + Common.Company_NO);
            edCall_EmployeeNO.setEnabled(false);
        }
    }

    void GetCustList()
    {
        try
        {
            StringBuilder sbSql = new StringBuilder();
            sbSql.append("select Customer_NO,Customer_Name2 from web_customer where 0=0");
            // Applies the same company limit as the employee list, with no own-row narrowing.
            if (Common.Employee_ViewAllTF.equals("0"))
            {
                sbSql.append(" and Company_NO=@Company_NO");
            }

            // Cleared before querying for the same reason as EM_No.
            Cust_No.clear();
            DBSearch searchdb = new DBSearch();
            searchdb.PutParameter("Company_NO", Common.Company_NO);
            if (searchdb.SearchForGet(sbSql.toString()) == DBSearch.Result.fund)
            {
                for (int i = 0; i < searchdb.dataArray.length(); i++)
                {
                    JSONObject obj = searchdb.dataArray.getJSONObject(i);
                    // The entry format is Name-CustomerNO. The ASS lookup and the search both take
                    // the last "-" part, so a name that contains "-" does not move it.
                    Cust_No.add(obj.getString("Customer_Name2") + "-" + obj.getString("Customer_NO"));
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    void CustListToedCall_CustomerNO()
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_list_item_1, Cust_No);
        // The customer choices read "Name-CustomerNO", and both the service number lookup and the
        // search recover the number from that text.
        edCall_CustomerNO.setAdapter(adapter);
    }

    void GetASSName()
    {
        try
        {
            StringBuilder sbSql = new StringBuilder();
            // Product names are loaded with no company or user filter.
            sbSql.append("select Product_Name from web_product");

            // Cleared first, so a failed or empty query leaves no stale names.
            ProductNames.clear();
            DBSearch searchdb = new DBSearch();
            if (searchdb.SearchForGet(sbSql.toString()) == DBSearch.Result.fund)
            {
                for (int i = 0; i < searchdb.dataArray.length(); i++)
                {
                    JSONObject obj = searchdb.dataArray.getJSONObject(i);
                    ProductNames.add(obj.getString("Product_Name"));
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    void ProductListToedCall_ASSName()
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_list_item_1, ProductNames);
        // Choices for the product name field; the service number lookup and the search compare its
        // trimmed text exactly against ASS_Name and Call_ASSName.
        edCall_ASSName.setAdapter(adapter);
    }

    View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View view, boolean b)
        {
            // Acts only when focus leaves the field and the field holds non-blank text; gaining
            // focus, or leaving the field empty, does nothing.
            if (b == false)
            {
                if ((((AutoCompleteTextView) view).getText().toString().trim().length()) != 0)
                    {
                    dialog = new ProgressDialog(mainActivity);
                    dialog = ProgressDialog.show(mainActivity, getString(R.string.loading), getString(R.string.wait));
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            DBSearch search = new DBSearch();
                            StringBuilder sbSql = new StringBuilder();
                            final List<String> rows = new ArrayList<String>();
                            // Each filter below is added only for a non-empty field, so with just
                            // one of the two fields filled the numbers are narrowed by that field
                            // alone.
                            sbSql.append("select ASS_NO from web_aftersaleservice where 0=0");
                            if (edCall_CustomerNO.getText().toString().trim().length() > 0 ) {
                                sbSql.append(" and Customer_NO=@Customer_NO");
                                // The customer number is the last "-" part: "AB-C1" binds "C1",
                                // and text with no "-" is bound whole. Text of only dashes splits
                                // to an empty array, so the length check binds an empty string
                                // instead of indexing past the array.
                                String[] arrCustomer = edCall_CustomerNO.getText().toString().trim().split("-");
                                search.PutParameter("Customer_NO", (arrCustomer.length>0)?arrCustomer[arrCustomer.length-1]:"");
                            }
                            if (edCall_ASSName.getText().toString().trim().length() > 0) {
                                sbSql.append(" and ASS_Name=@ASS_Name");
                                // The product name is matched exactly as trimmed, with no pattern.
                                search.PutParameter("ASS_Name", edCall_ASSName.getText().toString().trim());
                            }

                            // The rows are gathered apart, because edCall_ASSNO may still hold an
                            // adapter over ASS_No; that list is changed only in the posted callback.
                            try {
                                if (search.SearchForGet(sbSql.toString()) == DBSearch.Result.fund) {
                                    for (int i = 0; i < search.dataArray.length(); i++) {
                                        JSONObject obj = search.dataArray.getJSONObject(i);
                                        rows.add(obj.getString("ASS_NO"));
                                    }
                                }
                            } catch (Exception ex)
                            {
                                ex.printStackTrace();
                            } finally
                            {
                                // Posted from finally, so the adapter is reset and the dialog
                                // dismissed even after a failed query, in which case the choices
                                // become empty.
                                myHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // ASS_No is refilled in place on the UI thread, then a new
                                        // adapter is set so the dropdown shows the refreshed
                                        // numbers.
                                        ASS_No.clear();
                                        ASS_No.addAll(rows);
                                        ArrayAdapter<String> adt = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_list_item_1, ASS_No);
                                        edCall_ASSNO.setAdapter(adt);

                                        dialog.dismiss();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        }
    };

    View.OnClickListener btnSearchClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The search runs on a worker thread while this dialog blocks input, and the posted
            // callback dismisses it.
            dialog = new ProgressDialog(mainActivity);
            dialog = ProgressDialog.show(mainActivity, getString(R.string.loading), getString(R.string.wait));

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    final List<HashMap<String, String>> rows = new ArrayList<>();
                    try
                    {
                        DBSearch searchdb = new DBSearch();
                        StringBuilder sbSql = new StringBuilder();

                        // The left join supplies web_customer.Company_NO for the company filter.
                        // The length condition keeps only calls with an employee number and, like
                        // 0=0, lets each filter start with " and".
                        sbSql.append("select web_call.* from web_call left join web_customer on web_call.Call_CustomerNO = web_customer.Customer_NO where length(web_call.Call_EmployeeNO) > 0");

                        if (Common.Employee_ViewAllTF.equals("0"))
                        {
                            sbSql.append(" and web_customer.Company_NO=@Company_NO");
                            searchdb.PutParameter("Company_NO", Common.Company_NO);
                        }

                        // Both date bounds are inclusive and compared against the text as entered;
                        // the picker writes it as year-MM-dd with a two-digit month and day.
                        if (edSCall_CallDate.getText().toString().trim().length() > 0)
                        {
                            sbSql.append(" and web_call.Call_ServiceDate>=@SCall_ServiceDate");
                            searchdb.PutParameter("SCall_ServiceDate", edSCall_CallDate.getText().toString().trim());
                        }

                        if (edECall_CallDate.getText().toString().trim().length() > 0)
                        {
                            sbSql.append(" and web_call.Call_ServiceDate<=@ECall_ServiceDate");
                            searchdb.PutParameter("ECall_ServiceDate", edECall_CallDate.getText().toString().trim());
                        }

                        if (edCall_EmployeeNO.getText().toString().trim().length() > 0)
                        {
                            // The employee number is the part second from the end, so "Ann-E01-C1"
                            // gives "E01". Text with fewer than two parts adds no employee filter
                            // at all.
                            String[] EME_Arr = edCall_EmployeeNO.getText().toString().trim().split("-");
                            if (EME_Arr.length >= 2)
                            {
                                sbSql.append(" and web_call.Call_EmployeeNO like @Call_EmployeeNO");
                                // Wrapped in "%" for a like match, so any Call_EmployeeNO that
                                // contains the number matches, not only an equal one.
                                searchdb.PutParameter("Call_EmployeeNO", "%" + EME_Arr[EME_Arr.length - 2] + "%");
                            }
                        }
                        if (edCall_CustomerNO.getText().toString().trim().length() > 0)
                        {
                            // Unlike the service number lookup, a customer text with no "-" adds
                            // no filter here; with a "-", the last part must equal
                            // Call_CustomerNO.
                            String[] CUS_Arr = edCall_CustomerNO.getText().toString().trim().split("-");
                            if (CUS_Arr.length >= 2)
                            {
                                sbSql.append(" and web_call.Call_CustomerNO = @Call_CustomerNO");
                                searchdb.PutParameter("Call_CustomerNO", CUS_Arr[CUS_Arr.length - 1]);
                            }
                        }
                        if (edCall_ASSName.getText().toString().trim().length() > 0)
                        {
                            sbSql.append(" and web_call.Call_ASSName=@Call_ASSName");
                            // Matched exactly as trimmed, the same text rule as the service number
                            // lookup.
                            searchdb.PutParameter("Call_ASSName", edCall_ASSName.getText().toString().trim());
                        }
                        if (edCall_ASSNO.getText().toString().trim().length() > 0)
                        {
                            sbSql.append(" and web_call.Call_ASSNO=@Call_ASSNO");
                            // Upper-cased before binding, so a number typed in lower case is
                            // compared in upper case.
                            searchdb.PutParameter("Call_ASSNO", edCall_ASSNO.getText().toString().trim().toUpperCase());
                        }

                        // Results come back ordered by service date, then by time within a date.
                        sbSql.append(" order by web_call.Call_ServiceDate,web_call.Call_ServiceTime");

                        // The rows are gathered apart, because CallData backs the list on
                        // screen; it is changed only in the posted callback.
                        if (searchdb.SearchForGet(sbSql.toString()) == DBSearch.Result.fund)
                        {
                            for (int i = 0; i < searchdb.dataArray.length(); i++)
                            {
                                JSONObject obj = searchdb.dataArray.getJSONObject(i);

                                // Each row object becomes a map with one entry per returned
                                // column, so the list and the detail screen read columns by name.
                                Iterator<String> keys = obj.keys();
                                HashMap<String, String> item = new HashMap<String, String>();
                                while (keys.hasNext())
                                {
                                    String key = keys.next();
                                    // Every column is kept as a string. A value that is only "null",
                                    // as JSON nulls read, is blanked; text inside values is kept.
                                    item.put(key, obj.getString(key).equals("null") ? "" : obj.getString(key));
                                }
                                rows.add(item);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Posted from finally, so CallData is replaced and the list rebuilt even
                        // after a failure, which shows an empty list.
                        myHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                CallData.clear();
                                CallData.addAll(rows);
                                CreateCallList();
                                dialog.dismiss();
                            }
                        });
                    }
                }
            }).start();
        }
    };

    /**
     * Static, so the rows outlive this fragment instance; the adapter and the click handler both
     * index it by list position.
     */
    public static List<HashMap<String, String>> CallData = new ArrayList<>();

    void CreateCallList()
    {
        // A new adapter is set after each search. Its methods read CallData live, so it reflects
        // the list replaced in the posted callback.
        listView.setAdapter(new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return CallData.size();
            }

            @Override
            public Object getItem(int i)
            {
                return CallData.get(i);
            }

            @Override
            public long getItemId(int i)
            {
                // Ids are not used, because the click handler works from the position.
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup)
            {
                // Each row is inflated from the attached inflater with no parent view.
                View setView = inflater.inflate(R.layout.menu2_calender_list, null);
                ((TextView) setView.findViewById(R.id.tvCustName)).setText(CallData.get(i).get("Call_CustomerName1"));
                String SerDate = CallData.get(i).get("Call_ServiceDate");
                // A service date whose text holds a "T00:00:00" time part gets it swapped for a
                // space and Call_ServiceTime, so "DT00:00:00" with time "09:30" shows "D 09:30";
                // other date text is shown unchanged.
                SerDate = SerDate.replace("T00:00:00", " " + CallData.get(i).get("Call_ServiceTime"));
                ((TextView) setView.findViewById(R.id.tvServiceTime)).setText(SerDate);
                ((TextView) setView.findViewById(R.id.tvContent)).setText(CallData.get(i).get("Call_Content").replace("<br />", ""));
                ((TextView) setView.findViewById(R.id.tvTel)).setText(CallData.get(i).get("Call_CustomerTel"));
                ((TextView) setView.findViewById(R.id.tvPerson)).setText(CallData.get(i).get("Call_CustomerPerson"));
                ((TextView) setView.findViewById(R.id.tvAddr)).setText(CallData.get(i).get("Call_CustomerAddress"));
                ((TableRow) setView.findViewById(R.id.tbrow)).setVisibility(View.VISIBLE);
                ((TextView) setView.findViewById(R.id.tvEmployee)).setText(CallData.get(i).get("Call_EmployeeName1"));

                ImageView im = (ImageView) setView.findViewById(R.id.iv1);
                // Call_CSID values "3" to "6" each pick their own drawable; any other value,
                // including the blank that a JSON null becomes, hides the icon.
                switch (CallData.get(i).get("Call_CSID"))
                {
                    case "3":
                        im.setBackgroundResource(R.drawable.csid3);
                        break;
                    case "4":
                        im.setBackgroundResource(R.drawable.csid4);
                        break;
                    case "5":
                        im.setBackgroundResource(R.drawable.csid5);
                        break;
                    case "6":
                        im.setBackgroundResource(R.drawable.csid6);
                        break;
                    default:
                        im.setVisibility(View.GONE);
                        break;
                }
                ((ImageView) setView.findViewById(R.id.iv2)).setVisibility(View.GONE);
                // Tags the row view with its Call_ID.
                setView.setTag(CallData.get(i).get("Call_ID"));
                return setView;
            }
        });
    }

    AdapterView.OnItemClickListener listclick = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
        {
            // Hands the chosen row to the detail screen through the static CallHistory.SelectItem,
            // which must be set before the activity starts.
            CallHistory.SelectItem = CallData.get(i);

            Intent it = new Intent(mainActivity, CallHistory_Detail.class);
            startActivity(it);
        }
    };

    void DatePickToEditText(final int id)
    {
        // Defaults to today. Calendar.MONTH is already zero-based, as DatePickerDialog expects, so
        // the default needs no shift.
        Calendar c = Calendar.getInstance();
        String[] date = {"" + c.get(Calendar.YEAR), "" + c.get(Calendar.MONTH), "" + c.get(Calendar.DATE)};
        if (id == imSCall_DatePick.getId() && edSCall_CallDate.getText().toString().trim().length() > 0)
        {
            // The field must hold year-MM-dd; it is split into three parts and its month lowered
            // by one, so a month of "03" becomes index 2.
            date = edSCall_CallDate.getText().toString().trim().split("-");
            date[1] = "" + (Integer.parseInt(date[1]) - 1);
        }
        else if (id == imECall_DatePick.getId() && edECall_CallDate.getText().toString().trim().length() > 0)
        {
            date = edECall_CallDate.getText().toString().trim().split("-");
            date[1] = "" + (Integer.parseInt(date[1]) - 1);
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(mainActivity, new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker datePicker, int Year, int Month, int DayOfMonth)
            {
                // The final id chooses which field gets the result. The month comes back
                // zero-based, so 1 is added back and month and day are zero-padded: index 2 and
                // day 9 give "03" and "09".
                if (id == imSCall_DatePick.getId())
                {
                    edSCall_CallDate.setText(String.valueOf(Year) + "-" + String.format("%02d", Month + 1) + "-" + String.format("%02d", DayOfMonth));

                }
                else if (id == imECall_DatePick.getId())
                {
                    edECall_CallDate.setText(String.valueOf(Year) + "-" + String.format("%02d", Month + 1) + "-" + String.format("%02d", DayOfMonth));
                }
            }
        }, Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]));
        datePickerDialog.show();

    }

    View.OnClickListener DatePick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Passes the icon's id so the picker knows which date field to fill.
            DatePickToEditText(view.getId());
        }
    };

    View.OnClickListener DateClear = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            DateClear(view.getId());
        }
    };

    /**
     * Empties the matching date field, which drops that bound from the next search.
     */
    void DateClear(int id)
    {
        if (id == R.id.imSCall_Clear)
        {
            edSCall_CallDate.setText("");
        }
        else if (id == R.id.imECall_Clear)
        {
            edECall_CallDate.setText("");
        }
    }
}
