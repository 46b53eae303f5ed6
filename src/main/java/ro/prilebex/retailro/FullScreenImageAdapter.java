/*
 * Feeds a ViewPager with one full-screen page per image path, plus one extra page at the end.
 * Image pages load their bitmap through the shared Volley ImageLoader and record the image view's
 * measured size. populateTag then lays invisible tap targets over the tagged regions of that page.
 * The extra page waits for a network location fix, posts it with the current item's id, and fills
 * itself from the JSON reply: a nearby store, a related issue, share buttons and a map button.
 * Pages are built once and cached by position in _viewsLayout, and removeLocationUpdates stops
 * further location fixes from reaching the extra page.
 */
package ro.prilebex.retailro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullScreenImageAdapter extends PagerAdapter {

	private Activity _activity;
	/**
	 * One URL per image page; its size sets the page count, and the entry at index i is the image
	 * for position i.
	 */
	private ArrayList<String> _imagePaths;
	/**
	 * Each entry is a JSON array string of tag objects; populateTag draws tags for a page only
	 * when this list has more entries than that page's position.
	 */
	private ArrayList<String> _tags;
    /**
     * Flat list of every tag from every _tags entry, rebuilt whenever a new image page is built; a
     * tag's index here becomes its slide_position.
     */
    private ArrayList<JSONObject> allTags;
	private LayoutInflater inflater;
    /**
     * Measured on-screen width of each page's image view, indexed by position, where 0 means not
     * measured yet; _imageHeight follows the same rule.
     */
    private ArrayList<Integer> _imageWidth;
    private ArrayList<Integer> _imageHeight;
    private ImageLoader mImageLoader;
    /**
     * Most recently inflated page; the location callbacks and share() take their views and context
     * from it.
     */
    private View viewLayout;
    /**
     * Page views cached by position, so each page is inflated once and reused after destroyItem.
     */
    private ArrayList<View> _viewsLayout;
    private ProgressDialog pDialog;
    /**
     * Id sent with the related-issue request.
     */
    private int _curentItemId;
    private int finalHeight;
	private int finalWidth;
    private JSONObject _curentItem;
    /**
     * Request built by the latest location fix and queued by trigersr.
     */
    private StringRequest sr;
    /**
     * Listener of the extra page, kept so removeLocationUpdates can unregister it.
     */
    private LocationListener locationListener;
	// constructor
	public FullScreenImageAdapter(Activity activity,
			ArrayList<String> imagePaths, ArrayList<String> tags, JSONObject curentItem) {
		this._activity = activity;
		this._imagePaths = imagePaths;
		this._tags = tags;
        this._imageHeight = new ArrayList<Integer>();
        this._imageWidth = new ArrayList<Integer>();
        this._viewsLayout = new ArrayList<View>();
        try{
        // A missing or non-integer "id" is swallowed here, leaving _curentItemId at its default 0,
        // which is then what the request sends.
        this._curentItemId = curentItem.getInt("id");
        }catch(JSONException je){
        }
        this._curentItem = curentItem;
    }

	@Override
	public int getCount() {
        // The extra page comes after the images: 5 paths give 6 pages, with positions 0 to 4 as
        // images and 5 as the extra page.
        return this._imagePaths.size()+1;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object, so identity is the whole
		// test.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
        // A cached page skips all building, including the image load and the location request, and
        // is only attached again below.
        if(!indexExists(this._viewsLayout, position)){
            mImageLoader = AppController.getInstance().getImageLoader();
            inflater = (LayoutInflater) _activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Positions below the path count are image pages; the position equal to it is the
            // extra page.
            if(position<(this._imagePaths.size())){
                viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container,
                        false);
                // Stored before the image is asked for: a cached image answers inside get(), and
                // populateTag reads the page from _viewsLayout. Same ordering rule as the size
                // lists: position must not exceed the current cache size.
                _viewsLayout.add(position,viewLayout);

                final ImageView imgDisplay = (ImageView) viewLayout.findViewById(R.id.imgDisplay);
                TextView page_number = (TextView) viewLayout.findViewById(R.id.page_number);
                // Page numbers are shown counting from 1, so position 0 reads 1.
                String pageNumberString = ""+(position+1);
                page_number.setText(pageNumberString);
                allTags = new ArrayList<JSONObject>();
                // Zero marks the size as unmeasured; the image callback replaces it the first time
                // a bitmap arrives.
                if(!indexExists(this._imageHeight, position)){
                    this._imageHeight.add(position,0);
                }

                if(!indexExists(this._imageWidth, position)){
                    this._imageWidth.add(position,0);
                }


                try {
                    for (int i = 0; i < this._tags.size(); i++) {
                        // One unparsable entry ends the whole loop, so allTags keeps only the tags
                        // gathered before it.
                        JSONArray tagPage = new JSONArray(this._tags.get(i));
                        for(int j = 0; j< tagPage.length();j++){
                            JSONObject curentTag = tagPage.getJSONObject(j);
                            if (curentTag != null) {
                                allTags.add(curentTag);
                            }
                        }

                    }
                }catch(JSONException e){
                    Log.e("JSONE Tags ", ""+e);
                }

                // Volley calls onResponse at once with isImmediate true and a null bitmap unless
                // the image is cached, then again when the download ends; the null check lets only
                // a real bitmap through.
                mImageLoader.get(_imagePaths.get(position), new ImageLoader.ImageListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Error Download IMAGE", "Error");
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (response.getBitmap() != null) {
                            imgDisplay.setImageBitmap(response.getBitmap());
                            // The size is read from the view when the first bitmap arrives and
                            // then kept, so a later response for the same page leaves it
                            // unchanged.
                            if(indexExists(FullScreenImageAdapter.this._imageWidth, position)){
                                if(_imageWidth.get(position) == 0)
                                {
                                    _imageWidth.set(position, imgDisplay.getWidth());
                                }
                            }
                            if(indexExists(FullScreenImageAdapter.this._imageHeight, position)){
                                if(_imageHeight.get(position) == 0)
                                {
                                    _imageHeight.set(position,imgDisplay.getHeight());
                                }
                            }
                            // populateTag needs the drawable set above to learn the image's
                            // intrinsic size.
                            populateTag(position,imgDisplay);
                        }
                    }
                });
            }else{
                viewLayout = inflater.inflate(R.layout.layout_fullscreen_image_extra, container,
                        false);
                _viewsLayout.add(position,viewLayout);
                // The extra page fills in only after a location fix arrives; until then the
                // progress dialog stays up.
                LocationManager locationManager = (LocationManager) viewLayout.getContext().getSystemService(Context.LOCATION_SERVICE);
                pDialog = new ProgressDialog(viewLayout.getContext());
                pDialog.setMessage("Se incarca...");
                pDialog.show();
                locationListener = new LocationListener() {
                    public void onLocationChanged(Location location) {
                        final String latitude = Double.toString(location.getLatitude());
                        final String longitude = Double.toString(location.getLongitude());
                        // Each fix replaces sr with a new POST that carries that fix's
                        // coordinates.
                        FullScreenImageAdapter.this.sr = new StringRequest(Request.Method.POST,"https://www.catalog.example/iosapi.json",new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try{
                                    // A reply without a "location" object jumps to the outer catch
                                    // and leaves the page unfilled, though the dialog is still
                                    // hidden afterwards.
                                    final JSONObject responseJson = new JSONObject(response);
                                    final JSONObject location = responseJson.getJSONObject("location");
                                    final TextView address = (TextView) viewLayout.findViewById(R.id.textView);

                                    address.setText(location.getString("retailer_name")+" in apropiere: "+location.getString("name")+" "+ location.getString("address"));

                                    final String location_lat = location.getString("gps_latitude");
                                    final String location_lon = location.getString("gps_longitude");

                                    final String location_name = location.getString("name");
                                    TextView issueName = (TextView) viewLayout.findViewById(R.id.textView3);
                                    final ImageButton issueViewButton = (ImageButton)viewLayout.findViewById(R.id.imageButtonIssue);

                                    ImageButton shareEmail = (ImageButton)viewLayout.findViewById(R.id.imageButton);
                                    ImageButton shareFb = (ImageButton)viewLayout.findViewById(R.id.imageButton2);
                                    ImageButton shareGoogle = (ImageButton)viewLayout.findViewById(R.id.imageButton3);
                                    // All three share buttons send the same text through share().
                                    shareEmail.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            FullScreenImageAdapter.this.share();
                                        }
                                    });
                                    shareFb.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            FullScreenImageAdapter.this.share();
                                        }
                                    });
                                    shareGoogle.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            FullScreenImageAdapter.this.share();
                                        }
                                    });
                                    // The related issue is optional: a missing "title", "id" or
                                    // "cover_image_url" hides its name and button instead of
                                    // failing the whole page.
                                    try {
                                        issueName.setText(responseJson.getString("title"));
                                        ImageLoader imageLoader = AppController.getInstance().getImageLoader();
                                        final int issue_id = responseJson.getInt("id");
                                        issueViewButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Opens IssueView for the related issue's id.
                                                Intent myIntent = new Intent(viewLayout.getContext(),IssueView.class);
                                                myIntent.putExtra("issue_id", issue_id);
                                                viewLayout.getContext().startActivity(myIntent);
                                            }
                                        });
                                        imageLoader.get(responseJson.getString("cover_image_url"), new ImageLoader.ImageListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                Log.e("IMAGE PROBELE","Image Load Error: " + error.getMessage());}

                                            @Override
                                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                                if (response.getBitmap() != null) {
                                                    // setBackground exists only from API 16 (Jelly
                                                    // Bean), so older devices need
                                                    // setBackgroundDrawable.
                                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                                        issueViewButton.setBackgroundDrawable(new BitmapDrawable(viewLayout.getResources(),response.getBitmap()));
                                                    } else {
                                                            issueViewButton.setBackground(new BitmapDrawable(viewLayout.getResources(),response.getBitmap()));
                                                    }
                                                }
                                            }
                                        });

                                    }catch(JSONException e){
                                        issueName.setVisibility(Button.INVISIBLE);
                                        issueViewButton.setVisibility(Button.INVISIBLE);
                                    }
                                    final Button showMap = (Button) viewLayout.findViewById(R.id.button);

                                    showMap.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Builds a geo URI centred on the store with a query
                                            // labelled by its name, e.g. lat 44.4 and lon 26.1
                                            // give geo:44.4,26.1?q=44.4,26.1(Name).
                                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                                    Uri.parse("geo:"+location_lat+","+location_lon+"?q="+location_lat+","+location_lon+"("+location_name+")"));
                                            viewLayout.getContext().startActivity(intent);
                                        }
                                    });
                                }catch (JSONException e) {
                                    Log.d("Error JSON", e.toString());

                                }

                                // This is reached after a parsed or an unparsable response.
                                pDialog.hide();

                            }
                        }, new Response.ErrorListener()

                        {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d("Error", error.toString());
                                pDialog.hide();
                            }
                        }

                        ) {
                            @Override
                            protected Map<String, String> getParams() {
                                // Volley form-encodes these fields into the POST body, matching
                                // the Content-Type header set below.
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("request", "getRelatedIssue");
                                params.put("position[latitude]", latitude);
                                params.put("position[longitude]", longitude);
                                params.put("id", String.valueOf(_curentItemId));
                                Log.d("Params SENT", params.toString());
                                return params;
                            }

                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("User-agent", "ro.prilebex.retailro");
                                params.put("Content-Type", "application/x-www-form-urlencoded");
                                return params;
                            }

                        };
                        // Queued only after sr is assigned, because trigersr reads the field.
                        FullScreenImageAdapter.this.trigersr();
                    }

                    public void onStatusChanged(String provider, int status, Bundle extras) {}

                    public void onProviderEnabled(String provider) {}

                    public void onProviderDisabled(String provider) {}
                };
                // Fixes come from the network provider only, at least 1000 ms apart and after at
                // least 32000 m of movement. Further qualifying fixes re-send the request, until
                // removeLocationUpdates.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 32000, locationListener);
            }

        }
        // Cached and new pages alike are attached here; destroyItem detaches a page but keeps its
        // cache entry.
        container.addView(_viewsLayout.get(position));

		return _viewsLayout.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only detaches the view; _viewsLayout keeps it, so returning to this position reattaches
		// the same page without reloading.
		container.removeView((View) object);

	}

    /**
     * Called from the image callback once a bitmap is set; it needs the page at position in
     * _viewsLayout and a drawable on the image.
     */
    public void populateTag(int position,ImageView image){

        final View curentViewLayout = _viewsLayout.get(position);
        if(this._tags.size()>position){
            String s = this._tags.get(position);
            final JSONArray tags_for_page_json = new JSONArray();
            try {
                // Tags are chosen by their page_index, not by which _tags entry held them; each
                // chosen tag is stamped with its allTags index as slide_position, which its tap
                // target later sends.
                for (int i = 0; i < allTags.size(); i++) {
                    JSONObject tag = allTags.get(i);
                    if(tag.getInt("page_index")==position){
                        tag.put("slide_position",i);
                        tags_for_page_json.put(tag);
                    }

                }
            }catch(JSONException e){
                Log.e("JSONE Tags ", ""+e);
            }
            Log.d("TAG INFOS LENGHT", "  -  "+ tags_for_page_json.length());
            // Fit-centre scale: the smaller ratio keeps the whole image inside the measured view.
            // For example, a 1080x1500 view and an 800x1000 bitmap give ratios 1.35 and 1.5, so
            // the image is drawn at 1080x1350.
            float widthRatio = (float)this._imageWidth.get(position) / image.getDrawable().getIntrinsicWidth();
            float heightRatio = (float)this._imageHeight.get(position) / image.getDrawable().getIntrinsicHeight();
            final float ratio = Math.min(widthRatio, heightRatio);
            final float finalWidth = ratio * image.getDrawable().getIntrinsicWidth();
            final float finalHeight = ratio * image.getDrawable().getIntrinsicHeight();
            // The image is centred in the page, so half the page's room around it lies before it.
            final float marginLeft = (curentViewLayout.getWidth() - finalWidth)/2;
            // Continuing the example, a 1080x1600 page gives marginLeft 0 and marginTop
            // (1600-1350)/2 = 125.
            final float marginTop = (curentViewLayout.getHeight() - finalHeight)/2;

            final RelativeLayout rel = (RelativeLayout) curentViewLayout.findViewById(R.id.linear2);
            for (int i = 0; i < tags_for_page_json.length(); i++) {
                try {
                    Button btn = new Button(_activity);
                    final JSONObject buttonJson = tags_for_page_json.getJSONObject(i);
                    JSONObject buttonPosition = buttonJson.getJSONObject("position");
                    // Tag positions are percentages of the drawn image, shifted by the margins:
                    // left 10 and top 20 become 108 and 0.2*1350+125 = 395 pixels.
                    double left = (buttonPosition.getDouble("left")/100)*finalWidth+marginLeft;
                    double top = (buttonPosition.getDouble("top")/100)*finalHeight+marginTop;
                    // Sizes scale the same way but without the margins, so a width of 25 gives 270
                    // pixels.
                    double width = (buttonPosition.getDouble("width")/100)*finalWidth;
                    double height = (buttonPosition.getDouble("height")/100)*finalHeight;
                    btn.setWidth((int) Math.round(width));
                    btn.setHeight((int) Math.round(height));
                    // The explicit width, height and top-left margins place the button over the
                    // tag's box inside the RelativeLayout.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins((int) Math.round(left), (int)Math.round(top), 0, 0);
                    btn.setLayoutParams(params);btn.setText("");
                    // A fully transparent background leaves the button invisible but still
                    // tappable over the image.
                    btn.getBackground().setAlpha(0);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent myIntent = new Intent(curentViewLayout.getContext().getApplicationContext(), ViewTagsSlide.class);
                            Log.d("CLICK BUTTON ", FullScreenImageAdapter.this.allTags.toString());

                            // The receiving screen gets every tag as one JSON string, plus the
                            // tapped tag's slide_position, its index in that list.
                            myIntent.putExtra("alltags", FullScreenImageAdapter.this.allTags.toString());
                            try{
                                myIntent.putExtra("curentTag",buttonJson.get("slide_position").toString());
                            }catch(JSONException e){
                                Log.e("JSONE CurentTag ", ""+e);
                            }

                            curentViewLayout.getContext().startActivity(myIntent);
                        }
                    });

                    // Marker image placed at the tag's top-left corner, using the same margins as
                    // the button.
                    ImageView imageView = new ImageView(_activity);
                    RelativeLayout.LayoutParams vp =
                            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    imageView.setScaleType(ImageView.ScaleType.MATRIX);
                    vp.setMargins((int) Math.round(left), (int)Math.round(top), 0, 0);
                    imageView.setImageResource(R.drawable.tag);
                    imageView.setLayoutParams(vp);
                    // The marker is added before the button, so the button is drawn above it and
                    // receives the taps.
                    rel.addView(imageView);
                    rel.addView(btn);
                }catch(JSONException e) {
                    Log.e("JSONE Tags Button ", "" + e);
                }
            }
        }
    }
    public void share(){
        // Shares the current item's full_url as plain text through a chooser; a missing full_url
        // only logs.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        try {
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, this._curentItem.getString("full_url"));
            // Uses the context of the most recently inflated page.
            this.viewLayout.getContext().startActivity(Intent.createChooser(shareIntent, "Share..."));
        }catch(JSONException e){
            Log.d("Share JSON", e.toString());
        }
    }
    /**
     * Stops the extra page's location updates. IssueView calls it when it is destroyed.
     */
    public void removeLocationUpdates(){
        if(locationListener != null){
            ((LocationManager) _activity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        }
    }
    /**
     * Adds sr to the app's shared Volley queue, so sr must already be built.
     */
    public void trigersr(){
        AppController.getInstance().addToRequestQueue(sr);
    }

    /**
     * True for 0 to size-1; negative and out-of-range indexes give false instead of throwing.
     */
    public boolean indexExists(List list, int index) {
        return index >= 0 && index < list.size();
    }
}
