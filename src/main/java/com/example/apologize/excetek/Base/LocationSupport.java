/*
 * Wraps the system location service for one activity. It checks or requests location permission,
 * picks a provider, and keeps the latest fix in location. With permission granted, the constructor
 * checks that GPS or network location is on. If neither is on, it shows a toast and opens the
 * settings screen. Otherwise it picks a provider and reads the last known fix. SetLocationUpdates
 * registers for updates, repeating the setup if permission or the service became available later,
 * and RemoveLocationUpdates unregisters using the same two flags. GetLocation formats the fix as
 * latitude,longitude.
 */
package com.example.apologize.excetek.Base;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.example.apologize.excetek.R;

import java.util.ArrayList;
import java.util.List;

public class LocationSupport implements LocationListener {
    LocationManager locationManager;
    Activity activity;
    /**
     * Static, so the latest permission result is shared by every instance.
     */
    public static boolean UserAgree=false;
    public Location location=null;
    /**
     * True only once an enabled GPS or network provider was found and setup ran.
     */
    public boolean getService=false;
    public LocationSupport(Activity activity) {
        this.activity=activity;
        UserAgree=UserAgree(activity);
        if(UserAgree){
            locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
            if ((!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))&&(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                Toast.makeText(activity, R.string.Pleaseturnonlocationservice, Toast.LENGTH_LONG).show();
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }else{
                getService=true;
                locationServiceInitial();
            }
        }
    }

    /**
     * Below API 23 returns true at once, since permissions are granted at install. On 23 and up,
     * when both are denied it shows a rationale dialog or requests them directly with code 99. The
     * user's answer arrives later in the activity, so the value returned reflects the state at
     * call time.
     */
    public static boolean UserAgree(final Activity activity){
        boolean answer=Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(activity, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    &&ActivityCompat.checkSelfPermission(activity, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (activity.shouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION)){
                    new AlertDialog.Builder(activity).setMessage(R.string.locationpower)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(activity, new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, 99);
                                }
                            }).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }else{
                    ActivityCompat.requestPermissions(activity, new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, 99);
                }
            }
            List<String> permissionsList = new ArrayList<>();
            if (activity.checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(ACCESS_FINE_LOCATION);
            }
            if (activity.checkSelfPermission(ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(ACCESS_COARSE_LOCATION);
            }
            // True when at least one permission is granted: fine denied and coarse granted gives a
            // list of 1 and true; both denied gives 2 and false.
            if (permissionsList.size() < 2) {
                answer = true;
            }

        }
        return  answer;
    }

    /**
     * GPS until locationServiceInitial replaces it with the provider chosen from the criteria.
     */
    private String bestProvider = LocationManager.GPS_PROVIDER;
    void locationServiceInitial() {
            if ((ActivityCompat.checkSelfPermission(activity, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(activity,ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                UserAgree(activity);
            } else {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);//粗略定位
                criteria.setAltitudeRequired(false);//不取得海拔資訊
                criteria.setBearingRequired(false);//不要求得到方向
                criteria.setCostAllowed(true);//允許產生費用
                criteria.setPowerRequirement(Criteria.POWER_HIGH); // 設定耗電量
                criteria.setSpeedRequired(false);// 不取得行動物體資訊

                bestProvider =locationManager.getBestProvider(criteria, true);

                // Can be null when the provider has no cached fix; GetLocation then returns an
                // empty string.
                location = locationManager.getLastKnownLocation(bestProvider);
            }
    }
    /**
     * Without either permission it only asks again and registers nothing.
     */
    public void SetLocationUpdates(){
        if ((ActivityCompat.checkSelfPermission(activity, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity,ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            UserAgree(activity);
        } else {
            // Permission granted or location switched on after this was made: start the service now.
            if (!getService) {
                // Repeats the constructor's setup for the case where the service could not start
                // there.
                UserAgree = true;
                locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                getService = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (getService) locationServiceInitial();
            }
            if(UserAgree&&getService){
                // Minimum time and distance of 0 deliver every update the provider reports;
                // callbacks come on the calling thread's Looper.
                locationManager.requestLocationUpdates(bestProvider,0,0,this);
            }
        }
    }
    /**
     * Unregisters only under the same flags that allowed registration.
     */
    public void RemoveLocationUpdates(){
        if(UserAgree&&getService){
            locationManager.removeUpdates(this);
        }
    }
    public String GetLocation(){
        String location_string = "";
        try {
            if (location != null) {
                // E.g. latitude 12.5 and longitude -45.25 give "12.5,-45.25"; with no fix the
                // result is empty.
                location_string = location.getLatitude() + "," + location.getLongitude();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            return location_string;
        }
    }
    @Override
    public void onLocationChanged(Location location) {
        // Replaces the cached fix, including the one taken from getLastKnownLocation.
        this.location=location;
    }
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }
    @Override
    public void onProviderEnabled(String s) {
    }
    @Override
    public void onProviderDisabled(String s) {

    }
}
