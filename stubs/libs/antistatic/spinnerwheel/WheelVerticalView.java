/*
 * Working replacement of the android-spinnerwheel library (not served by any registry): the
 * vertical wheel that the layouts name.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;

public class WheelVerticalView extends AbstractWheel {
    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
