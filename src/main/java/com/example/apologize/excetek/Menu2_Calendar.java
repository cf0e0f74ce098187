/*
 * Shows a month calendar of 42 day cells above a list of the calls for the selected day, all read
 * from the local SQLite call table through MyDBHelper. Each cell has a badge counting the stored
 * calls with Call_CSID 3 for its date. onActivityCreated builds listDay from the layout and wires
 * the month buttons and the list; InitCalendar then draws the current month, highlights today and
 * lists today's calls. Tapping a dated cell moves the selection and Current to that date and
 * reloads the list, and tapping a list row opens CallInfo for that row's Call_ID. When
 * Menu2.FCMKey holds a key, InitCalendar consumes it and opens CallInfo for it. If that call is
 * not stored yet and the network is up, calls are downloaded first.
 */
package com.example.apologize.excetek;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.example.apologize.excetek.Base.MyDBHelper;
import com.example.apologize.excetek.Base.NetWork;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Menu2_Calendar extends Fragment
{
    TextView tvMon;
    Button btnMonLess;
    Button btnMonAdd;
    /**
     * The month being displayed. FormatCalendar reads only its year and month, and the arrow
     * buttons step it by one month.
     */
    Calendar  MainCalendar;
    /**
     * The highlighted day cell, set by InitCalendar to today's cell and by day taps. The month
     * buttons clear its highlight before redrawing.
     */
    TextView  SelectDay;
    TableRow tableRow;
    ListView   listView;
    /**
     * The selected date. FormatCalendar highlights the cell whose date equals it, so after a month
     * change the highlight returns only if the selected date falls in the shown month.
     */
    Calendar Current;
    /**
     * Progress dialog shown during ReLoadCall; it is null until then.
     */
    ProgressDialog dialog = null;
    Handler myHandler = new Handler();
    /**
     * Taken from the attached context in onAttach and used by the list adapter to inflate rows.
     */
    LayoutInflater inflater;


    public static Menu2_Calendar newInstance(String text)
    {
        Menu2_Calendar f = new Menu2_Calendar();
        Bundle b = new Bundle();
        b.putString("string", text);

        f.setArguments(b);

        return f;
    }

    /**
     * Context from onAttach. It is used for database helpers and intents, including inside the
     * Runnable posted after a download.
     */
    Context mainActivity;

    @Override
    public void onAttach(Context activity)
    {
        mainActivity=activity;
        inflater=(LayoutInflater)  activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.activity_menu2calendar, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);


        // Must run before InitCalendar, because FormatCalendar indexes listDay by cell position.
        TextViewPutList(getView());
        MainCalendar = Calendar.getInstance();
        tvMon = (TextView)getView().findViewById(R.id.tvMon);
        btnMonLess = (Button)getView().findViewById(R.id.btnMonLess);
        btnMonLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Removes the highlight before the cells are refilled with another month's dates.
                // Each TextView keeps its grid position, so without this that position would stay
                // highlighted under a different date.
                SelectDay.setBackgroundColor(Color.WHITE);
                // Calendar.add carries across years, so stepping back from month 1 gives month 12
                // of the previous year.
                MainCalendar.add(Calendar.MONTH, -1);
                FormatCalendar(MainCalendar);
            }
        });

        btnMonAdd = (Button)getView().findViewById(R.id.btnMonAdd);
        btnMonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                SelectDay.setBackgroundColor(Color.WHITE);
                MainCalendar.add(Calendar.MONTH, 1);
                FormatCalendar(MainCalendar);
            }
        });

        tableRow=(TableRow)getView().findViewById(R.id.tableRow);
        listView = (ListView)getView().findViewById(R.id.listView);
        listView.setOnItemClickListener(listClick);

        InitCalendar();

    }

    void InitCalendar()
    {


        // Resets both the shown month and the selection to now. Calling InitCalendar again, as
        // ReLoadCall does, therefore jumps back to the current month.
        MainCalendar = Calendar.getInstance();
        Current = Calendar.getInstance();
        FormatCalendar(MainCalendar);

        SimpleDateFormat   format   =   new SimpleDateFormat( "yyyy-MM-dd");
        String  thisday=format.format(new Date());
        // Only cells of the shown month carry a date, and that month is now the current one, so
        // exactly one cell matches today.
        for(Day day:listDay)
        {
            if(day.Date.equals(thisday))
            {
                SelectDay=day.tvDay;
                SelectDay.setBackgroundColor(Color.parseColor("#77DDFF"));
            }
        }
        // Lists today's calls whatever day was selected before.
        GetMissionList(thisday);

        // The key is cleared before the call is opened, so a later InitCalendar (including the one
        // ReLoadCall runs after downloading) does not act on the same key again.
        if(Menu2.FCMKey.trim().length()>0)
        {
            String key = Menu2.FCMKey.trim();
            Menu2.FCMKey="";
            OpenFCM_CallInfo(key);

        }
    }

    void FormatCalendar(Calendar cal)
    {
        Calendar temp =Calendar.getInstance();
        // temp is moved to day 1 of cal's month. Its time of day is left as now, which does not
        // matter because only dates are formatted.
        temp.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH), 1);
        tvMon.setText(temp.get(Calendar.YEAR) + " / "+(temp.get(Calendar.MONTH) + 1));
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so start runs from 0 to 6 and is used directly as
        // the cell index of the 1st. A month whose 1st is a Wednesday (4) gets start 3.
        int start= temp.get(Calendar.DAY_OF_WEEK)-1;
        int daysInMonth = temp.getActualMaximum(Calendar.DAY_OF_MONTH);
        SimpleDateFormat Dayformat = new SimpleDateFormat("yyyy-MM-dd");

        // All 42 cells are cleared first, so dates and badges from a longer or differently aligned
        // month do not remain.
        for(Day d:listDay)
        {
            d.Date="";
            d.tvDay.setText("");
            d.tvCount.setText("");
            d.tvCount.setVisibility(View.GONE);
        }

        // Indices run from start to start+daysInMonth-1. The largest possible is 6+31-1 = 36,
        // which stays within the 42 cells.
        for(int i=start;i<start+daysInMonth;i++)
        {
            Day d= listDay.get(i);
            d.Date=Dayformat.format(temp.getTime());
            d.tvDay.setText(temp.get(Calendar.DATE) + "");
            temp.add(Calendar.DATE, 1);

            if(d.Date.equals(Dayformat.format(Current.getTime())))
            {
                d.tvDay.setBackgroundColor(Color.parseColor("#77DDFF"));
            }

            // Stored service dates carry a midnight time suffix, so the key takes the form
            // yyyy-MM-ddT00:00:00. Each dated cell opens its own database query.
            int count = GetDayMissionCount(d.Date+"T00:00:00");
            if(count>0)
            {
                d.tvCount.setText(""+count);
                d.tvCount.setVisibility(View.VISIBLE);
            }
        }

        // Index 35 gets a date only when start+daysInMonth exceeds 35; for example, a 31-day month
        // with start 5 fills indices up to 35. Otherwise tableRow is hidden.
        if(listDay.get(35).Date.equals(""))
        {
            tableRow.setVisibility(View.GONE);
        }
        else
        {
            tableRow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counts the call rows for the given date string whose Call_CSID is 3. Any database error is
     * printed and the method returns 0. The cursor and database are closed in finally on both
     * paths.
     */
    int GetDayMissionCount(String Date)
    {
        MyDBHelper myDBHelper = new MyDBHelper(mainActivity);
        SQLiteDatabase db = null;
        Cursor cor =null;
        int count=0;
        try
        {
            db = myDBHelper.getReadableDatabase();

            cor =db.rawQuery("select * from call where Call_ServiceDate='"+Date+"' and Call_CSID=3",null);
            count=cor.getCount();

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if(cor!=null) cor.close();
            if(null!=db)db.close();
        }
        return count;
    }

    /**
     * The 42 cells in grid order, filled by TextViewPutList and rewritten in place by
     * FormatCalendar.
     */
    List<Day>  listDay=new ArrayList<Day>();
    /**
     * Pairs a day-number TextView and its count badge with the yyyy-MM-dd date the cell currently
     * shows. An empty Date marks a cell outside the shown month.
     */
    class Day
    {
        public String Date ="";
        public TextView tvDay;
        public TextView tvCount;
        public Day(){}
        public  Day(View dayView,View countView)
        {
            tvDay = (TextView)dayView;
            tvCount =(TextView)countView;
            // Click is an instance field initializer, which runs before this constructor body, so
            // it is already set here.
            tvDay.setOnClickListener(Click);

        }

        View.OnClickListener  Click=new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                    // Cells outside the shown month have an empty Date and ignore taps.
                    if (!Date.equals(""))
                    {

                        if(SelectDay!=null)
                        {
                            SelectDay.setBackgroundColor(Color.TRANSPARENT);
                        }


                        SelectDay = tvDay;
                        SelectDay.setBackgroundColor(Color.parseColor("#77DDFF"));
                        // Date is yyyy-MM-dd, so the parts are year, month and day. Calendar
                        // months start at 0, hence the -1 below.
                        String[] arr = Date.split("-");

                        int year    = Integer.parseInt(arr[0]);
                        int month  = Integer.parseInt(arr[1])-1;
                        int day      = Integer.parseInt(arr[2]);

                        // Current keeps its time of day; FormatCalendar compares only the
                        // formatted date.
                        Current.set(year, month, day);

                        GetMissionList(Date);
                    }

            }
        };
    }

    /**
     * Reads the Call_ID that getView stored as the row's tag and passes it to CallInfo with
     * request code 11.
     */
    ListView.OnItemClickListener  listClick=new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
        {

            Intent intent = new Intent(mainActivity,CallInfo.class);

            intent.putExtra("Call_ID",view.getTag().toString());

            startActivityForResult(intent,11);
        }
    };

    /**
     * Loads every stored call for the date, ordered by Call_ServiceTime, and copies the needed
     * columns into maps. It closes the cursor and database before installing a new adapter over
     * that list. Unlike the badge count, it does not filter by Call_CSID.
     */
    void GetMissionList(String Date)
    {
        MyDBHelper myDBHelper = new MyDBHelper(mainActivity);
        SQLiteDatabase db =myDBHelper.getReadableDatabase();
        Cursor cursor =db.rawQuery("select * from call where Call_ServiceDate='"+Date+"T00:00:00' order by Call_ServiceTime",null);
        final List<HashMap<String, String>> Data = new ArrayList<HashMap<String, String>>();

        while(cursor.moveToNext())
        {
            HashMap<String, String> item = new HashMap<>();
            item.put("Call_CustomerName1", cursor.getString(cursor.getColumnIndex("Call_CustomerName1"))) ;
            item.put("Call_ServiceTime",cursor.getString(cursor.getColumnIndex("Call_ServiceTime")));
            item.put("Call_Content",cursor.getString(cursor.getColumnIndex("Call_Content")));
            item.put("Call_ID",cursor.getString(cursor.getColumnIndex("Call_ID")));

            item.put("Call_CustomerTel",cursor.getString(cursor.getColumnIndex("Call_CustomerTel")));
            item.put("Call_CustomerPerson",cursor.getString(cursor.getColumnIndex("Call_CustomerPerson")));
            item.put("Call_CSID",cursor.getString(cursor.getColumnIndex("Call_CSID")));
            item.put("Call_CustomerAddress",cursor.getString(cursor.getColumnIndex("Call_CustomerAddress")));
            item.put("isupload",cursor.getString(cursor.getColumnIndex("isupload")));
            Data.add(item);
        }
        cursor.close();
        db.close();

        listView.setAdapter(new BaseAdapter()
        {
            @Override
            public int getCount()
            {
                return Data.size();
            }

            @Override
            public Object getItem(int i)
            {
                return Data.get(i);
            }

            @Override
            public long getItemId(int i)
            {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup)
            {
                View row = inflater.inflate(R.layout.menu2_calender_list,null);
                ((TextView)row.findViewById(R.id.tvCustName)).setText(Data.get(i).get("Call_CustomerName1"));
                // Only the first two colon-separated parts are shown, so 09:30:00 becomes 09:30.
                String[] arr = Data.get(i).get("Call_ServiceTime").split(":");
                ((TextView)row.findViewById(R.id.tvServiceTime)).setText(arr[0]+":"+arr[1]);

                ((TextView)row.findViewById(R.id.tvContent)).setText(Data.get(i).get("Call_Content").replace("<br />", ""));
                ((TextView)row.findViewById(R.id.tvTel)).setText(Data.get(i).get("Call_CustomerTel"));
                ((TextView)row.findViewById(R.id.tvPerson)).setText(Data.get(i).get("Call_CustomerPerson"));
                ((TextView)row.findViewById(R.id.tvAddr)).setText(Data.get(i).get("Call_CustomerAddress"));

                ImageView im = (ImageView)row.findViewById(R.id.iv1);

                // Each listed Call_CSID value picks its icon; any other value hides the icon.
                switch (Data.get(i).get("Call_CSID"))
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

                // The second icon stays visible unless isupload is exactly "0".
                if(Data.get(i).get("isupload").equals("0"))
                {
                    (row.findViewById(R.id.iv2)).setVisibility(View.GONE);
                }
                // listClick reads this tag back as the Call_ID.
                row.setTag( Data.get(i).get("Call_ID"));
                return row;
            }
        });
    }

    /**
     * Cell order must follow the grid: row r, column c is index 7*r + c, which matches the start
     * offset in FormatCalendar.
     */
    void TextViewPutList(View v)
    {
      // Cleared so a repeated call does not leave old Day objects at indices 0 to 41, where
      // FormatCalendar would keep writing.
      listDay.clear();

        listDay.add(new Day(v.findViewById(R.id.d01),v.findViewById(R.id.c01)));
        listDay.add(new Day(v.findViewById(R.id.d02),v.findViewById(R.id.c02)));
        listDay.add(new Day(v.findViewById(R.id.d03),v.findViewById(R.id.c03)));
        listDay.add(new Day(v.findViewById(R.id.d04),v.findViewById(R.id.c04)));
        listDay.add(new Day(v.findViewById(R.id.d05),v.findViewById(R.id.c05)));
        listDay.add(new Day(v.findViewById(R.id.d06),v.findViewById(R.id.c06)));
        listDay.add(new Day(v.findViewById(R.id.d07),v.findViewById(R.id.c07)));

        listDay.add(new Day(v.findViewById(R.id.d11),v.findViewById(R.id.c11)));
        listDay.add(new Day(v.findViewById(R.id.d12),v.findViewById(R.id.c12)));
        listDay.add(new Day(v.findViewById(R.id.d13),v.findViewById(R.id.c13)));
        listDay.add(new Day(v.findViewById(R.id.d14),v.findViewById(R.id.c14)));
        listDay.add(new Day(v.findViewById(R.id.d15),v.findViewById(R.id.c15)));
        listDay.add(new Day(v.findViewById(R.id.d16),v.findViewById(R.id.c16)));
        listDay.add(new Day(v.findViewById(R.id.d17),v.findViewById(R.id.c17)));

        listDay.add(new Day(v.findViewById(R.id.d21),v.findViewById(R.id.c21)));
        listDay.add(new Day(v.findViewById(R.id.d22),v.findViewById(R.id.c22)));
        listDay.add(new Day(v.findViewById(R.id.d23),v.findViewById(R.id.c23)));
        listDay.add(new Day(v.findViewById(R.id.d24),v.findViewById(R.id.c24)));
        listDay.add(new Day(v.findViewById(R.id.d25),v.findViewById(R.id.c25)));
        listDay.add(new Day(v.findViewById(R.id.d26),v.findViewById(R.id.c26)));
        listDay.add(new Day(v.findViewById(R.id.d27),v.findViewById(R.id.c27)));

        listDay.add(new Day(v.findViewById(R.id.d31),v.findViewById(R.id.c31)));
        listDay.add(new Day(v.findViewById(R.id.d32),v.findViewById(R.id.c32)));
        listDay.add(new Day(v.findViewById(R.id.d33),v.findViewById(R.id.c33)));
        listDay.add(new Day(v.findViewById(R.id.d34),v.findViewById(R.id.c34)));
        listDay.add(new Day(v.findViewById(R.id.d35),v.findViewById(R.id.c35)));
        listDay.add(new Day(v.findViewById(R.id.d36),v.findViewById(R.id.c36)));
        listDay.add(new Day(v.findViewById(R.id.d37),v.findViewById(R.id.c37)));

        listDay.add(new Day(v.findViewById(R.id.d41),v.findViewById(R.id.c41)));
        listDay.add(new Day(v.findViewById(R.id.d42),v.findViewById(R.id.c42)));
        listDay.add(new Day(v.findViewById(R.id.d43),v.findViewById(R.id.c43)));
        listDay.add(new Day(v.findViewById(R.id.d44),v.findViewById(R.id.c44)));
        listDay.add(new Day(v.findViewById(R.id.d45),v.findViewById(R.id.c45)));
        listDay.add(new Day(v.findViewById(R.id.d46),v.findViewById(R.id.c46)));
        listDay.add(new Day(v.findViewById(R.id.d47),v.findViewById(R.id.c47)));

        listDay.add(new Day(v.findViewById(R.id.d51),v.findViewById(R.id.c51)));
        listDay.add(new Day(v.findViewById(R.id.d52),v.findViewById(R.id.c52)));
        listDay.add(new Day(v.findViewById(R.id.d53),v.findViewById(R.id.c53)));
        listDay.add(new Day(v.findViewById(R.id.d54),v.findViewById(R.id.c54)));
        listDay.add(new Day(v.findViewById(R.id.d55),v.findViewById(R.id.c55)));
        listDay.add(new Day(v.findViewById(R.id.d56),v.findViewById(R.id.c56)));
        listDay.add(new Day(v.findViewById(R.id.d57),v.findViewById(R.id.c57)));
    }

    /**
     * Opens CallInfo at once when the call is already stored. Otherwise it downloads calls first,
     * but only when NetWork.CheckNetWorkState reports a network; with no network nothing happens,
     * and InitCalendar has already cleared the key.
     */
    void OpenFCM_CallInfo(String FCMKey)
    {
        if (new MyDBHelper(mainActivity).HasCall_ID(FCMKey))
        {
            Intent intent = new Intent(mainActivity, CallInfo.class);
            intent.putExtra("Call_ID", FCMKey);
            startActivityForResult(intent,11);
        }
        else
        {
            if(NetWork.CheckNetWorkState(mainActivity))
            {
                ReLoadCall(FCMKey);
            }
        }
    }

    /**
     * Downloads calls on a worker thread, then on the UI thread redraws the calendar and opens the
     * call if it now exists, unless the fragment has been left meanwhile.
     */
    void ReLoadCall(final String FCMKey)
    {
        dialog = new ProgressDialog(mainActivity);
        // ProgressDialog.show creates and displays the dialog, which stays up until the posted
        // Runnable dismisses it.
        dialog = ProgressDialog.show(mainActivity, getString(R.string.loading),getString(R.string.wait));

        Thread t =new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The download runs on this worker thread, and the UI is touched only after
                // posting to myHandler.
                UserLogIn.StaticUserLogIn.UpdateCall();

                myHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The screen was left while the calls downloaded: nothing to redraw or open.
                        if (!isAdded()) return;
                        // Redraws from the refreshed database and returns to the current month.
                        // Menu2.FCMKey is already empty, so this does not start another reload.
                        InitCalendar();

                        dialog.dismiss();

                        // Checked again because the download may not include the call; if it is
                        // still missing, only the dialog closes.
                        if (new MyDBHelper(mainActivity).HasCall_ID(FCMKey))
                        {
                            Intent intent = new Intent(mainActivity, CallInfo.class);
                            intent.putExtra("Call_ID", FCMKey);
                            startActivityForResult(intent,11);
                        }
                    }
                });
            }
        });
        t.start();
    }
}
