/*
 * Static settings read across screens, plus a helper that scales bitmaps.
 */
package ro.prilebex.retailro;

import android.graphics.Bitmap;

/**
 * Settings shared across the app.
 */
public class Config {
    /**
     * Whether IssueViewPager takes swipes.
     */
    public static Boolean isPagerEnabled = true;

    /**
     * The zoom the map centres on the device's position at.
     */
    public static final float MAP_ZOOM = 13;

    /**
     * Scales to exactly the given size and ignores aspect ratio; false turns off filtering.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, false);
    }
}
