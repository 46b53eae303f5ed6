/*
 * On create it posts two requests whose answers replace the cached categories and retailers
 * tables. Once fine location is allowed, it gets one position and posts it to fetch the nearby
 * issues into the list. Every request goes through post, which queues a form POST on the shared
 * AppController queue. Answers arrive as listener calls, and only the issue answer touches the UI.
 * Tapping a row opens IssueView for that row's issue, and the menu opens MapActivity.
 */
package ro.prilebex.retailro;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.prilebex.retailroSqlHelper.DatabaseHelper;
import ro.prilebex.retailroSqlModel.categories;
import ro.prilebex.retailroSqlModel.retailers;

/**
 * The launcher: refreshes the cached categories and retailers, then lists the issues near the device.
 */
public class MainActivity extends Activity {
    /**
     * Backs the adapter. It is filled and cleared in place so the adapter keeps the same list, and
     * a row's position indexes it directly.
     */
    private final ArrayList<IssueObject> issues = new ArrayList<IssueObject>();
    private IssuesListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        adapter = new IssuesListAdapter(this, issues);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent myIntent = new Intent(MainActivity.this, IssueView.class);
                // The key must stay "issue_id", because the tests start IssueView the same way.
                myIntent.putExtra("issue_id", issues.get(position).getIssue_id());
                startActivity(myIntent);
            }
        });

        // The two cache refreshes run independently: neither waits for the other or for the
        // location.
        Map<String, String> params = new HashMap<String, String>();
        params.put("request", "getCategories");
        post(params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                DatabaseHelper db = new DatabaseHelper(getApplicationContext());
                try {
                    // Truncation comes only after the "categories" array is found, so an answer
                    // without it leaves the old rows. A bad element part-way stops the loop with
                    // the earlier rows already written.
                    JSONArray categoriesJson = new JSONObject(response).getJSONArray("categories");
                    db.truncateCategories();
                    for (int i = 0; i < categoriesJson.length(); i++) {
                        JSONObject c = categoriesJson.getJSONObject(i);
                        categories categorie = new categories();
                        categorie.setId(c.getInt("id"));
                        categorie.setName(c.getString("name"));
                        categorie.setTitle(c.getString("title"));
                        db.createCategorie(categorie);
                    }
                } catch (JSONException e) {
                    Log.e("JSON Categories", e.toString());
                }
                // Also reached after a JSON failure.
                db.closeDB();
            }
        });
        params = new HashMap<String, String>();
        params.put("request", "getRetailers");
        post(params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                DatabaseHelper db = new DatabaseHelper(getApplicationContext());
                try {
                    JSONArray retailersJson = new JSONObject(response).getJSONArray("retailers");
                    db.truncateRetailers();
                    for (int i = 0; i < retailersJson.length(); i++) {
                        JSONObject c = retailersJson.getJSONObject(i);
                        retailers retailer = new retailers();
                        retailer.setId(c.getInt("id"));
                        retailer.setName(c.getString("name"));
                        retailer.setPaying(c.getInt("paying"));
                        // The id array is kept as its JSON text, such as "[1,2]".
                        retailer.setCategory_ids(c.getJSONArray("categories_ids").toString());
                        db.createRetailer(retailer);
                    }
                } catch (JSONException e) {
                    Log.e("JSON Retailers", e.toString());
                }
                db.closeDB();
            }
        });

        // Below Android 6 permissions are granted at install, so only newer versions ask; request
        // code 1 is the only one used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else {
            loadIssues();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, which is fine location because it is requested first.
        // A denial leaves the list empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadIssues();
        }
    }

    /**
     * Gets the device's position, then lists the issues near it.
     */
    private void loadIssues() {
        new GPSLocationListener().getLocation(this, new GPSLocationListener.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                // A null result means no position was found, so no request is sent and the list
                // stays as it is.
                if (location == null) {
                    return;
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("request", "getIssuesByPosition");
                // Keys with brackets are form fields, and the coordinates go as Double.toString
                // text, such as "44.4268".
                params.put("position[latitude]", Double.toString(location.getLatitude()));
                params.put("position[longitude]", Double.toString(location.getLongitude()));
                post(params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray issuesJson = new JSONObject(response).getJSONArray("issues");
                            // Cleared only after the array is found, so an answer without it keeps
                            // the previous issues.
                            issues.clear();
                            for (int i = 0; i < issuesJson.length(); i++) {
                                JSONObject c = issuesJson.getJSONObject(i);
                                // Every listed field is required: a missing key throws
                                // JSONException and stops the loop, keeping the issues added so
                                // far.
                                issues.add(new IssueObject(c.getInt("id"), c.getString("title"), c.getString("cover_image_url"),
                                        c.getString("cover_retina_url"), c.getDouble("distance"), c.getString("valid_ro"),
                                        c.getBoolean("is_new"), c.getString("search_string"), c.getBoolean("is_expiring_today"),
                                        c.getBoolean("is_expiring"), c.getString("retailer_name"), c.getInt("retailer_id")));
                            }
                        } catch (JSONException e) {
                            Log.e("JSON Issues", e.toString());
                        }
                        // Called even after a parse error, so the list shows whatever was added.
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Sends params as a form-encoded POST to the constant API endpoint and hands the body string
     * to listener. A network or HTTP failure is only logged, so the listener is never called for
     * it.
     */
    private void post(final Map<String, String> params, Response.Listener<String> listener) {
        StringRequest sr = new StringRequest(Request.Method.POST, "http://www.shopapp.example/iosapi.json", listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error", error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley encodes this map as the body when the request is sent; the map is
                // captured by reference, not copied.
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-agent", "ro.prilebex.retailro");
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // Goes through the application's singleton queue, so AppController.onCreate must have run,
        // which Android ensures before any activity starts.
        AppController.getInstance().addToRequestQueue(sr);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item falls through to the platform's handling.
        if (item.getItemId() == R.id.action_map) {
            startActivity(new Intent(this, MapActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
