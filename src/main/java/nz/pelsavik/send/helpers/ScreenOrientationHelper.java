/*
 * Locks an activity's orientation: landscape on extra-large screens, portrait on all others.
 */
package nz.pelsavik.send.helpers;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public class ScreenOrientationHelper {
    
    /**
     * Holds the last activity passed in so isXLarge can read its configuration.
     */
    private static Activity mActivity;

    /**
     * Private constructor that ignores its argument; only the static method is used.
     */
    private ScreenOrientationHelper(Activity activity) {
    }
    
    public static void setScreenOrientation(Activity activity){
        mActivity = activity;
        
        if (isXLarge()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    
    // Check if the size of screen is extra large
    private static boolean isXLarge() {
        boolean result = false;

        // Get screen size from the configuration of activity
        if ((mActivity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) 
                == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            result = true;
        }

        return result;
    }
}
