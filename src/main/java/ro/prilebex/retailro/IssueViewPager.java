/*
 * A ViewPager whose swiping is switched on and off by the shared Config.isPagerEnabled flag, read
 * on every touch event.
 */
package ro.prilebex.retailro;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class IssueViewPager extends ViewPager {

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        Log.d("PAGER ENABLED", Config.isPagerEnabled.toString());
        // Testing the Boolean unboxes it, so it must not be null.
        if (Config.isPagerEnabled) {
            return super.onInterceptTouchEvent(ev);
        } else {
            // Returning false here leaves the event with the child views, so pages still get their
            // own touches while paging is off.
            return false;
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Log.d("PAGER ENABLED?", Config.isPagerEnabled .toString());
        if (Config.isPagerEnabled) {
            return super.onTouchEvent(ev);
        } else {
            // Not consuming the event means the pager itself never scrolls while the flag is
            // false.
            return false;
        }
    }

    public IssueViewPager(Context context) {
        super(context);
    }
    public IssueViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
