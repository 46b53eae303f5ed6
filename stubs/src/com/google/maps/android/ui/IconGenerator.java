// Stand-in for the maps utility library's IconGenerator: it draws no icons, so the content view is not kept.
package com.google.maps.android.ui;

import android.content.Context;
import android.view.View;

/**
 * Has no makeIcon, unlike the library's IconGenerator.
 */
public class IconGenerator {
    public IconGenerator(Context context) {
    }

    public void setContentView(View contentView) {
        // no icon is drawn from it
    }
}
