// Stand-in for the maps utility library's IconGenerator: it holds the view that icons would be drawn from.
package com.google.maps.android.ui;

import android.content.Context;
import android.view.View;

public class IconGenerator {
    private View contentView;

    public IconGenerator(Context context) {
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }
}
