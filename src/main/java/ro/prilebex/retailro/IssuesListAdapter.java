/*
 * Binds each IssueObject to a list row showing its name, a cover image loaded over the network and
 * a ribbon for its status. Rows are recycled through a ViewHolder stored as the view's tag, so
 * binding a recycled row only reassigns its content.
 */
package ro.prilebex.retailro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

public class IssuesListAdapter extends ArrayAdapter<IssueObject> {

        private final Context context;
     private ImageLoader mImageLoader;
        private RequestQueue mRequestQueue;
        /**
         * Caches the row's child views, so findViewById runs only when a row is first inflated.
         */
        static class ViewHolder {
        TextView textView;

        ImageView ribbon;
        ImageView imageView;
    }

    public IssuesListAdapter(Context context,  List<IssueObject> values) {
        super(context,  R.layout.lisstissue_item1, values);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final IssueObject curentIssue = getItem(position);
        // Takes the shared image loader from the application singleton on every bind.
        mImageLoader = AppController.getInstance().getImageLoader();
        ViewHolder viewHolder;
        if (convertView == null) {
            // This a new view we inflate the new layout
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.lisstissue_item1, parent, false);
            // Now we can fill the layout with the right values
            viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) convertView.findViewById(R.id.firstLine);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.ribbon = (ImageView) convertView.findViewById(R.id.imageRibbon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.textView.setText(curentIssue.getName());

        // The icon view in the row layout must be a NetworkImageView for this cast to hold;
        // setImageUrl also drops a pending load when a recycled row gets a different URL.
        NetworkImageView iv = (NetworkImageView) viewHolder.imageView;
        iv.setImageUrl(curentIssue.getCover_retina(),mImageLoader);

        // Only one ribbon shows, checked in this order: is_expiring, then is_expiring_today, then
        // is_new. An issue flagged both expiring and new gets the expiring ribbon.
        if(curentIssue.getIs_expiring()){
            viewHolder.ribbon.setVisibility(View.VISIBLE);
            viewHolder.ribbon.setImageResource(R.drawable.expira_maine);
        }
        else if(curentIssue.getIs_expiring_today()){
            viewHolder.ribbon.setVisibility(View.VISIBLE);
            viewHolder.ribbon.setImageResource(R.drawable.expira_azi);
        }
        else if(curentIssue.getIs_new()){
            viewHolder.ribbon.setVisibility(View.VISIBLE);
            viewHolder.ribbon.setImageResource(R.drawable.ribbon_new);
        }
        else{
            // Hiding must be explicit, because a recycled row may still show the ribbon of the
            // issue it held before.
            viewHolder.ribbon.setVisibility(View.INVISIBLE);
        }


        return convertView;
    }
}
