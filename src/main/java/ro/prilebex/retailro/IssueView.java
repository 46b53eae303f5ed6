/*
 * Shows one issue as a horizontally paged set of full-screen images. onCreate posts a getIssue
 * request for the id passed in the launching intent. The response listener parses the page list
 * into image paths, tags and page objects, sends one screen hit, and then calls populate, which
 * builds a FullScreenImageAdapter over those lists and attaches it to the pager. Each later page
 * change sends another screen hit, built from the issue's page-view URL and the page's id. The
 * lists and curentItem are filled only when the response arrives, so populate and the page
 * callbacks depend on that response.
 */
package ro.prilebex.retailro;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueView extends Activity implements ViewPager.OnPageChangeListener{
    private Tracker t;
    /**
     * imagePaths and tags stay index-aligned: entry i of each belongs to page i, and both go to
     * the adapter together.
     */
    private ArrayList<String> imagePaths = new ArrayList<String>();
    private ArrayList<String> tags = new ArrayList<String>();
    /**
     * Holds the parsed page objects in server order; onPageSelected looks up the selected position
     * here to get the page id. It stays null until a response is parsed.
     */
    private ArrayList<JSONObject> allpages;
    /**
     * Holds the whole parsed issue response; it is read for force_pageview_url when tracking and
     * is also handed to the adapter.
     */
    private JSONObject curentItem;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private ActionBar actionBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_issue_view);
        this.actionBar = this.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        AppController application = (AppController) getApplication();
         t = application.getTracker(AppController.TrackerName.APP_TRACKER);
        // The intent must carry extras; if the "issue_id" key is absent, getInt yields 0, and 0 is
        // then sent as the id.
        final int item_id = getIntent().getExtras().getInt("issue_id");
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Se incarca...");
        pDialog.show();
        // Gives a value from 65 to 79 inclusive, appended to the URL as the ord query parameter,
        // so consecutive loads usually use different URLs.
        int randomParam = new Random().nextInt(15)+65;
        imagePaths = new ArrayList<String>();
        tags = new ArrayList<String>();
       // Volley delivers both listeners on the main thread, which is why they can build views and
       // dismiss the dialog directly.
       StringRequest sr = new StringRequest(Request.Method.POST,"http://www.shopapp.example/iosapi.json?ord="+randomParam, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("RESPONSE",response);

                allpages = new ArrayList<JSONObject>();
                try {

                            JSONObject jObjResponse = new JSONObject(response);
                            curentItem = jObjResponse;

                    // Getting JSON Array node
                    JSONArray pages = null;
                    // A missing or malformed "pages" array is only logged; the code still reaches
                    // populate with whatever was collected, possibly nothing, which gives an empty
                    // pager.
                    try {
                        pages = jObjResponse.getJSONArray("pages");

                        // A JSONException on any page, such as a missing "image" key, ends the
                        // loop; pages read before it are kept.
                        for (int i = 0; i < pages.length(); i++) {
                                JSONObject c = pages.getJSONObject(i);
                                allpages.add(c);
                                imagePaths.add(c.getString("image"));
                                try{
                                    tags.add(c.getString("page_tags"));
                                }
                                catch(JSONException je){
                                    // A page without tags gets an empty JSON array string, so tags
                                    // stays the same length as imagePaths.
                                    tags.add("[]");
                                }


                        }
                    } catch (JSONException e) {
                        Log.e("JSON Parser Pages", "Error parsing data " + e.toString());
                    }

                } catch (JSONException e) {
                    // Reached only when the body is not a JSON object: the dialog closes and no
                    // pager is built.
                    Log.e("JSON Parser", "Error parsing data " + e.toString());
                    // No issue to show.
                    pDialog.dismiss();
                    return;
                }

                try {
                    // The screen name is force_pageview_url with the site's host prefix removed. A
                    // missing key skips this hit but does not stop populate below.
                    String screenName = curentItem.getString("force_pageview_url").replace("http://www.shopapp.example","");
                    t.setScreenName(screenName);
                    t.send(new HitBuilders.AppViewBuilder().build());
                } catch (JSONException je) {
                    Log.d("TRACE PROBLEM ",je.toString());
                }
                // Must run after parsing, because the adapter receives the lists filled above.
                populate();
                pDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Error",error.toString());
                // On a network failure only the dialog closes; the pager is left without an
                // adapter.
                pDialog.dismiss();
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("request", "getIssue");
                params.put("id", Integer.toString(item_id));
                return params;
            }
            @Override
            public Map<String, String> getHeaders()
                    throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-agent", "ro.prilebex.retailro ICFSP");
                params.put("Content-Type","application/x-www-form-urlencoded");
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(sr);
    }

    /**
     * Builds the adapter over the current lists, attaches it to the pager at page 0 and registers
     * this activity for page changes. It is called once, from the response listener; an earlier
     * call would pass a null curentItem.
     */
    public void populate() {
        try {
            curentItem.getInt("id");
        } catch (JSONException je) {
            Log.d("Eroare Json",je.toString());
        }

        mPagerAdapter = new FullScreenImageAdapter(this, imagePaths, tags,  curentItem);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(0);
        // The listener is set after setCurrentItem(0), so the first page's hit comes from
        // onResponse and not from onPageSelected.
        mPager.setOnPageChangeListener(this);


    }






    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.issue_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }else if (id == android.R.id.home) {
            // Up navigation closes this activity, and the call still falls through to super.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter exists only after a successful response, hence the null check before its
        // location updates are stopped.
        if (mPagerAdapter != null) {
            ((FullScreenImageAdapter) mPagerAdapter).removeLocationUpdates();
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        // Skips positions beyond the parsed page list.
        if(i<allpages.size() ){
            final JSONObject curentPage = allpages.get(i);
            try {
                // Este prima pagina?
                String screenName = curentItem.getString("force_pageview_url").replace("http://www.shopapp.example","");
                String curentId =curentPage.getString("id");
                // Position 0 keeps the issue's own URL; later pages swap "index.html" for the
                // page's file name. For example, page id "12" at position 3 turns /x/index.html
                // into /x/pagina-12.html.
                if(i>0){
                    screenName = screenName.replace("index.html","pagina-"+curentId+".html");
                }
                Log.d("Link Traking PAGES",screenName);
                t.setScreenName(screenName);
                t.send(new HitBuilders.AppViewBuilder().build());
            } catch (JSONException je) {
                Log.d("TRAKING JSONEL",je.toString());
            }
        }


    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }




}
