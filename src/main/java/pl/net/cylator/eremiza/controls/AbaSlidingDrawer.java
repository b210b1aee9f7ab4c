package pl.net.cylator.eremiza.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * Wysuwany panel mapy z przyciskami statusów pojazdu.
 */
public class AbaSlidingDrawer extends SlidingDrawer {

    public AbaSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
