/*
 * Drives IssueView under Robolectric against the stub API server, which is started before each
 * test. It checks the pages, the tags, screen tracking, the last page with the nearest shop, and
 * how the loading dialog closes on failures. The helpers build on each other: start launches the
 * activity, open also waits for the pager adapter, toLastPage moves to the final page and
 * simulates a network position, and lastPage waits for the shop address. Tests that make the
 * server fail clear ApiServer.failing in finally, so the next test sees a working server.
 */
package ro.prilebex.retailro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class IssueViewTest {
    /**
     * The tracked screen name of the first page, and the path that every share text ends with.
     */
    private static final String PATH = "/catalog/mega-image-oferta-saptamanii/index.html";

    @Before
    public void startServer() throws Exception {
        ApiServer.start();
    }

    /**
     * Controller of the latest start, kept so a test can pause, stop and destroy that activity.
     */
    private ActivityController<IssueView> opened;

    /** Starts IssueView as MainActivity does. */
    private IssueView start(int issueId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IssueView.class);
        intent.putExtra("issue_id", issueId);
        // setup runs create, start, resume and visible, in that order.
        opened = Robolectric.buildActivity(IssueView.class, intent).setup();
        return opened.get();
    }

    /** Starts IssueView and waits for its pages. */
    private IssueView open(int issueId) throws Exception {
        IssueView view = start(issueId);
        final ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        // Waits until the pager has an adapter, which the tests treat as the issue being loaded.
        assertTrue(ApiServer.waitFor(() -> pager.getAdapter() != null));
        return view;
    }

    /** Opens the issue at its last page and gives the device a network position there. */
    private IssueView toLastPage(int issueId, double latitude, double longitude) throws Exception {
        IssueView view = open(issueId);
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        // With three pages this is index 2, the extra page; false skips the scroll animation.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        LocationManager lm = (LocationManager) view.getSystemService(Context.LOCATION_SERVICE);
        // Enables the network provider so the simulated position comes from it.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf(lm).simulateLocation(here);
        return view;
    }

    /** The last page, once it shows the near shop. */
    private View lastPage(int issueId, double latitude, double longitude) throws Exception {
        IssueView view = toLastPage(issueId, latitude, longitude);
        final TextView address = (TextView) view.findViewById(R.id.textView);
        // An empty address means the nearest-shop answer has not been shown yet.
        assertTrue(ApiServer.waitFor(() -> address.getText().length() > 0));
        return view.getWindow().getDecorView();
    }

    /**
     * Collects, in order, the messages logged under the tag "Tracker"; the tests expect one
     * "screenview <path>" entry per page shown.
     */
    private static List<String> screens() {
        List<String> screens = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            screens.add(item.msg);
        }
        return screens;
    }

    @Test
    public void showsOnePagePerImageThenTheExtraPageAndTracksEachPage() throws Exception {
        IssueView view = open(11);
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        // Two catalogue pages plus the extra last page.
        assertEquals(3, pager.getAdapter().getCount());
        View first = pager.getChildAt(0);
        // Page numbers are shown one-based.
        assertEquals("1", ((TextView) first.findViewById(R.id.page_number)).getText().toString());
        assertTrue(ApiServer.waitFor(() -> ((ImageView) first.findViewById(R.id.imgDisplay)).getDrawable() != null));

        // Going to page 2 and back logs three screenviews: the first page on opening, then page 2,
        // then the first page again.
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        List<String> expected = new ArrayList<String>();
        expected.add("screenview " + PATH);
        expected.add("screenview /catalog/mega-image-oferta-saptamanii/pagina-1102.html");
        expected.add("screenview " + PATH);
        assertEquals(expected, screens());

        // Home in the action bar finishes the activity.
        view.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(view.isFinishing());
    }

    @Test
    public void tagsStandOverTheImageAndOpenTheSlideAtTheTappedTag() throws Exception {
        IssueView view = open(11);
        View first = ((ViewPager) view.findViewById(R.id.pager)).getChildAt(0);
        final RelativeLayout tags = (RelativeLayout) first.findViewById(R.id.linear2);
        // Waits until the layer over the image holds all four tag buttons, with "Paine" last.
        assertTrue(ApiServer.waitFor(() -> tags.getChildCount() == 4));
        ImageView image = (ImageView) first.findViewById(R.id.imgDisplay);
        // "Paine": left 50%, top 50%, 40% by 30% of the 400 by 600 page, where the image is drawn
        float[] box = {200, 300, 360, 480};
        // Maps the page-pixel box through the matrix the image is drawn with, giving the view
        // coordinates the button must match.
        image.getImageMatrix().mapPoints(box);
        Button paine = (Button) tags.getChildAt(3);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) paine.getLayoutParams();
        // Guards against a collapsed box before comparing sizes; each comparison allows 1 pixel
        // for rounding.
        assertTrue(box[2] > box[0]);
        assertEquals(box[0], params.leftMargin, 1);
        assertEquals(box[1], params.topMargin, 1);
        assertEquals(box[2] - box[0], paine.getWidth(), 1);
        int[] onImage = new int[2], onScreen = new int[2];
        image.getLocationOnScreen(onImage);
        tags.getLocationOnScreen(onScreen);
        // The tag layer must start at the image's screen x, or the margins would be offset.
        assertEquals(onImage[0], onScreen[0]);

        paine.performClick();
        Intent slideIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ViewTagsSlide.class.getName(), slideIntent.getComponent().getClassName());
        ViewTagsSlide slide = Robolectric.buildActivity(ViewTagsSlide.class, slideIntent).setup().get();
        ViewPager slidePager = (ViewPager) slide.findViewById(R.id.tagsPager);
        // The slide opens at index 1 of the tags array, which is "Paine", even though its button
        // is child 3 of the layer.
        assertEquals(1, slidePager.getCurrentItem());
        assertEquals("Paine", ((TextView) slidePager.getChildAt(1).findViewById(R.id.tagTitle)).getText().toString());
    }

    @Test
    public void lastPageShowsTheNearShopAndItsRelatedCatalogue() throws Exception {
        // About 25 m from the shop at 44.4275, 26.103 that the geo link below names.
        View extra = lastPage(11, 44.4277, 26.1031);
        TextView address = (TextView) extra.findViewById(R.id.textView);
        assertEquals("Mega Image in apropiere: Mega Image Unirii Bd. Unirii 10", address.getText().toString());
        assertEquals("Mega Image: Revelion", ((TextView) extra.findViewById(R.id.textView3)).getText().toString());

        extra.findViewById(R.id.imageButtonIssue).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IssueView.class.getName(), next.getComponent().getClassName());
        // The related catalogue button opens IssueView again, this time for issue 13.
        assertEquals(13, next.getIntExtra("issue_id", 0));

        extra.findViewById(R.id.button).performClick();
        Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map button sends a geo URI centred on the shop and labelled with its name.
        assertEquals("geo:44.4275,26.103?q=44.4275,26.103(Mega Image Unirii)", map.getData().toString());

        // Each of the three share buttons starts a chooser wrapping a share intent whose text is
        // the site address joined with PATH.
        for (int id : new int[] {R.id.imageButton, R.id.imageButton2, R.id.imageButton3}) {
            extra.findViewById(id).performClick();
            Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("http://www.shopapp.example" + PATH, share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void lastPageHidesTheCatalogueWhenTheNearShopHasNoOther() throws Exception {
        View extra = lastPage(12, 44.4180, 26.1230);
        // INVISIBLE keeps the space these views take in the layout.
        assertEquals(View.INVISIBLE, extra.findViewById(R.id.textView3).getVisibility());
        assertEquals(View.INVISIBLE, extra.findViewById(R.id.imageButtonIssue).getVisibility());
    }

    @Test
    public void lastPageClosesItsDialogOnAFailureAndStopsItsUpdatesWhenLeft() throws Exception {
        IssueView view;
        // Only the related-issue request fails, so the pages and the position still load.
        ApiServer.failing.put("getRelatedIssue", 500);
        try {
            view = toLastPage(11, 44.4277, 26.1031);
            final Dialog dialog = ShadowDialog.getLatestDialog();
            // Checks the decor view's visibility: the failure must hide the loading dialog.
            assertTrue(ApiServer.waitFor(() -> dialog.getWindow().getDecorView().getVisibility() == View.GONE));
        } finally {
            ApiServer.failing.clear();
        }
        LocationManager lm = (LocationManager) view.getSystemService(Context.LOCATION_SERVICE);
        // The last page listens for location updates while it is shown; destroying the activity
        // must remove every listener.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        opened.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void anUnreadableOrFailedIssueClosesItsDialog() throws Exception {
        // Runs once with 200 and once with 500 in ApiServer.failing; each time the loading dialog
        // must stop showing.
        for (int status : new int[] {200, 500}) {
            ApiServer.failing.put("getIssue", status);
            try {
                start(11);
                final Dialog dialog = ShadowDialog.getLatestDialog();
                assertTrue(ApiServer.waitFor(() -> !dialog.isShowing()));
            } finally {
                ApiServer.failing.clear();
            }
        }
    }

    @Test
    public void aSecondOpeningShowsThePagesAgain() throws Exception {
        IssueView firstView = open(11);
        final ImageView firstImage = (ImageView) ((ViewPager) firstView.findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.imgDisplay);
        assertTrue(ApiServer.waitFor(() -> firstImage.getDrawable() != null));

        IssueView again = open(11);
        ViewPager pager = (ViewPager) again.findViewById(R.id.pager);
        View first = pager.getChildAt(0);
        // There is no wait here: on the second opening, the first image must already be present
        // once the pager is ready.
        assertNotNull(((ImageView) first.findViewById(R.id.imgDisplay)).getDrawable());
        assertEquals("1", ((TextView) first.findViewById(R.id.page_number)).getText().toString());
    }

    @Test
    public void pagerTakesSwipesOnlyWhileEnabled() throws Exception {
        ViewPager pager = (ViewPager) open(11).findViewById(R.id.pager);
        // One touch-down at 100,100 is reused for all three checks.
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 100, 0);
        try {
            Config.isPagerEnabled = false;
            assertFalse(pager.onTouchEvent(down));
            assertFalse(pager.onInterceptTouchEvent(down));
        } finally {
            // Config.isPagerEnabled is static and shared, so it is restored even when an assert
            // fails.
            Config.isPagerEnabled = true;
        }
        // Once swipes are enabled again, the same event is taken.
        assertTrue(pager.onTouchEvent(down));
    }
}
