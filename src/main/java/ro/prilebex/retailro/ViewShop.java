/*
 * Reads one stored location by the id extra, closes the database, then copies the location's
 * fields into the screen's title and text views.
 */
package ro.prilebex.retailro;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import ro.prilebex.retailroSqlHelper.DatabaseHelper;
import ro.prilebex.retailroSqlModel.locations;

/**
 * Shows one cached shop, the location whose id comes in the extra "item_id".
 */
public class ViewShop extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_shop);
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        // A missing extra gives id 0.
        locations shop = db.getLocation(getIntent().getIntExtra("item_id", 0));
        // The helper is closed before the fields are read, which works because getLocation returns
        // a model object.
        db.closeDB();
        setTitle(shop.getName());
        ((TextView) findViewById(R.id.shopName)).setText(shop.getName());
        ((TextView) findViewById(R.id.shopAddress)).setText(shop.getAddress());
        ((TextView) findViewById(R.id.shopHours)).setText(shop.getHoures());
        ((TextView) findViewById(R.id.shopPhone)).setText(shop.getPhone());
        ((TextView) findViewById(R.id.shopWebsite)).setText(shop.getWebsite());
    }
}
