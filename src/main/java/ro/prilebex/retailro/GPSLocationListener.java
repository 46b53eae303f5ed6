package ro.prilebex.retailro;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Gets one location from GPS and/or network. The first fix from either provider wins. If none
 * arrives within 20 s, it falls back to the newest last-known location, or reports null.
 */
public class GPSLocationListener
{
    Timer timer;
    LocationManager lm;
    LocationResult locationResult;
    boolean gps_enabled=false;
    boolean network_enabled=false;

    /**
     * Returns false, and never calls result, when neither provider is enabled. Otherwise it
     * returns true, and result is called exactly once unless a late fix races the timer.
     * requestLocationUpdates needs the calling thread to have a Looper.
     */
    public boolean getLocation(Context context, LocationResult result)
    {
        //the LocationResult callback passes the location value to the caller.
        locationResult=result;
        if(lm==null)
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        //exceptions will be thrown if provider is not permitted.
        try{gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);}catch(Exception ex){}
        // The flags are fields, so if a check throws, the value from an earlier call is kept.
        try{network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);}catch(Exception ex){}

        //don't start listeners if no provider is enabled
        if(!gps_enabled && !network_enabled)
            return false;

        if(gps_enabled)
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
        if(network_enabled)
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
        // A new Timer is needed per call, because a cancelled Timer cannot schedule again. The
        // previous call's timer goes first, so its fallback cannot answer this call too.
        if(timer!=null)
            timer.cancel();
        timer=new Timer();
        timer.schedule(new GetLastLocation(), 20000);
        return true;
    }

    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Cancelling first keeps the 20 s fallback from reporting a second result.
            timer.cancel();
            locationResult.gotLocation(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerNetwork);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            timer.cancel();
            locationResult.gotLocation(location);
            lm.removeUpdates(this);
            lm.removeUpdates(locationListenerGps);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * The Timer runs it on its background thread. There it ends the Timer and runs again on the
     * main thread, so gotLocation is called where its callers may touch their views.
     */
    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
             if(Looper.myLooper()!=Looper.getMainLooper()){
                 timer.cancel();
                 new Handler(Looper.getMainLooper()).post(this);
                 return;
             }
             lm.removeUpdates(locationListenerGps);
             lm.removeUpdates(locationListenerNetwork);

             Location net_loc=null, gps_loc=null;
             if(gps_enabled)
                 gps_loc=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
             if(network_enabled)
                 net_loc=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if(gps_loc!=null && net_loc!=null){
                // When both providers have a cached fix, the one with the later timestamp wins.
                if(gps_loc.getTime()>net_loc.getTime())
                    locationResult.gotLocation(gps_loc);
                else
                    locationResult.gotLocation(net_loc);
                return;
            }
             if(gps_loc!=null){
                 locationResult.gotLocation(gps_loc);
                return;
            }
             if(net_loc!=null){
                 locationResult.gotLocation(net_loc);
                return;
            }
             locationResult.gotLocation(null);
        }
    }


    /**
     * The callback receives null when no fix and no cached location exist.
     */
    public static abstract class LocationResult{
        public abstract void gotLocation(Location location);
    }
}
