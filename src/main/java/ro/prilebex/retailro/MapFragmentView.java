/*
 * Shows shops on a Google map, grouped into clusters and filtered by a category chosen in a
 * spinner. onCreateView fills the spinner from the categories in the local database and then waits
 * for a device location. Once the location arrives, each spinner selection clears the map, records
 * the category in CurentSection and calls populateMarker. That method posts the device position
 * and the ids already stored, saves the returned locations in the database, then centres the
 * camera and redraws markers for the visible region from the database alone, filtered by
 * CurentSection. rootView, curentLocation and db are static and so are shared by every instance of
 * this fragment.
 */
package ro.prilebex.retailro;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.prilebex.retailroSqlHelper.DatabaseHelper;
import ro.prilebex.retailroSqlModel.categories;
import ro.prilebex.retailroSqlModel.locations;

/**
 * clustere
 *
 */
public class MapFragmentView extends Fragment implements  ClusterManager.OnClusterClickListener<MyPoi>, ClusterManager.OnClusterInfoWindowClickListener<MyPoi>, ClusterManager.OnClusterItemClickListener<MyPoi>, ClusterManager.OnClusterItemInfoWindowClickListener<MyPoi>{
    /**
     * Taken from the map fragment in the activity's layout during onCreateView; every other method
     * assumes it is set.
     */
    private GoogleMap mMap;
    /**
     * Replaced by a new manager on each populateMarker call, which also re-registers it as the
     * map's camera, marker and info-window listener.
     */
    private ClusterManager<MyPoi> mClusterManager;
    /**
     * Kept across fragment instances so the inflated layout can be reused; onCreateView detaches
     * it from its old parent first.
     */
    private static View rootView;
    /**
     * Holds the last location reported by GPSLocationListener; spinner selections reuse it and do
     * not ask for a new fix.
     */
    private static Location curentLocation;
  /**
   * Reopened and closed around each use rather than held open.
   */
  private static DatabaseHelper db;

    /**
     * Holds the category id chosen in the spinner, or 0 for all shops. It decides both which
     * stored markers are drawn and the cluster threshold.
     */
    private int CurentSection = 0;
    /**
     * Adauga markerele in cluster
     * @param location
     */
    public void populateMarker(final Location location, final ProgressDialog pDialog){
        String url = "http://www.shopapp.example/iosapi.json";

        // Needs rootView and mMap, so this can only run after onCreateView has set both.
        mClusterManager = new ClusterManager<MyPoi>(rootView.getContext(), mMap);
        mClusterManager.setRenderer(new ClusterRender());

        mMap.setOnCameraChangeListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
        mMap.setOnInfoWindowClickListener(mClusterManager);
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterInfoWindowClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);

        // Captured as final strings because getParams reads them only when the request is sent.
        final String latitude = Double.toString(location.getLatitude());
        final String longitude = Double.toString(location.getLongitude());


    // Preiau ID-urile din DB ca s nu primesc markerele salvate in db
        db = new DatabaseHelper(getActivity().getApplicationContext());
        List<locations> allLocations = db.getAllLocations();
        final List<Integer> excludeIds = new ArrayList<Integer>();

        // Every stored id is collected so the server can leave those locations out of its reply.
        // The category is not sent, because filtering by section happens locally in
        // populateWithMarkers.
        if (allLocations.size() > 0) {
            for (int i = 0; i < allLocations.size(); i++) {
                locations storedLocation = allLocations.get(i);

                excludeIds.add(storedLocation.getId());

            }

        }
        db.closeDB();
        StringRequest sr = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The user has left the map: there is no activity to store or draw for.
                if (getActivity() == null) {
                    return;
                }

                JSONObject jObjResponse;



                try {

                        jObjResponse = new JSONObject(response);


                    JSONArray locationJson = null;

                    try {
                        locationJson = jObjResponse.getJSONArray("locations");
                        try {
                            db = new DatabaseHelper(getActivity().getApplicationContext());
                            // A JSONException on any entry, such as a missing field, stops the
                            // loop at that entry; rows inserted before it stay in the database,
                            // and the catch still closes it.
                            for (int i = 0; i < locationJson.length(); i++) {
                                JSONObject c = locationJson.getJSONObject(i);
                                locations fetchedLocation = new locations();
                                fetchedLocation.setMarkerUrl(c.getString("marker_url"));
                                fetchedLocation.setName(c.getString("name"));
                                fetchedLocation.setAddress(c.getString("address"));
                                fetchedLocation.setInternid(c.getInt("id"));
                                fetchedLocation.setHoures(c.getString("hours"));
                                fetchedLocation.setWebsite(c.getString("website"));
                                fetchedLocation.setPhone(c.getString("phone"));
                                fetchedLocation.setLat(c.getDouble("gps_latitude"));
                                fetchedLocation.setLon(c.getDouble("gps_longitude"));
                                fetchedLocation.setCategory_id(c.getInt("category_id"));
                                fetchedLocation.setRetailer_id(c.getInt("retailer_id"));
                                // adaugam ID ul intern ca sa il trimitem data viitoare drept exept
                                fetchedLocation.setId(c.getInt("id"));

                                db.createLocation(fetchedLocation);

                             }
                            db.closeDB();
                        } catch (JSONException e) {
                            db.closeDB();
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        // A missing "locations" array is only logged; the map is still centred and
                        // drawn from what the database already holds.
                        Log.e("JSON Parser", "Error parsing data " + e.toString());
                    }

                } catch (JSONException e) {
                    Log.e("JSON Parser", "Error parsing data " + e.toString());
                }

                // Markers are drawn from the database after the inserts above, not from the
                // response itself.
                centerMapOnMyLocation(location);
               // hide keeps the dialog object alive, so a later spinner selection can show it
               // again.
               pDialog.hide();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error", error.toString());
                // As after an unparsable answer, the map shows what the database already holds.
                if (getActivity() != null) {
                    centerMapOnMyLocation(location);
                    pDialog.hide();
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // For two stored locations with ids 7 and 9, the body holds
                // request=getLocationsByPosition, position[latitude], position[longitude],
                // exclude_ids[0]=7 and exclude_ids[1]=9.
                params.put("request", "getLocationsByPosition");
                params.put("position[latitude]",latitude);
                params.put("position[longitude]",longitude);

                   // Aici obtinem ID ul locatiilor care nu mai dorim sa fie returnate

                if(excludeIds.size()>0){

                    for(int i=0; i<excludeIds.size();i++){
                        params.put("exclude_ids["+i+"]",excludeIds.get(i).toString());
                    }

                }
                return params;
            }
            @Override
            public Map<String, String> getHeaders()
                    throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-agent", "ro.prilebex.retailro");
                params.put("Content-Type","application/x-www-form-urlencoded");
                return params;
            }
        };
        // Sets a 50000 ms timeout, one retry and a backoff multiplier of 1. Volley adds timeout
        // times multiplier before retrying, so the retry waits up to 100000 ms.
        RetryPolicy policy = new DefaultRetryPolicy(50000,
                1,
                1f);
        sr.setRetryPolicy(policy);
        AppController.getInstance().addToRequestQueue(sr);
    }

    @Override
    public boolean onClusterClick(Cluster<MyPoi> cluster) {
        // Show a toast with some info when the cluster is clicked.
        String firstName = cluster.getItems().iterator().next().title;
        Toast.makeText(getActivity().getApplicationContext(), cluster.getSize() + " magazine (include " + firstName + ")", Toast.LENGTH_SHORT).show();
        // Returning true consumes the click, so the map does not apply its default marker
        // behaviour to the cluster.
        return true;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<MyPoi> cluster) {

    }

    @Override
    public boolean onClusterItemClick(MyPoi myPoi) {
        // Returning false lets the map apply its default behaviour for a single marker, which
        // opens its info window with the title set in ClusterRender.
        return false;
    }

    @Override
    public void onClusterItemInfoWindowClick(MyPoi myPoi) {
        // Tapping a single shop's info window opens ViewShop, with that shop's id as "item_id".
        Intent myIntent = new Intent(rootView.getContext(), ViewShop.class);
        myIntent.putExtra("item_id", myPoi.shopId);
        rootView.getContext().startActivity(myIntent);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The static rootView may still be attached to the container of an earlier instance; it
        // must be removed before a new view is inflated for this one.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        try {
            // If inflating throws InflateException, the catch below swallows it, and the previous
            // rootView, possibly null, is returned with no listeners set up.
            rootView = inflater.inflate(R.layout.fragment_map, container, false);
            // The map fragment is found through the activity's fragment manager by id, after the
            // layout containing it has been inflated.
            mMap = ((MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map)).getMap();

            final ProgressDialog pDialog = new ProgressDialog(rootView.getContext());
            pDialog.setMessage("Se incarca...");
            pDialog.show();



            db = new DatabaseHelper(getActivity().getApplicationContext());
            final  List<categories> allCategories = db.getAllCategories();
            db.closeDB();
            // Spinner position 0 is the all-shops entry; a position p above 0 maps to
            // allCategories.get(p - 1), so position 3 selects the third stored category.
            List<String> paths = new ArrayList<String>();
            paths.add("Toate Magazinele");
            for(int i=0;i<allCategories.size();i++){
                categories categ=allCategories.get(i);
                paths.add(categ.getName());
            }

            final Spinner spinner = (Spinner) rootView.findViewById(R.id.spinner1);
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, paths);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        mMap.setMyLocationEnabled(true);

            /** CONSTRUIESC UN OBJECT LOCATION LISTENER */
            GPSLocationListener.LocationResult locationResult = new GPSLocationListener.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                    // No fix and no last-known location: there is nothing to centre on or ask for.
                    if (location == null) {
                        pDialog.hide();
                        return;
                    }
                 // The adapter and listener are attached only once a location exists, so no
                 // selection can reach populateMarker without one. Attaching the adapter makes the
                 // spinner report position 0, which starts the first all-shops load.
                 curentLocation = location;
                    spinner.setAdapter(adapter);
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {


                            // Clears every marker before the new manager is filled; each selection
                            // sends a new request using the same stored location.
                            mMap.clear();
                            if (position != 0) {
                                pDialog.show();
                                categories catgorie = allCategories.get(position-1);
                                CurentSection = catgorie.getId();
                                populateMarker(curentLocation,pDialog);

                            }
                            else{
                                // Val de sectiona 0 sunt toate
                                pDialog.show();
                                CurentSection =0;
                                populateMarker(curentLocation,pDialog);
                            }

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parentView) {
                        }

                    });
                }
            };

            GPSLocationListener myLocation = new GPSLocationListener();
            myLocation.getLocation(rootView.getContext(), locationResult);

        } catch (InflateException e) {
        }
        // A screen hit is sent each time the view is created, including when rootView is reused.
        AppController application = (AppController) getActivity().getApplication();
        Tracker t = application.getTracker(AppController.TrackerName.APP_TRACKER);
        t.setScreenName("Map View");
        t.send(new HitBuilders.AppViewBuilder().build());
        return rootView;

    }

    /**
     * Genereaza markerele pe harta, preia din baza de date si populeaza clusterele
     * @param vr
     */
    private void populateWithMarkers(VisibleRegion vr) {

        // preice din BD
        db = new DatabaseHelper(getActivity().getApplicationContext());
        // Only locations that the database returns for the visible region are considered, so the
        // camera must be moved before this runs.
        List<locations> markers = db.getAllLocationsForRegion(vr);
        db.closeDB();

       for(int i=0;i<markers.size();i++){
            locations marker = markers.get(i);
           // With CurentSection 0, only locations whose paying flag is 1 are shown; non-paying
           // shops appear only under a specific category.
           if(CurentSection == 0){
               // aici retinem doar punctele care platesc
               if(marker.getPaying() == 1) {
                   MyPoi poi = new MyPoi(marker);
                   mClusterManager.addItem(poi);
               }
           }
           else {
               // Verific sa am valul intre tag-uri sa merg mai departe
               JSONArray categ = new JSONArray();
               try {
                    // retailer_categories_ids is parsed as a JSON array; if it cannot be parsed,
                    // categ stays an empty array and the location is skipped.
                    categ = new JSONArray(marker.getRetailer_categories_ids());
               }
               catch(JSONException je){
                   Log.e("Erorare JSON DB",je.toString());
               }
               ArrayList<String> listdata = new ArrayList<String>();
               if (categ != null) {
                   try {
                       for (int x=0;x<categ.length();x++){
                           listdata.add(categ.get(x).toString());
                       }
                   } catch (JSONException e) {

                   }
               }
               // Ids are compared as strings. For a stored "[3,12]" and CurentSection 12, listdata
               // is ["3","12"] and contains "12", so the shop is added.
               boolean inSection = listdata.contains(""+CurentSection);
               Log.d("MARKERS - JSON ARRAY",listdata.toString()+" TAMP:"+CurentSection);
               if(inSection){
                   MyPoi poi = new MyPoi(marker);
                   mClusterManager.addItem(poi);
               }
           }

           }
        // Makes the manager compute and draw clusters for the items just added.
        mClusterManager.cluster();

    }

    /**
     * centreaza harta pe locatia dispozitivului
     * @param userLocation
     */

    private void centerMapOnMyLocation(Location userLocation) {
        // moveCamera applies at once, unlike an animation, so the projection read next already
        // reflects the new centre and zoom.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), Config.MAP_ZOOM));
        VisibleRegion vr = mMap.getProjection().getVisibleRegion();
        populateWithMarkers(vr);
    }
    /**
     * Custom cluster icon generator
     */

    private class ClusterRender extends DefaultClusterRenderer<MyPoi> {
        private final IconGenerator mIconGenerator = new IconGenerator(rootView.getContext());
        private final ImageView mImageView;
        private final int mDimension;

        /**
         * The super call needs mMap and mClusterManager, so this renderer must be built after both
         * are set, as populateMarker does.
         */
        public ClusterRender() {
            super(rootView.getContext().getApplicationContext(), mMap, mClusterManager);

            mImageView = new ImageView(rootView.getContext().getApplicationContext());
            // The image view is sized by custom_profile_image, padded by custom_profile_padding
            // and then set as the icon generator's content.
            mDimension = (int) getResources().getDimension(R.dimen.custom_profile_image);
            mImageView.setLayoutParams(new ViewGroup.LayoutParams(mDimension, mDimension));
            int padding = (int) getResources().getDimension(R.dimen.custom_profile_padding);
            mImageView.setPadding(padding, padding, padding, padding);
            mIconGenerator.setContentView(mImageView);
        }

        @Override
        protected void onBeforeClusterItemRendered(MyPoi poi, MarkerOptions markerOptions) {
                // Set the info window to show the shop name.

            try {
                // Ion's get() waits for the icon download before returning, and the bitmap is
                // passed to Config.getResizedBitmap with 100 and 80. The title is chained after
                // the icon, so if the load throws, neither is set and the marker keeps its default
                // options.
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(Config.getResizedBitmap(Ion.with(rootView.getContext()).load(poi.urlIcon).asBitmap().get(),100,80) )).title(poi.title+".\n Vezi Detalii >>");
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // A group is drawn as a cluster only above this size: more than 10 items for all
            // shops, more than 20 for a category. For example, 15 shops in one category show as
            // separate markers.
            int total = 10;
            if(CurentSection != 0){
                total = 20;
            }

            return cluster.getSize() > total;
        }
    }

}
