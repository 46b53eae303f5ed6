package ro.prilebex.retailro;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ro.prilebex.retailroSqlHelper.DatabaseHelper;
import ro.prilebex.retailroSqlModel.locations;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void shopScreenShowsTheStoredLocation() {
        locations shop = new locations();
        shop.setId(21);
        shop.setName("Mega Unirii");
        shop.setAddress("Bd. Unirii 1");
        shop.setHoures("L-D 8-22");
        shop.setPhone("0210000000");
        shop.setWebsite("http://www.shopapp.example/mega");
        new DatabaseHelper(RuntimeEnvironment.getApplication()).createLocation(shop);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewShop.class);
        intent.putExtra("item_id", Integer.valueOf(21));
        ViewShop screen = Robolectric.buildActivity(ViewShop.class, intent).setup().get();

        assertEquals("Mega Unirii", ((TextView) screen.findViewById(R.id.shopName)).getText().toString());
        assertEquals("Bd. Unirii 1", ((TextView) screen.findViewById(R.id.shopAddress)).getText().toString());
        assertEquals("L-D 8-22", ((TextView) screen.findViewById(R.id.shopHours)).getText().toString());
        assertEquals("0210000000", ((TextView) screen.findViewById(R.id.shopPhone)).getText().toString());
        assertEquals("http://www.shopapp.example/mega", ((TextView) screen.findViewById(R.id.shopWebsite)).getText().toString());
    }
}
