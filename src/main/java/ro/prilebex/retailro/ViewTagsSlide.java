/*
 * Parses the tags array from the intent and serves one inflated page per element through a
 * PagerAdapter, then jumps to the tapped index.
 */
package ro.prilebex.retailro;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the catalogue's tags one per page, opening at the tapped one. The extras are "alltags", the
 * JSON array of every tag, and "curentTag", the tapped tag's index in it as text.
 */
public class ViewTagsSlide extends Activity {
    /**
     * Starts empty, so an unparseable extra gives a pager with no pages instead of a null array.
     */
    private JSONArray allTags = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_tags_slide);
        try {
            allTags = new JSONArray(getIntent().getStringExtra("alltags"));
        } catch (JSONException je) {
            Log.e("JSON Tags", je.toString());
        }
        ViewPager pager = (ViewPager) findViewById(R.id.tagsPager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return allTags.length();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are their own keys, because instantiateItem returns the view it adds.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = getLayoutInflater().inflate(R.layout.layout_tag_slide, container, false);
                JSONObject tag = allTags.optJSONObject(position);
                ((TextView) page.findViewById(R.id.tagTitle)).setText(tag.optString("title"));
                ((TextView) page.findViewById(R.id.tagDescription)).setText(tag.optString("description"));
                // The adapter itself must add the page to the container; the pager only keeps the
                // returned key.
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the view added in instantiateItem when the pager drops that page.
                container.removeView((View) object);
            }
        });
        // "curentTag" holds an index as decimal text, such as "1" to open the second tag; a
        // missing or non-numeric value makes parseInt throw.
        pager.setCurrentItem(Integer.parseInt(getIntent().getStringExtra("curentTag")));
    }
}
