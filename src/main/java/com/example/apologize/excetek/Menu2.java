package com.example.apologize.excetek;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.example.apologize.excetek.Base.BaseActivity;
import com.example.apologize.excetek.Base.LocationSupport;

/**
 * Main screen: a container showing the calendar, the call search or the repair-code tree, and a
 * button that opens Menu.
 */
public class Menu2 extends BaseActivity {
    // A call id from a notification; Menu2_Calendar opens that call and clears it.
    public static String FCMKey = "";
    // Read by Daka for the clock-in location.
    public static LocationSupport locationSupport;
    Button btnCalendar, btnSearch, btnTree, btnMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu2);
        // Created before onResume, which starts its updates. Each new Menu2 replaces the static
        // instance that Daka reads.
        locationSupport = new LocationSupport(this);
        findViews();
        // On a re-creation the shown fragment is restored and the key was already used.
        if (savedInstanceState == null) {
            String fcm = getIntent().getStringExtra("FCM");
            // A launch without the extra clears any key left from an earlier launch.
            FCMKey = fcm == null ? "" : fcm;
            ShowFragment(Menu2_Calendar.newInstance(""));
        }
    }

    void findViews() {
        btnCalendar = (Button) findViewById(R.id.btnCalendar);
        btnCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowFragment(Menu2_Calendar.newInstance(""));
            }
        });
        btnSearch = (Button) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowFragment(Menu2_Search.newInstance(""));
            }
        });
        btnTree = (Button) findViewById(R.id.btnTree);
        btnTree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowFragment(Porduct_Fragment.newInstance(""));
            }
        });
        btnMenu = (Button) findViewById(R.id.btnMenu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Menu opens on top, and this screen stays underneath.
                startActivity(new Intent(Menu2.this, Menu.class));
            }
        });
    }

    void ShowFragment(Fragment fragment) {
        // replace removes the fragment shown before, so the container holds one at a time. The
        // commit runs later on the main thread.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Updates are requested again on every resume, but stopped only in onDestroy.
        locationSupport.SetLocationUpdates();
    }

    // Updates go on while a call is open over this screen: Daka reads the location then.
    @Override
    protected void onDestroy() {
        locationSupport.RemoveLocationUpdates();
        super.onDestroy();
    }
}
