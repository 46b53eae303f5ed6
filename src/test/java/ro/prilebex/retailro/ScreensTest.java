package ro.prilebex.retailro;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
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
    public void tagsSlideOpensAtTheGivenTag() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewTagsSlide.class);
        intent.putExtra("alltags", "[{\"title\":\"Lapte\",\"description\":\"1 l\"},"
                + "{\"title\":\"Paine\",\"description\":\"500 g\"},{\"title\":\"Oua\",\"description\":\"10 buc\"}]");
        intent.putExtra("curentTag", "1");
        ViewTagsSlide slide = Robolectric.buildActivity(ViewTagsSlide.class, intent).setup().get();

        ViewPager pager = (ViewPager) slide.findViewById(R.id.tagsPager);
        assertEquals(1, pager.getCurrentItem());
        TextView title = (TextView) pager.getChildAt(1).findViewById(R.id.tagTitle);
        assertEquals("Paine", title.getText().toString());
    }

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
