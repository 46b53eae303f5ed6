/*
 * Does nothing but inflate its layout; all map behaviour comes from what that layout contains.
 */
package ro.prilebex.retailro;

import android.app.Activity;
import android.os.Bundle;

/**
 * The shops map: the map and MapFragmentView, both in activity_map.
 */
public class MapActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
    }
}
